package com.mivenex.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app database: a key/value table and the table of BLE controls (mac, time index). */
public class MyDatabaseHelper extends SQLiteOpenHelper {
	public MyDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onUpgrade reuse onCreate. Existing tables and rows survive an upgrade
		// unchanged.
		db.execSQL("CREATE TABLE IF NOT EXISTS kv (k TEXT PRIMARY KEY, v TEXT)");
		// No key, so the same mac can be added more than once, and delBleCtrl removes every row
		// for it.
		db.execSQL("CREATE TABLE IF NOT EXISTS blectrl (mac TEXT, idx TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	public String getValue(String key) {
		return getValue(key, "");
	}

	public String getValue(String key, String defval) {
		try (Cursor c = getReadableDatabase().rawQuery("SELECT v FROM kv WHERE k=?", new String[]{key})) {
			// First row only. The default applies only when no row matches.
			return c.moveToFirst() ? c.getString(0) : defval;
		}
	}

	public void setValue(String key, String val) {
		ContentValues cv = new ContentValues();
		cv.put("k", key);
		cv.put("v", val);
		// REPLACE on primary key k makes this an insert-or-update.
		getWritableDatabase().insertWithOnConflict("kv", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public int addCtrl(String mac, String idxTime) {
		ContentValues cv = new ContentValues();
		cv.put("mac", mac);
		cv.put("idx", idxTime);
		// insert returns -1 on failure; any row id maps to 0.
		return getWritableDatabase().insert("blectrl", null, cv) < 0 ? -1 : 0;
	}

	public int delBleCtrl(String mac) {
		// Returns the number of rows deleted, 0 when none.
		return getWritableDatabase().delete("blectrl", "mac=?", new String[]{mac});
	}
}
