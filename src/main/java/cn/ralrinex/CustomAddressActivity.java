/*
 * Reuses the report text editor to edit the post location, prefilled from the stored address and
 * returned under the key address.
 */
package cn.ralrinex;

/**
 * 自定义发帖的位置，默认是当前定位的地址
 */
public class CustomAddressActivity extends ReportContentEditorActivity {

	@Override
	protected void initData() {
		// The call to super comes first so the title and hint set here replace the editor's
		// defaults.
		super.initData();
		resultKey = "address";
		title.setText("所在位置");
		content.setHint("你在哪里");
		content.setText(getSharedPerefrenceString("address"));
	}
}
