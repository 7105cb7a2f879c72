/*
 * Reads and writes two local SQLite tables, wificonn with SSID and password pairs and image with
 * tag, user, device id, time and device name rows. All work goes through one writable handle
 * opened in the constructor. closeDB closes that handle, so it must be the last call on an
 * instance. Queries bind values through '?' placeholders and close their cursors before returning.
 */
package com.pellarel.rain.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pellarel.rain.bean.ImageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 *用户检索参数的数据库 读写操作
 */

public class DAO {
	private DBHelper helper;
	private SQLiteDatabase db;
	public DAO(Context context){
		helper=new DBHelper(context);
		// The database is opened once here and reused by every method.
		db=helper.getWritableDatabase();
	}
	//增加
	public void addWifi(String ssid,String password){
		String sql="insert into wificonn values(?,?)";
		// No check for an existing row is made, so ifWifiExist can be used to choose between this
		// method and updatePassword.
		db.execSQL(sql, new Object[]{ssid,password});
		System.out.println("add db success "+ssid);
	}
	//修改
	public void updatePassword(String ssid,String password){
		ContentValues values = new ContentValues();
		values.put("password", password);
		String whereClause = " ssid=? ";
		String[] whereArgs=new String[]{ssid};
		// Every row with a matching SSID is changed. If none matches, nothing is written and no
		// error is raised.
		db.update("wificonn", values,whereClause, whereArgs);
	}
	//查询wifi 是否存在
	public boolean ifWifiExist(String ssid){
		String sql="select * from wificonn where ssid= ? ";
		boolean exists=false;
		System.out.println("SSID is "+ssid);
		Cursor cursor=db.rawQuery(sql, new String[]{ssid});
		// moveToFirst is true when at least one row matched, so duplicates still give true.
		if(cursor.moveToFirst()){
			exists=true;
			System.out.println("true result");
		}else{
			System.out.println("false result");
		}
		cursor.close();
		return exists;
	}
	//根据SSID查询密码
		public String getPassword(String ssid){
			String sql="select * from wificonn where ssid=? ";
			// This value is returned unchanged when no row matches, so a missing SSID gives "111"
			// rather than null.
			String result="111";
			Cursor cursor=db.rawQuery(sql, new String[]{ssid});
			// When several rows match, only the first row's password is read.
			if(cursor.moveToNext()){
				result=cursor.getString(cursor.getColumnIndex("password"));
			}
			cursor.close();
			return result;
		}
	//删除
	public void deleteWifi(String ssid){
		String whereClause=" ssid=? ";
		db.delete("wificonn", whereClause,new String[]{ssid});
	}
	
	
	//来自image表格的操作
	
	public void addImage(ImageInfo info){
		String sql="insert into image values(?,?,?,?,?)";
		db.execSQL(sql, new Object[]{
				info.getTag(),
				info.getCurrUser(),
				info.getdId(),
				info.getTime(),
				info.getdName()});
	}
	public void deleteImage(String time){
		String whereClause=" time=? ";
		// Removes every image row with this time, not only one.
		db.delete("image", whereClause,new String[]{time});
	}
	//查询
	public List<ImageInfo> selectAllImage(){
		List<ImageInfo> imags = new ArrayList<ImageInfo>();
		String sql= "select * from image";
		Cursor cursor=db.rawQuery(sql, null);
		while(cursor.moveToNext()){
			ImageInfo info =new ImageInfo();
			info.setTag(cursor.getString(cursor.getColumnIndex("tag")));
			info.setCurrUser(cursor.getString(cursor.getColumnIndex("currUser")));
			info.setdId(cursor.getString(cursor.getColumnIndex("dId")));
			info.setTime(cursor.getString(cursor.getColumnIndex("time")));
			info.setdName(cursor.getString(cursor.getColumnIndex("dName")));
			imags.add(info);
		}
		cursor.close();
		return imags;
	}
	//查询数据库
	public List<ImageInfo> selectVideoImage(String user,String dId){
		List<ImageInfo> videos = new ArrayList<ImageInfo>();
		String sql= "select * from image where currUser=? and dId=? and tag=? ";
		// Only rows tagged "thum" for this user and device are returned. If none match, an empty
		// list comes back.
		Cursor cursor=db.rawQuery(sql, new String[]{user,dId,"thum"});
		while(cursor.moveToNext()){
			ImageInfo info =new ImageInfo();
			info.setCurrUser(cursor.getString(cursor.getColumnIndex("currUser")));
			info.setdId(cursor.getString(cursor.getColumnIndex("dId")));
			info.setdName(cursor.getString(cursor.getColumnIndex("dName")));
			info.setTag(cursor.getString(cursor.getColumnIndex("tag")));
			info.setTime(cursor.getString(cursor.getColumnIndex("time")));
			videos.add(info);
		}
		cursor.close();
		
		return videos;
	}
	public void closeDB(){
		db.close();
	}
}
