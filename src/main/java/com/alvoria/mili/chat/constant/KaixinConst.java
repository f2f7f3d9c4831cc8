/*
 * Holds shared constants for the chat client: action and broadcast strings, a content URI, names
 * for temporary image files, image limits, integer message and error codes, and many string keys
 * grouped by feature such as friends, diaries, news feed, votes and reposts. The class has no
 * methods or instance state; every member is static. Most fields are final primitives or strings,
 * which Java inlines into each class that reads them, so changing a value needs those classes
 * recompiled. The few non-final int fields near the end are read at run time instead and can be
 * reassigned by any code.
 */
package com.alvoria.mili.chat.constant;

public class KaixinConst {
    // action
    public static final String ACTION_VIEW_HOME = "com.alvoria.VIEW_HOME_DETAIL";
    /**
     * Like ACTION_VIEW_HOME above, each action value starts with com.alvoria., but the rest does
     * not always copy the constant name: ACTION_VIEW_HOME maps to VIEW_HOME_DETAIL,
     * ACTION_VIEW_MESSAGE_CENTER to VIEW_MESSAGECENTER_DETAIL and ACTION_SET_NOTIFICATION keeps
     * ACTION_ in its value, so always use the constant rather than rebuilding the string.
     */
    public static final String ACTION_VIEW_PHOTO_ALBUM = "com.alvoria.VIEW_PHOTO_ALBUM";
    public static final String ACTION_VIEW_LARGE_PHOTO = "com.alvoria.VIEW_LARGE_PHOTO";
    public static final String ACTION_VIEW_MESSAGE_CENTER = "com.alvoria.VIEW_MESSAGECENTER_DETAIL";
    public static final String ACTION_VIEW_POSITION = "com.alvoria.VIEW_POSITION";
    public static final String ACTION_VIEW_REPOST = "com.alvoria.VIEW_REPOST";
    public static final String ACTION_VIEW_VOTE_DETAIL = "com.alvoria.VIEW_VOTE_DETAIL";
    public static final String ACTION_VIEW_REPOST_DETAIL = "com.alvoria.VIEW_REPOST_DETAIL";
    public static final String ACTION_SET_NOTIFICATION = "com.alvoria.ACTION_SET_NOTIFICATION";
    public static final String ACTION_ADD_FRIENDS = "com.alvoria.ADD_FRIENDS";
    public static final String ACTION_VIEW_NEWS = "com.alvoria.VIEW_NEWS";
    public static final String ACTION_VIEW_FRIEND_LIST = "com.alvoria.VIEW_FRIEND_LIST";
    public static final String ACTION_VIEW_CHAT_LIST = "com.alvoria.VIEW_CHAT_LIST";
    public static final String ACTION_VIEW_CIRCLE_LIST = "com.alvoria.VIEW_CIRCLE_LIST";
    // uri
    public static final String URI_KAIXIN_PROVIDER_USER = "content://com.alvoria.provider/user";
    // config
    public static final String KXDIVID = "‖";// 消息盒子类型和id分割符号
    /**
     * 10*60*1000 is worked out in int arithmetic as 600,000 and then widened to long, which is ten
     * minutes if read as milliseconds. The separator KXDIVID just above is the single character
     * U+2016, not two ASCII bars, so splitting on "||" would not find it.
     */
    public static final long LBS_GPS_TIME_OUT = 10*60*1000; // 获取gps 超时时间
    public static final String BAIDU_MAP_KEY = "YOUR_BAIDU_MAP_KEY";
    // 用来保存照片的文件夹
    public static final String KAIXIN_UPLOAD_DIR = "/kaixin001";
    // 上传图片临时文件名
    public static final String TEMP_PICTURE_FILENAME = "kx_tmp_upload.jpg";
    /**
     * These five edit names carry no file extension, unlike the .jpg upload and camera names, and
     * each value is distinct, so the picture, sub-logo, logo, cover and sub-cover edits never
     * share a file name.
     */
    public static final String TEMP_PICTURE_MODIFY_FILENAME = "kx_pic_tmp_to_modify";
    public static final String TEMP_SUB_LOGO_MODIFY_FILENAME = "kx_sub_logo_tmp_to_modify";
    public static final String TEMP_LOGO_MODIFY_FILENAME = "kx_logo_tmp_to_modify";
    public static final String TEMP_COVER_MODIFY_FILENAME = "kx_cover_tmp_to_modify";
    public static final String TEMP_SUB_COVER_MODIFY_FILENAME = "kx_sub_cover_tmp_to_modify";
    /**
     * Note the word order: kx_upload_tmp.jpg here versus kx_tmp_upload.jpg for
     * TEMP_PICTURE_FILENAME; these are different files, and swapping the two constants changes
     * which file a caller reads.
     */
    public static final String TEMP_CAMERA_PICTURE_FILENAME = "kx_upload_tmp.jpg";
    // 用户头像
    public static final String TEMP_HEADER_PICTURE_FILENAME = "kx_header_tmp.jpg";
    // 图片压缩质量
    public static final int PIC_COMPRESS_QUALITY = 75;
    // 图片最大宽度
    public static final int MAX_PIC_WIDTH = 600;
    /**
     * 512 * 1000 is 512,000, a decimal thousand factor, which is 12,288 less than 512 * 1024 =
     * 524,288.
     */
    public static final int MAX_PIC_FILE_SIZE = 512 * 1000;

