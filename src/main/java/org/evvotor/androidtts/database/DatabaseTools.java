package org.evvotor.androidtts.database;

import org.evvotor.androidtts.ui.api.containers.File;

/**
 * Request type codes. Database's worker switches on these values, so each must be unique.
 */
public class DatabaseTools {
	// Request Types
	public static final byte WRITE_ENTRY = 0;
	public static final byte READ_ENTRYS = 1;
	public static final byte DELETE_ENTRY = 2;
	public static final byte UPDATE_ENTRY = 3;

	/**
	* WriteEntryContainer - holds all the fields of an entry to be written as well as requestType
	*/
	protected static class WriteEntryContainer extends Request{
		/**
		 * Fields default to empty strings and zeros, not null, so an unset field is written as ""
		 * or 0.
		 */
		public String fileId = "";
		public String fileName="";
		public String voice = "";
		public String text = "";
		public int position = 0;
		public long added = 0;
		
		public WriteEntryContainer(){
			requestType = WRITE_ENTRY;
		}
	}
	/*
	 * DeleteEntryContainer - holds the id of the entry to delete as well as requestType
	 */
	protected static class DeleteEntryContainer extends Request {
			
		public String fileId = "";

		public DeleteEntryContainer(){
			requestType = DELETE_ENTRY;
		}
		
	}
	/*
	 * ReadEntryContainer - requestType for loading all entries; completeRequest
	 * is passed the loaded files after the request is handled
	 */
	public abstract static class ReadEntryContainer extends Request {
		
		public String fileId="";
		public String fileName = "";
		public String voice = "";
		public String text = "";
		public int position = 0;
		public long added = 0;
		
		public ReadEntryContainer()
		{
			requestType = READ_ENTRYS;	
		}
		
		/*
		 * Called with the loaded files once the request is handled
		 */
		public abstract void completeRequest(File[] files);
	}
	/*
	 * UpdateEntryContainer - holds all the fields of an entry to be updated as well as requestType
	 */
	protected static class UpdateEntryContainer extends Request {

		public String fileId="";
		public String fileName = "";
		public String voice = "";
		public String text = "";
		public int position = 0;
		public long added = 0;
		
		public UpdateEntryContainer(){
			requestType = UPDATE_ENTRY;
		}
	}
	/*
	 * Request Class - This is the parent of all the requests
	 */
	protected static class Request {
		/**
		 * Each subclass sets this in its constructor. A bare Request keeps 0, the WRITE_ENTRY
		 * code.
		 */
		protected byte requestType;

		public byte getRequestType(){return this.requestType;}
	}
}
