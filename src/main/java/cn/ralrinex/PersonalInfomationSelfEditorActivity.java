/*
 * Lets the signed-in user edit their own profile: up to six head photos, plus nickname, role,
 * birthday, signature and height. Each change is sent to the server as a background request. A
 * photo comes from the gallery or the camera, goes through a cropping activity, is previewed in
 * the first empty slot and is uploaded; a successful upload reply then triggers a second request
 * that registers the returned file name. All replies arrive on one main-looper Handler, which
 * tells them apart by msg.arg1 and, for profile fields, by updateMemberFlag, so each field change
 * must set that flag before calling updateMemberInfo. Each slot view holds either its file name or
 * NO_IMAGE_TAG as its tag, and imageURLs, imageStringArray and the tags are rebuilt together after
 * every photo change.
 */
package cn.ralrinex;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralrinex.base.BaseActivity;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.BaseTools;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.CleanCacheTool;
import cn.ralrinex.tool.ImageHelper;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.tool.Options;
import cn.ralrinex.tool.TimeUtil;
import cn.ralrinex.view.HeightWheelView;
import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * @描述 个人资料编辑页面
 */
public class PersonalInfomationSelfEditorActivity extends BaseActivity implements View.OnClickListener {
	
	/* 拍照的照片存储位置 */
	private static final String IMAGE_FILE_NAME = "festival.jpg";
	/* 用来标识请求照相功能的activity */
	private static final int CAMERA_REQUEST_CODE = 1;
	/* 用来标识请求gallery的activity */
	private static final int IMAGE_REQUEST_CODE = 0;
	/**
	 * Request codes for the two phone-binding screens; in onActivityResult a non-cancelled result
	 * from either screen opens the other one.
	 */
	private static final int BINDPHONE_CODE = 3;
	/* 用来标识请求截取图片的activity */
	private static final int IMAGE_SHOTS_REQUEST_CODE = 2;
	/**
	 * The role chooser uses the literal request code 5 in both onClick and onActivityResult, so
	 * that value must stay distinct from these constants.
	 */
	private static final int BINDPHONE_OK_CODE = 4;
	
	/* 本地选择图片的选择 */
	private String[] items = new String[] { "选择本地图片", "拍照" };
	/* 有头像的本地选择图片的选择 */
	private String [] haveHeaditems = new String[]{"预览","删除"};
	
	/* 头像显示空白时的Tag */
	private static final String NO_IMAGE_TAG = "NO_IMAGE";
	/* 默认第一张头像被点击 */
	private int headPosition = 1;
	
