/*
 * Keeps a coordinate and address fixed at construction, without the setters Baidu's class has.
 */
package com.baidu.location;

/** Stand-in for Baidu's location fix (location device, a plain stand-in; see LocationClient). */
public class BDLocation {
	private final double latitude, longitude;
	private final String province, city, district, street;

	public BDLocation(double latitude, double longitude, String province, String city,
			String district, String street) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.province = province;
		this.city = city;
		this.district = district;
		this.street = street;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}
}