    //更新状态和新消息的广播
    public static final String UPDATE_NEWS_DONE_BROADCAST = "com.alvoria.UPDATE_NEWS_DONE_BROADCAST";
    /**
     * The integer codes from here to CHAT_SEND_AUTHORIZED_ERROR, together with CIRCLES_UPDATED,
     * FRIENDS_LIST_UPDATED and NEW_INPUT_TIMER_FIRED further down, each hold a distinct value, so
     * a receiver can tell them apart by number alone.
     */
    public static final int USER_LOGOUT = 9999;
    public static final int MSG_PASSWORD_CHANGED = 10000;
    public static final int XAUTH_PASSWORD_CHANGED = 40051;
    /**
     * 90005 is listed before 90001, so file order does not follow numeric order; the block already
     * uses every value from 90001 through 90014, and a new code must pick a number outside that
     * range rather than the last listed value plus one.
     */
    public static final int CHAT_UNREAD_NUMBER_CHANGED = 90005;
    public static final int USER_STATUS_CHANGED_MESSAGE = 90001;
    public static final int NEW_MESSAGE_NOTICE = 90002;
    public static final int NEW_CHAT_MESSAGE_ARRIVED = 90003;
    public static final int CHAT_USER_TYPING_MASSAGE = 90004;
    public static final int CHAT_SYNC_NOTIFY = 90009;
    public static final int CHAT_CIRCLE_HAS_UNREAD_OFFLINE = 90010;
    public static final int CHAT_CIRCLE_NEW_MEMBER = 90011;
    public static final int CHAT_CIRCLE_MEMBER_KICKED = 90012;
    public static final int CHAT_CIRCLE_SELF_KICKED = 90013;
    public static final int CHAT_SEND_AUTHORIZED_ERROR = 90014;
    
    // 消息盒子广播
    public static final String NEW_MESSAGE_NOTIFICATION_BROADCAST = "com.alvoria.NEW_MSG_NOTIFICATION";
    // 圈子列表已经被更新
    public static final int CIRCLES_UPDATED = 90006;
    // 好友列表已经是最新
    public static final int FRIENDS_LIST_UPDATED = 90007;
    /**
     * 90006 to 90008 sit here, apart from the rest of the block, and fill the gap between
     * CHAT_UNREAD_NUMBER_CHANGED (90005) and CHAT_SYNC_NOTIFY (90009).
     */
    public static final int NEW_INPUT_TIMER_FIRED = 90008;

    /**
     * Equal to the Android API level that Build.VERSION_CODES names GINGERBREAD_MR1, so comparing
     * the platform SDK level against it behaves as that framework constant would.
     */
    public static final int GINGERBREAD_MR1 = 10;
    /**
     * Shares -22 with ERROR_RET_PWD_CHANGED on the next line, so a code of -22 alone cannot tell a
     * missing login from a changed password, and Java rejects both as case labels in one switch
     * because the constants are duplicates.
     */
    public static final int ERROR_NO_LOGIN_ERROR = -22;//未登录
    public static final int ERROR_RET_PWD_CHANGED 		= -22;	//密码被修改
    public static final int ERROR_LOGINED_ON_OTHER_DEVICE = 100114;	//用户在其他设备登录
    public static final int ERROR_INVALID_ACCESS_TOKEN = 100103;
    /**
     * 40101 and ERROR_INVALID_ACCESS_TOKEN (100103) are different numbers, so a check against one
     * does not match the other.
     */
    public static final int ACCESS_TOKEN_ERROR=40101;
    /** 错误消息*/
    public static final String ERROR_NO 		= "errno";						//错误码
    /**
     * Key for the text that goes with the code stored under ERROR_NO; note the spelling errno
     * there against error here.
     */
    public static final String ERROR_MSG 		= "error";	
    
