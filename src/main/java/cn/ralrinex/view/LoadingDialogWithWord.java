/*
 * Builds its content in code: a row holding a spinner and a text view. The padding is 16dp
 * converted to pixels through the display density, which gives 32 pixels at density 2.0.
 */
package cn.ralrinex.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 带文字的等待框：转圈 + 提示文字
 */
public class LoadingDialogWithWord extends Dialog {

	private TextView textView;

	public LoadingDialogWithWord(Context context) {
		super(context);
		// requestWindowFeature must come before setContentView, or the dialog throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		layout.addView(new ProgressBar(context));
		textView = new TextView(context);
		textView.setPadding(pad, 0, 0, 0);
		layout.addView(textView);
		setContentView(layout);
	}

	//设置提示文字
	public void setText(String text) {
		textView.setText(text);
	}
}
