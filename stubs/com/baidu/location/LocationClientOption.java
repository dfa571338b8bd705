package com.baidu.location;

/** Stand-in for Baidu's location options (location device, a plain stand-in; see LocationClient). */
public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	/**
	 * These are stored but unused: only scanSpan affects this stub's LocationClient.
	 */
	LocationMode mode = LocationMode.Hight_Accuracy;
	boolean needAddress;
	String addrType = "";
	String coorType = "";
	int scanSpan;

	public void setLocationMode(LocationMode mode) {
		this.mode = mode;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
