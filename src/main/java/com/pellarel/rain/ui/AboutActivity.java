/*
 * Shows the installed app's version name and opens three legal pages inside BrowserActivity. Each
 * of the three text views starts BrowserActivity with an urlNum of 1, 2 or 3 and a loadUrl. The
 * loadUrl path switches between a Chinese and an English page folder according to
 * HfApplication.isZh(). The return icon only finishes the activity.
 */
package com.pellarel.rain.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.smallraindrops.again.R;

import roboguice.inject.InjectView;

public class AboutActivity extends BaseActivity implements View.OnClickListener{
	@InjectView(R.id.aboutReturn)private ImageView aboutReturn;
	@InjectView(R.id.appVersion)private TextView appVersion;
	@InjectView(R.id.proFirst)private TextView proFirst;
	@InjectView(R.id.proSec)private TextView proSec;
	@InjectView(R.id.proThird)private TextView proThred;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity_layout);
		// The label is the about_appversion resource text with the version name appended. If the
		// package lookup fails, only the resource text is shown, because getAppVersion then
		// returns an empty string.
		appVersion.setText(getStringResouce(R.string.about_appversion)+getAppVersion());
		initToListener();
		aboutReturn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
	}
	private void initToListener()
	{
		proFirst.setOnClickListener(this);
		proSec.setOnClickListener(this);
		proThred.setOnClickListener(this);
	}
	private String getStringResouce(int id)
	{
		return getResources().getString(id);
	}
	/**
	 * Reads versionName from this app's own PackageInfo via PackageManager. NameNotFoundException
	 * is caught here and yields an empty string, so the caller does not handle it.
	 */
	private String getAppVersion()
	{
		PackageManager manager=getPackageManager();
		String appVresion="";
		try {
			PackageInfo info=manager.getPackageInfo(getPackageName(), 0);
			appVresion=info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVresion;
	}
	@Override
	public void onClick(View view) {
		// The three cases differ only in urlNum and in the page file name. Within a case, only the
		// language folder varies, and it is chosen again by isZh() on every click.
		switch (view.getId())
		{
		case R.id.proFirst:
			Intent inte=new Intent(AboutActivity.this, BrowserActivity.class);
			inte.putExtra("urlNum", 1);
			if(HfApplication.getInstance().isZh())
			{
				inte.putExtra("loadUrl", "http://service.example/public/app_html/mianzexieyi.html");
			}
			else
			{
				inte.putExtra("loadUrl", "http://service.example/public/app_html_en/mianzexieyi.html");
			}
			startActivity(inte);
			break;
		case R.id.proSec:
			Intent in=new Intent(AboutActivity.this, BrowserActivity.class);
			in.putExtra("urlNum", 2);
			if(HfApplication.getInstance().isZh())
			{
				in.putExtra("loadUrl", "http://service.example/public/app_html/yinsishuoming.html");
			}
			else
			{
				in.putExtra("loadUrl", "http://service.example/public/app_html_en/yinsishuoming.html");
			}
			startActivity(in);
			break;
		case R.id.proThird:
			Intent i=new Intent(AboutActivity.this, BrowserActivity.class);
			i.putExtra("urlNum", 3);
			if(HfApplication.getInstance().isZh())
			{
				i.putExtra("loadUrl", "http://service.example/public/app_html/xukexieyi-android.html");
			}
			else
			{
				i.putExtra("loadUrl", "http://service.example/public/app_html_en/xukexieyi-android.html");
			}
			startActivity(i);
			break;
		}
	}
}
