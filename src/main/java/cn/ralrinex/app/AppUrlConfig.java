/*
 * Holds the server addresses as constants. Every API action URL is HttpBaseUrl with an action name
 * appended, and because all the parts are constants these strings are fixed at compile time.
 * Separate picture base URLs act as prefixes to which callers append a file name; ItemAdapter, for
 * example, appends a head file name to HEAD_IMAGE. Several constant names differ from the path
 * segment they send, so the string on the right decides which route is called.
 */
package cn.ralrinex.app;

public class AppUrlConfig {
	
	/**
	 * The trailing slash is needed because action names are appended directly, e.g. LOGIN_BY_PHONE
	 * becomes this base followed by "loginByPhone".
	 */
	public static final String HttpBaseUrl = "https://www.api-host.example:8080/JIERIYUE/" ;
	
	public static final String LOGIN_BY_PHONE = HttpBaseUrl+"loginByPhone";
	public static final String REGISTRATION = HttpBaseUrl+"registration";
	public static final String AUTO_LOGIN = HttpBaseUrl+"autoLogin";
	/**
	 * SEND_VERIFYCODE and SEND_PHONE_CAPTCHA resolve to the same sendCaptcha URL.
	 */
	public static final String SEND_VERIFYCODE = HttpBaseUrl+"sendCaptcha";
	public static final String SEND_PHONE_CAPTCHA = HttpBaseUrl+"sendCaptcha";
	
	public static final String GET_ALL_ACTIVITY_TYPE = HttpBaseUrl+"getAllActivityCategory";
	public static final String GET_ONE_TYPE = HttpBaseUrl+"getOneActivityCategory";
	public static final String GET_ACTIVITY_LIST = HttpBaseUrl+"getActivityList";
	public static final String GET_NEARPEOPLE = HttpBaseUrl+"getNearPeople";
	public static final String GET_ACTIVITY_LIST_BY_SEX = HttpBaseUrl+"getActivityListBySex";
	public static final String DELETE_HEAD_IMAGE = HttpBaseUrl+"deleteHead";
	public static final String UPLOAD_HEAD = HttpBaseUrl+"uploadheadPicture";
	public static final String UPDATE_HEAD = HttpBaseUrl+"updateHead";
	public static final String GET_PERSONAL_INFO = HttpBaseUrl+"getPersonaInfo";
	public static final String UPDATEMEMBER_INFO = HttpBaseUrl+"updateMemberSomething";
	/**
	 * The request path is getKnockDoorPeople, whatever the constant name suggests.
	 */
	public static final String GET_MYDATE_LIST = HttpBaseUrl+"getKnockDoorPeople";
	public static final String GET_ALL_IDENTIFY = HttpBaseUrl+"getAllIdentity";
	public static final String IS_HIDENUMS = HttpBaseUrl+"inHideNums";
	public static final String IN_REPORT = HttpBaseUrl+"inReport";
	public static final String FEEDBACK = HttpBaseUrl+"feedback";
	
	public static final String RELEASE_ACTIVITY = HttpBaseUrl+"releaseActivity";
	public static final String GET_ACTIVITY_DETAILS = HttpBaseUrl+"getActivityDetails";
	public static final String IN_PRAISE = HttpBaseUrl+"inPraise";
	public static final String IN_PRAISE_PARTY = HttpBaseUrl+"inPraiseParty";
	public static final String IN_COLLECTION = HttpBaseUrl+"inCollection";
	public static final String CANCEL_PRAISE = HttpBaseUrl+"cancelPraise";
	public static final String CANCEL_PRAISE_PARTY = HttpBaseUrl+"cancelPraiseParty";
	public static final String CANCEL_COLLECTION = HttpBaseUrl+"cancelCollection";
	public static final String GET_PRAISE_PARTY_LIST = HttpBaseUrl+"getPraiseListParty";
	public static final String GET_STRATEGY_LIST = HttpBaseUrl+"getPartyList";
	/**
	 * These segments are sent exactly as written, so changing their spelling changes which server
	 * route is called.
	 */
	public static final String IN_COMMEMT = HttpBaseUrl+"inCommemt";
	public static final String CANCEL_COMMEMT = HttpBaseUrl+"cancelCommemt";
	public static final String IN_ATTENTION = HttpBaseUrl+"inAttention";
	public static final String GET_ATTENTION_LIST = HttpBaseUrl+"getAttentions";
	public static final String CANCEL_ATTENTION = HttpBaseUrl+"cancelAttention";
	public static final String GET_MYD_OR_MYC = HttpBaseUrl+"getMydynamicListOrMycollectionList";
	public static final String GET_FANS_LIST = HttpBaseUrl+"getFanses";
	public static final String IN_ATTENTION_ARRAY = HttpBaseUrl+"inAttentions";
	public static final String SET_HIDEAWAY = HttpBaseUrl+"setHideAway";
	public static final String SEND_MSG_NEARLY_LOVE = HttpBaseUrl+"sendSysMsgLikeNearPeople";
	public static final String IN_KNOCKDOORS = HttpBaseUrl+"inKnockDoors";
	public static final String MODIFY_PHONE = HttpBaseUrl+"modifyPhone";
	public static final String UPLOAD_ACTIVITY_IMAGE = HttpBaseUrl+"uploadActivityPicture";
	public static final String DELETE_PICTURE = HttpBaseUrl+"rollbackDeletePicture";
	public static final String DELETE_ACTIVITY = HttpBaseUrl+"deleteActivity";
	public static final String INSERT_APPOINTMENT = HttpBaseUrl+"insertAppointment";
	public static final String SEND_MSG_YUEJIE_LOVE = HttpBaseUrl+"sendSysMsgAppointment";
	public static final String UPDATE_APPOINTMENT = HttpBaseUrl+"updateAppointment";
	
	/**
	 * GET_ACTIS_LIST and GET_SOME_ONE_DYNAMIC resolve to the same URL.
	 */
	public static final String GET_ACTIS_LIST = HttpBaseUrl+"getSomePeopleActivityList";
	public static final String GET_SOME_ONE_DYNAMIC = HttpBaseUrl+"getSomePeopleActivityList";
	
	public static final String GET_DYNAMIC_PRAISE_LIST = HttpBaseUrl+"getActivityPraises";
	public static final String GET_SYSTEM_MESSAGE = HttpBaseUrl+"getSystemMessage";
	
	/**
	 * DOWNLOAD_APP and APP_ICON are complete addresses not built from HttpBaseUrl, and
	 * DOWNLOAD_APP uses plain http.
	 */
	public static final String DOWNLOAD_APP = "http://www.download-site.example" ;
	public static final String APP_ICON =  "https://www.api-host.example:8080/jry.png";
	
	/**
	 * Picture bases sit outside the HttpBaseUrl path and end in a slash, so HEAD_IMAGE + "x.jpg"
	 * forms a full file URL.
	 */
	public static final String HEAD_IMAGE = "https://www.api-host.example:8080/publicfile/picture/head/" ;
	public static final String ACTIVITY_TYPE_IMAGE = "https://www.api-host.example:8080/publicfile/picture/activitycategory/";
	public static final String HOLIDAY_IMAGE = "https://www.api-host.example:8080/publicfile/picture/holiday/";
	public static final String ACTIVITY_IMAGE = "https://www.api-host.example:8080/publicfile/picture/activity/";
	public static final String PARTY_IMAGE = "https://www.api-host.example:8080/publicfile/picture/party/";
}
