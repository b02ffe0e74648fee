/*
 * Lets the user save and pick bookmarks, which are named vertical positions inside one document,
 * kept in a SQLite table and filtered by the document's file path. The launching intent carries
 * that path as its data URI and the current position as a float extra. Add stores a row with that
 * position and closes the screen, while tapping a row returns its position to the caller with
 * RESULT_OK. The database and the list adapter are opened and rebuilt in onResume and released in
 * onPause, so they are only usable while the activity is resumed. An Edit/Done button switches
 * rows between opening a bookmark and showing a delete icon.
 */
package com.cyrerix.wordperfectviewer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

public class WPVBookmarksActivity extends Activity {
	
	protected static final String TAG = "WPVBookmarksActivity";

	protected BookmarkOpenHelper mBookmarkOpenHelper;
	protected WPVBookmarksAdapter mBookmarksAdapter;
	protected SQLiteDatabase mDb;
	protected ListView mListView;
	protected EditText mBookmarkInput;
	protected Button mEditButton;
	protected ImageButton mAddButton;
	/**
	 * Taken from the intent's data URI and used both as the stored value and as the query filter,
	 * so bookmarks of different files never mix.
	 */
	private String  mFilePath;
	public static final String KEY_TITLE = "title";
	public static final String KEY_POSITION = "position";
    public static final String KEY_PATH = "path";
    public static final String BOOKMARKS_TABLE_NAME = "bookmarks";
	
