/*
 * Covers the document index under Robolectric: the first start copying the help files, the listing
 * order and colors, opening folders, new folders, and moving, renaming and deleting through a
 * row's context menu, then opening help. Each test starts the index through mController and lists
 * again with a pause and resume after changing files behind its back. Rows are read from the
 * laid-out list, which is idled first. Moving, renaming and deleting must carry a document's .html
 * copy and its "asset_dirs" record along with it, or remove them.
 */
package com.cyrerix.wordperfectviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;

public class WPVIndexActivityTest extends WPVTestCase
{
	/**
	 * The positions of these actions in a row's context menu, as longPress taps them.
	 */
	private static final int MOVE = 0, RENAME = 1, DELETE = 2;

	/**
	 * Kept so that resume can pause and resume the very activity that start built.
	 */
	private ActivityController<WPVIndexActivity> mController;

	private WPVIndexActivity start()
	{
		mController = Robolectric.buildActivity(WPVIndexActivity.class).setup();
		return mController.get();
	}

	/** Lists again, as after another activity was in front. */
	private WPVIndexActivity resume()
	{
		mController.pause().resume();
		// Idling runs the listing that the resume posts, before rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		return mController.get();
	}

	private static ListView list(Activity activity)
	{
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) activity.findViewById(R.id.list);
	}

	private static List<String> labels(Activity activity)
	{
		List<String> labels = new ArrayList<String>();
		ListView list = list(activity);
		for(int i = 0; i < list.getChildCount(); i++)
			labels.add(((TextView) list.getChildAt(i).findViewById(R.id.label)).getText().toString());
		return labels;
	}

	private static int color(Activity activity, int position)
	{
		return ((TextView) list(activity).getChildAt(position).findViewById(R.id.label)).getCurrentTextColor();
	}

	/** A long press on a row, then an item of its context menu. */
	private static void longPress(Activity activity, int position, int item)
	{
		// The long press opens the row's context menu, and tapItem then picks an entry by its
		// position.
		list(activity).getChildAt(position).performLongClick();
		tapItem(item);
	}

	private static SharedPreferences assetDirs(Context context)
	{
		// The same preferences file that conversion writes the asset folder names into.
		return context.getSharedPreferences("asset_dirs", Context.MODE_PRIVATE);
	}

	@Test
	public void firstStartCopiesTheHelpAndListsFoldersManualThenDocuments() throws Exception
	{
		WPVIndexActivity activity = start();

		View splash = activity.findViewById(R.id.splash_layout);
		assertNotNull(splash.getAnimation());
		// The splash runs an animation and ends invisible.
		assertEquals(View.INVISIBLE, splash.getVisibility());
		for(String name : new String[] { "User Manual.wpd", "User Manual - WordPerfect Viewer.wpd.html",
				"License Terms.wpd.html", "LGPL.wpd.html" })
			assertTrue(name, new File(mDir, name).exists());
		// The folder holds the manual, so the empty-folder notice is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.empty_folder).getVisibility());

		new File(mDir, "zeta").mkdir();
		new File(mDir, "Alpha").mkdir();
		wpd(mDir, "b.wpd", "b");
		wpd(mDir, "a.wpd", "a");
		wpd(mDir, "a.wpd.html", "a");
		resume();

		// Folders come first, then documents. The .html copy of a.wpd is not listed as a row of
		// its own.
		assertEquals(Arrays.asList("Alpha", "zeta", "User Manual.wpd", "a.wpd", "b.wpd"), labels(activity));
		assertEquals(activity.getColor(R.color.cerulean), color(activity, 0));
		assertEquals(activity.getColor(R.color.black), color(activity, 3));
		// Folders are cerulean, a document with a .html copy is black, and one without is gray.
		assertEquals(activity.getColor(R.color.gray), color(activity, 4));
	}

	@Test
	public void aFolderOpensTitledWithItsNameAndHomeReturnsToTheTop() throws Exception
	{
		WPVIndexActivity top = start();
		File folder = new File(mDir, "Letters");
		folder.mkdir();
		resume();

		list(top).performItemClick(list(top).getChildAt(0), 0, 0);
		Activity letters = next(top);
		assertEquals("Letters", letters.getActionBar().getTitle());
		// The new folder is empty, so its screen shows the notice.
		assertEquals(View.VISIBLE, letters.findViewById(R.id.empty_folder).getVisibility());

		shadowOf(letters).clickMenuItem(android.R.id.home);
		Intent home = shadowOf(letters).getNextStartedActivity();
		assertNull(home.getData());
		// Home starts the index with no folder URI and clears the activities above it, returning
		// to the top.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void newFolderIsMadeAndRefusedNamesGiveTheErrorDialog()
	{
		WPVIndexActivity activity = start();

		shadowOf(activity).clickMenuItem(R.id.new_folder);
		// The name is trimmed, so " Letters " makes a folder named Letters.
		type(" Letters ", BUTTON_POSITIVE);
		assertTrue(new File(mDir, "Letters").isDirectory());
		assertEquals(Arrays.asList("Letters", "User Manual.wpd"), labels(activity));

		int entries = mDir.list().length;
		// Every one of these names must be refused: .wpd and .html endings, the lbxassets- prefix,
		// Fonts, js, and a folder that already exists.
		for(String name : new String[] { "x.wpd", "x.html", "lbxassets-x", "Fonts", "js", "Letters" })
		{
			shadowOf(activity).clickMenuItem(R.id.new_folder);
			type(name, BUTTON_POSITIVE);
			assertEquals(name, "The folder could not be created.", message());
			// A refused name leaves the folder with as many entries as before.
			assertEquals(name, entries, mDir.list().length);
		}
	}

	@Test
	public void moveTakesTheCopyAndTheAssetRecordIntoAFolderAndUpAgain() throws Exception
	{
		WPVIndexActivity top = start();
		// Named like the entry that leads up, which the home folder does not offer
		File folder = new File(mDir, "Up");
		folder.mkdir();
		File memo = wpd(mDir, "Memo.wpd", "memo");
		wpd(mDir, "Memo.wpd.html", "memo");
		assetDirs(top).edit().putString(memo.getAbsolutePath(), "lbxassets-Memo").commit();
		resume();

		// Row 2 is Memo.wpd, after the folder and the manual. The first move target is the folder
		// Up.
		longPress(top, 2, MOVE);
		tapItem(0);
		File moved = new File(folder, "Memo.wpd");
		assertTrue(moved.exists() && new File(folder, "Memo.wpd.html").exists() && !memo.exists());
		// The asset record moves to the document's new path, and the key for the old path is
		// removed.
		assertEquals("lbxassets-Memo", assetDirs(top).getString(moved.getAbsolutePath(), null));
		assertFalse(assetDirs(top).contains(memo.getAbsolutePath()));

		list(top).performItemClick(list(top).getChildAt(0), 0, 0);
		Activity dest = next(top);
		longPress(dest, 0, MOVE);
		// Inside a folder, the first move target is the home folder, so the move can go back up.
		assertEquals("Up to home folder", dialog().getListView().getAdapter().getItem(0));
		tapItem(0);
		assertTrue(memo.exists() && new File(mDir, "Memo.wpd.html").exists() && !moved.exists());

		// A document of that name in the folder already, even unconverted: nothing moves
		File other = wpd(folder, "Memo.wpd", "other");
		resume();
		longPress(top, 2, MOVE);
		tapItem(0);
		assertEquals("The document could not be moved.", message());
		assertTrue(memo.exists() && read(other).contains("other"));
	}

	@Test
	public void renameKeepsWpdTakesTheCopyAlongAndRefusesAnEmptyName() throws Exception
	{
		WPVIndexActivity activity = start();
		File memo = wpd(mDir, "Memo.wpd", "memo");
		wpd(mDir, "Memo.wpd.html", "memo");
		assetDirs(activity).edit().putString(memo.getAbsolutePath(), "lbxassets-Memo").commit();
		resume();

		// Row 1 is Memo.wpd. The name is typed without .wpd, which is added, giving Notes.wpd.
		longPress(activity, 1, RENAME);
		type("Notes", BUTTON_POSITIVE);
		File notes = new File(mDir, "Notes.wpd");
		assertTrue(notes.exists() && new File(mDir, "Notes.wpd.html").exists() && !memo.exists());
		assertEquals("lbxassets-Memo", assetDirs(activity).getString(notes.getAbsolutePath(), null));
		assertEquals(Arrays.asList("User Manual.wpd", "Notes.wpd"), labels(activity));

		longPress(activity, 1, RENAME);
		// A name of only spaces is refused, and the document stays as it is.
		type("  ", BUTTON_POSITIVE);
		assertEquals("The document could not be renamed.", message());
		assertTrue(notes.exists());

		File other = wpd(mDir, "Other.wpd", "other");
		longPress(activity, 1, RENAME);
		// A name already taken by another document is refused, and neither file changes.
		type("Other", BUTTON_POSITIVE);
		assertEquals("The document could not be renamed.", message());
		assertTrue(notes.exists() && read(other).contains("other"));
	}

	@Test
	public void deleteAfterConfirmingTakesAFolderWithItsContentsAndADocumentWithItsCopyAndAssets()
			throws Exception
	{
		WPVIndexActivity activity = start();
		File folder = new File(mDir, "Old");
		folder.mkdir();
		wpd(folder, "inside.wpd", "inside");
		File memo = wpd(mDir, "Memo.wpd", "memo");
		File copy = wpd(mDir, "Memo.wpd.html", "memo");
		File assets = new File(mDir, "lbxassets-Memo");
		assets.mkdir();
		wpd(assets, "image0.svg", "svg");
		assetDirs(activity).edit().putString(memo.getAbsolutePath(), "lbxassets-Memo").commit();
		resume();

		// Row 2 is Memo.wpd, after the Old folder and the manual. The negative button cancels and
		// keeps the file.
		longPress(activity, 2, DELETE);
		press(BUTTON_NEGATIVE);
		assertTrue(memo.exists());

		longPress(activity, 2, DELETE);
		press(BUTTON_POSITIVE);
		// A confirmed delete also removes the .html copy and the asset folder with its image.
		assertFalse(memo.exists() || copy.exists() || assets.exists());
		assertFalse(assetDirs(activity).contains(memo.getAbsolutePath()));

		longPress(activity, 0, DELETE);
		// For a folder, the confirmation says so, and confirming removes the folder with what it
		// holds.
		assertTrue(message().contains("is a folder"));
		press(BUTTON_POSITIVE);
		assertFalse(folder.exists());
		assertEquals(Arrays.asList("User Manual.wpd"), labels(activity));
	}

	@Test
	public void helpOpensEachDocumentFromBothScreensAndAMissingOneGivesTheErrorDialog()
			throws Exception
	{
		WPVIndexActivity index = start();
		String[] titles = { "User Manual", "License Terms", "GNU Lesser General Public License" };
		// Each help item must open its document both from the index and from a document screen,
		// and the page must start its heading with that title.
		for(int item = 0; item < 3; item++)
		{
			shadowOf(index).clickMenuItem(R.id.help);
			tapItem(item);
			WPVDocumentActivity help = (WPVDocumentActivity) next(index);
			assertTrue(page(help).contains("<h1>" + titles[item]));

			shadowOf(help).clickMenuItem(R.id.help);
			tapItem(item);
			assertTrue(page((WPVDocumentActivity) next(help)).contains("<h1>" + titles[item]));
		}

		// With the LGPL copy gone, help item 2 gives the error dialog and starts no activity.
		new File(mDir, "LGPL.wpd.html").delete();
		shadowOf(index).clickMenuItem(R.id.help);
		tapItem(2);
		assertEquals("There was an error displaying the document.", message());
		assertNull(shadowOf(index).getNextStartedActivity());
	}
}
