/*
 * Covers what the document screen does with its file under Robolectric: converting with a progress
 * dialog, failing into an error dialog, writing embedded graphics, showing a stored copy, taking
 * files from other apps, reconverting, searching, sharing, text selection, the scroll bar,
 * recreation and the back key. A converted document is made by writing a .html copy next to it, so
 * the screen shows that copy without converting. Conversions run in the background, and each test
 * calls finishConversion before it asserts on the page. Search and drawing are watched through the
 * engine's recorded calls, and the page through the WebView shadow.
 */
package com.cyrerix.wordperfectviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class WPVDocumentActivityTest extends WPVTestCase
{
	/**
	 * A sample WordPerfect file with embedded graphics, read from the host's file system, so the
	 * graphics test needs it to be present there.
	 */
	private static final String IMAGES = "/usr/share/doc/wp2latex/examples/images5.wp";

	private File converted(String name, String page) throws Exception
	{
		File file = wpd(mDir, name, "old");
		// The copy is named after the whole file name plus ".html", e.g. Memo.wpd gives
		// Memo.wpd.html, and it is written as UTF-8.
		Files.write(new File(mDir, name + ".html").toPath(), page.getBytes("UTF-8"));
		return file;
	}

	private static View view(Activity activity, int id)
	{
		return activity.findViewById(id);
	}

	private static void touch(View view, int action, float y)
	{
		// The event is a single one at the horizontal middle, with meta state 0. It goes through
		// dispatchTouchEvent, so the view's own touch handling runs.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, view.getWidth() / 2f, y, 0));
	}

	/** The RegExp source that a highlight script gives: its JavaScript string literal, read. */
	private static String regExp(String script)
	{
		StringBuilder source = new StringBuilder();
		// 13 is the length of "new RegExp( '", so i starts at the first character inside the
		// literal. The loop stops at the first quote that is not escaped. A backslash is dropped
		// and the character after it is kept, so it\'s reads back as it's.
		for(int i = script.indexOf("new RegExp( '") + 13; script.charAt(i) != '\''; i++)
			source.append(script.charAt(i) == '\\' ? script.charAt(++i) : script.charAt(i));
		return source.toString();
	}

	@Test
	public void anUnconvertedDocumentIsConvertedWithProgressShownAndThenListedConverted() throws Exception
	{
		wpd(mDir, "Letter.wpd", "Dear reader,", "two", "three", "four", "five", "six");
		ActivityController<WPVIndexActivity> index = Robolectric.buildActivity(WPVIndexActivity.class).setup();
		ListView list = (ListView) view(index.get(), R.id.list);
		// Row 0 is the user manual, which the index lists before other documents, so the letter is
		// at row 1.
		list.performItemClick(list.getChildAt(1), 1, 0);
		WPVDocumentActivity activity = (WPVDocumentActivity) next(index.get());

		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("Reading file…", shadowOf(progress).getMessage());
		finishConversion();
		// The dialog keeps its last progress message after it closes.
		assertEquals("Rendered 5 lines...", shadowOf(progress).getMessage());
		assertFalse(progress.isShowing());

		assertTrue(page(activity).contains("Dear reader,"));
		// The page shown is exactly the .html copy left on disk.
		assertEquals(page(activity), read(new File(mDir, "Letter.wpd.html")));
		assertEquals("Letter.wpd", activity.getActionBar().getTitle());
		index.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		TextView label = (TextView) list.getChildAt(1).findViewById(R.id.label);
		// Back in the index, the row turns black, the color the index gives a document that has a
		// copy.
		assertEquals(activity.getColor(R.color.black), label.getCurrentTextColor());
	}

	@Test
	public void aFileThatIsNoDocumentEndsInTheErrorDialog() throws Exception
	{
		File file = new File(mDir, "notes.wpd");
		Files.write(file.toPath(), "plain text, not a WordPerfect document".getBytes("UTF-8"));
		WPVDocumentActivity activity = open(file, WPVDocumentCache.UNCONVERTED);
		finishConversion();

		assertEquals("There was an error converting the document.", message());
		// A failed conversion leaves no .html copy behind.
		assertFalse(new File(mDir, "notes.wpd.html").exists());
		press(DialogInterface.BUTTON_POSITIVE);
		// Confirming the error dialog closes the document screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void embeddedGraphicsBecomeSvgInTheAssetsFolderThatThePageShows() throws Exception
	{
		File file = new File(mDir, "images5.wpd");
		Files.copy(new File(IMAGES).toPath(), file.toPath());
		WPVDocumentActivity activity = open(file, WPVDocumentCache.UNCONVERTED);
		finishConversion();

		// The graphics go into a folder named lbxassets- plus the file name without .wpd, here
		// lbxassets-images5.
		File image = new File(mDir, "lbxassets-images5/image0.svg");
		assertTrue(read(image).startsWith("<?xml") && read(image).contains("<svg"));
		assertTrue(page(activity).contains("<img src=\"lbxassets-images5/image0.svg\""));
		// The folder name is recorded in the "asset_dirs" preferences under the document's path,
		// the record that moving, renaming and deleting in the index carry along or remove.
		assertEquals("lbxassets-images5", activity.getSharedPreferences("asset_dirs", Context.MODE_PRIVATE)
				.getString(file.getPath(), null));
	}

	@Test
	public void aConvertedDocumentShowsItsCopyWithoutConverting() throws Exception
	{
		WPVDocumentActivity activity = open(converted("Memo.wpd", "<p>the copy</p>"), WPVDocumentCache.CONVERTED);

		// The page is the stored text followed by the platform line separator.
		assertEquals("<p>the copy</p>" + System.lineSeparator(), page(activity));
		assertEquals("Memo.wpd", activity.getActionBar().getTitle());
		// No dialog appears because nothing is converted.
		assertTrue(ShadowDialog.getLatestDialog() == null);
	}

	@Test
	public void aDocumentFromAnotherAppIsCopiedInThenConverted() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// A letter of the same name already sits in the document folder with other text, so the
		// copy that comes in must not overwrite it.
		wpd(mDir, "Letter.wpd", "the one in the folder");
		Uri file = Uri.fromFile(wpd(context.getCacheDir(), "Letter.wpd", "From the mail app"));
		Uri content = Uri.parse("content://mail/attachment/1");
		shadowOf(context.getContentResolver()).registerInputStream(content,
				new ByteArrayInputStream(Files.readAllBytes(new File(file.getPath()).toPath())));

		for(Intent intent : new Intent[] { new Intent(Intent.ACTION_VIEW, file),
				new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/vnd.wordperfect") })
		{
			// Both intents, a file: URI and a content: URI with the WordPerfect type, must resolve
			// to the document screen through the manifest.
			assertEquals(WPVDocumentActivity.class.getName(),
					context.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name);
			WPVDocumentActivity activity = Robolectric.buildActivity(WPVDocumentActivity.class, intent).setup().get();
			finishConversion();
			assertTrue(page(activity).contains("From the mail app"));
		}
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The file: copy takes the next free name, "Letter (1).wpd", beside the existing letter.
		assertTrue(new File(mDir, "Letter (1).wpd.html").exists());
		// The content: URI gives no file name, so the copy is named "New document " and today's
		// date as yyyy-MM-dd.
		assertTrue(new File(mDir, "New document " + day + ".wpd.html").exists());
	}

	@Test
	public void reconvertConvertsTheDocumentAgain() throws Exception
	{
		File file = converted("Memo.wpd", "<p>stale</p>");
		WPVDocumentActivity activity = open(file, WPVDocumentCache.CONVERTED);
		// The document is rewritten after its stale copy is shown, so only a new conversion can
		// show the fresh text.
		wpd(mDir, "Memo.wpd", "Fresh text");

		shadowOf(activity).clickMenuItem(R.id.reconvert);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		finishConversion();
		assertTrue(page(activity).contains("Fresh text"));
		assertTrue(read(new File(mDir, "Memo.wpd.html")).contains("Fresh text"));
	}

	@Test
	public void searchAsksTheHostsFindDialogOrShowsTheSearchBarThatSearchesAndCloses() throws Exception
	{
		WPVDocumentActivity activity = open(converted("Memo.wpd", "<p>memo</p>"), WPVDocumentCache.CONVERTED);
		Engine engine = engine(activity.mWv);
		View bar = view(activity, R.id.wv_searchbar);

		shadowOf(activity).clickMenuItem(R.id.search);
		// While mFindDialog is left as it is, search asks the host's find dialog and the search
		// bar stays hidden.
		assertTrue(engine.mCalls.contains("showFindDialog[null, true]"));
		assertEquals(View.GONE, bar.getVisibility());

		engine.mFindDialog = false;
		shadowOf(activity).clickMenuItem(R.id.search);
		assertEquals(View.VISIBLE, bar.getVisibility());
		((EditText) view(activity, R.id.wv_searchbar_input)).setText("memo");
		// The search runs some time after typing stops, and it must have run within 200 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(engine.mCalls.contains("findAll[memo]"));
		view(activity, R.id.l_button).performClick();
		// The left button searches backwards and the right one forwards.
		assertTrue(engine.mCalls.contains("findNext[false]"));
		view(activity, R.id.r_button).performClick();
		assertTrue(engine.mCalls.contains("findNext[true]"));

		// Where the page highlights through script, the RegExp takes the query as typed
		activity.mWv.mShouldJavaScriptHighlight = true;
		((EditText) view(activity, R.id.wv_searchbar_input)).setText("it's {1|2}\\");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// With script highlighting, the last thing loaded is the highlight script, and its RegExp
		// source is read back and compiled here.
		Matcher match = Pattern.compile(regExp(shadowOf(activity.mWv).getLastLoadedUrl())).matcher("so it's {1|2}\\");
		assertTrue(match.find() && match.group(2).equals("it's {1|2}\\"));
		view(activity, R.id.x_button).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		// Closing the bar clears the page's highlights.
		assertTrue(engine.mCalls.contains("clearMatches"));
	}

	@Test
	public void shareSendsTheConvertedPage() throws Exception
	{
		WPVDocumentActivity activity = open(converted("Memo.wpd", "<p>memo</p>"), WPVDocumentCache.CONVERTED);

		shadowOf(activity).clickMenuItem(R.id.share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/html", send.getType());
		// The send intent carries the .html copy's file: URI, not the .wpd file.
		assertEquals(Uri.fromFile(new File(mDir, "Memo.wpd.html")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void selectTextHoldsShiftInThePage() throws Exception
	{
		WPVDocumentActivity activity = open(converted("Memo.wpd", "<p>memo</p>"), WPVDocumentCache.CONVERTED);

		shadowOf(activity).clickMenuItem(R.id.select_text);
		assertTrue(engine(activity.mWv).mCalls.contains("emulateShiftHeld"));
	}

	@Test
	public void draggingTheScrollBarScrollsThePageAndScrollingThePageMovesIt() throws Exception
	{
		WPVDocumentActivity activity = open(converted("Memo.wpd", "<p>memo</p>"), WPVDocumentCache.CONVERTED);
		// At scale 1 the page is 2000 pixels tall, so the scroll range is 2000 less the view
		// height.
		engine(activity.mWv).draw(1f, 2000);
		int overflow = 2000 - activity.mWv.getHeight();
		WPVVerticalScrollBar bar = (WPVVerticalScrollBar) view(activity, R.id.vbar);

		// The bar maps a touch at y to progress round(max * y / length), and the page scrolls by
		// the same share, so half the bar gives half the range.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getHeight() / 2f);
		assertEquals(overflow / 2, activity.mWv.getScrollY());
		// A y at or past the end is clamped to the bar's length, so progress reaches the maximum
		// and the page reaches the end of its range.
		touch(bar, MotionEvent.ACTION_MOVE, bar.getHeight());
		touch(bar, MotionEvent.ACTION_UP, bar.getHeight());
		assertEquals(overflow, activity.mWv.getScrollY());
		assertEquals(bar.getMax(), bar.getProgress());

		activity.mWv.scrollTo(0, overflow / 4);
		// Scrolling the page moves the bar by the same share: a quarter of the range gives a
		// quarter of the maximum.
		assertEquals(bar.getMax() / 4, bar.getProgress());
	}

	@Test
	public void recreationKeepsPositionZoomAndSearchBar() throws Exception
	{
		File file = converted("Memo.wpd", "<p>memo</p>");
		ActivityController<WPVDocumentActivity> controller = controller(file, WPVDocumentCache.CONVERTED);
		WPVDocumentActivity activity = controller.get();
		engine(activity.mWv).draw(1.5f, 2000);
		activity.mWv.scrollTo(0, 300);
		engine(activity.mWv).mFindDialog = false;
		shadowOf(activity).clickMenuItem(R.id.search);
		((EditText) view(activity, R.id.wv_searchbar_input)).setText("memo");

		activity = controller.recreate().get();
		assertEquals(View.VISIBLE, view(activity, R.id.wv_searchbar).getVisibility());
		assertEquals("memo", ((EditText) view(activity, R.id.wv_searchbar_input)).getText().toString());
		Engine engine = engine(activity.mWv);
		// The zoom comes back as a percent, 1.5 giving 150.
		assertTrue(engine.mCalls.contains("setInitialScale[150]"));
		// The recreated page is drawn again before the saved scroll of 300 can be applied.
		engine.draw(1.5f, 2000);
		assertEquals(300, activity.mWv.getScrollY());
	}

	@Test
	public void recreationKeepsARunningConversion() throws Exception
	{
		File file = wpd(mDir, "Letter.wpd", "Dear reader,");
		ActivityController<WPVDocumentActivity> controller = controller(file, WPVDocumentCache.UNCONVERTED);

		// The new activity picks up the conversion already running, shows its dialog, and gets the
		// result.
		WPVDocumentActivity activity = controller.recreate().get();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		finishConversion();
		assertFalse(progress.isShowing());
		assertTrue(page(activity).contains("Dear reader,"));
		assertEquals("Letter.wpd", activity.getActionBar().getTitle());
	}

	@Test
	public void backClosesTheSearchBarThenGoesBackInThePageThenLeaves() throws Exception
	{
		WPVDocumentActivity activity = open(converted("Memo.wpd", "<p>memo</p>"), WPVDocumentCache.CONVERTED);
		engine(activity.mWv).mFindDialog = false;
		shadowOf(activity).clickMenuItem(R.id.search);

		// Back first closes the search bar, then steps back in the page while it can, and only
		// then finishes.
		activity.onBackPressed();
		assertEquals(View.GONE, view(activity, R.id.wv_searchbar).getVisibility());
		shadowOf(activity.mWv).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(activity.mWv).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		shadowOf(activity.mWv).setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
