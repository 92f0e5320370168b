/*
 * Shows the signed-in user's profile (head image, nickname, sex, birthday) and lets each field be
 * changed through a popup or dialog. Every read and write is a RequestX call to a DDPort.DD_LINK
 * address carrying the user's DDID, and each answer comes back as a Message on an anonymous
 * Handler. Every successful edit calls initializeinternetData again, so the screen is always
 * redrawn from the server rather than from what was sent. A new head image takes a longer path:
 * the picker is started from the menu, the picture returns in onActivityResult, and it is uploaded
 * as a file.
 */
package com.altavik.dd_print.ddprint.views.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.core.BasicHelper;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.views.widget.EditDialog;
import com.altavik.dd_print.ddprint.views.widget.MenuPopupWindow;
import com.altavik.dd_print.ddprint.views.widget.TimeSelectorPopupWindow;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PersonalInformationScrollingActivity extends AppCompatActivity
{

    /**
     * Set to this activity in init; toasts, requests and the picture-viewer intent all use it, so
     * init must run before any of them.
     */
    Context context;
    Toolbar toolbar;

    /**
     * Code last passed to BasicHelper.startIntent (18 or 17). It stays 0 until a picture source is
     * chosen, and onActivityResult hands it to BasicHelper.getResult.
     */
    int TYPE = 0;

    SwipeRefreshLayout swipeRefreshLayout = null;
    SimpleDraweeView headImage = null;
    TextView nickName = null;
    TextView sex = null;
    TextView birthday = null;

    LinearLayout modifyHeadImage = null;
    LinearLayout modifyNickName = null;
    LinearLayout modifySex = null;
    LinearLayout modifyBirthday = null;

    /**
     * URL of the current head image from the last profile fetch. It is reset to "" whenever a
     * response has no logourl, and it is what the "view large picture" menu entry opens.
     */
    String headImageUrl = "";

    /**
     * init must run first: it finds swipeRefreshLayout and the text views that the fetch handler
     * and the refresh listener use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_information_scrolling);
        init();

        initializeinternetData();

        // A pull-to-refresh simply repeats the same profile fetch.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                initializeinternetData();
            }
        });

    }

    /**
     * Fetches the profile and fills the views. It is called on start, on pull-to-refresh, and
     * after every successful edit or photo upload.
     */
    private void initializeinternetData()
    {
        RequestX requestX = new RequestX();
        // The Handler is built with no Looper argument, so it binds to the calling thread's
        // looper. Calls come from the UI thread, so handleMessage can touch views directly.
        requestX.request(DDPort.DD_LINK + "app/user/info?ddid=" + BasicUtils.getDDID(context), new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
                // The spinner is stopped before the switch, so it stops on failure, on a server
                // error code, and on any other message value.
                swipeRefreshLayout.setRefreshing(false);
                switch (msg.what)
                {
                    // 40961: request failed, 40962: response received
                    case 40961:
                        Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                        break;
                    case 40962:
                        JSON json = new JSON();
                        // flagTree parses the response body into a map. Only the flag code "200"
                        // counts as success, and any other code shows the server's own message.
                        HashMap<String, Object> map = json.flagTree(String.valueOf(msg.obj));
                        if (BasicUtils.getFlagCode(map).equals("200"))
                        {
                            // Every entry in the "info" list is written to the same views, so with
                            // several entries the last one wins. With an empty list the views keep
                            // their old values.
                            List<HashMap<String, Object>> infoMap = json.dataTree(map.get("data"), "info");
                            for (int x = 0; x < infoMap.size(); x++)
                            {
                                HashMap<String, Object> data = infoMap.get(x);
                                // The image is reloaded only when logourl is present, but
                                // headImageUrl is still cleared on the next line when it is
                                // absent.
                                if (data.get("logourl") != null)
                                    headImage.setImageURI(Uri.parse(String.valueOf(data.get("logourl"))));
                                headImageUrl = data.get("logourl") != null ? String.valueOf(data.get("logourl")) : "";
                                nickName.setText(String.valueOf(data.get("nickname")));
                                // The sex field is parsed as an integer: 1 shows the first label
                                // and any other number shows the second. A missing or non-numeric
                                // value throws, is caught, and leaves the old label in place.
                                try {
                                    if (Integer.parseInt(String.valueOf(data.get("sex"))) == 1)
                                        sex.setText("男");
                                    else sex.setText("女");
                                } catch (Exception e) { e.printStackTrace(); }
                                // String.valueOf turns a missing birthday into the text "null".
                                birthday.setText(String.valueOf(data.get("birthday")));
                                swipeRefreshLayout.setRefreshing(false);
                            }

                        }
                        else Toast.makeText(context, BasicUtils.getFlagMessage(map), Toast.LENGTH_SHORT).show();

                        break;
                }
            }
        });
    }

    /**
     * Finds the views and wires the listeners. The four edit rows share one dispatch class,
     * OnClick.
     */
    private void init()
    {
        context = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("个人信息");
        setSupportActionBar(toolbar);
        // The toolbar navigation icon closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        headImage = (SimpleDraweeView) findViewById(R.id.headImage);

        nickName = (TextView) findViewById(R.id.nickName);
        sex = (TextView) findViewById(R.id.sex);
        birthday = (TextView) findViewById(R.id.birthday);

        modifyHeadImage = (LinearLayout) findViewById(R.id.lineModifyHeadImage);
        modifyNickName = (LinearLayout) findViewById(R.id.lineEditNickName);
        modifySex = (LinearLayout) findViewById(R.id.lineModifySex);
        modifyBirthday = (LinearLayout) findViewById(R.id.lineModifyBirthday);

        // Each row gets its own OnClick instance, but they behave the same because onClick
        // branches only on the clicked view's id.
        modifyHeadImage.setOnClickListener(new OnClick());
        modifyNickName.setOnClickListener(new OnClick());
        modifySex.setOnClickListener(new OnClick());
        modifyBirthday.setOnClickListener(new OnClick());

    }

    /**
     * Dispatches a tap on one of the four edit rows by view id. Each branch opens its own popup or
     * dialog, and each edit request ends, on success, with a fresh profile fetch.
     */
    private class OnClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                // Menu positions 0, 1 and 2 map to the three labels in item, in that order.
                case R.id.lineModifyHeadImage:
                    String[] item = {"拍照", "相册", "查看大图"};
                    final MenuPopupWindow menuPopupWindow = new MenuPopupWindow(context);
                    menuPopupWindow.create(item);
                    menuPopupWindow.setOnItemClickListener(new MenuPopupWindow.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(int position)
                        {
                            switch (position)
                            {
                                // TYPE is saved after the picker is started. This is still in
                                // time, because the result only arrives later in onActivityResult.
                                case 0:
                                    // take a photo with the camera
                                    BasicHelper.startIntent(18, PersonalInformationScrollingActivity.this);
                                    TYPE = 18;
                                    break;
                                case 1:
                                    // pick a picture from the album
                                    BasicHelper.startIntent(17, PersonalInformationScrollingActivity.this);
                                    TYPE = 17;
                                    break;
                                // Opens the picture viewer with a one-element list holding
                                // headImageUrl. That element may be "" if the profile had no
                                // logourl.
                                case 2:
                                    List<String > data = new ArrayList<>();
                                    data.add(headImageUrl);
                                    Intent intent3 = new Intent(context, ShowBigPicturePagerActivity.class);
                                    intent3.putStringArrayListExtra("data", (ArrayList<String>) data);
                                    context.startActivity(intent3);
                                    break;
                            }
                            // The menu closes after any choice, including an unknown position.
                            menuPopupWindow.dismiss();
                        }
                    });
                    menuPopupWindow.setOnCancelListener(new MenuPopupWindow.OnCancelListener() {
                        @Override
                        public void onCancel() {
                            menuPopupWindow.dismiss();
                        }
                    });
                    // Popups are anchored just below the toolbar.
                    menuPopupWindow.showAsDropDown(toolbar);
                    break;
                case R.id.lineEditNickName:
                    // The dialog starts with empty text, not with the current nickname.
                    final EditDialog editDialog = new EditDialog(context);
                    editDialog.create("");
                    editDialog.setTitle("修改昵称");
                    editDialog.setOnSubmitClickListener(new EditDialog.OnSubmitClickListener() {
                        @Override
                        public void onSubmit(String text)
                        {
                            // The length is counted in Java chars and checked inclusively: 3 to 10
                            // chars pass, so "abc" is accepted and "ab" is rejected.
                            if (text.length() >= 3 && text.length() <= 10)
                            {
                                try {
                                    // A successful parse means the text is a number and is
                                    // rejected: "12345" or "1.5e3" parse and are refused, while
                                    // "ab12" throws, and the throw is what leads to the next
                                    // check.
                                    Float.parseFloat(text);
                                    Toast.makeText(context, "昵称不能为数字", Toast.LENGTH_SHORT).show();
                                } catch (Exception e)
                                {
                                    // One character class of ASCII and full-width punctuation. A
                                    // single match anywhere rejects the name, so "ab!c" fails
                                    // while letters, digits, spaces and "_" pass.
                                    String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
                                    Pattern p = Pattern.compile(regEx);
                                    Matcher m = p.matcher(text);
                                    if (m.find())
                                    {
                                        Toast.makeText(context, "昵称不能含有特殊符号", Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    {
                                        // The nickname is appended to the query string exactly as
                                        // typed.
                                        RequestX requestX = new RequestX();
                                        requestX.request(DDPort.DD_LINK + "app/user/edit?ddid=" + BasicUtils.getDDID(context) + "&nickname=" + text, new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                switch (msg.what) {
                                                    case 40961:
                                                        Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                                                        break;
                                                    case 40962:
                                                        JSON json = new JSON();
                                                        HashMap<String, Object> map = json.flagTree(String.valueOf(msg.obj));
                                                        if (BasicUtils.getFlagCode(map).equals("200")) {
                                                            Toast.makeText(context, BasicUtils.getFlagMessage(map), Toast.LENGTH_SHORT).show();
                                                            // The spinner is switched on by hand because this
                                                            // refresh is not started by a pull gesture.
                                                            swipeRefreshLayout.setRefreshing(true);
                                                            initializeinternetData();
                                                            editDialog.dismiss();
                                                        } else
                                                            Toast.makeText(context, BasicUtils.getFlagMessage(map), Toast.LENGTH_SHORT).show();
                                                        break;
                                                }
                                            }
                                        });
                                        // The dialog closes as soon as the request is sent, before
                                        // any answer arrives.
                                        editDialog.dismiss();
                                    }
                                }
                            }
                            else
                            {
                                Toast.makeText(context, "昵称长度必须在3~10位", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    editDialog.show();
                    break;
                case R.id.lineModifySex:
                    // Menu position 0 sends sex=1 and position 1 sends sex=0. This mirrors the
                    // display rule in initializeinternetData, where 1 shows the first label.
                    String[] sex = {"男", "女"};
                    final MenuPopupWindow menuPopupWindow1 = new MenuPopupWindow(context);
                    menuPopupWindow1.create(sex);
                    menuPopupWindow1.setOnItemClickListener(new MenuPopupWindow.OnItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            switch (position)
                            {
                                case 0:
                                    // Sends the value 1 for the first label.
                                    RequestX requestX = new RequestX();
                                    requestX.request(DDPort.DD_LINK + "app/user/edit?ddid=" + BasicUtils.getDDID(context) + "&sex=1", new Handler()
                                    {
                                        @Override
                                        public void handleMessage(Message msg)
                                        {
                                            switch (msg.what)
                                            {
                                                case 40961:
                                                    Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                                                    break;
                                                case 40962:
                                                    JSON json = new JSON();
                                                    HashMap<String, Object> map = json.flagTree(String.valueOf(msg.obj));
                                                    if (BasicUtils.getFlagCode(map).equals("200"))
                                                    {
                                                        Toast.makeText(context, BasicUtils.getFlagMessage(map), Toast.LENGTH_SHORT).show();
                                                        swipeRefreshLayout.setRefreshing(true);
                                                        initializeinternetData();
                                                        menuPopupWindow1.dismiss();
                                                    }
                                                    else Toast.makeText(context, BasicUtils.getFlagMessage(map), Toast.LENGTH_SHORT).show();
                                                    break;
                                            }
                                        }
                                    });
                                    break;
                                case 1:
                                    // Sends the value 0 for the second label.
                                    RequestX requestX1 = new RequestX();
                                    requestX1.request(DDPort.DD_LINK + "app/user/edit?ddid=" + BasicUtils.getDDID(context) + "&sex=0", new Handler()
                                    {
                                        @Override
                                        public void handleMessage(Message msg)
                                        {
                                            switch (msg.what)
                                            {
                                                case 40961:
                                                    Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                                                    break;
                                                case 40962:
                                                    JSON json = new JSON();
                                                    HashMap<String, Object> map = json.flagTree(String.valueOf(msg.obj));
                                                    if (BasicUtils.getFlagCode(map).equals("200")) {
                                                        Toast.makeText(context, BasicUtils.getFlagMessage(map), Toast.LENGTH_SHORT).show();
                                                        swipeRefreshLayout.setRefreshing(true);
                                                        initializeinternetData();
                                                        menuPopupWindow1.dismiss();
                                                    }
                                                    else Toast.makeText(context, BasicUtils.getFlagMessage(map), Toast.LENGTH_SHORT).show();
                                                    break;
                                            }
                                        }
                                    });
                                    break;
                            }
                            // The menu closes right after the request is sent, whatever the
                            // response turns out to be.
                            menuPopupWindow1.dismiss();
                        }
                    });
                    menuPopupWindow1.setOnCancelListener(new MenuPopupWindow.OnCancelListener() {
                        @Override
                        public void onCancel() {
                            menuPopupWindow1.dismiss();
                        }
                    });
                    menuPopupWindow1.showAsDropDown(toolbar);
                    break;
                case R.id.lineModifyBirthday:
                    // The picked value arrives as a string and is split on "-" below, so it is
                    // expected in year-month-day order with at least three parts.
                    final TimeSelectorPopupWindow timeSelectorPopupWindow = new TimeSelectorPopupWindow(context);
                    timeSelectorPopupWindow.create();
                    timeSelectorPopupWindow.setOnTimeSelectListener(new TimeSelectorPopupWindow.OnTimeSelectListener() {
                        @Override
                        public void onTimeSelect(String chooseDateTime) {
                            // Today is formatted the same way, yyyy-MM-dd, so both strings split
                            // into year, month and day parts that can be compared.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                            String str = formatter.format(curDate);

                            // Months and days are compared as integers, so "05" and "5" are equal.
                            // If today is year Y, month 5, day 10: a pick of Y-5-10, Y-6-1 or
                            // Y+1-1-1 is rejected, while Y-5-9 or Y-1-12-31 is sent.
                            String[] cTime = str.split("-");
                            String[] nTime = chooseDateTime.split("-");

                            // today or a later date is rejected
                            if (cTime[0].equals(nTime[0]) && Integer.parseInt(cTime[1]) == Integer.parseInt(nTime[1]) && Integer.parseInt(cTime[2]) == Integer.parseInt(nTime[2]) || Integer.parseInt(cTime[0]) == Integer.parseInt(nTime[0]) && Integer.parseInt(cTime[1]) < Integer.parseInt(nTime[1]) || Integer.parseInt(cTime[0]) == Integer.parseInt(nTime[0]) && Integer.parseInt(cTime[1]) == Integer.parseInt(nTime[1]) && Integer.parseInt(cTime[2]) <= Integer.parseInt(nTime[2]) || Integer.parseInt(cTime[0]) < Integer.parseInt(nTime[0]))
                            {
                                Toast.makeText(context, "请重新选择时间", Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                // The chosen string is sent unchanged as the birthday parameter.
                                RequestX requestX = new RequestX();
                                requestX.request(DDPort.DD_LINK + "app/user/edit?ddid=" + BasicUtils.getDDID(context) + "&birthday=" + chooseDateTime, new Handler()
                                {
                                    @Override
                                    public void handleMessage(Message msg)
                                    {
                                        switch (msg.what)
                                        {
                                            case 40961:
                                                Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                                                break;
                                            case 40962:
                                                JSON json = new JSON();
                                                HashMap<String, Object> map = json.flagTree(String.valueOf(msg.obj));
                                                if (BasicUtils.getFlagCode(map).equals("200")) {
                                                    Toast.makeText(context, BasicUtils.getFlagMessage(map), Toast.LENGTH_SHORT).show();
                                                    // This popup is only dismissed on success, so after
                                                    // a rejected date or a failed save it stays open for
                                                    // another pick.
                                                    swipeRefreshLayout.setRefreshing(true);
                                                    initializeinternetData();
                                                    timeSelectorPopupWindow.dismiss();
                                                }
                                                else Toast.makeText(context, BasicUtils.getFlagMessage(map), Toast.LENGTH_SHORT).show();
                                                break;
                                        }
                                    }
                                });
                            }
                        }
                    });
                    timeSelectorPopupWindow.showAsDropDown(toolbar);
                    break;
            }
        }
    }


    /**
     * Receives the camera or album result. Every result reaching this activity goes through here,
     * and BasicHelper.getResult decides, using TYPE and the request code, whether it yields a
     * bitmap.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        HashMap<String, Object> object = BasicHelper.getResult(TYPE, requestCode, resultCode, data);
        // A cancelled or unusable pick gives no bitmap, which only produces a toast.
        if (object.get("bitmap") == null)
        {
            Toast.makeText(context, "请重新选择图片", Toast.LENGTH_SHORT).show();
        }
        else
        {
            RequestX requestX = new RequestX();
            HashMap<String, Object> info = new HashMap<String, Object>();
            // The upload sends two parts: the DDID and the bitmap as bytes from
            // BasicUtils.Bitmap2Bytes.
            info.put("ddid", BasicUtils.getDDID(context));
            info.put("file", BasicUtils.Bitmap2Bytes((Bitmap) object.get("bitmap")));
            // Unlike the text edits, this uses requestWithFile and a dedicated photo path, not
            // query parameters.
            requestX.requestWithFile(DDPort.DD_LINK + "app/user/edit/photo", info, new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    switch (msg.what)
                    {
                        case 40961:
                            Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                            break;
                        case 40962:
                            JSON json = new JSON();
                            HashMap<String, Object> map = json.flagTree(String.valueOf(msg.obj));
                            if (BasicUtils.getFlagCode(map).equals("200"))
                            {
                                Toast.makeText(context, BasicUtils.getFlagMessage(map), Toast.LENGTH_SHORT).show();
                                // After a successful upload the profile is fetched again, so the
                                // new logourl reloads the head image and updates headImageUrl. The
                                // spinner is not switched on first here.
                                initializeinternetData();
                            }
                            else Toast.makeText(context, BasicUtils.getFlagMessage(map), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            });
        }
    }
}
