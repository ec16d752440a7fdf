/*
 * Runs a shop website inside five WebViews, one per bottom tab, and keeps the tab bar, the visible
 * WebView and mCurPage in step through ShowPage. Each WebView's client sends links that match a
 * tab's root page to that tab through CheckNeedCPanel, passes the payment app and chat links to
 * other apps, turns share links into a share chooser, and loads every other link in place. Page
 * start and finish callbacks keep a set of loading views and restart or stop a one-shot timer. The
 * timer shows the progress bar after 2 s, and stopping it flips the ViewFlipper off the splash
 * screen once. The back key walks WebView history until the current tab's root page, then needs a
 * second press within one second to exit.
 */
package com.elvimex.www.jjCaiLan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends ActionBarActivity  {
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always show the toast.
	 */
	private long exitTime = 0;

	private LinearLayout ll_0;
	private LinearLayout ll_1;
	private LinearLayout ll_2;
	private LinearLayout ll_3;
	private LinearLayout ll_4;
	private ImageButton mImgBtn0;
	private ImageButton mImgBtn1;
	private ImageButton mImgBtn2;
	private ImageButton mImgBtn3;
	private ImageButton mImgBtn4;

	/** webView和progesssBar */
	WebView myWebView0 = null;
	WebView myWebView1 = null;
	WebView myWebView2 = null;
	WebView myWebView3 = null;
	WebView myWebView4 = null;
	ProgressBar progressBar = null;

	/** 显示进度的定时器 */
	Timer timerShowProcess = null;
	/**
	 * Timer and task are both set back to null after cancelling, so StartTimerProcess can tell
	 * that a fresh pair is needed.
	 */
	TimerTask taskShowProcess = null;
	/** 正在加载的WebView，全部加载完才停止定时器 */
	Set<WebView> loadingViews = new HashSet<WebView>();

	private TextView mBtnText0;
	private TextView mBtnText1;
	private TextView mBtnText2;
	private TextView mBtnText3;
	private TextView mBtnText4;
	/**
	 * Tabs 4 and 1 load their root page only on first display or on a forced reload, so they keep
	 * their browsing state when the user switches tabs.
	 */
	private boolean mBMeOpend;
	private boolean mBCartOpend;
	private boolean mBTypeOpend;
	private String mBtnTextColor = "#686767";
	/**
	 * Text colours for an unselected tab and the selected tab, parsed with Color.parseColor on
	 * each use.
	 */
	private String mBtnTextColorForcus = "#FF2A9E50";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item ends the activity and kills the process; the update item starts an
		// update check with true and still falls through to the superclass.
		if (id == R.id.action_settings) {
			finish();
			System.exit(0);
			return true;
		} else if (id == R.id.action_update) {
			UpdateManager updateManager = new UpdateManager(MainActivity.this);
			// 检查软件更新
			updateManager.checkUpdate(true);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true only when it stepped the current tab's WebView back one page. It refuses at the
	 * tab's root page, so back from a root page reaches the exit logic. Tab 0 tests exact URLs,
	 * and the other tabs test substrings.
	 */
	private boolean CheckCanGoBack() {
		if (mCurPage == 0) {
			if (myWebView0.canGoBack()) {
				if (!myWebView0.getUrl().equals(
						"http://www.shop.example/index.php/wap/")
						&& !myWebView0.getUrl().equals(
								"http://www.shop.example")
						&& !myWebView0.getUrl().equals(
								"http://www.shop.example/wap/")
						&& !myWebView0.getUrl().equals("http://shop.example")
						&& !myWebView0.getUrl().equals(
								"http://shop.example/wap/")
						&& !myWebView0.getUrl().equals(
								"http://www.shop.example/wap/index.html")) {
					myWebView0.goBack();
					return true;
				}
			}
		} else if (mCurPage == 1) {
			if (myWebView1.canGoBack()) {
				if (!myWebView1.getUrl().contains("/wap/gallery-cat.html")) {
					myWebView1.goBack();
					return true;
				}
			}
		}

		else if (mCurPage == 2) {
			if (myWebView2.canGoBack()) {
				if (!myWebView2.getUrl().contains("/wap/cart.html")) {
					myWebView2.goBack();
					return true;
				}
			}
		} else if (mCurPage == 3) {
			if (myWebView3.canGoBack()) {
				if (!myWebView3.getUrl().contains("/wap/member-orders.html")
						&& !myWebView3.getUrl().contains("/wap/passport.html")) {
					myWebView3.goBack();
					return true;
				}
			}
		} else if (mCurPage == 4) {
			if (myWebView4.canGoBack()) {
				if (!myWebView4.getUrl().contains("/wap/member.html")
						&& !myWebView4.getUrl().contains("/wap/passport.html")) {
					myWebView4.goBack();
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// History navigation is tried first; when it consumes the key, no exit prompt appears.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (CheckCanGoBack()) {
				return true;
			} else {

				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// Two presses within 1000 ms exit. Example: a press at t=5000 shows the toast
					// and sets exitTime=5000; a press at 5600 gives 600, so the app exits; a press
					// at 6200 instead gives 1200 and shows the toast again.
					if ((System.currentTimeMillis() - exitTime) > 1000) {
						Toast.makeText(getApplicationContext(), "再按一次返回键退出",
								Toast.LENGTH_SHORT).show();
						exitTime = System.currentTimeMillis();
					} else {
						finish();
						System.exit(0);
					}
					return true;
				}
			}

		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Set the first time CloseSplash_screen runs.
	 */
	boolean m_bIsInited = false;

	private void CloseSplash_screen() {
		// Guard so the flipper switch is posted once, although later page finishes call this too.
		if (!m_bIsInited) {
			m_bIsInited = true;
			// The flipper is looked up here, before the handler's message 1 uses it to show child
			// 1, the main layout.
			allFlipper = (ViewFlipper) findViewById(R.id.allFlipper);
			handler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Puts every tab icon and label back to its unselected look before ShowPage highlights one.
	 */
	private void resetImg(){
		mImgBtn0.setImageResource(R.drawable.tab_0_normal);
		mImgBtn1.setImageResource(R.drawable.tab_1_normal);
		mImgBtn2.setImageResource(R.drawable.tab_2_normal);
		mImgBtn4.setImageResource(R.drawable.tab_4_normal);
		mImgBtn3.setImageResource(R.drawable.tab_3_normal);
		
		mBtnText0.setTextColor(Color.parseColor(mBtnTextColor));
		mBtnText1.setTextColor(Color.parseColor(mBtnTextColor));
		mBtnText2.setTextColor(Color.parseColor(mBtnTextColor));
		mBtnText3.setTextColor(Color.parseColor(mBtnTextColor));
		mBtnText4.setTextColor(Color.parseColor(mBtnTextColor));
		
	}

	/**
	 * Wires each tab to ShowPage without a forced reload, then highlights tab 0's label because
	 * mCurPage starts at 0.
	 */
	private void InitBtns() {
		ll_0 = (LinearLayout) findViewById(R.id.id_tab_0);
		ll_1 = (LinearLayout) findViewById(R.id.id_tab_1);
		ll_2 = (LinearLayout) findViewById(R.id.id_tab_2);
		ll_4 = (LinearLayout) findViewById(R.id.id_tab_4);
		ll_3 = (LinearLayout) findViewById(R.id.id_tab_3);

		ll_0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShowPage(0,false);
			}
		});
		ll_1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShowPage(1,false);
			}
		});
		ll_2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShowPage(2,false);
			}
		});
		ll_4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShowPage(4,false);
			}
		});
		ll_3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShowPage(3,false);
			}
		});
		
		mImgBtn0 = (ImageButton) findViewById(R.id.id_tab_btn0);
		mImgBtn1 = (ImageButton) findViewById(R.id.id_tab_btn1);
		mImgBtn2 = (ImageButton) findViewById(R.id.id_tab_btn2);
		mImgBtn4 = (ImageButton) findViewById(R.id.id_tab_btn4);
		mImgBtn3 = (ImageButton) findViewById(R.id.id_tab_btn3);

		mBtnText0 = (TextView) findViewById(R.id.id_btnText0);
		mBtnText1 = (TextView) findViewById(R.id.id_btnText1);
		mBtnText2 = (TextView) findViewById(R.id.id_btnText2);
		mBtnText4 = (TextView) findViewById(R.id.id_btnText4);
		mBtnText3 = (TextView) findViewById(R.id.id_btnText3);
		mBtnText0.setTextColor(Color.parseColor(mBtnTextColorForcus));

	}
	
	/**
	 * Hides all five WebViews so that ShowPage can make exactly one visible.
	 */
	private void resetView(){
		myWebView0.setVisibility(View.GONE);
		myWebView1.setVisibility(View.GONE);
		myWebView2.setVisibility(View.GONE);
		myWebView3.setVisibility(View.GONE);
		myWebView4.setVisibility(View.GONE);
	}
	
	/**
	 * Tapping the current tab reloads that tab's root page and returns, leaving icons unchanged.
	 * Otherwise all tabs are reset and the chosen one is shown. Tabs 2 and 3 reload on every
	 * switch, tabs 1 and 4 only on first display or when bReload is true, and tab 0 never loads
	 * here, so it keeps its current page.
	 */
	private void ShowPage(int iPage,boolean bReload) {
		if(mCurPage == iPage){
			if(iPage == 0)
				myWebView0.loadUrl("http://www.shop.example/wap/index.html");
			else if (iPage == 1)
				myWebView1.loadUrl("http://www.shop.example/wap/gallery-cat.html");
			else if (iPage == 2)
				myWebView2.loadUrl("http://www.shop.example/wap/cart.html");
			else if (iPage == 3)
				myWebView3.loadUrl("http://www.shop.example/wap/member-orders.html");
			else if (iPage == 4)
				myWebView4.loadUrl("http://www.shop.example/wap/member.html");
			
			return;
		}
		resetImg();
		resetView();
		switch (iPage) {
		case 0:
			myWebView0.setVisibility(View.VISIBLE);
			mImgBtn0.setImageResource(R.drawable.tab_firstpage_pressed);
			mBtnText0.setTextColor(Color.parseColor(mBtnTextColorForcus));
			break;
		case 1:
			myWebView1.setVisibility(View.VISIBLE);
			mImgBtn1.setImageResource(R.drawable.tab_type_pressed);
			mBtnText1.setTextColor(Color.parseColor(mBtnTextColorForcus));
			if (!mBTypeOpend || bReload) {
				myWebView1.loadUrl("http://www.shop.example/wap/gallery-cat.html");
				mBTypeOpend = true;
			}
			break;
		case 2:
			myWebView2.setVisibility(View.VISIBLE);
			mImgBtn2.setImageResource(R.drawable.tab_cart_pressed);
			mBtnText2.setTextColor(Color.parseColor(mBtnTextColorForcus));
			myWebView2.loadUrl("http://www.shop.example/wap/cart.html");
			break;
		case 3:
			myWebView3.setVisibility(View.VISIBLE);
			mImgBtn3.setImageResource(R.drawable.tab_3_pressed);
			mBtnText3.setTextColor(Color.parseColor(mBtnTextColorForcus));
			myWebView3.loadUrl("http://www.shop.example/wap/member-orders.html");
		break;
		case 4:
			myWebView4.setVisibility(View.VISIBLE);
			mImgBtn4.setImageResource(R.drawable.tab_me_pressed);
			mBtnText4.setTextColor(Color.parseColor(mBtnTextColorForcus));
			if (!mBMeOpend || bReload) {
				myWebView4.loadUrl("http://www.shop.example/wap/member.html");
				mBMeOpend = true;
			}
		break;
		}
		// Updated last; CheckCanGoBack, CheckNeedCPanel and the same-tab test above all read it.
		mCurPage = iPage;
	}

	private ViewFlipper allFlipper;
	/**
	 * Starts at 0, matching the tab 0 label highlight and the first load into myWebView0.
	 */
	private int mCurPage = 0;

	/**
	 * The handler is made on the thread that builds the activity, so the timer thread can send
	 * message 2 to change the progress bar on that thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				allFlipper.setDisplayedChild(1);
				break;
			case 2:
				progressBar.setVisibility( View.VISIBLE);//显示进度条
				break;
			}
		}
	};
	WXPayUtils  wxPayUtils;

	/**
	 * Finds the progress bar and all WebViews before the first loadUrl, because the page callbacks
	 * use them.
	 */
	private void Init() {
		mBMeOpend = false;
		mBCartOpend = false;
		mBTypeOpend = false;
		InitBtns();
		// The startup update check passes false, while the menu item passes true.
		UpdateManager updateManager = new UpdateManager(MainActivity.this);
		// 检查软件更新
		updateManager.checkUpdate(false);
		// 显示进度的progressBar
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// 取得WebView
		myWebView0 = (WebView) findViewById(R.id.webView);
		myWebView1 = (WebView) findViewById(R.id.webViewType);
		myWebView2 = (WebView) findViewById(R.id.webViewCart);
		myWebView3 = (WebView) findViewById(R.id.webView3);
		myWebView4 = (WebView) findViewById(R.id.webViewMe);
		
		SetWebViewProp(myWebView0);
		SetWebViewProp(myWebView1);
		SetWebViewProp(myWebView2);
		SetWebViewProp(myWebView3);
		SetWebViewProp(myWebView4);

		myWebView0.loadUrl("http://www.shop.example/wap/index.html");
		 
	}
	
	/**
	 * Maps a URL to a tab index, or -1 if it is not a tab root page. Example:
	 * ".../wap/cart.html?id=3" seen on tab 0 gives index 2, so ShowPage(2,true) loads the plain
	 * cart page into myWebView2 and true cancels the original navigation. On the current tab it
	 * returns false, and the URL loads in place.
	 */
	private boolean CheckNeedCPanel(String url){
		int iPage = -1;
		if(url.contains("http://www.shop.example/wap/index.html") || url.equals("http://www.shop.example/wap/"))
			iPage = 0;
		else if(url.contains("http://www.shop.example/wap/gallery-cat.html"))
			iPage = 1;
		else if(url.contains("http://www.shop.example/wap/cart.html"))
			iPage = 2;
		else if(url.contains("http://www.shop.example/wap/member-orders.html"))
			iPage = 3;
		else if(url.contains("http://www.shop.example/wap/member.html"))
			iPage = 4;
		if(iPage == -1)
			return false;
		
		if(mCurPage == iPage){
			return false;
		}
		else{
			ShowPage(iPage,true);
			return true;
		}
	}

	/**
	 * Appends the marker straight onto the existing user agent with no separator, enables
	 * JavaScript and installs the shared client.
	 */
	private void SetWebViewProp(WebView view) {
		String userAgent = view.getSettings().getUserAgentString();

		view.getSettings().setUserAgentString(userAgent + "jjclBrowser");
		
		view.getSettings().setJavaScriptEnabled(true);
		view.setWebChromeClient(new WebChromeClient());
		
		view.setWebViewClient(new WebViewClient() {
		
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Payment-app links are always consumed so the WebView never loads the custom
				// scheme; they open externally only when some activity can handle them.
				if(url.contains("alipays://platformapi")) {
						if (checkAliPayInstalled(getBaseContext())) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							 startActivity(intent);    
						}
					
					return true;
				}
				// Tab routing is tested before the chat and share cases, so a tab root URL is
				// never treated as either.
				if(CheckNeedCPanel(url))
					return true;
				if(url.contains("http://wpa.qq.com/"))
				{
					Intent intent = new Intent();        
			        intent.setAction(Intent.ACTION_VIEW);    
			        intent.setData(android.net.Uri.parse(url));    
			        startActivity(intent);
					return true;
				}
				
				if(url.contains("shareurl="))
				{
					int i = url.indexOf("shareurl=");
					url = url.substring(i+9);
					shareMsg("分享", "鲜蔬商城", "我在用鲜蔬商城买菜，你也来试试吧:"+url,null);
					return true;
				}
				// All remaining URLs load in the same WebView, and true stops the default handling
				// from loading them a second time.
				view.loadUrl(url);
				return true;
			}
			
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Each page start restarts the timer, so the progress bar appears only after 2 s
				// with no other start or finish.
				loadingViews.add(view);
				StartTimerProcess(true);
			}
			
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				// A set, so repeated starts of one view count once; only when no view is still
				// loading does the timer stop and the splash close.
				loadingViews.remove(view);
				if (loadingViews.isEmpty())
					StartTimerProcess(false);
			}
			public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
				// The error page load below starts another page load, so this view goes back into
				// loadingViews.
				super.onReceivedError(view, errorCode, description, failingUrl);
				loadingViews.remove(view);
				if (loadingViews.isEmpty())
					StartTimerProcess(false);
				// Replaces the failed page with the bundled error page after stopping the progress
				// timer, unless another view is still loading.
				view.loadUrl("file:///android_asset/html/err.html");
			}
		});
	}

	/**
	 * resolveActivity returns null when no installed activity handles the payment-app URI.
	 */
	public static boolean checkAliPayInstalled(Context context) {

	    Uri uri = Uri.parse("alipays://platformapi/startApp");
	    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    ComponentName componentName = intent.resolveActivity(context.getPackageManager());
	    return componentName != null;
	}
	 /**
	  * A null or empty imgPath sends plain text; an existing file is attached as a stream. The
	  * chooser runs in a new task.
	  */
	 public void shareMsg(String activityTitle, String msgTitle, String msgText,
	            String imgPath) {
	        Intent intent = new Intent(Intent.ACTION_SEND);
	        if (imgPath == null || imgPath.equals("")) {
	            intent.setType("text/plain"); // 纯文本
	        } else {
	            File f = new File(imgPath);
	            if (f.exists() && f.isFile()) {
	                intent.setType("image/jpg");
	                Uri u = Uri.fromFile(f);
	                intent.putExtra(Intent.EXTRA_STREAM, u);
	            }
	        }
	        intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
	        intent.putExtra(Intent.EXTRA_TEXT, msgText);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(Intent.createChooser(intent, activityTitle));
	    }
	
	/**
	 * 初始化定时器
	 * */
	private void InitTimerProcess() {
		// Builds a new Timer and task on each start, because a cancelled Timer cannot schedule
		// again and a TimerTask can be scheduled only once.
		timerShowProcess = new Timer();
		taskShowProcess = new TimerTask() {
			public void run() {
				handler.sendEmptyMessage(2);
			}
		};
	}

	/**
	 * 启动或停止定时器
	 * */
	private void StartTimerProcess(boolean bStart) {
		// Every call first cancels any pending task and timer and hides the bar, so start and stop
		// never leave two timers running.
		if (taskShowProcess != null) {
			taskShowProcess.cancel();
			taskShowProcess = null;
		}
		if (timerShowProcess != null) {
			timerShowProcess.cancel();
			timerShowProcess = null;
		}
		progressBar.setVisibility(View.GONE);// 关闭进度条
		if (bStart) {
			if (timerShowProcess == null)
				InitTimerProcess();
			// 2秒后仍未加载完成则显示WebView进度条
			timerShowProcess.schedule(taskShowProcess, 2000);
		} else {
			// Stopping is the only path that closes the splash, which happens when every loading
			// view has finished or failed.
			CloseSplash_screen();
		}

	}
}
