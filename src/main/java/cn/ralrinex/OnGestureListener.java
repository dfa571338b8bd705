package cn.ralrinex;

/**
 * 接收手势改变信息
 * 
 */
public interface OnGestureListener {

	/***
	 * 接受移动信息
	 * @param x
	 * @param y
	 */
	public void onDrag(float x, float y);

	/***
	 * 接受缩放信息
	 * @param factor
	 * @param x
	 * @param y
	 */
	public void onScale(float factor, float x, float y);

	/***
	 * 接受处理速率信息
	 * @param x
	 * @param y
	 * @param velocityX
	 * @param velocityY
	 */
	public void onFling(float x, float y, float velocityX, float velocityY);
}
