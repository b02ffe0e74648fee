package com.cyrerix.wordperfectviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.HiddenApi;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The one Robolectric configuration of all tests, and what they share. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WPVTestCase.Engine.class)
public abstract class WPVTestCase
{
	protected File mDir;
	/** Runs the conversions, on a thread of its own, when a test lets them. */
	private static PausedExecutorService sConversions;

	@Before
	public void setUpCache()
	{
		sConversions = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(sConversions);
		ReflectionHelpers.setStaticField(WPVDocumentCache.class, "instance", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mDir = WPVDocumentCache.getCache(RuntimeEnvironment.getApplication()).getDocumentDirectory();
	}

	/** A WordPerfect 5.1 document: the header, then each paragraph ended by 0A. */
	protected static File wpd(File dir, String name, String... paragraphs) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0xFF, 'W', 'P', 'C', 0x10, 0, 0, 0, 1, 0x0A, 0, 1, 0, 0, 0, 0 });
		for(String paragraph : paragraphs)
		{
			out.write(paragraph.getBytes(StandardCharsets.US_ASCII));
			out.write(0x0A);
		}
		while(out.size() < 26)
			out.write(0);
		File file = new File(dir, name);
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	protected static String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Opens a document as the listing does. */
	protected static ActivityController<WPVDocumentActivity> controller(File file, String kind)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
		intent.putExtra(WPVDocumentActivity.CONVERTED_KEY, kind);
		return Robolectric.buildActivity(WPVDocumentActivity.class, intent).setup();
	}

	protected static WPVDocumentActivity open(File file, String kind)
	{
		return controller(file, kind).get();
	}

	/** Lets the conversions that were started run to their end. */
	protected static void finishConversion()
	{
		sConversions.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page that the document's WebView was given. */
	protected static String page(WPVDocumentActivity activity)
	{
		return shadowOf(activity.mWv).getLastLoadDataWithBaseURL().data;
	}

	protected static AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String message()
	{
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Taps an item of the latest dialog's list. */
	protected static void tapItem(int position)
	{
		dialog().getListView().performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a button of the latest dialog. */
	protected static void press(int button)
	{
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the latest dialog's text field and taps a button. */
	protected static void type(String text, int button)
	{
		((EditText) shadowOf(dialog()).getView()).setText(text);
		press(button);
	}

	/** Starts the activity that the given one asked for, as the host does. */
	protected static Activity next(Activity activity) throws ClassNotFoundException
	{
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}

	protected static Engine engine(WebView view)
	{
		return (Engine) Shadow.extract(view);
	}

	/**
	 * The host's WebView, Robolectric's, whose web engine also records the calls it gets, answers
	 * the page's scale and height, and hands on the picture listener, so that a test can draw the
	 * page. Where mFindDialog is false, the host has no find dialog.
	 */
	@Implements(WebView.class)
	public static class Engine extends ShadowWebView implements InvocationHandler
	{
		@RealObject
		private WebView mView;
		private Object mHost;
		public final List<String> mCalls = new ArrayList<String>();
		public float mScale;
		public int mContentHeight;
		public boolean mFindDialog = true;
		public WebView.PictureListener mPictureListener;

		@Override
		@HiddenApi
		@Implementation
		public void ensureProviderCreated()
		{
			super.ensureProviderCreated();
			mHost = ReflectionHelpers.getField(mView, "mProvider");
			ReflectionHelpers.setField(mView, "mProvider", Proxy.newProxyInstance(
					getClass().getClassLoader(), new Class<?>[] { WebViewProvider.class }, this));
		}

		@Implementation
		protected void emulateShiftHeld()
		{
			mCalls.add("emulateShiftHeld");
		}

		/** Draws the page as the engine would, with this scale and height. */
		public void draw(float scale, int contentHeight)
		{
			mScale = scale;
			mContentHeight = contentHeight;
			mPictureListener.onNewPicture(mView, null);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			mCalls.add(method.getName() + (args == null ? "" : Arrays.asList(args)));
			switch(method.getName())
			{
			case "getScale":
				return mScale;
			case "getContentHeight":
				return mContentHeight;
			case "setPictureListener":
				mPictureListener = (WebView.PictureListener) args[0];
				return null;
			case "showFindDialog":
				if(!mFindDialog)
					throw new UnsupportedOperationException();
			}
			return method.invoke(mHost, args);
		}
	}
}
