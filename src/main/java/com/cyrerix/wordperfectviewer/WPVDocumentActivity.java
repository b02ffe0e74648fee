/*
 * Shows a document as HTML in a web view, either by reading HTML already cached for it or by
 * running a background conversion through the native htmlFromJNI method. onCreate picks between
 * the two paths from the launching intent's CONVERTED_KEY extra or from the saved bundle. A
 * WPVConversionTask retained across a configuration change is reattached rather than restarted.
 * The task reports progress through logLine and onProgressUpdate to updateConversionDialog, and
 * when it finishes showConvertedHTML loads its HTML or shows an error that finishes the activity.
 * documentPath, mIsConverted, the scroll fraction, the scale and the search bar's query are saved
 * and restored across recreation.
 */
package com.cyrerix.wordperfectviewer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;

public class WPVDocumentActivity extends Activity {
	/**
	 * Intent extra holding WPVDocumentCache.CONVERTED when the document's HTML is already cached;
	 * the same key also stores a boolean in the saved instance bundle.
	 */
	public static final String CONVERTED_KEY =
			"com.cyrerix.wordperfectviewer.converted";
	/**
	 * Extra carrying a scroll position as a fraction of the document, sent to the bookmarks
	 * activity and read back from its result.
	 */
	public static final String YPOS_KEY =
			"com.cyrerix.wordperfectviewer.ypos";

	/**
	 * Request code passed to startActivityForResult for bookmarks and matched in onActivityResult.
	 */
	protected static final int BOOKMARK_REQUEST = 1;
	protected static final String SEARCH_VISIBLE_KEY =
			"com.cyrerix.wordperfectviewer.search_visible";
	protected static final String SEARCH_QUERY_KEY =
			"com.cyrerix.wordperfectviewer.search_query";
	protected static final String CACHE_KEY =
			"com.cyrerix.wordperfectviewer.cachepath";
	protected static final String SCROLL_PERCENTAGE_KEY =
			"com.cyrerix.wordperfectviewer.scroll_percentage";
	protected static final String SCALE_KEY =
			"com.cyrerix.wordperfectviewer.scale";

	protected static final String TAG = "WPVDocumentActivity";

	static {
		// Loads the native library behind htmlFromJNI in a static block, so it is loaded before
		// any instance can call the native method.
		System.loadLibrary("wpd");
	}


