/*
 * Defines the SQLite schema for a downloads table keyed by a unique download_id, with url, byte
 * counts and status columns, all NOT NULL. The table is created when the database file is first
 * opened. A change of DATABASE_VERSION drops it and creates it again, so every stored row is lost
 * on upgrade. getSharedHelper hands out one lazily created static instance.
 */
package org.apache.cordova.downloader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloaderSQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Raising this value triggers onUpgrade on the next open, which clears the table.
	 */
	public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "downloader.db";

    /**
     * With the constants below, CREATE_TABLE_STATEMENT reads "CREATE TABLE downloads( download_id
     * VARCHAR(255) NOT NULL, url ..., status INTEGER NOT NULL, UNIQUE (download_id) )".
     */
    public static final String TABLE_NAME = "downloads";

	/**
	 * The UNIQUE constraint makes a second insert with the same download_id fail instead of adding
	 * a duplicate row.
	 */
	public static final String COLUMN_DOWNLOAD_ID = "download_id";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_DOWNLOADED_BYTES = "downloaded_bytes";
    public static final String COLUMN_TOTAL_BYTES = "total_bytes";
    public static final String COLUMN_STATUS = "status";

    public static final String COLUMN_DOWNLOAD_ID_ATTR = "VARCHAR(255) NOT NULL";
    public static final String COLUMN_URL_ATTR = "VARCHAR(255) NOT NULL";
    public static final String COLUMN_DOWNLOADED_BYTES_ATTR = "INTEGER NOT NULL";
    public static final String COLUMN_TOTAL_BYTES_ATTR = "INTEGER NOT NULL";
    public static final String COLUMN_STATUS_ATTR = "INTEGER NOT NULL";
    
    
    protected static DownloaderSQLiteHelper s_sharedHelper = null;

    /* CREATE */
    public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE " + TABLE_NAME + "( " + 
            COLUMN_DOWNLOAD_ID + " " + COLUMN_DOWNLOAD_ID_ATTR + ", " +
            COLUMN_URL + " " + COLUMN_URL_ATTR + ", " +
            COLUMN_DOWNLOADED_BYTES + " " + COLUMN_DOWNLOADED_BYTES_ATTR + ", " +
            COLUMN_TOTAL_BYTES + " " + COLUMN_TOTAL_BYTES_ATTR + ", " +
            COLUMN_STATUS + " " + COLUMN_STATUS_ATTR + ", " +
            "UNIQUE (" + COLUMN_DOWNLOAD_ID + ") )";


	public DownloaderSQLiteHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	public DownloaderSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Only the context passed on the first call is used; contexts passed on later calls are
	 * ignored once the instance exists.
	 */
	public static DownloaderSQLiteHelper getSharedHelper(Context context) {
        if(s_sharedHelper == null) {
            s_sharedHelper = new DownloaderSQLiteHelper(context);
        }
        return s_sharedHelper;
    }
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_STATEMENT);
	}

	/**
	 * Any version change, up or down through this path, discards all rows rather than migrating
	 * them.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
	}

}
