/*
 * Robolectric tests of MainActivity covering the splash-then-home start, the five tabbed WebViews,
 * link routing, the progress bar, the error page, the back key and the update check. Each test
 * builds the activity with start() and drives it through WebViewClient callbacks, touch events and
 * key events. Between steps, idle() drains the main looper so that posted work runs before
 * anything is asserted. The update tests point http.proxyPort at a local HttpServer, so the app's
 * proxied requests reach it; stopServer moves that port away again after every test.
 */
package com.elvimex.www.jjCaiLan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String WAP = "http://www.shop.example/wap/";
	/**
	 * Index i is tab i's page; Launcher reads this table too.
	 */
	static final int[] PAGES = { R.id.webView, R.id.webViewType, R.id.webViewCart, R.id.webView3, R.id.webViewMe };
	static final byte[] APK = "new version's APK".getBytes();

	MainActivity a;
	HttpServer server;

	@After
	public void stopServer() {
		// Port 9 is set rather than cleared, so a later test's requests do not reach this server's
		// port; updateWithNoServerSaysItFailed relies on them failing.
		System.setProperty("http.proxyPort", "9");
		if (server != null)
			server.stop(0);
	}

	void start() {
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// The splash stays until the home page, loaded as a device's WebView would, finishes.
		assertEquals(0, ((ViewFlipper) a.findViewById(R.id.allFlipper)).getDisplayedChild());
		// Robolectric's WebView fires no callbacks, so the home page's start and finish are played
		// here with the URL last passed to loadUrl.
		client(0).onPageStarted(page(0), loaded(0), null);
		client(0).onPageFinished(page(0), loaded(0));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds, for up to 5 s. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// 100 rounds of 50 ms give the 5 s. A timeout returns silently, leaving the caller's
		// assert to report it.
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	int id(String name, String type) {
		return a.getResources().getIdentifier(name, type, a.getPackageName());
	}

	@SuppressWarnings("unchecked")
	<T extends View> T view(String name) {
		return (T) a.findViewById(id(name, "id"));
	}

	WebView page(int i) {
		return (WebView) a.findViewById(PAGES[i]);
	}

	String loaded(int i) {
		return shadowOf(page(i)).getLastLoadedUrl();
	}

	WebViewClient client(int i) {
		return shadowOf(page(i)).getWebViewClient();
	}

	/** Taps the middle of tab i's icon. */
	void tap(int i) {
		View tab = view("id_tab_" + i), icon = view("id_tab_btn" + i);
		// getLeft and getTop are relative to the icon's parent, so this is the icon's centre in
		// the tab's coordinates only while the icon sits directly in the tab.
		float x = icon.getLeft() + icon.getWidth() / 2f, y = icon.getTop() + icon.getHeight() / 2f;
		// A down and an up at the same point make a click for the tab's own touch handling.
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	void assertShown(int shown, int pressedIcon) {
		for (int i = 0; i < 5; i++) {
			boolean on = i == shown;
			assertEquals(on ? View.VISIBLE : View.GONE, page(i).getVisibility());
			// A colour string without alpha parses as opaque, so #686767 is compared as
			// 0xFF686767.
			assertEquals(Color.parseColor(on ? "#FF2A9E50" : "#686767"),
					this.<TextView>view("id_btnText" + i).getCurrentTextColor());
			// Gives the drawable resource id the icon was loaded from, so pressed and normal icons
			// can be told apart.
			int icon = shadowOf(this.<ImageButton>view("id_tab_btn" + i).getDrawable()).getCreatedFromResId();
			assertEquals(on ? pressedIcon : id("tab_" + i + "_normal", "drawable"), icon);
		}
	}

	@Test
	public void startShowsHomePage() {
		start();
		assertEquals(1, ((ViewFlipper) a.findViewById(R.id.allFlipper)).getDisplayedChild());
		assertEquals(WAP + "index.html", loaded(0));
		for (int i = 0; i < 5; i++) {
			assertTrue(page(i).getSettings().getJavaScriptEnabled());
			assertTrue(page(i).getSettings().getUserAgentString().endsWith("jjclBrowser"));
		}
		assertShown(0, R.drawable.tab_firstpage_pressed);
	}

	@Test
	public void tabsShowTheirPages() {
		start();
		tap(1);
		assertShown(1, R.drawable.tab_type_pressed);
		assertEquals(WAP + "gallery-cat.html", loaded(1));
		page(1).loadUrl(WAP + "product-1.html");
		// Page 2 navigates while it is still hidden.
		page(2).loadUrl(WAP + "product-2.html");
		// Showing a tab for the first time loads its start page, replacing product-2.html.
		tap(2);
		assertShown(2, R.drawable.tab_cart_pressed);
		assertEquals(WAP + "cart.html", loaded(2));
		// Returning to an already visited tab keeps whatever page it was on.
		tap(1);
		assertEquals(WAP + "product-1.html", loaded(1));
		// Tapping the tab that is already shown reloads its start page.
		tap(1);
		assertEquals(WAP + "gallery-cat.html", loaded(1));
		tap(3);
		assertShown(3, R.drawable.tab_3_pressed);
		assertEquals(WAP + "member-orders.html", loaded(3));
		tap(4);
		assertShown(4, R.drawable.tab_me_pressed);
		assertEquals(WAP + "member.html", loaded(4));
		tap(0);
		assertShown(0, R.drawable.tab_firstpage_pressed);
	}

	@Test
	public void linksAreRouted() {
		start();
		// A cart link in any page switches to the cart tab and loads cart.html without the query.
		// True means the WebView does not load the link itself.
		assertTrue(client(0).shouldOverrideUrlLoading(page(0), WAP + "cart.html?from=home"));
		assertShown(2, R.drawable.tab_cart_pressed);
		assertEquals(WAP + "cart.html", loaded(2));

		String pay = "alipays://platformapi/startApp?appId=1";
		assertTrue(client(2).shouldOverrideUrlLoading(page(2), pay));
		// With nothing registered for the scheme, the pay link is still consumed but no activity
		// starts.
		assertNull(shadowOf(a).getNextStartedActivity());
		ResolveInfo alipay = new ResolveInfo();
		alipay.activityInfo = new ActivityInfo();
		alipay.activityInfo.packageName = alipay.activityInfo.name = "com.alipay.Pay";
		// Once the scheme resolves, the pay link opens as ACTION_VIEW, and the second link does so
		// as well.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), alipay);
		for (String url : new String[] { pay, "http://wpa.qq.com/msgrd?uin=1" }) {
			assertTrue(client(2).shouldOverrideUrlLoading(page(2), url));
			Intent view = shadowOf(a).getNextStartedActivity();
			// Action and data are joined to check both in one assert.
			assertEquals(Intent.ACTION_VIEW + url, view.getAction() + view.getDataString());
		}

		assertTrue(client(2).shouldOverrideUrlLoading(page(2), WAP + "share.html?shareurl=" + WAP + "p.html"));
		// The started activity is a chooser; the send intent it offers is carried in EXTRA_INTENT.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(":" + WAP + "p.html"));

		// Other site links load in the current page and leave the tab unchanged.
		assertTrue(client(2).shouldOverrideUrlLoading(page(2), WAP + "product-4.html"));
		assertEquals(WAP + "product-4.html", loaded(2));
		assertShown(2, R.drawable.tab_cart_pressed);
	}

	@Test
	public void slowPageShowsProgress() throws InterruptedException {
		start();
		View bar = a.findViewById(R.id.progressBar);
		client(0).onPageStarted(page(0), WAP + "product-1.html", null);
		client(1).onPageStarted(page(1), WAP + "gallery-cat.html", null);
		idle();
		// The bar does not appear at once; waitFor lets its delay pass.
		assertEquals(View.GONE, bar.getVisibility());
		waitFor(() -> bar.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, bar.getVisibility());
		client(0).onPageFinished(page(0), WAP + "product-1.html");
		// The bar stays while page 1 is still loading and hides only when the last loading page
		// finishes.
		assertEquals(View.VISIBLE, bar.getVisibility());
		client(1).onPageFinished(page(1), WAP + "gallery-cat.html");
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void loadErrorShowsErrorPage() throws Exception {
		start();
		client(0).onReceivedError(page(0), WebViewClient.ERROR_HOST_LOOKUP, "no host", WAP + "index.html");
		assertEquals("file:///android_asset/html/err.html", loaded(0));
		// The error page must exist as a non-empty asset.
		assertTrue(a.getAssets().open("html/err.html").read() > 0);
	}

	@Test
	public void backKeyGoesBackThenWarns() {
		start();
		// canGoBack stays true, so the second back press below is decided by the home page's URL,
		// not by history.
		shadowOf(page(0)).setCanGoBack(true);
		page(0).loadUrl(WAP + "product-1.html");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(page(0)).getGoBackInvocations());
		assertNull(ShadowToast.getTextOfLatestToast());
		page(0).loadUrl(WAP + "index.html");
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(page(0)).getGoBackInvocations());
		assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
		// The warning toast is shown and the activity is not finished on this press.
		assertFalse(a.isFinishing());
	}

	/** Serves a version file naming versionCode code, and the APK, through the app's proxy. */
	void serve(int code) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app/", ex -> {
			// Paths ending in .xml get the version file; every other path gets the APK, including
			// the url the file names, which also goes through the proxy.
			byte[] body = ex.getRequestURI().getPath().endsWith(".xml")
					? ("<update><versionCode>" + code + "</versionCode><versionName>2.0</versionName>"
							+ "<url>http://www.shop.example/app/new.apk</url></update>").getBytes()
					: APK;
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	/** Picks 检查更新 from the activity's options menu, then waits for what it shows. */
	void checkFromMenu() throws InterruptedException {
		// The PopupMenu only supplies an empty Menu for the activity to fill.
		Menu menu = new PopupMenu(a, page(0)).getMenu();
		assertTrue(a.onCreateOptionsMenu(menu));
		assertEquals("退出", menu.findItem(R.id.action_settings).getTitle().toString());
		a.onOptionsItemSelected(menu.findItem(R.id.action_update));
		waitFor(() -> ShadowToast.shownToastCount() > 0 || ShadowAlertDialog.getLatestAlertDialog() != null);
		// The extra wait and idle let a late second toast or dialog be counted too.
		Thread.sleep(300);
		idle();
	}

	/** The start's check showed nothing; the menu's showed this toast alone. */
	void assertOnlyToastAfterMenuCheck(String text) throws InterruptedException {
		checkFromMenu();
		// A count of exactly 1 also proves the automatic check at start showed nothing.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void updateWithNoServerSaysItFailed() throws InterruptedException {
		start();
		assertOnlyToastAfterMenuCheck("检查更新失败，请稍后再试");
	}

	@Test
	public void updateToSameVersionIsAlreadyNewest() throws Exception {
		// The server is up before start, so the automatic check sees code 1. That is not above the
		// installed code, as the expected toast shows, so the check stays silent.
		serve(1);
		start();
		assertOnlyToastAfterMenuCheck("已是最新版本");
	}

	@Test
	public void updateToNewerVersionDownloadsAndInstalls() throws Exception {
		// start comes first, so the automatic check reaches no server and fails silently; only the
		// menu's check sees code 2.
		start();
		serve(2);
		checkFromMenu();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("2.0"));
		// The positive button starts the download; the test then waits for the install intent.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		waitFor(() -> (install[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The installed file's bytes must equal what the server sent.
		assertArrayEquals(APK, Files.readAllBytes(Paths.get(install[0].getData().getPath())));
	}
}
