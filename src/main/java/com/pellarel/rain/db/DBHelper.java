package com.pellarel.rain.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. DAO inserts by position, so each table has exactly these columns in this
 * order: wificonn(ssid, password), image(tag, currUser, dId, time, dName).
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "raindrops.db";
	private static final int DB_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table wificonn(ssid text, password text)");
		db.execSQL("create table image(tag text, currUser text, dId text, time text, dName text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
