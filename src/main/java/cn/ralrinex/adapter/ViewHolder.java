/*
 * Holds one inflated row layout for CommonAdapter and caches its child views by id. The holder is
 * stored as the row's tag, so a recycled row leads back to its holder.
 */
package cn.ralrinex.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * CommonAdapter 的一项：缓存项中的 View
 */
public class ViewHolder {

	private final SparseArray<View> mViews = new SparseArray<View>();
	private View mConvertView;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		// The layout is inflated against the parent for its layout params but not attached; the
		// list attaches the returned row itself.
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		mConvertView.setTag(this);
	}

	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId);
		}
		// Any recycled view is assumed to come from this class with the same layout, because its
		// tag is cast straight to ViewHolder.
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return mConvertView;
	}

	public View getView(int viewId) {
		// The first lookup for an id searches the layout; later lookups come from the SparseArray.
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		return view;
	}

	public void setImageResource(int viewId, int resId) {
		((ImageView) getView(viewId)).setImageResource(resId);
	}

	/**
	 * 显示本地图片
	 *
	 * @param path 文件路径
	 */
	public void setImageByUrl(int viewId, String path) {
		ImageLoader.getInstance().displayImage("file://" + path, (ImageView) getView(viewId));
	}
}
