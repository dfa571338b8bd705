/*
 * A drop-down popup with collect, report and delete entries, all sending their clicks to one
 * listener. The collect label switches to the uncollect text when the post is already collected.
 * Delete is hidden unless isSelf is true.
 */
package cn.ralrinex.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ralrinex.R;

/**
 * 帖子详情右上角的更多菜单：收藏（或取消收藏）、举报、删除（只有自己的帖子）
 */
public class MorePopWindow extends PopupWindow {

	public MorePopWindow(Activity context, boolean isSelf, View.OnClickListener listener, boolean isMycollection) {
		View view = LayoutInflater.from(context).inflate(R.layout.more_pop_window, null);
		TextView collection = (TextView) view.findViewById(R.id.collection);
		TextView jubao = (TextView) view.findViewById(R.id.jubao);
		TextView delete = (TextView) view.findViewById(R.id.delete_dynamic);
		collection.setText(isMycollection ? "取消收藏" : "收藏");
		delete.setVisibility(isSelf ? View.VISIBLE : View.GONE);
		collection.setOnClickListener(listener);
		jubao.setOnClickListener(listener);
		delete.setOnClickListener(listener);
		setContentView(view);
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		// Being focusable, touchable outside and having a non-null background let a tap outside or
		// the back key close the popup.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0));
	}

	//显示在anchor下方，已显示则关闭
	public void showPopupWindow(View anchor) {
		if (isShowing())
			dismiss();
		else
			showAsDropDown(anchor);
	}
}
