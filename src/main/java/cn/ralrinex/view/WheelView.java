/*
 * A ScrollView holding a vertical column of text rows of equal height. offset empty rows are added
 * at the top and bottom so the first and last real items can sit in the middle row. Rounding
 * scrollY divided by itemHeight gives the centred index directly. setOffset must be called before
 * setItems and before measuring, because both the padding rows and the view height depend on it.
 */
package cn.ralrinex.view;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 滚轮选择器：选中项在中间，上下各显示offset项，滚动停下后对齐到一项并回调
 */
public class WheelView extends ScrollView {

	public interface OnWheelViewListener {
		void onSelected(int selectedIndex, String item);
	}

	private LinearLayout views;
	private List<String> items = new ArrayList<String>();
	private int offset;
	private int selectedIndex;
	private int itemHeight;
	private int lastScrollY;
	private OnWheelViewListener onWheelViewListener;

	//手指抬起后等滚动停下，再对齐到最近的一项
	private Runnable scrollChecker = new Runnable() {
		@Override
		public void run() {
			int y = getScrollY();
			// Snapping waits until two checks 50 ms apart see the same scrollY, which means the
			// fling has ended.
			if (y != lastScrollY) {
				lastScrollY = y;
				postDelayed(this, 50);
				return;
			}
			// With itemHeight 80 and a settled scrollY of 130, 1.625 rounds to index 2 and the
			// view snaps to 160.
			selectedIndex = Math.round((float) y / itemHeight);
			scrollTo(0, selectedIndex * itemHeight);
			if (onWheelViewListener != null)
				onWheelViewListener.onSelected(selectedIndex, items.get(selectedIndex));
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Each row is 40dp in pixels. All the index arithmetic depends on every row having exactly
		// this height.
		itemHeight = (int) (40 * context.getResources().getDisplayMetrics().density);
		setVerticalScrollBarEnabled(false);
		views = new LinearLayout(context);
		views.setOrientation(LinearLayout.VERTICAL);
		addView(views);
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setItems(List<String> list) {
		items = list;
		views.removeAllViews();
		for (int i = 0; i < offset; i++)
			addItem("");
		for (String item : list)
			addItem(item);
		for (int i = 0; i < offset; i++)
			addItem("");
		// The earlier index is applied again to the new rows, so it must still be valid for the
		// new list.
		setSelection(selectedIndex);
	}

	private void addItem(String item) {
		TextView tv = new TextView(getContext());
		tv.setText(item);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		views.addView(tv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
	}

	public void setSelection(int position) {
		selectedIndex = position;
		refreshItemColor(position);
		// The scroll is posted so it runs after layout. Before layout the column has no height and
		// ScrollView would clamp the scroll to zero.
		post(new Runnable() {
			@Override
			public void run() {
				scrollTo(0, selectedIndex * itemHeight);
			}
		});
	}

	public String getSelectedItem() {
		return items.get(selectedIndex);
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setOnWheelViewListener(OnWheelViewListener listener) {
		onWheelViewListener = listener;
	}

	//中间一项用深色，其余灰色
	private void refreshItemColor(int position) {
		for (int i = 0; i < views.getChildCount(); i++)
			((TextView) views.getChildAt(i)).setTextColor(i == position + offset ? Color.BLACK : Color.GRAY);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Colours follow the scroll as it happens, so the row in the middle turns dark while the
		// user drags.
		refreshItemColor(Math.round((float) t / itemHeight));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = super.onTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			lastScrollY = getScrollY();
			// Checking starts when the finger lifts because a fling keeps scrolling after the
			// touch ends.
			postDelayed(scrollChecker, 50);
		}
		return result;
	}

	//高度正好显示 offset*2+1 项
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
	}
}
