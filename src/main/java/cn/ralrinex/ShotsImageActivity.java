/*
 * Crops an avatar from an image file. The file named by the filePath extra is decoded at reduced
 * size and scaled to cover the frame. Drag and pinch gestures then compose onto one shared Matrix
 * that maps bitmap pixels to view coordinates. On ok, the inverse of that matrix finds the part
 * under the frame, which is cut out and saved, and its path is returned under data.
 */
package cn.ralrinex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import cn.ralrinex.base.BaseActivity;
import cn.ralrinex.tool.ImageHelper;

/**
 * 截取头像：拖动、缩放图片，取方框里的部分，返回截好的图片文件路径 data
 */
public class ShotsImageActivity extends BaseActivity implements OnGestureListener {

	private ImageView image;
	private View frame;
	private Bitmap bitmap;
	private final Matrix matrix = new Matrix();
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shots_image);
		initView();
		initData();
	}

	@Override
	protected void initView() {
		image = (ImageView) findViewById(R.id.shots_image);
		frame = findViewById(R.id.shots_frame);
	}

	@Override
	protected void initData() {
		String filePath = getIntent().getExtras().getString("filePath");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// The sample size is the longest side divided by 1024, with a floor of 1, to limit memory
		// before the real decode. For example, a 4000x3000 file gives 3 and an 800x600 file gives
		// 1.
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 1024);
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(filePath, options);
		image.setImageBitmap(bitmap);
		// 布局完成后让图片盖满方框并居中
		image.post(new Runnable() {
			@Override
			public void run() {
				// The larger ratio makes the bitmap cover the frame. For example, a 300x300 frame
				// over an 800x600 bitmap gives max(0.375, 0.5) = 0.5, so the bitmap is drawn
				// 400x300 and its short side fills the frame. The translate then centers that size
				// inside the image view.
				float scale = Math.max((float) frame.getWidth() / bitmap.getWidth(),
						(float) frame.getHeight() / bitmap.getHeight());
				matrix.setScale(scale, scale);
				matrix.postTranslate((image.getWidth() - bitmap.getWidth() * scale) / 2,
						(image.getHeight() - bitmap.getHeight() * scale) / 2);
				image.setImageMatrix(matrix);
			}
		});
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Scroll distances run opposite to the finger, so they are negated to move the
				// image with the finger.
				onDrag(-distanceX, -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				ShotsImageActivity.this.onFling(e2.getX(), e2.getY(), velocityX, velocityY);
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				ShotsImageActivity.this.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		// Every touch on the area goes to both detectors, scale first. Returning true keeps the
		// rest of the gesture coming to this listener.
		findViewById(R.id.shots_area).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scaleDetector.onTouchEvent(event);
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});
	}

	@Override
	public void onDrag(float x, float y) {
		matrix.postTranslate(x, y);
		image.setImageMatrix(matrix);
	}

	@Override
	public void onScale(float factor, float x, float y) {
		// Scaling about the pinch focus keeps the point under the fingers in place.
		matrix.postScale(factor, factor, x, y);
		image.setImageMatrix(matrix);
	}

	@Override
	public void onFling(float x, float y, float velocityX, float velocityY) {
		// 松手后图片停在拖到的位置，不再滑动
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shots_cancel:
			finish();
			break;
		case R.id.shots_ok:
			// 方框在图片坐标里的范围
			RectF rect = new RectF(frame.getLeft(), frame.getTop(), frame.getRight(), frame.getBottom());
			Matrix inverse = new Matrix();
			// Inverting the display matrix turns the frame's view coordinates back into bitmap
			// pixels.
			matrix.invert(inverse);
			inverse.mapRect(rect);
			// The mapped rectangle is clamped to the bitmap. For example, (-20, 30, 380, 330) on a
			// 400x300 bitmap gives left 0, top 30, width 380 and height 270. Width and height
			// never drop below 1, and the start offsets are capped at the last pixel, so
			// createBitmap stays in bounds.
			int left = Math.max(0, (int) rect.left);
			int top = Math.max(0, (int) rect.top);
			int width = Math.max(1, Math.min(bitmap.getWidth(), (int) rect.right) - left);
			int height = Math.max(1, Math.min(bitmap.getHeight(), (int) rect.bottom) - top);
			Bitmap shots = Bitmap.createBitmap(bitmap, Math.min(left, bitmap.getWidth() - 1),
					Math.min(top, bitmap.getHeight() - 1), width, height);
			// The timestamp gives each crop a new file name; the returned path goes back to the
			// caller under data.
			String path = ImageHelper.saveBitmapToFile(shots, "shots" + System.currentTimeMillis() + ".jpg");
			Intent data = new Intent();
			data.putExtra("data", path);
			setResult(RESULT_OK, data);
			finish();
			break;
		}
	}
}