	/**
	 * Called when the activity is first created.
	 */
	@Override
	@SuppressLint("NewApi") //For setHomeButtonEnabled. Checked that correct for >= 14.
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up the window according to current Android version
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		// Before Honeycomb the custom title feature must be requested before setContentView and
		// filled in with setFeatureInt after it; from Honeycomb on the action bar carries the
		// title.
		if( sdkVersion < Build.VERSION_CODES.HONEYCOMB ) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		setContentView(R.layout.document);
		if( sdkVersion < Build.VERSION_CODES.HONEYCOMB ) {
			getWindow().setFeatureInt(
					Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		} else {
			// setHomeButtonEnabled exists only from Ice Cream Sandwich, so on Honeycomb the action
			// bar's home button is left as is.
			if( sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
				ActionBar bar = getActionBar();
				bar.setHomeButtonEnabled(true);
			}
		}
		mWv = (WPVExtendedHTMLView) findViewById(R.id.doc_webview);
		mSearchBar = (LinearLayout) findViewById(R.id.wv_searchbar);
		mTitleBar = (TextView) findViewById(R.id.title_bar);
		mLButton = (ImageButton) findViewById(R.id.l_button);
		mRButton = (ImageButton) findViewById(R.id.r_button);
		mSearchBarEditText = (EditText) findViewById(R.id.wv_searchbar_input);
		mXButton = (ImageButton) findViewById(R.id.x_button);

		// Debounced search: afterTextChanged stores the text in mSearchBarString and reposts this
		// runnable, so only the text still present after 200 ms of quiet is searched, and the
		// keyboard stays up.
		mSearchRunnable = new Runnable() {
			public void run() {
				doSearch( mSearchBarString, false );
			}
		};

		mCache = WPVDocumentCache.getCache(this);

		Intent intent = getIntent();
		mIntentData = intent.getData();

		/*
		 * Without saved state, the intent tells whether the document has
		 * already been converted; otherwise the saved state is restored.
		 */
		if( savedInstanceState == null ) {
			String converted = intent.getStringExtra(WPVDocumentActivity.CONVERTED_KEY);

			if( converted != null && converted.equals(WPVDocumentCache.CONVERTED) ) {
				mIsConverted = true;
			}
		} else {
			// When restoring, documentPath comes back from the bundle, so the cached-HTML branch
			// below does not recompute it from the intent.
			documentPath = savedInstanceState.getString(CACHE_KEY);

			if( savedInstanceState.getBoolean(SEARCH_VISIBLE_KEY) ) {
				String query =
						savedInstanceState.getString(SEARCH_QUERY_KEY);
				// The restored query is shown without the keyboard; because it is non-null,
				// showSearchBar also runs the search at once.
				showSearchBar( query, false );
				mWv.setSearchQuery(query);
			}
			if( savedInstanceState.getBoolean(CONVERTED_KEY) ) {
				mIsConverted = true;
			}
			// -1 marks a value that was never saved; any stored fraction or scale is applied to
			// the view before HTML is loaded.
			float scrollPercentage = savedInstanceState.getFloat(SCROLL_PERCENTAGE_KEY, -1);
			if( scrollPercentage != -1 ) {
				mWv.setScrollPercentage(scrollPercentage);
			}
			float scale = savedInstanceState.getFloat(SCALE_KEY, -1);
			if( scale != -1 ) {
				mWv.setStoredScale(scale);
			}
		}

		if( mIsConverted ) {
			/*
			 * Read the cached HTML. The builder's capacity is the file length
			 * plus 256 extra to reduce the chance of a resize.
			 */
			try {
				// documentPath is null on a fresh start, so the cache path is derived from the
				// path of the intent's URI.
				if( documentPath == null ) {
					documentPath = mCache.cachePath(mIntentData.getPath());
				}
				setTitleFromFilePath();
				// Cached HTML lives at documentPath plus ".html", the same naming onShareRequested
				// and showCachedDocument rely on.
				File file = new File (documentPath + ".html");
				BufferedReader reader = new BufferedReader(new FileReader(file));
				StringBuilder buffer = new StringBuilder((int)file.length() + 256);

				// Lines are rejoined with the platform separator because readLine strips line
				// terminators.
				String lineSeparator = System.getProperty("line.separator");

				String line = "";
				try {
					while ((line = reader.readLine()) != null) {
						buffer.append(line);
						buffer.append(lineSeparator);
					}
				} finally {
					reader.close();
				}

				displayHTML(buffer.toString());
			} catch (IOException e) {
				Log.e(TAG, "Error reading cache HTML");
				// A read failure ends the activity with only a log entry.
				finish();
			} catch (OutOfMemoryError oome) {
				// displayHTML(null) clears the view and resets mIsConverted before the error
				// dialog appears.
				displayHTML(null);
				Log.e(TAG, "Out of memory");
				// The error's OK button finishes the activity.
				showError("Out of memory: the document is too large.");
			}
		} else {
			// Do conversion, reattaching to a running task after a configuration change
			mConversionTask = (WPVConversionTask) getLastNonConfigurationInstance();
			// Without a retained task a new one starts. Otherwise the dialog is rebuilt with the
			// task's current message, which is null if it finished while detached;
			// updateConversionDialog then dismisses the dialog and shows the result straight away.
			if (mConversionTask == null) {
				mConversionTask = new WPVConversionTask( this );
				displayConversionDialog();
				mConversionTask.execute();
			} else {
				displayConversionDialog();
				mConversionTask.attach(this);
				updateConversionDialog(mConversionTask.getProgressMessage());
			}

		}

		WPVVerticalScrollBar seekBar = (WPVVerticalScrollBar) findViewById(R.id.vbar);
		seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar,
							int progress,
							boolean fromUser) {
						// Only drags by the user scroll the view; progress set in code is ignored.
						// Progress becomes a fraction of the maximum, e.g. 250 of 1000 scrolls to
						// 0.25.
						if( fromUser ) {
							mWv.scrollToPercentage(
									(float)progress / (float)seekBar.getMax() );
						}
					}
					public void onStartTrackingTouch(SeekBar seekBar) {}

