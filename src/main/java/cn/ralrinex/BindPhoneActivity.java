/*
 * Binds a phone number to the signed-in account in two steps. A verification code is generated
 * locally and sent to the server in hashed form for SMS delivery, and the user must type it back
 * before the bind request goes out. Both requests run through GetDataTask and report to one
 * main-looper Handler, which reads requestCode to tell the responses apart and also drives the
 * resend button's 60-second countdown. A successful bind stores the number in shared preferences
 * and returns it to the caller with result code 2.
 */
package cn.ralrinex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ralrinex.base.SwipeBackActivity;
import cn.ralrinex.encryption.Md5Encryption;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.thread.SendTimeThread;
import cn.ralrinex.tool.DialogHandler;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.view.LoadingDialogWithWord;
import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneActivity extends SwipeBackActivity implements View.OnClickListener{
	private TextView back,title;
	private EditText phoneEditText,verifyEditText;
	private TextView submitBtn;
	private LoadingDialogWithWord loadingDialog;
	/**
	 * One parameter list shared by both requests; each request method clears it and refills it
	 * before sending.
	 */
	private ArrayList<BasicNameValuePair> param;

	TextView codeTimeText;
	/**
	 * TIME is the countdown length in ticks; time counts down from it, and clickFlag becomes 1
	 * once the first countdown has finished.
	 */
	private final int TIME=60;
	int time;
	int clickFlag;
	Drawable code_normal;
	Drawable code_sending;
	SendTimeThread sendTimeThread;

	private Handler handler;
	/**
	 * The plain code generated for the last SMS request; submit compares the typed code with it
	 * before the bind request is allowed.
	 */
	private String code="";
	/**
	 * Tells the handler which request the next 200 response belongs to: 0 for the SMS code, 1 for
	 * binding.
	 */
	private int requestCode = 0;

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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bundle_phone_null);
		initView();
		initData();
		initHandler();
	}
	//控件是视图的基本构建块。UI控件包括文本框，按钮，拖动条，以及更多的控件。继承自View类，
	//一个控件能够接受用户的行为并作出相应的反应，为此，一个控件能够定义自己的事件监听器来监听该控件上面发生的事件。
	@Override
	protected void initView() {
		title = (TextView) findViewById(R.id.title);
		back = (TextView) findViewById(R.id.back);
		submitBtn = (TextView) findViewById(R.id.submit_btn);
		phoneEditText = (EditText) findViewById(R.id.phone_account);
		verifyEditText = (EditText) findViewById(R.id.verify);
		codeTimeText = (TextView) findViewById(R.id.verify_btn);
		
		
	}
	
	@Override
	protected void initData() {
		title.setText("绑定手机号码");
		back.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
		loadingDialog = DialogHandler.createLoadingDialog(this, "正在为您绑定手机...");
		
		param = new ArrayList<BasicNameValuePair>();
		
		this.time=TIME;
		this.clickFlag=0;
		codeTimeText.setOnClickListener(this);
		code_normal = getResources().getDrawable(R.drawable.verify_normal);
		code_sending = getResources().getDrawable(R.drawable.verify_sending);
	}
	
	private void initHandler() {
		// Message codes: 200 carries the response body as a JSON string, 404 marks a failed
		// request, 1 ends the countdown and 2 is one countdown tick.
		handler = new Handler(this.getApplicationContext().getMainLooper()){
			@SuppressLint("NewApi")
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case 200:
						JSONObject info= new JSONObject((String) msg.obj);
						switch (requestCode) {
						case 0://发送短信
							if(info.getInt("code")==200) {
								showToast("验证码发送成功,请留意您的短信");
							}
							if(info.get("code").toString().equals("40000")){
								showToast("发送失败，请重新发送！");
							}
							if(info.get("code").toString().equals("40001")){
								showToast("发送失败，手机号码格式错误！");
							}
							break;

						case 1://绑定手机号码
							if(info.getInt("code") == 200){//成功绑定
								Bundle bundle = new Bundle();  
								// The trimmed number is both saved locally and returned to the
								// caller under the key phone.
								bundle.putString("phone", phoneEditText.getText().toString().trim());
								//本地保存手机号码
								setSharedPerefrenceString("phone", phoneEditText.getText().toString().trim());
								Intent intent = new Intent(BindPhoneActivity.this,PersonalInfomationSelfEditorActivity.class);  
								intent.putExtras(bundle);  
								// Result code 2 lets the calling screen recognise the bound
								// number; the dialog is closed before the activity finishes.
								setResult(2,intent);
								loadingDialog.cancel();
								finish();
							}else {
								loadingDialog.cancel();
								if(info.getInt("code") == 201){
									showToast("该手机号已绑定一个账号，请更换手机号码！");
								}else{
									showToast("网络错误！错误代码："+info.getInt("code"));
								}
							}
							break;
						case 2://没有绑定手机号码者发送短信
							if(info.getInt("code")!=200) {
								showToast("网络错误！错误代码："+info.getInt("code"));
							}
							break;
							
						default:
							break;
						}
						break;
					case 404:
						loadingDialog.cancel();
						showToast("网络繁忙!");
						break;
					case 1:
						time=TIME;
						clickFlag=1;
						codeTimeText.setBackground(code_normal);
						codeTimeText.setClickable(true);
						codeTimeText.setText("重新获取");
						break;
					case 2:
						// Worked example: at time 60 a tick shows (59) and leaves time at 59;
						// after 60 ticks the text reads (0) and time is 0, so the next tick stops
						// the thread.
						if (time >= 1) {
							codeTimeText.setClickable(false);
							codeTimeText.setText("重新发送(" + (time - 1) + ")");
							time--;
						} else {
							sendTimeThread.stopThread();
						}	
						break;	
					default:
						break;
						
					}
				} catch (JSONException e) {
					loadingDialog.cancel();
					showToast("网络繁忙!");
				}
				
			}
		};
		sendTimeThread =new SendTimeThread(handler);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.verify_btn:
			// Only a trimmed number of exactly 11 characters starts the countdown and the SMS
			// request.
			if(phoneEditText.getText().toString().trim().equals("")||phoneEditText.getText().toString().trim().length()!=11){
				showToast("请输入正确的11位手机号码");
			}else {
				this.codeTimeText.setBackground(code_sending);
				codeTimeText.setText("重新发送(60)");
				codeTimeText.setClickable(false);
				// The first countdown uses the thread built in initHandler. Once a countdown has
				// finished (clickFlag 1), a fresh SendTimeThread is built, since the first one has
				// already been started.
				if(clickFlag==0){
					sendTimeThread.start();
				}else{
					sendTimeThread=new SendTimeThread(handler);
					sendTimeThread.start();
				}
				sendVerifyCodeRequest();
			}
			break;
		//绑定手机号码
		case R.id.submit_btn:
			// Checks run in order: a number shorter than 11 characters, then a code shorter than 6
			// (for example 12345), then an exact match with the generated code. Only after all
			// three pass is the bind request sent.
			if(phoneEditText.getText().toString().trim().length()<11){
				showToast("请输入正确的11位手机号码");
			}else 
			if(verifyEditText.getText().toString().trim().length()<6){
				 showToast("验证码错误");
			}else{
				if(verifyEditText.getText().toString().trim().equals(code)){
					bindPhoneRequest();
				}else{
					showToast("验证码错误");
				}
			}
			break;
		case R.id.back:
			onBackPressed();
			break;
		default:
			break;
		}
		
	}
	/**
	 * 发送验证码到手机上
	 */
	private void sendVerifyCodeRequest(){
		// A new code is generated on every send, so an earlier code stops matching at submit; the
		// server receives only its EncryptPwd3 form.
		code = Md5Encryption.getCode();
		if(!param.isEmpty()){
			param.clear();
		}
		if(NetworkUitl.is_Network_Available(getApplicationContext())){
			//phone phoneNumber  code code
			param.add(new BasicNameValuePair("phone", phoneEditText.getText().toString().trim()));
			param.add(new BasicNameValuePair("code", Md5Encryption.EncryptPwd3(code)));
			GetDataTask sendCodeRequest = new GetDataTask("https://app-server.example:8080/JIERIYUE/sendCaptcha", handler);
			sendCodeRequest.setParams(param, true);
			// requestCode is set before execute so the handler takes the right case when the
			// response arrives.
			requestCode = 0;
			sendCodeRequest.execute();
		}else{
			showToast("未能连接到服务器，请检查网络");
			
		}
	}
	/***
	 * 绑定手机号码请求
	 */
	private void bindPhoneRequest(){
		if(!param.isEmpty()){
			param.clear();
		}
		if(NetworkUitl.is_Network_Available(getApplicationContext())){
		// The session id from shared preferences identifies the account being updated.
		param.add(new BasicNameValuePair("ssId", getSharedPerefrenceString("ssId")));
		param.add(new BasicNameValuePair("phone", phoneEditText.getText().toString().trim()));
		param.add(new BasicNameValuePair("code", verifyEditText.getText().toString().trim()));
		GetDataTask bindPhoneRequests = new GetDataTask("https://app-server.example:8080/JIERIYUE/modifyPhone", handler);
		bindPhoneRequests.setParams(param, true);
		requestCode = 1;
		loadingDialog.show();
		bindPhoneRequests.execute();
	}else{
		showToast("未能连接到服务器，请检查网络");
		
	}
		
	}

	
}
