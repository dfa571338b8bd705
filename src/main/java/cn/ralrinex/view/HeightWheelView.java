/*
 * A WheelView subclass that adds no behaviour of its own.
 */
package cn.ralrinex.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 身高选择滚轮（个人资料编辑的身高对话框）
 */
public class HeightWheelView extends WheelView {

	public HeightWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
