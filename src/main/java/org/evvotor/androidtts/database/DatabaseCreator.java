/*
 * Opens or creates the app's SQLite database through SQLiteOpenHelper and defines its one table,
 * keyed by the fid column. A new database gets the table from onCreate. A stored version that
 * differs from DATABASE_VERSION, whether higher or lower, drops the table and recreates it empty,
 * so its rows are lost. The static destroy and create methods also let a caller that holds an open
 * database empty the table directly.
 */
package org.evvotor.androidtts.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DatabaseCreator extends SQLiteOpenHelper {


	public static final String DATABASE_NAME = "ttsApp.db";
	public static final int DATABASE_VERSION = 1;

	public DatabaseCreator ( Context context ){
		super( context, DATABASE_NAME , null, DATABASE_VERSION );
	}

	@Override
	public void onCreate( SQLiteDatabase db ){
		createDatabase( db );
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ){
		destroyDatabase( db );
		onCreate( db );
	}

	@Override
	public void onDowngrade( SQLiteDatabase db, int oldVersion, int newVersion ){
		// A downgrade reuses the upgrade path, so it also drops and recreates the table.
		onUpgrade( db, oldVersion, newVersion );
	}

	public static void destroyDatabase( SQLiteDatabase db ){
		db.execSQL( EntryTable.DESTROY );
	}

	public static void createDatabase( SQLiteDatabase db ){
		db.execSQL( EntryTable.CREATE );
	}

	protected class EntryTable implements BaseColumns{
		static final String TABLE_NAME = "entryTable";
		static final String FID = "fid";
		static final String FILE_NAME = "filename";
		static final String ADDED = "timestamp";
		static final String VOICE = "voice";
		static final String POSITION = "position";
		static final String TEXT = "text";
		//Create entryTable
		static final String CREATE =
		        "CREATE TABLE " + TABLE_NAME + " " +
		        "(" +
		        FID + " TEXT" + ", " + FILE_NAME + " TEXT" + ", " +
		        ADDED + " INTEGER" + ", " + VOICE + " TEXT" + ", " +
		        POSITION + " INTEGER" + ", " + TEXT + " TEXT" + ", " + "PRIMARY KEY ( " + FID + " )" +
		        ");";

		/**
		 * IF EXISTS lets the drop succeed even when the table is absent.
		 */
		static final String DESTROY =
		        "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

}
