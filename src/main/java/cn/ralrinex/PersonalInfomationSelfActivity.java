/*
 * Shows the profile for the stored ssId. A cached JSON copy from DynamicDao under "personalInfo"
 * is rendered first if there is one; a fresh copy is then requested with GetDataTask, and on
 * success it replaces the cache and is rendered again. initViewData parses one JSON object into
 * several parts: a header image pager with dot indicators, the charm rating, the sex/role badge,
 * age, height, the signature and a row of activity thumbnails. It also copies birthday, phone and
 * height into shared preferences. The edit button gets its click listener only after a render, and
 * it passes role, signature, name and head image names to PersonalInfomationSelfEditorActivity.
 */
package cn.ralrinex;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralrinex.adapter.MyPagerAdapter;
import cn.ralrinex.base.SwipeBackActivity;
import cn.ralrinex.dao.DynamicDao;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.BaseTools;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.tool.Options;
import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Tool: personalInfomation
 * 
 */
public class PersonalInfomationSelfActivity extends SwipeBackActivity implements
		View.OnClickListener, ViewPager.OnPageChangeListener {

	private TextView title;
	private TextView back;
	private TextView rightText;
	private ViewPager mImageScroll;
	private DynamicDao dynamicDao;
	private LinearLayout activityListLayout;
	private RelativeLayout dynamicLayout;

	private TextView identity;
	private TextView age;
	private TextView sign;
	private RatingBar charm;
	private TextView heightView;
	private TextView address;

	private RelativeLayout button_layout;
	private ViewGroup group;

	private Handler handler;
	private ArrayList<BasicNameValuePair> param;
	/**
	 * Holds head image file names, not full URLs; it is refilled on each render and handed to the
	 * editor.
	 */
	private ArrayList<String> imageURL;

	private List<View> imgListViews;
	/**
	 * One indicator dot per head image, rebuilt on each render; index i matches pager page i.
	 */
	private ImageView[] tips;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options;

	private int screenHeight;

	/**
	 * Cached JSON text; the code treats "0" as no cached copy, and the handler checks it to decide
	 * whether an old row must be deleted before the insert.
	 */
	private String jsonsString;
	/**
	 * Set to the newest instance in onCreate; nothing here clears it.
	 */
	public static PersonalInfomationSelfActivity personalInfomationSelfActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.personal_info_self);
		personalInfomationSelfActivity = this;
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
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void initView() {
		title = (TextView) findViewById(R.id.title);
		back = (TextView) findViewById(R.id.back);
		rightText = (TextView) findViewById(R.id.right_text);
		mImageScroll = (ViewPager) findViewById(R.id.image_viewpager);
		activityListLayout = (LinearLayout) findViewById(R.id.activity_img_list);
		identity = (TextView) findViewById(R.id.identify);
		address = (TextView) findViewById(R.id.location_address);
		age = (TextView) findViewById(R.id.age);
		sign = (TextView) findViewById(R.id.sign_text);
		heightView = (TextView) findViewById(R.id.height_text);
		charm = (RatingBar) findViewById(R.id.ratingBar_charm);
		button_layout = (RelativeLayout) findViewById(R.id.button_layout);
		dynamicLayout = (RelativeLayout) findViewById(R.id.dynamic_layout);
		group = (ViewGroup) findViewById(R.id.scroll_point);
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	protected void initData() {
		param = new ArrayList<BasicNameValuePair>();
		imageURL = new ArrayList<String>();
		dynamicDao = new DynamicDao(this);
		options = Options.getListOptions();
		screenHeight = BaseTools.getWindowsHeight(this);

		button_layout.setVisibility(View.GONE);
		address.setVisibility(View.GONE);
		rightText.setVisibility(View.VISIBLE);
		rightText.setText("编辑");
		title.setText(getSharedPerefrenceString("nickname"));
		back.setOnClickListener(this);
		dynamicLayout.setOnClickListener(this);

		// The pager is half the screen height plus 100 px, e.g. 1920 px gives 1060 px.
		int mImageScrollH = screenHeight / 2 + 100;
		ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, mImageScrollH);
		mImageScroll.setLayoutParams(params);

		jsonsString = dynamicDao.getDynamicTypeList("personalInfo");
		// Rendering the cache first shows data at once; the request below still runs either way.
		if (!jsonsString.equals("0")) {
			initViewData(jsonsString);
		}

		getDataRequest();
	}

	private void initHandle() {
		handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {

					switch (msg.what) {
					case 200:
						JSONObject info = new JSONObject((String) msg.obj);
						// Only a body code of 200 refreshes anything: the row loaded at start is
						// deleted, the new text is stored and the view is rendered again from it.
						if (info.getInt("code") == 200) {
							// 缓存到数据库
							if (!jsonsString.equals("0")) {
								dynamicDao.deleteListBytype("personalInfo");
							}
							dynamicDao.insertDynamicTypeList(info.toString(),
									"personalInfo");
							initViewData(info.toString());

						} else {
							showToast("网络错误！错误代码：" + info.getInt("code"));
						}
						break;
					case 404:
						showToast("网络繁忙!");
						break;
					}
				} catch (JSONException e) {
					LogHelper.e("personalSelf----jsonEorro", e.getMessage());
				}

			};
		};
	}

	private void initViewData(String infos) {
		try {
			JSONObject info = new JSONObject(infos);

			// 图片数据
			JSONArray headArray = info.getJSONArray("head");
			InitViewPager(headArray);
			rightText.setOnClickListener(this);
			// charm is read through toString and then parsed, so a number or numeric text both
			// work; 0 hides the bar, while 4 shows four stars, all filled.
			int charmNum = Integer.parseInt(info.get("charm").toString());
			if (charmNum == 0) {
				charm.setVisibility(View.GONE);
			} else {
				charm.setNumStars(charmNum);
				charm.setRating(charmNum);
				charm.setVisibility(View.VISIBLE);
			}

			// 保存进SharedPerefrence
			setSharedPerefrenceString("birthday", info.getString("birthday"));
			setSharedPerefrenceString("phone", info.getString("phone"));
			setSharedPerefrenceString("height", info.get("height").toString());

			if (info.getBoolean("sex")) {
				identity.setBackgroundResource(R.drawable.sex_boy_bg);
			} else {
				identity.setBackgroundResource(R.drawable.sex_girl_bg);
			}
			identity.setText(info.getString("role"));
			age.setText(info.get("age").toString());
			heightView.setText(info.get("height").toString());
			// An empty signature shows placeholder text in a muted colour; onClick compares
			// against this same text to send an empty "sign".
			if (info.getString("signatureName").equals("")) {
				sign.setTextColor(getResources().getColor(R.color.pi_item_line));
				sign.setText(getResources().getText(
						R.string.usercenter_instruction_text));
			} else {
				sign.setTextColor(getResources().getColor(R.color.theme_text));
				sign.setText(info.getString("signatureName"));
			}

			// 初始化动态列表
			JSONArray dynamicArray = info.getJSONArray("activityImg");
			addDynamicImage(dynamicArray);

		} catch (JSONException e) {
			LogHelper.e("personalSelf----jsonEorro", e.getMessage());
		}

	}

	/**
	 * 请求网络获取数据
	 */
	private void getDataRequest() {
		// Sends ssId from preferences plus isPc=true; initData calls this once per instance.
		param.add(new BasicNameValuePair("ssId", getSharedPerefrenceString(
				"ssId")));
		param.add(new BasicNameValuePair("isPc", "true"));
		GetDataTask requestTask = new GetDataTask(
				"https://www.app-host.example:8080/JIERIYUE/getPersonaInfo", handler);
		requestTask.setParams(param, true);

		// Without a network only a toast appears, and any cached data stays on screen.
		if (NetworkUitl.is_Network_Available(this)) {
			requestTask.execute();
		} else {
			showToast("未能连接到服务器，请检查网络");
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		Bundle bundle;
		switch (v.getId()) {
		case R.id.dynamic_layout:
			CallBackAction.callActivity(PersonalInfomationSelfActivity.this,
					DynamicPageActivity.class);
			break;

		case R.id.back:
			onBackPressed();
			break;
		// The editor bundle is built from the displayed views rather than the JSON, with the
		// placeholder signature mapped back to an empty string.
		case R.id.right_text:
			bundle = new Bundle();
			bundle.putString("role", identity.getText().toString());
			if (sign.getText().equals(
					getResources().getText(
							R.string.usercenter_instruction_text))) {
				bundle.putString("sign", "");
			} else {
				bundle.putString("sign", sign.getText().toString());
			}
			bundle.putString("name", title.getText().toString());
			bundle.putSerializable("imageURL", imageURL);
			CallBackAction.callActivity(PersonalInfomationSelfActivity.this,
					PersonalInfomationSelfEditorActivity.class, bundle);
			break;
		}
	}

	/****
	 * 初始化viewPager中的view
	 * 
	 * @param headArray
	 */
	private void InitViewPager(JSONArray headArray) {
		try {
			imgListViews = new ArrayList<View>();
			// The dots are built first, and the first is marked focused to match the pager's
			// initial page 0; the group is cleared first so a second render does not add a
			// duplicate set.
			tips = new ImageView[headArray.length()];
			group.removeAllViews();
			for (int i = 0, tipslen = tips.length; i < tipslen; i++) {
				ImageView imageView = new ImageView(this);
				// Each dot is 15×15 px with a 10 px left gap.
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

			if (!imageURL.isEmpty()) {
				imageURL.clear();
			}
			for (int i = 0, headlen = headArray.length(); i < headlen; i++) {
				ImageView imageView = new ImageView(getApplicationContext());
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				// The later call overrides the earlier one, so head images are centre-cropped.
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The image address is the head picture path plus the file name from the array,
				// and the same name is kept in imageURL.
				imageLoader.displayImage(
						"https://www.app-host.example:8080/publicfile/picture/head/"
								+ headArray.getString(i), imageView, options);
				imageURL.add(headArray.getString(i));
				imgListViews.add(imageView);
			}
		} catch (JSONException e) {
			LogHelper.e("PI_json", "jsonError-------" + e.getMessage());
		}

		// This runs outside the try, so the pager gets a fresh adapter even after a JSON error,
		// holding whichever views were made.
		mImageScroll.setAdapter(new MyPagerAdapter(imgListViews));
		mImageScroll.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// The page position modulo the view count gives the dot index; with 3 images, position 4
		// selects dot 1.
		setImageBackground(position % imgListViews.size());
	}

	/**
	 * 设置选中的page界面
	 * 
	 * @param selectItems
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
	 * 添加图片
	 * 
	 * @param dynamicArray
	 */
	private void addDynamicImage(JSONArray dynamicArray) {
		try {
			// Old thumbnails are removed first, so each render replaces the row instead of
			// appending to it.
			activityListLayout.removeAllViews();
			int len = dynamicArray.length();
			for (int i = 0; i < len; i++) {
				View view = LayoutInflater.from(this).inflate(
						R.layout.personal_dynamic_image_item, null);
				int screenW = BaseTools.getWindowsWidth(this);
				// Each thumbnail is a square one fifth of the screen width, e.g. 1080 px gives 216
				// px, with a 10 px left margin.
				int imgW = screenW / 5;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						imgW, imgW);
				ImageView imageView = (ImageView) view.findViewById(R.id.dimg);
				params.setMargins(10, 0, 0, 0);
				imageView.setLayoutParams(params);
				imageLoader.displayImage(
						"https://www.app-host.example:8080/publicfile/picture/activity/"
								+ dynamicArray.getString(i), imageView, options);
				activityListLayout.addView(imageView);
			}
		} catch (JSONException e) {
			LogHelper.e("PI_json", "jsonError-------" + e.getMessage());
		}
	}

}
