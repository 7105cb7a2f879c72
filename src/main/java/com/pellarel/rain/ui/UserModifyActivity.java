/*
 * Lets the user view and edit their profile: it shows the avatar and nickname, opens the nickname
 * and password screens, and replaces the avatar. Profile data comes from the application-wide
 * business data store; when none is cached, it is fetched from the server. A new avatar is taken
 * by camera or chosen from the gallery, then sent to the system crop activity. The cropped bitmap
 * is written to a local JPEG and posted as multipart data on a background thread. Network
 * callbacks and the upload thread report back only through MyHandler messages, so view updates run
 * on the looper the activity was created on.
 */
package com.pellarel.rain.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.rain.config.Consts;
import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.UserInfo;
import com.pellarel.rain.factory.HttpInterfaceFactory;
import com.pellarel.rain.util.DebugUtil;
import com.pellarel.rain.util.FileUtil;
import com.pellarel.rain.util.ImageLoaderUtil;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.rain.view.RoundImageView;
import com.pellarel.smallraindrops.again.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class UserModifyActivity extends BaseActivity implements View.OnClickListener{
	
	// 拍照的过去头像 
	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;
	// 相册选择
	private static final int PHOTO_REQUEST_GALLERY = 2;
	// 裁剪图片请求码
	private static final int PHOTO_REQUEST_CUT = 3;
	
	/**
	 * Message code for a failed profile fetch; it is chosen apart from the codes 2 (avatar change
	 * failed) and 3 (avatar changed) that MyHandler also handles.
	 */
	private static final int GETUSERINFOFAILURE = 2354;
	
	@InjectView(R.id.changePwdRel)
	private RelativeLayout changePwdRel;
	@InjectView(R.id.changeNickName)
	private RelativeLayout changeNickName;
	@InjectView(R.id.userSetingBack)
	private ImageView userSettingBack;
	@InjectView(R.id.myNickName)
	private TextView myNickName;
	@InjectView(R.id.showIconPop)
	private RelativeLayout showIconPop;
	@InjectView(R.id.myIcon)
	private RoundImageView myIcon;
	private TextView cameraSelect,gallerySelect;
	/**
	 * Local folder under external storage that holds camera shots and the cropped avatar JPEGs.
	 */
	private File tempDir = null;
	/**
	 * Set when the camera option is tapped and read again in onActivityResult, so the camera
	 * result can be passed on to the crop step.
	 */
	private File tempFile = null;
	private PopupWindow getUserPop;
	
	/**
	 * Cropped avatar bitmap, kept so that MyHandler case 3 can show it once the upload succeeds.
	 */
	private Bitmap photo;
	private UserInfo userInfo;
	/**
	 * Name of the JPEG last written by setPicToView; it is used both in the upload URL and in the
	 * local path of the uploaded file.
	 */
	private String tempIconName ="";
	private MyHandler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usermodify_layout);
		initToListener();
		// A null result means no profile is cached yet, and the branch below fetches one instead
		// of drawing from the cache.
		userInfo = (UserInfo)HfApplication.getInstance().getBusinessDate("userInfo");
		//定义头像缓存到本地的地址
		tempDir =FileUtil.getDir(Environment.getExternalStorageDirectory().getPath()+"/raindrops/icon/");
		if(userInfo == null){
			loadUserInfo();
		}else{
			ImageLoaderUtil.getImageLoader().displayImage(userInfo.getUserIcon(), myIcon, getDefDsiImgOpt());
			// The literal text "null" (what org.json's getString returns for a JSON null) counts
			// as no nickname, so the layout's default text is left in place.
			if(userInfo.getNickName() != null && !userInfo.getNickName().equals("null")){
				myNickName.setText(userInfo.getNickName());
			}
		}
	}
	
	/**
	 * The placeholder head image appears while loading, for an empty URI and on failure; RGB_565
	 * with in-sample scaling keeps decoded avatars small, and the result is cached in memory and
	 * on disk.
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
	
	private String getStringResource(int id ){
		return getResources().getString(id);
	}
	
	// 用户信息拉取
		private void loadUserInfo() {
			// Fetches the profile with the stored session id. On code 0 it caches the user, sets
			// the refreshIcon flag and posts LOADUSERSUCC. Any other code, a parse error or an
			// HTTP error posts GETUSERINFOFAILURE.
			Map<String, String> params = new HashMap<String, String>();
			params.put("session_id", (String) HfApplication.getInstance()
					.getBusinessDate("sessionId"));
			HttpInterfaceFactory.getPost(
					"service/service/getuserinfo?",
					params,
					(String) HfApplication.getInstance().getBusinessDate("loginPwd"),
					new HttpInterfaceFactory.postCallBack() {
						@Override
						public void responseSuccess(final String response) {
							try {
								JSONObject object = new JSONObject(response);
								 int code =object.getInt("code");
								 if(code == 0){
									 JSONObject jo = object.getJSONObject("data");
									 UserInfo user = new UserInfo();
									 user.setNickName(jo.getString("nickname"));
									 user.setUserName(jo.getString("user_name"));
									 user.setUserIcon(jo.getString("user_img"));
									 // refreshIcon is stored as true here, as it is after an
									 // avatar upload.
									 HfApplication.getInstance().saveBusinessDate("userInfo",user );
									 HfApplication.getInstance().saveBusinessDate("refreshIcon", true);
									 // userInfo is assigned before the message is sent, so the
									 // LOADUSERSUCC handler case reads the new profile.
									 userInfo = user;
									 System.out.println("load userInfo success");
									 
									Message m = new Message();
									m.what = Consts.LOADUSERSUCC;
									handler.sendMessage(m);
								 }else{
									 //加载用户信息失败
						 			Message m = new Message();
						 			m.what = GETUSERINFOFAILURE;
						 			handler.sendMessage(m);
								 }
							} catch (Exception e) {
								e.printStackTrace();
								Message m = new Message();
					 			m.what = GETUSERINFOFAILURE;
					 			handler.sendMessage(m);
							}
						}

						@Override
						public void responseError(int errorCode) {
							Message m = new Message();
				 			m.what = GETUSERINFOFAILURE;
				 			handler.sendMessage(m);
						}
					});
		}
	
	private void initToListener(){
		userSettingBack.setOnClickListener(this);
		changeNickName.setOnClickListener(this);
		// The handler must exist before loadUserInfo runs in onCreate, because its callbacks post
		// to this field.
		handler = new MyHandler(Looper.myLooper());
		changePwdRel.setOnClickListener(this);
		showIconPop.setOnClickListener(this);
		// getUserHeadPop assigns cameraSelect and gallerySelect, so it must run before the next
		// two lines attach listeners to them.
		getUserPop = getUserHeadPop();
		cameraSelect.setOnClickListener(this);
		gallerySelect.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cameraSelect:
			getUserPop.dismiss();
			//传递路径
			tempFile = new File(tempDir, getPhotoFileName());
			//照相
			Intent in =new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			in.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
			startActivityForResult(in, PHOTO_REQUEST_TAKEPHOTO);
			break;
		case R.id.gallerySelect:
			getUserPop.dismiss();
			// 从相册中去获取图片 
            Intent inte = new Intent(Intent.ACTION_PICK, null); 
            inte.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"); 
            startActivityForResult(inte, PHOTO_REQUEST_GALLERY); 
			break;
		case R.id.userSetingBack:
			this.finish();
			break;
		case R.id.showIconPop:
			// The popup is full-screen (MATCH_PARENT in both directions), so centering it at
			// offset 0,0 covers the whole activity.
			getUserPop.showAtLocation(showIconPop, Gravity.CENTER,0, 0);
			break;
		case R.id.changeNickName:
			Intent i = new Intent(this,ChangeNicknameActivity.class);
			// The current nickname is passed only when it is real, following the same "null" rule
			// as onCreate.
			if(userInfo != null && userInfo.getNickName() != null &&!userInfo.getNickName().equals("null")){
				i.putExtra("nickName", userInfo.getNickName());
			}
			startActivity(i);
			break;
		case R.id.changePwdRel:
			Intent intent = new Intent(this,ChangePasswordActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
		case PHOTO_REQUEST_TAKEPHOTO:
			// The camera returns no data Intent when EXTRA_OUTPUT is used, so success is judged by
			// resultCode, and the crop reads from tempFile.
			if(resultCode == RESULT_OK && tempFile != null){
				startPhotoZoom(Uri.fromFile(tempFile),100);
			}
			break;
		case PHOTO_REQUEST_GALLERY:
			// Picking or cropping is judged only by a non-null data Intent; a cancelled activity
			// usually returns null, and then nothing happens.
			if(data != null){
				startPhotoZoom(data.getData(), 100);
			}
			break;
		case PHOTO_REQUEST_CUT:    
			if(data != null){
				//获取从相机剪切下来的图片
				setPicToView(data);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    /**
     * 裁剪结束后保存头像到本地并上传到服务器
     */
    private void setPicToView(Intent picdata) {
		// With return-data set, the crop activity returns the bitmap in the extras under "data";
		// if there are no extras, nothing is saved or uploaded.
		Bundle bundle = picdata.getExtras();
		if(bundle!=null){
			photo = (Bitmap) bundle.getParcelable("data");
			//上传服务器
			tempIconName =System.currentTimeMillis()+".jpeg";
			File iconTemp = new File(tempDir,tempIconName);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(iconTemp);
				photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
				// If writing the JPEG fails, code 2 dismisses the dialog and shows the failure
				// toast, and no upload is started.
				handler.sendEmptyMessage(2);
				return;
			}
			// The progress dialog stays up until MyHandler receives code 3 or 2 from the upload
			// thread.
			showProDialog();//显示对话框
			//upgradeuserinfo
			String seeeion= HfApplication.getInstance().getPreference("sessionId");
			// The session id here comes from preferences, whereas loadUserInfo reads it from the
			// business data store.
			String upurl= "https://service.example/service/service/setuserinfo?&session_id="+seeeion+"&user_img="+tempIconName;
			//执行上传用户头像到服务器
			new Thread(new  UploadUserIconTask(upurl,Environment.getExternalStorageDirectory().getPath()+"/raindrops/icon/"+tempIconName)).start();	
		}
	}
    
	private void startPhotoZoom(Uri uri,int size){  
		// Asks the system crop activity for a 13:11 region scaled to 130×110 pixels. Such a small
		// bitmap can be returned inline in the result Intent.
		Intent intent = new Intent("com.android.camera.action.CROP");  
		intent.setDataAndType(uri, "image/*");  
		// 设置裁剪  
		intent.putExtra("crop", "true");  
		// aspectX aspectY 是宽高的比例  
		intent.putExtra("aspectX", 13);  
		intent.putExtra("aspectY", 11);  
		// outputX outputY 是裁剪图片宽高  
		intent.putExtra("outputX", 130);  
		intent.putExtra("outputY", 110);  
		intent.putExtra("return-data", true);  
		startActivityForResult(intent, PHOTO_REQUEST_CUT);  
	}  
	/**
	 * @see 根据日期生成上传的图片的名字
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	private String getPhotoFileName(){  
		Date date = new Date(System.currentTimeMillis());  
		// The quoted 'IMG' is literal text, so names take the form IMG_yyyyMMdd_HHmmss.jpg; two
		// shots in the same second get the same name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");  
		return dateFormat.format(date) + ".jpg";  
	}
	
	private PopupWindow getUserHeadPop(){
		View view = LayoutInflater.from(this).inflate(R.layout.change_ico_pop, null);
		// Only the popup's content is built here; listeners are attached by initToListener.
		PopupWindow pop = new PopupWindow(view,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		cameraSelect = (TextView)view.findViewById(R.id.cameraSelect);
		gallerySelect = (TextView)view.findViewById(R.id.gallerySelect);
		return pop;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		System.out.println("onRestart================");
		// Reloads the cached profile when coming back from the nickname screen or elsewhere, so
		// changes saved there show here; if the cache is empty, the current views are kept.
		userInfo = (UserInfo)HfApplication.getInstance().getBusinessDate("userInfo");
		if(userInfo == null){
			return;
		}
		 ImageLoaderUtil.getImageLoader().displayImage(userInfo.getUserIcon(), myIcon, getDefDsiImgOpt());
		 if(userInfo.getNickName() != null && !userInfo.getNickName().equals("null")){
			 myNickName.setText(userInfo.getNickName());
		 }
	}
	@Override
	public void onBackPressed() {
		// Back first closes the avatar popup if it is open, and only a second press leaves the
		// activity.
		if(getUserPop.isShowing()){
			getUserPop.dismiss();
		}else{
			super.onBackPressed();
		}
	};
	/**
	 * Runs all view updates on the activity's looper; network callbacks and UploadUserIconTask
	 * only post message codes to it.
	 */
	class MyHandler extends Handler {
		private MyHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GETUSERINFOFAILURE:
				ToastUtils.showToast(UserModifyActivity.this, getStringResource(R.string.load_userinfo_error), Toast.LENGTH_SHORT);
				break;
			// Code 3 comes only from a successful upload, when photo already holds the cropped
			// bitmap.
			case 3:
				myIcon.setImageBitmap(photo);
				dismissDialog();
				ToastUtils.showToast(UserModifyActivity.this, getStringResource(R.string.change_ico_success), Toast.LENGTH_SHORT);
				// Marks that the avatar changed, the same flag that loadUserInfo sets.
				HfApplication.getInstance().saveBusinessDate("refreshIcon", true);
				break;
			case 2:
				dismissDialog();
				ToastUtils.showToast(UserModifyActivity.this, getStringResource(R.string.change_ico_failure), Toast.LENGTH_SHORT);
				break;
			// Relies on userInfo having been assigned in loadUserInfo before this message was
			// sent.
			case Consts.LOADUSERSUCC:         // 用户信息加载成功,刷新头像和昵称
				 ImageLoaderUtil.getImageLoader().displayImage(userInfo.getUserIcon(), myIcon, getDefDsiImgOpt());
				 if(userInfo.getNickName() != null && !userInfo.getNickName().equals("null")){
					 myNickName.setText(userInfo.getNickName());
				 }
				break;
			}
		}
	}
	
	/**
	 * Posts one local file as multipart/form-data to the given URL on its own thread and reports
	 * code 3 or 2 to the handler.
	 */
	class UploadUserIconTask implements Runnable {
		private String upurl;
		private String filepath;
		private UploadUserIconTask(String upurl,String filePath) {
			this.upurl = upurl;
			this.filepath=filePath;
		}
		@Override
		public void run() {
			HttpURLConnection httpURLConnection = null;
			FileInputStream fis = null;
			try {
				String end = "\r\n";
				String twoHyphens = "--";
				String boundary = "******";
				URL url = new URL(upurl);
				httpURLConnection = (HttpURLConnection) url.openConnection();
				System.out.println("UPURL::"+url);
				httpURLConnection.setDoInput(true);
				httpURLConnection.setDoOutput(true);
				httpURLConnection.setUseCaches(false);
				httpURLConnection.setRequestMethod("POST");  //Post方式
				httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
				httpURLConnection.setRequestProperty("Charset", "UTF-8");//设置编码   
				//设置Content-type属性
				httpURLConnection.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);
				// The body is built by hand: a boundary line, a part header naming field Filedata,
				// a blank line, the raw file bytes, then the closing boundary.
				DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
				dos.writeBytes(twoHyphens + boundary + end);
				// The filename is the text after the last slash, so ".../raindrops/icon/1000.jpeg"
				// becomes "1000.jpeg".
				dos.writeBytes("Content-Disposition: form-data; name=\"Filedata\"; filename=\""
								+ filepath.substring(filepath.lastIndexOf("/") + 1)
								+ "\"" + end);
				dos.writeBytes(end);
				fis = new FileInputStream(filepath);
				System.out.println("LocalPath::"+filepath);
				byte[] buffer = new byte[8192]; // 8k  
                int count = 0;  
                while ((count = fis.read(buffer)) != -1) {  
                    dos.write(buffer, 0, count);  
                }  
				fis.close();
				dos.writeBytes(end);
				// The closing delimiter is the boundary with "--" on both sides; without it, the
				// server cannot tell where the part ends.
				dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
				dos.flush();

				InputStream is = httpURLConnection.getInputStream();
				InputStreamReader isr = new InputStreamReader(is, "utf-8");
				BufferedReader br = new BufferedReader(isr);
				// Only the first line of the response is read, so the JSON reply is expected on
				// one line; an empty reply counts as failure.
				String result = br.readLine();
				if (result == null){
					Message m = new Message();
					m.what = 2;
					handler.sendMessage(m);
					 System.out.println("result is null");
					 return;
				}
				DebugUtil.d("--addresult--", result);
				JSONObject object = new JSONObject(result);
				 int code =object.getInt("code");
				 // On code 0 the server's copy of the profile replaces the cached one, so the new
				 // user_img URL is used on later loads.
				 if(code ==0){
					 JSONObject jo = object.getJSONObject("data");
					 System.out.println("upgradeuserinfobackjson :"+ jo.toString());
					 UserInfo user = new UserInfo();
					 user.setNickName(jo.getString("nickname"));
					 user.setUserIcon(jo.getString("user_img"));
					 user.setUserName(jo.getString("user_name"));
					 HfApplication.getInstance().saveBusinessDate("userInfo",user );
					 Message m = new Message();
					 m.what = 3;
					 handler.sendMessage(m);
				 }else{
					 Message m = new Message();
					 m.what = 2;
					 handler.sendMessage(m);
				 }
			} catch (final Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setTitle(e.getMessage());
					}
				});
				Message m = new Message();
				m.what = 2;
				handler.sendMessage(m);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			}
		}
	}
}