					public void onStopTrackingTouch(SeekBar seekBar) {}
				}
				);
		mWv.setSeekBar(seekBar);

		// Gives the view a WPVSearchBarTask through which it can open this activity's search bar
		// with a query.
		mWv.setSearchBarTask(new WPVSearchBarTask());
	}

	@Override
	public void onDestroy() {
		// Dismissing here keeps the dialog from outliving the window, including when the activity
		// is recreated on rotation.
		dismissConversionDialog();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		if( documentPath != null ) {
			outBundle.putString(CACHE_KEY, documentPath);
		}
		// Stored as a boolean so onCreate reads cached HTML rather than converting again.
		if( mIsConverted ) {
			outBundle.putBoolean(CONVERTED_KEY, true);
		} else {
			outBundle.putBoolean(CONVERTED_KEY, false);
		}
		if( mWv != null ) {
			outBundle.putFloat(SCROLL_PERCENTAGE_KEY, mWv.getScrollPercentage());
			outBundle.putFloat(SCALE_KEY, mWv.getStoredScale());
		}

		// The query is saved only while the search bar is visible; onCreate reopens the bar and
		// reruns the search.
		if( mSearchBar.getVisibility() == View.VISIBLE ) {
			outBundle.putBoolean(SEARCH_VISIBLE_KEY, true);
			outBundle.putString(SEARCH_QUERY_KEY, mSearchBarEditText.getText().toString());
		} else {
			outBundle.putBoolean(SEARCH_VISIBLE_KEY, false);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaching stops the retained task from calling into this instance once it is gone;
		// progress published while detached is dropped, and the next instance reattaches in
		// onCreate.
		if( mConversionTask != null ) {
			mConversionTask.detach();
		}
		return mConversionTask;
	}

	@Override
	public void onBackPressed( ) {
		// Back first closes the search bar, then steps back in the web view's history, and only
		// then leaves the activity.
		if( mSearchBar.getVisibility() == View.VISIBLE ) {
			hideSearchBar();
		}
		else if( mWv.canGoBack() ) {
			mWv.goBack();
		} else {
			super.onBackPressed();
		}
		return;
	}

	private void onHomeRequested() {
		Intent intent = new Intent( this, WPVIndexActivity.class);
		// CLEAR_TOP brings an existing index activity forward and closes the activities above it
		// instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity( intent );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Reflection checks whether WebView has a public no-argument selectText; when the lookup
		// fails, the _select menu variant is inflated instead.
		Method m = null;
		try {
			m = WebView.class.getMethod("selectText");
		} catch (Throwable er) {}

		if( m == null ) {
			inflater.inflate(R.menu.document_activity_options_menu_select, menu);
		} else {
			inflater.inflate(R.menu.document_activity_options_menu, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean retval = true;

		// Unhandled ids return false so the framework can process them.
		switch (item.getItemId()) {
		case android.R.id.home:
			onHomeRequested();
			break;
		case R.id.reconvert:
			onReconvertRequested();
			break;
		case R.id.search:
			onFindRequested();
			break;
		case R.id.share:
			onShareRequested();
			break;
		case R.id.bookmarks:
			onBookmarksRequested();
			break;
		case R.id.help:
			onHelpSelected();
			break;
		case R.id.select_text:
			onSelectTextRequested();
			break;
		default:
			retval = false;
			break;
		}

		return retval;
	}

	/*
	 * Display the given HTML, or clear the view when it is null.
	 */
	public void displayHTML(String htmlText) {
		// mIsConverted follows whether HTML is displayed, and is what onSaveInstanceState stores.
		if( htmlText == null ) {
			mWv.clearView();
			mIsConverted = false;
		} else {
			// The cache's document URL is both base and history URL, so relative references in the
			// HTML resolve against it.
			mWv.loadDataWithBaseURL(mCache.getDocumentURL(),
					htmlText, "text/html", "UTF-8", mCache.getDocumentURL());
			mIsConverted = true;
		}
	}

	/**
	 * The device search key opens the same find UI as the menu item.
	 */
	public boolean onSearchRequested () {
		return onFindRequested();
	}

	/*
	 * The only activity which we should have to worry about requesting from is
	 * the bookmarks activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( requestCode == BOOKMARK_REQUEST ) {
			if( resultCode == Activity.RESULT_OK ) {
				// -1 means no position came back with the result.
				float ypos = data.getFloatExtra(YPOS_KEY, -1);
				if( ypos != -1 ) {
					mWv.scrollToPercentageIgnoringKeyboard(ypos);
				}
			}
		}
	}

	private void doSearch( String searchString, boolean shouldHideKeyboard ) {
		mWv.findAll( searchString );
		// The keyboard is hidden only for explicit searches (Enter or a supplied query), not for
		// the debounced search while typing.
		if( shouldHideKeyboard ) {
			InputMethodManager inputManager =
					(InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(
					mSearchBarEditText.getWindowToken(), 0);
		}
	}

	private void hideSearchBar() {
		// Clears matches and highlights before hiding the bar, and hides the keyboard, which would
		// otherwise stay up after the bar is gone.
		mWv.clearMatches();
		mWv.clearHighlights();
		InputMethodManager inputManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(mSearchBarEditText.getWindowToken(), 0);
		mSearchBar.setVisibility( View.GONE );
	}

	/*
	 * Use WebView.showFindDialog when it is available; otherwise fall back to
	 * the custom search bar.
	 */
	private boolean onFindRequested() {
		boolean retval = true;

		// When the view highlights through JavaScript, the custom bar is always used and its field
		// cleared.
		if( mWv.mShouldJavaScriptHighlight ) {
			showSearchBar(null, true);
			mSearchBarEditText.setText("");
		} else {
			Method m = null;
			try {
				// showFindDialog is looked up by reflection; if it is missing, or invoking it
				// throws, the custom search bar is shown instead.
				m = WebView.class.getMethod("showFindDialog", new Class[] { String.class, boolean.class });
			} catch (Throwable er) {}

			if( m == null ) {
				showSearchBar(null, true);
			} else {
				try {
					// The dialog's boolean result becomes this method's return value.
					retval = (Boolean) m.invoke(mWv, null, true);
				} catch (Throwable er) {
					showSearchBar(null, true);
				}
			}
		}

		return retval;
	}

	protected void onShareRequested() {
		// Shares the cached HTML file, documentPath plus ".html", as a stream attachment rather
		// than the source document.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "From " + getString(R.string.app_name) + " for Android");
		emailIntent.putExtra( Intent.EXTRA_STREAM, Uri.fromFile(
				new File(documentPath + ".html") ));
		startActivity(Intent.createChooser(emailIntent, "Share this item..."));
	}

	private void onBookmarksRequested() {
		Intent intent = new Intent(getApplicationContext(), WPVBookmarksActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		// The bookmarks activity gets the document path as a file URI and the current scroll
		// fraction; a chosen bookmark's position returns through onActivityResult.
		intent.setData(Uri.fromFile(new File(documentPath)));
		float ypos = mWv.getScrollPercentage();
		intent.putExtra(YPOS_KEY, ypos);
		startActivityForResult(intent, BOOKMARK_REQUEST);
	}

	/*
	 * Show help
	 */
	private void onHelpSelected() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Help");
		String[] items = { "User Manual", "License Terms", "Lesser General Public License"};
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Indices follow the order of the items array.
				switch( item ) {
				case 0:
					showCachedDocument(WPVIndexActivity.MANUAL_CACHE_FILENAME);
					break;
				case 1:
					showCachedDocument(WPVIndexActivity.LICENSE_FILENAME);
					break;
				case 2:
					showCachedDocument(WPVIndexActivity.LGPL_FILENAME);
					break;
				}
			}
		})
		.show();
	}

	private void showCachedDocument(String filename) {
		// A help document opens only if its HTML exists in the cache directory; the new activity
		// is marked converted so onCreate takes the cached-HTML branch instead of converting.
		File converted = new File(mCache.getDocumentDirectory(), filename + ".html");

		if( converted.exists() ) {
			Intent intent = new Intent( getApplicationContext(),
					WPVDocumentActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.fromFile(new File(mCache.getDocumentDirectory(), filename)));
			intent.putExtra(CONVERTED_KEY, WPVDocumentCache.CONVERTED);
			startActivity(intent);
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Error");
			alert.setMessage("There was an error displaying the document.");
			alert.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
			});
			alert.show();
		}
	}

	/*
	 * Re-convert the document, if the file at documentPath still exists
	 */
	private void onReconvertRequested() {
		// Reconversion runs only if the file at documentPath exists; the view is emptied and
		// mIsConverted cleared before the new task starts.
		File path = new File(documentPath);
		if( path.exists() ) {
			mConversionTask = new WPVConversionTask(this);
			mIsConverted = false;
			mWv.loadDataWithBaseURL(null, null, "text/html", "UTF-8", null);
			displayConversionDialog();
			mConversionTask.execute();
		}
	}

	/*
	 * This handles all the stuff for showing and hiding the progress dialog and
	 * adjusts according to whether the conversion task is running
	 */
	ProgressDialog mPd;
	private void displayConversionDialog() {
		// Each call builds a new dialog and keeps it in mPd for dismissConversionDialog.
		// Cancelling it only closes the dialog; nothing here stops the task.
		mPd = new ProgressDialog(this);
		mPd.setMessage(getString(R.string.message_reading_file));
		mPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mPd.setCancelable(true);
		mPd.show();
	}

	/*
	 * Handles updating for the progress dialog. A null message indicates
	 * that the conversion has finished and to dismiss the dialog.
	 */
	private void updateConversionDialog( String message ) {
		// Updates with no dialog or no task are ignored; a null message means the conversion is
		// finished.
		if( mPd == null || mConversionTask == null ) return;
		if( message == null ) {
			dismissConversionDialog();
			showConvertedHTML();
		} else {
			mPd.setMessage(message);
		}
	}

	private void dismissConversionDialog() {
		// Nulling mPd makes repeat calls harmless and makes updateConversionDialog ignore later
		// progress.
		if( mPd != null ) {
			mPd.dismiss();
			mPd = null;
		}
	}

	/*
	 * Set the view to the converted html or show error
	 */
	private void showConvertedHTML() {
		// Display cached document
		String cachedHTML = null;
		if( mConversionTask != null ) {
			cachedHTML = mConversionTask.getConvertedHTML();
		}
		// Null HTML, from a failed conversion or a missing task, shows an error whose OK button
		// finishes the activity.
		if( cachedHTML == null ) {
			showError("There was an error converting the document.");
		} else {
			displayHTML(cachedHTML);
			setTitleFromFilePath();
		}
		// With the task cleared, onRetainNonConfigurationInstance returns null, so after rotation
		// onCreate relies on the saved CONVERTED_KEY and reads the cached HTML.
		mConversionTask = null;
	}

	/*
	 * Return the width of the WPVExtendedHTMLView
	 */
	private int getDisplayWidth() {
		return mWv.getDisplayWidth();
	}

	/*
	 * Set appropriate title bar according to Android version and documentPath
	 */
	@SuppressLint("NewApi")
	private void setTitleFromFilePath() {
		if( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
			// The title is the last name in documentPath, shown in the custom title bar before
			// Honeycomb and in the action bar after.
			mTitleBar.setText((new File( documentPath )).getName());
		} else {
			ActionBar bar = getActionBar();
			bar.setTitle((new File( documentPath )).getName());
		}
	}

	/*
	 * Call webview.emulateShiftHeld to enable text selection
	 */
	private void onSelectTextRequested() {
		try {
			// Tries WebView's emulateShiftHeld by reflection; if it is missing or fails, a
			// synthetic left-shift key-down event is dispatched to the view instead.
			Method m = WebView.class.getMethod("emulateShiftHeld");
			m.invoke(mWv, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
			try {
				KeyEvent shiftPressEvent = new KeyEvent(0,0, KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SHIFT_LEFT,0,0);
				shiftPressEvent.dispatch(mWv);
			} catch (Exception ee) {
				ee.printStackTrace();
				Log.e(TAG, ee.getMessage());
			}
		}
	}
	private void showError(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so OK is the only way out and it finishes the activity.
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				WPVDocumentActivity.this.finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showSearchBar( String searchString, boolean shouldShowKeyboard ) {
		// With a query, the field is filled and searched with the keyboard hidden; the keyboard is
		// then shown or hidden per shouldShowKeyboard, using toggleSoftInput from Ice Cream
		// Sandwich on and showSoftInput before.
		mSearchBar.setVisibility(View.VISIBLE);
		if( searchString != null ) {
			mSearchBarEditText.setText(searchString);
			doSearch( searchString, true );
		}
		final InputMethodManager inputManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if( shouldShowKeyboard ) {
			if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				inputManager.toggleSoftInput(0, 0);
			} else {
				inputManager.showSoftInput(mSearchBarEditText, 0);
			}
		} else {
			inputManager.hideSoftInputFromWindow(mSearchBarEditText.getWindowToken(), 0);
		}
		mSearchBarEditText.requestFocus();
		// Enter on key-down searches at once and hides the keyboard; other keys return false and
		// fall through to default handling.
		mSearchBarEditText.setOnKeyListener( new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean retval = true;

				// Search immediately when Enter is pressed.
				if (    (event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER) )
				{
					String searchString = mSearchBarEditText.getText().toString();
					doSearch( searchString, true );
				} else {
					retval = false;
				}
				return retval;
			}
		});

		mSearchBarEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s)
			{
				mSearchBarString = s.toString();
				/*
				 * doSearch is called later from mSearchRunnable to prevent an overflow
				 * of searches where a user holds down the backspace or
				 * other button.
				 */
				mSearchHandler.removeCallbacks(mSearchRunnable);
				// E.g. typing "abc" quickly posts three runs, but each removeCallbacks cancels the
				// pending one, so a single search for "abc" runs 200 ms after the last key.
				mSearchHandler.postDelayed(mSearchRunnable, 200);
			}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) { }

			public void onTextChanged(CharSequence s, int start,
					int before, int count) { }
		});

		// The left and right buttons step to the previous and next match; the X button closes the
		// bar.
		mLButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				mWv.findNext(false);
			}
		});

		mRButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				mWv.findNext(true);
			}
		});

		mXButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				hideSearchBar();
			}
		});
	}

	/*
	 * Native function that converts the document to HTML to be displayed in
	 * the webview. The document's assets are returned in the given map.
	 */
	public native String htmlFromJNI( WPVConversionTask task,
			String path, double marginRatio, String imageDirPath,
			String fontPath, boolean nativeSVGSupport,
			int displayWidth, HashMap<String, byte[]> images);

	private WPVDocumentCache mCache;
	LinearLayout mSearchBar;
	protected TextView mTitleBar;
	protected ImageButton mLButton;
	protected ImageButton mRButton;
	protected EditText mSearchBarEditText;
	/**
	 * Latest field text from the watcher, read by mSearchRunnable when it fires.
	 */
	protected String mSearchBarString;
	private Runnable mSearchRunnable;
	/**
	 * Created with the activity on the UI thread, so the debounced search runs on that thread.
	 */
	private final Handler mSearchHandler = new Handler();
	WPVExtendedHTMLView mWv;
	protected ImageButton mXButton;
	/**
	 * Set while a conversion is pending or its result is still unshown; showConvertedHTML clears
	 * it.
	 */
	private WPVConversionTask mConversionTask = null;
	private boolean mIsConverted = false;

	/*
	 * Uri holding the data associated with the final intent which invoked this
	 * document viewer
	 */
	Uri mIntentData = null;

	public WPVDocumentActivity(){}

	/**
	 * Path of the document in the cache, set from the saved bundle, from the intent in onCreate,
	 * or by the conversion task on its background thread; ".html" appended gives the cached HTML.
	 */
	public String documentPath = null;

	/*
	 * Used for background document conversion
	 */
	static class WPVConversionTask extends AsyncTask<Object, Integer, Integer> {
		/**
		 * Progress markers: 0 means still reading, -1 means finished, any other value is a
		 * rendered line count.
		 */
		public static int PROGRESS_READING = 0;
		public static int PROGRESS_FINISHED = -1;

		/**
		 * Null while detached; UI-thread callbacks check it before touching the activity.
		 */
		private WPVDocumentActivity mActivity = null;
		private WPVDocumentCache mCache = null;
		private String mAssetsPath = null;
		private String mConvertedHTML = null;
		private HashMap<String, byte[]> mAssets;
		public int progressLine;

		/*
		 * Constructor
		 */
		WPVConversionTask(WPVDocumentActivity activity) {
			attach(activity);
		}

		/*
		 * Detach the AsyncTask from the document activity.
		 */
		void detach() {
			mActivity = null;
		}

		/*
		 * Attach the AsyncTask to the document activity.
		 */
		void attach(WPVDocumentActivity activity) {
			mActivity = activity;
		}

		/*
		 * Retrieve the converted HTML. Should be called after the task has finished.
		 */
		public String getConvertedHTML() {
			return mConvertedHTML;
		}

		/*
		 * Callback from the native method while the document is converted.
		 * Publishes progress on every fifth line.
		 */
		public void logLine( int nLines ) {
			// Stores every count but publishes only multiples of five, e.g. counts 1 to 12 publish
			// 5 and 10.
			progressLine = nLines;
			if( nLines % 5 == 0 ) {
				publishProgress(nLines);
			}
		}

		@Override
		/*
		 * Call native method, which will then call logLine.
		 *
		 * The returned value is not really used; showConvertedHTML checks
		 * whether the converted HTML is null.
		 */
		protected Integer doInBackground(Object... params) {
			// Default is reading
			progressLine = PROGRESS_READING;

			try {
				mCache = WPVDocumentCache.getCache(mActivity);

				// File URIs are cached by path; other schemes are read through the content
				// resolver into the cache, and a null result throws so the outer catch returns 0.
				if( ( mActivity.mIntentData.getScheme().equals("file") ) ) {

					mActivity.documentPath = mCache.cachePath(mActivity.mIntentData.getPath());
				} else {
					InputStream is = mActivity.getContentResolver().openInputStream(
							mActivity.mIntentData);
					mActivity.documentPath = mCache.cachePathForStream(is);
					if( mActivity.documentPath == null ) {
						throw new NullPointerException("HTML conversion task returned null");
					}
				}

				double marginRatio = 0.3;

				String documentPath = mActivity.documentPath;
				int index = 0;
				// Find an assets directory name that is not in use yet
				mAssetsPath = mCache.relativeAssetsPath(documentPath);
				String newPath = mAssetsPath;
				File assetFile = new File( mCache.getDocumentDirectory(), newPath);
				while( assetFile.exists() ) {
					index++;
					newPath = mAssetsPath + "_" + String.valueOf(index);
					assetFile = new File( mCache.getDocumentDirectory(), newPath);
				}
				mAssetsPath = newPath;

				String fontPath = mCache.getFontDirectory().getAbsolutePath();

				boolean nativeSVGSupport = false;
				int sdkVersion = android.os.Build.VERSION.SDK_INT;
				// Native SVG support is reported from Honeycomb on.
				if( sdkVersion >= Build.VERSION_CODES.HONEYCOMB ) nativeSVGSupport = true;

				int displayWidth = mActivity.getDisplayWidth();

				mAssets = new HashMap<String, byte[]>();

				// Runs the native conversion on the background thread; it calls back into logLine
				// on this task and fills mAssets.
				mConvertedHTML = mActivity.htmlFromJNI( this,
						documentPath, marginRatio, mAssetsPath,
						fontPath, nativeSVGSupport,
						displayWidth, mAssets);

				Log.i(TAG, "Back from converted HTML");

				// Throwing on null routes to the outer catch, leaving mConvertedHTML null so
				// showConvertedHTML reports the error.
				if( mConvertedHTML == null ) throw new NullPointerException("HTML conversion task returned null");

				// A failure to write the cache is only logged; the converted HTML is still
				// displayed.
				try {
					Log.i(TAG, "Going to write cache file");

					mCache.writeCacheFile(documentPath, mConvertedHTML, mAssetsPath, mAssets);
					Log.i(TAG, "Wrote cache file");

				} catch( OutOfMemoryError oome ) {
					Log.e(TAG, oome.toString());
					for(StackTraceElement ste :  oome.getStackTrace()){
						Log.e(TAG, ste.toString());
					}
				} catch (IOException ioe) {
					Log.e(TAG, ioe.toString());
					for(StackTraceElement ste :  ioe.getStackTrace()){
						Log.e(TAG, ste.toString());
					}
				}
			} catch(Exception e) {
				Log.e("root", "Exception", e);
				return 0;
			} catch(OutOfMemoryError e) {
				Log.e("root", "Out of Memory", e);
				return 0;
			}
			return 1;
		}

		/*
		 * Get the latest progress dialog message information
		 */
		public String getProgressMessage() {
			// Finished yields null, which updateConversionDialog treats as done; reading yields
			// the reading message; otherwise e.g. 40 gives "Rendered 40 lines...". The reading
			// case needs an attached activity for getString.
			return progressLine == PROGRESS_FINISHED ?
					null :
						progressLine == PROGRESS_READING ?
								mActivity.getString(R.string.message_reading_file) :
									"Rendered " + String.valueOf(progressLine) + " lines...";
		}

		@Override
		/*
		 * Called from logLine of the Conversion Task
		 */
		protected void onProgressUpdate(Integer... n) {
			// Runs on the UI thread; updates are dropped while detached, but progressLine still
			// advances.
			progressLine = n[0];
			if( mActivity != null ) {
				mActivity.updateConversionDialog(
						"Rendered " + String.valueOf(progressLine) + " lines...");
			}
		}

		/*
		 * After the task has finished, remove the dialog
		 */
		protected void onPostExecute(Integer result) {
			// Marking finished before the activity check lets a task that finished while detached
			// be recognised on reattach, when getProgressMessage returns null.
			progressLine = PROGRESS_FINISHED;
			if( mActivity != null ) {
				mActivity.dismissConversionDialog();
				mActivity.showConvertedHTML();
			}
		}
	}

	/*
	 * Shows the search bar with a query on behalf of the web view.
	 */
	public class WPVSearchBarTask implements Runnable {
		/**
		 * Query shown by run; it starts as "" and runQuery replaces it.
		 */
		String mQueryString = "";

		public void run() {
			// Opens the bar, without the keyboard, only while it is hidden; runReset shows it and
			// searches again even when it is already visible.
			if( mSearchBar.getVisibility() == LinearLayout.GONE ) {
				showSearchBar( mQueryString, false );
			}
		}

		public void runQuery(String query) {
			mQueryString = query;
			run();
		}

		public void runReset() {
			showSearchBar( mQueryString, false);
		}
	}
}
