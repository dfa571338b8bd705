/*
 * Fills one lazily created, shared OnekeyShare with a link, text and image, then opens its share
 * screen. The instance is reused by every call, so each call overwrites the fields it sets. The
 * heading shown is always the app's share string; the title argument goes into the text and
 * comment.
 */
package cn.ralrinex.tool;

import android.annotation.SuppressLint;
import android.content.Context;

import cn.ralrinex.R;
import cn.sharesdk.onekeyshare.OnekeyShare;

public class ShareTools {

	private static OnekeyShare onekeyShare;

	public static OnekeyShare getOneKeyShareInstance() {
		if (onekeyShare == null) {
			onekeyShare = new OnekeyShare();

		}
		return onekeyShare;

	}

	@SuppressLint("SdCardPath")
	public static void showShareView(Context context, String title, String url,
			String imageUrl) {

		OnekeyShare oks = getOneKeyShareInstance();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		// 标题
		oks.setTitle(context.getString(R.string.share));
		// 标题的网络链接
		oks.setTitleUrl(url);
		// 分享文本
		oks.setText(title);
		// 图片地址
		oks.setImageUrl(imageUrl);
		// 分享链接
		oks.setUrl(url);
		// 评论
		oks.setComment(title);
		// 分享此内容的网站名称
		oks.setSite(context.getString(R.string.app_name));
		// 分享此内容的网站地址
		oks.setSiteUrl(url);

		// 启动分享GUI
		oks.show(context);

	}

}
