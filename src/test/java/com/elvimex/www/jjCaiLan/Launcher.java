/*
 * Drives the app once under Robolectric and reports its state as text and as an image. It asserts
 * nothing, so it fails only if something throws, such as a missing view or an unwritable output
 * file.
 */
package com.elvimex.www.jjCaiLan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, not a test: does the Android launcher's part under Robolectric. It starts the
 * manifest's launcher activity, runs its main looper for 3 s, prints what the screen shows and
 * writes the window to target/screen.png. Run by name: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class is found by name from the manifest's launch intent, so this keeps working if
		// the launcher activity changes. setup() takes it through create, start and resume.
		Activity a = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		// Robolectric's WebViews fetch nothing: end the home page's load as a device's WebView would.
		WebView home = (WebView) a.findViewById(R.id.webView);
		shadowOf(home).getWebViewClient().onPageFinished(home, shadowOf(home).getLastLoadedUrl());
		// Each round sleeps, then runs whatever background threads have posted to the main looper
		// by then, such as results of the start's update check.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Child 0 is the splash; MainActivityTest expects 1 once the home page has finished.
		System.out.println(a.getTitle() + ", flipper child " + ((ViewFlipper) a.findViewById(R.id.allFlipper)).getDisplayedChild());
		for (int i = 0; i < 5; i++) {
			WebView page = (WebView) a.findViewById(MainActivityTest.PAGES[i]);
			TextView label = (TextView) a.findViewById(a.getResources().getIdentifier("id_btnText" + i, "id", a.getPackageName()));
			// Masking drops the alpha byte, so 0xFF2A9E50 prints as #2A9E50. Only the visible
			// page's URL is printed.
			System.out.printf("tab %s #%06X%s%n", label.getText(), label.getCurrentTextColor() & 0xFFFFFF,
					page.getVisibility() == View.VISIBLE ? " shown: " + shadowOf(page).getLastLoadedUrl() : "");
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may already have been dismissed, hence the isShowing check.
		if (dialog != null && dialog.isShowing())
			System.out.println("dialog " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

		View window = a.getWindow().getDecorView();
		// NATIVE graphics mode makes draw render real pixels into this bitmap.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// The path is relative to the working directory, so target must already exist there.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
