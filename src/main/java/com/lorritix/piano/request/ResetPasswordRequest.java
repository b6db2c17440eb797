/*
 * Resets a password using a phone number and SMS code, and hands the server's reply to a Handler
 * under the caller's message code. resetPassword encrypts the new password, signs the parameters,
 * shows the loading dialog and posts over HTTPS. onSuccess forwards the response as a JSON string.
 * onError sends a null payload after a toast.
 */
package com.lorritix.piano.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lorritix.piano.app.PianoApp;
import com.lorritix.piano.http.BaseRequest;
import com.lorritix.piano.http.RequestListener;
import com.lorritix.piano.util.EncryptUtil;
import com.lorritix.piano.util.SignUtil;
import com.lorritix.piano.view.LoadingDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ResetPasswordRequest extends BaseRequest implements RequestListener {

    private Context context;
    private Handler handler;
    private LoadingDialog loadingDialog;
    /**
     * Used as Message.what for both success and failure, so the receiver tells them apart by
     * whether obj is null.
     */
    private int messageWhat;
    public ResetPasswordRequest(Context context, Handler handler, int messageWhat) {
        this.context = context;
        this.handler = handler;
        this.messageWhat = messageWhat;

        this.setRequestListener(this);
        loadingDialog = new LoadingDialog();
    }

    /**
     * 重设密码
     */
    public void resetPassword(Context context, String phoneNo, String newPassword,
                               String code) {
        Map<String, String> paramMap = new HashMap<>();
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;

        paramMap.put("phoneno", phoneNo);
        paramMap.put("code", code);

        try {
            // If encryption throws, newpwd is left out, and the request is still signed and sent
            // without it.
            paramMap.put("newpwd", EncryptUtil.encrypt(newPassword));
        } catch (Exception e) {
            e.printStackTrace();
        }

        paramMap.put("fun", "RestPassword_Phone");
        paramMap.put("platform", "3");
        paramMap.put("mechineid", PianoApp.machineId);
        paramMap.put("time", "" + timeStamp);
        // Computed after newpwd is put, so the signature input holds the encrypted password rather
        // than the plain one.
        paramMap.put("sign", SignUtil.sign(paramMap));
        loadingDialog.show(this.context);
        this.post("https://api.pianoservice.example/v1/Account/RestPassword_Phone", paramMap,
                this);
    }

    @Override
    public void onError(Object tag, int errorCode) {
        loadingDialog.dialog.cancel();
        Toast.makeText(context, "网络不正常", Toast.LENGTH_SHORT).show();

        Message message = new Message();
        message.what = messageWhat;
        message.obj = null;
        handler.sendMessage(message);
    }

    @Override
    public void onSuccess(Object tag, JSONObject response) {
        // A null response sends nothing to the handler; the dialog is cancelled either way.
        if(response != null){
            loadingDialog.dialog.cancel();
            Message message = new Message();
            message.what = messageWhat;
            message.obj = response.toString();
            handler.sendMessage(message);
        }
        loadingDialog.dialog.cancel();
    }
}
