/*
 * Shows how many users a selected device is shared with and links to the owner's QR page or to the
 * full list of those users. onCreate takes the DeviceInfo stored under "select", wires the click
 * handlers, and then fills the share text. With a count of 0 it shows a fixed message; otherwise
 * it builds a sentence with the count highlighted and shows the arrow and icon views. showShare
 * configures a OnekeyShare dialog from string resources.
 */
package com.pellarel.rain.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.bean.DeviceInfo;
import com.pellarel.rain.view.RoundImageView;
import com.pellarel.smallraindrops.again.R;

import roboguice.inject.InjectView;

/**
 * 用于显示当前指定摄像头的所有分享了的用户及我的二维码
 */
public class ShareToOtherActivity extends BaseActivity implements OnClickListener{

	/**
	 * Set once in onCreate; initData and onClick all read it, so it must be set before either
	 * runs.
	 */
	private DeviceInfo device;
	
	@InjectView(R.id.shareReturn)
	private ImageView shareReturn;
	@InjectView(R.id.shareInfo)
	private TextView shareInfo;
	@InjectView(R.id.narrow)
	private ImageView narrow;
	@InjectView(R.id.defaultIcon)
	private RoundImageView defaultIcon;
	@InjectView(R.id.toMyQR)
	private LinearLayout toMyQR;
	@InjectView(R.id.showMoreUser)
	private RelativeLayout showMoreRel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharetoother_layout);
		
		device = (DeviceInfo) HfApplication.getInstance().getBusinessDate("select");
		
		initToListener();
		initData();
		
	}
	
	private void initData(){
		// With no shares, narrow and defaultIcon keep their layout visibility; only a non-zero
		// count makes them visible.
		if(device.getSharedNum() == 0){
			shareInfo.setText(R.string.device_share_noshare);
		}else{
			shareInfo.setTextColor(getResources().getColor(R.color.t3));
			if(HfApplication.getInstance().isZh()){
				// Each range covers exactly one character (5 to 6, or 21 to 22), a fixed offset
				// where the count is expected to sit in that language's text.
				setTitleColor(5,6);
			}else{
				setTitleColor(21,22);
			}
			narrow.setVisibility(View.VISIBLE);
			defaultIcon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置分享信息的字体颜色，主要为了实现分享人数的高亮显示；
	 */
	private void setTitleColor(int i,int j){
	    
	          // The text is share_left, then the count, then mine_share_right; for a count of 3
	          // this is share_left + "3" + mine_share_right.
	          String contentTitle = getStringResource(R.string.share_left) + device.getSharedNum() + getStringResource(R.string.mine_share_right);
	          
	          SpannableString spannableString_title1 =new SpannableString(contentTitle);  
	    	      spannableString_title1.setSpan(new TextAppearanceSpan(this, R.style.textStyle),i,j,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);    
	    	      shareInfo.setText(spannableString_title1,BufferType.SPANNABLE);
		}
	
	private void initToListener(){
		shareReturn.setOnClickListener(this);
		toMyQR.setOnClickListener(this);
		showMoreRel.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shareReturn:
			finish();
			break;
		case R.id.toMyQR:
			Intent myQR = new Intent(ShareToOtherActivity.this,MyQRActivity.class);
			// The QR page receives the device id and its owner as extras.
			myQR.putExtra("deviceId", device.getDeviceId());
			myQR.putExtra("deviceUser", device.getDeviceOwner());
			startActivity(myQR);
			break;
		case R.id.showMoreUser:
			// The user list opens only when at least one share exists, and this screen closes
			// behind it; otherwise the tap does nothing.
			if(device.getSharedNum() != 0){
				Intent toAllUser = new Intent(ShareToOtherActivity.this, MyAskFamilyActivity.class);
				startActivity(toAllUser);
				finish();
			}
			break;	
		default:
			break;
		}
	}
	
	/**
	 * 获取字符资源方法
	 */
	private String getStringResouce(int id) {
		return getResources().getString(id);
	}
	
	/***
	 * 分享功能,根据选中的名称
	 */
	public void showShare(Context context, String platformToShare,
			boolean showContentEdit) {
		// Passing false for showContentEdit sets silent mode, so sharing skips the edit page; a
		// null platform leaves the choice of target open.
		OnekeyShare oks = new OnekeyShare();
		// 不显示编辑页时直接分享
		oks.setSilent(!showContentEdit);
		// 分享到指定平台
		if (platformToShare != null) {
			oks.setPlatform(platformToShare);
		}
		// 修改主题
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		// 以对话框形式展示出来
		oks.setDialogMode();
		// 禁用单点登录
		oks.disableSSOWhenAuthorize();
		oks.setTitle(getStringResouce(R.string.gallery_share_title));
		// 分享文本信息
		oks.setText(getStringResouce(R.string.gallery_share_wechat));

		// Turns off QQ authorisation support before the dialog is shown with the given context.
		oks.setShareFromQQAuthSupport(false);
		oks.show(context);
	}
	
	private String getStringResource(int id) {
		return getResources().getString(id);
	}
}
