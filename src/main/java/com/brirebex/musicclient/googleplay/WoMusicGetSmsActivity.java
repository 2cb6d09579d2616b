/*
 * Runs a two-step phone login screen: it sends a verification code by SMS to an 11-character
 * number, then exchanges that number and the typed code for a token that WoMusicUtil stores.
 * Callers open it through toGetSmsStartActivityResult, and it hands the caller's position back
 * with RESULTCODE only when the token is saved. Button clicks route to getSms or getToken.
 * getToken refuses to run until a getSms reply has set isHasSms. Both requests run through GetTask
 * and show and hide the same progress dialog from their listener callbacks.
 */
package com.brirebex.musicclient.googleplay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.brirebex.musicclient.thread.GetTask;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.woring.WoMusicUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WoMusicGetSmsActivity extends ActivityBase implements View.OnClickListener {
    /**
     * Holds the number last accepted by getSms, which is assigned before its request is sent, so a
     * failed send still replaces it.
     */
    private String phoneNum;
    private EditText edit_num;
    private EditText edit_verify;
    /**
     * Becomes true only when a send-code reply carries returnCode "000000", and nothing in this
     * class resets it.
     */
    private boolean isHasSms;
    /**
     * Created once in initView and shared by both requests, so only one dialog message shows at a
     * time.
     */
    private ProgressDialog progress;
    /**
     * Echoed back unchanged in the result intent, and -1 when the starter gave no extra.
     */
    private int position;
    public static final int REQUESTCODE = 1;
    public static final int RESULTCODE =2;
    /**
     * The context is cast to Activity, so passing any other kind of Context throws
     * ClassCastException, and the result goes to that activity's onActivityResult.
     */
    public static void toGetSmsStartActivityResult(Context context,int position){
        Intent intent = new Intent(context, WoMusicGetSmsActivity.class);
        intent.putExtra("position", position);
        ((Activity)context).startActivityForResult(intent, REQUESTCODE);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.womusicgetsms);
        initView();
    }
    private void initView() {
        setTitle(R.string.get_verification);
        showBackBtn();
        position = this.getIntent().getIntExtra("position", -1);
        edit_num  = (EditText)findViewById(R.id.edit_num);
        edit_verify  = (EditText)findViewById(R.id.edit_verify);
        findViewById(R.id.btn_getsms).setOnClickListener(this);
        findViewById(R.id.btn_sendsms).setOnClickListener(this);
        progress = new ProgressDialog(this);
        // Lets the user close the dialog with the back key while a request is pending.
        progress.setCancelable(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_getsms:
                // 发送短信验证
                getSms();
                break;
            case R.id.btn_sendsms:
                // 获取Token
                getToken();
                break;
            default:
                break;
        }
    }
    
    private void getToken(){
        // Blocks the token request until a code has been sent successfully at least once.
        if(!isHasSms){
            MRadarUtil.show(getApplicationContext(), "请获取验证码!");
            return;
        }
        Map<String, String> map = new HashMap<String,String>();
        // Uses the last number getSms accepted, not what the field holds now.
        map.put("callNumber", phoneNum);
        // The code is read at click time without validation, so an empty field is sent as an empty
        // value.
        map.put("verifyCode", edit_verify.getText().toString());
        GetTask getVerification = new GetTask("https://api.10155.com/v1/token/codeAuthToken",
                map,  new GetTask.ThreadListener() {
                    
                    @Override
                    public void onThreadStart() {
                        progress.setMessage("处理中，请稍候...");
                        progress.show();
                    }
                    
                    @Override
                    public void onFinish() {
                        if(progress != null && progress.isShowing()){
                            progress.dismiss();
                        }
                    }
                    @Override
                    public void onError(String error) {
                        MRadarUtil.show(getApplicationContext(),"操作失败，请重试!");
                    }
                    
                    @Override
                    public void onComplete(Object result) {
                        // Logs a fixed marker rather than the response body.
                        Logger.e("result getToken", "//");
                        // The boolean from saveToken decides the outcome: true returns to the
                        // caller and closes the screen, false is reported as a wrong code so the
                        // user can retry.
                        if(WoMusicUtil.saveToken(getApplicationContext(), result.toString())){
                            Intent intent = new Intent();
                            intent.putExtra("position", position);
                            // The caller receives RESULTCODE with the original position, for
                            // example 3 in gives 3 back.
                            setResult(RESULTCODE, intent);
                            finish();
                        }
                        else {
                            MRadarUtil.show(getApplicationContext(),"验证码输入错误,请重新输入!");
                        }
                    }
                });
        getVerification.start();
    }
    
    private void getSms(){
        String num = edit_num.getText().toString();
        // Only the length is checked, not the digits: "13800000000" (11 characters) passes, while
        // "1380000000" (10) and "abcdefghijk" are treated as 11 and 10 characters, so the latter
        // also passes.
        if(TextUtils.isEmpty(num) || num.length() != 11){
            MRadarUtil.show(getApplicationContext(), "请输入正确的电话号码!!!");
            return;
        }
        phoneNum = num;
        Map<String, String> map = new HashMap<String,String>();
        map.put("callNumber", phoneNum);
        GetTask getVerification = new GetTask("https://api.10155.com/v1/verifyCode/sendLoginCode",
                map,  new GetTask.ThreadListener() {
                    
                    @Override
                    public void onThreadStart() {
                        progress.setMessage("发送中，请稍候...");
                        progress.show();
                    }
                    
                    @Override
                    public void onFinish() {
                        if(progress != null && progress.isShowing()){
                            progress.dismiss();
                        }
                    }
                    @Override
                    public void onError(String error) {
                        MRadarUtil.show(getApplicationContext(),"操作失败，请重试!");
                    }
                    
                    @Override
                    public void onComplete(Object result) {
                        Logger.e("result getToken", result+"//");
                        try {
                            JSONObject object = new JSONObject(result.toString());
                            // getString throws JSONException when returnCode is absent, which
                            // lands in the catch below; any value other than "000000" counts as
                            // failure.
                            if(object.getString("returnCode").equals("000000")){
                                MRadarUtil.show(getApplicationContext(),"发送成功!");
                                isHasSms = true;
                            }
                            else{
                                // Reuses onError so a rejected send shows the same generic failure
                                // toast as a network error.
                                onError("");
                            }
                        } catch (JSONException e) {
                            // A body that is not valid JSON is also reported through onError.
                            e.printStackTrace();
                            onError("");
                        }
                    }
                });
        getVerification.start();
    }

}