    // common
    public static final String SHARED_POST_LOGO = "logo50";
    public static final String SHARED_POST_FRIEND_LOGO = "friend_logo";
    public static final String SHARED_POST_FRIEND_UID = "friend_uid";
    public static final String SHARED_POST_FRIEND_NAME = "friend_name";
    // third-part app
    // 第三方应用列表
    public static final String APPLIST = "applist";
    /**
     * Several keys in this class share one string under different names: APPLIST_LOGO and
     * USERINFORS_LOGO are both "logo", APPLIST_APPNAME and USERINFORS_NAME both "name". Changing
     * one constant's value does not change the others, so edit every constant that should follow.
     */
    public static final String APPLIST_ID = "aid";
    public static final String APPLIST_NUM = "num";
    public static final String APPLIST_USERINFORS = "userinfo";
    public static final String APPLIST_WAPURL = "wap_url";
    public static final String APPLIST_APPURL = "url";
    public static final String APPLIST_APPNAME = "name";
    public static final String APPLIST_LOGO = "logo";
    public static final String APPLIST_PK_NAME = "pk_name";
    public static final String APPLIST_PK_VER = "version";
    public static final String APPLIST_APP_ENTRY = "entry_activity";
    public static final String APPLIST_DOWNLOAD_URL = "download_url";
    /**
     * Distinct from APPLIST_ID, whose key is "aid"; the names look alike but refer to different
     * keys.
     */
    public static final String APPLIST_APP_ID = "app_id";
    // 第三方好友信息列表
    public static final String USERINFORS_RELATION = "isFriend";
    public static final String USERINFORS_LOGO = "logo";
    public static final String USERINFORS_NAME = "name";
    public static final String USERINFORS_UID = "uid";
    public static final String USERINFORS_AVATAR = "icon";
    public static final String USERINFORS_TOTAL = "total";
    // third-part token
    public static final String THIRD_APP_TOKEN = "oauth_token";
    /**
     * THIRD_APP_TOKEN above and this key match the OAuth 1.0 parameter names oauth_token and
     * oauth_token_secret, while the three OAUTH2 constants below match the OAuth 2.0 token
     * response fields access_token, expires_in and refresh_token.
     */
    public static final String THIRD_APP_TOKEN_SECRET = "oauth_token_secret";
    public static final String THIRD_APP_TOKEN_LIST = "tokens";
    public static final String THIRD_APP_TOKEN_OAUTH2 = "access_token";
    /**
     * In the OAuth 2.0 token response this field is a lifetime in seconds counted from issue, not
     * an absolute expiry time.
     */
    public static final String THIRD_APP_TOKEN_OAUTH2_EXPIRE = "expires_in";
    public static final String THIRD_APP_TOKEN_OAUTH2_REFRESH = "refresh_token";
    public static final String THIRD_APP_HTML5_APP = "html5";
    // friendlist
    // 好友列表
    public static final String FRIENDLIST_STOTAL = "stotal";
    public static final String FRIENDLIST_STARFRIENDS = "starfriends";
    public static final String FRIENDLIST_FRIENDS = "friends";
    public static final String FRIENDLIST_PY = "py";
    public static final String FRIENDLIST_FPY = "fpy";
    public static final String FRIENDLIST_FUID = "fuid";
    public static final String FRIENDLIST_FNAME = "fname";
    public static final String FRIENDLIST_FLOGO = "flogo";
    public static final String FRIENDLIST_ISFRIEND = "isfriend";
    public static final String FRIENDLIST_GENDER = "gender";
    // 已注册好友
    public static final String FRIENDLIST_ONLINETOTAL = "onlinetotal";
    public static final String FRIENDLIST_ONLINES = "onlines";
    /**
     * Same "online" key as NEWSFEED_ONLINE further down.
     */
    public static final String FRIENDLIST_ONLINE = "online";
    public static final String FRIENDLIST_STATE = "state";
    // 谁看过我
    public static final String FRIENDLIST_VISITORS = "visitors";
    /**
     * Like ctime and strctime in the diary, record and repost groups, vtime and strvtime are two
     * separate keys; reading one does not give the other.
     */
    public static final String FRIENDLIST_VTIME = "vtime";
    public static final String FRIENDLIST_STRVTIME = "strvtime";
    // diarylist
    // 日志列表
    public static final String DIARY_LIST_TITLE = "title";
    public static final String DIARY_LIST_CONTENT = "content";
    public static final String DIARY_LIST_DID = "did";
    public static final String DIARY_LIST_CTIME = "ctime";
    public static final String DIARY_LIST_PRIVACY = "privacy";
    public static final String DIARY_LIST_STRCTIME = "strctime";
    // record list
    // 心情列表
    public static final String RECORD_LIST_RID = "rid";
    public static final String RECORD_LIST_CONTENT = "content";
    public static final String RECORD_LIST_CTIME = "ctime";
    public static final String RECORD_LIST_STRCTIME = "strctime";
    public static final String RECORD_LIST_COMMENTNUM = "commentnum";
    public static final String RECORD_LIST_UPNUM = "upnum";
    // 心情信息
    public static final String RECORD_FUID = "fuid";
    public static final String RECORD_FNAME = "fname";
    public static final String RECORD_FSTAR = "fstar";
    public static final String RECORD_FLOGO = "flogo";
    public static final String RECORD_IMAGES = "images";
    public static final String RECORD_IMAGE_SMALL = "thumbnail";
    public static final String RECORD_IMAGE_BIG = "large";
    public static final String RECORD_VIDEOS = "video";
    /**
     * Video thumbnails use the key "thumb", while RECORD_IMAGE_SMALL for images uses "thumbnail";
     * the size words in the constant names (SMALL, BIG) do not appear in the key text.
     */
    public static final String RECORD_VIDEO_SMALL = "thumb";
    public static final String RECORD_PRIVATE = "private";//是否只对自己可见

