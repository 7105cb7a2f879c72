/*
 * Sets up process-wide services in onCreate: image loader, "sp_config" preferences, DAO, assets, a
 * random session id, push, location client and vibrator. It exposes them through the static
 * getInstance. It also holds shared in-memory state: a key/value map, three activity lists that
 * are finished on demand, and one MediaPlayer for asset sounds. Preference, DAO and audio methods
 * need onCreate to have run first.
 */
package com.pellarel.rain.base;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.LocationClient;
import com.pellarel.rain.db.DAO;
import com.pellarel.rain.util.MD5Util;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class HfApplication extends Application {
	private AssetManager assetManager = null;
	private SharedPreferences sp = null;
	private SharedPreferences.Editor editor = null;
	private List<Activity> activitys = new LinkedList<Activity>();
	private List<Activity> wifiActivitys = new LinkedList<Activity>();
	private List<Activity> AllActivitys = new LinkedList<Activity>();

	private Map<String, Object> businessData = new HashMap<String, Object>();

	public Vibrator mVibrator;

	private MediaPlayer mediaPlayer = null;

	private String uuid = "";

	private static HfApplication application = null;

	private DAO dao;

	public LocationClient mLocationClient;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so getInstance returns the system-created instance rather than building one.
		application = this;

		initImageLoaderCfg();

		sp = getSharedPreferences("sp_config", MODE_PRIVATE);
		// The editor is kept and reused by every save method.
		editor = sp.edit();
		dao = new DAO(this);
		assetManager = getAssets();

		// A fresh random id each process start, MD5-hashed, sent as PHPSESSID by getCookies.
		uuid = MD5Util.getMD5Encoding(UUID.randomUUID().toString());

		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);

		// Only created here; it is not started.
		mLocationClient = new LocationClient(getApplicationContext());
		
		mVibrator=(Vibrator)getApplicationContext().getSystemService(VIBRATOR_SERVICE);
	}
	/**
	 * 判断当前语言环境
	 * @return
	 */
	public boolean isZh(){
		Locale locale=getResources().getConfiguration().locale;
		// Checks the language code only, so both zh_CN and zh_TW return true, and en_US returns
		// false.
		if(locale.getLanguage().endsWith("zh")){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 获得application相当于单例模式
	 * @return
	 */
	public static HfApplication getInstance() {

		// If this runs before onCreate, a bare instance is built by constructor, with sp, dao and
		// assetManager left null.
		if (application == null) {
			synchronized (HfApplication.class) {
				if (application == null) {
					System.out.println("application is null");
					application = new HfApplication();
				}
			}
		}
		return application;
	}

	/**
	 * 获得百度定位服务
	 * @return
	 */
	public LocationClient getLocationClient(){
		return mLocationClient;
	}
	/****
	 * 拼json
	 * @param key
	 * @param value
	 * @return
	 */
	public String buildJson(String key, Object value) {
		String jsondata = "";
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("channel", 0);
			// Channel 0 is always present; an empty key gives only {"channel":0}, and a null key
			// throws inside the try, so "" is returned.
			if (!key.equals("")) {
				jsonObj.put(key, value);
			}
			jsondata = jsonObj.toString();
			Log.i("JSON", jsondata);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsondata;
	}
	
	
	/***
	 * 获得数据库的操作
	 * @return
	 */
	public	DAO	getDBOperate(){
		return dao;
	}
	/****
	 * 开启声音播放
	 * @param file_path
	 */
	public void playAudio(String file_path) {
		try {
			// The asset is opened before the old player is closed, so a missing file throws
			// IOException and leaves any current sound playing.
			AssetFileDescriptor afd = assetManager.openFd(file_path);
			// A player still open from an earlier call is stopped and released first.
			closeVideoPlay();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			// The player keeps its own reference to the data, so the descriptor can be closed once
			// setDataSource returns.
			afd.close();
			// prepare blocks until the sound is ready; start must come after it.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void closeVideoPlay() {
		// Nulling the field makes repeated calls no-ops.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			System.out.println("关闭音频播放器");
		}
	}

	public String getCookies() {
		// Always reports English, whatever isZh returns, e.g. "language=en; PHPSESSID=" followed
		// by the 32-hex-character hash.
		return "language=en;" + " " + "PHPSESSID=" + uuid;
	}

	public void saveBusinessDate(String key, Object date) {
		// A plain HashMap held in memory only: it is lost when the process dies, and a repeated
		// key overwrites the old value.
		businessData.put(key, date);
	}

	public Object getBusinessDate(String key) {
		return businessData.get(key);
	}

	public void removeBusinessDate(String key) {
		businessData.remove(key);
	}

	/**
	 * 初始化universalIamgeLoader相关配置
	 */
	private void initImageLoaderCfg() {
		ImageLoaderConfiguration loaderCfg = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.threadPoolSize(3)
				// 线程池大小
				.denyCacheImageMultipleSizesInMemory()
				.discCacheExtraOptions(480, 800, Bitmap.CompressFormat.PNG, 70, null)
				.memoryCache(new LruMemoryCache(1)).memoryCacheSize(4194304)
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.discCacheFileCount(200)
				.tasksProcessingOrder(QueueProcessingType.LIFO).enableLogging()
				.build();
		ImageLoader.getInstance().init(loaderCfg);
	}

	/***
	 * 保存string中的值
	 * 
	 * @param key
	 * @param value
	 */
	public void savePreference(String key, String value) {
		editor.putString(key, value);
		// commit writes synchronously before returning.
		editor.commit();
	}

	public String getPreference(String key) {
		// A missing key yields "".
		return sp.getString(key, "");
	}
	/****
	 * 获得app的版本号
	 * @return
	 */
	public String getAPPVersion(){
		String version = "";
		PackageManager manager = this.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(
					this.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// An empty string means the package lookup failed.
		return version;
	}

	public boolean getBooleanPreference(String key) {
		if (sp == null){
			System.out.println("sp is null");
		}
		
		// A missing key yields false.
		return sp.getBoolean(key, false);
	}

	public void saveBooleanPreference(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}

	/***
	 * 添加Activity
	 * 
	 * @param activity
	 */
	public void addActivity(Activity activity) {
		// The three lists are separate; each close method finishes only its own list and leaves
		// the entries in place.
		activitys.add(activity);
	}

	public void addSettingWifiActivity(Activity activity) {
		wifiActivitys.add(activity);
	}

	public void addAllActivity(Activity activity) {
		AllActivitys.add(activity);
	}

	public void closeAllActivity() {
		try {
			// An exception from any finish stops the loop and is only logged, leaving later
			// activities open.
			for (Activity activity : AllActivitys) {
				if (activity != null) {
					activity.finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void closeWifiActivity() {
		try {
			for (Activity activity : wifiActivitys) {
				if (activity != null) {
					activity.finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * 移除所有的Activity
	 */
	public void exist() {
		try {
			// Covers only activities added through addActivity, not the wifi or all lists.
			for (Activity activity : activitys) {
				if (activity != null) {
					activity.finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
