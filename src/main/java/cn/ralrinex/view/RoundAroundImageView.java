/*
 * Draws the image through a rounded-rectangle clip with a corner radius of 8dp in pixels. The clip
 * is rebuilt from the current size on each draw, so it follows resizing.
 */
package cn.ralrinex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片
 */
public class RoundAroundImageView extends ImageView {

	private Path path = new Path();
	private RectF rect = new RectF();
	private float radius;

	public RoundAroundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = 8 * context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		path.reset();
		rect.set(0, 0, getWidth(), getHeight());
		path.addRoundRect(rect, radius, radius, Path.Direction.CW);
		// save and restore keep the clip from affecting anything drawn after this view's content.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
