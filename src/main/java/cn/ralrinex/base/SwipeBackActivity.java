/*
 * Sees every touch before the views do. A press that starts near the left edge, ends far enough to
 * the right and is mostly horizontal triggers back, and the children do not receive it as a click.
 */
package cn.ralrinex.base;

import android.view.MotionEvent;

/**
 * 可右滑返回的页面：从屏幕左边缘向右滑过三分之一屏宽时执行 onBackPressed
 */
public class SwipeBackActivity extends BaseActivity {

	private static final int EDGE_DP = 24;

	private float downX, downY;
	private boolean fromEdge;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			// The edge zone is 24 dp converted to pixels, e.g. 72 px at density 3.
			fromEdge = downX < EDGE_DP * getResources().getDisplayMetrics().density;
			break;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - downX;
			float dy = Math.abs(ev.getY() - downY);
			// For example, on a 1080 px wide window the finger must travel more than 360 px to the
			// right, and more than twice its vertical drift.
			if (fromEdge && dx > getWindow().getDecorView().getWidth() / 3 && dx > dy * 2) {
				fromEdge = false;
				// 子View收到取消，不再当作点击
				ev.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(ev);
				onBackPressed();
				return true;
			}
			fromEdge = false;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
