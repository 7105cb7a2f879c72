/*
 * Gathers the app's shared constants: bundled HTML page paths in Chinese and English pairs,
 * integer message and status codes, server endpoint paths, local storage directories, key strings
 * and pan-tilt-zoom control codes. Every field is a static final literal, so nothing here computes
 * or changes at run time. Endpoint paths end in '?' so that a query string can follow. Most of
 * them carry no host, unlike GETAPHA, which already starts with the address held in URL.
 */
package com.pellarel.rain.config;

public class Consts {
	
	/**直播静音*/
	public static final	String	NOVOICE				="public/app_html/nolistenvoice.html";
	/**
	 * Each _EN page keeps the file name of its partner and swaps the folder app_html for
	 * app_html_en. A page is therefore switched by language by choosing one field of the pair.
	 */
	public static final	String	NOVOICE_EN			="public/app_html_en/nolistenvoice.html";
	/**
	 * These are plain string keys, and only the value matters to code that looks them up, so
	 * renaming a field is harmless but editing its text is not.
	 */
	public static final String FRAGMENT_NAME 		= "FRAGMENT_NAME";
	public static final String INTENT_KEY_NEED_REFRESH = "needRefresh";
	public static final String DB_HAS_INIT = "db_has_init";
	public static final int USER_LOGIN_OK = 13;
	public static final long CACHE_EXPRE_TIME = 5000;
	/**
	 * The run 2110 to 2117 is spread across this block: CONNECT_TIME_OUT, RESPONSESUCC,
	 * DEVICEHASBIND, DEVICENOTEXIST, SYSTEMERROR, LOGINSUCCESS, USERERROR and THREEERROR. A new
	 * code added here has to be checked against all of them for a clash.
	 */
	public static final int LOGINSUCCESS			=	2115;
	public static final int LOADUSERSUCC			=	2432;
	public static final int CONNDEVICESUCC			=	1413;
	/**
	 * 设备数据传送的模式
	 **/
	public static final int RTSP_DATA_MODE = 0x01;
	/**
	 * The three data modes run 1, 2, 3. These numbers are also used by other int constants, for
	 * example PTZCONTROLTYPE_UP_START to DOWN_START, so they only mean a mode where a mode is
	 * expected.
	 */
	public static final int P2P_DATA_MODE = 0x02;
	public static final int PRIVATE_DATA_MODE = 0x03;
	public static final int DECODESUCCESS  	   		=	1550;
	public static final int SYSTEMERROR				=	2114;
	/**
	 * DECODESUCCESS and CONNVIDEOFAILED sit next to each other as 1550 and 1551, while
	 * THUMBSUCCESS and THUMBFAILED below are 1932 and 1934, two apart.
	 */
	public static final int CONNVIDEOFAILED  	   	=	1551;
	public static final int UPDATASTREAM       	   	=   1628;
	public static final int DEVICEHASBIND           =   2112;
	public static final int CONNECT_TIME_OUT 		=	2110;
	public static final int THUMBSUCCESS			=	1932;
	public static final int THUMBFAILED				=	1934;
	/**云录像*/
	public static final	int	GETRECORDTIME               =   2759; //联网录像时间存在
	public static final	int	GETRECORDOVER				=	7825; //表示数据已经接收完毕
	public static final	int	PLAYNEXTRECORD				=	7824; //表示可继续播放下一段
	public static final	int	NORECORDINFO   		 		=   2760; //联网录像  不存在
	/**
	 * GETRECORDTIME, NORECORDINFO, GETRECODINFOERROR and PLAYRECORDSTREAM run from 2759 to 2762.
	 * The end-of-data and next-segment codes above stand apart at 7825 and 7824.
	 */
	public static final	int	GETRECODINFOERROR			=	2761;
	public static final	int	PLAYRECORDSTREAM			=	2762;
	public static final	int	RESPONSESUCC				=	2111;
	public static final	int	DEVICENOTEXIST				=	2113;
	public static final	int	USERERROR					=	2116;
	public static final	int	THREEERROR					=	2117;
	public static final String URL                      = "https://service.example/";
	public static final String DOMAIN					=   "service.example";
	public static final String	SHOOPINGURL             = "https://shop.example/";
	/**直播页面*/
	public static final String ZHIBO                    = "public/zhibo/index.html";

