/*
 * Shows one alarm image full screen. The image is either a local file named in the Intent, or an
 * entry of the AlarmDetail list that HfApplication holds under "imagedetail", starting at the
 * Intent's position. In the list case only, horizontal swipes step through the list and an
 * "n/total" counter follows. The share button builds a OnekeyShare dialog from the same source:
 * the local path, or the current entry's image URL.
 */
package com.pellarel.rain.housekeeping;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.AlarmDetail;
import com.pellarel.rain.ui.BaseActivity;
import com.pellarel.rain.util.ImageLoaderUtil;
import com.pellarel.rain.util.ToastUtils;
import com.pellarel.smallraindrops.again.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class ImageGalleryActivity extends BaseActivity implements View.OnClickListener,View.OnTouchListener{

	@InjectView(R.id.loadImage)
	private ImageView loadImage;
	@InjectView(R.id.dataTime)
	private TextView dataTime;
	@InjectView(R.id.galleryBack)
	private ImageView gaback;
	@InjectView(R.id.toshare)
	private LinearLayout toShare;
	@InjectView(R.id.imageNum)
	private TextView imageNum;
	
	private int position = 0;
	private String data = "";
	private List<AlarmDetail> alarms = new ArrayList<AlarmDetail>();
	/**
	 * Static, so the path of the last local image opened is shared across instances of this
	 * activity.
	 */
	private static String localUrl = "";
	
	/**
	 * The x position at touch-down and at touch-up; their difference is the swipe distance.
	 */
	private int scalX0 = 0;
	private int scalX1 = 0;
	private boolean  fromLocal = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imgage_gallery_layout);
		initToListener();
		
		Intent i = getIntent();
		fromLocal = i.getBooleanExtra("fromlocal", false);
		// ShareSDK is set up here, before the share button can call showShare.
		ShareSDK.initSDK(this);
		if(fromLocal){
			localUrl = i.getStringExtra("imageUrl");
			System.out.println("localUrl::"+localUrl);
			ImageLoaderUtil.getImageLoader().displayImage("file://"+localUrl, loadImage, getDefDsiImgOpt());
		}else{
			position = i.getIntExtra("position", 0);
			// The list comes from the shared store, not the Intent. Its size gives the counter
			// total; for example, position 2 of 5 shows "3/5".
			alarms = (List<AlarmDetail>)HfApplication.getInstance().getBusinessDate("imagedetail");
			imageNum.setText(new StringBuilder().append(position+1).append("/").append(alarms.size()).toString());
			ImageLoaderUtil.getImageLoader().displayImage(alarms.get(position).getAlarmImg(), loadImage, getDefDsiImgOpt());
		}
		// The date-time label comes from the Intent in both cases.
		data = i.getStringExtra("data");
		dataTime.setText(data);
	}
	public DisplayImageOptions getDefDsiImgOpt(){
		return new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.pic_pick_nor)
		.showImageForEmptyUri(R.drawable.pic_pick_nor)
		.showImageOnFail(R.drawable.pic_pick_nor)
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheOnDisc(true)
		.build();
	}
	private void initToListener(){
		gaback.setOnClickListener(this);
		loadImage.setOnTouchListener(this);
		toShare.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.galleryBack:
			finish();
			break;
			
		case R.id.toshare:
			showShare(this, null, false);
			break;
		}
	}
	public void showShare(Context context, String platformToShare, boolean showContentEdit) { 
	    OnekeyShare oks = new OnekeyShare(); 
	    // onClick passes false, so setSilent receives true.
	    oks.setSilent(!showContentEdit); 
	    // platform不为null时直接分享到该平台，为null时显示所有平台 
	    if (platformToShare != null) { 
	      oks.setPlatform(platformToShare); 
	    } 
	    //设置九宫格显示的模式 
	    oks.setTheme(OnekeyShareTheme.CLASSIC); 
	    oks.setDialogMode(); 
	    //标题 
	    oks.setTitle(getStringResouce(R.string.gallery_share_title));
	    // For list images, the title link, image and site URL all use the current entry's image
	    // URL. A local image is shared by its file path instead.
	    if(fromLocal){
	    	//标题的链接 
		    oks.setTitleUrl("https://store.example/"); 
	    }else{
	    	//标题的链接 
		    oks.setTitleUrl(alarms.get(position).getAlarmImg()); 
	    }
	    //分享文本
	    oks.setText(getStringResouce(R.string.gallery_share_message));
	    if(fromLocal){
	    	//本地图片路径
	    	oks.setImagePath(localUrl);
	    }else{
	    	//网络图片地址
	    	oks.setImageUrl(alarms.get(position).getAlarmImg());
	    }
	    // site是分享此内容的网站名称 
	    oks.setSite("AseSmart"); 
	    //site 网站地址
	    if(fromLocal){
	    	oks.setSiteUrl("https://store.example/");
	    }else{
	    	oks.setSiteUrl(alarms.get(position).getAlarmImg());
	    }
	    oks.setShareFromQQAuthSupport(false); 
	    // 启动分享GUI 
	    oks.show(context); 
	 } 
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_MASK drops the pointer index bits, so multi-touch events still match DOWN and UP.
		switch(event.getAction() & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_DOWN:
			scalX0 = Math.abs((int)event.getX());
			break;
			
		case MotionEvent.ACTION_UP:
			scalX1 = Math.abs((int)event.getX());
			// horizontal swipe of more than 50px switches the image
			if(!fromLocal){
				// A finger moving right, for example down at 300 and up at 400 (+100), goes to the
				// previous image; a move left past 50 goes to the next.
				if((scalX1 - scalX0) > 50){
					turnLeftImage();
				}else if((scalX1-scalX0) < -50){
					turnRightImage();
				}
			}
			
			break;
		}
		// Consuming every event keeps the gesture coming to this view, so ACTION_UP arrives after
		// ACTION_DOWN.
		return true;
	}
	private void turnLeftImage(){
		// At the first image it only shows a toast; otherwise it steps back one and updates the
		// counter and the image.
		if(position == 0){
			ToastUtils.showToast(this, getStringResouce(R.string.gallery_first_one), Toast.LENGTH_SHORT);
		}else{
			position--;
			imageNum.setText(new StringBuilder().append(position+1).append("/").append(alarms.size()).toString());
			ImageLoaderUtil.getImageLoader().displayImage(alarms.get(position).getAlarmImg(), loadImage, getDefDsiImgOpt());
		}
	}
	
	private void turnRightImage(){
		// The last index is size minus one, so position+1 equal to size means there is no next
		// image.
		if(position+1 == alarms.size()){
			ToastUtils.showToast(this, getStringResouce(R.string.gallery_last_one), Toast.LENGTH_SHORT);
		}else{
			position ++;
			imageNum.setText(new StringBuilder().append(position+1).append("/").append(alarms.size()).toString());
			ImageLoaderUtil.getImageLoader().displayImage(alarms.get(position).getAlarmImg(), loadImage, getDefDsiImgOpt());
		}
	}
	private String getStringResouce(int id){
		return getResources().getString(id);
	}
}