    // comment
    public static final String COMMENT_LIST = "comments";
    public static final String COMMENT_THREAD_CID = "thread_cid";
    public static final String COMMENT_MAINTHREAD = "mainthread";
    public static final String COMMENT_MTYPE = "mtype";
    public static final String COMMENT_ABSCONT = "abscont";
    public static final String COMMENT_FUID = "fuid";
    public static final String COMMENT_FNAME = "fname";
    public static final String COMMENT_FLOGO = "flogo";
    public static final String COMMENT_STIME = "stime";
    // friendinfo
    // 相册
    public static final String FRIEND_NUM = "n";
    public static final String FRIEND_ALBUMID = "albumid";
    public static final String FRIEND_IMG = "img";
    public static final String FRIEND_CTIME = "ctime";
    public static final String FRIEND_PID = "pid";
    public static final String FRIEND_TIME = "stime";
    public static final String FRIEND_IMAGENAME = "imgname";
    public static final String FRIEND_OWNERNAME = "ownername";
    public static final String FRIEND_OWNERID = "ownerid";
    public static final String FRIEND_VNUM = "vnum";// 访客数
    /**
     * Six constants in this class use the key "total": USERINFORS_TOTAL, FRIEND_TOTAL,
     * NEWSFEED_TOTAL, MSG_TOTAL, PHOTO_DETAIL_ALBUM_TOTAL and REPOST_LIST_TOTAL.
     */
    public static final String FRIEND_TOTAL = "total";