	/**云台控制类型*/
	public static final int PTZCONTROLTYPE_INVALID = 0;
	/**
	 * Each movement has a START code and a STOP code one higher. Odd values start, even values
	 * stop, and 0 is invalid. For example, LEFT_START is 5 and LEFT_STOP is 6, so for any start
	 * code s the matching stop is s + 1.
	 */
	public static final int PTZCONTROLTYPE_UP_START = 1;
	public static final int PTZCONTROLTYPE_UP_STOP = 2;
	public static final int PTZCONTROLTYPE_DOWN_START = 3;
	public static final int PTZCONTROLTYPE_DOWN_STOP = 4;
	public static final int PTZCONTROLTYPE_LEFT_START = 5;
	public static final int PTZCONTROLTYPE_LEFT_STOP = 6;
	public static final int PTZCONTROLTYPE_RIGHT_START = 7;
	public static final int PTZCONTROLTYPE_RIGHT_STOP = 8;
	public static final int PTZCONTROLTYPE_UPLEFT_START = 9;
	public static final int PTZCONTROLTYPE_UPLEFT_STOP = 10;
	public static final int PTZCONTROLTYPE_UPRIGHT_START = 11;
	public static final int PTZCONTROLTYPE_UPRIGHT_STOP = 12;
	public static final int PTZCONTROLTYPE_DOWNLEFT_START = 13;
	public static final int PTZCONTROLTYPE_DOWNLEFT_STOP = 14;
	public static final int PTZCONTROLTYPE_DOWNRIGHT_START = 15;
	public static final int PTZCONTROLTYPE_DOWNRIGHT_STOP = 16;
	public static final int PTZCONTROLTYPE_ZOOMWIDE_START = 17;
	public static final int PTZCONTROLTYPE_ZOOMWIDE_STOP = 18;
	public static final int PTZCONTROLTYPE_ZOOMTELE_START = 19;
	public static final int PTZCONTROLTYPE_ZOOMTELE_STOP = 20;
	public static final int PTZCONTROLTYPE_FOCUSNEAR_START = 21;
	public static final int PTZCONTROLTYPE_FOCUSNEAR_STOP = 22;
	public static final int PTZCONTROLTYPE_FOCUSFAR_START = 23;
	/**
	 * The last pair ends at 24. A new pair would take 25 and 26 to keep the odd-start, even-stop
	 * pattern.
	 */
	public static final int PTZCONTROLTYPE_FOCUSFAR_STOP = 24;


	/**登陆**/
	public static final String LOGINURL  				= "service/login/phonelogin?";
	 /**注册**/
	public static final String REGISTER  				= "service/login/androidsignupadd?";
	/**获取验证码**/
	public static final String GETAPHA                  ="https://service.example/service/login/getcaptcha?";
	/**发送验证码*/
	public static final String SENT_APHCA  				= "service/login/checkregemail?";
	/**修改密码发送邮箱链接**/
	public static final String SENDEMAILTOUSER  		= "service/login/startresetpassword?";
	/**修改密码**/
	public static final String RESETPASSWORD   			= "service/login/resetpassword?" ;
	/**
	 * 	绑定设备
	 */
	public static final String ADDDEVICEURL    			= "service/service/binddevice?" ;
	/**设备列表**/
	public static final String GETDEVICELIST  			= "service/service/getdeviceinfo?" ;
	/**设置设备**/
	public static final String	SETDEVICE				=   "service/service/setdevice?";

	/**
	 * Like the documented paths around it, this one has no leading slash and ends in '?'. It is
	 * meant to be appended to URL, with the query string written straight after it.
	 */
	public static final String	SETDEVICEIP				=   "service/service/setdeviceip?";

