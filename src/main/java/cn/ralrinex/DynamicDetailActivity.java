/*
 * Shows the detail screen for one post. It first fills the screen from the intent's extras (text,
 * author, images and the avatars of users who praised it), then loads the paged comments from the
 * server. Commenting, replying, praising, collecting, deleting and reporting each refill the
 * shared param list and start a GetDataTask. Every task reports to one main-thread Handler, which
 * uses the message's what and arg1 to pick the branch that updates the views. Flags such as lpage,
 * totalpage, ismUp, pid, isDelete and commentNum are shared by the click listeners, the refresh
 * listener and the handler, so each must be set before its request starts. On leaving, the praise
 * and comment changes go back to the caller as a result with code 9.
 */
package cn.ralrinex;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ralrinex.base.SwipeBackActivity;
import cn.ralrinex.fragment.MyCollectionFragment;
import cn.ralrinex.fragment.MyDynamicFragment;
import cn.ralrinex.io.rong.RongController;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.BaseTools;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.DialogHandler;
import cn.ralrinex.tool.ImageHelper;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.tool.Options;
import cn.ralrinex.tool.ShareTools;
import cn.ralrinex.tool.StringHelper;
import cn.ralrinex.tool.TimeUtil;
import cn.ralrinex.tool.ToastHandler;
import cn.ralrinex.view.LoadingDialogWithWord;
import cn.ralrinex.view.MorePopWindow;
import cn.ralrinex.view.RoundImageView;
import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own views and for the MorePopWindow items, because it passes
 * itself into that window. onClick therefore also receives the collection, jubao and
 * delete_dynamic ids. The emoji callbacks edit mEditEmojicon.
 */
