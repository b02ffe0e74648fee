/*
 * Shows directory entries, each a String[] holding a label at index 0 and a type tag at index 1
 * that is compared with WPVDocumentCache constants. Folders get cerulean text and a folder icon,
 * unconverted documents get gray text, and all others get black text; both kinds of document use
 * the document icon. The text colour state lists are loaded once in the constructor and reused for
 * every row.
 */
package com.cyrerix.wordperfectviewer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class WPVDirectoryListAdapter<T> extends ArrayAdapter<T> {
	private Context mCtx;
	private List<String[]> mObjects;
	private ColorStateList mCerulean;
	private ColorStateList mGray;
	private ColorStateList mBlack;
	
	public WPVDirectoryListAdapter(Context context, int textViewResourceId, List<T> objects) {
		super(context,textViewResourceId,objects);
		// The list is cast unchecked, so every element must really be a String[] or getView fails
		// when it reads it.
		mObjects = (List<String[]>) objects;
		mCtx=context;
		
		//Load the label color state lists from the drawable resources
		XmlResourceParser xpp = mCtx.getResources().getXml(R.drawable.cell_text_cerulean);
		// Each parser is closed after parsing, even if parsing throws, because the exception is
		// caught.
		try { mCerulean = ColorStateList.createFromXml(mCtx.getResources(), xpp); } catch (Throwable t) {}
		xpp.close();
		xpp = mCtx.getResources().getXml(R.drawable.cell_text_gray);
		try { mGray = ColorStateList.createFromXml(mCtx.getResources(), xpp); } catch (Throwable t) {}
		xpp.close();
		xpp = mCtx.getResources().getXml(R.drawable.cell_text);
		try { mBlack = ColorStateList.createFromXml(mCtx.getResources(), xpp); } catch (Throwable t) {}
		xpp.close();
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)mCtx.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		View row = convertView;
		
		if(row == null)
		{
			row = inflater.inflate(R.layout.file_row, parent, false);
		}
	
		TextView tv = (TextView) row.findViewById(R.id.label);
		ImageView iv = (ImageView) row.findViewById(R.id.document_icon);
		
		// Needs at least two elements; for example {"Reports", FOLDER} is drawn as cerulean text
		// with the folder icon.
		String[] arr = mObjects.get(position);
		
		tv.setText(arr[0]);
		if(arr[1].equals(WPVDocumentCache.FOLDER)){
			tv.setTextColor(mCerulean);
			iv.setImageResource(R.drawable.ic_folder);
		}
		else if(arr[1].equals(WPVDocumentCache.UNCONVERTED)){
			tv.setTextColor(mGray);
			iv.setImageResource(R.drawable.ic_document);
		}
		else {
			tv.setTextColor(mBlack);
			iv.setImageResource(R.drawable.ic_document);
		}
		return row;
	}

}
