package org.evvotor.androidtts.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Vector;

import org.evvotor.androidtts.ui.api.containers.File;

// Queues database requests; DatabaseThread handles all the requests and database calls
public class Database {

	public static final int MAX_MESSAGES_TO_LOAD = 20;
	private DatabaseCreator creator;
	private SQLiteDatabase db;
	Vector<DatabaseTools.Request> requests;
	private DatabaseThread thread;
	private static Database instance = null;
	/**
	 * Projection for reads. rowToFile looks each column up by name, so the order here does not
	 * matter, but all six must be present.
	 */
	private static final String[] ENTRY_COLUMNS = { DatabaseCreator.EntryTable.FID, DatabaseCreator.EntryTable.FILE_NAME,
		DatabaseCreator.EntryTable.ADDED, DatabaseCreator.EntryTable.VOICE, 
		DatabaseCreator.EntryTable.POSITION, DatabaseCreator.EntryTable.TEXT };

	/**
	* Creates or gets the instance of Database
	* @return Database Instance 
	*/
	public static synchronized Database getInstance(){
		// Synchronized so two threads cannot each create an instance, which would also start two
		// worker threads.
		if(instance == null)
			instance = new Database();
		return instance;
	}

	/**
	* Starts the database uses Context c to create database
	* @param c Context
	*/
	public void startDatabase (Context c)
	{
		// Only the first call opens the database; later calls are ignored whatever their context.
		if (db == null) {
			Log.d("DATABASE","Creating Database");
			creator = new DatabaseCreator(c);
			db = creator.getWritableDatabase();
			if(db != null)
				Log.d("DATABASE","Database Created");
			else
				Log.d("DATABASE","Failed to Create Database");
			// Wakes the worker, which waits while db is null. Requests queued before this point
			// are held until now.
			synchronized(thread){
				thread.notify();
			}
		}
	}

	/** 
	* Creates the database class.  Makes sure only a single instance is instantiated.  
	* Can only be created by getInstance()
	*/
	private Database()
	{
		Log.d("DATABASE","Instance Created");
		requests = new Vector<DatabaseTools.Request>();
		// The worker starts before any database exists and waits until startDatabase notifies it.
		thread = new DatabaseThread();
		thread.start();
		Log.d("DATABASE","Thread Started");
	}

	/**
	* @summary Writes a loaded file to the database
	* @param file File Container to be written
	*/
	public void writeFileToDatabase(File file)
	{
		DatabaseTools.WriteEntryContainer ec = new DatabaseTools.WriteEntryContainer();
		ec.added = file.added;
		ec.fileId = file.id;
		ec.fileName = file.filename;
		ec.position = file.position;
		ec.text = file.text;
		ec.voice = file.voice;
		addRequest(ec);
	}	

	/**
	* Delete a File from the database
	* @param file File to be deleted
	*/
	public void DeleteFileInDatabase(File file){
		DatabaseTools.DeleteEntryContainer ec = new DatabaseTools.DeleteEntryContainer();
		ec.fileId = file.id;
		addRequest(ec);
	}

	/**
	* Loads all the files from the database
	* Read Entry Container contains all of the call back methods for when it is done
	* @param ec ReadEntryContainer To load files into
	*/
	public void loadAllFiles(DatabaseTools.ReadEntryContainer ec){
		addRequest(ec);
	}

	/**
	* Resume the database
	*/
	public void resume(){
		// Only a worker that has died is replaced, so two workers never share the queue. The new
		// thread reference is the one that later notifies in addRequest and startDatabase reach.
		if (!thread.isAlive()) {
			thread = new DatabaseThread();
			thread.start();
			Log.d("DATABASE","New Thread Created");
		}
	}

	/**
	* Clears the database will be used to reset the database
	*/
	public void clearDatabase(){
		// Runs on the calling thread, not the worker, under the queue's lock, which the worker holds
		// while it handles a request; so it waits for that request to end. Pending requests are then
		// discarded, and the table is dropped and recreated empty.
		synchronized(requests){
			requests.clear();
			DatabaseCreator.destroyDatabase(db);
			DatabaseCreator.createDatabase(db);
		}
	}

	/*
	 * adds request to request list and notifies thread
	 */
	private void addRequest(DatabaseTools.Request r)
	{
		// Added before notifying, so the woken worker finds the request.
		requests.add(r);
		synchronized(thread)
		{
			Log.d("DATABASE","Notifying Thread");
			thread.notify();
		}
	}

	private class DatabaseThread extends Thread
	{
		private Boolean running = true;

		public DatabaseThread(){

		}