public class DynamicDetailActivity extends SwipeBackActivity implements
		EmojiconGridFragment.OnEmojiconClickedListener,
		EmojiconsFragment.OnEmojiconBackspaceClickedListener,OnClickListener{
	/**
	 * Log tag used by the LogHelper calls below.
	 */
	private static final String TAG = DynamicDetailActivity.class.getSimpleName();
	private TextView title,back,identify,locationAddress,actionTime,praiseNum,sendCommentBtn;
	private EmojiconTextView content;
	private RoundImageView headImg;
	/**
	 * One list shared by every request builder. Each builder clears it and refills it, so it only
	 * ever holds the parameters of the most recently built request.
	 */
	private ArrayList<BasicNameValuePair> param;
	private PullToRefreshScrollView mPullToRefreshScrollView;
	private Dialog dialog;
	private Handler handler;
	/**
	 * Post id read from the "aid" extra. It is sent as "id" when loading details, posting comments
	 * and praising.
	 */
	private String aid;
	private ImageView emojiIcon;
	private RelativeLayout zanLayout;
	private ImageView imageView1,imageView2,imageView3,imageView4,imageView5,imageView6,right_img,praiseImage;
	/**
	 * ispraise and praiseFlag are TextViews whose text is read back as state. ispraise is "1" when
	 * the current user has praised the post and "0" otherwise. praiseFlag holds the index of the
	 * user's own avatar in zanheadList.
	 */
	private TextView ispraise,praiseFlag,nullTips,nickname;
	private EditText mEditEmojicon;
	private LinearLayout zanheadList,commentList,noCommemtLayout;
	private LoadingDialogWithWord loadingDialog,cancelCollectionloadingDialog;
	private MorePopWindow morePopWindow;
	private View Nullview;
	private RelativeLayout shareLayout,chatLayout,praiseLayout;
	protected DisplayImageOptions options;
	private FrameLayout emosLayout;
	//当前分页
	private int lpage = 1,FirstPraise = 1,totalpage = 1,screenWidth=0,imageWidth=0,selfComment = 0,
			commentNum = 0,requestCode = 0,isPraise = 0;
	private Bundle bundle;
	/**
	 * ismUp is true when the current detail request comes from a pull-up. The new comment page is
	 * then appended rather than replacing the list. isMycollection comes from the extras and
	 * chooses between the cancel-collection and add-collection requests.
	 */
	private boolean ismUp = false,isMycollection;
	protected ImageLoader imageLoader = ImageLoader.getInstance(); 
	/**
	 * pid is the value sent as "pid" with a new comment. "0" means a plain comment; a reply button
	 * sets it to the replied comment's "id". picURL holds the first image's file name and is used
	 * when sharing. id is the post author's id.
	 */
	private String pid = "0",picURL = "",id;
	/**
	 * Both posting and deleting a comment report back with request code 2. This flag tells that
	 * handler branch which one finished.
	 */
	private boolean isDelete = false;
	 
	 /**
	  * requestWindowFeature must come before super.onCreate and setContentView, because Android
	  * rejects window features once content is set. The praiseCount extra is a String and is
	  * parsed to an int, so a missing or non-numeric value throws here. initView must run first,
	  * because initData touches the views and ends by starting a request that needs the handler
	  * from initHandler.
	  */
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        //去掉标题  
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        super.onCreate(savedInstanceState);
	        // ADJUST_RESIZE lets the window shrink so the comment bar stays above the keyboard.
	        // STATE_HIDDEN keeps the keyboard closed when the screen opens.
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
	        		| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	        setContentView(R.layout.dynamic_detail_page);
	        bundle = getIntent().getExtras();
	        FirstPraise = Integer.parseInt(bundle.getString("praiseCount"));
	        commentNum = bundle.getInt("commentCount");
	        initView();
	        initHandler();
	        initData();
	    }
	 
	 /**
	  * Every activity started from this screen through startActivity slides in from the right.
	  */
	 public void startActivity(Intent intent){
		 super.startActivity(intent);
		 overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_remain);
	    }
	 
	 @Override
	 protected void onResume() {
		 super.onResume();
		 JPushInterface.onResume(this);
	 }

	 @Override
	 protected void onPause() {
		 super.onPause();
		 JPushInterface.onPause(this);
	 }
	 
	 @Override
	protected void initView() {
		 headImg= (RoundImageView) findViewById(R.id.headimg);
		 
		 title = (TextView) findViewById(R.id.title);
		 back = (TextView) findViewById(R.id.back);
		 identify= (TextView) findViewById(R.id.identify);
		 locationAddress = (TextView) findViewById(R.id.location_address);
		 actionTime= (TextView) findViewById(R.id.action_time);
		 praiseNum = (TextView) findViewById(R.id.praise_num);
		 sendCommentBtn = (TextView) findViewById(R.id.send_btn);
		 content = (EmojiconTextView) findViewById(R.id.text_content);
		 ispraise = (TextView) findViewById(R.id.isPraise);
		 praiseFlag = (TextView) findViewById(R.id.praise_flag);
		 nullTips = (TextView) findViewById(R.id.null_tips);
		 nickname = (TextView) findViewById(R.id.nickname);
		 
		 mEditEmojicon = (EditText) findViewById(R.id.editEmojicon);
		 
		 imageView1 = (ImageView) findViewById(R.id.image1_content);
		 imageView2 = (ImageView) findViewById(R.id.image2_content);
		 imageView3 = (ImageView) findViewById(R.id.image3_content);
		 imageView4 = (ImageView) findViewById(R.id.image4_content);
		 imageView5 = (ImageView) findViewById(R.id.image5_content);
		 imageView6 = (ImageView) findViewById(R.id.image6_content);
		 emojiIcon = (ImageView) findViewById(R.id.emoji_icon);
		 right_img = (ImageView) findViewById(R.id.right_image);
		 praiseImage = (ImageView) findViewById(R.id.praise_img);
		 
		 zanheadList = (LinearLayout) findViewById(R.id.zan_headimg);
		 commentList = (LinearLayout) findViewById(R.id.comment_List_layout);
		 noCommemtLayout = (LinearLayout) findViewById(R.id.no_commemt_view);
		 zanLayout = (RelativeLayout) findViewById(R.id.zan_head_layout);
		 Nullview = findViewById(R.id.position_view);
		 shareLayout = (RelativeLayout) findViewById(R.id.share_layout);
		 chatLayout = (RelativeLayout) findViewById(R.id.chat_layout);
		 praiseLayout = (RelativeLayout) findViewById(R.id.praise_layout);
		 emosLayout = (FrameLayout) findViewById(R.id.emojicons_layout);
		 
		 mPullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.scroll_list);
	}

	/**
	 * Wires the listeners, builds the reused loading dialogs and sizes the image grid.
	 * initDetailView must run before getDataForRequest, because it fills aid, which the first
	 * request sends.
	 */
	@Override
	protected void initData() {
		right_img.setVisibility(View.VISIBLE);
		options = Options.getListOptions();
		title.setText("帖子详情");
		nickname.setText(bundle.getString("name"));
		back.setOnClickListener(this);
		right_img.setClickable(true);
		right_img.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
		chatLayout.setOnClickListener(this);
		praiseLayout.setOnClickListener(this);
		headImg.setOnClickListener(this);
		emojiIcon.setOnClickListener(this);
		sendCommentBtn.setOnClickListener(this);
		mEditEmojicon.setOnClickListener(this);
		param = new ArrayList<BasicNameValuePair>();
		// One dialog shared by sending comments, deleting comments and deleting the post.
		// showLoadingDialog only swaps its text.
		loadingDialog = DialogHandler.createLoadingDialog(this, "正在删除...");
		loadingDialog.setCancelable(false);
		cancelCollectionloadingDialog = DialogHandler.createLoadingDialog(this, "正在取消...");
		cancelCollectionloadingDialog.setCancelable(false);
		String selfId = getSharedPerefrenceString("id");
		isMycollection = bundle.getBoolean("isMycollection");
		// The popup's second argument is true only when the logged-in user's id equals the post
		// author's id.
		if(selfId.equals(bundle.get("id").toString()))
			morePopWindow = new MorePopWindow(DynamicDetailActivity.this,true,this,isMycollection);
		else
			morePopWindow = new MorePopWindow(DynamicDetailActivity.this,false,this,isMycollection);
		// Leaves 150 px of margin and splits the rest into three square cells. Example: a 1080 px
		// wide screen gives 930, so each image is 310 by 310.
		screenWidth = BaseTools.getWindowsWidth(this) - 150;
		imageWidth = screenWidth / 3;
		mPullToRefreshScrollView.getLoadingLayoutProxy().setPullLabel("下拉刷新");
		mPullToRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel("正在刷新，请稍候...");
		mPullToRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel("释放刷新");
		// BOTH enables pull-down, which reloads page 1, and pull-up, which loads the next page.
		// Both are handled in setPullToRefreshListener.
		mPullToRefreshScrollView.setMode(Mode.BOTH);
		setEditorOnfocuslistener();
		setPullToRefreshListener();
		initDetailView();
		// The first load replaces the comment list with page 1.
		ismUp = false;
		lpage = 1;
		getDataForRequest();
	}
	
	/**
	 * Focuses the editor and sets up the reply reset. Losing focus clears the text, restores the
	 * default hint and sets pid back to "0". Every clearFocus call in this class therefore also
	 * cancels a pending reply target.
	 */
	private void setEditorOnfocuslistener() {
		mEditEmojicon.setFocusable(true);
		mEditEmojicon.setFocusableInTouchMode(true);
		mEditEmojicon.requestFocus();
		mEditEmojicon.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Clearing focus on back triggers the reset above. Returning false lets the key go
				// on to onKeyDown.
				if(keyCode == KeyEvent.KEYCODE_BACK){
					mEditEmojicon.clearFocus();
				}
				return false;
			}
		});
		
		mEditEmojicon.setOnFocusChangeListener(new OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					mEditEmojicon.setText("");
					mEditEmojicon.setHint(R.string.newtiezi_enter_tips);
					pid = "0";
				}
			}
		});
	}
	
	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		// Inserts the chosen emoji into the comment editor at its cursor.
		EmojiconsFragment.input(mEditEmojicon, emojicon);
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		// Deletes backwards in the comment editor, as a keyboard backspace would.
		EmojiconsFragment.backspace(mEditEmojicon);
	}
	
	/**
	 * Sends the caller the changes made here. The target class comes from the "classId" extra: 0
	 * is DynamicListActivity, 1 is MyDynamicFragment and 2 is MyCollectionFragment. praiseChange
	 * compares the count on entry with the count shown now: 0 means unchanged, 1 means fewer and 2
	 * means more. Example: entered with 5 and now showing 6 gives 2. isSelf is true when at least
	 * one loaded comment is the user's own. The result code is 9.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = null;
		switch (bundle.getInt("classId")) {
		case 0:intent = new Intent(this, DynamicListActivity.class);break;
		case 1:intent = new Intent(this, MyDynamicFragment.class);break;
		case 2:intent = new Intent(this, MyCollectionFragment.class);break;
		}
		// praiseNum always holds digits because only integers are written to it, so this parse
		// matches the praise toggle's arithmetic.
		int currentNum = Integer.parseInt(praiseNum.getText().toString());
		Bundle data = new Bundle();
		data.putString("index", bundle.getString("index"));
		if(FirstPraise == currentNum)
			data.putInt("praiseChange", 0);
		else if(FirstPraise > currentNum)
			data.putInt("praiseChange", 1);
		else if(FirstPraise < currentNum)
			data.putInt("praiseChange", 2);
		if(selfComment < 1 )
			data.putBoolean("isSelf", false);
		else
			data.putBoolean("isSelf", true);
		data.putInt("commentCount", commentNum);
		data.putString("praiseCount", praiseNum.getText().toString());
		intent.putExtras(data);
		setResult(9,intent);
		
		super.onBackPressed();
		// Replaces the default exit with a slide-out to the right.
		overridePendingTransition(0, R.anim.base_slide_right_out);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		// Handles this screen's own buttons and also the popup items. For the popup items the
		// popup is dismissed after the action starts.
		switch (v.getId()) {
		case R.id.emoji_icon:
			// Switches between the emoji panel and the keyboard and swaps the icon to match.
			// Hiding the panel toggles the keyboard open; showing the panel closes the keyboard.
			switch (emosLayout.getVisibility()) {
			case View.VISIBLE:
				emosLayout.setVisibility(View.GONE);
				emojiIcon.setImageResource(R.drawable.emoji);
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
				break;
			case View.GONE:
				emojiIcon.setImageResource(R.drawable.keyboard);
				emosLayout.setVisibility(View.VISIBLE);
				hideSoftInputView();
				break;
			}
			break;
		case R.id.editEmojicon:
			// Tapping the editor while the emoji panel is open closes the panel so the keyboard
			// can take its place.
			if(emosLayout.getVisibility() == View.VISIBLE){
				emosLayout.setVisibility(View.GONE);
				emojiIcon.setImageResource(R.drawable.emoji);
			}
			break;
		case R.id.send_btn:
			// Text made only of whitespace counts as empty and just shows a toast.
			if(mEditEmojicon.getText().toString().trim().equals(""))
				showToast("亲！写好内容再评论噢！");
			else{
				showLoadingDialog("正在发送...");
				// requestComment reads the editor text while building its parameters. Only after
				// that can the text be cleared on the next line.
				requestComment(0,null);
				mEditEmojicon.setText("");
				emosLayout.setVisibility(View.GONE);
				hideSoftInputView();
			}
			break;
		case R.id.share_layout:
			// The shared text contains the post content, and the image link uses picURL, the first
			// image's file name, which is empty when the post has no images.
			ShareTools.showShareView(this, "这个帖子不错 -" + content.getText().toString() + "- 节日不再孤单",
					"http://www.home.example", "https://www.server.example:8080/publicfile/picture/activity/" + picURL);
			break;
		case R.id.chat_layout:
			// Opens a private chat with the post author, using the author id and the shown
			// nickname.
			RongController.callPrivateChat(this, id, nickname.getText().toString());
			break;
		case R.id.collection:
			collectionRequest();
			morePopWindow.dismiss();
			break;
		case R.id.jubao:
			Bundle bundles = new Bundle();
			bundles.putString("aid",aid);
			// Opens the report screen with the post id.
			CallBackAction.callActivity(this, ReportActivity.class,bundles);
			morePopWindow.dismiss();
			break;
		case R.id.delete_dynamic:
			deleteActivityRequest();
			morePopWindow.dismiss();
			break;
		case R.id.back:
			onBackPressed();
			break;
		case R.id.right_image:
			morePopWindow.showPopupWindow(right_img);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Pull-down resets to page 1 and replaces the list. Pull-up asks for the next page only while
	 * pages remain. Example: with totalpage 3 and lpage 3, no request is sent; the toast appears
	 * and the refresh indicator is stopped by hand.
	 */
	private void setPullToRefreshListener() {
		mPullToRefreshScrollView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				ismUp = false;
				lpage = 1;
				getDataForRequest();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				ismUp = true;
				if(lpage < totalpage){
					lpage++;
					getDataForRequest();
				}else{
					showToast("已加载全部");
					mPullToRefreshScrollView.onRefreshComplete();
				}
			}
		});
	}
	
	/**
	 * Requests one page of the post's details and comments, with request code 1. If there is no
	 * network, a pull-up undoes the lpage increment made before the call, so the same page is
	 * asked for again next time.
	 */
	private void getDataForRequest() {
		if(!param.isEmpty())
			param.clear();
		param.add(new BasicNameValuePair("ssId", getSharedPerefrenceString("ssId")));
		param.add(new BasicNameValuePair("id", aid));
		param.add(new BasicNameValuePair("page", lpage+""));
		if(NetworkUitl.is_Network_Available(DynamicDetailActivity.this)){
			GetDataTask  requestTask = new GetDataTask("https://www.server.example:8080/api/getActivityDetails", handler, 1);
			requestTask.setParams(param, true);
			requestTask.execute();
			// The handler overwrites requestCode with msg.arg1, so this assignment does not decide
			// which branch runs.
			requestCode = 1;
		}else{
			if(ismUp)
				lpage--;
			showToast("未能连接到服务器，请检查网络");
			mPullToRefreshScrollView.onRefreshComplete();
		}
	}
	
	/**
	 * Adds the post to the user's collection (code 4) or removes it (code 5), depending on
	 * isMycollection. Only the removal shows a blocking dialog; handler case 5 closes it.
	 */
	private void collectionRequest() {
		if(!param.isEmpty())
			param.clear();
		param.add(new BasicNameValuePair("ssId", getSharedPerefrenceString("ssId")));
		param.add(new BasicNameValuePair("id", bundle.getString("aid")));
		GetDataTask  requestTask;
		if(NetworkUitl.is_Network_Available(DynamicDetailActivity.this)){
			if(isMycollection){
				requestCode = 5;
				requestTask = new GetDataTask("https://www.server.example:8080/api/cancelCollection", handler, 5);
				cancelCollectionloadingDialog.show();
			}else{
				requestCode = 4;
				requestTask = new GetDataTask("https://www.server.example:8080/api/inCollection", handler, 4);
			}
			requestTask.setParams(param, true);
			requestTask.execute();
		}else{
			showToast("未能连接到服务器，请检查网络");
		}
	}
	
	/**
	 * Deletes the whole post with request code 6. Handler case 6 closes the loading dialog and, on
	 * success, finishes the screen.
	 */
	private void deleteActivityRequest() {
		if(!param.isEmpty())
			param.clear();
		param.add(new BasicNameValuePair("ssId", getSharedPerefrenceString("ssId")));
		param.add(new BasicNameValuePair("id", bundle.getString("aid")));
		GetDataTask  requestTask;
		if(NetworkUitl.is_Network_Available(DynamicDetailActivity.this)){
			requestCode = 6;
			requestTask = new GetDataTask("https://www.server.example:8080/api/deleteActivity", handler, 6);
			requestTask.setParams(param, true);
			showLoadingDialog("正在删除...");
			requestTask.execute();
		}else{
			showToast("未能连接到服务器，请检查网络");
		}
	}

	/**
	 * isCancel 0 posts the editor text as a new comment on aid, replying to pid. isCancel 1
	 * deletes the comment with the given id. Both report back with code 2, and isDelete tells the
	 * handler which one it was. Posting also clears ismUp so the reload that follows replaces the
	 * list.
	 */
	private void requestComment(int isCancel,String commentId) {
		if(!param.isEmpty())
			param.clear();
		GetDataTask  requestTask = null;
		param.add(new BasicNameValuePair("ssId", getSharedPerefrenceString("ssId")));
		switch (isCancel) {
		case 0:
			param.add(new BasicNameValuePair("id", aid));
			param.add(new BasicNameValuePair("pid", pid));
			param.add(new BasicNameValuePair("content",mEditEmojicon.getText().toString()));
			LogHelper.e(TAG, "info----" + pid +"---"+aid+"---"+content);
			requestTask = new GetDataTask("https://www.server.example:8080/api/inCommemt", handler, 2);
			isDelete = false;
			ismUp = false;
			break;
		case 1:
			param.add(new BasicNameValuePair("id", commentId));
			requestTask = new GetDataTask("https://www.server.example:8080/api/cancelCommemt", handler, 2);
			isDelete = true;
			break;
		default:
			break;
		}
		requestTask.setParams(param, true);
		// If there is no network, the request is dropped and the loading dialog shown by the
		// caller is closed here.
		if(NetworkUitl.is_Network_Available(DynamicDetailActivity.this)){
			requestTask.execute();
			requestCode = 2;
		}else{
			showToast("未能连接到服务器，请检查网络");
			loadingDialog.cancel();
			mPullToRefreshScrollView.onRefreshComplete();
		}
	}
	
	@SuppressWarnings("deprecation")
	private void initDetailView(){
		// Square cell of imageWidth used for every image in a multi-image post.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth,imageWidth);
		identify.setText(bundle.getString("role"));
		locationAddress.setText(bundle.getString("address"));
		content.setText(bundle.getString("content"));
		praiseNum.setText(bundle.get("praiseCount").toString());
		actionTime.setText(bundle.get("actionTime").toString());
		imageLoader.displayImage(bundle.getString("head"), headImg, options);
		ispraise.setText("0");
		aid = bundle.get("aid").toString();
		id = bundle.get("id").toString();
		pid = "0";
		// Replaces the listener set in initData. Tapping the author's avatar opens the user's own
		// profile when the author is the user, otherwise the author's profile by id.
		headImg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("id", id);
				bundle.putInt("result", 0);
				bundle.putString("jsons", "");
				if(id.equals(getSharedPerefrenceString("id")))
					CallBackAction.callActivity(DynamicDetailActivity.this, PersonalInfomationSelfActivity.class);
				else
					CallBackAction.callActivity(DynamicDetailActivity.this, PersonalInformation.class,bundle);
			}
		});
		// The praise list screen opens only when at least one avatar is shown.
		zanLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(zanheadList.getChildCount() > 0){
					Bundle idBundle = new Bundle();
					idBundle.putString("aid", aid);
					idBundle.putBoolean("isparty", false);
					CallBackAction.callActivity(DynamicDetailActivity.this, PraiseListActivity.class,idBundle);
				}
			}
		});
		// Updates the count and the avatar row before the server replies, then sends the praise or
		// cancel request that isPraise selects. Example: a count of 5 with ispraise "0" becomes 6,
		// ispraise becomes "1", and the user's avatar is inserted first. A failed request does not
		// undo this.
		praiseLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View zanheadView = LayoutInflater.from(DynamicDetailActivity.this).inflate(R.layout.zan_headimg, null);
				RoundImageView zanheadimg = (RoundImageView) zanheadView.findViewById(R.id.headimg);
				int i ;
				if(ispraise.getText().toString().equals("0")){
					i=  Integer.parseInt(praiseNum.getText().toString()) + 1;
					ispraise.setText("1");
					isPraise = 0;
					praiseImage.setImageResource(R.drawable.num_praise_press_40px);
					imageLoader.displayImage("https://www.server.example:8080/publicfile/picture/head/"+getSharedPerefrenceString("head"), zanheadimg, options);
					// The row holds at most nine avatars. When it is full, the last one is removed
					// before the new one is inserted at the front.
					if(zanheadList.getChildCount() < 9)
						zanLayout.setVisibility(View.VISIBLE);
					else
						zanheadList.removeViewAt(zanheadList.getChildCount() - 1 );
					zanheadList.addView(zanheadView,0);
					// The user's avatar is now at index 0, so un-praising later removes that
					// position.
					praiseFlag.setText("0");
					requestPraise(aid);
				}else{
					i = Integer.parseInt(praiseNum.getText().toString()) - 1;
					ispraise.setText("0");
					isPraise = 1;
					praiseImage.setImageResource(R.drawable.num_praise_40px);
					// Removes the user's avatar only when its recorded index still points inside
					// the row.
					if(Integer.parseInt(praiseFlag.getText().toString()) < zanheadList.getChildCount()
							&& !praiseFlag.getText().toString().equals(""))
						zanheadList.removeViewAt(Integer.parseInt(praiseFlag.getText().toString()));
					if(zanheadList.getChildCount() <= 0)
						zanLayout.setVisibility(View.GONE);
					requestPraise(aid);
				}
				praiseNum.setText(i+"");
			}
		});
		
		try {
			// "zanhead" is a JSON array of avatar file names. Only the first nine get a view. The
			// user's own position j is recorded in praiseFlag even when it lies beyond those nine.
			JSONArray zanHeadArray  = new JSONArray(bundle.getString("zanhead"));
			int len = zanHeadArray.length();
			if(len > 0){
					String myhead = getSharedPerefrenceString("head");
					for(int j = 0 ; j < zanHeadArray.length() ;j++){
						View zanheadView = LayoutInflater.from(this).inflate(R.layout.zan_headimg, null);
						RoundImageView zanheadimg = (RoundImageView) zanheadView.findViewById(R.id.headimg);
						if(zanHeadArray.getString(j).equals(myhead)){
							praiseFlag.setText(""+j);
							ispraise.setText("1");
							isPraise = 0;
							praiseImage.setImageResource(R.drawable.num_praise_press_40px);
						}
						imageLoader.displayImage("https://www.server.example:8080/publicfile/picture/head/"+zanHeadArray.getString(j), zanheadimg, options);
						if(zanheadList.getChildCount() < 9)
							zanheadList.addView(zanheadView);
					}
			}else{
				zanLayout.setVisibility(View.GONE);
			}
			
			// Lays out the images by count. One image gets a half-screen square with centre crop.
			// With exactly four, the third and fourth go to imageView4 and imageView5 and
			// imageView3 stays unused. Any other count fills the slots in order, and anything past
			// six is ignored. Each click opens the browser at that image's position j.
			JSONArray picArray  = new JSONArray(bundle.getString("imageList"));
			final String[] imageURL = StringHelper.jsonArrayToStringArray(picArray, 0);
			int picLen = picArray.length();
			if(picLen > 0){
				for(int j = 0 ; j < picLen ;j++){
					switch (j) {
					case 0:
						if(picLen == 1){
						int imgW = BaseTools.getWindowsWidth(this) / 2;
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imgW, imgW);
						imageView1.setLayoutParams(lp);
						imageView1.setScaleType(ScaleType.CENTER_CROP);
						}else
							imageView1.setLayoutParams(params);
						imageView1.setVisibility(View.VISIBLE);
						imageLoader.displayImage("https://www.server.example:8080/publicfile/picture/activity/"+picArray.getString(j), imageView1, options);
						// Only the first image is kept for sharing.
						picURL = picArray.getString(j);
						imageView1.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								ImageHelper.imageBrowser(DynamicDetailActivity.this, 0,imageURL,0);
							}
						});
						break;
					case 1:
						imageView2.setLayoutParams(params);
						imageView2.setVisibility(View.VISIBLE);
						imageLoader.displayImage("https://www.server.example:8080/publicfile/picture/activity/"+picArray.getString(j), imageView2, options);
						imageView2.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								ImageHelper.imageBrowser(DynamicDetailActivity.this, 1,imageURL,0);
							}
						});
						break;
					case 2:
						if(picLen != 4){
							imageView3.setLayoutParams(params);
							imageView3.setVisibility(View.VISIBLE);
							imageLoader.displayImage("https://www.server.example:8080/publicfile/picture/activity/"+picArray.getString(j), imageView3, options);
							imageView3.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									ImageHelper.imageBrowser(DynamicDetailActivity.this, 2,imageURL,0);
								}
							});
						}else{
							imageView4.setLayoutParams(params);
							imageView4.setVisibility(View.VISIBLE);
							imageLoader.displayImage("https://www.server.example:8080/publicfile/picture/activity/"+picArray.getString(j), imageView4, options);
							imageView4.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									ImageHelper.imageBrowser(DynamicDetailActivity.this, 2,imageURL,0);
								}
							});}
						break;
					case 3:
						if(picLen != 4){
							imageView4.setLayoutParams(params);
							imageView4.setVisibility(View.VISIBLE);
							imageLoader.displayImage("https://www.server.example:8080/publicfile/picture/activity/"+picArray.getString(j), imageView4, options);
							imageView4.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									ImageHelper.imageBrowser(DynamicDetailActivity.this, 3,imageURL,0);
								}
							});
						}else{
							imageView5.setLayoutParams(params);
							imageView5.setVisibility(View.VISIBLE);
							imageLoader.displayImage("https://www.server.example:8080/publicfile/picture/activity/"+picArray.getString(j), imageView5, options);
							imageView5.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									ImageHelper.imageBrowser(DynamicDetailActivity.this, 3,imageURL,0);
								}
							});
						}
						break;
					case 4:
						imageView5.setLayoutParams(params);
						imageView5.setVisibility(View.VISIBLE);
						imageLoader.displayImage("https://www.server.example:8080/publicfile/picture/activity/"+picArray.getString(j), imageView5, options);
						imageView5.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								ImageHelper.imageBrowser(DynamicDetailActivity.this, 4,imageURL,0);
							}
						});
						break;
					case 5:
						imageView6.setLayoutParams(params);
						imageView6.setVisibility(View.VISIBLE);
						imageLoader.displayImage("https://www.server.example:8080/publicfile/picture/activity/"+picArray.getString(j), imageView6, options);
						imageView6.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								ImageHelper.imageBrowser(DynamicDetailActivity.this, 5,imageURL,0);
							}
						});
						break;
					default:
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Chooses the badge background by whether the "sex" extra equals "男".
		if(bundle.getString("sex").equals("男"))
			identify.setBackgroundResource(R.drawable.sex_boy_bg);
		else
			identify.setBackgroundResource(R.drawable.sex_girl_bg);
	}
	
	@SuppressLint("InflateParams")
	private void createAddCommentView(JSONArray commentArray) {
		if(!ismUp)
			commentList.removeAllViews();
		if(!ismUp)
			selfComment = 0;
		try {
			int len = commentArray.length();
			if(len > 0){
				if(lpage >= totalpage) //取到最后一页时才数得出评论总数，之前沿用列表给的数
					commentNum = commentList.getChildCount() + commentArray.length();
				final ArrayList<String> cList = new ArrayList<String>();
				final String selfId = getSharedPerefrenceString("id");
				nullTips.setVisibility(View.GONE);
				noCommemtLayout.setVisibility(View.GONE);
				Nullview.setVisibility(View.VISIBLE);
				// Example: with commentNum 25 and no rows yet, the page's comments are labelled
				// 25, 24, 23 and so on, counting down by allStep.
				int allStep = commentNum - commentList.getChildCount(); //这一页第一条的楼层（评论从新到旧）
				for(int i = 0 ; i < len ; i++){
					final JSONObject comment = commentArray.getJSONObject(i);
				    final View view = LayoutInflater.from(this).inflate(R.layout.comment_item, null);
				    RoundImageView head = (RoundImageView) view.findViewById(R.id.headimg);
				    TextView reply = (TextView) view.findViewById(R.id.reply_img);
				    TextView identifytext = (TextView) view.findViewById(R.id.identify);
				    TextView dateTime = (TextView) view.findViewById(R.id.action_time);
				    TextView stepNum = (TextView) view.findViewById(R.id.step_num);
				    TextView content = (TextView) view.findViewById(R.id.text_content);
				    TextView locationaddress = (TextView) view.findViewById(R.id.location_address);
				    TextView delete = (TextView) view.findViewById(R.id.delete_text);
				    final TextView myid = (TextView) view.findViewById(R.id.ids);
				    final TextView cid = (TextView) view.findViewById(R.id.cids);
				    TextView commentObj = (TextView) view.findViewById(R.id.comment_obj);
				    // The comment's "id" is the value compared with the user's id. It is also the
				    // value a reply sends as pid.
				    final String ppid = comment.get("id").toString();
				    if(comment.get("id").toString().equals(selfId))
				    	selfComment++;
				    myid.setText(comment.get("id").toString());
				    cid.setText(comment.get("cid").toString());
				    // cList records the comment ids of this page; a comment's id is removed from
				    // it when that comment is deleted.
				    cList.add(comment.get("cid").toString());
				    content.setText(comment.getString("content"));
				    stepNum.setText(allStep+"楼");
				    identifytext.setText(comment.getString("role"));
				    locationaddress.setText(comment.getString("city"));
				    imageLoader.displayImage("https://www.server.example:8080/publicfile/picture/head/"+comment.getString("head"), head, options);
				    final String name = comment.getString("name");
				    // dateTime is parsed as a long before formatting, so a non-numeric value
				    // throws NumberFormatException, which the JSONException catch below does not
				    // handle.
				    dateTime.setText(TimeUtil.perTimeformat(Long.parseLong(comment.get("dateTime").toString())));
				    allStep--;
				    head.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putString("id", myid.getText().toString());
							bundle.putInt("result", 0);
							bundle.putString("jsons", "");
							if(myid.getText().toString().equals(getSharedPerefrenceString("id")))
								CallBackAction.callActivity(DynamicDetailActivity.this, PersonalInfomationSelfActivity.class);
							else
								CallBackAction.callActivity(DynamicDetailActivity.this, PersonalInformation.class,bundle);
						}
					});
				    // An empty or blank "pname" means the comment is not a reply, so no reply
				    // target is shown.
				    if(comment.getString("pname").trim().equals(""))
				    	commentObj.setText("");
				    else
				    	commentObj.setText("回复："+comment.getString("pname"));
				    reply.setVisibility(View.VISIBLE);
				    reply.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Tapping reply stores the target in pid, focuses the editor and opens
							// the keyboard. Losing focus later resets pid to "0".
							pid = ppid;
							mEditEmojicon.requestFocus();
							mEditEmojicon.setHint("回复："+name);
							((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0,
									InputMethodManager.HIDE_NOT_ALWAYS);
							LogHelper.e(TAG, "after_PID----"+pid);
						}
					});
				   // For the user's own comments the reply button is hidden and a delete button is
				   // shown. Delete asks for confirmation through a dialog.
				   if(myid.getText().toString().trim().equals(selfId)){
					   reply.setVisibility(View.GONE);
					   delete.setVisibility(View.VISIBLE);
					   delete.setOnClickListener(new OnClickListener() {
						 @Override
						 public void onClick(View v) {
							 OnClickListener listener = new OnClickListener() {
								 public void onClick(View v) {
									 switch (v.getId()) {
									 case R.id.left_layout:
										 dialog.cancel();
										 break;
									 case R.id.right_layout:
										 // The row is removed and the counters are lowered right
										 // away, before the server replies. Handler case 2 only
										 // checks afterwards whether the list is now empty.
										 commentList.removeView(view);
										 showLoadingDialog("正在删除评论...");
										 requestComment(1,cid.getText().toString());
										 cList.remove(cid.getText().toString());
										 if(selfId.equals(myid.getText().toString()))
											 selfComment--;
										 commentNum--;
										 dialog.cancel();
										 break;
									 default:
										 break;
									 }
								 }
							 };
							 dialog = DialogHandler.createDialog(DynamicDetailActivity.this,
									 R.string.delete_tips,0,0,listener);
							 dialog.show();
						 }
					   });
				   }
					if(comment.getBoolean("sex"))
						identifytext.setBackgroundResource(R.drawable.sex_boy_bg);
					else
						identifytext.setBackgroundResource(R.drawable.sex_girl_bg);
					commentList.addView(view);
				}
			}else{
				Nullview.setVisibility(View.GONE);
				nullTips.setVisibility(View.VISIBLE);
				noCommemtLayout.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			LogHelper.e(TAG, "createAddCommentView----json-------"+e.getMessage());
		}
	}
	
	@SuppressWarnings("deprecation")
	private void initHandler() {
		// Runs on the main looper, so handleMessage may update views directly. It treats what 200
		// as a response whose obj is a JSON string and whose arg1 is the request code given to
		// GetDataTask. It treats 404 as a failed request. A JSONException in any branch is only
		// logged, and the refresh indicator then stays active.
		handler = new Handler(getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				JSONObject jsonObject;
				JSONObject status;
				try {
					switch (msg.what) {
					case 200:
						requestCode = msg.arg1;
						jsonObject = new JSONObject((String) msg.obj);
						switch (requestCode) {
						case 1:
							if(jsonObject.getInt("code") == 200){
								// totalpage is refreshed from every detail response, so the
								// pull-up limit follows the server.
								totalpage = StringHelper.getTotalPage((String) msg.obj);
								status = jsonObject.getJSONObject("status");
								praiseNum.setText(status.get("praiseCount").toString());
								JSONArray commentArray = jsonObject.getJSONArray("commentList");
								createAddCommentView(commentArray);
								pid = "0";
								// Clearing focus also empties the editor and the reply target,
								// through the focus listener.
								mEditEmojicon.clearFocus();
							}else
								showToast("网络繁忙！"+jsonObject.getInt("code"));
							break;
						case 2:
							if(jsonObject.getInt("code") == 200){
								loadingDialog.cancel();
								// After a successful post, the count goes up and page 1 is
								// reloaded, so the new comment appears with correct floor numbers.
								if(!isDelete){
									commentNum++;
									ismUp = false;
									lpage = 1;
									getDataForRequest();
									pid = "0";
									mEditEmojicon.clearFocus();
									ToastHandler.showViewToastText(DynamicDetailActivity.this, "评论成功");
								}else{
									if(commentList.getChildCount() == 0){
										Nullview.setVisibility(View.GONE);
										nullTips.setVisibility(View.VISIBLE);
										noCommemtLayout.setVisibility(View.VISIBLE);
									}
								}
							}else
								showToast("网络繁忙！"+jsonObject.getInt("code"));
							break;
						case 3:
							// Praise already updated the screen when tapped, so only a failure
							// code is reported.
							if(jsonObject.getInt("code") != 200)
								showToast("网络繁忙！"+jsonObject.getInt("code"));
							break;
						case 4:
							if(jsonObject.getInt("code") == 200)
								showToast("已收藏");
							else{
								// Code 201 means the post was already collected.
								if(jsonObject.getInt("code") == 201)
									showToast("您已收藏过了");
								else
									showToast("网络繁忙！"+jsonObject.getInt("code"));
							}
							break;
						case 5:
							cancelCollectionloadingDialog.cancel();
							if(jsonObject.getInt("code") == 200){
								Intent intent = new Intent(DynamicDetailActivity.this, MyCollectionFragment.class);
								Bundle dataBundle = new Bundle();
								dataBundle.putString("index", bundle.getString("index"));
								intent.putExtras(dataBundle);
								// Sends the list's "index" back with result code 1 and closes the
								// screen after a successful uncollect. Case 6 does the same after
								// deleting the post.
								setResult(1, intent);
								showToast("已取消收藏");
								finish();
							}else
								showToast("网络繁忙！"+jsonObject.getInt("code"));
							break;
						case 6:
							loadingDialog.cancel();
							if(jsonObject.getInt("code") == 200){
								Intent intent = new Intent(DynamicDetailActivity.this, MyDynamicFragment.class);
								Bundle dataBundle = new Bundle();
								dataBundle.putString("index", bundle.getString("index"));
								intent.putExtras(dataBundle);
								setResult(1, intent);
								showToast("已删除！");
								finish();
							}else
								showToast("网络繁忙！"+jsonObject.getInt("code"));
							break;
						default:
							break;
						}
						// Stops the refresh indicator after every response, whichever request it
						// answered.
						mPullToRefreshScrollView.onRefreshComplete();
						break;
					case 404:
						// Only a failed pull-up detail request undoes its page increment. Both
						// dialogs are closed because the failed request could have been any of
						// them.
						if(msg.arg1 == 1 && ismUp)
							lpage--;
						showToast("网络繁忙");
						loadingDialog.cancel();
						cancelCollectionloadingDialog.cancel();
						mPullToRefreshScrollView.onRefreshComplete();
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					LogHelper.e(TAG, "jsonError----handle----"+e.getMessage());
				}
			}
		};
	}
	
	/**
	 * Closes the keyboard for the focused view. The mode set in onCreate combines ADJUST_RESIZE
	 * with STATE_HIDDEN and so never equals STATE_HIDDEN alone; while that mode is in place the
	 * hide runs whenever a view has focus.
	 */
	private void hideSoftInputView() {
		InputMethodManager manager = ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
		if (this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * isPraise is set by the praise click just before this call: 0 sends a praise and 1 cancels
	 * it. Both report back with request code 3.
	 */
	private void requestPraise(String aaid) {
		GetDataTask requestTask = null;
		if(!param.isEmpty())
			param.clear();
		param.add(new BasicNameValuePair("ssId", getSharedPerefrenceString("ssId")));
		param.add(new BasicNameValuePair("id",aaid));
		switch (isPraise) {
		case 0:
			requestTask = new GetDataTask("https://www.server.example:8080/api/inPraise", handler, 3);
			break;
		case 1:
			requestTask = new GetDataTask("https://www.server.example:8080/api/cancelPraise", handler, 3);
			break;
		default:
			break;
		}
		requestTask.setParams(param, true);
		if(NetworkUitl.is_Network_Available(DynamicDetailActivity.this)){
			requestTask.execute();
			requestCode = 3;
		}else{
			showToast("未能连接到服务器，请检查网络");
		}
	}
	
	/**
	 * Reuses the single loading dialog and only changes its text. Handler cases 2 and 6 and the
	 * 404 branch close it.
	 */
	private void showLoadingDialog(String message){
		loadingDialog.setText(message);
		loadingDialog.show();
	}
	
	 @Override
	 protected void showToast(String str){
		 // Every toast on this screen uses the long-duration toast helper.
		 ToastHandler.showViewLongToastText(DynamicDetailActivity.this, str);
	 }
	 
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean handled = false;
		 if(keyCode == KeyEvent.KEYCODE_BACK){
			 if(emosLayout.getVisibility() == View.VISIBLE){
				 emosLayout.setVisibility(View.GONE);
				 mEditEmojicon.clearFocus();
				 pid = "0";
			 }else
				 onBackPressed();
			 handled = true;
		 } else {
			 handled = super.onKeyDown(keyCode, event);
		 }
		 return handled;
	 }
}
