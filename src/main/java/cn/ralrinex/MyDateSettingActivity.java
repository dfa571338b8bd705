/*
 * Shows a settings screen whose top area is sized to a third of the window height, and opens a
 * booking dialog when the eat option is tapped. The activity is the click listener both for its
 * own back and eat views and for the dialog's begin-date and reset views, so every tap goes
 * through onClick. The dialog field keeps the most recently shown dialog, which is what reset
 * cancels.
 */
package cn.ralrinex;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralrinex.base.BaseActivity;
import cn.ralrinex.tool.BaseTools;

public class MyDateSettingActivity extends BaseActivity implements View.OnClickListener{
	private TextView title,back;
	private TextView eatBtn;
	private RelativeLayout areaLayout;
	/**
	 * Set only when the eat view is tapped; the reset case cancels whichever dialog was created
	 * last.
	 */
	Dialog dialog;
	private int screenH=0;
	private int arealayoutH=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydate_setting);
		initView();
		initData();
	}
	
	@Override
	protected void initView() {
		/**
		 * 顶部布局
		 */
		title=(TextView)findViewById(R.id.title);
		back=(TextView)findViewById(R.id.back);
		eatBtn=(TextView)findViewById(R.id.eat_layout);
		areaLayout=(RelativeLayout)findViewById(R.id.title_layout);
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	protected void initData() {
		screenH=BaseTools.getWindowsHeight(this);
		// For example, a 1920-pixel-high window gives a 640-pixel-high top area; the rest of the
		// screen keeps its layout height.
		arealayoutH=screenH/3;
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,arealayoutH);
		areaLayout.setLayoutParams(params);
		title.setText("我要约节");
		
		
		back.setOnClickListener(this);
		eatBtn.setOnClickListener(this);
		
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.eat_layout:
			// The eat view's current text becomes the type label shown inside the dialog.
			dialog=createMydateDialog(this,this,eatBtn.getText().toString());
			dialog.show();
			break;
		case R.id.back:onBackPressed();
			break;
		// The reset view lives inside the dialog and only reaches this switch because the activity
		// was passed as the dialog's listener.
		case R.id.reset:
			dialog.cancel();
			break;
		}
	}
	/**
	 * 创建mydate约节dialog
	 * @param context
	 * @param listener
	 * @param type
	 * @return
	 */
	public Dialog createMydateDialog(Context context,View.OnClickListener listener,String type){
		
		// The begindate and reset views share the caller's listener, so that listener must handle
		// both ids.
		Dialog dialog = new Dialog(context, R.style.MyDialog);
		View view = LayoutInflater.from(context).inflate(R.layout.mydate_create_dialog, null);	
		TextView begindate=(TextView)view.findViewById(R.id.begindate);
		TextView reset=(TextView)view.findViewById(R.id.reset);
		TextView mydateType=(TextView)view.findViewById(R.id.mydate_type);	
		mydateType.setText(type);
	
		begindate.setOnClickListener(listener);
		reset.setOnClickListener(listener);
		
		dialog.setContentView(view);

		return dialog;		
	}
	
}