		@Override
		public void run()
		{
			do
			{
				// Requests run one at a time, oldest first. The current one stays at index 0 until
				// its handler returns.
				if ( db != null && requests.size() !=0)
				{
					// Handled under the queue's lock, so clearDatabase waits for the request to end. A
					// clear that came first has emptied the queue.
					synchronized(requests)
					{
						if (requests.size() == 0)
							continue;
						Log.d("DATABASE", "Processing Request");
						switch( requests.get(0).getRequestType() )
						{
							case DatabaseTools.READ_ENTRYS:
								readAllFiles( (DatabaseTools.ReadEntryContainer)requests.get(0) );
								break;				

							case DatabaseTools.WRITE_ENTRY:
								writeEntry( (DatabaseTools.WriteEntryContainer)requests.get(0) );

								break;

							case DatabaseTools.UPDATE_ENTRY:
								updateEntry( (DatabaseTools.UpdateEntryContainer)requests.get(0) );
								break;

							case DatabaseTools.DELETE_ENTRY:
								deleteEntry( (DatabaseTools.DeleteEntryContainer)requests.get(0) );
								break;

							case -1:
								Log.e("DEBUG","Database request error");
								break;

							default:
								Log.e("DEBUG","No known type for request - Database.java:DatabaseThread.run() requestType: "+ requests.get(0).getRequestType() );
								break;
						}
						requests.remove(0);
					}
				}
				else
				{
					try{
						// wait and notify both lock the thread object, because wait must hold that
						// monitor. The queue is checked again under it, so a request added and
						// notified since the check above is not missed.
						synchronized(thread)
						{
							if (db == null || requests.size() == 0) {
								Log.d("DATABASE","Waiting Thread");
								thread.wait();
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}while(running == true || requests.size() > 0);
			Log.d("DATABASE", "Thread Died");
		}
	}

	/**
	* Reads all files, newest first, and passes them to the
	* container's completeRequest method.
	* @param rr ReadEntryContainer
	*/
	private void readAllFiles( DatabaseTools.ReadEntryContainer rr)
	{
		String selection = null;
		String[] selectionArgs = null;
		String orderBy = DatabaseCreator.EntryTable.ADDED + " DESC";
		Cursor cur = db.query(DatabaseCreator.EntryTable.TABLE_NAME, ENTRY_COLUMNS, selection, selectionArgs, null, null, orderBy, null);
		cur.moveToFirst();

		// The array is sized from the row count, so an empty table yields an empty array, not
		// null.
		File[] ret = new File[cur.getCount()];

		for (int i = 0; cur.isAfterLast() == false; ++i)
		{
			ret[i] = rowToFile(cur);
			cur.moveToNext(); 
		}
		
		// The callback runs on the database thread before the cursor is closed.
		rr.completeRequest(ret);

		cur.close(); 
	}

	private void writeEntry(DatabaseTools.WriteEntryContainer me)
	{
		ContentValues values = new ContentValues();
		values.put(DatabaseCreator.EntryTable.FID, me.fileId);
		values.put(DatabaseCreator.EntryTable.FILE_NAME, me.fileName);
		values.put(DatabaseCreator.EntryTable.ADDED, me.added);
		values.put(DatabaseCreator.EntryTable.VOICE, me.voice);
		values.put(DatabaseCreator.EntryTable.POSITION, me.position);
		// A null text is left out of the insert, so the column is stored as NULL.
		if ( me.text != null )
			values.put(DatabaseCreator.EntryTable.TEXT, me.text);
		// fid is the primary key. A write with an existing fid does not replace the row, and no
		// error reaches the caller.
		try
		{
			db.insert(DatabaseCreator.EntryTable.TABLE_NAME, null, values);	
		}catch(SQLiteConstraintException e )
		{

		}
	}

	private void updateEntry(DatabaseTools.UpdateEntryContainer me)
	{
		ContentValues values = new ContentValues();
		values.put(DatabaseCreator.EntryTable.FID, me.fileId);
		values.put(DatabaseCreator.EntryTable.FILE_NAME, me.fileName);
		values.put(DatabaseCreator.EntryTable.ADDED, me.added);
		values.put(DatabaseCreator.EntryTable.VOICE, me.voice);
		values.put(DatabaseCreator.EntryTable.POSITION, me.position);
		// Unlike writeEntry, text is put even when null, so an update can set the column to
		// NULL.
		values.put(DatabaseCreator.EntryTable.TEXT, me.text);
		try
		{
			// Matches rows by fid. If no row matches, nothing changes.
			db.update(DatabaseCreator.EntryTable.TABLE_NAME, values, DatabaseCreator.EntryTable.FID + "=?", new String[] { me.fileId });

		}catch(SQLiteConstraintException e )
		{

		}
	}

	private void deleteEntry(DatabaseTools.DeleteEntryContainer dr)
	{
		db.delete(DatabaseCreator.EntryTable.TABLE_NAME, DatabaseCreator.EntryTable.FID + "=?", new String[] { dr.fileId });
	}

	
	/**
	 * Reads one row at the cursor's current position and does not move the cursor.
	 */
	private static File rowToFile(Cursor cur) {
		File ret = new File();
		ret.id = cur.getString( cur.getColumnIndex(DatabaseCreator.EntryTable.FID) );
		ret.filename = cur.getString( cur.getColumnIndex(DatabaseCreator.EntryTable.FILE_NAME) );
		ret.text = cur.getString( cur.getColumnIndex(DatabaseCreator.EntryTable.TEXT) );
		ret.position = cur.getInt( cur.getColumnIndex(DatabaseCreator.EntryTable.POSITION) );
		ret.voice = cur.getString( cur.getColumnIndex(DatabaseCreator.EntryTable.VOICE) );
		ret.added = cur.getLong( cur.getColumnIndex(DatabaseCreator.EntryTable.ADDED) );
		
		return ret;
	}

}
