/*
 * Settings hub screen: it shows the current sex filter, hide radius and cache size, opens the
 * child settings screens, and clears the cache. The sex and hide labels come from the same
 * preference keys the child screens write. Those two screens are started for a result, and
 * onActivityResult redraws only the label that belongs to the returning request code. Clearing the
 * cache goes through a confirmation dialog, then a loading dialog and a TimerTool run on a Timer.
 * The main-looper handler refreshes the cache label once it receives message 1.
 */
package cn.ralrinex;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralrinex.base.SwipeBackActivity;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.CleanCacheTool;
import cn.ralrinex.tool.DialogHandler;
import cn.ralrinex.tool.ShareTools;
import cn.ralrinex.tool.TimerTool;
import cn.ralrinex.view.LoadingDialogWithWord;
import cn.jpush.android.api.JPushInterface;

import java.util.Timer;

/**
 * SettingActivity
 * 
 * @ClassName: SettingActivity
 * 
 */
public class SettingActivity extends SwipeBackActivity implements View.OnClickListener {

	private TextView back;
	private TextView title;
	private RelativeLayout setSexLayout;
	private RelativeLayout setMessageLayout;
	private RelativeLayout setHideLayout;
	private RelativeLayout setCleanLayout;
	private RelativeLayout setAboutLayout;
	private RelativeLayout setFeedbackLayout;
	private RelativeLayout setShareLayout;

	private TextView sexText;
	private TextView cacheText;
	private TextView hideText;

	private LoadingDialogWithWord progressDialog;
	private Dialog dialog;

	/**
	 * Set by initCacheSize: 0 when the cache tool reports exactly "0Byte", 1 otherwise; the clean
	 * row uses it to choose between a toast and the confirmation dialog.
	 */
	private int cleanFlag;
	private Handler handler;