    // newsfeed
    // 新鲜事相关
    public static final String NEWSFEED_IS_STAR = "istar";
    public static final String NEWSFEED_IS_MYFRIEND = "ismyfriend";
    public static final String NEWSFEED_STAR = "star";
    public static final String NEWSFEED_STAR_INTRO = "starintro";
    public static final String NEWSFEED_REALNAME = "realname";
    public static final String NEWSFEED_HAS_NEW = "hasnew";
    public static final String NEWSFEED_NTYPE = "ntype";
    public static final String NEWSFEED_NEWS = "news";
    public static final String NEWSFEED_REPTITLE = "title";
    public static final String NEWSFEED_REPCATEGORY = "category";
    public static final String NEWSFEED_REPID = "id";
    public static final String NEWSFEED_FUID = "fuid";
    public static final String NEWSFEED_FNAME = "fname";
    public static final String NEWSFEED_FLOGO = "flogo";
    public static final String NEWSFEED_GENDER = "gender";
    public static final String NEWSFEED_INTRO = "intro";
    public static final String NEWSFEED_PRIVACY = "privacy";
    public static final String NEWSFEED_FPRI = "fpri";
    public static final String NEWSFEED_VOTELIST = "vote_list";
    public static final String NEWSFEED_SUBINFO_TITLE = "title";
    public static final String NEWSFEED_SUBINFO_INTRO = "intro";
    public static final String NEWSFEED_SUBINFO_LOCATION = "location";
    public static final String NEWSFEED_SUBINFO_IMGLIST = "img_list";
    /**
     * Same "id" key as NEWSFEED_REPID above; choosing one name over the other changes nothing in
     * the lookup.
     */
    public static final String NEWSFEED_NEWSID = "id";
    public static final String NEWSFEED_SOURCEID = "source_id";
    public static final String NEWSFEED_SUB_TITLE = "sub_title";
    public static final String NEWSFEED_CTIME = "ctime";
    public static final String NEWSFEED_UPNUM = "upnum";
    public static final String NEWSFEED_CONSTELLATION = "constellation";

    public static final String NEWSFEED_COMMENTFLAG = "commentflag";
    // 新鲜事图片
    public static final String NEWSFEED_IMGALBUMID = "albumid";
    public static final String NEWSFEED_IMGTITLE = "title";
    public static final String NEWSFEED_IMGTHUMBNAIL = "thumbnail";
    public static final String NEWSFEED_IMGLARGESIZE = "large";
    public static final String NEWSFEED_IMGUID = "uid";
    public static final String NEWSFEED_IMGPOS = "pos";
    public static final String NEWSFEED_IMGFUID = "fuid";
    public static final String NEWSFEED_IMGPRIVACY = "privacy";
    public static final String NEWSFEED_IMGALBUMTITLE = "albumtitle";
    public static final String NEWSFEED_IMGPICNUM = "picnum";
    public static final String NEWSFEED_IMGPID = "pid";
    public static final String NEWSFEED_IMGVISIBLE = "visible";
    public static final String NEWSFEED_SOURCE = "source";

    public static final String KX_CHAT_GROUP_MAIN_ARRAY = "main";
    public static final String KX_CHAT_GROUP_REPLY_ARRAY = "reply";
    public static final String KX_CHAT_GROUP_REPLY_LIST_ARRAY = "list";

    // 公共字段
    public static final String NEWSFEED_NTYPENAME = "ntypename";
    /**
     * Same "ctime" key as NEWSFEED_CTIME, so the two constants are interchangeable at run time.
     */
    public static final String NEWSFEED_TIME = "ctime";
    public static final String NEWSFEED_LOGO120 = "logo120";
    public static final String NEWSFEED_SAMEFRIENDS = "samefriends";
    public static final String NEWSFEED_NOTE = "note";
    public static final String NEWSFEED_TNUM = "tnum";
    public static final String NEWSFEED_CNUM = "cnum";
    public static final String NEWSFEED_RID = "rid";
    public static final String NEWSFEED_STIME = "stime";
    public static final String NEWSFEED_LOCATION = "location";
    public static final String NEWSFEED_CITY = "city";
    /**
     * Differs from NEWSFEED_SUBINFO_IMGLIST ("img_list") only by the underscore, so the two keys
     * never match each other.
     */
    public static final String NEWSFEED_IMGLIST = "imglist";
    /**
     * Three of the NEWSFEED_SUBINFO_ keys above, title, intro and location, use exactly the same
     * strings as NEWSFEED_TITLE, NEWSFEED_INTRO and NEWSFEED_LOCATION; the prefix in the name is
     * the only thing setting them apart.
     */
    public static final String NEWSFEED_SUBINFO = "sub_info";
    public static final String NEWSFEED_TIMESTRING = "strctime";
    public static final String NEWSFEED_TITLE = "title";
    public static final String NEWSFEED_N = "n";
    public static final String NEWSFEED_ONLINE = "online";
    public static final String NEWSFEED_LOGO = "logo";
    public static final String NEWSFEED_TOTAL = "total";
    public static final String NEWSFEED_REPLIST = "replist";
    public static final String NEWSFEED_THUMBNAIL = "thumbnail";
    public static final String NEWSFEED_INDEX_PRIVACY = "indexprivacy";

