/*
 * Shows the logged-in user's profile page. onCreateView binds the views, then requests the user
 * info for the stored ddid, and a swipe-to-refresh gesture repeats that request. A successful
 * response fills in the avatar, nickname and score. Each row's click opens a related activity,
 * deletes the stored chat messages, or logs out. Logging out clears the login state, starts
 * RootActivity again, and then finishes the previous RootActivity instance.
 */
package com.altavik.dd_print.ddprint.views.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.core.ChatMsgDataBaseOperator;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.views.activity.ModifyPasswordActivity;
import com.altavik.dd_print.ddprint.views.activity.MyAddressActivity;
import com.altavik.dd_print.ddprint.views.activity.MyCallingActivity;
import com.altavik.dd_print.ddprint.views.activity.MyCommunityActivity;
import com.altavik.dd_print.ddprint.views.activity.MyModuleActivity;
import com.altavik.dd_print.ddprint.views.activity.PersonalInformationScrollingActivity;
import com.altavik.dd_print.ddprint.views.activity.RootActivity;
import com.altavik.dd_print.ddprint.views.activity.WebViewActivity;
import com.altavik.dd_print.ddprint.views.widget.RoundAsCircleImageView;
import com.altavik.dd_print.ddprint.net.DDPort;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

/**
 * 个人中心
 */
public class UserCenterFragment extends Fragment {

    private AppCompatButton loginOut = null;
    private RoundAsCircleImageView headImage = null;
    private TextView nickName = null;
    private TextView integral = null;
    private LinearLayout lineUserInfo = null;
    private LinearLayout lineChangePassword = null;
    private LinearLayout lineCleanData = null;
    private LinearLayout lineAboutUs = null;
    private LinearLayout lineMyCalling = null;
    private LinearLayout lineMyZone = null;
    private LinearLayout lineMyModule = null;
    private LinearLayout lineMyAddress = null;
    private SwipeRefreshLayout swipeRefreshLayout = null;

    public UserCenterFragment() {
        // Required empty public constructor
    }

    /**
     * Set in onAttach and used for requests, toasts, Picasso loads and starting activities, so it
     * must be set before onCreateView runs.
     */
    Context context;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    public static UserCenterFragment newInstance(String param1, String param2) {
        // The two parameters do not reach the fragment, whose arguments are an empty Bundle.
        UserCenterFragment fragment = new UserCenterFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_user_center, container, false);
        init(rootView);

