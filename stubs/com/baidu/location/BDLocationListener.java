package com.baidu.location;

/** Stand-in for Baidu's location listener (location device, a plain stand-in). */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