	/**
	 * Held on the activity because the adapter is rebuilt on every resume; setEditingMode keeps
	 * this flag, the adapter and the button label in step.
	 */
	private boolean mIsEditing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.bookmarks);
    	
        mListView=(ListView)findViewById(R.id.list);
        mAddButton=(ImageButton)findViewById(R.id.bookmarks_add_button);
        
        mBookmarkInput=(EditText)findViewById(R.id.bookmarks_input);        
        mEditButton=(Button)findViewById(R.id.bookmarks_edit_button);
        
    	Intent intent = getIntent();
    	// getData() is null when the intent has no data URI, so callers must always supply one.
    	mFilePath = intent.getData().getPath();
    	// Defaults to 0 when the extra is absent; it is the position that Add saves with a new
    	// bookmark.
    	final float ypos = intent.getFloatExtra(WPVDocumentActivity.YPOS_KEY, 0);
        
        mEditButton.setOnClickListener(new View.OnClickListener() {               
        	@Override
        	public void onClick(View v) {
        		toggleEditingMode();
        	}
        });
        
        mAddButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		String title = mBookmarkInput.getText().toString();
        		// An empty input falls back to the hint text, so a saved bookmark still has a
        		// visible title.
        		if(title == null || title.length() == 0) {
        			title = getApplicationContext().getString(R.string.hint_bookmarks);
        		}
    			
    			ContentValues values = new ContentValues();
    			
    			values.put(KEY_PATH,mFilePath);
    			values.put(KEY_TITLE, title);
    			values.put(KEY_POSITION, ypos);
    			// Relies on mDb opened in onResume; finishing without setResult gives the caller
    			// RESULT_CANCELED, so it stays where it was.
    			mDb.insert(BOOKMARKS_TABLE_NAME, null, values);
        		finish();
        	}
        });
	}
    	    
    
    @Override
    public void onPause() {
    	// Pairs with the open in onResume; the adapter is dropped because its cursor came from
    	// this database.
    	if (mDb != null) {
			mDb.close();
		}
		mBookmarksAdapter = null;
		super.onPause();
    }
    
	@Override
    public void onResume() {
		super.onResume();
		// A fresh helper, database and query on each resume make the list show rows as they stand
		// now.
		mBookmarkOpenHelper = new BookmarkOpenHelper(getApplicationContext());
        mDb = mBookmarkOpenHelper.getWritableDatabase();
        
        mBookmarksAdapter = new WPVBookmarksAdapter(this, bookmarkQuery(), false);
        // The new adapter keeps the editing mode that the button shows
        mBookmarksAdapter.setEditingMode(mIsEditing);
        mBookmarksAdapter.setViewListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CursorAdapter.getItem moves the shared cursor to the tapped row, so the
                // following reads come from that row.
                Cursor cur = (Cursor) mListView.getItemAtPosition(mListView.getPositionForView(v));
                
                float ypos = cur.getFloat(cur.getColumnIndex(KEY_POSITION));
                
                Intent intent = new Intent();
        		intent.putExtra(WPVDocumentActivity.YPOS_KEY, ypos);
        		setResult(RESULT_OK, intent);
        		finish();
            }
        });
        mBookmarksAdapter.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cursor cur = (Cursor) mListView.getItemAtPosition(mListView.getPositionForView(v));
                // Deletes by _id rather than by title, because two bookmarks may share a title.
                int id = cur.getInt(cur.getColumnIndex("_id"));
                cur.close();

                String selection = "_id = ?";
                String[] selectionArgs = { String.valueOf(id)};
                mDb.delete(BOOKMARKS_TABLE_NAME, selection, selectionArgs);
                // Re-queries so the removed row disappears and the Edit button hides once the last
                // row is gone.
                refreshLayout();
            }
        });
        
        mListView.setAdapter(mBookmarksAdapter);
        // Lets the label and delete icon inside each row take their own clicks, which is where the
        // listeners are attached.
        mListView.setItemsCanFocus(true);
                        
	    checkEditButton();
    }

	/**
	 * Has no ORDER BY, so row order is not specified; the _id column is included because
	 * CursorAdapter requires it.
	 */
	private Cursor bookmarkQuery() {
		String[] columns = { "_id",KEY_TITLE,KEY_POSITION};
        String selection = KEY_PATH + " = ?";
        String[] selectionArgs = { mFilePath };
		Cursor cursor = mDb.query(
				BOOKMARKS_TABLE_NAME,
				columns,
				selection,
				selectionArgs,
				null, null, null);
        // Ties the cursor's lifecycle to the activity's.
        this.startManagingCursor(cursor);
        return cursor;
    }
	
	/**
	 * With zero rows the button is hidden and editing mode is left, so newly added bookmarks show
	 * in viewing mode.
	 */
	private void checkEditButton() {
        if (mListView.getAdapter().getCount() == 0) {
            mEditButton.setVisibility(View.GONE);
            setEditingMode(false);
        } else {
            mEditButton.setVisibility(View.VISIBLE);
        }
	}

    private void refreshLayout() {
        mBookmarksAdapter.changeCursor(bookmarkQuery());
        mBookmarksAdapter.notifyDataSetChanged();
        checkEditButton();
    }
    
    private void setEditingMode(boolean flag) {
    	mBookmarksAdapter.setEditingMode(flag);
        // Forces visible rows through getView again so they switch their listeners and icon
        // visibility.
        mListView.invalidateViews();
        mIsEditing = flag;
        if (flag)
        	mEditButton.setText(getString(R.string.button_done));
        else
        	mEditButton.setText(getString(R.string.button_edit));
    }

    private void toggleEditingMode() {
    	setEditingMode(!mIsEditing);
    }
    
    /**
     * Creates the bookmarks table on the database's first open; _id autoincrements, and a file
     * path can have any number of rows.
     */
    private class BookmarkOpenHelper  extends SQLiteOpenHelper {
    	private static final String DATABASE_NAME = "db_bookmarks";
		private static final int DATABASE_VERSION = 1;
		private static final String BOOKMARKS_TABLE_CREATE =
				"CREATE TABLE "+ BOOKMARKS_TABLE_NAME +" (" +
				"_id integer primary key autoincrement, " +
				KEY_PATH + " TEXT, " +
				KEY_TITLE + " TEXT, " +
				KEY_POSITION + " FLOAT);";
		
		BookmarkOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "creating db");
			db.execSQL(BOOKMARKS_TABLE_CREATE);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
    	
}
