/*
 * Buys a book for an account and reports the raw outcome to a Handler as message 19. buyGoods
 * signs the account, token and book id, sends the goods and phone fields empty, shows a loading
 * dialog and posts. onSuccess copies state, message and data into a map. onError only cancels the
 * dialog and shows a toast, without messaging the handler.
 */
package com.lorritix.piano.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lorritix.piano.http.BaseRequest;
import com.lorritix.piano.http.RequestListener;
import com.lorritix.piano.util.SignUtil;
import com.lorritix.piano.view.LoadingDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyGoodsRequest extends BaseRequest implements RequestListener {

    private Context context;
    private Handler handler;
    private LoadingDialog loadingDialog;
    private String url;
    private String funName;
    /**
     * Rebuilt on every response. It becomes null when any of the three fields cannot be read.
     */
    private HashMap<String, String> result;
    private String accountId;
    private String token;
    private String bookId;

    public BuyGoodsRequest(Context context, Handler handler, String accountId, String token, String bookId) {
        this.context = context;
        this.handler = handler;
        this.accountId = accountId;
        this.token = token;
        this.bookId = bookId;

        this.setRequestListener(this);
        loadingDialog = new LoadingDialog();
    }

    @Override
    public void onError(Object tag, int errorCode) {
        loadingDialog.dialog.cancel();
        Toast.makeText(context, "网络不正常", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(Object tag, JSONObject response) {
        loadingDialog.dialog.cancel();

        try {
            result = new HashMap<>();
            result.put("state", response.getString("state"));
            result.put("message", response.getString("message"));
            // data is stored through getString, so the map always holds it as text and the
            // receiver must parse any structure itself.
            result.put("data", response.getString("data"));

        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        // The map, or null after a JSON error, goes to the handler only after the dialog has been
        // cancelled.
        Message message = Message.obtain();
        message.what = 19;
        message.obj = result;
        handler.sendMessage(message);
    }

    public void buyGoods() {
        Map<String, String> paramMap = new HashMap<String, String>();
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        url = "http://api.pianoservice.example/v1/Active/BuyGoods";
        funName = "BuyGoods";

        paramMap.put("accountid", accountId);
        paramMap.put("token", token);
        // goodsid and telphone are sent empty, but they are still in the map when the signature is
        // computed.
        paramMap.put("goodsid", "");
        paramMap.put("bookid", bookId);
        paramMap.put("telphone", "");
        paramMap.put("fun", funName);
        paramMap.put("time", "" + timeStamp);
        // Computed last, over every other entry including the empty ones.
        paramMap.put("sign", SignUtil.sign(paramMap));

        loadingDialog.show(context);
        this.post(url, paramMap, this);
    }
}
