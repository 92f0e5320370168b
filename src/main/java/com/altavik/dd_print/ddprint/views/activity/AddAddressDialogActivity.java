/*
 * Collects a consignee name, phone number, postcode and detailed address in a title-less screen
 * and posts them to the address-add endpoint. init binds the four fields and the submit button.
 * The OnClick listener then checks the fields in order and sends the request only when all of them
 * are filled. The reply arrives through a Handler on the main thread. A success code closes the
 * screen, and any other code leaves it open with a toast.
 */
package com.altavik.dd_print.ddprint.views.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.util.HashMap;

/**
 * 新增地址
 */
public class AddAddressDialogActivity extends AppCompatActivity{
    /**
     * Set to this activity in init and used for every toast and getDDID call, including inside the
     * request callback.
     */
    Context context;

    EditText name;
    EditText phone;
    EditText postCode;
    EditText address;
    Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because requesting a window feature after the content is
        // set throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_address_dialog);
        init();
    }

    private void init(){
        context=AddAddressDialogActivity.this;
        name=(EditText)findViewById(R.id.name);
        phone=(EditText)findViewById(R.id.phone);
        postCode=(EditText)findViewById(R.id.postCode);
        address=(EditText)findViewById(R.id.address);
        submit=(Button)findViewById(R.id.submit);

        submit.setOnClickListener(new OnClick());

    }

    /**
     * Handles this screen's clicks; only the submit button id is matched, so any other id falls
     * through the switch with no effect.
     */
    private class OnClick implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.submit:{
                    // Fields are checked top to bottom and only the first empty one is reported;
                    // for example, a blank phone and a blank postcode give just the phone prompt.
                    if(BasicUtils.isEmpty(name)){
                        Toast.makeText(context,"请输入收货人姓名",Toast.LENGTH_SHORT).show();
                    }else if(BasicUtils.isEmpty(phone)){
                        Toast.makeText(context,"请输入手机号码",Toast.LENGTH_SHORT).show();
                    }else if(BasicUtils.isEmpty(postCode)){
                        Toast.makeText(context,"请输入邮政编码",Toast.LENGTH_SHORT).show();
                    }else if(BasicUtils.isEmpty(address)){
                        Toast.makeText(context,"请输入详细地址",Toast.LENGTH_SHORT).show();
                    }else{
                        RequestX requestX=new RequestX();
                        // Request keys differ from the field names: the phone field goes out as
                        // "mobile" and the name as "consignee", and ddid comes from
                        // BasicUtils.getDDID rather than from the form.
                        HashMap<String,Object> info=new HashMap<>();
                        info.put("ddid",BasicUtils.getDDID(context));
                        info.put("address",BasicUtils.getText(address));
                        info.put("mobile",BasicUtils.getText(phone));
                        info.put("consignee",BasicUtils.getText(name));
                        info.put("postcode",BasicUtils.getText(postCode));
                        // The Handler is created on the main thread inside onClick, so
                        // handleMessage runs there and can show toasts and finish the activity.
                        requestX.request(DDPort.DD_LINK + "app/user/addr/add", info, new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                // 40961: request failed, 40962: response received
                                switch (msg.what){
                                    case 40961:
                                        Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                                        break;
                                    case 40962:{
                                        JSON json=new JSON();
                                        HashMap<String,Object> flagTree=json.flagTree(String.valueOf(msg.obj));
                                        // Both "200" and "999" count as success; any other code,
                                        // such as "500", shows the server's message and leaves the
                                        // form filled for another try.
                                        if(!BasicUtils.getFlagCode(flagTree).equals("200")&&!BasicUtils.getFlagCode(flagTree).equals("999") ){
                                            Toast.makeText(context, BasicUtils.getFlagMessage(flagTree), Toast.LENGTH_SHORT).show();
                                        }else{
                                            Toast.makeText(context, "Success", Toast.LENGTH_SHORT).show();
                                            // Closing the screen is the only sign of success; no
                                            // result is passed back through setResult.
                                            AddAddressDialogActivity.this.finish();
                                        }
                                    }break;
                                }
                            }
                        });
                    }
                }break;


            }
        }
    }
}
