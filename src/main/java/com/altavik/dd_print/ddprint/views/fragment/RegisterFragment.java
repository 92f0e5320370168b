/*
 * Runs the sign-up screen shown inside LoginActivity. onCreateView inflates the layout and calls
 * init, which binds the input fields and registers one OnClick handler for the back, send-code and
 * register views, plus a touch listener that LoginActivity calls with events from its root view.
 * The send-code click asks the server for a verification code for the entered phone number. The
 * register click checks the fields, shows a progress dialog and sends the registration request. On
 * success it stores the returned ddid, marks the user as logged in and pops the back stack.
 */
package com.altavik.dd_print.ddprint.views.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.views.activity.LoginActivity;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.util.HashMap;
import java.util.List;

/**
 * 注册
 */
public class RegisterFragment extends Fragment {

    private Context context;
    /**
     * Holds the valcode value from the last successful send-code response and starts as an empty
     * string; the register request sends the code the user typed, not this field.
     */
    private String vCode = "";

    public RegisterFragment() {
        // Required empty public constructor
    }

    /**
     * 实例
     * @param param1
     * @param param2
     */
    public static RegisterFragment newInstance(String param1, String param2) {
        // The two parameters do not reach the fragment, whose arguments are an empty Bundle.
        RegisterFragment fragment = new RegisterFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_register, container, false);

        // init must run on the freshly inflated rootView, because it looks up every child view by
        // id inside that view.
        init(rootView);