	/**
	 * Request codes handed to the child screens and matched again in onActivityResult; both child
	 * screens return result 1 on back.
	 */
	private final static int SEX_CODE = 2;
	private final static int HIDE_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_main);

		// Order matters: initData dereferences the views found by initView and passes the
		// handler-backed dialogs around, so initView must run first.
		initView();
		initHandler();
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

		sexText = (TextView) findViewById(R.id.setting_sex_look_up);
		hideText = (TextView) findViewById(R.id.setting_hiding_area);
		cacheText = (TextView) findViewById(R.id.setting_cache_clear);

		setSexLayout = (RelativeLayout) findViewById(R.id.setting_sex);
		setHideLayout = (RelativeLayout) findViewById(R.id.setting_hide_layout);
		setMessageLayout = (RelativeLayout) findViewById(R.id.setting_message);
		setCleanLayout = (RelativeLayout) findViewById(R.id.setting_clean);
		setAboutLayout = (RelativeLayout) findViewById(R.id.setting_about);
		setFeedbackLayout = (RelativeLayout) findViewById(R.id.setting_freeback);
		setShareLayout = (RelativeLayout) findViewById(R.id.setting_share);
	}

	@Override
	protected void initData() {

		title.setText("设置");
		back.setOnClickListener(this);

		// The dialog's button listener is this activity, so its two buttons arrive in onClick as
		// left_layout (cancel) and right_layout (confirm).
		dialog = DialogHandler.createDialog(this, R.string.clean_cache_tips,
				R.string.dialog_clean_left_btn,
				R.string.dialog_clean_right_btn, this);
		progressDialog = DialogHandler.createLoadingDialog(this, "正在清除...");

		/**
		 * 跳转按钮的点击监听
		 */
		setSexLayout.setOnClickListener(this);
		setHideLayout.setOnClickListener(this);
		setMessageLayout.setOnClickListener(this);
		setCleanLayout.setOnClickListener(this);
		setAboutLayout.setOnClickListener(this);
		setFeedbackLayout.setOnClickListener(this);
		setShareLayout.setOnClickListener(this);

		initSex();
		initHide();
		initCacheSize();

	}

	private void initSex() {

		// Values 0, 1 and 2 are the ones SettingSexActivity stores; any other stored value leaves
		// the label as the layout defines it.
		switch (getSharedPerefrenceInt("setting_sex")) {

		case 0:
			sexText.setText("全部");
			break;
		case 1:
			sexText.setText("只看男性");
			break;
		case 2:
			sexText.setText("只看女性");
			break;
		default:
			break;

		}
	}

	private void initHide() {

		// Only 0, 5 and 10 are recognised, matching the kilometre values SettingHideActivity
		// stores under the same key.
		switch (getSharedPerefrenceInt("hideArea")) {

		case 0:
			hideText.setText("不设置隐身");
			break;
		case 5:
			hideText.setText("5公里内隐身");
			break;
		case 10:
			hideText.setText("10公里内隐身");
			break;
		}
	}

	private void initCacheSize() {

		cacheText.setText(CleanCacheTool.getCacheSize(getApplicationContext()));

		// The test is an exact string match, so a zero cache reported in any other format still
		// counts as non-empty and sets cleanFlag to 1.
		if (CleanCacheTool.getCacheSize(getApplicationContext()).equals(
				"0Byte")) {
			cleanFlag = 0;
			cacheText.setText("0");
		} else {
			cleanFlag = 1;
			cacheText.setText(CleanCacheTool
					.getCacheSize(getApplicationContext()));
		}
	}

	private void initHandler() {

		handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {

				// Only what == 1 is acted on; re-running initCacheSize also resets cleanFlag, so a
				// second tap after clearing gives the "nothing to clear" toast.
				if (msg.what == 1) {

					initCacheSize();
					showToast("清除完毕");
				}
			}
		};
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any non-zero result code triggers a refresh; a result of 0 leaves both labels as they
		// were, and unknown request codes are ignored.
		if (resultCode != 0) {

			switch (requestCode) {

			case HIDE_CODE:
				initHide();
				break;
			case SEX_CODE:
				initSex();
				break;
			}	
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.left_layout:
			dialog.cancel();
			break;
		case R.id.right_layout:
			dialog.cancel();
			// The steps run in order: close the confirmation, show the loading dialog, clear the
			// cache synchronously, then schedule the TimerTool with the progress dialog and
			// handler, first after 2 ms and then every 1000 ms.
			progressDialog.show();
			CleanCacheTool.cleanAllCache(this);
			Timer timer = new Timer();
			TimerTool timertask = new TimerTool(this, progressDialog, handler);
			timer.schedule(timertask, 2, 1 * 1000);
			break;
		case R.id.setting_sex:
			CallBackAction.callSetResultNoBundleActivity(this,
					SettingSexActivity.class, SEX_CODE);
			break;
		case R.id.setting_hide_layout:
			CallBackAction.callSetResultNoBundleActivity(this,
					SettingHideActivity.class, HIDE_CODE);
			break;
		case R.id.setting_message:
			CallBackAction.callActivity(this, SettingMessageActivity.class);
			break;
		case R.id.setting_clean:
			// Case 0 returns after the toast; case 1 only shows the confirmation, and the actual
			// clearing waits for right_layout.
			switch (cleanFlag) {

			case 0:
				showToast("无缓存可清除");
				return;
			case 1:
				dialog.show();

			}
			break;
		case R.id.setting_share:
			ShareTools.showShareView(this,
					"我在节日约等你，节日不再孤单，节日约会玩，约起来！",
					"http://www.share-site.example",
					"https://www.app-server.example:8080/jry.png");
			break;
		case R.id.setting_about:		
			CallBackAction.callActivity(this, AboutUsActivity.class);
			break;
		case R.id.setting_freeback:
			CallBackAction.callActivity(this, FeedbackActivity.class);
			break;
		case R.id.back:
			onBackPressed();
			break;
		}
	}
}
