/*
 * Helpers for decoding, saving, uploading and viewing images full screen. upload reads the session
 * id, then starts a thread that calls postFile to stream a multipart body. The result goes to the
 * caller's Handler as what 200 with the response text, or as 404 on any failure. Progress messages
 * are sent only for activity images. imageBrowser puts one ImageView per address into a ViewPager
 * inside a full-screen dialog.
 */
package cn.ralrinex.tool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import cn.ralrinex.adapter.MyPagerAdapter;
import cn.ralrinex.app.AppApplication;
import cn.ralrinex.app.AppUrlConfig;
import cn.ralrinex.thread.GetDataTask;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ImageHelper {

	private static final String TAG = ImageHelper.class.getSimpleName();
	private static final String BOUNDARY = "----ralrinexFormBoundary7MA4YWxk";
	/**
	 * The same Handler receives this code together with 200 and 404, so it must stay different
	 * from both.
	 */
	public static final int UPLOAD_PROGRESS = 10086;

	/**
	 * 以省内存的方式读取资源图片
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4, which halves memory but drops alpha and
		// some colour depth.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(is, null, opt);
	}

	/**
	 * 图库返回的Uri对应的文件路径
	 */
	public static String getRealPathFromURI(Uri uri, Activity activity) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null);
		// When no cursor comes back, the method falls back to the Uri's own path, which suits file
		// Uris. An empty cursor returns null.
		if (cursor == null) {
			return uri.getPath();
		}
		String path = null;
		if (cursor.moveToFirst()) {
			path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		}
		cursor.close();
		return path;
	}

	public static Drawable bitmapToDrawable(String path, Context context) {
		return new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(path));
	}

	/**
	 * 把图片存为应用缓存目录下的 name（JPEG）
	 *
	 * @return 文件的绝对路径
	 */
	public static String saveBitmapToFile(Bitmap bitmap, String name) {
		// The file goes into the application cache dir, so CleanCacheTool's clearing removes it. A
		// file with the same name is overwritten.
		File file = new File(AppApplication.getInstance().getCacheDir(), name);
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			LogHelper.e(TAG, "saveBitmapToFile----" + e.getMessage());
		}
		return file.getAbsolutePath();
	}

	/**
	 * 上传头像，返回 what 200（JSON，含 path）或 404
	 */
	public static void uploadHeadImageFile(Activity activity, Handler handler, String path) {
		upload(activity, handler, AppUrlConfig.UPLOAD_HEAD, path, false);
	}

	/**
	 * 上传动态图片，返回 what 200（JSON，含 pid）或 404，上传中发送 what 10086（百分比）
	 */
	public static void uploadImageFile(Activity activity, Handler handler, String path) {
		upload(activity, handler, AppUrlConfig.UPLOAD_ACTIVITY_IMAGE, path, true);
	}

	private static void upload(Context context, final Handler handler, final String url,
			final String path, final boolean progress) {
		// The id is read on the calling thread before the worker starts. Mode 0 is the private
		// mode.
		final String ssId = SharedPreferencesHelper.getString(context, 0, "ssId");
		new Thread() {
			@Override
			public void run() {
				String result = null;
				try {
					// Passing null instead of the handler turns off progress reporting in
					// postFile.
					result = postFile(url, path, ssId, progress ? handler : null);
				} catch (IOException e) {
					LogHelper.e(TAG, url + "----" + e.getMessage());
				}
				// An IOException and a non-200 status both leave result null, and both are
				// reported the same way: what 404 with no object.
				if (result == null) {
					handler.obtainMessage(404).sendToTarget();
				} else {
					handler.obtainMessage(200, result).sendToTarget();
				}
			}
		}.start();
	}

	/**
	 * multipart/form-data 上传：文本字段 ssId（有值时）和文件字段 file
	 *
	 * @return 服务器返回的内容，HTTP状态不是200时为 null
	 */
	private static String postFile(String url, String path, String ssId, Handler progressHandler)
			throws IOException {
		File file = new File(path);
		// The head holds the optional ssId text part and the headers of the file part. The file
		// bytes are later streamed from disk, so the image is never held whole in memory.
		StringBuilder head = new StringBuilder();
		if (!ssId.equals("")) {
			head.append("--").append(BOUNDARY).append("\r\n")
					.append("Content-Disposition: form-data; name=\"ssId\"\r\n\r\n")
					.append(ssId).append("\r\n");
		}
		head.append("--").append(BOUNDARY).append("\r\n")
				.append("Content-Disposition: form-data; name=\"file\"; filename=\"")
				.append(file.getName()).append("\"\r\n")
				.append("Content-Type: image/jpeg\r\n\r\n");
		// Head and tail are encoded in advance because their exact byte counts are needed for the
		// fixed-length mode.
		byte[] headBytes = head.toString().getBytes("UTF-8");
		byte[] tailBytes = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");
		long fileLength = file.length();

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			// Fixed-length streaming sends a Content-Length header and does not buffer the body.
			// The total must equal exactly what is written below. For example, a 300-byte head, a
			// 50000-byte file and a 40-byte tail give 50340.
			conn.setFixedLengthStreamingMode(headBytes.length + fileLength + tailBytes.length);
			OutputStream out = conn.getOutputStream();
			out.write(headBytes);
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			long sent = 0;
			int lastPercent = -1;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				sent += len;
				// This is the whole percent of the file sent so far. With a 50000-byte file, the
				// first 8192 bytes give 16 and the last chunk gives 100. A message is sent only
				// when the percent changes, so the handler is not flooded.
				int percent = (int) (sent * 100 / fileLength);
				if (progressHandler != null && percent != lastPercent) {
					lastPercent = percent;
					progressHandler.obtainMessage(UPLOAD_PROGRESS, percent).sendToTarget();
				}
			}
			in.close();
			out.write(tailBytes);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return StringHelper.removeBOM(GetDataTask.readString(conn.getInputStream()));
		} finally {
			// disconnect runs in finally, so the connection is released on success and on
			// exceptions.
			conn.disconnect();
		}
	}

	/**
	 * 全屏浏览图片，左右滑动切换，点击关闭
	 *
	 * @param position 先显示的图片
	 * @param images 图片地址
	 * @param type 0：网络地址，1：本地文件路径
	 */
	public static void imageBrowser(Activity activity, int position, String[] images, int type) {
		final Dialog dialog = new Dialog(activity,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		// All pages share one listener, so tapping any image closes the dialog.
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		};
		List<View> views = new ArrayList<View>();
		for (String image : images) {
			ImageView imageView = new ImageView(activity);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setBackgroundColor(Color.BLACK);
			imageView.setOnClickListener(close);
			ImageLoader.getInstance().displayImage(type == 1 ? "file://" + image : image,
					imageView, Options.getDefaultOptions());
			views.add(imageView);
		}
		ViewPager pager = new ViewPager(activity);
		pager.setAdapter(new MyPagerAdapter(views));
		pager.setCurrentItem(position);
		dialog.setContentView(pager);
		dialog.show();
	}
}
