/*
 * Collects a nickname and avatar to finish sign-up, then registers the account with two chained
 * requests. Tapping complete first uploads the chosen avatar. When the upload reply carries code
 * 200, the returned path goes into the registration JSON, which is posted next. One handler on the
 * main looper receives both replies, along with location and image-ready messages, and the
 * requestCode field tells it which reply has arrived. On a successful registration the returned
 * session and festival fields are saved to preferences, the earlier sign-up screens are finished,
 * and the chat connection and the message service are started.
 */
package cn.ralrinex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralrinex.base.BaseActivity;
import cn.ralrinex.io.rong.RongController;
import cn.ralrinex.service.SystemMessageService;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.BDLocationUtil;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.CleanCacheTool;
import cn.ralrinex.tool.DialogHandler;
import cn.ralrinex.tool.ImageHelper;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.tool.RandomNickName;
import cn.ralrinex.tool.SharedPreferencesHelper;
import cn.ralrinex.tool.StringHelper;
import cn.ralrinex.view.LoadingDialogWithWord;
import cn.ralrinex.view.RoundImageView;
import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPersonalInfoActivity extends BaseActivity implements
		View.OnClickListener {

	private static String TAG = RegisterPersonalInfoActivity.class
			.getSimpleName();
	/* 头像名称 */
	private static final String IMAGE_FILE_NAME = "festival.jpg";

	private TextView addText;
	private TextView randomNickname;
	private TextView completeBtn;
	private RoundImageView headImageView;
	private EditText nicknameEditText;
	private Bundle bundle;
	private LinearLayout pageLayout;
	private Handler handler;
	private LoadingDialogWithWord loadingDialog;
	private ArrayList<BasicNameValuePair> params;
	private GetDataTask requestTask;

	/**
	 * Dialog entries: index 0 opens the gallery and index 1 the camera, matching the which switch
	 * in showDialogs.
	 */
	private String[] items = { "选择本地图片", "拍照" };
	/* 请求码 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int IMAGE_SHOTS_REQUEST_CODE = 2;
	/**
	 * Tells the handler which request the next 200 message answers: 0 for the avatar upload, 1 for
	 * registration. Set by uploadHeadImageFile and registrationAction.
	 */
	private int requestCode = 0;
	/**
	 * Server-side path taken from the upload reply and sent as headFileName in the registration
	 * JSON.
	 */
	private String headFileName = "";
	/**
	 * Local path of the cropped avatar, set when the crop screen returns; it stays empty until
	 * then.
	 */
	private String headFile = "";
	/**
	 * Random password made for each registration attempt; it is saved, encrypted, only after the
	 * server accepts the registration.
	 */
	private String pwd = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this call comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_personal_info);
		// Extras from the previous sign-up step. They are read for sex, birthday and identify, so
		// they must be present.
		bundle = this.getIntent().getExtras();
		initView();
		initData();

	}

	@Override
	protected void initView() {
		addText = (TextView) findViewById(R.id.add_Text);
		randomNickname = (TextView) findViewById(R.id.create_nikmane_btn);
		completeBtn = (TextView) findViewById(R.id.complete_btn);
		headImageView = (RoundImageView) findViewById(R.id.headimg);
		nicknameEditText = (EditText) findViewById(R.id.nikmane);
		pageLayout = (LinearLayout) findViewById(R.id.page_layout);

	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(RegisterPersonalInfoActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(RegisterPersonalInfoActivity.this);
	}

	@Override
	protected void initData() {
		if (bundle.getBoolean("sex")) {
			pageLayout.setBackgroundResource(R.color.location_address);
		} else {
			pageLayout.setBackgroundResource(R.color.girl_bg);

		}
		addText.setOnClickListener(this);
		headImageView.setOnClickListener(this);
		randomNickname.setOnClickListener(this);
		completeBtn.setOnClickListener(this);
		params = new ArrayList<BasicNameValuePair>();
		loadingDialog = DialogHandler.createLoadingDialog(this, "正在跳转...");
		// Built on the main looper, so replies from background work reach the views on the UI
		// thread.
		handler = new Handler(getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 200:
					try {
						// A 200 what only means that a reply arrived; the server's own code field
						// decides whether it succeeded.
						switch (requestCode) {
						case 0:
							JSONObject headimageObject = new JSONObject(
									(String) msg.obj);
							if (headimageObject.getInt("code") == 200) {
								headFileName = headimageObject.getString("path");
								// The registration request is chained here, only after the
								// avatar's server path is known.
								registrationAction();
								LogHelper.i("register upload head",
										"-------- successful!! --------");
							} else {
								loadingDialog.cancel();
								showToast("网络繁忙！请重新选择点击注册！");
							}
							break;
						case 1:
							JSONObject registrationInfo = new JSONObject(
									(String) msg.obj);
							if (registrationInfo.getInt("code") == 200) {
								// Times are stored as decimal strings of longs. Ids use
								// get().toString(), so both numeric and text ids are kept.
								setSharedPerefrenceString(
										"currentFestivalTime", Long
												.toString(registrationInfo
														.getLong("currentFestivalTime")));
								setSharedPerefrenceString("currentFestivalId",
										registrationInfo.get("currentFestivalId")
												.toString());
								setSharedPerefrenceString(
										"currentFestivalName",
										registrationInfo
												.getString("currentFestivalName"));
								setSharedPerefrenceString("nextFestivalTime",
										Long.toString(registrationInfo
												.getLong("nextFestivalTime")));
								setSharedPerefrenceString("nextFestivalId",
										registrationInfo.get("nextFestivalId")
												.toString());
								setSharedPerefrenceString("nextFestivalName",
										registrationInfo
												.getString("nextFestivalName"));
								setSharedPerefrenceString("currentFestivalImage",
										registrationInfo.getString("currentFestivalImage"));
								setSharedPerefrenceString("token",
										registrationInfo.getString("token"));
								setSharedPerefrenceString("id", registrationInfo
										.get("id").toString());
								setSharedPerefrenceString("head",
										registrationInfo.getString("head"));
								setSharedPerefrenceString("ssId",
										registrationInfo.getString("ssId"));
								// Nickname, birthday, role and sex come from local input rather
								// than from the reply.
								setSharedPerefrenceString("nickname",
										nicknameEditText.getText().toString()
												.trim());
								setSharedPerefrenceString("birthday",
										bundle.getString("birthday"));
								setSharedPerefrenceString("role",
										bundle.getString("identify"));
								setSharedPerefrenceBoolean("isfirstStart",
										false);
								setSharedPerefrenceBoolean("hideyue", false);
								// The generated password is stored through the DES helper under
								// passCode.
								SharedPreferencesHelper
										.setDesEncryptionString(
												RegisterPersonalInfoActivity.this,
												0, "passCode", pwd);
								setSharedPerefrenceBoolean("sex",
										bundle.getBoolean("sex"));
								loadingDialog.cancel();
								// Closes the earlier sign-up screens through their static
								// references, so both must still be set when this runs.
								RegisterInfoActivity.registerInfoActivity
										.finish();
								RegisterIdentifyActivity.registerIdentifyActivity
										.finish();
								RongController
										.connectRongServer(
												RegisterPersonalInfoActivity.this,
												registrationInfo
														.getString("token"));
								CallBackAction
										.callService(
												RegisterPersonalInfoActivity.this,
												SystemMessageService.class);
							} else {
								loadingDialog.cancel();
								showToast("网络繁忙！可重新点击注册！ "
										+ "错误代码："
										+ registrationInfo.getInt("code"));
							}
							break;
						}
					} catch (JSONException e) {
						LogHelper.e(TAG,
								"Jsonarray--Error----" + e.getMessage());
						e.printStackTrace();
						loadingDialog.cancel();
						showToast("网络繁忙！请重试");
					}

					break;
				case 404:
					loadingDialog.cancel();
					showToast("网络繁忙！请重试");
					break;
				// Location updates carry x under key 0 and y under key 1. They are only logged
				// here; registrationAction reads coordinates from preferences instead.
				case 1:
					SparseArray<Double> location = (SparseArray<Double>) msg.obj;
					LogHelper.e("Register", "X :"
							+ String.valueOf(location.get(0)) + "---Y: "
							+ String.valueOf(location.get(1)));
					break;
				// Posted by onActivityResult after cropping, so the avatar preview is updated
				// through the message queue.
				case 7:
					setHeadimage((String) msg.obj);
					break;
				}
			}

		};

	}

	/**
	 * Registers the handler for location updates while the screen is visible; onStop removes it
	 * again.
	 */
	public void onStart() {
		BDLocationUtil.startLocationClientInstance(handler);
		super.onStart();
	}

	public void onStop() {
		BDLocationUtil.stopLocationClientInstance(handler);
		super.onStop();
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headimg:
			showDialogs();
			break;
		case R.id.add_Text:
			showDialogs();
			break;
		case R.id.create_nikmane_btn:
			nicknameEditText.setText(RandomNickName.getRandomNickName());
			break;
		case R.id.complete_btn:
			// The nickname and avatar checks and the network check happen in uploadImage before
			// anything is sent.
			uploadImage(headFile);
			break;
		case R.id.back:
			onBackPressed();
			break;
		}
	}

	private void showDialogs() {
		new AlertDialog.Builder(this).setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// 这里item是根据选择的方式
							Intent intentFromGallery = new Intent(
									Intent.ACTION_PICK, null);
							intentFromGallery.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*"); // 设置文件类型
							startActivityForResult(intentFromGallery,
									IMAGE_REQUEST_CODE);
							break;
						case 1:
							// 判断存储卡是否可以用，可用进行存储
							Intent intentFromCapture = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);

							// Without storage the capture still starts, but with no output file,
							// and onActivityResult then shows the storage toast instead of
							// cropping.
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
						}
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 结果码不等于取消时候
		if (resultCode != RESULT_CANCELED) {

			// The requestCode parameter hides the field of the same name; this switch reads the
			// parameter.
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				// 将选中的图片交给裁剪页面处理
				Uri imageUri = data.getData();
				String filePathString = ImageHelper.getRealPathFromURI(imageUri,
						this);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isInformation", false);
				bundle.putString("filePath", filePathString);
				CallBackAction.callSetResultActivity(this,
						ShotsImageActivity.class, bundle,
						IMAGE_SHOTS_REQUEST_CODE);
				break;
			case CAMERA_REQUEST_CODE:
				// Reads back the photo that the camera wrote to IMAGE_FILE_NAME and sends it to
				// the same crop screen.
				if (CleanCacheTool.hasSdcard()) {
					File tempFile = new File(
							Environment.getExternalStorageDirectory(),
							IMAGE_FILE_NAME);
					Bundle bundles = new Bundle();
					bundles.putBoolean("isInformation", false);
					bundles.putString("filePath", tempFile.getAbsolutePath());
					CallBackAction.callSetResultActivity(this,
							ShotsImageActivity.class, bundles,
							IMAGE_SHOTS_REQUEST_CODE);
				} else {
					showToast("未找到存储卡，无法存储照片！");
				}

				break;
			case IMAGE_SHOTS_REQUEST_CODE:
				// The crop screen returns the path of the cropped file under the data extra.
				String shotsImage = data.getExtras().getString("data");
				headFile = shotsImage;
				handler.obtainMessage(7, shotsImage).sendToTarget();
				break;
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void uploadImage(String filePath) {
		// The add hint is hidden only by setHeadimage, so a visible hint means no avatar has been
		// chosen yet. Blank or whitespace-only nicknames are refused too.
		if (nicknameEditText.getText().toString().trim().equals("")
				|| addText.getVisibility() == View.VISIBLE) {
			showToast("完善信息在注册，会好点吧。");
		} else {
			if (NetworkUitl.is_Network_Available(this)) {
				loadingDialog.show();
				uploadHeadImageFile(filePath);
			} else {
				showToast("未能连接到服务器，请检查网络");
			}
		}
	}

	private void setHeadimage(String filePath) {
		// Hiding the hint marks the avatar as chosen for the check in uploadImage.
		addText.setVisibility(View.GONE);
		headImageView.setVisibility(View.VISIBLE);
		headImageView.setImageDrawable(ImageHelper.bitmapToDrawable(filePath,
				this));
	}

	private void registrationAction() {
		try {
			// A fresh password on every call, so a retried registration sends a new one.
			pwd = StringHelper.getRandomCode();
			JSONObject json = new JSONObject();
			String sex = bundle.getBoolean("sex") ? "男" : "女";
			json.put("name", nicknameEditText.getText());
			json.put("password", pwd);
			// Expects the location_X and location_Y preferences to hold numeric text, since
			// parseDouble reads them.
			json.put("locationX",
					Double.parseDouble(getSharedPerefrenceString("location_X")));
			json.put("locationY",
					Double.parseDouble(getSharedPerefrenceString("location_Y")));
			json.put("birthday", bundle.getString("birthday"));
			json.put("sex", sex);
			json.put("role", bundle.getString("identify"));
			json.put("headFileName", headFileName);
			// Cleared so that only one json pair is sent when registration is retried.
			params.clear();
			params.add(new BasicNameValuePair("json", json.toString()));
			// 日志中不输出密码
			json.remove("password");
			LogHelper.e(TAG, "info----" + json.toString());
		} catch (JSONException e) {
			LogHelper.e(TAG, "Jsonarray--Error----" + e.getMessage());
			e.printStackTrace();
		}
		if (NetworkUitl.is_Network_Available(this)) {
			requestTask = new GetDataTask(
					"https://app-server.example:8080/JIERIYUE/registration",
					handler);
			requestTask.setParams(params, true);
			requestTask.execute();
			// The reply is handled on the main looper, which is busy running this method, so
			// requestCode is already 1 when that reply is read.
			requestCode = 1;
		} else {
			showToast("未能连接到服务器，请检查网络");
		}
	}

	private void uploadHeadImageFile(String uploadfilePath) {
		// Marks the next 200 reply as the upload answer before the upload starts.
		requestCode = 0;
		ImageHelper.uploadHeadImageFile(this, handler, uploadfilePath);
	}
}
