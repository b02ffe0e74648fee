/*
 * Scans each source file of the app's main package for R.type.name references and checks, through
 * reflection, that the id in the R class equals the id the runtime resources give that name. The
 * count at the end makes sure the scan matched at least one reference.
 */
package com.cyrerix.wordperfectviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WPVResourcesTest extends WPVTestCase
{
	/** The committed R.java is the app's R class: aapt's apk must give each name the code uses its id. */
	@Test
	public void theResourcesHaveTheIdsOfREveryNameTheCodeUses() throws Exception
	{
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		// The lookbehind skips references preceded by a letter, digit or dot, so android.R.id.home
		// is not taken as the app's R.
		Pattern use = Pattern.compile("(?<![\\w.])R\\.(\\w+)\\.(\\w+)");
		int names = 0;
		for(File source : new File("src/main/java/com/cyrerix/wordperfectviewer").listFiles())
		{
			Matcher m = use.matcher(read(source));
			while(m.find())
			{
				// Group 1 names the nested class, e.g. R.id.list gives R$id and the field list.
				int id = Class.forName(R.class.getName() + "$" + m.group(1)).getField(m.group(2)).getInt(null);
				assertEquals(m.group(), id, resources.getIdentifier(m.group(2), m.group(1), "com.cyrerix.wordperfectviewer"));
				names++;
			}
		}
		assertTrue(names > 0);
	}
}