	public static final String GETAPKVERSION            =   "service/login/apkversion?";


	public static final String  GET_DEV_VERSION         =   "service/service/getdeviceversion?";
	/**修改设备名称*/
	public static final String  CHANGEDEVICENAME        =   "service/service/updatedevice?";
	/**自己的直播设备ID*/
	public static final String	GETALIVEDEVICE          =  	"service/service/getdevicelive?";
	/**共享给别人的直播设备ID*/
	public static final String  GETMINEALIVES           =  	"service/service/alivesharelist?";
	/**获取关注的直播设备ID*/
	public static final String  GETSEARCHDEVICE         =   "service/service/alivedevice?";
	/**取消订阅用户*/
	public static final String  CANCLEATTENTION         =   "service/service/cancelattentionlive?";

	/**订阅用户*/
	public static final String  ATTENTIONDEVICE         =    "service/service/attentionlive?";
	/**切换直播设备*/
	public static final String  GETALIVEDEVICES         =    "service/service/getlive?";
	/**获取直播类型*/
	public static final String	GETALIVETYPE            =    "service/service/getlivetype?";
	/**
	 * GETALIVEFORTYPE through SUBDEVICEUNBIND share the service/service/ prefix of the live and
	 * device endpoints above. They differ only in the final segment.
	 */
	public static final String	GETALIVEFORTYPE         =	 "service/service/getliveoftype?";
	public static final String	GETATTENTIONURL         =    "service/service/getuserlive?";
	public static final String  DELETEALIVEDEVICE       =    "service/service/deletedevicelive?";
	public static final String	ADDSHAREDEVICE          =    "service/service/adddevicelive?";
	public static final String  ACCEPTSHAREDEVICE       =    "service/service/sharedevice?";
	public static final String  SUBDEVICEUNBIND         =    "service/service/cancelsharedevice?";
	/**联系方式相关**/
	public static final String  SUBMITOPINION           =   "service/service/feedback?";


	//文件路径
	public static final String APKPATH				     =  "/raindrops/apk/";

	/**
	 * All storage paths begin and end with '/', and every one except CHAHE_PATH lies under DIR. A
	 * file name can be appended directly: VIDEOMP4 plus clip.mp4 gives /raindrops/video/clip.mp4.
	 */
	public static final String DIR                       =  "/raindrops/";
	public static final String VIDEOMP4                  =  "/raindrops/video/";
	public static final String VIDEOH264                 =  "/raindrops/h264/";
	public static final String CUTPAGE					=	"/raindrops/image/";
	/**
	 * 0x03F7 is 1015 in decimal, the same value CUTSUCCESS holds below.
	 */
	public static final int RECONNECT					=	0x03F7;
	public static final String ICONPATH					=   "/raindrops/icon/";


	public static final int CUTSUCCESS					=	0x03F7;
	/**
	 * CUTSUCCESS and CUTFAILED are 1015 and 1016 in decimal.
	 */
	public static final int CUTFAILED					=	0x03F8;
	public static final String CHAHE_PATH				= 	"/Android/data/";


	/**
	 * 0x03F5 and 0x03F6 are 1013 and 1014, just below the CUT codes.
	 */
	public static final int CREATEEMAILCODEFAIL			=	0x03F5;
	public static final int EMAILSENDFAIL				=	0x03F6;


	public final static	String APP_ID="222222";
	public static final String UPDATE_APP_URL = "update_app_url_key";
	/**
	 * Only the string value matters when this key is looked up. Entries written under it are found
	 * only by the exact text uodate_app_name, so that text has to stay as it is.
	 */
	public static final String UPDATE_APP_NAME = "uodate_app_name";
	public static final String UPDATE_APP_NOTIFACTION_ICON = "update_app_notifaction";
	/**
	 * FILEPATH follows the same /raindrops/ layout as the directories above, despite its distance
	 * from them in this class.
	 */
	public static final String FILEPATH  				= "/raindrops/devicebg/";
	public static final String SP_FILE_NAME_STRING = "sp_config";
	public static final String USER_ID = "user_id";
	public static final String USERNAME = "userName";
	public static final String BUNDLE = "bundle";

