/*
 * Shows another user's profile and lets the viewer follow or unfollow them, open their activity
 * feed or start a private chat. onCreate reads the target id, a caller index and an optional
 * profile JSON from the extras, binds views, builds a main-looper Handler, then either renders the
 * given JSON or fetches it. getDataRequest stores in requestFlag which request is in flight, and
 * the Handler uses that flag to decide what a successful reply means: render the profile, or
 * switch the follow icon and label. The follow label text is the shared state: onClick reads it to
 * pick follow or unfollow, and onBackPressed reads it with clickFlag to decide whether to return a
 * result.
 */
package cn.ralrinex;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralrinex.adapter.MyPagerAdapter;
import cn.ralrinex.base.SwipeBackActivity;
import cn.ralrinex.fragment.FansAttentionFragment;
import cn.ralrinex.io.rong.RongController;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.BaseTools;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.DialogHandler;
import cn.ralrinex.tool.ImageHelper;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.tool.Options;
import cn.ralrinex.tool.StringHelper;
import cn.ralrinex.view.LoadingDialogWithWord;
import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInformation extends SwipeBackActivity implements
		OnClickListener, OnPageChangeListener {
	/**
	 * Holds only the most recent request kind, so each reply is read against whichever request was
	 * started last.
	 */
	private int requestFlag; // 1:个人信息，2：关注，3：取消关注
	private TextView back, title, address, identity, age, heightView, sign,
			attention;
	private RatingBar charm;
	private RelativeLayout green_button, blue_button, black_button,
			dynamicLayout;
	private LinearLayout activityListLayout;
	private ViewPager mImageScroll;
	/**
	 * Created in initData and replaced on every follow click; the handler and getDataRequest
	 * always cancel the current instance.
	 */
	private LoadingDialogWithWord loadingDialog;
	private int screenHeight;
	private ImageView[] tips;
	private ImageView attentionImg;
	private ViewGroup group;
	private List<View> imgListViews;
	private Handler handler;
	private String id;
	/**
	 * Index supplied by the caller; zero means onBackPressed never sets a result.
	 */
	private int result = 0;
	/**
	 * Reused for every request; getDataRequest clears and refills it each time.
	 */
	private ArrayList<BasicNameValuePair> param;
	protected DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Becomes 1 once the follow button has been pressed and never goes back to 0.
	 */
	private int clickFlag = 0;
	/**
	 * Profile JSON handed in by the caller; initData treats an empty string as a signal to fetch
	 * the profile.
	 */
	private String jsons = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_info_self);
		Bundle bundle = getIntent().getExtras();
		id = bundle.getString("id");
		result = bundle.getInt("result");
		jsons = bundle.getString("jsons");
		// Order matters: initData may call getDataRequest, which passes the handler to the task,
		// so initHandle must run before initData.
		initView();
		initHandle();
		initData();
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
		title = (TextView) findViewById(R.id.title);
		back = (TextView) findViewById(R.id.back);
		mImageScroll = (ViewPager) findViewById(R.id.image_viewpager);
		heightView = (TextView) findViewById(R.id.height_text);
		activityListLayout = (LinearLayout) findViewById(R.id.activity_img_list);
		identity = (TextView) findViewById(R.id.identify);
		age = (TextView) findViewById(R.id.age);
		sign = (TextView) findViewById(R.id.sign_text);
		charm = (RatingBar) findViewById(R.id.ratingBar_charm);
		green_button = (RelativeLayout) findViewById(R.id.green_button_layout);
		blue_button = (RelativeLayout) findViewById(R.id.blue_button_layout);
		black_button = (RelativeLayout) findViewById(R.id.white_button_layout);
		dynamicLayout = (RelativeLayout) findViewById(R.id.dynamic_layout);
		attention = (TextView) findViewById(R.id.attention_text);
		group = (ViewGroup) findViewById(R.id.scroll_point);
		address = (TextView) findViewById(R.id.location_address);
		attentionImg = (ImageView) findViewById(R.id.attention_img);
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	protected void initData() {
		param = new ArrayList<BasicNameValuePair>();
		screenHeight = BaseTools.getWindowsHeight(this);
		options = Options.getListOptions();
		// The follow button stays inert until initViewData has shown the current follow state;
		// initViewData enables it and attaches the listener.
		green_button.setClickable(false);
		back.setOnClickListener(this);
		black_button.setOnClickListener(this);
		blue_button.setOnClickListener(this);
		dynamicLayout.setOnClickListener(this);
		// Gallery height is half the screen plus 100 pixels, e.g. a 1920-pixel-high screen gives
		// 1060.
		int mImageScrollH = screenHeight / 2 + 100;
		// Only created here, not shown; the profile fetch runs without a visible dialog.
		loadingDialog = DialogHandler
				.createLoadingDialog(this, "正在初始化...");
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, mImageScrollH);
		mImageScroll.setLayoutParams(params);
		if (jsons.equals("")) {
			getDataRequest(1);
		} else {
			initViewData(jsons);
		}
	}

	private void initHandle() {
		// Bound to the main looper so handleMessage can update views; msg.what 200 carries the
		// reply string, 404 is treated as a failed request.
		handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case 200:
						JSONObject info = new JSONObject((String) msg.obj);
						// The server's own code field must also be 200; any other value hides the
						// dialog and shows that code.
						if (info.getInt("code") == 200) {
							switch (requestFlag) {
							case 1:// 个人信息
								initViewData((String) msg.obj);
								break;
							case 2:// 关注成功
								loadingDialog.cancel();
								showToast("已关注");
								attentionImg.setImageResource(R.drawable.friends_del);
								attention.setText(getResources().getText(
										R.string.pi_attentioned));
								break;
							case 3:// 取消关注
								loadingDialog.cancel();
								showToast("已取消关注");
								attentionImg.setImageResource(R.drawable.add_pic);
								attention.setText(getResources().getText(
										R.string.pi_attention));
								break;
							}
						} else {
							loadingDialog.cancel();
							showToast("网络错误！错误代码："
									+ info.getInt("code"));
						}
						break;
					case 404:
						loadingDialog.cancel();
						showToast("网络繁忙!");
						break;
					}
				} catch (JSONException e) {
					loadingDialog.cancel();
					LogHelper.e("personalSelf----jsonEorro", e.getMessage());
				}
			}
		};
	}
	/**
	 * 显示人物信息
	 * 
	 * @param jsons
	 */
	private void initViewData(String jsons) {
		try {
			// Any missing key throws and stops rendering at that point, so later fields stay unset
			// and the follow button stays disabled; the gallery is built first and survives such a
			// failure.
			JSONObject info = new JSONObject(jsons);
			// 设置ViewPager图片显示
			final JSONArray headArray = info.getJSONArray("head");
			InitViewPager(headArray);
			LogHelper.e("imgloader", "-----------" + headArray.toString());
			identity.setText(info.getString("role"));
			age.setText(info.get("age").toString());
			title.setText(info.getString("name"));
			address.setText(info.getString("city"));
			heightView.setText(info.get("height").toString());
			final JSONArray dynamicArray = info.getJSONArray("activityImg");
			addDynamicImage(dynamicArray);
			// Parsed through toString so both numeric and string values work; 0 hides the bar,
			// otherwise e.g. 3 gives three stars, all filled.
			int charmNum = Integer.parseInt(info.get("charm").toString());
			if (charmNum == 0) {
				charm.setVisibility(View.GONE);
			} else {
				charm.setNumStars(charmNum);
				charm.setRating(charmNum);
				charm.setVisibility(View.VISIBLE);
			}
			// 关注状态
			if (info.getBoolean("fansStatus")) {
				attentionImg.setImageResource(R.drawable.friends_del);
				attention.setText(getResources().getText(
						R.string.pi_attentioned));
			}
			if (info.getBoolean("sex"))
				identity.setBackgroundResource(R.drawable.sex_boy_bg);
			else
				identity.setBackgroundResource(R.drawable.sex_girl_bg);
			// An empty signature shows a placeholder text in a muted colour instead.
			if (info.getString("signatureName").equals("")) {
				sign.setTextColor(getResources()
						.getColor(R.color.pi_item_line));
				sign.setText(getResources().getText(
						R.string.usercenter_instruction_text));
			} else
				sign.setText(info.getString("signatureName"));
			green_button.setClickable(true);
			green_button.setOnClickListener(this);
		} catch (JSONException e) {
			LogHelper.e("initVioewdata", "jsonError----" + e.getMessage());
		}
	}

	/**
	 * 发送请求
	 * 
	 * @param flag
	 *            ：1:获取个人信息 2：关注 3：取消关注
	 */
	private void getDataRequest(int flag) {
		// Every request sends the session id from preferences and the target id; only the profile
		// fetch adds isPc.
		GetDataTask requestTask = null;
		if (!param.isEmpty()) {
			param.clear();
		}
		param.add(new BasicNameValuePair("ssId", getSharedPerefrenceString("ssId")));
		param.add(new BasicNameValuePair("id", id));
		switch (flag) {
		case 1:
			param.add(new BasicNameValuePair("isPc", "false"));
			requestTask = new GetDataTask("https://festival.example:8080/JIERIYUE/getPersonaInfo",
					handler);
			// requestFlag is set before the task starts so the handler can read it when the reply
			// arrives.
			requestFlag = 1;
			break;
		case 2:
			requestTask = new GetDataTask("https://festival.example:8080/JIERIYUE/inAttention", handler);
			requestFlag = 2;
			break;
		case 3:
			requestTask = new GetDataTask("https://festival.example:8080/JIERIYUE/cancelAttention",
					handler);
			requestFlag = 3;
			break;
		}
		requestTask.setParams(param, true);
		// Without a network the task is never run, yet requestFlag has already been updated.
		if (NetworkUitl.is_Network_Available(this))
			requestTask.execute();
		else {
			loadingDialog.cancel();
			showToast("未能连接到服务器，请检查网络");
		}
	}

	@Override
	public void onBackPressed() {
		// A result is returned only when the caller gave a nonzero index, the follow button was
		// used, and the label now reads the unfollowed text; the caller then receives code 8 with
		// its index.
		if (result != 0 && attention.getText().toString().equals("加关注")
				&& clickFlag == 1) {
			Intent intent = new Intent(this, FansAttentionFragment.class);
			Bundle bundles = new Bundle();
			bundles.putInt("index", result);
			intent.putExtras(bundles);
			setResult(8, intent);
		}
		// finish marks the activity as ending before the default back handling runs, so the result
		// set above is delivered.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dynamic_layout:
			Bundle bundle = new Bundle();
			bundle.putBoolean("isPersonal", true);
			bundle.putString("id", id);
			bundle.putString("themeContent", title.getText().toString() + "的动态");
			CallBackAction.callActivity(this, DynamicListActivity.class, bundle);
			break;
		case R.id.green_button_layout:
			// If the label shows the unfollowed text the press follows (request 2), otherwise it
			// unfollows (request 3); each press gets its own dialog.
			if (attention.getText().toString()
					.equals(getResources().getText(R.string.pi_attention))) {
				loadingDialog = DialogHandler.createLoadingDialog(this,
						"正在关注...");
				loadingDialog.show();
				getDataRequest(2);
			} else {
				loadingDialog = DialogHandler.createLoadingDialog(this,
						"正在取消关注...");
				loadingDialog.show();
				getDataRequest(3);
			}
			// Set whether or not the request later succeeds.
			clickFlag = 1;
			break;
		case R.id.blue_button_layout:
			RongController.callPrivateChat(this, id, title.getText().toString());
			break;
		case R.id.back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * Adds one indicator dot per head image, the first marked focused, then one image page per
	 * entry; tapping a page opens the image browser at that index. The adapter is set even after a
	 * JSON error, using whatever pages were built before it.
	 */
	private void InitViewPager(JSONArray headArray) {
		try {
			imgListViews = new ArrayList<View>();
			tips = new ImageView[headArray.length()];
			for (int i = 0, len = tips.length; i < len; i++) {
				ImageView imageView = new ImageView(this);
				// Dots are 15×15 pixels with a 10-pixel left gap.
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(15,
						15);
				p.setMargins(10, 0, 0, 0);
				imageView.setLayoutParams(p);
				tips[i] = imageView;
				if (i == 0) {
					tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
				} else {
					tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
				}
				group.addView(imageView);
			}
			// This array is what the image browser receives when a page is tapped.
			final String[] imgURL = StringHelper.jsonArrayToStringArray(
					headArray, 1);
			for (int i = 0, len = headArray.length(); i < len; i++) {
				// view 对象
				ImageView imageView = new ImageView(getApplicationContext());
				// 图片填充到屏幕大小
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				// 使用image提供的scaletype九中属性，我们这里使用下面的属性会按照长边充满屏幕的方式，再进行图片的截取
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageLoader.displayImage("https://festival.example:8080/publicfile/picture/head/"
						+ headArray.getString(i), imageView, options);
				LogHelper.e("imgloader", i + "-----------");
				// The loop index is copied into a final local so each listener keeps its own page
				// number.
				final int position = i;
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ImageHelper.imageBrowser(PersonalInformation.this, position,
								imgURL, 0);
					}
				});
				imgListViews.add(imageView);
			}
		} catch (JSONException e) {
			LogHelper.e("PI_json", "jsonError-------" + e.getMessage());
		}
		mImageScroll.setAdapter(new MyPagerAdapter(imgListViews));
		mImageScroll.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// 0滚动结束，1滚动中，2惯性滚动
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// The modulo keeps the index within the page count; with one page per image it equals the
		// position itself.
		setImageBackground(position % imgListViews.size());
	}

	/**
	 * Marks the dot at selectItems as focused and all others as unfocused.
	 */
	private void setImageBackground(int selectItems) {
		for (int i = 0; i < tips.length; i++) {
			if (i == selectItems) {
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
		}
	}

	/**
	 * Adds one square thumbnail per activity image, each a fifth of the screen width with a
	 * 10-pixel left margin, e.g. 1080 pixels wide gives 216×216; a JSON error stops the loop and
	 * keeps the thumbnails already added.
	 */
	private void addDynamicImage(JSONArray dynamicArray) {
		try {
			for (int i = 0, len = dynamicArray.length(); i < len; i++) {
				View view = LayoutInflater.from(this).inflate(
						R.layout.personal_dynamic_image_item, null);
				int screenW = BaseTools.getWindowsWidth(this);
				int imgW = screenW / 5;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						imgW, imgW);
				ImageView imageView = (ImageView) view.findViewById(R.id.dimg);
				params.setMargins(10, 0, 0, 0);
				imageView.setLayoutParams(params);
				imageLoader.displayImage("https://festival.example:8080/publicfile/picture/activity/"
						+ dynamicArray.getString(i), imageView, options);
				activityListLayout.addView(imageView);
			}
		} catch (JSONException e) {
			LogHelper.e("PI_json", "jsonError-------" + e.getMessage());
		}
	}
}
