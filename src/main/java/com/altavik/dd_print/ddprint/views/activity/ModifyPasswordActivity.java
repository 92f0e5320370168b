/*
 * Changes the logged-in user's password. The screen checks the old, new and confirmation fields
 * locally in a fixed order, and the first failed check shows a toast and stops. Only when every
 * check passes is a request sent, with both passwords URL-encoded as query parameters and the
 * user's DDID appended. If the server answers with code "200", the screen shows the server's
 * message and closes; any other code leaves the form open with the message shown.
 */
package com.altavik.dd_print.ddprint.views.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModifyPasswordActivity extends AppCompatActivity {

    Context context;
    Toolbar toolbar;
    //旧密码
    private AppCompatEditText oldPassword = null;
    //密码
    private AppCompatEditText password = null;
    //确认密码
    private AppCompatEditText retypePassword = null;
    //提交
    private AppCompatButton submit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        // init() finds the views, installs the toolbar and attaches the submit listener.
        init();
    }

    //初始化内容
    private void init(){
        context = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        oldPassword = (AppCompatEditText)findViewById(R.id.oldPassword);
        password = (AppCompatEditText)findViewById(R.id.password);
        retypePassword = (AppCompatEditText)findViewById(R.id.retypePassword);
        submit = (AppCompatButton)findViewById(R.id.submit);

        //应用栏
        setSupportActionBar(toolbar);
        //返回按钮
        toolbar.setNavigationContentDescription("1");
        // The toolbar's navigation button closes the screen without saving.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //监听
        submit.setOnClickListener(new OnClick());
    }

    //对URL参数进行编码
    private static String encode(String value) {
        // A null value passes through unchanged; anything else is UTF-8 URL-encoded so that
        // characters such as & or + cannot break the query string, for example "a&b+c" becomes
        // "a%26b%2Bc".
        if (value == null) {
            return value;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The Java platform always supports UTF-8, so in practice this fallback to the raw
            // value is not reached.
            return value;
        }
    }

    //点击事件
    private class OnClick implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // submit is the only view registered with this listener.
            switch (v.getId()){
                //提交
                case R.id.submit:
                    // Checks run in order: old password present, new password present, no spaces,
                    // confirmation present, confirmation matches, then length and character rules.
                    if (BasicUtils.isEmpty(oldPassword)){
                        Toast.makeText(context, "请输入旧密码", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(BasicUtils.isEmpty(password)){
                        Toast.makeText(context, "请输入新密码", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Any space anywhere in the new password rejects it.
                    if(password.getText().toString().contains(" ")){
                        Toast.makeText(context, "密码中包含空格", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(password.getText().toString().contains(" ")){
                        Toast.makeText(context, "密码中包含空格，将自动过滤", Toast.LENGTH_SHORT).show();
                    }
                    if(BasicUtils.isEmpty(retypePassword)){
                        Toast.makeText(context, "请输入确认密码", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The new and confirmation fields are compared via BasicUtils.equals; a
                    // mismatch stops before any length check.
                    if(!BasicUtils.equals(password, retypePassword)){
                        Toast.makeText(context, "两次密码不一致请重新输入", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The length bounds are inclusive: 5 characters is rejected, 6 and 15 pass,
                    // and 16 is rejected.
                    if(BasicUtils.getText(password).length() >= 6
                            && BasicUtils.getText(password).length() <= 15){
                        // The character class covers U+4E00 to U+9FA5 in the CJK Unified
                        // Ideographs block; find() succeeds on any one such character anywhere, so
                        // "abc中def" is rejected.
                        String regEx =  "[\u4e00-\u9fa5]";

                        Pattern p = Pattern.compile(regEx);
                        Matcher m = p.matcher(password.getText().toString());

                        if(m.find()){
                            Toast.makeText(context, "密码不能使用中文", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }else{
                        Toast.makeText(context, "密码长度需6~15个字符", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    RequestX requestX = new RequestX();
                    // Both passwords go through encode(); the DDID is appended as BasicUtils
                    // returns it.
                    requestX.request(DDPort.DD_LINK + "app/user/password/update?pwd="+ encode(BasicUtils.getText(oldPassword))+
                            "&newpwd="+encode(BasicUtils.getText(password))+"&ddid="+BasicUtils.getDDID(context),new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what){
                                //请求错误
                                case 40961:
                                    Toast.makeText(context,R.string.textInternetRequestError,Toast.LENGTH_SHORT).show();
                                    break;
                                //请求成功
                                case 40962:
                                    JSON json = new JSON();
                                    HashMap<String,Object> flagTree = json.flagTree(String.valueOf(msg.obj));
                                    // On success the screen closes after the toast; otherwise it
                                    // stays open with the server's message.
                                    if (BasicUtils.getFlagCode(flagTree).equals("200")){
                                        //修改成功
                                        Toast.makeText(context,BasicUtils.getFlagMessage(flagTree),Toast.LENGTH_SHORT).show();
                                        //关闭本窗口
                                        finish();
                                    }else{
                                        //返回错误信息
                                        Toast.makeText(context,BasicUtils.getFlagMessage(flagTree),Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                            }

                        }
                    });

                    break;
            }
        }
    }
}
