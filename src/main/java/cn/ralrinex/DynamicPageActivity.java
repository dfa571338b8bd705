/*
 * Hosts two pages in a ViewPager with a tab for each. By default they are the user's dynamics and
 * collections; when the boolean extra fans is true they are followed users and followers. Tab
 * clicks move the pager and page changes recolor the tabs, so the tab array index and the fragment
 * list index must stay in the same order.
 */
package cn.ralrinex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.ralrinex.adapter.MyFragmentPagerAdapter;
import cn.ralrinex.base.BaseActivity;
import cn.ralrinex.fragment.FansAttentionFragment;
import cn.ralrinex.fragment.FansFragment;
import cn.ralrinex.fragment.MyCollectionFragment;
import cn.ralrinex.fragment.MyDynamicFragment;

import java.util.ArrayList;

/**
 * 我的动态和我的收藏；带 fans 时是我的关注和我的粉丝
 */
public class DynamicPageActivity extends BaseActivity implements View.OnClickListener,
		ViewPager.OnPageChangeListener {

	private TextView[] tabs;
	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dynamic_page);
		// A missing extra counts as false, which gives the dynamics and collections pair.
		boolean fans = getIntent().getBooleanExtra("fans", false);
		tabs = new TextView[] { (TextView) findViewById(R.id.tab_left),
				(TextView) findViewById(R.id.tab_right) };
		pager = (ViewPager) findViewById(R.id.page_pager);
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		if (fans) {
			((TextView) findViewById(R.id.title)).setText("关注与粉丝");
			tabs[0].setText("我的关注");
			tabs[1].setText("我的粉丝");
			fragments.add(FansAttentionFragment.newInstance("attention"));
			fragments.add(FansFragment.newInstance("fans"));
		} else {
			((TextView) findViewById(R.id.title)).setText("我的动态");
			tabs[0].setText("我的动态");
			tabs[1].setText("我的收藏");
			fragments.add(MyDynamicFragment.newInstance("myDynamic"));
			fragments.add(MyCollectionFragment.newInstance("myCollection"));
		}
		// The adapter serves fragments from this list by position, so index 0 belongs to the left
		// tab and index 1 to the right tab.
		pager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments));
		pager.setOnPageChangeListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		tabs[0].setOnClickListener(this);
		tabs[1].setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Tab clicks only change the page; the color change follows through onPageSelected.
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.tab_left:
			pager.setCurrentItem(0);
			break;
		case R.id.tab_right:
			pager.setCurrentItem(1);
			break;
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Highlights only the tab whose index equals the selected page, e.g. position 1 makes the
		// right tab location_tab and the left tab theme_text. Until the first page change, the
		// colors are the ones from the layout.
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setTextColor(getResources().getColor(
					i == position ? R.color.location_tab : R.color.theme_text));
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
