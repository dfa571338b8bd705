/*
 * Reports whether the device has an active network that is connected. Having no active network at
 * all counts as unavailable.
 */
package cn.ralrinex.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUitl {

	/**
	 * 网络是否可用
	 */
	public static boolean is_Network_Available(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
