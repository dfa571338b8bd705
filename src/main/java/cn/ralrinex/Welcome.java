/*
 * Splash screen that shows an image, imports the bundled SQLite database, and uses a 500 ms
 * animation as a timer before deciding where to go. On first start it opens WelcomeGuideActivity.
 * Otherwise it sends an auto-login request with the stored id and decrypted password through
 * GetDataTask, and its handler reacts to message codes 200 and 404. A successful reply is copied
 * into shared preferences, then the returned token connects RongController and
 * SystemMessageService is started. Failures show a toast and finish the screen.
 */
package cn.ralrinex;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import cn.ralrinex.base.BaseActivity;
import cn.ralrinex.io.rong.RongController;
import cn.ralrinex.service.SystemMessageService;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.ABIOUtil;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.ImageHelper;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.tool.SharedPreferencesHelper;
import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎页
 *
 */
public class Welcome extends BaseActivity {

	View view;
	private AlphaAnimation  start_anima;

	private ImageView imageView;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		view = View.inflate(this, R.layout.welcome, null);
		setContentView(view);

		initView();
		// The handler must exist before initData, because the animation's end leads to redirectTo,
		// which gives the handler to the request task.
		initHandler();
		initData();

	}

	@Override
	protected void initView() {
		imageView = (ImageView) findViewById(R.id.imageview);
	}

	@SuppressLint("SdCardPath")
	@Override
	protected void initData() {
		String DB_PATH = "/data/data/cn.ralrinex/databases/";
		String DB_NAME = "weike_school.db";
		Bitmap bitmap = ImageHelper.readBitMap(this, R.drawable.splash);
		imageView.setImageBitmap(bitmap);

		ABIOUtil.importSQLitDB(getBaseContext(), DB_PATH, DB_NAME);
		// Alpha goes from 1 to 1, so nothing visibly changes; the animation serves only as a 500
		// ms delay whose end calls redirectTo.
		start_anima = new AlphaAnimation(1, 1);
		start_anima.setDuration(500);// 设置动画显示时间
		view.startAnimation(start_anima);
		start_anima.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {

				redirectTo();

			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}

		});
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
	public void onStop() {
		super.onStop();
	}


	private void initHandler() {
		handler = new Handler(getMainLooper()) {

			public void handleMessage(Message msg) {

				JSONObject loginInfo = null;
				try {
					switch (msg.what) {
						// The message obj is expected to be the reply's JSON string, and its own
						// "code" field must also be 200 before anything is stored.
						case 200:
							loginInfo = new JSONObject((String) msg.obj);
							if (loginInfo.getInt("code") == 200) {
								// Long values and ids are turned into strings, so ids given as
								// numbers or as strings are both stored the same way.
								setSharedPerefrenceString("currentFestivalTime", Long.toString(loginInfo
										.getLong("currentFestivalTime")));
								setSharedPerefrenceString("currentFestivalId", loginInfo.get(
										"currentFestivalId").toString());
								setSharedPerefrenceString("currentFestivalName", loginInfo
										.getString("currentFestivalName"));
								setSharedPerefrenceString("nextFestivalTime",
										Long.toString(loginInfo.getLong("nextFestivalTime")));
								setSharedPerefrenceString("nextFestivalId", loginInfo.get("nextFestivalId")
										.toString());
								setSharedPerefrenceString("nextFestivalName",
										loginInfo.getString("nextFestivalName"));
								setSharedPerefrenceString("token", loginInfo.getString("token"));
								setSharedPerefrenceString("id", loginInfo.get("id").toString());
								setSharedPerefrenceString("head", loginInfo.getString("head"));
								setSharedPerefrenceString("ssId", loginInfo.getString("ssId"));
								setSharedPerefrenceString("nickname", loginInfo.getString("nickname"));
								setSharedPerefrenceString("role", loginInfo.getString("role"));
								setSharedPerefrenceString("currentFestivalImage",
										loginInfo.getString("currentFestivalImage"));
								setSharedPerefrenceBoolean("sex", loginInfo.getBoolean("sex"));
								// hideyue is reset to false on every successful auto-login.
								setSharedPerefrenceBoolean("hideyue", false);

								// Connects with the same token that was just stored.
								RongController.connectRongServer(Welcome.this,
										loginInfo.getString("token"));
								CallBackAction.callService(Welcome.this, SystemMessageService.class);

							} else {
								showToast("网络繁忙！登录失败！,可重启网络。 错误代码：" + loginInfo.getInt("code"));
								finish();
							}
							break;
						case 404:
							showToast("网络错误！连接服务器失败");
							finish();
							break;
						default:
							break;
					}
				} catch (JSONException e) {
					LogHelper.e("welcome", ("Jsonarray--Error----" + e.getMessage()));
					e.printStackTrace();
					showToast("网络繁忙！登录失败！,可重启网络。");
					finish();
				}
			}
		};
	}

	/**
	 * 跳转主页面
	 */
	private void redirectTo() {
		/**
		 * Intent 引导页 判断操作 首次进入 从SharedPerferencs中读取是否第一次登陆，默认是第一次
		 * true是第一次，false 不是
		 */
		boolean isfirst = SharedPreferencesHelper.getBoolean(Welcome.this,0, "isfirstStart", true);
		// The default of true sends a fresh install to the guide and resets setting_sex to 0.
		if (isfirst) {
			setSharedPerefrenceInt("setting_sex", 0);
			CallBackAction.callActivity(this,WelcomeGuideActivity.class);
			finish();
		} else {
			// 自动登录程序
			ArrayList<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
			// Uses the id stored by the previous successful login.
			param.add(new BasicNameValuePair("id", getSharedPerefrenceString("id")));
			try {
			param.add(new BasicNameValuePair("password", SharedPreferencesHelper
						.getDesEncryptionString(this,0, "passCode")));
			} catch (Exception e) {
				LogHelper.e("autologin", e.getMessage());
			}
			GetDataTask requestTask = new GetDataTask("https://www.appserver.example:8080/JIERIYUE/autoLogin", handler);
			requestTask.setParams(param, true);
			// When offline, the login is skipped and MainActivity opens directly; when online, the
			// screen stays open until the handler gets the reply.
			if (NetworkUitl.is_Network_Available(this)) {
				requestTask.execute();
			} else {
				showToast("未能连接到服务器，请检查网络");
				CallBackAction.callActivity(Welcome.this,MainActivity.class);
				finish();
			}
		}
	}
}