        return rootView;
    }

    private ImageView goBack;//返回按钮
    private EditText userName;//用户昵称
    private EditText phoneNumber;//电话号码
    private EditText password;//用户密码
    private EditText retypePassword;//重输密码
    private EditText checkCode;//验证码
    private TextView sendCheckCode;
    private Button register;//注册

    private void init(View convertView) {
        goBack = (ImageView) convertView.findViewById(R.id.revert);
        userName = (EditText) convertView.findViewById(R.id.userName);
        phoneNumber = (EditText) convertView.findViewById(R.id.phoneNumber);
        password = (EditText) convertView.findViewById(R.id.password);
        retypePassword = (EditText) convertView.findViewById(R.id.retypePassword);
        checkCode = (EditText) convertView.findViewById(R.id.checkCode);
        sendCheckCode = (TextView) convertView.findViewById(R.id.sendCheckCode);
        register = (Button) convertView.findViewById(R.id.register);

        // Each view gets its own OnClick instance, and the switch on the view id inside OnClick
        // picks the action.
        goBack.setOnClickListener(new OnClick());
        sendCheckCode.setOnClickListener(new OnClick());
        register.setOnClickListener(new OnClick());
        ((LoginActivity)getActivity()).registerRootOnTouchEventListener(new LoginActivity.RootOnTouchEventListener() {
            // The locals below are declared inside this method, so they get fresh values on each
            // event that LoginActivity passes in.
            @Override
            public void onTouchEvent(MotionEvent event) {
                float distance = 0;
                float downX = 0;
                boolean isMove = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isMove) {
                            float currentX = event.getX();
                            // 判断滑动距离是否大于屏幕的1/2
                            if (downX == 0) {
                                // downX is 0 in this branch, so distance works out to currentX
                                // itself. Example: a move at x = 700 gives distance 700.
                                distance = currentX - downX;
                                downX = 0;
                                // The threshold is half of BasicUtils.screenWidth(context). On a
                                // screen 1080 pixels wide, a distance above 540.0 passes, as long
                                // as downX is also below 10.
                                if (distance > (BasicUtils.screenWidth(context) / 2.0F) &&
                                        downX < 10) {
                                    isMove = true;
                                } else {
                                    isMove = false;
                                }
                                if (isMove) {
                                    // The animation slides the container from the swiped offset
                                    // back to 0 on the x axis with an overshoot. Duration and
                                    // start offset are both 1 ms, so onAnimationEnd comes almost
                                    // at once.
                                    TranslateAnimation translateAnimation = new TranslateAnimation(
                                            distance, 0, 0, 0);
                                    translateAnimation
                                            .setInterpolator(new OvershootInterpolator());
                                    translateAnimation.setDuration(1);
                                    translateAnimation.setStartOffset(1);
                                    final float finalCurrentX = currentX;
                                    translateAnimation
                                            .setAnimationListener(new Animation.AnimationListener() {
                                                @Override
                                                public void onAnimationStart(Animation animation) {
                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation) {
                                                    // When the animation ends, the shared
                                                    // fragmentContainer is laid out with its left edge
                                                    // at the x of the move event.
                                                    LoginActivity.fragmentContainer.layout((int) finalCurrentX, 0, 0, 0);
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation) {

                                                }
                                            });
                                    LoginActivity.fragmentContainer.startAnimation(translateAnimation);
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // LoginActivity is closed only while its static loginActivity reference is
                        // non-null.
                        if (isMove && LoginActivity.loginActivity != null) {
                            LoginActivity.close();
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the attached context for the toasts, the BasicUtils calls and the request
        // handlers. Those handlers run after the request returns, so they rely on this field being
        // set here.
        this.context = context;
    }

    private class OnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.revert:
                    // With the static activity reference present, the fragment is popped first and
                    // LoginActivity is closed afterwards. Without it, the back button does
                    // nothing.
                    if (LoginActivity.loginActivity != null) {
                        getFragmentManager().popBackStack();
                        LoginActivity.close();
                    }
                    break;

                case R.id.sendCheckCode:
                    // No request is sent while the phone field is empty; a toast asks for the
                    // number.
                    if (BasicUtils.isEmpty(phoneNumber)) {
                        Toast.makeText(context, "请输入手机号码", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    RequestX r = new RequestX();
                    // The phone number is passed through Uri.encode, so characters such as '+' or
                    // '&' cannot change the query. type=1 is sent unchanged.
                    String urlSendCheckCode = DDPort.DD_LINK + "app/user/vcode?phone="+Uri.encode(BasicUtils.getText(phoneNumber))+"&type=1";
                    // This Handler is created during a click, which runs on the main thread, so
                    // handleMessage also runs there and can show toasts directly.
                    r.request(urlSendCheckCode, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 40961://请求失败
                                    Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                                    break;
                                case 40962://请求数据
                                    JSON json = new JSON();
                                    String jsonString = String.valueOf(msg.obj);
                                    //获取标记
                                    HashMap<String, Object> flagList = json.flagTree(jsonString);
                                    // Only the code string "200" counts as success; any other code
                                    // shows the server's message.
                                    if (flagList.get("code").toString().equals("200")) {
                                        List<HashMap<String, Object>> data = json.dataTree(flagList.get("data"), "vcode");
                                        // If the list has several entries, vCode ends up holding
                                        // the valcode of the last one. An empty list leaves vCode
                                        // as it was.
                                        for (int i = 0; i < data.size(); i++) {
                                            HashMap<String, Object> objectHashMap = data.get(i);
                                            vCode = String.valueOf(objectHashMap.get("valcode"));
                                        }
                                        Toast.makeText(context, String.valueOf(flagList.get("message")), Toast.LENGTH_SHORT).show();
                                    }else{
                                        Toast.makeText(context, String.valueOf(flagList.get("message")), Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                            }
                        }
                    });
                    break;

                case R.id.register:

                    // The checks run in a fixed order, and the first failing one shows its toast
                    // and returns, so nothing is sent. Example: with an empty nickname and an
                    // empty phone number, only the nickname prompt appears.
                    if (BasicUtils.isEmpty(userName)) {
                        Toast.makeText(context, "请输入昵称", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (BasicUtils.isEmpty(phoneNumber)) {
                        Toast.makeText(context, "请输手机号码", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // This check only shows a warning and does not return. An input of "ab c"
                    // shows the toast, and the checks that follow still run.
                    if(password.getText().toString().contains(" ")){
                        Toast.makeText(context, "密码中包含空格，将自动过滤", Toast.LENGTH_SHORT).show();
                    }
                    if (BasicUtils.isEmpty(password)) {
                        Toast.makeText(context, "请输密码", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (BasicUtils.isEmpty(retypePassword)) {
                        Toast.makeText(context, "请再次输密码", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (BasicUtils.isEmpty(checkCode)) {
                        Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // This runs after all the empty checks, so both password fields are known to
                    // be filled when they are compared.
                    if (!BasicUtils.equals(password, retypePassword)) {
                        Toast.makeText(context, "两次输入的密码不相符，请重新输入", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The dialog is shown before the request starts, and the handler closes it
                    // when a message arrives.
                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("正在注册...");
                    progressDialog.show();

                    RequestX requestX = new RequestX();
                    android.os.Handler handler = new android.os.Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // The dialog is dismissed before the switch, so it closes on a
                            // failure, on data, and on any other message code.
                            progressDialog.dismiss();
                            switch (msg.what) {
                                case 40961://请求失败
                                    Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                                    break;
                                case 40962://请求数据
                                    JSON json = new JSON();
                                    String jsonString = String.valueOf(msg.obj);
                                    //获取标记
                                    HashMap<String, Object> flagList = json.flagTree(jsonString);
                                    if (flagList.get("code").toString().equals("200")) {
                                        // Each entry in the returned list writes its ddid to the
                                        // CGF preferences under the key "ddid", then sets the
                                        // logged-in state and shows the server message. If the
                                        // list is empty, nothing is stored and no message appears.
                                        List<HashMap<String, Object>> data = json.dataTree(flagList.get("data"), "vcode");
                                        for (int i = 0; i < data.size(); i++) {
                                            HashMap<String, Object> objectHashMap = data.get(i);
                                            BasicUtils.writeSharedPreferences(context, BasicUtils.CGF, "ddid", String.valueOf(objectHashMap.get("ddid")));
                                            BasicUtils.setIsLogin(context);
                                            Toast.makeText(context, BasicUtils.getFlagMessage(flagList), Toast.LENGTH_SHORT).show();
                                            // The response can arrive after the fragment has been
                                            // removed; the isAdded check keeps getFragmentManager
                                            // from being called while the fragment is detached.
                                            if (isAdded()) getFragmentManager().popBackStack();
                                        }
                                    }else{
                                        Toast.makeText(context, String.valueOf(flagList.get("message")), Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                            }
                        }
                    };
                    // Every value is passed through Uri.encode, so a nickname such as "a&b" is
                    // sent as "a%26b" and cannot split into an extra parameter.
                    String url = DDPort.DD_LINK + "app/user/reg?" +
                            "phone=" + Uri.encode(BasicUtils.getText(phoneNumber)) + "&" +
                            "vcode=" + Uri.encode(BasicUtils.getText(checkCode)) + "&" +
                            "password=" + Uri.encode(BasicUtils.getText(password)) + "&" +
                            "nickname=" + Uri.encode(BasicUtils.getText(userName));
                    // Any literal space still in the finished URL is replaced with %20 before the
                    // request is sent.
                    url = url.replaceAll(" ", "%20");
                    requestX.request(url, handler);
                    break;
            }
        }
    }
}
