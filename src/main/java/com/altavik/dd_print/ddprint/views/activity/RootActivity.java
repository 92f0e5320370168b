/*
 * Hosts the app's four bottom tabs, swapping a fragment into rootContainerView and recoloring each
 * tab's icon and label as one is chosen. On creation it also asks the server for version info and
 * offers to download a newer APK. init binds the tab views and listeners, and OnClick stores the
 * chosen tab index (0 to 3) in currentFlag. OnClick then either shows that tab's fragment or, for
 * tabs 2 and 3 without a login, opens LoginActivity, and onActivityResult reads currentFlag to
 * finish the switch. The update check chains two Handlers: one parses the version reply and shows
 * a dialog, the other writes the downloaded file and posts an install notification through
 * manager. Each touch event is also passed to the registered RootOnTouchEventListener objects
 * before normal dispatch.
 */
package com.altavik.dd_print.ddprint.views.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.core.BasicHelper;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.views.fragment.DDCommunicationFragment;
import com.altavik.dd_print.ddprint.views.fragment.DDCommunityFragment;
import com.altavik.dd_print.ddprint.views.fragment.DDModuleLibraryFragment;
import com.altavik.dd_print.ddprint.views.fragment.UserCenterFragment;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 根Activity。
 * - 构空间结构
 */

public class RootActivity extends AppCompatActivity {

    /**
     * Set to this activity in init and used for colors, toasts, login checks and intents,
     * including inside the nested Handler callbacks.
     */
    private Context context;

    /**
     * Static handle assigned to the instance in init each time onCreate runs.
     */
    public static RootActivity rootActivity = null;

    /**
     * Clickable tab containers in tab order 0 to 3; each gets its own OnClick listener in init.
     */
    private LinearLayout ddCommunity,modelLibrary,ddCommunication,memberCenter;

    /**
     * The selected state of these icons marks the active tab; every tab switch sets all four.
     */
    private ImageView ddCommunityImage,modelLibraryImage,ddCommunicationImage,memberCenterImage;

    /**
     * Labels are colored orange for the active tab and gray for the others; every switch recolors
     * all four.
     */
    private TextView ddCommunityText,modelLibraryText,ddCommunicationText,memberCenterText;

    /**
     * Index of the tab last chosen: 0 community, 1 model library, 2 communication, 3 member
     * center. OnClick sets it before any login redirect, so onActivityResult can tell which tab
     * asked for login.
     */
    public int currentFlag = 0;

    /**
     * Created in onCreate, so unlike the other three fragments it is not null when OnClick or
     * onActivityResult call isAdded on it.
     */
    private DDCommunityFragment ddCommunityFragment = null;

    /**
     * Created on first selection of the library tab, either from OnClick or from onActivityResult.
     */
    private DDModuleLibraryFragment ddModuleLibraryFragment = null;

    /**
     * Created only once a logged-in user reaches tab 2, either directly or after LoginActivity
     * returns OK.
     */
    private DDCommunicationFragment ddCommunicationFragment = null;

    /**
     * Created only once a logged-in user reaches tab 3, either directly or after LoginActivity
     * returns OK.
     */
    private UserCenterFragment userCenterFragment = null;

