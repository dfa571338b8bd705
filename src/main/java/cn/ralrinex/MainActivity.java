package cn.ralrinex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralrinex.adapter.MyFragmentPagerAdapter;
import cn.ralrinex.base.BaseActivity;
import cn.ralrinex.fragment.DynamicFragment;
import cn.ralrinex.fragment.StrategyFragment;
import cn.ralrinex.fragment.YueJieFragment;
import cn.ralrinex.thread.MessageListenerThread;
import cn.ralrinex.tool.BaseTools;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.view.DrawerView;
import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements View.OnClickListener {
	
	private static final int MESSAGE_THREAD_CUT = 1;
	private static final int MESSAGE_THREAD_RUN = 2;
	
	public static final String ACTION_SYSTEM_MESSAGE_SERVICE = "ACTION_SYSTEM_MESSAGE_SERVICE";

	private ViewPager mPager;// 视图容器

	private ArrayList<Fragment> fragmentsList;

	private FragmentManager fragmentManager;

	private DynamicFragment dynamicFragment; // 动态碎片
	private StrategyFragment strategyFragment; // 攻略碎片
	private YueJieFragment yueJieFragment; // 约界碎片
	private ImageView ivBottomLine; // 整体的下方直线
	private TextView strategyText; //攻略视图按钮
	private TextView dynamicText; //动态视图按钮
	private TextView yuejieText; //约界视图按钮
	private ImageView top_more;  //次侧边菜单显示按钮
	private ImageView top_head;  //主侧边菜单显示按钮
	private TextView msgPoint;
	private long mExitTime; // 退出时间

	private int bottomLineWidth;
	private int currIndex = 0; // 页面编号
	private int position_one;
	private int position_two;
	private int mScreenWidth = 0;

	protected SlidingMenu side_drawer;
	private Handler handler;
	
	MessageListenerThread msgThread;
	
	private boolean settled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		ShareSDK.initSDK(this);

		initView();  // 控件初始化
		initHandler(); // 处理结构初始化
		initData();  // 数据的初始化
		initViewPage(); // 初始化viewPage容器和视图
		initSlidingMenu(); // 视图切换管理初始化
		apkUpdateCheck(); // 检测新版本
		
		startMessageCountThread();

	}

	@Override
	protected void initView() {
		
		top_head = (ImageView)findViewById(R.id.top_head);
		top_more = (ImageView) findViewById(R.id.index_message);
		strategyText = (TextView) findViewById(R.id.stratrgy_text);
		dynamicText = (TextView) findViewById(R.id.dynamic);
		yuejieText = (TextView) findViewById(R.id.yuejie);
		msgPoint = (TextView)findViewById(R.id.system_message_count);
		ivBottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
		mPager = (ViewPager) findViewById(R.id.vPager);
	}

	@Override
	protected void initData() {
		
		top_head.setOnClickListener(this);
		top_more.setOnClickListener(this);
		strategyText.setOnClickListener(new MyOnClickListener(0));
		dynamicText.setOnClickListener(new MyOnClickListener(1));
		yuejieText.setOnClickListener(new MyOnClickListener(2));

		mScreenWidth = BaseTools.getWindowsWidth(this); // 系统屏幕的宽度
		bottomLineWidth = mScreenWidth / 3; // 整体下方直线占整个宽度的三分之一
		position_one = (int) (mScreenWidth / 3.0); // 下方直线移到第二个标签时的偏移量
		position_two = position_one * 2; // 下方直线移到第三个标签时的偏移量
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				bottomLineWidth, 5);
		ivBottomLine.setLayoutParams(param);
		fragmentsList = new ArrayList<Fragment>();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * 视图管理初始化
	 */
	protected void initSlidingMenu() {
		side_drawer = new DrawerView(this).initSlidingMenu();

		side_drawer.addIgnoredView(mPager);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// 旋转重建或被系统销毁时也停止未读消息监听线程
		msgThread.stopThread();
		super.onDestroy();
	}

	// 手机按键监听事件，捕捉按下的按键的时间，和返回键、menu键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isStop = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (side_drawer.isMenuShowing() || side_drawer.isSecondaryMenuShowing()) {
				side_drawer.showContent();
			} else {
				if (System.currentTimeMillis() - mExitTime > 2000) {
					Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
					mExitTime = System.currentTimeMillis();
				} else {
					msgThread.stopThread();
					CallBackAction.stopService(this, ACTION_SYSTEM_MESSAGE_SERVICE);
					finish();
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// menu键被消费，不做处理
		} else {
			isStop = super.onKeyDown(keyCode, event);
		}
		return isStop;
	}

	private void initMessageCountPoint(int count) {

		if (count > 0) {
			msgPoint.setVisibility(View.VISIBLE);
		} else {
			msgPoint.setVisibility(View.GONE);
		}

	}
	
	/**
	 * 系统消息监听线程
	 */
	private void startMessageCountThread(){
		msgThread = new MessageListenerThread(this,handler,false);
		msgThread.start();
	}

	/**
	 * 初始化fragment容器显示,并把三个fragnment添加到列表
	 */
	private void initViewPage() {

		dynamicFragment = DynamicFragment.newInstance("dynamic");
		strategyFragment = StrategyFragment.newInstance("stratrgy");
		yueJieFragment = YueJieFragment.newInstance("yuejie");

		fragmentsList.add(strategyFragment);
		fragmentsList.add(dynamicFragment);
		fragmentsList.add(yueJieFragment);

		fragmentManager = getSupportFragmentManager();

		mPager.setOffscreenPageLimit(2);
		mPager.setAdapter(new MyFragmentPagerAdapter(fragmentManager,
				fragmentsList));
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * 初始化信息处理
	 */
	private void initHandler() {
		handler = new Handler(getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_THREAD_RUN:
					initMessageCountPoint((Integer) msg.obj);
					break;
				default:
					break;
				}

				super.handleMessage(msg);
			}
		};
	}

	/**
	 * 头部侧边导航按钮事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
			case R.id.top_head:
				if (side_drawer.isMenuShowing()) {
					side_drawer.showContent();
				} else {
					side_drawer.showMenu();
				}
				break;
			case R.id.index_message:
				if (side_drawer.isSecondaryMenuShowing()) {
					side_drawer.showContent();
				} else {
					side_drawer.showSecondaryMenu();
				}
				break;
			default:
				break;
		}

	}
	
	/**
	 * APK在线更新功能
	 */
	private void apkUpdateCheck(){
		
		UmengUpdateAgent.setUpdateOnlyWifi(false); // 非WiFi网络下也检查更新
		UmengUpdateAgent.update(this);
	}
	
	public class MyOnClickListener implements View.OnClickListener {
		
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
		}

	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			Animation animation = null;
			switch (position) {
			case 0:
				switch (currIndex) {
				case 1:
					animation = new TranslateAnimation(position_one, 0, 0, 0);
					dynamicText.setTextColor(getResources().getColor(
							R.color.theme_text));

					break;
				case 2:
					animation = new TranslateAnimation(position_two, 0, 0, 0);
					yuejieText.setTextColor(getResources().getColor(
							R.color.theme_text));
				default:
					break;
				}
				strategyText.setTextColor(getResources().getColor(
						R.color.location_tab));
				break;
			case 1:
				switch (currIndex) {
				case 0:
					animation = new TranslateAnimation(0, position_one, 0, 0);
					strategyText.setTextColor(getResources().getColor(
							R.color.theme_text));
					break;
				case 2:
					animation = new TranslateAnimation(position_two,
							position_one, 0, 0);
					yuejieText.setTextColor(getResources().getColor(
							R.color.theme_text));
				default:
					break;
				}
				dynamicText.setTextColor(getResources().getColor(
						R.color.location_tab));
				break;
			case 2:
				switch (currIndex) {
				case 0:
					animation = new TranslateAnimation(0, position_two, 0, 0);
					strategyText.setTextColor(getResources().getColor(
							R.color.theme_text));
					break;
				case 1:
					animation = new TranslateAnimation(position_one,
							position_two, 0, 0);
					dynamicText.setTextColor(getResources().getColor(
							R.color.theme_text));
					break;
				default:
					break;
				}
				yuejieText.setTextColor(getResources().getColor(
						R.color.location_tab));
				break;
			}
			currIndex = position;
			animation.setFillAfter(true);
			animation.setDuration(400);
			ivBottomLine.startAnimation(animation);

		}
		
		
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
			
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			
			switch(state){
			case ViewPager.SCROLL_STATE_IDLE :
				if (mPager.getCurrentItem() == mPager.getAdapter().getCount() - 1
						&& !settled ) {
					side_drawer.showSecondaryMenu();
				} else if(mPager.getCurrentItem() == 0 && !settled){
					side_drawer.showMenu();
				}
				settled = true;
				break;
			case ViewPager.SCROLL_STATE_DRAGGING :
				settled = false;
				break;
			case ViewPager.SCROLL_STATE_SETTLING:
				settled = true;
				break;
			}
			
		}
	}
}
