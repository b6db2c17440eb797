/*
 * Requests an SMS verification code for a phone number and reports the outcome to a
 * caller-supplied Handler under a message code the caller chooses. requestPhoneCode fills and
 * signs the parameter map, shows the loading dialog and posts. The constructor registers this
 * object as its own request listener, so the response comes back to onSuccess or onError here.
 * Both callbacks cancel the dialog that requestPhoneCode showed.
 */
package com.lorritix.piano.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lorritix.piano.app.PianoApp;
import com.lorritix.piano.http.BaseRequest;
import com.lorritix.piano.http.RequestListener;
import com.lorritix.piano.util.SignUtil;
import com.lorritix.piano.view.LoadingDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountPhoneCodeRequest extends BaseRequest implements RequestListener {

    private Context context;
    private Handler handler;
    private LoadingDialog loadingDialog;
    /**
     * Placed in Message.what for every message this object sends, so one Handler can tell this
     * request's results from other traffic.
     */
    private int messageWhat;

    public AccountPhoneCodeRequest(Context context, Handler handler, int messageWhat) {
        this.context = context;
        this.handler = handler;
        this.messageWhat = messageWhat;

        setRequestListener(this);
        loadingDialog = new LoadingDialog();
    }

    @Override
    public void onError(Object tag, int errorCode) {
        loadingDialog.dialog.cancel();
        Toast.makeText(context, "网络不正常", Toast.LENGTH_SHORT).show();

        // On a network failure the handler still gets a message, with obj null, so a receiver
        // tells failure from success by checking obj.
        Message message = new Message();
        message.what = messageWhat;
        message.obj = null;
        handler.sendMessage(message);
    }

    @Override
    public void onSuccess(Object tag, JSONObject response) {
        try {
            // A state of "0" forwards the whole response as a JSON string. Any other state only
            // toasts the server's message text and sends nothing to the handler.
            if(response.getString("state").equals("0")){
                Message message = Message.obtain();
                message.obj = response.toString();
                message.what = messageWhat;
                handler.sendMessage(message);
            }else{
                Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        loadingDialog.dialog.cancel();
    }

    /**
     * 请求获取短信验证码
     */
    public void requestPhoneCode(String phoneNum, String mode){
        Map<String, String> params = new HashMap<>();

        // Seconds since the epoch, from milliseconds divided by 1000 with the remainder dropped.
        // For example, 1234567 ms gives 1234.
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("phoneno", phoneNum);
        params.put("mode", mode);

        params.put("fun", "PhoneCode");
        params.put("platform", "3");
        params.put("mechineid", PianoApp.machineId);
        params.put("time", "" + timeStamp);
        // The signature is computed from the map as filled so far, so every other parameter must
        // be put before this line.
        params.put("sign", SignUtil.sign(params));

        loadingDialog.show(context);
        this.post("http://api.pianoservice.example/v1/Account/PhoneCode", params, this);
    }
}
