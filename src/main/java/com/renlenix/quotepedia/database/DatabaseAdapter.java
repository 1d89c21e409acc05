package com.renlenix.quotepedia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renlenix.quotepedia.pojo.Quote;
import com.renlenix.quotepedia.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
* Helper class to wrap up database operations<br>
* Most of the methods are self explanatory
*
*/
public class DatabaseAdapter {

        private static final String TAG = DatabaseAdapter.class.getSimpleName();
        private static final String DATABASE_NAME = "quotepedia.db";
        /**
         * Raising this version makes onUpgrade drop and recreate the table, which loses every
         * stored quote.
         */
        private static final int DATABASE_VERSION = 1;
        
        private DatabaseHelper databaseHelper;
        
        // list of quote table attributes
        public static final String KEY_ROWID = "_id";
        /**
         * id is the quote's own text identifier. _id is the local autoincrement key, used only for
         * ordering.
         */
        public static final String KEY_ID = "id";
        public static final String KEY_TEXT = "text";
        public static final String KEY_AUTHOR_ID = "author_id";
        public static final String KEY_AUTHOR_NAME = "author";
        public static final String KEY_SOURCE_ID = "source_id";
        public static final String KEY_SOURCE_NAME = "source_name";
        public static final String KEY_AUTHOR_URL = "author_url";
        public static final String KEY_TOPIC = "topic";
        public static final String KEY_TYPE = "type";
        
        // table referenced in the database
        private static final String TABLE_QUOTES = "quotes";

        /**
        * statement for creating the quotes database
        */
        private static final String CREATE_QUOTES =
                    "create table quotes (_id integer primary key autoincrement, "
                    + "id text not null, "
                    + "text text not null, "
                    + "author text not null, "
        			+ "author_id text not null, "
        			+ "author_url text, "
                    + "source_name text, "
                    + "source_id text, "
        			+ "topic text, "
                    + "type text not null"
            		+ ");";
        
        public static Set<String> callers = new TreeSet<String>();

        /**
        * Constructor and instantiation of database
        * @param context
        */
        public DatabaseAdapter(Context context) {
                this.databaseHelper = new DatabaseHelper(context);
        }
        
        /**
         * Inserts a record into the database given a Quote object as input.
         * @param quote
         * @return long rowId 
         */
        public long insertQuote(Quote quote) {
        	ContentValues initialValues = new ContentValues();
			// id, text, author, author_id and type are NOT NULL in the schema, so a Quote missing
			// any of them is rejected.
			initialValues.put(KEY_ID, quote.getId());						
			initialValues.put(KEY_TEXT, quote.getText());
			initialValues.put(KEY_AUTHOR_ID, quote.getAuthorId());
			initialValues.put(KEY_AUTHOR_NAME, quote.getAuthorName());
			initialValues.put(KEY_AUTHOR_URL, quote.getAuthorWikipediaUrl());
			initialValues.put(KEY_SOURCE_ID, quote.getSourceId());
			initialValues.put(KEY_SOURCE_NAME, quote.getSourceName());
			initialValues.put(KEY_TOPIC, quote.getSubject());
			// The type is stored as the enum constant's name and read back with valueOf. Renaming
			// a constant leaves older rows unreadable.
			initialValues.put(KEY_TYPE, quote.getQuoteType().toString());
			 
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			// SQLiteDatabase.insert reports a failure by returning -1 rather than throwing.
			long rowId = db.insert(TABLE_QUOTES, null, initialValues);
			
			// Each method opens and closes its own database handle. No handle is kept between
			// calls.
			db.close();
			
			return rowId;
        }
        
        /**
         * Returns a Quote object using passed in Quote as a match key.
         * @param quote
         * @return quote
         * @throws SQLException
         */
        public Quote getQuote(Quote quote) throws SQLException {
        	Quote temp = null;
        	SQLiteDatabase db = databaseHelper.getWritableDatabase();
        	// Rows match on id plus type. The same quote can exist once as STARRED and also as
        	// HISTORY rows.
        	String[] args = {quote.getId(), quote.getQuoteType().toString()};
        	Cursor cursor = db.rawQuery("select * from quotes where id=? and type=?", args);
               
            if (cursor != null && cursor.moveToFirst()) {
            	// Only the first matching row is returned. The result is null when nothing
            	// matches.
            	temp = extractQuoteFromCursor(cursor);
            }
            cursor.close();

            db.close();
            
            return temp;
        }
        