	/**服务条款*/
	public static final	String	MIANZEXIEYI			="public/app_html/mianzexieyi.html";
	public static final	String	MIANZEXIEYI_EN		="public/app_html_en/mianzexieyi.html";

	/**隐私条款*/
	public static final	String	YINSISHUOMING		="public/app_html/yinsishuoming.html";
	public static final	String	YINSISHUOMING_EN	="public/app_html_en/yinsishuoming.html";
	/**许可协议*/
	public static final	String	XUKEPROTECOT		="public/app_html/xukexieyi-android.html";
	public static final	String	XUKEPROTECOT_EN		="public/app_html_en/xukexieyi-android.html";
	/**直播服务协议*/
	public static final	String	ZHIBOXIEYI			="public/app_html/zhiboxieyi.html";
	public static final	String	ZHIBOXIEYI_EN		="public/app_html_en/zhiboxieyi.html";
	/**无录音*/
	public static final	String	LISTENSUCCESS		="public/app_html/nolistensuccess.html";
	public static final	String	LISTENSUCCESS_EN	="public/app_html_en/nolistensuccess.html";
	/**配置失败*/
	public static final	String	SETTINGERROR		="public/app_html/peizhishibai.html";
	public static final	String	SETTINGERROR_EN		="public/app_html_en/peizhishibai.html";
	/**常见问题*/
	public static final	String	CHANGJIANWENTI		 ="public/app_html/changjianwenti.html";
	/**
	 * Every page pair from NOVOICE to CHANGJIANWENTI follows the app_html / app_html_en rule, so
	 * adding a page means adding both paths.
	 */
	public static final	String	CHANGJIANWENTI_EN	 ="public/app_html_en/changjianwenti.html";
	/**备注名字*/
	public static final	String	SETREMARK		="service/service/setshareremarks?";
	/**修改密码*/
	public static final	String	CHANGEPWD		="service/service/resetpassword?";
	/**获取用户信息*/
	public static final	String	GETUSERINFO		="service/service/getuserinfo?";
	/**修改用户信息*/
	public static final	String	MODIFYUSER		="service/service/setuserinfo?";
	/**获取分享用户信息*/
	public static final	String	GETSHAREDUSER		="service/service/deviceshareusers?";
	/** 解绑设备*/
	public static final	String	UNBINDDEVICE		="service/service/unbinddevice?";

	/**获取推送信息*/
	public static final	String	GETPUSHMESSAGE		="service/service/getpushmessagetest?";
	/**获取推送数据记录*/
	public static final	String	GETHISTORYMESSAGE		="service/service/getpushmessagehistorytest?";

	/**发送推送信息*/
	public static final	String	SENDMESSAGE		="service/service/pushmessagetest?";



	//获取文件名称

	public static final	String	GETALARMFILES		="service/service/getalarmlist?";

	/**
	 * The alarm paths, like the endpoints above, are relative to URL and end in '?'.
	 * REMOVE_ALARM_FILE uses the removealarm segment and GETDATAALARM uses getdatealarm.
	 */
	public static final	String	GETALARMMESSAGE		="service/service/getalarmtest?";

	public static final	String	REMOVE_ALARM_FILE		="service/service/removealarm?";
	public static final	String	GETDATAALARM		="service/service/getdatealarm?";

	/**获取设备地址*/
	public static final	String	GETLOCATION		="service/service/getdeviceaddress?";
	/**
	 * SETLANG points at the startinfo segment, so search by that value rather than by the field
	 * name when tracing the request.
	 */
	public static final	String	SETLANG		="service/service/startinfo?";

	/**获取分段视频的时间*/
	public static final int GETCURRTIME = 0x1207;

}