    // common
    public static final String KXLINK_TYPE_USER = "0";
    /**
     * Link types are strings, "0" for KXLINK_TYPE_USER above and "-1" here, so they must be
     * compared with String.equals: comparing against the int 0 or -1 does not compile, and ==
     * compares references.
     */
    public static final String KXLINK_TYPE_ORG = "-1";
    /**
     * These markers contain [ and |, which are regular-expression metacharacters, so String.split
     * or replaceAll need Pattern.quote around them, while the literal String.replace and indexOf
     * take them as written.
     */
    public static final String KXLINK_S_SYMBOL = "[|s|]";
    public static final String KXLINK_M_SYMBOL = "[|m|]";
    public static final String KXLINK_E_SYMBOL = "[|e|]";

    // message
    // 消息
    public static final String MSG_TOTAL = "total";
    public static final String MSG_LIST = "msgs";
    public static final String NEWSFANS_COUNT = "vcount";

    // 内容长度限制
    public static final int KX_MAX_LENGTH = 600;

    // repost
    public static final String REPOST_HOME_LIST_TYPE = "category";
    /**
     * REPOST_HOME_LIST_TYPE above reads the "category" key, the same as NEWSFEED_REPCATEGORY, and
     * REPOST_HOME_LIST_ID uses the same "id" as NEWSFEED_REPID; the TYPE in the name does not
     * match the key text.
     */
    public static final String REPOST_HOME_LIST_ID = "id";
    public static final String REPOST_HOME_LIST_TITLE = "title";
    public static final String REPOST_HOME_LIST_STRCTIME = "strctime";

    /**
     * The four repost type codes are distinct multiples of ten, 10, 20, 30 and 40, and being int
     * constants they compare with == and can be switch labels; a new type needs a value outside
     * those four.
     */
    public static final int REPOST_TYPE_WEB = 10;
    public static final int REPOST_TYPE_DIARY = 20;
    public static final int REPOST_TYPE_PHOTO = 30;
    public static final int REPOST_TYPE_VIDEO = 40;

    // event
    public static final String EVENT_ALWAYS_SHOW = "always";
    public static final String EVENT_ID = "id";
    public static final String EVENT_TITLE = "title";
    public static final String EVENT_DATA = "data";
    public static final String EVENT_URL = "url";
    public static final String EVENT_ACTION_TITLE = "act_title";
    public static final String EVENT_CTIME = "ctime";
    public static final String EVENT_TYPE = "type";
    public static final String EVENT_ACTIVITY_LIST = "activitys";
    public static final String EVENT_KEYWORD = "word";
    public static final String EVENT_OPTION_TITLE = "opt_title";

    // photo detail
    public static final String PHOTO_DETAIL_ALBUM_COVER_URL = "cover";
    public static final String PHOTO_DETAIL_ALBUM_PWD = "ispwd";
    public static final String PHOTO_DETAIL_ALBUM_TOTAL = "total";
    public static final String PHOTO_DETAIL_ALBUM_POS = "pos";
    public static final String PHOTO_DETAIL_IS_FRIEND = "is_friend";
    public static final String PHOTO_DETAIL_OUID = "ouid";
    public static final String PHOTO_DETAIL_PID = "pid";
    public static final String PHOTO_DETAIL_TITLE = "title";
    public static final String PHOTO_DETAIL_CTIME = "ctime";
    /**
     * The four size keys small, mid, large and default name separate fields;
     * PHOTO_DETAIL_LARGE_URL shares "large" with RECORD_IMAGE_BIG and NEWSFEED_IMGLARGESIZE.
     */
    public static final String PHOTO_DETAIL_SMALL_URL = "small";
    public static final String PHOTO_DETAIL_MID_URL = "mid";
    public static final String PHOTO_DETAIL_LARGE_URL = "large";
    public static final String PHOTO_DETAIL_DEFAULT_URL = "default";