        // The first load has to follow init, because the response handler uses swipeRefreshLayout,
        // headImage, nickName and integral, which init assigns.
        initializeinternetData();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initializeinternetData();
            }
        });
        return rootView;
    }

    /**
     * 初始化网络数据
     */
    private void initializeinternetData() {
        RequestX requestX = new RequestX();
        // The request uses the ddid stored by BasicUtils.getDDID, which is the value saved in
        // preferences at registration or login.
        requestX.request(DDPort.DD_LINK + "app/user/info?ddid=" + BasicUtils.getDDID(context), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The refresh spinner stops on every response, including failures, before the
                // message code is checked.
                swipeRefreshLayout.setRefreshing(false);
                switch (msg.what) {
                    case 40961://请求失败
                        Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                        break;
                    case 40962://请求数据
                        JSON json = new JSON();
                        String jsonString = String.valueOf(msg.obj);
                        //获取标记
                        HashMap<String, Object> flagList = json.flagTree(jsonString);
                        // Success is the flag code "200"; any other code shows the server's flag
                        // message instead.
                        if (BasicUtils.getFlagCode(flagList).equals("200")) {
                            List<HashMap<String, Object>> info = json.dataTree(flagList.get("data"), "info");
                            // Every entry overwrites the same three views, so the last entry in
                            // the info list is the one displayed.
                            for (int i = 0; i < info.size(); i++) {
                                HashMap<String, Object>  item = info.get(i);
                                // Without a logourl the default avatar is loaded. With one,
                                // error() falls back to the same default if that URL cannot be
                                // loaded.
                                if(item.get("logourl")!=null){
                                    Picasso.with(context).load(String.valueOf(item.get("logourl"))).error(R.drawable.user_default).into(headImage);
                                }else{
                                    Picasso.with(context).load(R.drawable.user_default).into(headImage);
                                }

                                // String.valueOf turns a missing nickname or score into the text
                                // "null".
                                nickName.setText(String.valueOf(item.get("nickname")));
                                integral.setText(String.valueOf(item.get("score")));
                            }
                        }else{
                            Toast.makeText(context, BasicUtils.getFlagMessage(flagList), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
    }

    private void init(View convertView) {
        swipeRefreshLayout = (SwipeRefreshLayout) convertView.findViewById(R.id.swipe_refresh_layout);
        loginOut = (AppCompatButton) convertView.findViewById(R.id.loginOut);
        nickName = (TextView) convertView.findViewById(R.id.nickName);
        headImage = (RoundAsCircleImageView) convertView.findViewById(R.id.headImage);
        integral = (TextView) convertView.findViewById(R.id.integral);
        lineUserInfo = (LinearLayout) convertView.findViewById(R.id.lineUserInfo);
        lineChangePassword = (LinearLayout) convertView.findViewById(R.id.lineChangePassword);
        lineCleanData = (LinearLayout) convertView.findViewById(R.id.lineCleanData);
        lineAboutUs = (LinearLayout) convertView.findViewById(R.id.lineAboutUs);
        lineMyCalling = (LinearLayout) convertView.findViewById(R.id.lineMyCalling);
        lineMyZone = (LinearLayout) convertView.findViewById(R.id.lineMyZone);
        lineMyModule = (LinearLayout) convertView.findViewById(R.id.lineMyModule);
        lineMyAddress = (LinearLayout) convertView.findViewById(R.id.lineMyAddress);

        // All nine views share the same handler logic, and the switch on the view id picks the
        // action.
        lineUserInfo.setOnClickListener(new OnClick());
        lineChangePassword.setOnClickListener(new OnClick());
        lineCleanData.setOnClickListener(new OnClick());
        lineAboutUs.setOnClickListener(new OnClick());
        loginOut.setOnClickListener(new OnClick());
        lineMyCalling.setOnClickListener(new OnClick());
        lineMyZone.setOnClickListener(new OnClick());
        lineMyModule.setOnClickListener(new OnClick());
        lineMyAddress.setOnClickListener(new OnClick());
    }

    private class OnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.lineMyCalling:
                    Intent IntentMyCalling = new Intent(context, MyCallingActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not
                    // an Activity; the user-info and change-password rows start without it.
                    IntentMyCalling.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(IntentMyCalling);
                    break;
                case R.id.lineMyZone:
                    Intent IntentMyZone= new Intent(context, MyCommunityActivity.class);
                    IntentMyZone.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(IntentMyZone);
                    break;
                case R.id.lineMyModule:
                    Intent IntentMyModule = new Intent(context, MyModuleActivity.class);
                    IntentMyModule.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(IntentMyModule);
                    break;
                case R.id.lineMyAddress:
                    Intent intentMyAddress = new Intent(context, MyAddressActivity.class);
                    intentMyAddress.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentMyAddress);
                    break;
                case R.id.lineUserInfo:
                    Intent intent = new Intent(context, PersonalInformationScrollingActivity.class);
                    context.startActivity(intent);
                    break;
                case R.id.lineChangePassword:
                    Intent intentChangePassword = new Intent(context, ModifyPasswordActivity.class);
                    context.startActivity(intentChangePassword);
                    break;
                case R.id.lineCleanData:
                    // The toast is shown before the chat message rows are deleted through
                    // ChatMsgDataBaseOperator.
                    Toast.makeText(context, "已清理", Toast.LENGTH_SHORT).show();
                    ChatMsgDataBaseOperator chatMsgDataBaseOperator = new ChatMsgDataBaseOperator(context);
                    chatMsgDataBaseOperator.getAllData();
                    chatMsgDataBaseOperator.deleteAllData();
                    break;
                case R.id.lineAboutUs:
                    Intent intentAboutDiy = new Intent(context, WebViewActivity.class);
                    intentAboutDiy.putExtra("url", DDPort.ABOUT);
                    intentAboutDiy.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentAboutDiy);
                    break;
                case R.id.loginOut:
                    // The login state is cleared first, so anything started below already sees the
                    // user as logged out.
                    BasicUtils.setUnLogin(context);

                    // doInBackground does nothing, so onPostExecute is simply posted back to the
                    // main thread. It runs after this click handler returns, which means the
                    // RootActivity start below is issued before the static rootActivity is
                    // finished.
                    AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {
                        @Override
                        protected String doInBackground(String... params) {
                            return null;
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            RootActivity.rootActivity.finish();
                        }
                    };
                    asyncTask.execute();
                    // Starts a new RootActivity from the attached context with
                    // FLAG_ACTIVITY_NEW_TASK.
                    Intent intentRoot = new Intent(context, RootActivity.class);
                    intentRoot.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentRoot);
                    break;
            }
        }
    }
}
