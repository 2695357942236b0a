/*
 * Provides a singleton that wraps MyDatabaseHelper for key-value settings and controller records
 * in app.db, inside the folder that UtilsFile.getPath resolves from Distribute.distribute(). Each
 * accessor calls init() first, so a database closed by clear() or one that failed to open is
 * opened again on demand. When it still cannot be opened, getters return "", the ctrl methods
 * return -1 and setters do nothing.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;

// Sqlite database management, the file is specified here
public class DbUtil {
	public static final String touchid = "touchid";
	public static final String drawpwd = "drawpwd";

	private static DbUtil instance;
	/**
	 * Created on the first call, with the application context.
	 */
	public static DbUtil getInstance() {
		if (instance == null)
			instance = new DbUtil(MyApplication.getInstance());
		return instance;
	}

	/**
	 * Returns null when the last attempt to open the database failed.
	 */
	public static MyDatabaseHelper getDatabase() {
		return getInstance().db;
	}
	
	private MyDatabaseHelper db;
	Context _context;
	public boolean mInit = false;
	public DbUtil(Context context) {
		this._context = context;
		init();
	}

	public SQLiteDatabase getReadableDatabase() {
		return getInstance().db.getReadableDatabase();
	}

	public SQLiteDatabase getWritableDatabase() {
		return getInstance().db.getWritableDatabase();
	}

	/**
	 * Opens the app database on first use.
	 * 
	 * @return whether the database is available
	 */
	public boolean init() {
		if (db != null)
			return true;
		try {
		// Opening a writable database right away makes a failure to open show up here rather than
		// at a later read or write.
		String path = Distribute.distribute();
		path = UtilsFile.getPath(path) + "/app.db";
		db = new MyDatabaseHelper(_context, path, null, 2);
		db.getWritableDatabase();
		
		if (!mInit) mInit = true;
		} catch(SQLiteCantOpenDatabaseException e) {
			db = null;
		}
		return db != null;
	}

	public void clear() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	public String getString(String key) {
		if (!init())
			return "";
		return db.getValue(key, "");
	}

	public String getString(String key, String defval) {
		if (!init())
			return "";
		return db.getValue(key, defval);
	}

	public void setString(String key, String val) {
		if (!init())
			return ;

		db.setValue(key, val);
	}

	/**
	 * Runtime values share the settings store under a "runtime_" prefix, so the runtime key "x"
	 * and the plain key "x" never collide.
	 */
	public String getRuntime(String key, String defval) {
		if (!init())
			return "";
		return db.getValue("runtime_" + key, defval);
	}

	public void setRuntime(String key, String val) {
		if (!init())
			return ;
		db.setValue("runtime_" + key, val);
	}

	public String getPattern() {
		if (!init())
			return "";
		return db.getValue("sys.app.pattern");
	}

	public void setPattern(String val) {
		if (!init())
			return ;
		db.setValue("sys.app.pattern", val);
	}

	public int addCtrl(String mac, String idxTime) {
		if (!init())
			return -1;
		return db.addCtrl(mac, idxTime);
	}

	public int delBleCtrl(String mac) {
		if (!init())
			return -1;
		return db.delBleCtrl(mac);
	}
}
