/*
 * Helpers that drive the app through Robolectric as a user would, and that call the backend as
 * other devices would. The screen helpers chain together. click performs a click and then idles
 * the main looper. next waits for the next started activity and builds it. startedForResult and
 * result move activity results between screens by hand. waitFor is how tests let background
 * requests finish: it sleeps real time and advances the looper clock until a condition holds,
 * failing after 15 s. The backend Store is shared with server threads, so helpers that read its
 * lists do so while holding the Store's monitor.
 */
package cn.ralrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.database.Cursor;
import android.content.ContentValues;
import android.content.ContentProvider;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import backend.BackendServer;
import backend.Store;

import cn.ralrinex.tool.SharedPreferencesHelper;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives the app in tests as a user would, against the backend replacement of stubs/. */
public final class App {

	/**
	 * Only static helpers; the class has no instances.
	 */
	private App() {
	}

	/** The backend replacement running and emptied, and the location stand-in at a position. */
	public static void freshBackend() {
		// The server is started before reset, so the store is emptied on a running server whatever
		// the previous test left. The default position is then set again, so a test that moved the
		// device does not pass its position on.
		BackendServer.start();
		BackendServer.reset();
		at(39.9, 116.4);
	}

	public static Store backend() {
		return BackendServer.store;
	}

	/** Where the location stand-in reports the device to be (latitude, longitude). */
	public static void at(double latitude, double longitude) {
		// The position goes into system properties. Province, city, district and street are fixed
		// one-character names, so only the coordinates vary between tests.
		System.setProperty("location.latitude", String.valueOf(latitude));
		System.setProperty("location.longitude", String.valueOf(longitude));
		System.setProperty("location.province", "省");
		System.setProperty("location.city", "城");
		System.setProperty("location.district", "区");
		System.setProperty("location.street", "街");
	}

	/**
	 * What another user's device sends: a form POST to the backend path with name/value pairs,
	 * answered as JSON.
	 */
	public static JSONObject request(String path, String... params) throws Exception {
		// params alternate name and value, so there must be an even number of them. Only the
		// values are URL-encoded. For example ("phone", "1390", "code", "x") gives the body
		// phone=1390&code=x.
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(
				"https://www.api-host.example:8080/JIERIYUE/" + path).openConnection();
		// With doOutput set, writing the body makes the connection send a POST.
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
		// The delimiter \A matches only at the start of the input, so next() returns the whole
		// body, which is then parsed as one JSON object. An empty body makes next throw.
		Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
		return new JSONObject(in.next());
	}

	/** Registers the user 粉k from another device; returns the new session. */
	public static String fan(int k) throws Exception {
		// registration takes the user as a single JSON field. The head file name contains k, so
		// every fan's head differs, and the coordinates are freshBackend's default position.
		JSONObject json = new JSONObject().put("name", "粉" + k).put("password", "p").put("birthday", "1992-02-02")
				.put("sex", "男").put("role", "学生").put("headFileName", "fan" + k + ".jpg")
				.put("locationX", 39.9).put("locationY", 116.4);
		return request("registration", "json", json.toString()).getString("ssId");
	}

