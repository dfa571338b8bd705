/*
 * Runs process-wide startup: onCreate stores the singleton, initialises the chat and push SDKs
 * only in the main process, configures the global ImageLoader, and creates a Baidu LocationClient
 * that requests a fix every 5 seconds. getLocationClientInstance swaps in a listener bound to a
 * caller's Handler. Each fix then goes to the static longitude and latitude fields, to that
 * handler as message 1, and into shared preferences.
 */
package cn.ralrinex.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import cn.ralrinex.io.rong.RongCloudEvent;
import cn.ralrinex.io.rong.RongController;
import cn.ralrinex.tool.Options;
import cn.ralrinex.tool.SharedPreferencesHelper;
import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import io.rong.imkit.RongIM;

import java.io.File;

public class AppApplication extends Application {
	
	/**
	 * Assigned in onCreate; getInstance returns null before that runs.
	 */
	private static AppApplication appApplication;
	public static LocationClient mLocationClient;	//位置客户端
	public static double longitude;	//经度
	public static double latitude;	//纬度
	/**
	 * Keeps at most one listener registered, so fixes reach only the most recent handler.
	 */
	private static MyLocationListener locationListener;	//getLocationClientInstance 注册的监听器

	@Override
	public void onCreate() {
		super.onCreate();
		appApplication = this;
		initRongSDK(this);
		// The client is created before InitLocation because InitLocation sets its options on
		// mLocationClient.
		initImageLoader(getApplicationContext());
		//得到实例
		mLocationClient = new LocationClient(getApplicationContext());
		//初始化定位参数
		InitLocation();
	}
	
	
	private static void initRongSDK(Context context){
		// Android may start further processes for the same Application, each running onCreate, so
		// the SDKs are initialised only in the process named cn.ralrinex.
		if (getCurProcessName(context).equals("cn.ralrinex")) {

            /**
             * 只在主进程中初始化 IMKit SDK、融云事件和 Jpush
             */
            RongIM.init(context);
            RongCloudEvent.init(context);
            RongController.init(context);
            
            initJpush(context);
        }
	}
	
	/**
	 * Finds this process's name by matching its own pid against the running app processes; returns
	 * null when no entry matches.
	 */
	public static String getCurProcessName(Context context) {

        int pid = android.os.Process.myPid();

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {

            if (appProcess.pid == pid) {

                return appProcess.processName;
            }
        }
        return null;

    }
	
	/**
	 * 初始化Jpush推送
	 * @param context
	 */
	private static void initJpush(Context context){
		
		JPushInterface.setDebugMode(true);
        JPushInterface.init(context); 
	}
	
	
	public static AppApplication getInstance(){
		return appApplication;
	}
	
	/**
	 * 注册handler的位置监听器（换下上一次注册的），返回位置客户端
	 */
	public static LocationClient getLocationClientInstance(Handler handler){
		// Removing the earlier listener stops old handlers from still receiving location messages
		// after a new caller registers.
		if (locationListener != null) {
			mLocationClient.unRegisterLocationListener(locationListener);
		}
		locationListener = new MyLocationListener(handler);
		mLocationClient.registerLocationListener(locationListener);
		return mLocationClient;
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	
	/**
	 * Configures the singleton ImageLoader with 5 threads at lowered priority and LIFO order, so
	 * the newest requests load first. Files get MD5 names in an unlimited disk cache under the
	 * app's own "ralrinex/Cache" directory. This must run before any displayImage call, such as
	 * those ItemAdapter makes.
	 */
	public static void initImageLoader(Context context) {
		//缓存文件夹路径  
		File cacheDir = StorageUtils.getOwnCacheDirectory(context, "ralrinex/Cache");  
		//创建配置ImageLoader
				ImageLoaderConfiguration config = new ImageLoaderConfiguration  
						.Builder(context)  
						.threadPoolSize(5)//线程池内线程的数量  
						.threadPriority(Thread.NORM_PRIORITY - 2)  
						.denyCacheImageMultipleSizesInMemory()  //当同一个Uri获取不同大小的图片，缓存到内存时，只缓存一个。默认会缓存多个不同的大小的相同图片
						.discCacheFileNameGenerator(new Md5FileNameGenerator())  //设置磁盘缓存中文件名称生成器。
						.tasksProcessingOrder(QueueProcessingType.LIFO)  //设置任务处理顺序为后进先出
						.discCache(new UnlimitedDiscCache(cacheDir))  //自定义缓存路径
						.defaultDisplayImageOptions(Options.getDefaultOptions())
						.writeDebugLogs()   //写入日志
						.build(); //开始构建  
				//单例模式
				ImageLoader.getInstance().init(config);
		
	}
	
	/**
	 * 初始化定位参数
	 */
	private static void InitLocation(){
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
        option.setIsNeedAddress(true);
        option.setAddrType("all");
        option.setCoorType("bd09ll");//返回的定位结果是百度经纬度
        // A non-zero scan span gives periodic fixes, so onReceiveLocation runs repeatedly once the
        // client is started.
        option.setScanSpan(5000);//设置发起定位请求的间隔时间为5000ms
        mLocationClient.setLocOption(option);
	}
	
	/**
	 *	定位SDK监听函数
	 *
	 */
	public static class MyLocationListener implements BDLocationListener {
		
		private Handler handler;
		
		public MyLocationListener(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void onReceiveLocation(BDLocation location) {
	            // Each fix overwrites the static coordinates; the message uses what 1 and carries
	            // a SparseArray with longitude at key 0 and latitude at key 1.
	            longitude = location.getLongitude();
	            latitude = location.getLatitude();
	            SparseArray<Double> locationXY = new SparseArray<Double>();
	            locationXY.put(0, longitude);
	            locationXY.put(1, latitude);
	            handler.obtainMessage(1, locationXY).sendToTarget();
	            SharedPreferencesHelper.setString(AppApplication.getInstance(), 0, "citys", location.getCity());
	            // Parts are joined with "·"; a missing part is concatenated as the text "null".
	            String address = location.getProvince() + "·"+location.getCity()+"·"+location.getDistrict()+"·"+location.getStreet();
	            SharedPreferencesHelper.setString(AppApplication.getInstance(), 0, "address", address);
	            // Longitude is saved under "location_Y" and latitude under "location_X", so
	            // readers must use those pairings.
	            SharedPreferencesHelper.setString(AppApplication.getInstance(), 0, "location_Y", longitude+""); 
	            SharedPreferencesHelper.setString(AppApplication.getInstance(), 0, "location_X", latitude+""); 
	        }

	}
	
}
