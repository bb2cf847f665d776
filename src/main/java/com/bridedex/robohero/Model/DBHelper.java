/*
 * Opens the app's SQLite file at schema version 1 and creates the DBMotion table; resetDB drops
 * the table and creates it again.
 */
package com.bridedex.robohero.Model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	public static String TAG = "DBHelper";
	public static String dbName = "MainDB_V1.sqlite3";
	public static String DBMotion = "DBMotion";
	public static String DBConfig = "DBConfig";
	public SQLiteDatabase db;

	public DBHelper(Context context) {
		super(context, dbName, null, 1);
		initDB();
	}

	public void initDB() {
		createMotionDB();
	}

	public void createMotionDB(){
		try{
			// There is no IF NOT EXISTS, so when the table already exists execSQL throws and the
			// catch only logs it. Calling this on every construction therefore leaves existing
			// rows intact.
			String sql = "CREATE TABLE " + DBMotion
					+ " (mid INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT DEFAULT '', json TEXT DEFAULT '0', author TEXT DEFAULT '' , create_time INTEGER DEFAULT CURRENT_TIMESTAMP, state INTEGER DEFAULT 0, type INTEGER DEFAULT 0 )";
			this.getWritableDatabase().execSQL(sql);
		}catch (Exception ex){
			Log.e(TAG, "Create DB Fail:" + ex.getMessage());
		}
	}

	public void createConfigDB(){
	}

	public void resetDB(){
		try{
			String sql = "DROP TABLE IF EXISTS "+DBMotion;
			this.getWritableDatabase().execSQL(sql);
		}catch (Exception ex){
			Log.e(TAG, "Drop DB Fail" + ex.getMessage());
		}
		createMotionDB();
		createConfigDB();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		this.db = db;
		initDB();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
