package cn.ralrinex;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ralrinex.base.BaseActivity;
import cn.ralrinex.encryption.Md5Encryption;
import cn.ralrinex.io.rong.RongController;
import cn.ralrinex.service.SystemMessageService;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.thread.SendTimeThread;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.DialogHandler;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.tool.SharedPreferencesHelper;
import cn.ralrinex.tool.StringHelper;
import cn.ralrinex.view.LoadingDialogWithWord;
import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private static final int TIME = 60;
	private static final int COUNTDOWN_OK_CODE = 1;
	private static final int COUNTDOWN_CODE = 2;

	private TextView codeTimeText;// 发送短信按钮
	private int time, clickFlag;// 倒计时时间，重置按钮状态标记，0：第一次点击按钮，1：不是第一次点击
	private TextView loginBtn;// 登陆按钮
	private TextView callbackPassword;// 找回密码按钮
	private EditText phone;// 手机号码编辑
	private EditText codeText;// 验证码编辑

	private Drawable code_normal, code_sending; // 验证码按钮正常状态背景资源和正在发送状态背景资源

	private SendTimeThread sendTimeThread; // 验证码发送倒计时线程
	private ArrayList<BasicNameValuePair> param; // http请求参数

	private Handler handler;
	private int requestCode = 0; // http请求标记
	private String token = ""; // 登陆需要的token值
	private String code = ""; // 验证码

	private LoadingDialogWithWord loadingDialog; // 登陆等待进度条

	private String pcode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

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
	protected void onDestroy() {
		sendTimeThread.stopThread();
		super.onDestroy();
	}

	/*
	 * 初始化信息处理
	 */
	private void initHandler() {

		handler = new Handler(getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {

				try {
					switch (msg.what) {
					case COUNTDOWN_OK_CODE:
						time = TIME;
						clickFlag = 1;
						codeTimeText.setBackground(code_normal);
						codeTimeText.setClickable(true);
						codeTimeText.setText("重新获取");

						break;
					case COUNTDOWN_CODE:

						if (time >= 1) {
							codeTimeText.setText("("
									+ (time - 1)
									+ "s)后重新获取");
							time--;
						} else {
							sendTimeThread.stopThread();
						}

						break;

					case 200:

						JSONObject jsonObj = new JSONObject((String) msg.obj);

						switch (requestCode) {
						case 1: // 验证码请求

							if (jsonObj.getInt("code") == 200) {

								token = jsonObj.get("token").toString();

								showToast("验证码发送成功！");

							} else {
								showToast("网络繁忙！错误代码：" + jsonObj.getInt("code"));
							}
							break;

						case 2: // 登陆

							if (jsonObj.getInt("code") == 200) {

								setSharedPerefrenceString(
										"currentFestivalTime",
										Long.toString(jsonObj
												.getLong("currentFestivalTime")));
								setSharedPerefrenceString(
										"currentFestivalId",
										jsonObj.get("currentFestivalId")
												.toString());
								setSharedPerefrenceString(
										"currentFestivalName",
										jsonObj.getString("currentFestivalName"));
								setSharedPerefrenceString(
										"nextFestivalTime",
										Long.toString(jsonObj
												.getLong("nextFestivalTime")));
								setSharedPerefrenceString(
										"nextFestivalId",
										jsonObj.get("nextFestivalId")
												.toString());
								setSharedPerefrenceString(
										"nextFestivalName",
										jsonObj.getString("nextFestivalName"));
								setSharedPerefrenceString("token",
										jsonObj.getString("token"));
								setSharedPerefrenceString("id",
										jsonObj.get("id").toString());
								setSharedPerefrenceString("head",
										jsonObj.getString("head"));
								setSharedPerefrenceString("ssId",
										jsonObj.getString("ssId"));
								setSharedPerefrenceString("nickname",
										jsonObj.getString("nickname"));
								setSharedPerefrenceString("role",
										jsonObj.getString("role"));
								setSharedPerefrenceString(
										"currentFestivalImage",
										jsonObj.getString("currentFestivalImage"));

								setSharedPerefrenceBoolean("sex",
										jsonObj.getBoolean("sex"));
								setSharedPerefrenceBoolean("hideyue", false);
								setSharedPerefrenceBoolean("isfirstStart",
										false); // 把第一次启动标记改为false

								SharedPreferencesHelper.setDesEncryptionString(
										LoginActivity.this, 0, "passCode", pcode);

								RongController.connectRongServer(LoginActivity.this, jsonObj.getString("token"));

								CallBackAction
										.callService(LoginActivity.this,
												SystemMessageService.class);
							} else if (jsonObj.getInt("code") == 204) {
								showToast("此手机还没绑定任何帐号！");
							} else {
								showToast("网络繁忙");
							}

							break;
						default:
							break;
						}
						loadingDialog.cancel();
						break;
					case 404:
						loadingDialog.cancel();
						showToast("网络繁忙");
						break;

					default:
						break;
					}

				} catch (Exception e) {
					loadingDialog.cancel();
					LogHelper.e("loginActivity", e.getMessage());
				}
			};
		};

	}

	/*
	 * 初始化UI
	 */
	@Override
	protected void initView() {

		codeTimeText = (TextView) findViewById(R.id.verify_btn);
		loginBtn = (TextView) findViewById(R.id.login_btn);
		callbackPassword = (TextView) findViewById(R.id.forget_psw);
		codeText = (EditText) findViewById(R.id.verify);
		phone = (EditText) findViewById(R.id.phone);

		code_normal = getResources().getDrawable(R.drawable.verify_normal);
		code_sending = getResources().getDrawable(R.drawable.verify_sending);

	}

	/*
	 * 初始化数据
	 */
	@Override
	protected void initData() {
		time = TIME;
		clickFlag = 0;
		param = new ArrayList<BasicNameValuePair>();
		codeTimeText.setOnClickListener(this); // 验证码发送按钮
		loginBtn.setOnClickListener(this); // 登陆按钮
		callbackPassword.setOnClickListener(this); // 找回密码按钮
		sendTimeThread = new SendTimeThread(handler); // 初始化倒计时线程

		loadingDialog = DialogHandler.createLoadingDialog(this, "正在登录...");
	}

	@Override
	public void onClick(View v) {

		String phoneString = phone.getText().toString().trim();

		String codeString = codeText.getText().toString().trim();

		switch (v.getId()) {
		case R.id.verify_btn: // 验证码发送按钮

			if (phoneString.equals("") || phoneString.length() < 11) {

				showToast("请输入正确的手机号码");

			} else {

				codeTimeText.setBackground(code_sending); // 设置验证码发送按钮状态背景
				if (clickFlag == 0) { // 第一次发送验证码
					codeTimeText.setClickable(false);
					codeTimeText.setText("(" + TIME
							+ "s)后重新获取");
					sendTimeThread.start();
				} else {
					codeTimeText.setClickable(false);
					sendTimeThread = new SendTimeThread(handler);
					sendTimeThread.start();
				}

				sendCodeRequest();

			}

			break;

		case R.id.login_btn: // 登陆按钮

			if (phoneString.equals("") || phoneString.length() < 11) {
				showToast("请输入正确的手机号码");
			} else {

				if (codeString.equals("") || codeString.length() < 6
						|| !codeString.equals(code)) {
					showToast("验证码错误");
				} else {
					if(token.equals("")){
						showToast("请重新获取验证码");
					}else{
					loginRequest();
					loadingDialog.show();
					}
				}

			}

			break;
		default:
			break;
		}
	}

	/*
	 * 请求验证码网络请求
	 */
	private void sendCodeRequest() {

		if (!param.isEmpty()) {
			param.clear();
		}

		if (NetworkUitl.is_Network_Available(this)) {
			code = Md5Encryption.getCode();
			param.add(new BasicNameValuePair("phone", phone.getText()
					.toString().trim()));
			param.add(new BasicNameValuePair("code", Md5Encryption
					.EncryptPwd3(code)));

			GetDataTask sendCodeRequestTask = new GetDataTask("https://server.example:8080/JIERIYUE/sendCaptcha",
					handler);
			sendCodeRequestTask.setParams(param, true);
			requestCode = 1;
			sendCodeRequestTask.execute();
		} else {
			showToast("未能连接到服务器，请检查网络");
		}

	}

	/**
	 * 登陆请求，生成随机密码一并提交
	 */
	private void loginRequest() {
		if (!param.isEmpty()) {
			param.clear();
		}
		//生成随机密码
		pcode = StringHelper.getRandomCode();
		
		if (NetworkUitl.is_Network_Available(this)) {

			param.add(new BasicNameValuePair("phone", phone.getText()
					.toString().trim()));
			param.add(new BasicNameValuePair("token", token));
			param.add(new BasicNameValuePair("password", pcode));
			param.add(new BasicNameValuePair("code", codeText.getText()
					.toString().trim()));

			GetDataTask loginRequestTask = new GetDataTask("https://server.example:8080/JIERIYUE/loginByPhone",
					handler);
			loginRequestTask.setParams(param, true);
			requestCode = 2;
			loginRequestTask.execute();
		} else {
			showToast("未能连接到服务器，请检查网络");
		}

	}

}