	/** The session of the user logged in on this device. */
	public static String ssId() {
		return SharedPreferencesHelper.getString(app(), 0, "ssId");
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static String text(View view, int id) {
		// The view must be a TextView, or the cast throws.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		// The search starts from the window's decor view, so both overloads find views the same
		// way.
		return text(activity.getWindow().getDecorView(), id);
	}

	/** How many praisers' heads a row shows. */
	public static int heads(View row) {
		// zan_headimg holds one child per praiser head that is shown.
		return ((ViewGroup) row.findViewById(R.id.zan_headimg)).getChildCount();
	}

	/** Whether the backend holds the user's mark (a praise, a follow...) on the target. */
	public static boolean marked(List<Store.Mark> marks, int userId, int targetId) {
		// The scan holds the Store's monitor, so code that also synchronizes on the Store cannot
		// change the list while it is being read.
		synchronized (backend()) {
			for (Store.Mark m : marks)
				if (m.userId == userId && m.targetId == targetId)
					return true;
			return false;
		}
	}

	/** Runs the main looper (and lets background requests finish) until done holds. */
	public static void waitFor(BooleanSupplier done) {
		// Real time bounds the wait at 15 s. Each round sleeps 20 ms so background threads can
		// progress, then moves the looper clock 20 ms so posted delays come due. After the first
		// idle the condition is checked at once, so a condition that already holds costs no sleep.
		long deadline = System.currentTimeMillis() + 15000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Lets the main looper run for the given time of the app's clock. */
	public static void pass(long millis) {
		// Only the looper clock moves and no real time passes, so nothing waits for background
		// threads; waitFor does that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The intent of the next screen the app started (waiting for it). */
	public static Intent nextIntent() {
		// The one-element array lets the lambda keep the intent it found. getNextStartedActivity
		// takes the intent off the queue, so each started screen is returned only once.
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Opens the next screen the app started, which must be of the given class. */
	public static <T extends Activity> T next(Class<T> type) {
		return open(type, nextIntent());
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Fails unless the intent targets that class, then builds the activity through create,
		// start and resume (setup).
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The intent of the screen that caller started for a result. */
	public static Intent startedForResult(Activity caller) {
		// The idle first lets work posted by a click start the screen. The same intent is then
		// taken off the application's queue, so a later next() does not return it again.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(intent, shadowOf(app()).getNextStartedActivity());
		return intent;
	}

	/** The result of a finished screen goes back to the caller's onActivityResult. */
	public static void result(Activity caller, Activity finished, Intent started) {
		// Reads the result code and intent from the finished activity's shadow and delivers them
		// to the caller's onActivityResult, matched with the intent that started the finished
		// screen.
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	public static void click(Activity activity, int id) {
		// Fails with the id when the view is missing, and when performClick returns false because
		// no listener is set. The idle then runs the work the click posted.
		View view = activity.findViewById(id);
		assertNotNull("no view " + id, view);
		assertTrue(view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Only sets the text; unlike click, it does not idle the looper.
	 */
	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Sets the device's network (null: none) and returns the one it had. */
	public static NetworkInfo network(NetworkInfo info) {
		// The ConnectivityManager shadow replaces the active network. Passing null makes the app
		// see no network, and the returned value lets the test restore the previous one.
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo before = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(info);
		return before;
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Picks an item of the list dialog that shows now. */
	public static void pickItem(int index) {
		// The latest dialog must be an AlertDialog showing a list. clickOnItem fires that item's
		// click, and the idle runs what the click posts.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A JPEG in the device's pictures folder, as a gallery would hold it. */
	public static File picture(String name, int color) throws Exception {
		// mkdirs is called because the folder need not exist yet. The picture is a 300×200 bitmap
		// of a single color, saved as JPEG at quality 90, so pictures of different colors give
		// different files.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File file = new File(dir, name);
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** The first start of a fresh install (no preferences yet): Welcome shows the splash, then the guide. */
	public static WelcomeGuideActivity firstStart() {
		// Clearing ralrinex_setting removes every stored value, including the session and the
		// first-start flag. commit writes synchronously, before Welcome reads. 600 ms of looper
		// time then lets the splash move on to the guide.
		app().getSharedPreferences("ralrinex_setting", 0).edit().clear().commit();
		Robolectric.buildActivity(Welcome.class).setup();
		pass(600);
		return next(WelcomeGuideActivity.class);
	}

	/**
	 * Registers a new user through the app from its first start: birthday and sex, the first
	 * identity offered, the nickname, a head picture from the gallery cropped by
	 * ShotsImageActivity. Returns the main screen that opens.
	 */
	public static MainActivity register(String nickname, boolean boy) throws Exception {
		// Each next() waits for the screen that the previous click started.
		click(firstStart(), R.id.guide_register);
		RegisterInfoActivity info = next(RegisterInfoActivity.class);
		click(info, boy ? R.id.boy_text : R.id.girl_text);
		RegisterIdentifyActivity identify = next(RegisterIdentifyActivity.class);
		View row = ((android.view.ViewGroup) identify.findViewById(R.id.identify_list_layout)).getChildAt(0);
		// Tapping left_item of the first identity row chooses that identity.
		assertTrue(row.findViewById(R.id.left_item).performClick());
		RegisterPersonalInfoActivity personal = next(RegisterPersonalInfoActivity.class);
		// the location stand-in reports within a scan span
		for (int i = 0; i < 60 && SharedPreferencesHelper.getString(app(), 0, "location_X").isEmpty(); i++) {
			pass(100);
		}
		type(personal, R.id.nikmane, nickname);
		headFromGallery(personal, R.id.add_Text, nickname + ".jpg");
		// complete_btn sends the registration, and next waits for the main screen it opens.
		click(personal, R.id.complete_btn);
		return next(MainActivity.class);
	}

	/** Taps the view, picks the gallery, a picture, and crops it in ShotsImageActivity. */
	public static void headFromGallery(Activity activity, int id, String pictureName) throws Exception {
		// The click opens a chooser, and item 0 starts an ACTION_PICK. Its result carries the Uri
		// of a newly written file. The app then starts the crop screen, and that screen's result
		// is handed back. The final idle lets the activity handle that result.
		click(activity, id);
		pickItem(0);
		Intent pick = startedForResult(activity);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture(pictureName, 0xFF3366CC))));
		Intent crop = startedForResult(activity);
		ShotsImageActivity shots = open(ShotsImageActivity.class, crop);
		// Lets ShotsImageActivity run for 100 ms of looper time before its confirm button is
		// clicked.
		pass(100);
		click(shots, R.id.shots_ok);
		result(activity, shots, crop);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Drags a pull-to-refresh list as a finger would: down from its top (refresh) or, scrolled to
	 * its end, up (the next page).
	 */
	public static void pull(PullToRefreshScrollView list, boolean up) {
		// The list is scrolled to its bottom for an upward pull and to its top otherwise, so the
		// gesture starts at the list's edge. Ten moves 30 px apart drag the finger 300 px from the
		// centre, upward when step is negative. On a list 1000 px tall, an upward pull goes from y
		// 500 to y 200, and the up event comes at that last position.
		ScrollView scroll = list.getRefreshableView();
		scroll.scrollTo(0, up ? scroll.getChildAt(0).getHeight() : 0);
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f, y = list.getHeight() / 2f, step = up ? -30 : 30;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y + 10 * step, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Another user: registers a user through the app as register does, then lets the app start as
	 * on a first run again, for the next registration. Returns that user's ssId.
	 */
	public static String registerOther(String nickname, boolean boy) throws Exception {
		// register starts with firstStart, which clears the preferences, so the next registration
		// starts fresh. The ssId returned belongs to this user until then.
		register(nickname, boy);
		return ssId();
	}

	/** The backend's user of that nickname. */
	public static Store.User user(String nickname) {
		// A linear search that returns the first user with that nickname it meets and fails with
		// the nickname if there is none.
		for (Store.User u : backend().users.values()) {
			if (u.nickname.equals(nickname)) {
				return u;
			}
		}
		throw new AssertionError(nickname);
	}

	/** The device's media store, as far as a camera intent needs it: a scanned file keeps its file Uri. */
	public static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
