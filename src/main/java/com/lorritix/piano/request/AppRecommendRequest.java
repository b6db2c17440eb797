/*
 * Loads one page of recommended apps and delivers it to a Handler as message 36.
 * getAppRecommendList signs and posts the query. Because the constructor registers this object as
 * listener, onSuccess turns the data array into a list of string maps, and onError sends the same
 * message code with a null payload. Receivers therefore see obj as a list, possibly empty, after a
 * parsed response, and null after any failure.
 */
package com.lorritix.piano.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lorritix.piano.http.BaseRequest;
import com.lorritix.piano.http.RequestListener;
import com.lorritix.piano.util.SignUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppRecommendRequest extends BaseRequest implements RequestListener {

    private Context context;
    private Handler handler;

    public AppRecommendRequest(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;

        this.setRequestListener(this);
    }

    public void getAppRecommendList(int pageIndex, int pageSize) {

        Map<String, String> paramMap = new HashMap<>();
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        paramMap.put("category", "3");
        paramMap.put("pageindex", "" + pageIndex);
        paramMap.put("pagesize", "" + pageSize);
        paramMap.put("fun", "GetAppRecommendList");

        paramMap.put("time", "" + timeStamp);
        // sign is put last so that its input holds every other parameter, including the timestamp.
        paramMap.put("sign", SignUtil.sign(paramMap));

        this.post("http://api.pianoservice.example/v1/Syshelp/GetAppRecommendList", paramMap, this);
    }

    @Override
    public void onError(Object tag, int errorCode) {
        Toast.makeText(context, "网络不正常", Toast.LENGTH_SHORT).show();

        Message message = new Message();
        message.what = 36;
        message.obj = null;
        handler.sendMessage(message);
    }

    @Override
    public void onSuccess(Object tag, JSONObject response) {
        // Starts empty, so a response whose state is not "0" still sends an empty list rather than
        // null.
        List<Map<String, String>> list = new ArrayList<>();
        try {
            String state = response.getString("state");
            // The value is discarded. The call only makes a response without a message field
            // throw, which sends null.
            response.getString("message");
            if(state.equals("0")){
                JSONArray records = response.getJSONArray("data");
                String id, title, logoURL, appLink;
                JSONObject object;
                int length = records.length();
                // Each record becomes a map keyed by the same four names as its JSON fields. For
                // example, a record with ID "7" yields a map whose "ID" is "7".
                for (int i = 0; i < length; i++) {
                    object = records.getJSONObject(i);
                    id = object.getString("ID");
                    title = object.getString("Title");
                    logoURL = object.getString("LogoUrl");
                    appLink = object.getString("AppLink");

                    Map<String, String> appRecommend = new HashMap<>();
                    appRecommend.put("ID", id);
                    appRecommend.put("Title", title);
                    appRecommend.put("LogoUrl", logoURL);
                    appRecommend.put("AppLink", appLink);
                    list.add(appRecommend);
                }
            }
        } catch (Exception e) {
            // Any parse failure, including one missing field in a single record, drops the entries
            // already parsed and sends null instead of a partial list.
            Toast.makeText(context, "网络不正常", Toast.LENGTH_SHORT).show();
            list = null;
        }

        Message message = new Message();
        message.what = 36;
        message.obj = list;
        handler.sendMessage(message);
    }
}