	//是否编辑
	private int editedflag = 0;
	/**
	 * Server path returned by the last successful upload; it is sent as "pname" by
	 * updateHeadRequest.
	 */
	private String headFileName = "";
	/**
	 * Session id read from preferences in initData and sent as "ssId" with every request.
	 */
	private String ssid = "";
	/**
	 * Set before each request is sent, and overwritten from msg.arg1 when a 200 reply arrives: 0
	 * upload, 1 update head, 2 delete head, 3 profile field.
	 */
	private int requestCode = 0;
	/* UI界面控件 */
	private TextView title,back,nickname,phoneText,role,birthdayText,sign,heightText;
	/**
	 * Created on the main looper and handed to GetDataTask and ImageHelper, so replies run on the
	 * UI thread and may touch views directly.
	 */
	private Handler handler;
	private ImageView headOne,headTwo,headThree,headFour,headFive,headSix;
	private RelativeLayout birthdayLayout,roleLayout,nicknameLayout,signLayout,heightLayout;
	/**
	 * Intent extras holding "imageURL", "name", "role" and "sign"; the same bundle is passed
	 * unchanged to the phone-binding screens.
	 */
	private Bundle bundle;
	/**
	 * Selects what the shared text dialog edits: 0 is the nickname and any other value is the
	 * signature; the right_layout confirm branch reads it.
	 */
	private int editTypeFlag = 0;
	private TextView titleText;
	/**
	 * The single EditText inside editorDialog, reused for the nickname (8-character limit) and the
	 * signature (200-character limit).
	 */
	private EditText messages;
	private Dialog editorDialog,heightEditorDialog;
	private HeightWheelView heightView;
	/**
	 * The profile field carried by the pending code-3 request: 0 nickname, 1 role, 2 birthday, 3
	 * signature, 4 height. The handler uses it to pick the toast and the preference key, so it
	 * always reflects the most recent field change.
	 */
	private int updateMemberFlag = 0;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	private String phone = ""; 
	private RelativeLayout bindPhoneLayout;
	protected DisplayImageOptions options;
	/**
	 * One parameter list shared by all three request builders; each clears it and refills it
	 * before sending.
	 */
	private ArrayList<BasicNameValuePair> params;
	/**
	 * Server file names of the head photos in slot order; index 0 is slot 1, the large image.
	 */
	private ArrayList<String> imageURLs;
	private int screenWidth;
	/**
	 * Full image URLs built from imageURLs for the photo browser, in the same order.
	 */
	private String [] imageStringArray;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be called before setContentView, or the window feature cannot be applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.personal_info_self_editor);
		bundle = getIntent().getExtras();
		// Views are bound first because initData configures them; no request can start before
		// initHandler runs, because every request waits for a user action.
		initView();
		initHandler();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call so push statistics follow the activity's visible lifetime.
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);

	}
	
	@Override
	protected void initView() {
		title = (TextView) findViewById(R.id.title);
		back = (TextView) findViewById(R.id.back);
		nickname = (TextView) findViewById(R.id.nickname);
		phoneText = (TextView) findViewById(R.id.phone_text);
		role = (TextView) findViewById(R.id.identify_text);
		birthdayText = (TextView) findViewById(R.id.birthday_text);
		sign = (TextView) findViewById(R.id.sign);
		heightText = (TextView) findViewById(R.id.height_text);
		bindPhoneLayout = (RelativeLayout) this.findViewById(R.id.bind_phone_layout);
		birthdayLayout = (RelativeLayout) findViewById(R.id.birthday_layout);
		roleLayout = (RelativeLayout) findViewById(R.id.identify_layout);
		nicknameLayout = (RelativeLayout) findViewById(R.id.nickname_layout);
		signLayout = (RelativeLayout) findViewById(R.id.sign_layout);
		heightLayout = (RelativeLayout) findViewById(R.id.height_layout);
		headOne = (ImageView) findViewById(R.id.head_one);
		headTwo = (ImageView) findViewById(R.id.head_two);
		headThree = (ImageView) findViewById(R.id.head_three);
		headFour = (ImageView) findViewById(R.id.head_four);
		headFive = (ImageView) findViewById(R.id.head_five);
		headSix = (ImageView) findViewById(R.id.head_six);

	}

	@Override
	protected void initData() {
		// The screen width sets the size of every photo slot below.
		screenWidth = BaseTools.getWindowsWidth(this);
		ssid = getSharedPerefrenceString("ssId");
		// Both dialogs are created once and reused; createEditorDialog also assigns titleText and
		// messages, which onClick needs before any field is edited.
		editorDialog = createEditorDialog();
		heightEditorDialog = createHeightEditorDialog();
		options = Options.getListOptions();
		params = new ArrayList<BasicNameValuePair>();
		title.setText("编辑资料");
		// The caller's photo list is kept and changed in place as photos are uploaded or deleted.
		imageURLs =  (ArrayList<String>) bundle.getSerializable("imageURL");
		back.setOnClickListener(this);
		headOne.setOnClickListener(this);
		headTwo.setOnClickListener(this);
		headThree.setOnClickListener(this);
		headFour.setOnClickListener(this);
		headFive.setOnClickListener(this);
		headSix.setOnClickListener(this);
		bindPhoneLayout.setOnClickListener(this);
		roleLayout.setOnClickListener(this);
		birthdayLayout.setOnClickListener(this);
		nicknameLayout.setOnClickListener(this);
		signLayout.setOnClickListener(this);
		heightLayout.setOnClickListener(this);
		//设置各图片宽度，注意复用
		int mbaseImageW = screenWidth/3;
		// Slot 1 is two base widths square. For example, a 1080 px width gives base 360 and big
		// 720; slots 2 and 3 are 360×358, slots 5 and 6 are 358×360, and slot 4 is 360×360.
		int mbigImageW = mbaseImageW*2;
		RelativeLayout.LayoutParams baseparams = new RelativeLayout.LayoutParams(mbaseImageW,mbaseImageW);
		RelativeLayout.LayoutParams bigparams = new RelativeLayout.LayoutParams(mbigImageW,mbigImageW);
		RelativeLayout.LayoutParams twoToThreeBaseparams = new RelativeLayout.LayoutParams(mbaseImageW,mbaseImageW-2);
		RelativeLayout.LayoutParams fiveToFourBaseparams = new RelativeLayout.LayoutParams(mbaseImageW-2,mbaseImageW);
		headOne.setLayoutParams(bigparams);
		headTwo.setLayoutParams(twoToThreeBaseparams);
		headThree.setLayoutParams(twoToThreeBaseparams);
		headSix.setLayoutParams(fiveToFourBaseparams);
		headFive.setLayoutParams(fiveToFourBaseparams);
		headFour.setLayoutParams(baseparams);
		// Every slot is reset to the placeholder and NO_IMAGE_TAG first, so slots beyond the
		// list's length read as empty once initHead fills the rest.
		resetImageView();
		initHead(imageURLs);
		nickname.setText(bundle.getString("name"));
		String birthdayStr = getSharedPerefrenceString("birthday");
		phone = getSharedPerefrenceString("phone");
		birthdayText.setText(birthdayStr);
		role.setText(bundle.getString("role"));
		sign.setText(bundle.getString("sign"));
		String height = getSharedPerefrenceString("height");
		heightText.setText(height);
		// A phone counts as bound when the stored value is non-empty and at most 11 characters;
		// the bind_phone_layout click uses the same test.
		if(!phone.equals("")&&phone.length()<=11){
		   phoneText.setText(getResources().getText(R.string.yes_bindphone));
		}
		// Built only after birthdayText is filled, because createDateSetDialog reads that text for
		// the picker's starting date.
		dateSetDialog = createDateSetDialog();
		editorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				hideSoftInputView(messages);
			}
		});
	}
	
	private void   initHandler(){// 初始化消息处理
		handler = new Handler(getMainLooper()) {
			public void handleMessage(Message msg) {
				JSONObject info;
				try {
					switch (msg.what) {

					// A what of 200 carries the reply's JSON string in obj and the request tag in
					// arg1; the server's own status is the "code" field inside the JSON.
					case 200:
						requestCode = msg.arg1;//请求码由回复带回（上传头像的回复为0）
						info = new JSONObject((String) msg.obj);
						switch (requestCode) {
						case 0:  //上传头像
							if (info.getInt("code") == 200) {
								editedflag = 1;
								// On a successful upload the new name is appended, the slots are
								// redrawn from the list, and updateHeadRequest registers the file;
								// that chained request's reply comes back with arg1 1.
								headFileName = info.getString("path");
								imageURLs.add(headFileName);
								listToStringArray(imageURLs);
								resetImageView();
								initHead(imageURLs);
								updateHeadRequest();
							} else
								showToast("网络错误！错误代码：" + info.getInt("code"));
							break;
						case 1://更新头像
							if (info.getInt("code") == 200) {
								editedflag = 1;
							} else
								showToast("网络错误！错误代码：" + info.getInt("code"));
							break;
						case 2://删除头像
							if (info.getInt("code") == 200) {
								editedflag = 1;
							} else
								showToast("网络错误！错误代码：" + info.getInt("code"));
							break;
						case 3://更改个人信息
							if (info.getInt("code") == 200) {
								editedflag = 1;
								// The toast and the preference key depend on updateMemberFlag; a
								// signature change (3) stores no preference.
								switch(updateMemberFlag){
								case 0:showToast("昵称已修改");
								setSharedPerefrenceString("nickname", nickname.getText().toString());
								break;
								case 1:showToast("身份已修改");
								setSharedPerefrenceString("role", role.getText().toString());
								break;
								case 2:showToast("生日已修改");
								setSharedPerefrenceString("birthday", birthdayText.getText().toString());
								break;
								case 3:showToast("个性签名已修改");		
								break;
								case 4:showToast("身高已修改");
								setSharedPerefrenceString("height", heightText.getText().toString());
								break;
								}
							} else
								showToast("网络错误！错误代码：" + info.getInt("code"));
							break;
						}
						break;
					// A 404 message shows the same busy toast whichever request produced it.
					case 404:
						showToast("网络繁忙!");
						break;
					}
				} catch (JSONException e) {
					// A malformed reply or a missing key is only logged; no slot, list or flag is
					// changed.
					LogHelper.e("personalSelf----jsonEorro",e.getMessage());
				}

			};
		};
	}
	
	private void resetImageView(){
		  //重制背景
		   headOne.setImageResource(R.drawable.no_image);
		   headTwo.setImageResource(R.drawable.no_image);
		   headThree.setImageResource(R.drawable.no_image);
		   headFour.setImageResource(R.drawable.no_image);
		   headFive.setImageResource(R.drawable.no_image);
		   headSix.setImageResource(R.drawable.no_image);    
		   headOne.setTag(NO_IMAGE_TAG);
		   headTwo.setTag(NO_IMAGE_TAG);
		   headThree.setTag(NO_IMAGE_TAG);
		   headFour.setTag(NO_IMAGE_TAG);
		   headFive.setTag(NO_IMAGE_TAG);
		   headSix.setTag(NO_IMAGE_TAG);
	 }
	/**
	 * 加载头像并储存地址
	 * @param imageURL
	 */
	private void initHead(ArrayList<String> imageURL) {
		// Entries map to slots by index, and indexes above 5 match no case. For example, a list of
		// two names fills slots 1 and 2 and leaves slots 3–6 as reset.
		if (imageURL.size() > 0) {
			for (int i = 0; i < imageURL.size(); i++) {
				switch (i) {
				case 0:
					// The image is loaded from the full URL, but the tag stores only the bare file
					// name.
					imageLoader.displayImage("https://www.festival-host.example:8080/publicfile/picture/head/" + imageURL.get(i), headOne,
							options);
					headOne.setTag(imageURL.get(i));
					break;
				case 1:
					imageLoader.displayImage("https://www.festival-host.example:8080/publicfile/picture/head/" + imageURL.get(i), headTwo,
							options);
					headTwo.setTag(imageURL.get(i));
					break;
				case 2:
					imageLoader.displayImage("https://www.festival-host.example:8080/publicfile/picture/head/" + imageURL.get(i), headThree,
							options);
					headThree.setTag(imageURL.get(i));
					break;
				case 3:
					imageLoader.displayImage("https://www.festival-host.example:8080/publicfile/picture/head/" + imageURL.get(i), headFour,
							options);
					headFour.setTag(imageURL.get(i));
					break;
				case 4:
					imageLoader.displayImage("https://www.festival-host.example:8080/publicfile/picture/head/" + imageURL.get(i), headFive,
							options);
					headFive.setTag(imageURL.get(i));
					break;
				case 5:
					imageLoader.displayImage("https://www.festival-host.example:8080/publicfile/picture/head/" + imageURL.get(i), headSix,
							options);
					headSix.setTag(imageURL.get(i));
					break;
				}
			}	
			// Refreshes the browser URLs so their order matches the slots just drawn.
			listToStringArray(imageURL);
		}
	}

	/**
	 * 点击头像时显示操作选项
	 */
	
	private void choiseDialogShow(ImageView imageView,int position){
		  // The 1-based slot is stored before a dialog opens, because both dialogs' click handlers
		  // read headPosition afterwards.
		  headPosition = position;
		   // An empty slot offers gallery or camera; a filled slot offers preview and, where
		   // allowed, delete.
		   if(((String) imageView.getTag()).equals(NO_IMAGE_TAG)){
				showDialogs();
			    
			}else{		
			    showHaveHeadDialog(); 		
			    
			}
	}
	/*
	 * 显示有头像时操作dialog
	 */
	private void showHaveHeadDialog() {
		// When slot 1 holds the only photo, just the preview item is offered. For example, with
		// imageURLs of size 1, tapping slot 1 shows a single item, so the last photo cannot be
		// deleted.
		if(headPosition==1&&imageURLs.size()<2){
		     haveHeaditems = new String[]{"预览"};
		}else{
		     haveHeaditems = new String[]{"预览","删除"};
		}
		new AlertDialog.Builder(this).setItems(haveHeaditems,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// The browser opens at index headPosition - 1 of imageStringArray,
							// which matches slot order.
							ImageHelper.imageBrowser(PersonalInfomationSelfEditorActivity.this, headPosition - 1,
									imageStringArray,0);
							break;
						case 1:
							// The delete request is built before the list entry is removed,
							// because deleteHeadRequest reads imageURLs at headPosition - 1. After
							// removal the later photos shift left: deleting slot 2 of 3 moves the
							// third photo into slot 2.
							deleteHeadRequest();
							imageURLs.remove(headPosition - 1);
							resetImageView();
							initHead(imageURLs);
							listToStringArray(imageURLs);
							break;
						}
					}
				}).show();
	}

	/*
	 * 显示选择图片操作的Dialog
	 */
	private void showDialogs() {
		new AlertDialog.Builder(this).setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						// Picks an image from the gallery; its result comes back under
						// IMAGE_REQUEST_CODE.
						case 0:
							Intent intentFromGallery = new Intent(
									Intent.ACTION_PICK, null);
							intentFromGallery.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
							startActivityForResult(intentFromGallery,
									IMAGE_REQUEST_CODE);
							break;
						case 1:
							// With a storage card, the camera writes to the fixed file
							// IMAGE_FILE_NAME on external storage; without one, a toast is shown
							// and the camera still starts, with no output file.
							Intent intentFromCapture = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// 判断存储卡是否可用，存储照片文件
							if (CleanCacheTool.hasSdcard()) {
								intentFromCapture.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(Environment
												.getExternalStorageDirectory(),
												IMAGE_FILE_NAME)));
							} else {
								showToast("未找到存储卡，无法调用相机拍照");
							}
							startActivityForResult(intentFromCapture,
									CAMERA_REQUEST_CODE);
							break;
						}
					}
				}).show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only cancelled results are skipped; every other result code is handled by the switch.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			//从本地图库获取
			case IMAGE_REQUEST_CODE:
				// Converts the gallery content URI to a file path and sends it to the crop screen
				// with isInformation true; the camera branch sends false.
				String  filePathString = ImageHelper.getRealPathFromURI(data.getData(), this);
				Bundle bundleData = new Bundle();
				bundleData.putBoolean("isInformation", true);
				bundleData.putString("filePath", filePathString);
				CallBackAction.callSetResultActivity(this,
						ShotsImageActivity.class, bundleData,
						IMAGE_SHOTS_REQUEST_CODE);
				break;
			//拍照
			case CAMERA_REQUEST_CODE:
				if (CleanCacheTool.hasSdcard()) {
					// Reads the same fixed file the camera intent was told to write.
					File tempFile = new File(
							Environment.getExternalStorageDirectory(),
							IMAGE_FILE_NAME);
					Bundle bundleDatas = new Bundle();
					bundleDatas.putBoolean("isInformation", false);
					bundleDatas.putString("filePath", tempFile.getAbsolutePath());
					CallBackAction.callSetResultActivity(this,
							ShotsImageActivity.class, bundleDatas,
							IMAGE_SHOTS_REQUEST_CODE);
				} else {
					showToast("未找到存储卡，无法存储照片！");
				}
				break;
			//裁减图片后
			case IMAGE_SHOTS_REQUEST_CODE:
				// The crop screen returns the cropped image's path in the "data" extra.
				uploadImage(data.getExtras().getString("data"));
				break;
			//绑定一次手机成功
			case BINDPHONE_CODE:
				// Returning from the binding screen marks the phone as bound, then opens the
				// confirmation screen.
				phoneText.setText(getResources().getText(R.string.yes_bindphone));
				CallBackAction.callSetResultActivity(this,BindPhoneOkActivity.class,bundle,BINDPHONE_OK_CODE);
				break;
			case BINDPHONE_OK_CODE:
				CallBackAction.callSetResultActivity(this,BindPhoneActivity.class,bundle,BINDPHONE_CODE);
				break;
			//选择身份
			case 5:
				// The role chooser returns the new role in the "role" extra; the flag is set
				// before the request so the reply shows the right toast.
				Bundle dataBundle = data.getExtras();
				role.setText(dataBundle.getString("role"));
	        	updateMemberFlag = 1;
	        	updateMemberInfo(1);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	public void onBackPressed() {
		// After any successful edit, the existing profile screen is finished through its static
		// reference and started again, so it shows the new data.
		if (editedflag == 1) {
			PersonalInfomationSelfActivity.personalInfomationSelfActivity.finish();
			CallBackAction.callActivity(this, PersonalInfomationSelfActivity.class);
		}
			super.onBackPressed();
			finish();
	}
	@Override
	public void onClick(View v) {
		// This one listener serves the page rows, the photo slots, and the buttons of both
		// dialogs, which are routed here by view id.
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.head_one:
			choiseDialogShow(headOne, 1);
			break;
		case R.id.head_two:
			choiseDialogShow(headTwo, 2);
			break;
		case R.id.head_three:
			choiseDialogShow(headThree, 3);
			break;
		case R.id.head_six:
		    choiseDialogShow(headSix, 6);
			break;
		case R.id.head_five:
			// 判断是否有头像
			choiseDialogShow(headFive, 5);
			break;
		case R.id.head_four:
			choiseDialogShow(headFour, 4);
			break;
		case R.id.nickname_layout:
			editTypeFlag = 0;
			// A nickname is limited to 8 characters; the filter is replaced each time, because the
			// signature branch sets a 200-character limit on the same field.
			messages.setMinHeight(180);
			messages.setFilters(new InputFilter[]{
					new InputFilter.LengthFilter(8) 
            });
			messages.setText(nickname.getText());
			titleText.setText("昵称");
			editorDialog.show();
			break;
		case R.id.bind_phone_layout:
			phone = getSharedPerefrenceString("phone");
			 if(!phone.equals("")&&phone.length()<=11){
				 CallBackAction.callSetResultActivity(this,BindPhoneOkActivity.class,bundle,BINDPHONE_OK_CODE);
			 }else {
				 CallBackAction.callSetResultActivity(this, BindPhoneActivity.class, bundle, BINDPHONE_CODE);
			 }
			break;
		case R.id.identify_layout:
			Intent intent = new Intent(this,ChoiseIdentifyActivity.class);
			startActivityForResult(intent, 5);
		    break;
		case R.id.birthday_layout:
			dateSetDialog.show();
			break;
		case R.id.height_layout:
			// The height wheel is set to item 30 every time the dialog opens.
			heightView.setSelection(30);
			heightEditorDialog.show();
			break;
		case R.id.sign_layout:
			editTypeFlag  = 1;
			messages.setText(sign.getText());
			messages.setMinHeight(180);
			messages.setFilters(new InputFilter[]{
					new InputFilter.LengthFilter(200) 
            });
			titleText.setText("个性签名");
			editorDialog.show();
			break;
		// Confirm button of the text dialog. A nickname that is empty after trimming is rejected
		// with a toast, and the dialog stays open.
		case R.id.right_layout:
			switch(editTypeFlag){
			case 0:
				if(messages.getText().toString().trim().equals("")){
					showToast("昵称不能空哦！亲");
					break;
				}
				nickname.setText(messages.getText());
				editorDialog.cancel();
			  	updateMemberFlag = 0;
	        	updateMemberInfo(0);
				break;
			default:
				// The signature branch sets flag 3 and sends the text as "signatureName".
				sign.setText(messages.getText());
				editorDialog.cancel();
		    	updateMemberFlag = 3;
	        	updateMemberInfo(3);
	        	heightEditorDialog.cancel();
				break;
			}
		  	break;
		// Cancel button; both edit types just cancel the dialog, which also runs its cancel
		// listener.
		case R.id.left_layout:
			switch(editTypeFlag){
			case 0:
				editorDialog.cancel();
				break;
			default:
				editorDialog.cancel();
		        break;
			}
		  	break;
		case R.id.sure_layout:
			 // Takes the text of the selected wheel item as the new height and sends it with flag
			 // 4.
			 heightText.setText(heightView.getSelectedItem());
			 updateMemberFlag = 4;
			 updateMemberInfo(4);
			 heightEditorDialog.cancel();
			break;
		}
	}	
	/**
	 * 照片显示
	 * @param imagePath
	 */
	private void uploadImage(String imagePath) {
		// Shows the cropped local file at once in the first empty slot, checked in order 1 to 6.
		// The tag is not changed here, so the slot is still treated as empty until the upload
		// reply redraws the slots from imageURLs.
		if (headOne.getTag().toString().equals(NO_IMAGE_TAG)) {
			ImageLoader.getInstance().displayImage("file://" + imagePath,
					headOne);
		} else if (headTwo.getTag().toString()
				.equals(NO_IMAGE_TAG)) {
			ImageLoader.getInstance().displayImage("file://" + imagePath,
					headTwo);
		} else if (headThree.getTag().toString()
				.equals(NO_IMAGE_TAG)) {
			ImageLoader.getInstance().displayImage("file://" + imagePath,
					headThree);
		} else if (headFour.getTag().toString()
				.equals(NO_IMAGE_TAG)) {
			ImageLoader.getInstance().displayImage("file://" + imagePath,
					headFour);
		} else if (headFive.getTag().toString()
				.equals(NO_IMAGE_TAG)) {
			ImageLoader.getInstance().displayImage("file://" + imagePath,
					headFive);
		} else if (headSix.getTag().toString()
				.equals(NO_IMAGE_TAG)) {
			ImageLoader.getInstance().displayImage("file://" + imagePath,
					headSix);
		}
		
	
		// The upload is attempted even when all six slots were full and no preview was shown.
		if(NetworkUitl.is_Network_Available(this))
		  uploadHeadImageFile(imagePath);
		else
	      showToast("未能连接到服务器，请检查网络");
	}
	
	/**
	 * 上传图片到服务器
	 */
	private void uploadHeadImageFile(String uploadfilePath) {
		// The upload reply arrives with arg1 0, which sends it to the handler's upload branch.
		requestCode =0;
		ImageHelper.uploadHeadImageFile(this, handler ,uploadfilePath);
	}
	
	/**
	 * 更改个人信息
	 */
	private void updateMemberInfo(int updateCode){
		// "ssId" always comes first, followed by exactly one field chosen by updateCode; any other
		// code sends only the session id.
		if (!params.isEmpty()) {
			params.clear();
		}
		params.add(new BasicNameValuePair("ssId", ssid));
		switch(updateCode){
		case 0:params.add(new BasicNameValuePair("nickName", nickname.getText().toString()));
		break;
		case 1:params.add(new BasicNameValuePair("role", role.getText().toString()));
		break;
		case 2:params.add(new BasicNameValuePair("birthday", birthdayText.getText().toString()));
		break;
		case 3:params.add(new BasicNameValuePair("signatureName", sign.getText().toString()));
		break;
		case 4:params.add(new BasicNameValuePair("height", heightText.getText().toString()));
		break;
		}
		
		if (NetworkUitl.is_Network_Available(getApplicationContext())) {
			// The tag 3 passed here comes back as msg.arg1 and selects the profile-field branch in
			// the handler.
			GetDataTask updateRequest = new GetDataTask("https://www.festival-host.example:8080/JIERIYUE/updateMemberSomething",
					handler, 3);
			updateRequest.setParams(params, true);
			requestCode = 3;
			updateRequest.execute();
		} else {
			showToast("未能连接到服务器，请检查网络");
		}		
	}
	private void updateHeadRequest(){
		if (!params.isEmpty()) {
			params.clear();
		}
		params.add(new BasicNameValuePair("ssId", ssid));
		// Registers the path from the upload reply, so it must run only after headFileName has
		// been set by that reply.
		params.add(new BasicNameValuePair("pname", headFileName));	
		if (NetworkUitl.is_Network_Available(getApplicationContext())) {
			GetDataTask requestTask = new GetDataTask("https://www.festival-host.example:8080/JIERIYUE/updateHead",
					handler, 1);
			requestTask.setParams(params, true);
			requestCode = 1;
			requestTask.execute();
		} else {
			showToast("未能连接到服务器，请检查网络");
		}		
	}
	private void deleteHeadRequest(){
		if (!params.isEmpty()) {
			params.clear();
		}
		params.add(new BasicNameValuePair("ssId", ssid));
		// For slot 1 only "ssId" is sent; other slots also send the slot's file name as "pname".
		if(headPosition!=1)
		  params.add(new BasicNameValuePair("pname", imageURLs.get(headPosition-1)));	
		if (NetworkUitl.is_Network_Available(getApplicationContext())) {
			GetDataTask requestTask = new GetDataTask("https://www.festival-host.example:8080/JIERIYUE/deleteHead",
					handler, 2);
			requestTask.setParams(params, true);
			requestCode = 2;
			requestTask.execute();
		} else {
			showToast("未能连接到服务器，请检查网络");
		}		
	}
	
	private void listToStringArray(ArrayList<String> list){
		// Each name gets the same server prefix used by initHead. On an empty list the array keeps
		// its previous contents.
		if(list.size()>0){
			imageStringArray = new String[list.size()];
			for(int i=0;i<list.size();i++){
				imageStringArray[i] = "https://www.festival-host.example:8080/publicfile/picture/head/"+list.get(i);
			}
		}
	}

	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// The picker's month is zero-based, hence the +1; parts are not zero-padded, so March
			// 5, 1990 is sent as "1990-3-5".
			birthdayText.setText(year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
			updateMemberFlag = 2;
			updateMemberInfo(2);
		}
	};
	private Dialog dateSetDialog;

	private Dialog createDateSetDialog() {
		String birthday = birthdayText.getText().toString();
		// A birthday that is empty or not digits-dash-digits-dash-digits falls back to 1990-01-01.
		// For example, "1992-7-15" opens the picker at year 1992, month index 6, day 15.
		String [] dates = (birthday.matches("\\d+-\\d+-\\d+") ? birthday : "1990-01-01").split("-");//生日为空或不是年-月-日时，从注册时的默认日期选起
		return new DatePickerDialog(this, dateSetListener, Integer.parseInt(dates[0]), Integer.parseInt(dates[1])-1, Integer.parseInt(dates[2]));
	}
	
	private void hideSoftInputView(EditText editText) {
		// Sets the window flag that inverts how the window interacts with the input method; this
		// is called when the text dialog is cancelled.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}
	private Dialog createEditorDialog(){
		View dialogView = LayoutInflater.from(this).inflate(R.layout.edit_dialog_layout,null);
		TextView leftBtn = (TextView) dialogView.findViewById(R.id.left_btn);
		TextView rightBtn = (TextView) dialogView.findViewById(R.id.right_btn);
		// Assigns the titleText and messages fields as a side effect; onClick relies on both.
		titleText = (TextView) dialogView.findViewById(R.id.title_text);
        messages = (EditText) dialogView.findViewById(R.id.message);
        LinearLayout leftLayout = (LinearLayout) dialogView.findViewById(R.id.left_layout);
        LinearLayout rightLayout = (LinearLayout) dialogView.findViewById(R.id.right_layout);
        Dialog editorDialog = new Dialog(this, R.style.MyEditorDialog);
		editorDialog.setContentView(dialogView);
		// The cancel and confirm layouts reach the activity's onClick by id (left_layout and
		// right_layout), not through listeners of their own.
		leftLayout.setOnClickListener(this);
		rightLayout.setOnClickListener(this);
		leftBtn.setText(R.string.dialog_no);
		rightBtn.setText(R.string.dialog_yes);
		return editorDialog;		
	}
	private Dialog createHeightEditorDialog(){
		View dialogView = LayoutInflater.from(this).inflate(R.layout.height_choise_dialog,null);
		// Assigns the heightView field, which onClick reads both when the dialog opens and when a
		// height is confirmed; the items come from TimeUtil.getHeightList.
		heightView  = (HeightWheelView) dialogView.findViewById(R.id.wheel_height);
		heightView.setOffset(1);
		heightView.setItems(TimeUtil.getHeightList());
		LinearLayout sureLayout = (LinearLayout) dialogView.findViewById(R.id.sure_layout);
		Dialog editorDialog = new Dialog(this, R.style.MyDialog);
		editorDialog.setContentView(dialogView);
		// The confirm layout is handled by the activity's onClick under sure_layout.
		sureLayout.setOnClickListener(this);
		return editorDialog;
	}
}