    // vote
    public static final String VOTE_ID = "id";
    public static final String VOTE_FNAME = "fname";
    public static final String VOTE_CTIME = "ctime";
    public static final String VOTE_TYPE = "type";
    public static final String VOTE_UID = "uid";
    public static final String VOTE_TITLE = "title";
    public static final String VOTE_SUMMARY = "summary";
    public static final String VOTE_INTRO = "intro";
    public static final String VOTE_RESULTLIST = "resultlist";
    public static final String VOTE_VOTENUM = "votenum";
    public static final String VOTE_VOTEPERCENT = "votepercent";
    public static final String VOTE_ANSWERLIST = "answerlist";
    public static final String VOTE_ANSWER = "answer";
    public static final String VOTE_ENDTIME = "endtime";
    /**
     * Same "data" key as EVENT_DATA.
     */
    public static final String VOTE_LIST_DATA = "data";
    public static final String VOTE_LIMITLIST = "limitlist";
    public static final String VOTE_TO_UID = "touid";

    // repost
    public static final String REPOST_NEWFLAG = "newflag";
    public static final String REPOST_SUID = "suid";
    public static final String REPOST_SURPID = "surpid";
    public static final String REPOST_URPID = "urpid";
    public static final String REPOST_TAGLIST = "taglist";
    public static final String REPOST_VOTEUID = "voteuid";
    public static final String REPOST_LISTS = "replists";
    public static final String REPOST_LIST_TOTAL = "total";
    public static final String REPOST_CNUM = "cnum";
    /**
     * REPOST_ANSWERLIST and REPOST_RESULTLIST use the same strings as VOTE_ANSWERLIST and
     * VOTE_RESULTLIST, so either pair reads the same keys.
     */
    public static final String REPOST_ANSWERLIST = "answerlist";
    public static final String REPOST_RESULTLIST = "resultlist";
    public static final String REPOST_CONTENT = "content";
    /**
     * Same "vnum" key as FRIEND_VNUM.
     */
    public static final String REPOST_VNUM = "vnum";

    // compare view width height
    public static int VIEDO_WIDTH = 480;
    /**
     * These sizes, and the notification ids below, are not final: each is an ordinary static field
     * read at run time, so any code can reassign it and every later reader in the same process
     * sees the new value.
     */
    public static int VIEDO_HEIGHT = 400;
    public static int LESS_SCREEN_WIDTH = 640;
    public static int LESS_SCREEN_HEIGHT = 800;
    public static int DEVICE_SCREEN = 800;

    /**
     * Each notification id here is distinct; with Android's NotificationManager, posting under an
     * id that is already showing replaces that notification, so a new id must not reuse one of
     * these values.
     */
    public static int ID_ONLINE_NOTIFICATION = 1001;
    public static int ID_NEW_MESSAGE_NOTIFICATION = 1002;
    /**
     * As a final boolean constant it is inlined into callers, and javac can drop a block guarded
     * by if (USING_RANGE_DOWNLOAD) altogether, so flipping it takes effect only after those
     * callers are recompiled.
     */
    public static final boolean USING_RANGE_DOWNLOAD = false;
    public static int ID_CAN_UPGRADE_NOTIIFICATION = 1004;
    public static int ID_DOWNLOADING_NOTIFICATION = 1005;
    public static int ID_DOWNLOAD_COMPLETE_NOTIFICATION = 1006;
    public static int ID_NEW_CHAT_NOTIFICATION = 1007;

    // msg handler
    public static final int MSG_SEEKBAR_NEED_CHANG = 10007;
    /**
     * Distinct from ID_NEW_MESSAGE_NOTIFICATION (1002) and NEW_MESSAGE_NOTICE (90002) despite the
     * similar names; each is a separate number.
     */
    public static final int MSG_NEW_MESSAGE_NOTIFICATION = 5999;
    // 正在输入发送短动画间隔
    public static final int SENDING_STATE_INTERVAL = 500;
    // 正在输入发送短动画显示的时间点数
    public static final int SENDING_STATE_COUNT = 4;
    // 正在输入发送短动画显示具体字符状态
    public static final String SENDING_STATE_1 = ".";
    /**
     * With SENDING_STATE_COUNT at 4 and the interval at 500 per step, one pass of the typing
     * animation spans 4 × 500 = 2000 in the interval's unit.
     */
    public static final String SENDING_STATE_2 = "..";
    /**
     * Each string is one dot longer than the one before, so SENDING_STATE_n has length n.
     */
    public static final String SENDING_STATE_3 = "...";
}
