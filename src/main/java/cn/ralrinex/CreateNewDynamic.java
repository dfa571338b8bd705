/*
 * Lets the user compose a post with text and emoji, up to six images from the gallery or camera, a
 * topic picked from a locally stored list, and an optional address. Publishing checks that the
 * text and topic are filled in. With no images it sends the post at once; otherwise it first
 * uploads each compressed image. The shared handler counts upload replies and collects the
 * returned ids in pid. Once every upload has answered, it sends the post with that id list, and on
 * success hands the topic back to the caller. The requestCode field tells the handler which phase
 * a server reply belongs to.
 */
package cn.ralrinex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralrinex.base.BaseActivity;
import cn.ralrinex.dao.DynamicDao;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.ABImageUtil;
import cn.ralrinex.tool.BaseTools;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.CleanCacheTool;
import cn.ralrinex.tool.DialogHandler;
import cn.ralrinex.tool.ImageHelper;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.tool.SharedPreferencesHelper;
import cn.ralrinex.tool.StringHelper;
import cn.ralrinex.view.FlowLayout;
import cn.ralrinex.view.LoadingDialogWithWord;
import cn.jpush.android.api.JPushInterface;

import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateNewDynamic extends BaseActivity implements
			EmojiconGridFragment.OnEmojiconClickedListener,
			EmojiconsFragment.OnEmojiconBackspaceClickedListener,OnClickListener{

	/**
	 * Used only as the log tag.
	 */
	private static String TAG = CreateNewDynamic.class.getSimpleName(); 
	
	private TextView back,right_text,title;					//顶部栏控件
	private EditText mEditEmojicon; 						//编辑文本输入框
	private ImageView emojiIcon,addPicBtn;					//表情，添加照片按钮
	private FrameLayout emosLayout;							//表情容器
	private LoadingDialogWithWord loadingDialog;
	private FlowLayout picListLayout;						//图片列表容器
	private RelativeLayout themeLayout;						//选择主题布局
	private TextView themeTextView;							//主题标题
	private TextView wordNum;								//用户输入的字数：小于等于140字
	private Dialog themeDialog;								//选择主题对话框
	private RelativeLayout locationLayout;					//显示地理位置布局
	private TextView locationText;							//地理位置文本
	private Dialog dialog;									//退出编辑状态提示对话框
	private Handler handler;								//回调函数
	/**
	 * Both lists hold image file paths in the order they were added; imagePaths drives uploading
	 * and previews, and imageTagCount turns a tapped thumbnail's path into its position.
	 */
	private ArrayList<String> imagePaths,imageTagCount; 	//用户选择照片的URL地址列表
	/**
	 * imageStringArray is rebuilt from imagePaths by listToStringArray; the order of items and
	 * deleteitems matches the which cases in showDialogs and showDeleteDialogs.
	 */
	private String[] imageStringArray,						//用于确定点击哪张照片
					 items	=	{"选择本地图片","拍照"},		//选择上传照片的方式
					 deleteitems = {"预览","删除"};			//创建删除照片对话框
	/**
	 * requestCode is 0 while image uploads are pending and 1 once the post request is sent;
	 * pictureCount always equals the number of thumbnails shown and never passes 6, because the
	 * add button hides at 6.
	 */
	private int requestCode = 0,							//用于处理网络请求回调函数
			    pictureCount = 0,							//照片总数
			    uploadPictureCount = 0,						//上传完成数量
			    screenW = 0,								//屏幕宽度
			    imageWidth = 0;								//宽度
	private DynamicDao dynamicDao;							//获取主题数据
	private Bundle bundle;									//接收上个页面传过来的值
	/**
	 * Holds the compressed bitmaps made in CompressedImage; uploads are written from these, not
	 * from the original files.
	 */
	private HashMap<String,Bitmap> imagebitmaps;			//以字典映射键值对的形式保存上传图片内容：键---路径，值---文件
	private ArrayList<BasicNameValuePair> params;			//请求参数列表
	private GetDataTask requestTask;							//请求对象
	/**
	 * Replaced with a fresh array at the start of each upload round, so a retried publish does not
	 * carry old ids.
	 */
	private JSONArray pid;									//保存上传图片返回的id
	/**
	 * Set to 1 on any text change and never reset, so even clearing the text still leads to the
	 * exit confirmation.
	 */
	private int editflag = 0;								//判断编辑框中是否输入内容
	/**
	 * A timestamp is prepended before each capture; onActivityResult rebuilds the photo path from
	 * this same value.
	 */
	private String shotName = IMAGE_FILE_NAME;				//这次拍照的文件名，每次拍照一个新文件
	
	//获取相机拍摄照片的名字
	private static final String IMAGE_FILE_NAME = "festivalimage.jpg"; 
	
	/**
	 * These codes tell camera results from gallery results; the address picker uses the literal 6.
	 */
	private static final int CAMERA_REQUEST_CODE = 1,				  //启动摄像机请求的返回码
							 IMAGE_REQUEST_CODE = 4;	  			  //选择本地图片
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the JPushInterface.onPause call in onPause.
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires a window feature to be requested before any content is set, so this
		// must stay ahead of setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);		    
	    // ADJUST_RESIZE shrinks the layout when the keyboard opens, and STATE_HIDDEN keeps the
	    // keyboard closed on entry.
	    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.new_tiezi_page);
		// The caller must supply a "type" string; initData shows it as the starting topic.
		bundle	= 	this.getIntent().getExtras();
		// The order matters: views must be found before initData wires them, and the handler must
		// exist before any upload or post request is made.
		initView();
		initHandler();
		initData();
	}

	@Override
	public void startActivity(Intent intent) {
		// Applies the slide-in animation to every startActivity call made from this activity.
		super.startActivity(intent);
		overridePendingTransition(R.anim.base_slide_right_in,
				R.anim.base_slide_remain);
	}

	@Override
	protected void initView() {
		title		=	(TextView)findViewById(R.id.title);
		back        =	(TextView)findViewById(R.id.back);
		right_text	=	(TextView)findViewById(R.id.right_text);
		mEditEmojicon	= (EditText) findViewById(R.id.editEmojicon);
		emosLayout		= (FrameLayout)findViewById(R.id.emojicons_layout);
		emojiIcon	=	(ImageView)findViewById(R.id.emoji_icon);
		picListLayout	=	(FlowLayout)findViewById(R.id.dynamic_pic_list);
		addPicBtn		=	(ImageView)findViewById(R.id.add_pic_btn);
		themeLayout		=	(RelativeLayout)findViewById(R.id.theme_layout);
		themeTextView   =	(TextView)findViewById(R.id.theme_text);
		wordNum			=	(TextView)findViewById(R.id.word_num);
		locationLayout	=	(RelativeLayout)findViewById(R.id.location_layout);
		locationText	=	(TextView)findViewById(R.id.location_text);
		// Passes this activity as the click listener, so the dialog's left_layout and right_layout
		// buttons arrive in onClick.
		dialog			=	DialogHandler.createDialog(this, R.string.editor_exit_tips, 0, 0, this);
	}

	@Override
	protected void initData() {
		right_text.setVisibility(View.VISIBLE);
		imagePaths		=	new ArrayList<String>(); 
		imageTagCount	=	new ArrayList<String>();
		params = new ArrayList<BasicNameValuePair>();
		imagebitmaps	=	new HashMap<String,Bitmap>();
		dynamicDao	=	new DynamicDao(this);
		// dynamicDao must be created first, because the dialog reads the stored topic list while
		// it is built.
		themeDialog	=	createChoiceThemeDialog();
		locationText.setText("");
		pid		=	new JSONArray();
		
		title.setText("发帖子");
		right_text.setText("发布");
		themeTextView.setText(bundle.getString("type"));		
		back.setOnClickListener(this);
		right_text.setOnClickListener(this);
		emojiIcon.setOnClickListener(this);
		mEditEmojicon.setOnClickListener(this);
		addPicBtn.setOnClickListener(this);
		themeLayout.setOnClickListener(this);
		locationLayout.setOnClickListener(this);
		mEditEmojicon.addTextChangedListener(watcher);
		
		// The dialog cannot be cancelled by the user; only the handler or a failed network check
		// closes it.
		loadingDialog = DialogHandler.createLoadingDialog(this, "正在发送0%...");
		loadingDialog.setCancelable(false);
		//获取屏幕分辨率
		screenW		=	BaseTools.getWindowsWidth(this);	
		//确定图像显示宽度
		imageWidth	=	(screenW-200)/3;
		FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(imageWidth,imageWidth);
		
		// The add button gets the same square size as the image thumbnails.
		addPicBtn.setLayoutParams(lp);
	}

	//点击Back按钮监听事件
	@Override
	public void onBackPressed() {
		// Leaves directly only when nothing was ever typed and no image is attached; otherwise it
		// asks for confirmation first.
		if(editflag==0&&pictureCount==0){
			super.onBackPressed();
			overridePendingTransition(0, R.anim.base_slide_right_out);
		}else{
			dialog.show();
		}
	}

	//表情操作
	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		EmojiconsFragment.input(mEditEmojicon, emojicon);
	}
	@Override
	public void onEmojiconBackspaceClicked(View v) {
		EmojiconsFragment.backspace(mEditEmojicon);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.onBackPressed();
			break;
		case R.id.emoji_icon:
			// Toggles both the emoji panel and the icon: when the panel shows, the keyboard icon
			// is shown and the keyboard is hidden; when the panel closes, the keyboard is toggled
			// back.
			switch (emosLayout.getVisibility()) {
			case View.VISIBLE:
				emosLayout.setVisibility(View.GONE);
				emojiIcon.setImageResource(R.drawable.emoji);
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
				break;
			case View.GONE:
				emojiIcon.setImageResource(R.drawable.keyboard);
				emosLayout.setVisibility(View.VISIBLE);
				hideSoftInputView();
				break;
			
			}
			break;
		case R.id.editEmojicon:
			// Tapping the text field closes the emoji panel so that the panel and keyboard do not
			// show together.
			if(emosLayout.getVisibility()==View.VISIBLE){			
				emosLayout.setVisibility(View.GONE);
				emojiIcon.setImageResource(R.drawable.emoji);
			}
			break;
		case R.id.right_text:
			//内容和话题类型检查
			if(mEditEmojicon.getText().toString().trim().equals("")){
				showToast("嘿，宝贝，你还没填写内容，别急！");
				break;
			}
			if(themeTextView.getText().toString().trim().equals("")){
				showToast("选择话题类型");
				break;
			}
			loadingDialog.show();
			// Without images the post is sent now; otherwise the handler calls releaseAction after
			// the last successful upload reply.
			if(pictureCount==0){
				releaseAction();
				break;
			}
			uploadImageFile();
			break;
		// The exit dialog's left button keeps editing, and its right button discards the draft and
		// closes.
		case R.id.left_layout:
			dialog.cancel();
			break;
		case R.id.right_layout:
			dialog.cancel();
			finish();	
			break;
		case R.id.add_pic_btn:
			showDialogs();
			break;
		case R.id.theme_layout:
			themeDialog.show();
			break;
		case R.id.location_layout:
			// The result code 6 matches the onActivityResult case that reads "address".
			CallBackAction.callSetResultNoBundleActivity(this, CustomAddressActivity.class, 6);
			break;
		}
	}

	private TextWatcher watcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Wcount is the number of characters left out of 140, e.g. 137 typed gives 3; the
			// toast fires only when it is exactly 0.
			int Wcount	=	140-s.length();
			if(Wcount==0){
				showToast("抱歉，只能输入140字！");
			}
			wordNum.setText("可输入："+Wcount+"字");				
			editflag	=	1;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	//实现Back键监听事件，如果表情面板显示，Back键隐藏表情面板，否则执行返回操作
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// A Back press first closes the emoji panel, and a later one goes through the
		// onBackPressed exit check; the event is consumed either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(emosLayout.getVisibility()==View.VISIBLE){
				emosLayout.setVisibility(View.GONE);
			}else{
				onBackPressed();
			}
			flag	=	true;
		}else{
			flag	=	super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	//初始化网络信息传递句柄
	private void initHandler() {
		// Bound to the main looper so that request and upload callbacks update views on the UI
		// thread; what 200 carries the reply string, 404 means failure, and UPLOAD_PROGRESS
		// carries an Integer percentage.
		handler = new Handler(this.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case 200://网络请求访问，得到返回的结果字符串
						JSONObject jsonObject = new JSONObject((String) msg.obj);//获取JSON数据对象
						// A reply with what 200 is read by phase: upload replies while requestCode
						// is 0, and the post reply once it is 1.
						switch (requestCode) {
						case 0://上传图片文件
							// Each successful upload adds its id; when the count reaches
							// pictureCount the post is sent, e.g. with 3 images the third success
							// triggers it. A failed upload closes the dialog, so the count never
							// reaches the total and the post is not sent.
							if (jsonObject.getInt("code") == 200) {
								pid.put(jsonObject.getInt("pid"));
								uploadPictureCount++;
								if(uploadPictureCount==pictureCount){
									releaseAction();
								}										
							} else {		
								loadingDialog.cancel();
								showToast("网络繁忙，错误代码："+jsonObject.getInt("code"));									
							}
							break;
						case 1: //请求创建动态信息
							// On success the topic text is returned under "themeContent" with
							// result code 1 before closing.
							if (jsonObject.getInt("code") == 200) {
								loadingDialog.cancel();
								Bundle dataBundle	=	new Bundle();
								dataBundle.putString("themeContent", themeTextView.getText().toString());
								Intent intents = new Intent(CreateNewDynamic.this, DynamicListActivity.class);
								intents.putExtras(dataBundle);
								setResult(1, intents);
								finish();
								
							} else {
								loadingDialog.cancel();
								showToast("网络繁忙,请重新发送，错误代码："+jsonObject.getInt("code"));									
							}
							break;
						default:
							break;
						}								
						break;
					case 404:
						loadingDialog.cancel();
						showToast("网络繁忙");
						break;
					case ImageHelper.UPLOAD_PROGRESS:	//显示上传百分比
						// During uploads the text shows done/total and a percentage, e.g.
						// (1/3)45%. Once every upload is done it shows a completion form, and with
						// no images it shows only the percentage.
						if(pictureCount>0){
							if(uploadPictureCount<pictureCount){
								loadingDialog.setText("正在发送("+uploadPictureCount+"/"+pictureCount+")"+(Integer)msg.obj+"%...");
							}else{
								loadingDialog.setText("完成发送"+(Integer)msg.obj+"%...");
							}
						}else{
							loadingDialog.setText("正在发送"+(Integer)msg.obj+"%...");
						}					
						break;
					default:
						break;							
					}								
				} catch (JSONException e) {
					loadingDialog.cancel();
					showToast("网络繁忙");
				}
			}
		};
	}
	
	//创建对话框
	private void showDialogs(){
		new AlertDialog.Builder(this)
			.setItems(items, new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0://选择本地图片					
							Bundle bundle = new Bundle();
							// Passes the current image count as "num" to the picker.
							bundle.putInt("num", pictureCount);
							CallBackAction.callSetResultActivity(CreateNewDynamic.this, PhotoSelectorActivity.class, bundle, IMAGE_REQUEST_CODE);//图片选择器
							break;
						case 1: //拍照
							Intent	intentFromCapture	=	new Intent(MediaStore.ACTION_IMAGE_CAPTURE); //"android.media.action.IMAGE_CAPTURE"
							// 判断存储卡是否可以用，可用进行存储
							if (CleanCacheTool.hasSdcard()) {
								// Every capture gets its own file name, so a new photo never
								// overwrites an earlier one.
								shotName = System.currentTimeMillis() + IMAGE_FILE_NAME;
								intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),shotName)));
							}else{
								showToast("未找到存储卡，无法调用相机拍照");
							}
							// The camera still starts when no card is found, but without
							// EXTRA_OUTPUT; onActivityResult then shows a toast instead of adding
							// an image.
							startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
							 break;
					}
				}
		  }).show();
		}
	
	private void showDeleteDialogs(final String num){
		// The position is looked up once when the dialog opens; imageTagCount is kept in the same
		// order as the thumbnails.
		final	int	index	=	imageTagCount.indexOf(num);
		
		new AlertDialog.Builder(this)
			.setItems(deleteitems, new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0://预览
							ImageHelper.imageBrowser(CreateNewDynamic.this, index, imageStringArray,1);
							break;
						case 1: //删除														
							LogHelper.e(TAG, "delete----index2-------"+index);
							// The thumbnail is removed by position, then its path is removed by
							// value from all three collections, and the preview array is rebuilt.
							picListLayout.removeViewAt(index);	
							pictureCount--;
							imageTagCount.remove(num);
							imagePaths.remove(num);
							imagebitmaps.remove(num);
							listToStringArray(imagePaths);
							if(pictureCount<6){
								addPicBtn.setVisibility(View.VISIBLE);
							}
							break;
					}
				}
		  }).show();
		}	
	
	//将列表变成数组
	private void listToStringArray(ArrayList<String> list){
		// An empty list leaves the previous array in place.
		if(list.size()>0){
			imageStringArray	=	new String[list.size()];
			for(int i=0;i<list.size();i++){
				imageStringArray[i]	=	list.get(i);
			}
		}
	}
	
	//处理拍照、选择图片和选择地址的返回结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Every result except a cancel is handled, and each branch records the path before
		// CompressedImage builds the thumbnail.
		if (resultCode != RESULT_CANCELED) {
			String fileName;
			switch (requestCode) {
			case CAMERA_REQUEST_CODE:// 拍照
				// 判断存储卡是否可以用，可用进行存储
				if (CleanCacheTool.hasSdcard()) {
					// The path must match the EXTRA_OUTPUT file given when the camera started, so
					// it is rebuilt from shotName.
					File tempFile = new File(Environment.getExternalStorageDirectory(), shotName);
					fileName 	 =  tempFile.getAbsolutePath();
					imagePaths.add(fileName);
					LogHelper.e(TAG, "takePhoto----"+tempFile.getAbsolutePath());
					listToStringArray(imagePaths);
					CompressedImage(fileName);
				}else{
					showToast("未找到存储卡，无法存储照片！");
				}
				break;
			case IMAGE_REQUEST_CODE://选择本地图片
				Bundle ba 	= null;
		        if(data!=null){   
		        	ba = data.getExtras();  
		        	if(ba!=null){
		        		List<PhotoModel> listtemps = (List<PhotoModel>) ba.getSerializable("photos");
		        		// This return also skips the super.onActivityResult call at the end.
		        		if(listtemps==null||listtemps.isEmpty()){//未选择图片则不做处理
		        			return;
		        		}
		        		// Each picked photo goes through the same steps as a camera photo.
		        		for(PhotoModel model :listtemps){
		        			fileName	=	model.getOriginalPath();
		        			imagePaths.add(fileName);
							listToStringArray(imagePaths);
							CompressedImage(fileName);
		        		}
		        	}   
		        } 
				break;
			case 6:
				  Bundle bundle	=	data.getExtras();
				  locationText.setText(bundle.getString("address"));
				  break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//图像压缩，并且添加
	private void CompressedImage(final String filePath) {
		// The bitmap made here is shown as the thumbnail and later saved to a temp file for
		// upload.
		Bitmap bitmap	=	ABImageUtil.getCompressedImage(filePath, 400, 800, 600);
		
		View view = LayoutInflater.from(this).inflate(
		  R.layout.new_tiezi_image_item, null);
		final	ImageView imageView = (ImageView) view
				.findViewById(R.id.pic_item);
		LinearLayout.LayoutParams lp	=	new LinearLayout.LayoutParams(imageWidth, imageWidth);
		imageView.setScaleType(ScaleType.CENTER_CROP);
		imageView.setLayoutParams(lp);
		imageView.setImageBitmap(bitmap);
		imageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tag is the file path, which is the key shared by imageTagCount, imagePaths
				// and imagebitmaps.
				showDeleteDialogs(imageView.getTag().toString());
				LogHelper.e(TAG, "tag------------"+imageView.getTag().toString());
			}
		});
		// Inserting at childCount-1 places the new thumbnail before the layout's current last
		// child, keeping that child at the end.
		int index = picListLayout.getChildCount();
		imageView.setTag(filePath);
		picListLayout.addView(view, index - 1);
		pictureCount++; 
		imagebitmaps.put(filePath, bitmap);
		imageTagCount.add(filePath);
		// The sixth image hides the add button; showDeleteDialogs shows it again after a deletion.
		if (pictureCount == 6) {
			addPicBtn.setVisibility(View.GONE);
		}
	}
		
	private void releaseAction(){
		// Cleared first so that a retry after a failure does not repeat the fields.
		params.clear();
		params.add(new BasicNameValuePair("ssId",getSharePrefrenceSettingString("ssId")));
		params.add(new BasicNameValuePair("content",mEditEmojicon.getText().toString()));
		params.add(new BasicNameValuePair("category",themeTextView.getText().toString().trim()));
		params.add(new BasicNameValuePair("signatureLocation",locationText.getText().toString()));
		params.add(new BasicNameValuePair("locationX",getSharePrefrenceSettingString("location_X")));
		params.add(new BasicNameValuePair("locationY",getSharePrefrenceSettingString("location_Y")));
		// pidList is the JSON array text of the upload ids, "[]" when there are no images.
		params.add(new BasicNameValuePair("pidList",pid.toString()));
		LogHelper.e(TAG, params.toString());
		if (NetworkUitl.is_Network_Available(this)) {
			// Setting requestCode just after execute still works: the reply is delivered through
			// the main-thread handler, which can only run after this method returns.
			requestTask = new GetDataTask("https://www.app-server.example:8080/JIERIYUE/releaseActivity", handler);
			requestTask.setParams(params, true);
			requestTask.execute();
			requestCode = 1;
		} else {
			loadingDialog.cancel();
			showToast("未能连接到服务器，请检查网络");
		}
	}
	
	private void uploadImageFile(){
		// Resets the phase, the counter and the ids so that a second publish starts fresh.
		requestCode = 0;
		uploadPictureCount = 0;
		pid = new JSONArray();
		if (NetworkUitl.is_Network_Available(this)) {
			// Each bitmap is saved as temp plus its index, then uploaded; pid entries are added in
			// the order the replies reach the handler.
			for(int i=0;i<imagePaths.size();i++){
				ImageHelper.uploadImageFile(this, handler,
				  ImageHelper.saveBitmapToFile(imagebitmaps.get(imagePaths.get(i)), "temp"+i+".jpg"));
				}
		} else {
			loadingDialog.cancel();
			showToast("未能连接到服务器，请检查网络");
		}
	}

	private void hideSoftInputView() {
		InputMethodManager manager = ((InputMethodManager) this
				.getSystemService(Activity.INPUT_METHOD_SERVICE));
		if (this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			// The window token comes from the focused view, so the keyboard is hidden only when
			// something holds focus.
			if (getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	private void setThemeText(String theme){
		themeTextView.setText(theme);
		// Choosing a topic also closes the topic dialog.
		themeDialog.cancel();
	}
	
	//创建主题类型对话框
	@TargetApi(Build.VERSION_CODES.FROYO)
	private Dialog createChoiceThemeDialog(){
		View layout = LayoutInflater.from(this).inflate(
				R.layout.custom_theme_dialog, null);		
		// The list area is five sixths of the screen height, e.g. 1920 px gives 320 × 5 = 1600 px.
		int averHeight	=	BaseTools.getWindowsHeight(this)/6;
		int listLayoutHeight	=	averHeight*5;
		FrameLayout.LayoutParams fl	=	new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, listLayoutHeight);
		LinearLayout themeListLayout	=	(LinearLayout)layout.findViewById(R.id.theme_list_layout);
		themeListLayout.setLayoutParams(fl);
		String jsons	=	dynamicDao.getDynamicType();
		// The DAO's "0" means no stored topics, and the dialog is then built with an empty list.
		if(!jsons.equals("0")){
			// Each array element is an object whose "content" string becomes a topic button; an
			// element that fails to parse is skipped without adding a row.
			JSONArray dynamicTypeArray	=	StringHelper.jsonResult(jsons,"jsons");
			int len = dynamicTypeArray.length();
			for(int i=0;i<len;i++){
				View view = LayoutInflater.from(this).inflate(
						  R.layout.theme_item, null);
				final	TextView themeText   =	(TextView)view.findViewById(R.id.theme_text_btn);
				try {
					themeText.setText(dynamicTypeArray.getJSONObject(i).getString("content"));
					themeText.setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View v) {
							setThemeText(themeText.getText().toString());
						}
					});
					themeListLayout.addView(view);
				} catch (JSONException e) {
				}
			}
		}
		Dialog editorDialog = new Dialog(this, R.style.MyDialog);							
		editorDialog.setContentView(layout);
		return editorDialog;
	}
	private String getSharePrefrenceSettingString(String key) {
		// Reads a private-mode preference string by key; it supplies ssId and
		// location_X/location_Y for the post.
		String setting = SharedPreferencesHelper.getString(CreateNewDynamic.this, Context.MODE_PRIVATE, key);
		return setting;
	}
}
