/*
 * Stores queued messages in an SQLite table "messages" with columns id (autoincrement), msg and
 * date, using Android's SQLiteOpenHelper and one writable database opened in the constructor and
 * reused by every method. addMessage inserts a row and posts event type 256, which FifoManager
 * listens for to restart sending. getOldest and removeOldest both read the whole table sorted by
 * date and trim it to a count, so a caller can read a batch of the oldest rows and later delete
 * that many oldest rows.
 */
package com.tordefen.obdlibrary.fifo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordefen.obdlibrary.event.EventDispatcher;
import com.tordefen.obdlibrary.event.EventMessage;
import com.tordefen.obdlibrary.log.AppLogger;

import java.util.Vector;

public class MessagesFifo extends SQLiteOpenHelper {
	
	public static String sortAscending = "ASC";
	public static String sortDescending = "DESC";
	private String databaseName;
	private int dbVersion;
	private SQLiteDatabase database;

	public MessagesFifo(Context context, String databaseName, int dbVersion){
		super(context, databaseName, null, dbVersion);
		this.databaseName = databaseName;
		this.dbVersion = dbVersion;
		
		// Opening here runs onCreate on first use or onUpgrade when dbVersion is higher; the count
		// in the log below needs database already set.
		this.database = this.getWritableDatabase();
		AppLogger.debug("Fifo", "MessagesFifo instancied, DBName=" + databaseName + " DBVersion=" + dbVersion + " Number of Messages=" + getMessageCount());
	}
	
	/**
	 * 
	 * @return the number of messages in the database
	 */
	public int getMessageCount()
	{
		// Counts by selecting every row and reading the cursor's row count.
		String countQuery = "SELECT  * FROM messages";
		Cursor cursor = database.rawQuery(countQuery, null);
		int ret=cursor.getCount();
		cursor.close();
		return ret;
	}
	
	/**
	 * 
	 * @param nbMessages Number of messages to be returned
	 * @return a vector of at most nbMessages elements, oldest element first
	 */
	public Vector getOldest(int nbMessages)
	{
		Vector allMessages = queryMessages(sortAscending);
		// Repeatedly drops the element at index nbMessages, keeping the first nbMessages; with 5
		// rows and nbMessages 2, index 2 is removed three times, leaving the two oldest.
		while (allMessages.size() > nbMessages)
		{
			allMessages.removeElementAt(nbMessages);
		}
		return allMessages;
	}
	
	public Vector queryMessages(String sortOrder){
		Vector ret =new Vector();		
		
		// only a known sort direction goes into the query
		String direction = "DESC".equalsIgnoreCase(sortOrder) ? "DESC" : "ASC";
		// Any sortOrder other than "DESC" in any case, null included, sorts ascending.
		String query = "SELECT  * FROM messages ORDER BY date " + direction; 
		Cursor cursor = database.rawQuery(query, null);
		
		if (cursor.moveToFirst()) {
            do {
            	
				QueuedMessage qm = new QueuedMessage();
				
				// Indexes follow the table's column order: 0 id, 1 msg, 2 date; each value is read
				// as a string and parsed.
				qm.setId(Integer.parseInt(cursor.getString(0)));
				qm.setMessage(cursor.getString(1));
				qm.setTimestamp(Long.parseLong(cursor.getString(2)));
            	
				ret.add(qm);
            } while (cursor.moveToNext());
        }
		
		cursor.close();
		return ret;
	}
	
	public void addMessage(QueuedMessage message)
	{
		ContentValues values = new ContentValues();		
		values.put("msg", message.getMessage());
		// Ordering uses the message's own timestamp, not the time of insertion.
		values.put("date", message.getTimestamp());
        database.insert("messages", null, values);
        
        // 256: fifo updated event
        EventDispatcher.getInstance().postEvent(new EventMessage(256));
	}
	
	/**
	 * Queries again at call time and deletes each selected row by id, so it removes whatever rows
	 * are oldest at that moment.
	 */
	public void removeOldest(int nbRecords)
	{
		Vector toBeRemoved = getOldest(nbRecords);
		for (int i = 0; i<toBeRemoved.size(); i++){
			QueuedMessage qm = (QueuedMessage) toBeRemoved.elementAt(i);
			int id = qm.getId();
			database.delete("messages", "id = ?", new String[] { String.valueOf(id) });
		}
	}	
		

	@Override
	public void onCreate(SQLiteDatabase db) {
		AppLogger.debug("Fifo", "onCreate() called");
		
		String createTable = "CREATE TABLE messages(id INTEGER PRIMARY KEY AUTOINCREMENT,msg TEXT,date INTEGER)";
		db.execSQL(createTable);
		
	}

	/**
	 * An upgrade drops the table, discarding every stored message.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		AppLogger.debug("Fifo", "onUpgrade() called, oldVersion=" + oldVersion + " newversion=" + newVersion);
		
		// Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS messages");
 
        // Create tables again
        onCreate(db);
		
	}

}
