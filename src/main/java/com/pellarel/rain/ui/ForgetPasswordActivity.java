/*
 * Runs the two-step password reset for an account. The first step checks the email address and
 * asks the server to email a code. The second step sends the email, that code and an MD5 hash of
 * the new password. Both request callbacks turn the response's "code" field into a message id and
 * post it to mHandler. The handler closes the progress dialog, shows a toast and, on reset
 * success, hands the email back to the caller. After a code email is sent, a Timer posts a
 * countdown to the same handler once per second. The countdown keeps the send-code button disabled
 * until it reaches zero.
 */
package com.pellarel.rain.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.pellarel.rain.config.Consts;
import com.pellarel.rain.factory.HttpInterfaceFactory;
import com.pellarel.rain.util.MD5Util;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener{
    @InjectView(R.id.forget_addBack)
    private ImageView forget_addBack;

    @InjectView(R.id.forget_email_edt)
    private EditText forget_email_edt;
    @InjectView(R.id.forget_code_edt)
    private EditText forget_code_edt;
    @InjectView(R.id.forget_new_password_edt)
    private EditText forget_new_password_edt;
    @InjectView(R.id.forget_new_repassword_edt)
    private EditText forget_new_repassword_edt;

    @InjectView(R.id.forget_code_send)
    private Button forget_code_send;
    @InjectView(R.id.forget_send)
    private Button forget_send;

    /**
     * Trimmed field text saved by checkEmail and checkData, which the request methods and the
     * handler read later. They are only current if a check ran just before the request.
     */
    private String forget_email;
    private String forget_code;
    private String forget_new_password;
    private String forget_new_repassword;

    /**
     * Handler message ids for the reset outcome. They share one switch with the Consts ids and the
     * timer ids, so all of them must stay distinct because a switch rejects duplicate case labels.
     */
    private static final int RESET_PASSWORD_SESUCC = 5113;
    private static final int RESET_PASSWORD_CODE_FAIL = 5114;
    private static final int RESET_PASSWORD_SYS_FAIL = 5115;


    /**
     * Countdown timer, created by the handler after a code email is sent. MyTimerTask sets it back
     * to null when the countdown ends.
     */
    private Timer time;
    public static final int TIMER_ONE = 5111;
    public static final int TIMER_TWO = 5112;
    /**
     * Seconds left before another code can be requested. MyTimerTask counts it down and resets it
     * to 60 at the end, so the next countdown starts full.
     */
    public int start = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_password_layout);
        init();
    }

    private void init(){
        forget_addBack.setOnClickListener(this);
        forget_code_send.setOnClickListener(this);
        forget_send.setOnClickListener(this);


        // Enables the send-code button only while the email field has text. onTextChanged runs
        // after beforeTextChanged and sees the new text, so its result is the one that stays.
        forget_email_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(s.length() > 0){
                    forget_code_send.setEnabled(true);
                }else{
                    forget_code_send.setEnabled(false);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() > 0){
                    forget_code_send.setEnabled(true);
                }else{
                    forget_code_send.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }


    @Override
    public void onClick(View v) {
        // Both request paths show the progress dialog before sending. Every handler case that
        // answers a request dismisses it again.
        switch (v.getId()){
            case R.id.forget_addBack:
                finish();
                break;
            case R.id.forget_code_send:
                if(checkEmail()){
                    showProDialog();
                    sendEmail();
                }
                break;
            case R.id.forget_send:
                if(checkData()){
                    showProDialog();
                    resetPassWordAction();
                }
                break;
        }
    }


    private boolean checkEmail(){
        boolean flog = false;
        if(!TextUtils.isEmpty(forget_email_edt.getText())){
            forget_email = forget_email_edt.getText().toString().trim();
            // The empty-string test catches input made only of spaces: TextUtils.isEmpty passes
            // it, but it trims to "".
            if(!forget_email.equals("") && forget_email.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {
                flog = true;
            }else{
                ToastUtils.showToast(ForgetPasswordActivity.this,getStringResouce(R.string.forget_email_check),Toast.LENGTH_SHORT);
                forget_email_edt.requestFocus();
            }
        }else{
            ToastUtils.showToast(ForgetPasswordActivity.this,getStringResouce(R.string.forget_email_check),Toast.LENGTH_SHORT);
            forget_email_edt.requestFocus();
        }
        return flog;
    }

    /**
     * Checks the fields in order: email, code, new password, confirmation. The first one that
     * fails shows its toast and takes focus, and the later checks are skipped. It returns true
     * only when all pass, leaving forget_email, forget_code, forget_new_password and
     * forget_new_repassword filled for resetPassWordAction.
     */
    private boolean checkData(){
        boolean flog = false;
        if(checkEmail()) {
            if (!TextUtils.isEmpty(forget_code_edt.getText())) {
                forget_code = forget_code_edt.getText().toString().trim();
                if(!TextUtils.isEmpty(forget_new_password_edt.getText())){
                    forget_new_password = forget_new_password_edt.getText().toString().trim();
                    // After trimming, this is true only when the password field held nothing but
                    // spaces.
                    if(forget_new_password.length() < 1){
                        ToastUtils.showToast(ForgetPasswordActivity.this,getStringResouce(R.string.forget_new_pass_check_8),Toast.LENGTH_SHORT);
                        forget_new_password_edt.requestFocus();
                    }else{
                        if(!TextUtils.isEmpty(forget_new_repassword_edt.getText())){
                            forget_new_repassword = forget_new_repassword_edt.getText().toString().trim();
                            if(forget_new_password.equals(forget_new_repassword)){
                                flog = true;
                            }else{
                                ToastUtils.showToast(ForgetPasswordActivity.this,getStringResouce(R.string.forget_new_repass_check_two),Toast.LENGTH_SHORT);
                                // On a mismatch the confirmation field is cleared so the user
                                // retypes it, while the first password is kept.
                                forget_new_repassword_edt.setText("");
                                forget_new_repassword_edt.requestFocus();
                            }
                        }else{
                            ToastUtils.showToast(ForgetPasswordActivity.this,getStringResouce(R.string.forget_new_repass_check_one),Toast.LENGTH_SHORT);
                            forget_new_repassword_edt.requestFocus();
                        }
                    }
                }else{
                    ToastUtils.showToast(ForgetPasswordActivity.this,getStringResouce(R.string.forget_new_pass_check),Toast.LENGTH_SHORT);
                    forget_new_password_edt.requestFocus();
                }
            } else {
                ToastUtils.showToast(ForgetPasswordActivity.this, getStringResouce(R.string.forget_code_check), Toast.LENGTH_SHORT);
                forget_code_edt.requestFocus();
            }
        }
        return flog;
    }

    private String getStringResouce(int id){
        return getResources().getString(id);
    }

    /**
     * Runs on the Timer's own thread, so it changes no views itself and posts a message to
     * mHandler instead. With start at 60, the ticks post 59, 58, … 0, which is 60 messages. The
     * next tick finds start at 0 and takes the else branch.
     */
    public class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            Message msg = new Message();
            if (start > 0 && start <= 60){
                start--;
                msg.what = TIMER_ONE;
                msg.obj = start;
            } else {
                msg.what = TIMER_TWO;
                start = 60;
                // Cancelling from inside the task stops all later runs of this Timer. Nulling the
                // field lets onDestroy skip a countdown that is already over.
                time.cancel();
                time = null;
            }
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Posts the saved email to start a reset. The callback picks a message id from the response
     * code and posts it to mHandler, which turns it into a toast and, on "0", starts the resend
     * countdown.
     */
    private void sendEmail(){
        Map<String,String> params = new HashMap<String, String>();
        params.put("email",forget_email);
        HttpInterfaceFactory.getPost("service/login/startresetpassword?",params,"",new HttpInterfaceFactory. postCallBack(){

            @Override
            public void responseSuccess(String result) {
                try {
                    JSONObject jms = new JSONObject(result);
                    String code = jms.optString("code");
                    String note = jms.optString("note");
                    String data = jms.optString("data");
                    Message msg = new Message();
                    // 2110: timeout, 2111: sent, 1013/1014: server-side failures (1014 for any unlisted code)
                    msg.what = Consts.EMAILSENDFAIL;
                    // optString returns "" rather than null for a missing key, so this branch is
                    // what handles a response without a code.
                    if (code == null || "".equals(code)) {
                        msg.what = Consts.CONNECT_TIME_OUT;
                    }

                    if ("0".equals(code)) {
                        msg.what = Consts.RESPONSESUCC;
                    }

                    if ("1013".equals(code)){
                        msg.what = Consts.CREATEEMAILCODEFAIL;
                    }

                    if ("1014".equals(code)){
                        msg.what = Consts.EMAILSENDFAIL;
                    }

                    mHandler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = Consts.CONNECT_TIME_OUT;
                    mHandler.sendMessage(msg);
                }
            }

            @Override
            public void responseError(int code) {
                Message msg = new Message();
                msg.what = Consts.CONNECT_TIME_OUT;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Sends the email and code that checkData saved, with the MD5 of the confirmation password.
     * checkData has already proved the confirmation equals the new password. Only "0" counts as
     * success and only "1015" as a wrong code; every other reply is a system failure.
     */
    public void resetPassWordAction(){
        Map<String,String> params = new HashMap<String, String>();
        params.put("email", forget_email);
        params.put("code", forget_code);
        params.put("pwd", MD5Util.getMD5Encoding(forget_new_repassword));
        HttpInterfaceFactory.getPost("service/login/resetpassword?",params,"",new HttpInterfaceFactory. postCallBack(){

            @Override
            public void responseSuccess(String result) {
                try {
                    JSONObject jms = new JSONObject(result);
                    String code = jms.optString("code");
                    String note = jms.optString("note");
                    String data = jms.optString("data");
                    Message msg = new Message();
                    // Starting from the system-failure id means any code not matched below, empty
                    // ones included, ends up as a system failure.
                    msg.what = RESET_PASSWORD_SYS_FAIL;
                    if (code == null || "".equals(code)) {
                        msg.what = RESET_PASSWORD_SYS_FAIL;
                    }
                    if ("0".equals(code)) {
                        msg.what = RESET_PASSWORD_SESUCC;
                    }

                    if ("1015".equals(code)){
                        msg.what = RESET_PASSWORD_CODE_FAIL;
                    }

                    if ("1016".equals(code)){
                        msg.what = RESET_PASSWORD_SYS_FAIL;
                    }
                    mHandler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = RESET_PASSWORD_SYS_FAIL;
                    mHandler.sendMessage(msg);
                }
            }

            @Override
            public void responseError(int code) {
                Message msg = new Message();
                msg.what = RESET_PASSWORD_SYS_FAIL;
                mHandler.sendMessage(msg);
            }
        });
    }


    /**
     * Handler() built in a field initializer is tied to the looper of the thread that creates the
     * activity, normally the main thread. All view changes from the request callbacks and the
     * timer thread pass through here.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case Consts.CONNECT_TIME_OUT:
                    dismissDialog();
                    ToastUtils.showToast(ForgetPasswordActivity.this,getStringResouce(R.string.step_set_bind_timeout),Toast.LENGTH_SHORT);
                    break;
                // The code email went out. Focus moves to the code field, the send button is
                // disabled, and a new Timer starts whose first tick comes 1000 ms later.
                case Consts.RESPONSESUCC:
                    dismissDialog();
                    ToastUtils.showToast(ForgetPasswordActivity.this,getStringResouce(R.string.email_send_sesucc),Toast.LENGTH_SHORT);
                    forget_code_edt.requestFocus();
                    forget_code_send.setEnabled(false);
                    time = new Timer();
                    MyTimerTask timeTask = new MyTimerTask();
                    time.schedule(timeTask, 1000, 1000);
                    break;
                case Consts.CREATEEMAILCODEFAIL:
                    dismissDialog();
                    ToastUtils.showToast(ForgetPasswordActivity.this,getStringResouce(R.string.create_email_code_fail),Toast.LENGTH_SHORT);
                    break;
                case Consts.EMAILSENDFAIL:
                    dismissDialog();
                    ToastUtils.showToast(ForgetPasswordActivity.this,getStringResouce(R.string.send_email_fail),Toast.LENGTH_SHORT);
                    break;
                // Reset succeeded. The email goes back to the caller in the "registerUser" extra
                // with RESULT_OK, and the activity closes.
                case RESET_PASSWORD_SESUCC:
                    dismissDialog();
                    ToastUtils.showToast(ForgetPasswordActivity.this,getStringResouce(R.string.reset_password_sesucc),Toast.LENGTH_SHORT);
                    Intent intent = new Intent(ForgetPasswordActivity.this,LoginActivity.class);
                    intent.putExtra("registerUser",forget_email);
                    System.out.println("forget_email = "+forget_email);
                    setResult(RESULT_OK,intent);
                    finish();
                    break;
                case RESET_PASSWORD_CODE_FAIL:
                    dismissDialog();
                    ToastUtils.showToast(ForgetPasswordActivity.this,getStringResouce(R.string.reset_pass_code_fail),Toast.LENGTH_SHORT);
                    break;
                case RESET_PASSWORD_SYS_FAIL:
                    dismissDialog();
                    ToastUtils.showToast(ForgetPasswordActivity.this,getStringResouce(R.string.reset_pass_sys_fail),Toast.LENGTH_SHORT);
                    break;
                // msg.obj is the remaining count from MyTimerTask, so the button reads "59s" on
                // the first tick and "0s" on the last.
                case TIMER_ONE:
                    forget_code_send.setText(msg.obj+"s");
                    break;
                // The countdown is over: the button gets its resend label back and can be pressed
                // again.
                case TIMER_TWO:
                    forget_code_send.setText(getStringResouce(R.string.send_email_again));
                    forget_code_send.setEnabled(true);
                    break;
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (time != null) {
            time.cancel();
        }
    }
}
