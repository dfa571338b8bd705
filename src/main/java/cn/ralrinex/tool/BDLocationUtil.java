/*
 * Starts and stops the shared location client per Handler. Each start registers a new listener
 * bound to that Handler and keeps it in a static map. Each stop unregisters that Handler's
 * listener and stops the client only when no listeners remain. Start and stop must be called with
 * the same Handler instance, because it is the map key.
 */
package cn.ralrinex.tool;

import android.os.Handler;

import cn.ralrinex.app.AppApplication;

import com.baidu.location.BDLocationListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 定位的开始和停止：每个handler一个监听器，停止时注销它，没有监听器时停止定位
 */
public class BDLocationUtil {

	private static final Map<Handler, BDLocationListener> listeners = new HashMap<Handler, BDLocationListener>();

	public static void startLocationClientInstance(Handler handler) {
		// AppApplication.getLocationClientInstance 不交出它注册的监听器，停止时无法注销，所以在这里注册
		BDLocationListener listener = new AppApplication.MyLocationListener(handler);
		listeners.put(handler, listener);
		AppApplication.mLocationClient.registerLocationListener(listener);
		AppApplication.mLocationClient.start();
	}

	public static void stopLocationClientInstance(Handler handler) {
		BDLocationListener listener = listeners.remove(handler);
		if (listener != null) {
			AppApplication.mLocationClient.unRegisterLocationListener(listener);
		}
		// 下一个页面的 onStart 先于上一个页面的 onStop，还有监听器时继续定位
		if (listeners.isEmpty()) {
			AppApplication.mLocationClient.stop();
		}
	}
}
