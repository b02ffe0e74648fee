package com.cyrerix.wordperfectviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, not a test: it does the host's part, as Android would, under Robolectric. With no
 * file it starts the manifest's launcher activity; given a .wpd file (-Dfile=... to Maven, start.file here), it sends the
 * VIEW intent with its file: URI that another app sends. It runs the app until it is idle, then
 * writes target/start/screen.png and, when the screen holds a WebView, the page that it was given
 * as target/start/screen.html (Robolectric's WebView draws nothing).
 */
@RunWith(RobolectricTestRunner.class)
public class WPVStart
{
	public static void main(String[] args)
	{
		Result result = new JUnitCore().run(Request.method(WPVStart.class, "start"));
		for(Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		// The device has its external storage, where the app keeps its documents
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		String file = System.getProperty("start.file", "");
		Intent intent = file.isEmpty()
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
		intent.setPackage(context.getPackageName());
		ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
		intent.setClassName(info.packageName, info.name);
		Activity activity = Robolectric.buildActivity(
				Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();

		// A conversion runs on AsyncTask's serial executor: what is queued behind it runs after it
		CountDownLatch converted = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(converted::countDown);
		converted.await();
		// The splash fades out in 2.5 seconds
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		File dir = new File("target/start");
		dir.mkdirs();
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		// A dialog is a window of its own, drawn over the middle of the screen
		Dialog dialog = ShadowDialog.getLatestDialog();
		if(dialog != null && dialog.isShowing())
		{
			View window = dialog.getWindow().getDecorView();
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		File png = new File(dir, "screen.png");
		try(FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Title: " + activity.getActionBar().getTitle());
		System.out.println("Screen: " + png.getAbsolutePath());

		WebView web = findWebView(screen);
		ShadowWebView.LoadDataWithBaseURL page = web == null ? null : shadowOf(web).getLastLoadDataWithBaseURL();
		if(page != null)
		{
			File html = new File(dir, "screen.html");
			try(FileWriter out = new FileWriter(html))
			{
				out.write(page.data);
			}
			System.out.println("Page: " + html.getAbsolutePath());
		}
	}

	private static WebView findWebView(View view)
	{
		if(view instanceof WebView)
			return (WebView) view;
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			WebView web = findWebView(((ViewGroup) view).getChildAt(i));
			if(web != null)
				return web;
		}
		return null;
	}
}
