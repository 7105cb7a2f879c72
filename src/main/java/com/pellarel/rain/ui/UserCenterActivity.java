/*
 * Builds the user-center screen: it shows the cached or freshly fetched user profile, the camera
 * count passed in by the caller, the number of saved local images and the app version, and routes
 * each tapped row to another screen, a dialog or finish(). Network callbacks and worker threads
 * never touch views directly; they post integer codes to MyHandler, which runs on the looper that
 * created it and updates dialogs, toasts and icons. Shared fields such as getApkVersion,
 * fileLength and dowmloadFileLength carry data from those callbacks and threads to the handler.
 * The update path runs from a version check to a confirm dialog, then an APK download, a signature
 * check and finally the system installer.
 */
package com.pellarel.rain.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.pellarel.rain.config.Consts;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.AppVersion;
import com.pellarel.rain.bean.UserInfo;
import com.pellarel.rain.factory.HttpInterfaceFactory;
import com.pellarel.rain.util.FileUtil;
import com.pellarel.rain.util.ImageLoaderUtil;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.rain.view.RoundImageView;
import com.pellarel.smallraindrops.again.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Registers itself as the click listener for every clickable view, so a single switch on view id
 * in onClick handles all taps.
 */
public class UserCenterActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Views below are injected by RoboGuice from the layout set in onCreate, so they can be used
	 * only after setContentView has run.
	 */
	@InjectView(R.id.logoutLin)
	private Button logout;

	@InjectView(R.id.centerBack)
	private ImageView centerBack;
	
	@InjectView(R.id.touserSet)
	private ImageView touserSet;
	
	@InjectView(R.id.toMyCameraLin)
	private LinearLayout toMyCameraLin;
	
	@InjectView(R.id.toPhotoLin)
	private LinearLayout toPhotoLin;
	
	@InjectView(R.id.clearCrash)
	private LinearLayout clearCrash;
	
	@InjectView(R.id.questionLin)
	private LinearLayout questionLin;
	
	@InjectView(R.id.aboutLin)
	private LinearLayout aboutLin;
	
	@InjectView(R.id.opinionLin)
	private LinearLayout opinionLin;
	
	@InjectView(R.id.toShopLin)
	private LinearLayout toShopLin;
	
	@InjectView(R.id.userName)
	private TextView userName;
	
	@InjectView(R.id.deviceNum)
	private TextView deviceNum;
	
	@InjectView(R.id.userday)
	private TextView userDay;
	
	@InjectView(R.id.photoNum)
	private TextView photoNum;
	
	@InjectView(R.id.myIcon)
	private RoundImageView myIcon;
	
	@InjectView(R.id.updateRel)
	private LinearLayout updateVersion;
	
	@InjectView(R.id.currVersion)
	private TextView currentVersion;
	
	@InjectView(R.id.messageIcon)
	private ImageView messageIcon;
	
	/**
	 * Latest version info from the server, replaced on each successful version check and read by
	 * the handler and the download thread; it is null until the first check succeeds.
	 */
	private AppVersion getApkVersion;
	
	/**
	 * Local handler message codes; they share MyHandler's switch with the Consts codes and the
	 * literal codes 0 and 1.
	 */
	private static final int GETUSERINFOFAILURE = 2354;
	
	private static final int FIRSTGETVERSION = 2319;
	
	private static final int UPSUCCESS = 557;
	
	private static final int UPFAILED = 601;
	
	/**
	 * Horizontal progress dialog built once in initToListener and reused for every download.
	 */
	private ProgressDialog downLoadDialog;
	
	/**
	 * Total download size from the response header, passed to the progress dialog as its maximum
	 * when code 0 arrives.
	 */
	private int fileLength;
	
	/**
	 * Running byte count written by the download thread and read by the handler when code 1
	 * arrives.
	 */
	private int dowmloadFileLength = 0;
	
	/**
	 * Must exist before any request or thread is started, because every callback posts to it.
	 */
	private MyHandler handler;
	
	private UserInfo userInfo;
	
	/**
	 * Camera count from the "cameraNum" intent extra, defaulting to 0 when the extra is absent.
	 */
	private int devices = 0;
	
	private static final int DELETESUCCESS = 2540;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initToListener runs before loadUserInfo and getVersionFromServer because it creates the
		// handler those callbacks post to; swapping the order would leave handler null when a
		// response arrives.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usercenter_activity_layout);
		initToListener();
		userInfo = (UserInfo) HfApplication.getInstance().getBusinessDate("userInfo");
		if(userInfo == null){
			loadUserInfo();
		}else{
			ImageLoaderUtil.getImageLoader().displayImage(userInfo.getUserIcon(), myIcon, getDefDsiImgOpt());
			// An empty nickname falls back to the account name; for example, nickname "" with
			// account name "rain01" shows "rain01".
			userName.setText(!userInfo.getNickName().equals("") ? userInfo.getNickName() : userInfo.getUserName());
			userDay.setText(userInfo.getRegisterDay());
		}
		devices = getIntent().getIntExtra("cameraNum", 0);
		deviceNum.setText(devices + "");
		currentVersion.setText(getStringResouce(R.string.has_new_version) + getAppVersion());
		photoNum.setText(getLocalFiles() + "");
		// Passing true makes a successful check only toggle the new-version badge instead of
		// opening the update dialog.
		getVersionFromServer(true);
	}
	
	/**
	 * Counts the direct entries of the image directory, subfolders included, and runs on the UI
	 * thread during onCreate.
	 */
	private int getLocalFiles(){
		String path = android.os.Environment.getExternalStorageDirectory().getPath() + "/raindrops/image/";
		File files = FileUtil.getDir(path);
		File[] fileNums = files.listFiles();
		return fileNums.length;
	}
	
	/**
	 * Fetches the profile with the stored session id, caches it in the application store under
	 * "userInfo", then posts LOADUSERSUCC so the views are filled on the handler's thread; a
	 * non-zero code, a parse error or a transport error each post GETUSERINFOFAILURE.
	 */
	private void loadUserInfo(){
		Map<String, String> params = new HashMap<>();
		params.put("session_id", (String)HfApplication.getInstance().getBusinessDate("sessionId"));
		HttpInterfaceFactory.getPost("service/service/getuserinfo?", params, (String)HfApplication.getInstance().getBusinessDate("loginPwd"), new HttpInterfaceFactory.postCallBack() {
			@Override
			public void responseSuccess(String response) {
				System.out.println("--------------------::" + response);
				try {
					JSONObject object = new JSONObject(response);
					int code = object.getInt("code");
					if(code == 0){
						JSONObject jo = object.getJSONObject("data");
						UserInfo user = new UserInfo();
						user.setNickName(jo.getString("nickname"));
						user.setUserName(jo.getString("user_name"));
						user.setUserIcon(jo.getString("user_img"));
						// The profile is cached before the handler runs, so onRestart and later
						// screens can read it without another request.
						HfApplication.getInstance().saveBusinessDate("userInfo", user);
						userInfo = user;
						System.out.println("load userInfo success");
						Message message = new Message();
						message.what = Consts.LOADUSERSUCC;
						handler.sendMessage(message);
					}else{
						Message message = new Message();
						message.what = UserCenterActivity.GETUSERINFOFAILURE;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = UserCenterActivity.GETUSERINFOFAILURE;
					handler.sendMessage(message);
				}
			}
			@Override
			public void responseError(int errorCode) {
				Message message = new Message();
				message.what = UserCenterActivity.GETUSERINFOFAILURE;
				handler.sendMessage(message);
			}
		});
	}
	
	/**
	 * Returns the installed versionName, or an empty string if the package lookup fails.
	 */
	private String getAppVersion(){
		PackageManager manager = getPackageManager();
		PackageInfo info;
		String appVresion = "";
		try {
			info = manager.getPackageInfo(getPackageName(), 0);
			appVresion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVresion;
	}
	
	/**
	 * Accepts an APK only if its archive can be parsed, it declares this app's package name, and
	 * its signer set equals the installed app's signer set. Both sets are compared as HashSets, so
	 * order and repeats do not matter; any missing data or a failed lookup gives false.
	 */
	private boolean isSignedLikeThisApp(String apkPath){
		PackageManager manager = getPackageManager();
		PackageInfo archive = manager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if(archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)){
			return false;
		}
		try {
			PackageInfo installed = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if(installed.signatures == null || installed.signatures.length == 0){
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Uses the same default head image as placeholder, for an empty URI and on failure, and caches
	 * in memory and on disk; RGB_565 stores each pixel in 2 bytes instead of 4.
	 */
	public DisplayImageOptions getDefDsiImgOpt() {
		return new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ico_mysetting_head_nor)
				.showImageForEmptyUri(R.drawable.ico_mysetting_head_nor)
				.showImageOnFail(R.drawable.ico_mysetting_head_nor)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisc(true)
				.build();
	}
	
	/**
	 * Re-reads the cached profile when the screen returns to the foreground, so a profile changed
	 * elsewhere shows here; only the icon and name are refreshed, not the register day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		userInfo = (UserInfo) HfApplication.getInstance().getBusinessDate("userInfo");
		if(userInfo == null){
			return;
		}
		ImageLoaderUtil.getImageLoader().displayImage(userInfo.getUserIcon(), myIcon, getDefDsiImgOpt());
		userName.setText(!userInfo.getNickName().equals("") ? userInfo.getNickName() : userInfo.getUserName());
	}
	
	/**
	 * Asks to confirm the update; on confirm it shows the progress dialog and streams
	 * getApkVersion's URL into a fixed APK path on a new thread, reporting through handler codes
	 * 0, 1, UPSUCCESS and UPFAILED.
	 */
	public void showUpdateDialog() {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(getStringResouce(R.string.user_update_title));
		build.setMessage(getStringResouce(R.string.user_update_message));
		build.setPositiveButton(getStringResouce(R.string.positive), new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialog, int which) {
				downLoadDialog.show();
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						File dir = FileUtil.getDir(Environment.getExternalStorageDirectory() + "/raindrops/apk/");
						File apkFile = new File(dir, "SmallRaindrops.apk");
						// Any earlier APK is removed first so an interrupted download never leaves
						// stale bytes mixed with new ones.
						if(apkFile.exists()){
							apkFile.delete();
						}
						ReadableByteChannel channel = null;
						OutputStream os = null;
						try {
							URL url = new URL(getApkVersion.getApkUrl());
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setRequestMethod("GET");
							channel = Channels.newChannel(conn.getInputStream());
							os = new FileOutputStream(apkFile);
							// Stored before code 0 is posted, so the handler sets the dialog
							// maximum from the fresh value.
							fileLength = conn.getContentLength();
							// Reset on each download so progress starts from zero.
							dowmloadFileLength = 0;
							ByteBuffer buffer = ByteBuffer.allocate(1024);
							Message message = new Message();
							message.what = 0;
							handler.sendMessage(message);
							int len;
							byte[] data;
							// Each read fills at most 1024 bytes from the buffer's start; the
							// bytes are copied out and the buffer cleared so the next read begins
							// at position 0 again. For a 3000-byte file the reads return 1024,
							// 1024 and 952, and the counter reaches 3000.
							while ((len = channel.read(buffer)) > 0){
								data = new byte[len];
								System.arraycopy(buffer.array(), 0, data, 0, len);
								buffer.clear();
								os.write(data, 0, len);
								dowmloadFileLength += len;
								Message messages = new Message();
								messages.what = 1;
								// One progress message is posted per chunk, so a large file queues
								// many handler messages.
								handler.sendMessage(messages);
							}
							os.flush();
							os.close();
							channel.close();
							Message message1 = new Message();
							message1.what = UserCenterActivity.UPSUCCESS;
							handler.sendMessage(message1);
						} catch (Exception e) {
							Message message = new Message();
							message.what = UserCenterActivity.UPFAILED;
							handler.sendMessage(message);
							e.printStackTrace();
						} finally {
							// Closes again in case an exception skipped the closes above; closing
							// a stream a second time has no effect under the Closeable contract.
							try {
								if(os != null){
									os.close();
								}
								if(channel != null){
									channel.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
		});
		build.setNegativeButton(getStringResouce(R.string.cancle), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		build.show();
	}

	/**
	 * Does the same download with a plain InputStream on whatever thread calls it, posting the
	 * same handler codes; unlike the dialog's thread it does not reset dowmloadFileLength before
	 * adding to it.
	 */
	protected void downLoadApk() {
		File dir = FileUtil.getDir(Environment.getExternalStorageDirectory() + "/raindrops/apk/");
		File apkFile = new File(dir, "SmallRaindrops.apk");
		if(apkFile.exists()){
			apkFile.delete();
		}
		try {
			URL url = new URL(getApkVersion.getApkUrl());
			URLConnection conn = url.openConnection();
			InputStream is = conn.getInputStream();
			fileLength = conn.getContentLength();
			int len;
			byte[] bs = new byte[1024];
			OutputStream os = new FileOutputStream(apkFile);
			Message message = new Message();
			message.what = 0;
			handler.sendMessage(message);
			while ((len = is.read(bs)) != -1) {
				os.write(bs, 0, len);
				dowmloadFileLength += len;
				Message messages = new Message();
				messages.what = 1;
				handler.sendMessage(messages);
			}
			os.close();
			is.close();
			Message message1 = new Message();
			message1.what = UserCenterActivity.UPSUCCESS;
			handler.sendMessage(message1);
		} catch (Exception e) {
			Message message = new Message();
			message.what = UserCenterActivity.UPFAILED;
			handler.sendMessage(message);
			e.printStackTrace();
		}
	}

	private void initToListener() {
		centerBack.setOnClickListener(this);
		clearCrash.setOnClickListener(this);
		touserSet.setOnClickListener(this);
		// The handler is bound to the looper of the calling thread, which is the main thread
		// because this runs from onCreate.
		handler = new MyHandler(Looper.myLooper());
		logout.setOnClickListener(this);
		myIcon.setOnClickListener(this);
		updateVersion.setOnClickListener(this);
		// The progress dialog cannot be dismissed by tapping outside it, so it stays up until the
		// handler receives UPSUCCESS or UPFAILED.
		downLoadDialog = new ProgressDialog(this);
		downLoadDialog.setCanceledOnTouchOutside(false);
		downLoadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downLoadDialog.setTitle(getResources().getString(R.string.user_update_pro));
		aboutLin.setOnClickListener(this);
		opinionLin.setOnClickListener(this);
		toMyCameraLin.setOnClickListener(this);
		toPhotoLin.setOnClickListener(this);
		questionLin.setOnClickListener(this);
		toShopLin.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The head image and the settings icon both open the same profile-editing screen.
		case R.id.myIcon:
			Intent in = new Intent(UserCenterActivity.this, UserModifyActivity.class);
			startActivity(in);
			break;
		case R.id.centerBack:
			finish();
			break;
		case R.id.touserSet:
			Intent i = new Intent(UserCenterActivity.this, UserModifyActivity.class);
			startActivity(i);
			break;
		case R.id.toMyCameraLin:
			finish();
			break;
		// Stores a "photo" flag in the application store before finishing.
		case R.id.toPhotoLin:
			HfApplication.getInstance().saveBusinessDate("photo", true);
			finish();
			break;
		case R.id.clearCrash:
			showclearCrashDialog();
			break;
		case R.id.questionLin:
			Intent inte = new Intent(UserCenterActivity.this, BrowserActivity.class);
			inte.putExtra("urlNum", 4);
			// The help page language follows the app's isZh setting.
			if(HfApplication.getInstance().isZh()){
				inte.putExtra("loadUrl", "http://service.example/public/app_html/changjianwenti.html");
			}else{
				inte.putExtra("loadUrl", "http://service.example/public/app_html_en/changjianwenti.html");
			}
			startActivity(inte);
			break;
		case R.id.updateRel:
			// Passing false makes a successful check answer with a toast or the update dialog
			// instead of just the badge.
			getVersionFromServer(false);
			break;
		case R.id.toShopLin:
			Intent shopLin = new Intent(UserCenterActivity.this, BrowserActivity.class);
			shopLin.putExtra("loadUrl", "https://shop.example/");
			shopLin.putExtra("urlNum", 5);
			startActivity(shopLin);
			break;
		case R.id.aboutLin:
			Intent inten = new Intent(UserCenterActivity.this, AboutActivity.class);
			startActivity(inten);
			break;
		case R.id.opinionLin:
			Intent intent = new Intent(UserCenterActivity.this, OpinionActivity.class);
			startActivity(intent);
			break;
		case R.id.logoutLin:
			showLogoutDialog();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows the progress dialog, then requests the latest version without decrypting the response.
	 * Success posts FIRSTGETVERSION or RESPONSESUCC depending on isFirst; a non-zero code or a
	 * parse error posts SYSTEMERROR, and a transport error posts CONNECT_TIME_OUT. Every one of
	 * these handler cases dismisses the dialog.
	 */
	private void getVersionFromServer(final boolean isFirst){
		showProDialog();
		Map<String, String> params = new HashMap<>();
		HttpInterfaceFactory.getPostUnDecrypt("service/login/apkversion?", params, new HttpInterfaceFactory.postCallBack() {
			@Override
			public void responseSuccess(String response) {
				try {
					JSONObject jobject = new JSONObject(response);
					int code = jobject.getInt("code");
					System.out.println("===s code=============" + jobject.toString());
					if(code == 0){
						JSONObject object = jobject.getJSONObject("data");
						getApkVersion = new AppVersion();
						getApkVersion.setVersionName(object.getString("versionName"));
						getApkVersion.setApkUrl(object.getString("url"));
						if(isFirst){
							Message message = new Message();
							message.what = UserCenterActivity.FIRSTGETVERSION;
							handler.sendMessage(message);
						}else{
							Message message = new Message();
							message.what = Consts.RESPONSESUCC;
							handler.sendMessage(message);
						}
					}else{
						System.out.println("===sone=============");
						Message message = new Message();
						message.what = Consts.SYSTEMERROR;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					System.out.println("===stwo=============");
					Message message = new Message();
					message.what = Consts.SYSTEMERROR;
					handler.sendMessage(message);
				}
			}
			@Override
			public void responseError(int errorCode) {
				System.out.println("===sthree=============");
				Message message = new Message();
				message.what = Consts.CONNECT_TIME_OUT;
				handler.sendMessage(message);
			}
		});
	}
	
	/**
	 * On confirm it clears the stored session id, closes all tracked activities, resets the push
	 * alias to an empty string with null tags, and opens the login screen.
	 */
	private void showLogoutDialog() {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(getStringResouce(R.string.usercenter_logout_tip));
		build.setMessage(R.string.usercenter_logout_message);
		build.setPositiveButton(getStringResouce(R.string.positive), new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				HfApplication.getInstance().savePreference("sessionId", "");
				HfApplication.getInstance().closeAllActivity();
				JPushInterface.setAliasAndTags(getApplicationContext(), "", null, mAliasCallback);
				Intent i = new Intent(UserCenterActivity.this, LoginActivity.class);
				startActivity(i);
			}
		});
		build.setNegativeButton(getStringResouce(R.string.cancle), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		build.show();
	}
	
	/**
	 * On confirm it empties five cache directories on a worker thread, waits two seconds so the
	 * progress dialog stays visible, then posts DELETESUCCESS.
	 */
	private void showclearCrashDialog() {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(getStringResouce(R.string.usercenter_clear_dialog_title));
		build.setMessage(R.string.usercenter_clear_dialog_message);
		build.setPositiveButton(getStringResouce(R.string.positive), new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showProDialog();
				new Thread(new Runnable(){
					@Override
					public void run() {
						deleteDirectory(android.os.Environment.getExternalStorageDirectory().getPath() + "/raindrops/icon/");
						deleteDirectory(android.os.Environment.getExternalStorageDirectory().getPath() + "/raindrops/image/");
						deleteDirectory(android.os.Environment.getExternalStorageDirectory().getPath() + "/raindrops/devicebg/");
						deleteDirectory(android.os.Environment.getExternalStorageDirectory().getPath() + "/raindrops/h264/");
						deleteDirectory(android.os.Environment.getExternalStorageDirectory().getPath() + "/raindrops/video/");
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message message = new Message();
						message.what = UserCenterActivity.DELETESUCCESS;
						handler.sendMessage(message);
					}
				}).start();
			}
		});
		build.setNegativeButton(getStringResouce(R.string.cancle), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		build.show();
	}
	
	/**
	 * Deletes only the direct children of the directory; a missing path or a non-directory is
	 * ignored, and File.delete fails on a non-empty subdirectory, so nested folders with content
	 * remain.
	 */
	public void deleteDirectory(String filePath) {
		File dirFile = new File(filePath);
		if(!dirFile.exists() || !dirFile.isDirectory()){
			return;
		}
		File[] file = dirFile.listFiles();
		for (int i = 0; i < file.length; i++) {
			file[i].delete();
		}
	}
	
	/**
	 * Receives every code posted by the requests and threads above and does all view and dialog
	 * work on its looper's thread.
	 */
	class MyHandler extends Handler {
		private MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0: 
				// Codes 0 and 1 come from the download loops: 0 sets the bar's maximum and 1 moves
				// the bar to the current byte count.
				downLoadDialog.setMax(fileLength);
				break;
			case 1: 
				downLoadDialog.setProgress(dowmloadFileLength);
				break;
			case Consts.RESPONSESUCC: 
				dismissDialog();
				// Versions are compared by exact string equality, so any difference counts as an
				// update; for example, a server "1.2" against an installed "1.3" still opens the
				// update dialog.
				if(getApkVersion.getVersionName().equals(getAppVersion())){
					ToastUtils.showToast(UserCenterActivity.this, getStringResouce(R.string.user_current_latest), Toast.LENGTH_SHORT);
				}else{
					showUpdateDialog();
				}
				break;
			case Consts.SYSTEMERROR:
				dismissDialog();
				ToastUtils.showToast(UserCenterActivity.this, getStringResouce(R.string.user_check_failure), Toast.LENGTH_SHORT);
				break;
			case Consts.CONNECT_TIME_OUT:
				dismissDialog();
				ToastUtils.showToast(UserCenterActivity.this, getStringResouce(R.string.user_check_failure), Toast.LENGTH_SHORT);
				break;
			case Consts.LOADUSERSUCC:
				ImageLoaderUtil.getImageLoader().displayImage(userInfo.getUserIcon(), myIcon, getDefDsiImgOpt());
				userName.setText(!userInfo.getNickName().equals("") ? userInfo.getNickName() : userInfo.getUserName());
				userDay.setText(userInfo.getRegisterDay());
				break;
			case UserCenterActivity.GETUSERINFOFAILURE:
				ToastUtils.showToast(UserCenterActivity.this, getStringResouce(R.string.load_userinfo_error), Toast.LENGTH_SHORT);
				break;
			// The downloaded file is checked against this app's signature before the installer is
			// launched; on a mismatch the file is deleted and the download-failure toast is shown.
			case UserCenterActivity.UPSUCCESS:
				downLoadDialog.dismiss();
				String filePath = Environment.getExternalStorageDirectory() + "/raindrops/apk/SmallRaindrops.apk";
				File file = new File(filePath);
				if(!isSignedLikeThisApp(filePath)){
					file.delete();
					ToastUtils.showToast(UserCenterActivity.this, getStringResouce(R.string.user_down_failure), Toast.LENGTH_SHORT);
					break;
				}
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				// ACTION_VIEW with the package-archive MIME type hands the file to the system
				// installer; NEW_TASK starts it in its own task.
				intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
				startActivity(intent);
				break;
			case UserCenterActivity.UPFAILED:
				downLoadDialog.dismiss();
				ToastUtils.showToast(UserCenterActivity.this, getStringResouce(R.string.user_down_failure), Toast.LENGTH_SHORT);
				break;
			case UserCenterActivity.FIRSTGETVERSION:
				dismissDialog();
				// The first check only toggles the new-version badge: hidden when the versions
				// match, shown otherwise.
				if(getApkVersion.getVersionName().equals(getAppVersion())){
					messageIcon.setVisibility(View.GONE);
				}else{
					messageIcon.setVisibility(View.VISIBLE);
				}
				break;
			case UserCenterActivity.DELETESUCCESS:
				dismissDialog();
				ToastUtils.showToast(UserCenterActivity.this, getStringResouce(R.string.delete_file_success), Toast.LENGTH_SHORT);
				// Sets a "photoFresh" flag in the application store after the cache is cleared.
				HfApplication.getInstance().saveBusinessDate("photoFresh", true);
				break;
			default:
				break;
			}
		}
	}
	
	private String getStringResouce(int id){
		return getResources().getString(id);
	}
	
	/**
	 * Receives the push library's result for the alias reset done at logout and only logs it; code
	 * 0 is logged as success, and every other code is logged with its number.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
		
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set alias success";
				break;
			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				break;
			default:
				logs = "Failed with errorCode = " + code;
			}
			System.out.println(logs);
		}
	};
}
