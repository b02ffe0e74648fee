/*
 * A WebView that keeps its vertical scroll position as a fraction of the scrollable height, so the
 * position survives zoom changes and can drive an outside vertical seek bar. The picture listener
 * recomputes the scrollable height on each new rendering. Whenever the scale differs from the
 * stored one, it scrolls back to the last recorded fraction. onScrollChanged records that fraction
 * only while the scale is unchanged. Search goes through findAll, which either calls the
 * platform's setFindIsUp by reflection or, on API level 14 only, injects JavaScript that wraps
 * matches in spans; clearHighlights undoes whichever path was used.
 */
package com.cyrerix.wordperfectviewer;

import android.content.Context;
import android.graphics.Picture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WPVExtendedHTMLView extends WebView
{
	public static final String TAG = "WPVFastScrollWebView";
    /**
     * Scrollable height in unscaled content units, recomputed on every new picture and used by
     * both scroll-to-percentage and scroll-change tracking.
     */
    private int mContentOverflowHeight;
    /**
     * Captured from the first picture with a nonzero view height and then kept, so a later shrink
     * of the view by the keyboard leaves it unchanged.
     */
    private int mHeightIgnoringKeyboard = 0;
    private WPVVerticalScrollBar mSeekBar = null;
    private Method 	mSetFindIsUp = null;
    /**
     * Scale at which the stored fraction was recorded; 0 until the first picture arrives.
     */
    private float mOldScale = 0.0f;
    private float mLastPercentageAtOldScale = 0.0f;
    WPVDocumentActivity.WPVSearchBarTask mSearchBarTask = null;
    private String mQuery = "";
    private String mLastHighlightedQuery = "";
    private Context mCtx;
    public boolean mShouldJavaScriptHighlight;
    
    private static final Pattern ESCAPE_PATTERN = Pattern.compile( "([\\?\\.\\*\\[\\]\\(\\)\\+\\-\\^\\$\\\\'\\|\\{\\}])" );
    // Prefixes each matched character with three backslashes: the JavaScript string literal reads them as a backslash and the character, which the RegExp then takes literally
    private static final String ESCAPE_REPLACEMENT = "\\\\\\\\\\\\$1";
    private static final String LT_UNESC = "<";
    private static final String LT_ESC = "&lt;";
    private static final String GT_UNESC = ">";
    private static final String GT_ESC = "&gt;";
    private static final String AMP_UNESC = "&";
    private static final String AMP_ESC = "&amp;";
    
    // Highlight script; the escaped query goes between the two parts
	private static final String JAVASCRIPT_HIGHLIGHT_1 = "javascript:(function() { var tempInnerHTML = document.getElementsByTagName('body')[0].innerHTML;"
	    														+ "var r = new RegExp( '((?:^|\\\\s)[^&]{0,5}|[^&]{5})(";
    private static final String JAVASCRIPT_HIGHLIGHT_2 = ")(?=[^<>]*(?:<|$))', 'gi' );"
    														+ "document.getElementsByTagName('body')[0].innerHTML = tempInnerHTML.replace(r, \"$1<span class='WPVHighlight' style='background-color:#aaaaff;'>$2</span>\");})()";
    // Replaces each highlight span with its plain text content
    private static final String JAVASCRIPT_CLEAR = "javascript:(function() { var a = document.getElementsByClassName( 'WPVHighlight' ), i = a.length, j;"
                                                		+ "while( i-- ) {"
                                                		+ "j = a[i].firstChild;"
                                                		+ "if( j ) {"
                                                		+ "if( j.nodeType===3) {  a[i].parentNode.replaceChild( document.createTextNode( j.nodeValue ), a[i] );}"
                                                		+ "}"
                                                		+ "}})()";
    
    public WPVExtendedHTMLView( Context context, AttributeSet attrs ) 
    {
        super( context, attrs );

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(true);
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setScrollbarFadingEnabled(true);
        setVerticalScrollbarOverlay(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setJavaScriptEnabled(true);
        setLongClickable(true);
        
        mCtx = context;
        
        // JavaScript highlighting is used only when the API level is exactly 14.
        mShouldJavaScriptHighlight = Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        
        try 
        { 
        		// If this lookup succeeds, findAll and clearHighlights use setFindIsUp instead of
        		// the JavaScript path.
        		mSetFindIsUp = WebView.class.getMethod("setFindIsUp", boolean.class ); 
        	} 
        catch (Throwable ex)
        {
        		// method not available; mSetFindIsUp stays null
        }
        
        this.setPictureListener( new PictureListener()
        {
            @Override
            public void onNewPicture( WebView view, Picture picture )
            {
                // For example, content 3000 with view 800 gives 2200; content 500 with view 800
                // gives 800.
                mContentOverflowHeight = WPVExtendedHTMLView.this.getContentHeight() > WPVExtendedHTMLView.this.getHeight() ? (WPVExtendedHTMLView.this.getContentHeight() - WPVExtendedHTMLView.this.getHeight()) : WPVExtendedHTMLView.this.getHeight();
                if ( mHeightIgnoringKeyboard == 0 )
                	mHeightIgnoringKeyboard = WPVExtendedHTMLView.this.getHeight();
                
                float scale = WPVExtendedHTMLView.this.getScale();
                // After a zoom, the view is moved back to the fraction recorded at the old scale,
                // and only then is the new scale stored; until then onScrollChanged leaves the
                // fraction untouched.
                if( mOldScale == 0.0f || mOldScale != scale )
                {
                		scrollToPercentage( mLastPercentageAtOldScale ); 
                		mOldScale = WPVExtendedHTMLView.this.getScale();
                }
            }
        });
    }
    
	/**
	 * Screen width less a 50-pixel margin; a width of 1080 gives 1030.
	 */
	public int getDisplayWidth() {
		WindowManager wm = (WindowManager)mCtx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
	    int displayWidth = display.getWidth();
	    return(displayWidth - 50);
	}    
    
	public float getScrollPercentage() {
		return mLastPercentageAtOldScale;
	}

	public float getStoredScale() {
		return mOldScale;
	}

	public void setSeekBar(WPVVerticalScrollBar seekBar) {
		mSeekBar = seekBar;
	}

	public void setSearchQuery(String query) {
		mQuery = query;
	}

	public void setStoredScale(float scale) {
		// setInitialScale takes a percent, so a scale of 1.5 becomes 150.
		setInitialScale((int)(scale * 100));
	}

	public void setScrollPercentage(float scrollPercentage) {
		mLastPercentageAtOldScale = scrollPercentage;
	}

	public void setSearchBarTask(WPVDocumentActivity.WPVSearchBarTask searchBarTask) {
		mSearchBarTask = searchBarTask;
	}

    public synchronized void scrollToPercentage( float percentage )
    {
        // Target y is overflow × scale × fraction; 2200 × 1.5 × 0.5 gives 1650.
        scrollTo( this.getScrollX(), (int) ( mContentOverflowHeight * this.getScale() * percentage ) );
    }
    
    public synchronized void scrollToPercentageIgnoringKeyboard( float percentage )
    {
    	// Same computation as scrollToPercentage, but the height comes from the view height
    	// captured before any keyboard appeared.
    	float contentHeight = (this.getContentHeight() > mHeightIgnoringKeyboard) ? (this.getContentHeight() - mHeightIgnoringKeyboard) : mHeightIgnoringKeyboard;
        scrollTo( this.getScrollX(), (int) ( contentHeight * this.getScale() * percentage ) );
    }
    
    /*
     * Uses setFindIsUp when the platform provides it; otherwise, when enabled,
     * highlights the matches with injected JavaScript.
     */
    @Override
    public int findAll( String string )
    {
    	mQuery = string;
    	
        // WebView's match count is returned unchanged, whichever highlighting path runs.
        int count = super.findAll( string );
        if ( mSetFindIsUp != null )
        {
    	    try
    	    { 
    	    	mSetFindIsUp.invoke( this, true ); 
    	    }
    	    catch ( Throwable ex ) {}
        }
        else if ( mShouldJavaScriptHighlight )
        {
        	if ( mQuery.length() == 0 )
        		javaScriptClearHighlights();
        	else
        	{
        		// Repeating the same query does not reload the clear and highlight scripts.
        		if ( !mLastHighlightedQuery.equals(mQuery) )
        		{
        			javaScriptClearHighlights();
        			runCustomSearchBar( mQuery );
        			javaScriptHighlight(string);
        			mLastHighlightedQuery = mQuery;
        		}
        	}
        }
        
        return count;
    }
    
    public void clearHighlights()
    {
        if ( mSetFindIsUp != null )
        {
	    	    try
	        {
	    	    	mSetFindIsUp.invoke( this, false );
	        }
	    	    catch ( Throwable ex) {}
        }
        else if ( mShouldJavaScriptHighlight )
        {
        	javaScriptClearHighlights();
        }
        
        // Both queries are reset, so a later findAll with the same text highlights again.
        mQuery = "";
        mLastHighlightedQuery = "";
    }
    
    @Override
    protected synchronized void onScrollChanged(int l, int t, int oldl, int oldt) 
    {
        super.onScrollChanged(l, t, oldl, oldt);
        float scale = this.getScale();
        // This is the inverse of scrollToPercentage: a t of 1650 with overflow 2200 at scale 1.5
        // gives 0.5.
        float percentage = (float)t / ( (float)mContentOverflowHeight * scale );
        // During a zoom the scale differs from the stored one, so the earlier fraction is kept for
        // the picture listener to restore.
        if ( scale == mOldScale ) {
        	mLastPercentageAtOldScale = percentage; 
        }
        // Progress is the bar maximum scaled by the fraction; a maximum of 1000 at 0.5 gives 500.
        if ( mSeekBar !=null )
            mSeekBar.setProgress( (int) ( mSeekBar.getMax() * percentage ) );
    }
    
    //
    // Passes the query on to the custom search bar task, if one is set.
    //
    private void runCustomSearchBar(String query) {
    	if (mSearchBarTask != null) {
    		mSearchBarTask.runQuery(query);
    	}
    }

	private void javaScriptClearHighlights() {
		// Loading a javascript: URL runs the script in the page already shown.
		loadUrl(JAVASCRIPT_CLEAR);
	}

	private void javaScriptHighlight(String string) {		
		Matcher m;
		// Ampersands must be escaped first. Otherwise the '&' in "&lt;" and "&gt;" would be
		// escaped again; "a<b" becomes "a&lt;b", matching how the body HTML stores it.
		string = string.replaceAll( AMP_UNESC, AMP_ESC ); // handle when user searches for < or > or & by escaping them
		string = string.replaceAll( LT_UNESC, LT_ESC );
		string = string.replaceAll( GT_UNESC, GT_ESC );
		m = ESCAPE_PATTERN.matcher( string );
		// The regex escaping runs after the entity step. For example, "a.b" is written into the
		// script as "a\\\.b", which reaches RegExp as a\.b.
		String jsQuery = JAVASCRIPT_HIGHLIGHT_1 + m.replaceAll( ESCAPE_REPLACEMENT ) + JAVASCRIPT_HIGHLIGHT_2;
	    loadUrl(jsQuery);
	}
}
