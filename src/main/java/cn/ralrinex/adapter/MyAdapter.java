/*
 * Shows image files from one directory as cells, each with a picture and a selection marker, and
 * lets taps toggle their full paths in a static selection list. Because mSelectedImage and
 * imageNum are static, every instance shares one selection, and the cap keeps the selection count
 * below 6 minus imageNum. convert first resets a recycled cell to the unselected look, then
 * reapplies the selected look if its path is in the list.
 */
package cn.ralrinex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import cn.ralrinex.R;
import cn.ralrinex.app.AppApplication;
import cn.ralrinex.tool.ToastHandler;

import java.util.LinkedList;
import java.util.List;

public class MyAdapter extends CommonAdapter<String>
{

	/**
	 * 用户选择的图片，存储为图片的完整路径
	 */
	public static List<String> mSelectedImage = new LinkedList<String>();

	/**
	 * Count of images already held elsewhere; a tap may add a picture only while the selection
	 * size is below 6 minus this value.
	 */
	public static int imageNum = 0;
	/**
	 * 文件夹路径
	 */
	private String mDirPath;

	public MyAdapter(Context context, List<String> mDatas, int itemLayoutId,
			String dirPath)
	{
		super(context, mDatas, itemLayoutId);
		this.mDirPath = dirPath;
	}

	@Override
	public void convert(final ViewHolder helper, final String item)
	{

		// 设置no_pic
		helper.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
		// 设置no_selected
		helper.setImageResource(R.id.id_item_select,
				R.drawable.picture_unselected);
		// 设置图片
		helper.setImageByUrl(R.id.id_item_image, mDirPath + "/" + item);

		final ImageView mImageView = (ImageView) helper.getView(R.id.id_item_image);
		final ImageView mSelect = (ImageView) helper.getView(R.id.id_item_select);

		// The filter is cleared first because the cell may be recycled from a selected item; the
		// check at the end darkens it again only if this path is selected.
		mImageView.setColorFilter(null);
		// 设置ImageView的点击事件
		mImageView.setOnClickListener(new View.OnClickListener()
		{
			// 选择，则将图片变暗，反之则反之
			@Override
			public void onClick(View v)
			{

				// 已经选择过该图片
				if (mSelectedImage.contains(mDirPath + "/" + item))
				{
					mSelectedImage.remove(mDirPath + "/" + item);
					mSelect.setImageResource(R.drawable.picture_unselected);
					mImageView.setColorFilter(null);
				}
				else
				// 未选择该图片
				{
					// 判断还能否选择
					int nums = 6 - imageNum;
					// With imageNum 2 the limit is 4, so a tap with 4 already selected shows the
					// "no more than 4" toast; the other toast appears only when exactly 6 are
					// selected.
					if (mSelectedImage.size() >= nums)
					{
						if (mSelectedImage.size() == 6)
							ToastHandler.showViewLongToastText(
									AppApplication.getInstance(), "叼毛！你已经选择了6张图片了！");
						else
							ToastHandler.showViewLongToastText(
									AppApplication.getInstance(), "叼吧！不能选择超过"
											+ nums + "张图片！");
					}
					else
					{
						mSelectedImage.add(mDirPath + "/" + item);
						mSelect.setImageResource(R.drawable.pictures_selected);
						// Semi-transparent black filter darkens a selected picture; deselecting
						// clears it.
						mImageView.setColorFilter(Color.parseColor("#77000000"));
					}

				}

			}
		});

		/**
		 * 已经选择过的图片，显示出选择过的效果
		 */
		if (mSelectedImage.contains(mDirPath + "/" + item))
		{
			mSelect.setImageResource(R.drawable.pictures_selected);
			mImageView.setColorFilter(Color.parseColor("#77000000"));
		}

	}

}
