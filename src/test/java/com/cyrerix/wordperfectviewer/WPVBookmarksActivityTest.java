/*
 * Drives the bookmarks screen end to end under Robolectric. A converted document is opened, its
 * page is drawn 2000 pixels tall and scrolled halfway, and bookmarks are added through the
 * screen's input and add button. The test then reads the list from the row labels, opens a
 * bookmark to get the position back, and deletes rows in edit mode. Each helper call builds a
 * fresh bookmarks activity from the same intent, so what a later instance lists can only come from
 * what earlier instances stored.
 */
package com.cyrerix.wordperfectviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WPVBookmarksActivityTest extends WPVTestCase
{
	private static WPVBookmarksActivity bookmarks(Intent intent)
	{
		// setup() takes the activity through create, start and resume, so its views exist and are
		// filled when it is returned.
		return Robolectric.buildActivity(WPVBookmarksActivity.class, intent).setup().get();
	}

	private static void add(Intent intent, String title)
	{
		WPVBookmarksActivity activity = bookmarks(intent);
		((EditText) activity.findViewById(R.id.bookmarks_input)).setText(title);
		activity.findViewById(R.id.bookmarks_add_button).performClick();
		// Pressing add must close the screen, so each addition needs an instance of its own.
		assertTrue(activity.isFinishing());
	}

	private static View row(Activity activity, int position)
	{
		// Idling the main looper first lets posted list updates lay out, otherwise getChildAt can
		// return a stale or missing row.
		shadowOf(Looper.getMainLooper()).idle();
		return ((ListView) activity.findViewById(R.id.list)).getChildAt(position);
	}

	private static List<String> titles(Activity activity)
	{
		List<String> titles = new ArrayList<String>();
		// The loop stops at the first null row, so only rows that are laid out are counted.
		for(int i = 0; row(activity, i) != null; i++)
			titles.add(((TextView) row(activity, i).findViewById(R.id.label)).getText().toString());
		return titles;
	}

	@Test
	public void bookmarksOfTheDocumentAreAddedListedOpenedAndDeleted() throws Exception
	{
		File memo = wpd(mDir, "Memo.wpd", "memo");
		wpd(mDir, "Memo.wpd.html", "memo");
		WPVDocumentActivity document = open(memo, WPVDocumentCache.CONVERTED);
		engine(document.mWv).draw(1f, 2000);
		// The scroll range is the page height less the view height; e.g. with a view 800 high,
		// (2000 - 800) / 2 = 600.
		int half = (2000 - document.mWv.getHeight()) / 2;
		document.mWv.scrollTo(0, half);
		// This bookmark belongs to another file, and the list below must not show it.
		add(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(mDir, "Other.wpd"))), "Elsewhere");

		shadowOf(document).clickMenuItem(R.id.bookmarks);
		Intent intent = shadowOf(document).getNextStartedActivityForResult().intent;
		add(intent, "Chapter 2");
		// An empty title is stored as "New bookmark", as the next assertion expects.
		add(intent, "");
		WPVBookmarksActivity activity = bookmarks(intent);
		assertEquals(Arrays.asList("Chapter 2", "New bookmark"), titles(activity));

		row(activity, 0).findViewById(R.id.label).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Scrolling to the top first makes the restored position visible in the assertion.
		document.mWv.scrollTo(0, 0);
		shadowOf(document).receiveResult(intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
		// A delta of 1 allows for rounding between the stored position and the scroll.
		assertEquals(half, document.mWv.getScrollY(), 1);

		activity = bookmarks(intent);
		Button edit = (Button) activity.findViewById(R.id.bookmarks_edit_button);
		edit.performClick();
		assertEquals("Done", edit.getText().toString());
		// Deleting a row must keep edit mode, so the icon stays visible on the next row.
		row(activity, 0).findViewById(R.id.delete_icon).performClick();
		assertEquals(Arrays.asList("New bookmark"), titles(activity));
		assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.delete_icon).getVisibility());
		edit.performClick();
		assertEquals("Edit", edit.getText().toString());
		assertEquals(View.GONE, row(activity, 0).findViewById(R.id.delete_icon).getVisibility());

		edit.performClick();
		row(activity, 0).findViewById(R.id.delete_icon).performClick();
		// Once the last bookmark is gone, the edit button is hidden.
		assertEquals(View.GONE, edit.getVisibility());
	}
}
