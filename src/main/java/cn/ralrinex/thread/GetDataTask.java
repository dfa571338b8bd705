/*
 * Runs one HTTP request off the main thread and delivers the outcome to a Handler. The constructor
 * fixes the url, handler and request code, and setParams chooses POST and the form fields. execute
 * runs doInBackground, which returns either the body or an error text. onPostExecute then sends
 * what 200 or 404 with that string in obj. As an AsyncTask, each instance executes only once.
 */
package cn.ralrinex.thread;

import android.os.AsyncTask;
import android.os.Handler;

import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.StringHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 网络请求（每次请求新建一个）：成功时向handler发送 what 200 和返回的字符串，失败时发送 what 404；
 * arg1 带回构造时给的请求码，几个请求共用一个handler时按它分辨回复
 */
public class GetDataTask extends AsyncTask<Void, Void, String> {

	private static final String TAG = GetDataTask.class.getSimpleName();
	/**
	 * The timeout is in milliseconds and is used for both connecting and reading.
	 */
	private static final int TIME_OUT = 10000;

	private String url;
	private Handler handler;
	private List<BasicNameValuePair> params;
	private boolean post;
	private int requestCode;

	public GetDataTask(String url, Handler handler) {
		this.url = url;
		this.handler = handler;
	}

	public GetDataTask(String url, Handler handler, int requestCode) {
		this(url, handler);
		this.requestCode = requestCode;
	}

	/**
	 * @param params 请求参数（复制一份，调用者可以马上清空重用）
	 * @param post true：POST表单提交，false：GET
	 */
	public void setParams(List<BasicNameValuePair> params, boolean post) {
		this.params = params == null ? null : new ArrayList<BasicNameValuePair>(params);
		this.post = post;
	}

	@Override
	protected String doInBackground(Void... voids) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			if (post) {
				// The body is encoded first so its exact byte length can be passed to
				// setFixedLengthStreamingMode before the output stream opens.
				byte[] form = formString().getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(form.length);
				OutputStream out = conn.getOutputStream();
				out.write(form);
				out.close();
			}
			// Only 200 counts as success. 404, 5xx and any other status become fixed error texts
			// that travel the same path as a body.
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_NOT_FOUND) {
				return "请求链接无效，404错误";
			} else if (status >= 500) {
				return "服务器端程序出错，500错误";
			} else if (status != HttpURLConnection.HTTP_OK) {
				return "未知错误";
			}
			return StringHelper.removeBOM(readString(conn.getInputStream()));
		} catch (SocketTimeoutException e) {
			LogHelper.e(TAG, url + "----" + e.getMessage());
			return "连接超时，901错误";
		} catch (InterruptedIOException e) {
			LogHelper.e(TAG, url + "----" + e.getMessage());
			return "网络中断，902错误";
		} catch (MalformedURLException | ProtocolException e) {
			LogHelper.e(TAG, url + "----" + e.getMessage());
			return "网络传输协议出错，900错误";
		} catch (IOException e) {
			LogHelper.e(TAG, url + "----" + e.getMessage());
			return "网络数据流传输出错，903错误，IO异常";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// StringHelper.returnRequestResult decides whether the string is a success body or an
		// error text; only "ok" sends what 200.
		if (StringHelper.returnRequestResult(result).equals("ok")) {
			// arg1 carries the request code, which is 0 when the two-argument constructor was
			// used.
			handler.obtainMessage(200, requestCode, 0, result).sendToTarget();
		} else {
			LogHelper.e(TAG, url + "----" + result);
			handler.obtainMessage(404, requestCode, 0, result).sendToTarget();
		}
	}

	private String formString() throws IOException {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (BasicNameValuePair pair : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				// Names and values are URL-encoded and joined with &. For example, (ssId, "a b")
				// and (content, "x&y") give ssId=a+b&content=x%26y, and null params give an empty
				// body.
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		}
		return form.toString();
	}

	/** 读完输入流，按 UTF-8 转成字符串 */
	public static String readString(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		// read returns -1 at the end of the stream, so the loop copies everything in chunks of up
		// to 4096 bytes.
		while ((len = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, len);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