        /**
         * Creates a Quote object from the cursor object
         * 
         * @param cursor
         * @return quote
         */
        private Quote extractQuoteFromCursor(Cursor cursor) {
        	Quote temp = new Quote();
            temp.setId(cursor.getString(cursor.getColumnIndex(KEY_ID)));
            temp.setText(cursor.getString(cursor.getColumnIndex(KEY_TEXT)));
            temp.setAuthorId(cursor.getString(cursor.getColumnIndex(KEY_AUTHOR_ID)));
            temp.setAuthorName(cursor.getString(cursor.getColumnIndex(KEY_AUTHOR_NAME)));
            temp.setAuthorWikipediaUrl(cursor.getString(cursor.getColumnIndex(KEY_AUTHOR_URL)));
            temp.setSourceId(cursor.getString(cursor.getColumnIndex(KEY_SOURCE_ID)));
            temp.setSourceName(cursor.getString(cursor.getColumnIndex(KEY_SOURCE_NAME)));
            temp.setSubject(cursor.getString(cursor.getColumnIndex(KEY_TOPIC)));
            // valueOf throws IllegalArgumentException if the stored text is not a current
            // QuoteType name.
            temp.setQuoteType(QuoteType.valueOf(cursor.getString(cursor.getColumnIndex(KEY_TYPE))));
            return temp;
        }

        
        /**
         * Saves a Quote record in the database.
         * 
         * If the Quote QuoteType is STARRED, check to make sure the
         * exact quote is not already in the table.
         * 
         * Will insert the record if no matching record if found for a QuoteType starred.
         * 
         * Will always insert the record for a QuoteType of history.
         * 
         * @param quote
         */
        public void saveQuote(Quote quote){
        	// main Starred quote table
        	if (quote.getQuoteType().equals(QuoteType.STARRED)) {
        		// The duplicate check applies only to STARRED. HISTORY always appends, so viewing
        		// a quote three times stores three rows.
        		Quote q = getQuote(quote);
        		
        		// if the quote exists, don't add it
        		if (q != null) {
        			return;
        		}
        	} 
        	
        	insertQuote(quote);
        }
        
        /**
         * Fetches all quotes for a particular QuoteType and 
         * places them in a List
         * 
         * @param type
         * @return list
         */
        public List<Quote> getAllQuotes(QuoteType type) {
            List<Quote> list = new ArrayList<Quote>();
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
                      
            // sort descending
            String[] args = {type.toString()};
            // _id grows with each insert, so this returns the newest first. Rows inserted as 1, 2,
            // 3 come back as 3, 2, 1.
            Cursor cursor = db.rawQuery("select * from quotes where type=? order by _id desc", args);
            // On an empty result getCount is 0, so the loop never reads the cursor and an empty
            // list is returned.
            cursor.moveToFirst();

            // iterate thru db and create quote list
            for (int i = 0; i < cursor.getCount(); i++) {
            	list.add(extractQuoteFromCursor(cursor));
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            
            return list;
        }

        /**
         * Deletes a single quote from the database.
         * 
         * @param quote
         * @return boolean success
         */
        public boolean deleteQuote(Quote quote) {
        	boolean success = false;
        	// This returns false without deleting anything when no row has this id and type.
        	Quote temp = getQuote(quote);
        	
        	if (temp != null) {
        		SQLiteDatabase db = databaseHelper.getWritableDatabase();
                String[] args = {temp.getId(), quote.getQuoteType().toString()};
                // Every row matching both id and type is removed, so all HISTORY copies of a quote
                // go at once.
                success = db.delete(TABLE_QUOTES, KEY_ID + "=? and " + KEY_TYPE + "=?", args) > 0;
                if (success) {
                    LogUtil.i(TAG, "Deleted " + quote + " from " + quote.getQuoteType().toString());
                }
                db.close();
        	}        	
        	
            return success;
        }
        
        /**
         * Completely remove all records with by QuoteType.  For example
         * if QuoteType is STARRED, remove all Quotes of type STARRED
         * 
         * @param quoteType
         * @return count
         */
        public int deleteQuotes(QuoteType quoteType) {
        	SQLiteDatabase db = databaseHelper.getWritableDatabase();
            String[] args = {quoteType.toString()};
        	// The return value is the number of rows removed, 0 when none had this type.
        	int count = db.delete(TABLE_QUOTES, KEY_TYPE + "=?", args);
        	
            db.close();
        	return count;
        }
        
        /**
        * Helper class for creating, opening and closing the database
        */
        private static class DatabaseHelper extends SQLiteOpenHelper {
                /**
				 * constructor for the DatabaseHelper
				 * @param context
				 */
                DatabaseHelper(Context context) {
                        super(context, DATABASE_NAME, null, DATABASE_VERSION);
                }
               
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL(CREATE_QUOTES);
                }
               
                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

                    LogUtil.w(TAG, "Upgrading database from version " + oldVersion + " to "
                            + newVersion + ", which will destroy all old data");

                    // The upgrade discards all stored quotes, starred ones included, then
                    // recreates the empty table.
                    db.execSQL("DROP TABLE IF EXISTS quotes");
                    onCreate(db);
                }
                
                
        }

}
