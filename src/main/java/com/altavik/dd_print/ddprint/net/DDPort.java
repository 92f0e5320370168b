/*
 * Central table of string constants from which request URLs are put together: two base hosts read
 * once at class load, namespace paths, handler and command fragments, and bare action names.
 * Callers join them in order, as MsgService does with DD_CHAT_LINK, NAMESPACE_JOYE_3D,
 * DDT_HANDLER, APP_GET_COMMUNITY_RECORD and then its own parameters. The leading and trailing
 * characters of each piece must therefore fit its neighbours.
 */
package com.altavik.dd_print.ddprint.net;

public class DDPort {
    /**
     * 访问地址PORT; the system property "ddprint.DD_LINK" points it elsewhere.
     */
    public static final String DD_LINK = System.getProperty("ddprint.DD_LINK", "http://203.0.113.10/");
    /**
     * Host for chat and community commands. It carries an explicit port, so paths appended after
     * it must not start with a slash. The system property "ddprint.DD_CHAT_LINK" points it elsewhere.
     */
    public static final String DD_CHAT_LINK = System.getProperty("ddprint.DD_CHAT_LINK", "http://203.0.113.20:9000/");
    /**
     * An absolute address used as it stands; it is not built from DD_LINK, and no system property
     * changes it.
     */
    public static final String URL_DIY_3_D = "http://www.printshop.example/";


    /**
     * Handler page that follows a namespace and comes before one of the ?cmd= fragments below.
     */
    public static final String DDT_HANDLER = "ddt_handler.ashx";
    /**
     * Each command fragment opens the query with ?cmd= and ends with &, so the caller appends its
     * first key=value pair directly after it, as MsgService does with communityid=.
     */
    public static final String APP_GET_COMMUNITY_RECORD = "?cmd=appgetcommunityrecord&";
    public static final String APP_GET_CHAT_RECORD_2 = "?cmd=appgetchatrecord2&";
    public static final String APP_SEND_COMMUNITY_MSG = "?cmd=appsendcommunitymsg&";
    public static final String APP_GET_MSG = "?cmd=appgetmsg&";
    public static final String APP_GET_MSG_INFO = "?cmd=appgetmsginfo&";
    public static final String APP_SEND_MSG = "?cmd=appsendmsg&";
    public static final String FIND_COMMUNITY = "?cmd=findcommunity&";
    public static final String FIND_USER = "?cmd=finduser&";
    public static final String REQUEST_FRIEND = "?cmd=requestfriend&";
    public static final String RESPONSE_FRIEND = "?cmd=responsefriend&";
    public static final String GET_REQUEST_LIST = "?cmd=getrequestlist&";
    public static final String ADD_GROUP = "?cmd=addgroup&";
    public static final String DELETE_GROUP = "?cmd=deletegroup&";
    public static final String MODIFY_GROUP = "?cmd=modifygroup&";
    public static final String GET_COMMUNITIES = "?cmd=getcommunities&";
    public static final String GET_FRIENDS = "?cmd=getfriends&";
    public static final String REQUEST_COMMUNITY = "?cmd=requestcommunity&";
    public static final String GET_COMMUNITY_INFO = "?cmd=getcommunityinfo&";
    public static final String GET_COMMUNITY_MEMBER = "?cmd=getcommunitymember&";
    public static final String RESPONSE_COMMUNITY = "?cmd=responsecommunity&";
    public static final String GET_COMMUNITY_REQUEST_LIST = "?cmd=getcommunityrequestlist&";
    /**
     * These two end with ? instead, so they are followed straight by query parameters and carry no
     * command.
     */
    public static final String SEND_MESSAGE = "sendMessage?";
    public static final String SEND_GROUP_MESSAGE = "sendGroupMessage?";


    /**
     * Short path segments with no slashes, so the caller must supply any separator around them.
     */
    public static final String DEL = "del";
    public static final String ADD = "add";
    public static final String INFO = "info";
    public static final String EDIT = "edit";
    public static final String UPDATE = "update";
    public static final String REVIEW = "review";
    public static final String PHOTO = "photo";
    public static final String SUBSCRIPTION = "subscription";

    public static final String DD_LOGIN = "login";
    public static final String DD_REGISTER = "reg";
    public static final String DD_INDEX = "index";
    public static final String DD_UPDATE = "update";
    public static final String DD_RESET = "reset";

    /**
     * Assigned once when the class loads, from whatever DD_LINK resolved to. It is not final, so
     * it can be reassigned at runtime.
     */
    public static String _CRASH_URL = DD_LINK + "app_forum/addApperror";

    /**
     * Each namespace ends with a slash so the next segment, a handler or an action name, can be
     * appended directly. They are meant to follow a base host, which also ends with a slash.
     */
    public static final String NAME_SPACE_MODEL = "app_model/";
    public static final String NAMESPACE_JOYE_3D = "Joye3D/";
    public static final String NAME_SPACE_FORUM = "app_forum/";
    public static final String NAMESPACE_PASSWORD = "password/";
    public static final String NAMESPACE_ADD_R = "addr/";
    public static final String NAMESPACE_APP = "app/";
    public static final String NAMESPACE_USER = "user/";

	public static final String KEEP = "keep";

    public static final String My_MODE_LIST = "myModelist";
    public static final String My_KEEP_MODE_LIST = "myKeepModelist";
    public static final String SPACE_SEARCH = "spaceSearch";
    /**
     * Paging keys end with = so the number is appended right after them, as in pageSize=20.
     */
    public static final String PAGE_SIZE = "pageSize=";
    public static final String PAGE_NUM = "pageNum=";
    /**
     * MsgService passes this as the second argument of JSON.dataTree when it reads community
     * records.
     */
    public static final String V_CODE = "vcode";

    /**
     * Bare action names with no slashes or query characters.
     */
    public static final String PUB_FLOOR = "pubFloor";
    public static final String MODEL_DETAIL = "modelDetail";
    public static final String MODEL_DOWNLOAD = "modelDownload";
    public static final String SIGNIN = "signin";
    public static final String KEEP_MODEL = "keepModel";
    public static final String CANCEL_KEEP_MODEL = "cancelKeepModel";
    public static final String GET_TOPIC_LIST = "getTopicList";
    public static final String GET_TOPIC_DETAIL = "getTopicDetail";
    public static final String GET_VERSION_INFO = "getVersionInfo";
    public static final String CANCEL_SUBSCRIPTION = "cancelSubscription";
    public static final String GET_SUBSCRIPTION = "getSubscription";
    public static final String GET_ITEM_LIST = "getItemList";
    public static final String GET_IMG_MESSAGE_CONTENT = "getImgMessageContent";
    public static final String REPLAY_TOPIC = "replyTopic";
    public static final String MY_TOPIC = "myTopic";
    public static final String MY_KEEP = "myKeep";
    public static final String GET_MODEL_LIST = "getModelList";
    public static final String ABOUT = "http://www.printshop.example/static/gywmhtml/gywm.html";


}
