/*
 * Draws bookmark rows straight from a cursor that has a title column, overriding getView instead
 * of using newView and bindView. Each row shows the title and a delete icon. In editing mode the
 * icon is visible with the delete listener and the title has no click handler; otherwise the title
 * gets the view listener and the icon is hidden. Listeners and mode should be set before rows are
 * drawn, and the owner must invalidate the list after changing the mode.
 */
package com.cyrerix.wordperfectviewer;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class WPVBookmarksAdapter extends CursorAdapter {

	private boolean mIsEditing = false;
	private View.OnClickListener mViewListener;
	private View.OnClickListener mDeleteListener;
	private Context mCtx;
	private Cursor mCursor;
	private int mTitleIndex;
	
	public WPVBookmarksAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context,c,autoRequery);
		mCtx=context;
		mCursor = c;
		// Computed once, so any cursor given later to changeCursor must have the same column
		// layout.
		mTitleIndex=mCursor.getColumnIndex(WPVBookmarksActivity.KEY_TITLE);
	}

	@Override
	public void changeCursor(Cursor cursor) {
		// Keeps this reference in step with the base class so getView reads the new cursor.
		mCursor = cursor;
		super.changeCursor(cursor);
	}
	
	public void setViewListener( View.OnClickListener listener ) {
        mViewListener = listener;
    } 

	public void setDeleteListener( View.OnClickListener listener ) {
        mDeleteListener = listener;
    } 

	public void setEditingMode(boolean flag) {
		mIsEditing = flag;
	}
	
	public void toggleEditingMode() {
		mIsEditing = !mIsEditing;
	}
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// If the position cannot be reached, convertView is returned unchanged, and it may be
    	// null.
    	if (mCursor.moveToPosition(position)) {
    		LayoutInflater inflater = (LayoutInflater)mCtx.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	String str = mCursor.getString(mTitleIndex);
            
            View row = convertView;

            if(row == null)
            {
                row = inflater.inflate(R.layout.bookmark_row, parent, false);
            }
            TextView tv = (TextView) row.findViewById(R.id.label);
            tv.setText(str);
            ImageView deleteIcon = (ImageView) row.findViewById(R.id.delete_icon);
            // Both branches reset the label's listener and the icon's visibility, so a recycled
            // row never keeps the previous row's mode.
            if(mIsEditing) {
                tv.setOnClickListener(null);
                deleteIcon.setVisibility(View.VISIBLE);
                deleteIcon.setOnClickListener(mDeleteListener);
            } else {
                tv.setOnClickListener(mViewListener);
                deleteIcon.setVisibility(View.GONE);
            }
            return row;
    	}
    	return convertView;
    }
	
}
