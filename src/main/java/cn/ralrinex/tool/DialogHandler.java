/*
 * Static factories that build dialogs for a caller to show: a standard alert, two custom dialogs
 * inflated from one shared layout, a spinner progress dialog, and a loading dialog with text. None
 * of them calls show(). Click handling is left to the listener passed in.
 */
package cn.ralrinex.tool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralrinex.R;
import cn.ralrinex.view.LoadingDialogWithWord;

public class DialogHandler {

	/**
	 * One listener serves both buttons, so it must tell them apart by the "which" argument Android
	 * passes to onClick.
	 */
	public static AlertDialog createAlertDialog(Context context, String title,
			String PositiveButton, String NegativeButton, View view,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setView(view);
		dialog.setPositiveButton(PositiveButton, listener);
		dialog.setNegativeButton(NegativeButton, listener);

		return dialog.create();
	}

	/**
	 * 创建自定义Dialog
	 * 
	 * @param context
	 * @param message
	 * @param leftbtn
	 * @param rightbtn
	 * @param listener
	 * @return
	 */
	public static Dialog createDialog(Context context, int message,
			int leftbtn, int rightbtn, View.OnClickListener listener) {
		// Clicks are bound to the left and right layouts, not the text views, so the listener's
		// View argument is one of those layouts and can be told apart by its id.
		View dialogView = LayoutInflater.from(context).inflate(
				R.layout.dialog_layout, null);
		TextView leftBtn = (TextView) dialogView.findViewById(R.id.left_btn);
		TextView rightBtn = (TextView) dialogView.findViewById(R.id.right_btn);
		TextView messages = (TextView) dialogView.findViewById(R.id.message);
		LinearLayout leftLayout = (LinearLayout) dialogView
				.findViewById(R.id.left_layout);
		LinearLayout rightLayout = (LinearLayout) dialogView
				.findViewById(R.id.right_layout);
		Dialog dialog = new Dialog(context, R.style.MyDialog);
		dialog.setContentView(dialogView);
		leftLayout.setOnClickListener(listener);
		rightLayout.setOnClickListener(listener);
		// message, leftbtn and rightbtn are string resource ids; a button id of 0 keeps the text
		// set in the layout.
		messages.setText(message);
		if (leftbtn != 0) {
			leftBtn.setText(leftbtn);
		}

		if (rightbtn != 0) {
			rightBtn.setText(rightbtn);
		}
		return dialog;
	}

	/**
	 * Reuses the same layout but reads the message view as an EditText and fills the title view
	 * from the plain title string.
	 */
	public static Dialog createEditorDialog(Context context, String title,
			int leftbtn, int rightbtn, View.OnClickListener listener,
			boolean isTextEditor) {
		View dialogView = LayoutInflater.from(context).inflate(
				R.layout.dialog_layout, null);
		TextView leftBtn = (TextView) dialogView.findViewById(R.id.left_btn);
		TextView rightBtn = (TextView) dialogView.findViewById(R.id.right_btn);
		TextView titleText = (TextView) dialogView
				.findViewById(R.id.title_text);
		EditText messages = (EditText) dialogView.findViewById(R.id.message);
		LinearLayout leftLayout = (LinearLayout) dialogView
				.findViewById(R.id.left_layout);
		LinearLayout rightLayout = (LinearLayout) dialogView
				.findViewById(R.id.right_layout);
		Dialog dialog = new Dialog(context, R.style.MyDialog);
		dialog.setContentView(dialogView);
		leftLayout.setOnClickListener(listener);
		rightLayout.setOnClickListener(listener);
		titleText.setText(title);
		// true gives a multi-line editor at least 150 pixels tall; false caps input at 8
		// characters through a length filter.
		if (isTextEditor) {
			messages.setMinHeight(150);
		} else {

			InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(
					8) };
			messages.setFilters(filters);

		}
		if (leftbtn != 0) {
			leftBtn.setText(leftbtn);
		}

		if (rightbtn != 0) {
			rightBtn.setText(rightbtn);
		}
		return dialog;
	}

	/**
	 * Spinner style; isCancel decides whether back or an outside touch dismisses it.
	 */
	public static ProgressDialog createProgressDialog(Context context,
			String title, String message, boolean isCancel,
			boolean Indeterminate) {
		ProgressDialog m_pDialog = new ProgressDialog(context);
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_pDialog.setTitle(title);
		m_pDialog.setMessage(message);
		m_pDialog.setIndeterminate(Indeterminate);
		m_pDialog.setCancelable(isCancel);
		return m_pDialog;
	}

	public static LoadingDialogWithWord createLoadingDialog(Context context,
			String msg) {
		// Wraps the custom loading dialog and sets its caption to msg.
		LoadingDialogWithWord loadingDialog = new LoadingDialogWithWord(context);
		loadingDialog.setText(msg);
		return loadingDialog;
	}

}
