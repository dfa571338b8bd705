/*
 * Binds a list of SparseArray<String> rows to list rows inflated from one layout, filling text
 * fields by integer key and loading a head image by URL through the shared ImageLoader. getView
 * looks up each row's child views once, keeps them in a ViewHolder stored as the row's tag, and
 * reuses them when Android hands back a recycled row. The isNearly flag, fixed at construction,
 * decides for every row whether the theme and payment section is shown. Each row must hold keys 0
 * to 6.
 */
package cn.ralrinex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralrinex.R;
import cn.ralrinex.app.AppUrlConfig;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.Options;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class ItemAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<SparseArray<String>> itemBeans;
	private boolean isNearly;	//是否是附近的约会

	public ItemAdapter(Context context,
			ArrayList<SparseArray<String>> itemBeans,boolean isNearly) {
		this.context = context;
		this.itemBeans = itemBeans;
		this.isNearly = isNearly;
		// Display options are fetched once per adapter and reused for every image request that
		// getView makes.
		this.options = Options.getListOptions();
	}

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options;
	
	public int getCount() {
		return itemBeans.size();
	}

	public Object getItem(int position) {
		return itemBeans.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * 0 - 身份
	 * 1 - 年龄
	 * 2 - 图片数量
	 * 3 - 头像文件名
	 * 4 - 主题
	 * 5 - 付款方式
	 * 6 - boy;girl
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means a fresh row: it is inflated with attachToRoot false because the
		// list adds it to the parent itself, and its holder is saved as the tag so later recycling
		// skips findViewById.
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.nearly_item, parent, false);
			holder.itemLayout = (RelativeLayout)convertView.findViewById(R.id.theme_text_layout);
			holder.paymentText = (TextView)convertView.findViewById(R.id.payment_type);
			holder.themeText = (TextView)convertView.findViewById(R.id.theme_text);
			holder.identifys = (TextView)convertView.findViewById(R.id.identify);
			holder.age = (TextView)convertView.findViewById(R.id.age);
			holder.imgnums = (TextView)convertView.findViewById(R.id.img_num);
			holder.imageView = (ImageView)convertView.findViewById(R.id.img_head);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		SparseArray<String> slist = itemBeans.get(position);
		
		LogHelper.e("position", "+++++++"+position);
		// Both branches set visibility explicitly because a recycled row may still carry the
		// previous row's state; with isNearly the theme and payment texts are left as they were,
		// since their layout is hidden.
		if(!isNearly){
			holder.itemLayout.setVisibility(View.VISIBLE);
			holder.themeText.setText(slist.get(4));
			holder.paymentText.setText(slist.get(5));
		}else{
			holder.itemLayout.setVisibility(View.GONE);
		}
		
		// Key 6 must be present; any value other than exactly "boy" gets the girl background.
		if(slist.get(6).equals("boy")){
			holder.identifys.setBackgroundResource(R.drawable.sex_boy_bg);
		}else{
			holder.identifys.setBackgroundResource(R.drawable.sex_girl_bg);
		}
		holder.identifys.setText(slist.get(0));
		
		holder.age.setText(slist.get(1));
		holder.imgnums.setText(slist.get(2));
		// The URL is HEAD_IMAGE followed by key 3, so a file name "a.jpg" becomes HEAD_IMAGE +
		// "a.jpg"; the listener also sets the loaded bitmap on this row's ImageView.
		imageLoader.displayImage(AppUrlConfig.HEAD_IMAGE+slist.get(3), holder.imageView, options, new ImageListener(holder.imageView));
		
		return convertView;
	}
	
	/**
	 * Only onLoadingComplete acts: it puts the decoded bitmap into the ImageView captured at
	 * construction, while the other callbacks do nothing.
	 */
	class ImageListener implements ImageLoadingListener{

		private ImageView imageView;
		public ImageListener(ImageView imageView) {
			this.imageView = imageView;
		}
		
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			imageView.setImageBitmap(loadedImage);
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			
		}
		
	}
	
	/**
	 * Per-row cache of child views, created once per inflated row and kept in that row's tag.
	 */
	class ViewHolder{
		public RelativeLayout itemLayout;
		public TextView paymentText;
		public TextView themeText;
		
		public TextView identifys;
		public TextView age;
		public TextView imgnums;
		public ImageView imageView;
	}

}
