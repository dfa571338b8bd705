package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SlidingMenu library (not served by any registry): a small working replacement.
 * Attached to an activity it holds the activity's content with a left menu and a right (secondary)
 * menu beside it, each three quarters of the width. A horizontal drag on the content opens the menu
 * on the side it comes from (not when it starts on an ignored view); a touch on the content beside an
 * open menu closes it.
 */
public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	private final FrameLayout above;
	private final List<View> ignoredViews = new ArrayList<View>();
	private final int touchSlop;
	private View menu, secondaryMenu;
	private int mode = LEFT;
	private float downX;
	private boolean dragAllowed;

	public SlidingMenu(Context context) {
		super(context);
		above = new FrameLayout(context);
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Any int is accepted here, whereas the real setMode throws IllegalStateException for values
	 * other than LEFT, RIGHT and LEFT_RIGHT.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/** Moves the activity's content under this menu and puts the menu in its place. */
	public void attachToActivity(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child);
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		menu = addMenu(view, Gravity.LEFT);
	}

	public void setSecondaryMenu(View view) {
		secondaryMenu = addMenu(view, Gravity.RIGHT);
	}

	/**
	 * Menus get a fixed width of three quarters of the screen and appear over the content just by
	 * switching visibility, whereas the real SlidingMenu sizes them from its behind offset and
	 * slides the content aside.
	 */
	private View addMenu(View view, int gravity) {
		int width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
		view.setVisibility(View.GONE);
		view.setClickable(true);
		addView(view, new LayoutParams(width, LayoutParams.MATCH_PARENT, gravity));
		return view;
	}

	public void addIgnoredView(View view) {
		ignoredViews.add(view);
	}

	public void showMenu() {
		show(mode != RIGHT ? menu : null);
	}

	public void showSecondaryMenu() {
		show(mode != LEFT ? secondaryMenu : null);
	}

	public void showContent() {
		show(null);
	}

	private void show(View shown) {
		if (menu != null) {
			menu.setVisibility(menu == shown ? View.VISIBLE : View.GONE);
		}
		if (secondaryMenu != null) {
			secondaryMenu.setVisibility(secondaryMenu == shown ? View.VISIBLE : View.GONE);
		}
	}

	public boolean isMenuShowing() {
		return menu != null && menu.getVisibility() == View.VISIBLE;
	}

	public boolean isSecondaryMenuShowing() {
		return secondaryMenu != null && secondaryMenu.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			View open = isMenuShowing() ? menu : isSecondaryMenuShowing() ? secondaryMenu : null;
			if (open != null) {
				if (ev.getX() >= open.getLeft() && ev.getX() < open.getRight()) {
					return false;
				}
				// a touch beside the open menu goes back to the content
				showContent();
				return true;
			}
			dragAllowed = !onIgnoredView(ev);
			return false;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (dragAllowed && Math.abs(dx) > touchSlop) {
				dragAllowed = false;
				if (dx > 0) {
					showMenu();
				} else {
					showSecondaryMenu();
				}
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	private boolean onIgnoredView(MotionEvent ev) {
		Rect rect = new Rect();
		for (View view : ignoredViews) {
			if (view.isShown() && view.getGlobalVisibleRect(rect)
					&& rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
				return true;
			}
		}
		return false;
	}
}
