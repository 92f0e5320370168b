/*
 * Lets a user reset a password by phone number. One tap requests a verification code for the
 * phone, and submit checks the form and sends the phone, new password and code to the reset
 * endpoint. Both clickable views share one OnClick listener that branches on view id, and each
 * request gets its own Handler that parses the response and toasts the server's message. On a
 * successful reset, or on the toolbar's back arrow, the fragment pops itself off the back stack
 * and hides LoginActivity's static fragment container.
 */
package com.altavik.dd_print.ddprint.views.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.views.activity.LoginActivity;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.util.HashMap;

public class ForgetPasswordFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private Context context;

    private Toolbar toolbar = null;
    private AppCompatEditText phoneNumber = null;
    private AppCompatEditText password = null;
    private AppCompatEditText retypePassword = null;
    private AppCompatEditText checkCode = null;

    private AppCompatButton submit = null;
    private AppCompatTextView getCheckCode = null;

    private OnFragmentInteractionListener mListener;

    public ForgetPasswordFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Stores both parameters in the argument Bundle, which the framework keeps when it recreates
     * the fragment through the empty constructor.
     */
    public static ForgetPasswordFragment newInstance(String param1, String param2) {
        ForgetPasswordFragment fragment = new ForgetPasswordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Copied from the arguments; onCreate runs after setArguments, so values passed to
            // newInstance are present here.
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_forget_password, container, false);
        init(rootView);
        initListeners();

        // Both views share one listener class, which tells them apart by view id.
        getCheckCode.setOnClickListener(new OnClick());
        submit.setOnClickListener(new OnClick());
        return rootView;
    }

    private void initListeners() {
        getCheckCode.setOnClickListener(new OnClick());
    }

    private void init(View convertView) {
        toolbar = (Toolbar) convertView.findViewById(R.id.toolbar);
        phoneNumber = (AppCompatEditText) convertView.findViewById(R.id.phoneNumber);
        password = (AppCompatEditText) convertView.findViewById(R.id.password);
        retypePassword = (AppCompatEditText) convertView.findViewById(R.id.retypePassword);
        checkCode = (AppCompatEditText) convertView.findViewById(R.id.checkCode);
        getCheckCode = (AppCompatTextView) convertView.findViewById(R.id.sendCheckCode);
        submit = (AppCompatButton) convertView.findViewById(R.id.submit);

        // The back arrow pops this fragment and hides the container view in LoginActivity, the
        // same two steps a successful reset takes.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                LoginActivity.fragmentContainer.setVisibility(View.GONE);
            }
        });
    }


    private class OnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.submit:
                    // Checks run in this order and stop at the first failure with a toast: phone,
                    // password, retype, code, then equality of the two passwords.
                    if (BasicUtils.isEmpty(phoneNumber)) {
                        Toast.makeText(context, "请输入手机号码", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    if (BasicUtils.isEmpty(password)) {
                        Toast.makeText(context, "请输入新密码", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    // A space only triggers a warning; this check does not return, so validation
                    // continues.
                    if (password.getText().toString().contains(" ")){
                        Toast.makeText(context, "密码中包含空格，将自动过滤", Toast.LENGTH_SHORT)
                                .show();
                    }
                    if (BasicUtils.isEmpty(retypePassword)) {
                        Toast.makeText(context, "请再次输入密码", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    if (BasicUtils.isEmpty(checkCode)) {
                        Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    // Compared only after all fields are non-empty, so an empty retype field shows
                    // its own prompt first.
                    if (!BasicUtils.equals(password, retypePassword)) {
                        Toast.makeText(context, "两次输入的密码不相符，请重新输入", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }

                    RequestX requestX = new RequestX();

                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                // Messages with what 40962 carry a body in msg.obj; the server's
                                // message is shown whether or not the code is 200.
                                case 40962:
                                    JSON json = new JSON();
                                    HashMap<String, Object> flagMap = json.flagTree(String.valueOf(msg.obj));
                                    String code = BasicUtils.getFlagCode(flagMap);
                                    if (code.equals("200")) {
                                        Toast.makeText(context, BasicUtils.getFlagMessage(flagMap), Toast.LENGTH_SHORT)
                                                .show();
                                        // The response can arrive after the fragment is detached.
                                        // In that case isAdded skips the back-stack pop, but the
                                        // container is still hidden.
                                        if (isAdded()) getFragmentManager().popBackStack();
                                        LoginActivity.fragmentContainer.setVisibility(View.GONE);
                                    } else {
                                        Toast.makeText(context, BasicUtils.getFlagMessage(flagMap), Toast.LENGTH_SHORT)
                                                .show();
                                    }

                                    break;
                                case 40961:
                                    Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT)
                                            .show();
                                    break;

                            }
                        }
                    };

                    // Each value is URL-encoded and sent as a query parameter. The retype field is
                    // not sent, since it only serves the equality check above.
                    requestX.request(DDPort.DD_LINK + "app/user/password/reset" +
                            "?phone=" + Uri.encode(BasicUtils.getText(phoneNumber)) +
                            "&password=" + Uri.encode(BasicUtils.getText(password)) +
                            "&vcode=" + Uri.encode(BasicUtils.getText(checkCode)), handler);

                    break;
                case R.id.sendCheckCode:
                    // Only the phone field is checked before a code is requested; the other fields
                    // may still be empty.
                    if (BasicUtils.isEmpty(phoneNumber)) {
                        Toast.makeText(context, "请输入手机号码", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }

                    RequestX requestCode = new RequestX();

                    Handler requestCodeHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 40962:
                                    JSON json = new JSON();
                                    HashMap<String, Object> flagMap = json.flagTree(String.valueOf(msg.obj));
                                    String code = BasicUtils.getFlagCode(flagMap);
                                    if (code.equals("200")) {
                                        Toast.makeText(context, BasicUtils.getFlagMessage(flagMap), Toast.LENGTH_SHORT)
                                                .show();
                                    } else {
                                        Toast.makeText(context, BasicUtils.getFlagMessage(flagMap), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                    break;
                                case 40961:
                                    Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT)
                                            .show();
                                    break;
                            }
                        }
                    };

                    // Each code request from this screen sends type=2 alongside the encoded phone
                    // number.
                    requestCode.request(DDPort.DD_LINK + "app/user/vcode" +
                            "?phone=" + Uri.encode(BasicUtils.getText(phoneNumber)) +
                            "&type=2", requestCodeHandler);

                    break;

            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