    /**
     * Request codes passed to startActivityForResult for LoginActivity; onActivityResult branches
     * on currentFlag, not on these codes.
     */
    public static final int MEMBER_CENTER = 101;
    public static final int DD_COMMUNICATION = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);

        // init must run before the tab styling below, because it fills the view and context fields
        // these lines use.
        init();

        ddCommunityFragment = new DDCommunityFragment();
        // The activity starts on tab 0: the community fragment fills the container, its tab is
        // orange and the other three are gray, which matches the initial currentFlag of 0.
        getSupportFragmentManager().beginTransaction().replace(R.id.rootContainerView,ddCommunityFragment).commit();
        ddCommunityImage.setSelected(true);
        modelLibraryImage.setSelected(false);
        ddCommunicationImage.setSelected(false);
        memberCenterImage.setSelected(false);
        ddCommunityText.setTextColor(ContextCompat.getColor(context, R.color.colorTabTextSelectOrange));
        modelLibraryText.setTextColor(ContextCompat.getColor(context, R.color.colorTabTextUnSelectGray));
        ddCommunicationText.setTextColor(ContextCompat.getColor(context, R.color.colorTabTextUnSelectGray));
        memberCenterText.setTextColor(ContextCompat.getColor(context, R.color.colorTabTextUnSelectGray));

        /*检查更新。*/
        manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // manager is assigned just above because the download callback nested inside this request
        // posts its notification through it. The same requestX object is reused later for the APK
        // download.
        final RequestX requestX = new RequestX();
        requestX.request(DDPort.DD_LINK + "app_forum/getVersionInfo", new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    // Only message code 40962 is handled; any other code leaves the reply unread
                    // and shows nothing.
                    case 40962:
                        JSON json = new JSON();
                        HashMap<String,Object> flagMap = json.flagTree(String.valueOf(msg.obj));

                        // Proceeds only when the flag code equals the string 200. The data field
                        // is then turned into a list of entries keyed under vcode.
                        String flagCode = BasicUtils.getFlagCode(flagMap);
                        if(flagCode.equals("200"))
                        {
                            List<HashMap<String, Object>> list = json.dataTree(flagMap.get("data"), "vcode");  //获取列表集合
                            // Each entry is compared on its own, so every entry newer than the
                            // installed version opens its own dialog.
                            for (final HashMap<String, Object> data:list) {
                                String getVersion = String.valueOf(data.get("version"));
                                // Trims whitespace and removes any byte-order mark, and the parse
                                // below also strips spaces, so parseDouble sees a bare number. A
                                // non-numeric value makes parseDouble throw NumberFormatException
                                // out of handleMessage.
                                getVersion = getVersion.trim().replace("\uFEFF","");
                                System.out.println("VersionGet"+getVersion);
                                System.out.println("VersionNew"+BasicUtils.getVersionInformation(context));
                                double version = Double.parseDouble(getVersion.trim().replace(" ",""));
                                // Compares as decimal numbers. A server version of 2.1 against a
                                // local 2.0 gives 2.1 > 2.0, so the dialog is shown; an equal or
                                // lower version shows nothing.
                                if(version > Double.parseDouble(BasicUtils.getVersionInformation(context))){
                                    // The dialog message is the entry's content field. Only the
                                    // negative button starts a download; the neutral and positive
                                    // buttons have null listeners and just close the dialog.
                                    AlertDialog alertDialog = new AlertDialog.Builder(RootActivity.this)
                                            .setTitle("发现新版本")
                                            .setMessage(String.valueOf(data.get("content")))
                                            .setNegativeButton("立即更新", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The name is built once per click and captured by
                                                    // both handler branches, so the written file and the
                                                    // notification's install link share one path:
                                                    // download path + title + _ + time stamp +
                                                    // _install.apk.
                                                    final String fileName = String.valueOf(data.get("title")) + "_" + BasicUtils.getTimeStamp(BasicUtils.getRandomString(10)) + "_" + "install" + ".apk";
                                                    // Passes an empty parameter map; the download URL is
                                                    // the entry's path field.
                                                    requestX.requestDownloadApk(String.valueOf(data.get("path")), new HashMap<String, Object>(), new Handler() {
                                                        @Override
                                                        public void handleMessage(Message msg) {
                                                            switch (msg.what) {
                                                                case 40962:
                                                                    try {
                                                                        // Copies the whole received file into the download
                                                                        // directory under fileName. try-with-resources
                                                                        // closes the stream even if the write fails, and any
                                                                        // exception shows a toast instead of escaping the
                                                                        // handler.
                                                                        File file = (File) msg.obj;
                                                                        File path = new File(BasicHelper.getDownloadPath()+ fileName);
                                                                        try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
                                                                            fileOutputStream.write(BasicUtils.getBytesFromFile(file));
                                                                        }
                                                                    }catch (Exception e){
                                                                        e.printStackTrace();
                                                                        Toast.makeText(context,"无法下载",Toast.LENGTH_SHORT).show();
                                                                    }
                                                                    break;
                                                                // Builds the install notification. Its link points
                                                                // at the file written in the 40962 branch, so it
                                                                // only opens an APK once that copy has succeeded.
                                                                case 40963:
                                                                    String ApkPath = BasicHelper.getDownloadPath()+fileName ;
                                                                    System.out.println("ApkPath" + "   " + ApkPath);
                                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                                    intent.setDataAndType(Uri.parse("file://" + ApkPath), "application/vnd.android.package-archive");
                                                                    PendingIntent pendingIntent = PendingIntent.getActivity(RootActivity.this, 0, intent,0);
                                                                    Notification notify = new Notification.Builder(RootActivity.this)
                                                                            .setSmallIcon(R.drawable.id_dd_logo)
                                                                            .setTicker("应用更新下载成功点击安装！")
                                                                            .setContentTitle("更新")
                                                                            .setContentText("下载成功，点击安装")
                                                                            .setContentIntent(pendingIntent)
                                                                            .setNumber(1).getNotification();
                                                                    // Auto-cancel removes the notification once the user
                                                                    // taps it.
                                                                    notify.flags |= Notification.FLAG_AUTO_CANCEL;
                                                                    // Uses the fixed id NOTIFICATION_FLAG, so a later
                                                                    // download replaces this notification instead of
                                                                    // adding a second one.
                                                                    manager.notify(NOTIFICATION_FLAG, notify);
                                                                    break;
                                                            }
                                                        }
                                                    });
                                                }
                                            })
                                            .setNeutralButton("取消", null)
                                            .setPositiveButton("稍后更新", null)
                                            .create();
                                    alertDialog.show();
                                }
                            }
                        }
                        break;
                }
            }
        });
    }

    /*初始化，获取控件ID*/
    private void init(){
        // Sets the static handle and context first; the fragment setup in onCreate and all later
        // callbacks depend on context.
        rootActivity = this;
        context = this;
        ddCommunity = (LinearLayout)findViewById(R.id.ddCommunity);
        modelLibrary = (LinearLayout)findViewById(R.id.ddLibrary);
        ddCommunication = (LinearLayout)findViewById(R.id.ddCommunication);
        memberCenter = (LinearLayout)findViewById(R.id.memberCenter);
        ddCommunityImage = (ImageView)findViewById(R.id.ddCommunityImage);
        modelLibraryImage = (ImageView)findViewById(R.id.ddLibraryImage);
        ddCommunicationImage = (ImageView)findViewById(R.id.ddCommunicationImage);
        memberCenterImage = (ImageView)findViewById(R.id.memberCenterImage);
        ddCommunityText = (TextView)findViewById(R.id.ddCommunityText);
        modelLibraryText = (TextView)findViewById(R.id.ddLibraryText);
        ddCommunicationText = (TextView)findViewById(R.id.ddCommunicationText);
        memberCenterText = (TextView)findViewById(R.id.memberCenterText);

        // Each container gets a separate OnClick instance. They hold no state, so all four behave
        // alike and branch on the clicked view's id.
        ddCommunity.setOnClickListener(new OnClick());
        modelLibrary.setOnClickListener(new OnClick());
        ddCommunication.setOnClickListener(new OnClick());
        memberCenter.setOnClickListener(new OnClick());
    }


    /*根据点击的标签切换页面*/
    private class OnClick implements View.OnClickListener{//ddCommunity,ddLibrary,ddCommunication,memberCenter

        @Override
        public void onClick(View view) {
            // Every branch sets all four icons and labels so exactly one tab looks selected, and
            // it records the tab index in currentFlag before touching fragments.
            switch (view.getId()){
                case R.id.ddCommunity:
                    ddCommunityImage.setSelected(true);
                    modelLibraryImage.setSelected(false);
                    ddCommunicationImage.setSelected(false);
                    memberCenterImage.setSelected(false);
                    ddCommunityText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextSelectOrange));
                    modelLibraryText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    ddCommunicationText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    memberCenterText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    currentFlag = 0;

                    // replace swaps out whatever occupies the container. When the fragment is
                    // already added, show only makes it visible again.
                    if (!ddCommunityFragment.isAdded()){
                        getSupportFragmentManager().beginTransaction().replace(R.id.rootContainerView,ddCommunityFragment).commit();
                    }else {
                        getSupportFragmentManager().beginTransaction().show(ddCommunityFragment).commit();
                    }
                    break;
                case R.id.ddLibrary:
                    ddCommunityImage.setSelected(false);
                    modelLibraryImage.setSelected(true);
                    ddCommunicationImage.setSelected(false);
                    memberCenterImage.setSelected(false);
                    ddCommunityText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    modelLibraryText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextSelectOrange));
                    ddCommunicationText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    memberCenterText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    currentFlag = 1;

                    // Created on first use and kept in the field, so later taps reuse the same
                    // instance.
                    if (ddModuleLibraryFragment == null){
                        ddModuleLibraryFragment = new DDModuleLibraryFragment();
                    }
                    if (!ddModuleLibraryFragment.isAdded()){
                        getSupportFragmentManager().beginTransaction().replace(R.id.rootContainerView,ddModuleLibraryFragment).commit();
                    }else {
                        getSupportFragmentManager().beginTransaction().show(ddModuleLibraryFragment).commit();
                    }
                    break;
                case R.id.ddCommunication:
                    ddCommunityImage.setSelected(false);
                    modelLibraryImage.setSelected(false);
                    ddCommunicationImage.setSelected(true);
                    memberCenterImage.setSelected(false);
                    ddCommunityText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    modelLibraryText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    ddCommunicationText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextSelectOrange));
                    memberCenterText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    currentFlag = 2;

                    // Tabs 2 and 3 require a login. Without one, the tab is still highlighted and
                    // currentFlag set, but the container keeps its old fragment until
                    // LoginActivity returns to onActivityResult.
                    if (BasicUtils.getIsLogin(context)){
                        if (ddCommunicationFragment == null){
                            ddCommunicationFragment = new DDCommunicationFragment();
                        }
                        if (!ddCommunicationFragment.isAdded()){
                            getSupportFragmentManager().beginTransaction().replace(R.id.rootContainerView,ddCommunicationFragment).commit();
                        }else {
                            getSupportFragmentManager().beginTransaction().show(ddCommunicationFragment).commit();
                        }
                    } else {
                        // Tagged with DD_COMMUNICATION; the result handling itself relies on
                        // currentFlag being 2.
                        Intent goToLogin = new Intent(context,LoginActivity.class);
                        startActivityForResult(goToLogin,DD_COMMUNICATION);
                    }
                    break;
                case R.id.memberCenter:
                    ddCommunityImage.setSelected(false);
                    modelLibraryImage.setSelected(false);
                    ddCommunicationImage.setSelected(false);
                    memberCenterImage.setSelected(true);
                    ddCommunityText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    modelLibraryText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    ddCommunicationText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    memberCenterText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextSelectOrange));
                    currentFlag = 3;

                    if (BasicUtils.getIsLogin(context)){
                        if (userCenterFragment == null){
                            userCenterFragment = new UserCenterFragment();
                        }
                        if (!userCenterFragment.isAdded()){
                            getSupportFragmentManager().beginTransaction().replace(R.id.rootContainerView,userCenterFragment).commit();
                        }else {
                            getSupportFragmentManager().beginTransaction().show(userCenterFragment).commit();
                        }
                    } else {
                        Intent goToLogin = new Intent(context,LoginActivity.class);
                        // Tagged with MEMBER_CENTER; the result handling itself relies on
                        // currentFlag being 3.
                        startActivityForResult(goToLogin,MEMBER_CENTER);
                    }
                    break;
                // Clicks from any other view id change nothing.
                default:

                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on currentFlag, not requestCode, so the result applies to whichever tab was
        // tapped last.
        if (resultCode == Activity.RESULT_OK){
            switch (currentFlag){
                // Tabs 0 and 1 never wait on a login, so a successful result leaves them
                // unchanged.
                case 0:

                    break;
                case 1:

                    break;
                case 2:
                    // After a successful login the communication fragment is created if needed. It
                    // is then either placed with replace or, if already added, shown while the
                    // library and community fragments are hidden.
                    if (ddCommunicationFragment == null){
                        ddCommunicationFragment = new DDCommunicationFragment();
                    }
                    if (!ddCommunicationFragment.isAdded()){
                        getSupportFragmentManager().beginTransaction().replace(R.id.rootContainerView,ddCommunicationFragment).commit();
                    }else {
                        if (ddCommunicationFragment != null){
                            getSupportFragmentManager().beginTransaction().show(ddCommunicationFragment).commit();
                        }
                        if (ddModuleLibraryFragment != null){
                            getSupportFragmentManager().beginTransaction().hide(ddModuleLibraryFragment).commit();
                        }
                        if (ddCommunityFragment != null){
                            getSupportFragmentManager().beginTransaction().hide(ddCommunityFragment).commit();
                        }
                    }
                    ddCommunityImage.setSelected(false);
                    modelLibraryImage.setSelected(false);
                    ddCommunicationImage.setSelected(true);
                    memberCenterImage.setSelected(false);
                    ddCommunityText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    modelLibraryText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    ddCommunicationText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextSelectOrange));
                    memberCenterText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    currentFlag = 2;
                    break;
                case 3:
                    // Follows the same steps as case 2 for the user center fragment, except that
                    // the already-added path hides only the community fragment.
                    if (userCenterFragment == null){
                        userCenterFragment = new UserCenterFragment();
                    }
                    if (!userCenterFragment.isAdded()){
                        getSupportFragmentManager().beginTransaction().replace(R.id.rootContainerView,userCenterFragment).commit();
                    }else {
                        if (userCenterFragment != null){
                            getSupportFragmentManager().beginTransaction().show(userCenterFragment).commit();
                        }
                        if (ddCommunityFragment != null){
                            getSupportFragmentManager().beginTransaction().hide(ddCommunityFragment).commit();
                        }
                    }
                    ddCommunityImage.setSelected(false);
                    modelLibraryImage.setSelected(false);
                    ddCommunicationImage.setSelected(false);
                    memberCenterImage.setSelected(true);
                    ddCommunityText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    modelLibraryText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    ddCommunicationText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    memberCenterText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextSelectOrange));
                    currentFlag = 3;
                    break;
            }
        } else {
            // Any other result code, such as a cancelled login, restores tab 0 or 1 content and
            // styling. For currentFlag 2 and 3 nothing changes, so the styling set in OnClick
            // remains.
            switch (currentFlag){
                case 0:
                    // ddCommunityFragment was created in onCreate, so isAdded is safe to call here
                    // without a null check.
                    if (!ddCommunityFragment.isAdded()){
                        getSupportFragmentManager().beginTransaction().replace(R.id.rootContainerView,ddCommunityFragment).commit();
                    }else {
                        if (ddCommunityFragment != null){
                            getSupportFragmentManager().beginTransaction().show(ddCommunityFragment).commit();
                        }
                        if (ddModuleLibraryFragment != null){
                            getSupportFragmentManager().beginTransaction().hide(ddModuleLibraryFragment).commit();
                        }
                    }
                    ddCommunityImage.setSelected(true);
                    modelLibraryImage.setSelected(false);
                    ddCommunicationImage.setSelected(false);
                    memberCenterImage.setSelected(false);
                    ddCommunityText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextSelectOrange));
                    modelLibraryText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    ddCommunicationText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    memberCenterText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    currentFlag = 0;
                    break;
                case 1:

                    // Creates the library fragment if this result arrives before the tab was ever
                    // opened.
                    if (ddModuleLibraryFragment == null){
                        ddModuleLibraryFragment = new DDModuleLibraryFragment();
                    }
                    if (!ddModuleLibraryFragment.isAdded()){
                        getSupportFragmentManager().beginTransaction().replace(R.id.rootContainerView,ddModuleLibraryFragment).commit();
                    }else {
                        if (ddModuleLibraryFragment != null){
                            getSupportFragmentManager().beginTransaction().show(ddModuleLibraryFragment).commit();
                        }
                        if (ddCommunityFragment != null){
                            getSupportFragmentManager().beginTransaction().hide(ddCommunityFragment).commit();
                        }
                    }
                    ddCommunityImage.setSelected(false);
                    modelLibraryImage.setSelected(true);
                    ddCommunicationImage.setSelected(false);
                    memberCenterImage.setSelected(false);
                    ddCommunityText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    modelLibraryText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextSelectOrange));
                    ddCommunicationText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    memberCenterText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                    currentFlag = 1;
                    break;
                case 2:
                    break;
                case 3:
                    break;
            }
        }

    }


    /*检查更新*/

    private static final int NOTIFICATION_FLAG = 1;
    /**
     * Assigned in onCreate before the version request; only the download callback posts through
     * it.
     */
    NotificationManager manager;

    /*事件分发接口*/
    public interface RootOnTouchEventListener{
        /**
         * Called with every touch event that reaches the activity. The return type is void, so a
         * listener cannot stop normal dispatch.
         */
        void onTouchEvent(MotionEvent ev);
    }

    /**
     * Kept in registration order. Duplicates are allowed, so a listener added twice is called
     * twice.
     */
    private ArrayList<RootOnTouchEventListener> rootOnTouchEventListenerArrayList = new ArrayList<>();

    /**
     * Appends without checking, so registering the same listener again adds a second entry.
     */
    public void registerRootOnTouchEventListener(RootOnTouchEventListener rootOnTouchEventListener){
        rootOnTouchEventListenerArrayList.add(rootOnTouchEventListener);
    }

    /**
     * Removes only the first matching entry per call; a listener never registered leaves the list
     * unchanged.
     */
    public void unRegisterRootOnTouchEventListener(RootOnTouchEventListener rootOnTouchEventListener){
        rootOnTouchEventListenerArrayList.remove(rootOnTouchEventListener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Listeners run first, in registration order, and the event then goes through normal
        // dispatch. A listener that registers or unregisters during this loop makes the for-each
        // iterator throw ConcurrentModificationException.
        for (RootOnTouchEventListener listener:rootOnTouchEventListenerArrayList) {
            listener.onTouchEvent(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    RootOnTouchEventListener rootOnTouchEventListener;
}
