/*
 * Shows the about screen with a fixed title and the installed version name read from the package
 * manager. The back view and a swipe from the left edge both leave through onBackPressed.
 */
package cn.ralrinex;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.ralrinex.base.SwipeBackActivity;

/**
 * 关于我们
 */
public class AboutUsActivity extends SwipeBackActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
		((TextView) findViewById(R.id.title)).setText("关于我们");
		findViewById(R.id.back).setOnClickListener(this);
		// If the package lookup fails, the exception is only printed and the version view keeps
		// whatever text the layout gives it.
		try {
			((TextView) findViewById(R.id.version)).setText("版本 "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		onBackPressed();
	}
}
