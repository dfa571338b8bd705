package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for ShareSDK's share sheet (a plain stand-in): show() logs what would be shared under the
 * tag "OnekeyShare" instead of opening the platforms.
 */
public class OnekeyShare {
	private String title, titleUrl, text, imageUrl, url, comment, site, siteUrl;
	private boolean sso = true;

	public void disableSSOWhenAuthorize() {
		sso = false;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	/**
	 * Only logs the fields under the tag OnekeyShare, whereas the real OnekeyShare opens a share
	 * dialog for choosing platforms.
	 */
	public void show(Context context) {
		Log.i("OnekeyShare", "share title=" + title + " titleUrl=" + titleUrl + " text=" + text
				+ " image=" + imageUrl + " url=" + url + " comment=" + comment + " site=" + site
				+ " siteUrl=" + siteUrl + " sso=" + sso);
	}
}
