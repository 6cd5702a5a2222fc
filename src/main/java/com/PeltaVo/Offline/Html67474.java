/*
 * Hosts one WebView screen that keeps browsing inside the app and sends special links out to other
 * apps. On launch it loads one of three things: an asset page named in the launching intent, a
 * saved state, or a configured start URL. onCreate attaches a PageWebViewClient, which routes
 * navigation and tracks page loading, and a LocationChromeClient, which handles storage quota and
 * geolocation prompts. The shared pageLoading flag and refreshItem let the load callbacks and menu
 * creation agree on the refresh item's loading view, whichever of them happens first. A
 * geolocation request waits in geoCallback and geoOrigin until the rationale dialog or
 * onRequestPermissionsResult answers it.
 */
package com.PeltaVo.Offline;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html67474 extends AndromoActivity {
  /**
   * Static, so every instance shares it; checkMode asks it whether this screen matches the "none"
   * mode.
   */
  private static AndromoActivity.ModeChecker modeChecker = new AndromoActivity.ModeChecker();
  WebView webView;
  /**
   * Set only in onCreateOptionsMenu, so it stays null until the menu has been built, and every use
   * checks it first.
   */
  MenuItem refreshItem; // may be null
  int placeholderInt = -1;
  private int unusedIndex = -1;
  private boolean openLinksExternally = false; // if true, non-asset links are opened outside the WebView
  private boolean pageLoading = false; // true if currently page is being loaded
  /**
   * Read once in onCreate and again by the chrome client at prompt time; while false, every site's
   * location request is refused without asking the user.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag drives five zoom settings together in onCreate, while the on-screen zoom buttons stay
   * hidden either way.
   */
  private boolean zoomEnabled = true;
  /**
   * These two hold a pending site location request while the platform asks the user for the
   * permission, and they are cleared once the answer is passed back.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  @Override
  public final String[] getActivityClasses() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() {
    return this.getString(R.string.Html67474_activity_title);
  }

  @Override
  protected final boolean checkMode() {
    return modeChecker.matches(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    /* Set the user interface layout for this Activity */
    this.setContentView(R.layout.webview_main);
  }

  /**
   * Switches the refresh menu item to its loading state.
   */
  protected final void showStopIcon() {
    // The loading state is shown by expanding the item's action view, and onPageFinished collapses
    // it again.
    if (this.refreshItem != null)
      MenuItemCompat.expandActionView(this.refreshItem);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    this.setActivityTitle(R.string.Html67474_activity_title);

    // The sync manager must be created here, before onResume, onPause and onPageFinished call
    // getInstance on it.
    CookieSyncManager.createInstance(this);

    /*
     * Locate the Web view in res/layout/webview_main.xml
     */
    this.webView = this.findViewById(R.id.webView1);

    /*
     * Set a WebChromeClient for the WebView.
     */
    this.webView.setWebChromeClient(new LocationChromeClient());

    // This setting is applied only once, before any page loads.
    if (this.geolocationEnabled)
      this.webView.getSettings().setGeolocationEnabled(true);

    /*
     * Initialize the WebViewClient.
     */
    this.webView.setWebViewClient(new PageWebViewClient());

    /* Enable javascript */
    final WebSettings aSetting = this.webView.getSettings();
    aSetting.setJavaScriptEnabled(true);
    aSetting.setJavaScriptCanOpenWindowsAutomatically(true);
    aSetting.setLightTouchEnabled(true);
    aSetting.setDatabaseEnabled(true);
    // Database files go under this app's own data directory, built from its package name.
    aSetting.setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    aSetting.setDomStorageEnabled(true);

    // Mixed-content mode and third-party cookie acceptance exist only from Lollipop on, so older
    // devices skip both.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      aSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      aSetting.setPluginState(WebSettings.PluginState.ON);
    }

    aSetting.setBuiltInZoomControls(this.zoomEnabled);
    aSetting.setDisplayZoomControls(false);
    aSetting.setSupportZoom(this.zoomEnabled);
    aSetting.setLoadWithOverviewMode(this.zoomEnabled);
    aSetting.setUseWideViewPort(this.zoomEnabled);

    /*
     * Set the DownloadListener for WebView
     */
    this.webView.setDownloadListener(new DownloadListener() {
      @Override
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // The download is offered to any app that can view this URL with its MIME type, and if
        // none can, the URL goes to UrlHandler.openExternally instead of being saved.
        final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(Uri.parse(url), mimeType);
        try {
          Html67474.this.startActivity(viewIntent);
        }

        catch (final ActivityNotFoundException anfe) {
          UrlHandler.openExternally(Html67474.this.webView.getContext(), url);
        }
      }
    });

    /* Open a local HTML page from the assets if one was passed in */
    String html = "";
    final Intent intent = this.getIntent();
    if (intent != null) {
      html = intent.getStringExtra("com.PeltaVo.Offline.NAVIGATION_PAGE");
    }

    // The three sources are checked in order. A page passed in the intent comes first, even after
    // a restart. Saved state is restored only when no page was passed, and the configured start
    // URL is loaded only on a fresh launch. getStringExtra can return null, so the null check is
    // needed.
    if ((html != null) && !html.equals("")) {
      this.webView.loadUrl("file:///android_asset/Html67474" + html);
    }
    else if (savedInstanceState != null) {
      this.webView.restoreState(savedInstanceState);
    }
    else {
      this.webView.loadUrl(this.getString(R.string.Html67474_webview_content));
    }

    // ad insertion
    AdLoader.loadAd(this,
        this.findViewById(R.id.contentAdLayout),
        AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // If a page began loading before the menu existed, the loading state recorded in pageLoading
    // is shown now.
    this.refreshItem = menu.findItem(R.id.refresh);
    if (this.pageLoading)
      this.showStopIcon();
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // Check if the key event was the Back button and if there's history
    boolean returnValue = true;
    // Back first steps through the WebView's history, and only when there is none does the key go
    // to the activity.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
      this.webView.goBack();
    }
    else {
      returnValue = super.onKeyDown(keyCode, event);
    }
    return returnValue;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean returnValue = true;
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.refresh:
        // Refresh simply reloads the current page.
        if (this.webView != null)
          this.webView.reload();
        break;
      default:
        returnValue = super.onOptionsItemSelected(item);
        break;
    }
    return returnValue;
  }

  @Override
  protected void onPause() {
    super.onPause();
    this.invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode,
      final String[] permissions, final int[] grantResults) {
    switch (requestCode) {
      // Code 1 is the request code the chrome client uses for location. The callback is answered
      // with the first grant result, and then both fields are cleared so a later prompt starts
      // fresh. If either field is null there is no break, so control falls into the default branch
      // and the superclass handles the result.
      case 1: {
        if (this.geoCallback != null) {
          if (this.geoOrigin != null) {
            // An empty result array counts as a denial.
            final boolean granted = (grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            this.geoCallback.invoke(this.geoOrigin, granted, false);
            this.geoCallback = null;
            this.geoOrigin = null;
            break;
          }
        }
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    this.invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // Save the state of the WebView
    this.webView.saveState(outState);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  /**
   * Calls a no-argument WebView method by name, ignoring any failure.
   */
  private void invokeWebViewMethod(final String methodName) {
    // The WebView method is looked up by name and called. A null webView makes this do nothing,
    // and any of the three reflection failures is ignored.
    if (this.webView != null) {
      try {
        final Method method = WebView.class.getMethod(methodName);
        method.invoke(this.webView);
      }
      catch (final NoSuchMethodException e) {
      }
      catch (final IllegalAccessException e) {
      }
      catch (final InvocationTargetException e) {
      }
    }
  }

  private final class PageWebViewClient extends WebViewClient {
    /**
     * The last URL this client loaded or handed off to another app, which an about:blank
     * navigation reloads.
     */
    String lastUrl = "";

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView
     * , java.lang.String)
     */
    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
      // Left false, the WebView performs the navigation itself.
      boolean returnValue = false;
      if ((url != null) && !url.equals("")) {
        final Uri nextUrl = Uri.parse(url);
        String scheme = null;
        if (nextUrl != null) {
          scheme = nextUrl.getScheme();
        }

        // UrlHandler gets the first chance, and routing stops here only when it both recognises
        // and handles the URL.
        if (UrlHandler.isHandledUrl(url) && UrlHandler.handleUrl(Html67474.this, url)) {
          return true;
        }
        if (scheme != null) {
          // Phone links open the dialer. If the dialer cannot start, a short toast is shown and
          // the navigation is still consumed, so the current page stays.
          if (scheme.equals("tel")) {
            try {
              final Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
              Html67474.this.startActivity(phoneIntent);
              this.lastUrl = url;
              return true;
            }
            catch (final Exception ae) {
              Toast.makeText(
                          Html67474.this.getApplicationContext(),
                          R.string.dialer_not_available,
                          Toast.LENGTH_SHORT)
                          .show();
              return true;
            }
          }
          // These schemes go to any app that can view them, and if starting one fails, the WebView
          // tries to load the URL itself.
          if (scheme.equals("mailto")
                  || scheme.equals("geo")
                  || scheme.equals("market")) {
            try {
              final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              Html67474.this.startActivity(viewIntent);
              this.lastUrl = url;
              return true;
            }
            catch (final Exception ae) {
              view.loadUrl(url);
              this.lastUrl = url;
              return true;
            }
          }
          // Handled the same way as the mailto, geo and market schemes above.
          if (scheme.equals("vnd.youtube")) {
            try {
              final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              Html67474.this.startActivity(viewIntent);
              this.lastUrl = url;
              return true;
            }
            catch (final Exception ae) {
              view.loadUrl(url);
              this.lastUrl = url;
              return true;
            }
          }
        }
      }

      // check if page is for external consumption first
      if (Html67474.this.openLinksExternally) {
        try {
          if (!URLUtil.isAssetUrl(url)) {
            try {
              UrlHandler.openExternally(view.getContext(), url);
              this.lastUrl = url;
              returnValue = true;
            }
            catch (final ActivityNotFoundException anfe) {
              // no activity can open it, so load it here
              view.loadUrl(url);
              this.lastUrl = url;
              returnValue = true;

            }

          }
          else {
            /*
             * treat as non-external, page to load is a local asset
             */
            view.loadUrl(url);
            this.lastUrl = url;
            returnValue = true;
          }
        }
        catch (final Exception exc) {
          view.loadUrl(url);
          this.lastUrl = url;
          returnValue = true;

        }
      }
      else if (url.equals("file:///android_asset/webkit/")) {
        /*
         * leave the webkit asset directory to the WebView.
         */
      }
      else if (url.equals("about:blank")) {
        /*
         * a blank page reloads the last url.
         */
        view.loadUrl(this.lastUrl);
        returnValue = true;
      }
      else {
        // Every other URL is loaded and recorded explicitly, and returning true stops the WebView
        // from loading it a second time.
        view.loadUrl(url);
        this.lastUrl = url;
        returnValue = true;
      }
      return returnValue;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
     * java.lang.String, android.graphics.Bitmap)
     */
    @Override
    public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
      // The flag is set before showStopIcon so that onCreateOptionsMenu can replay the loading
      // state if the menu is built mid-load.
      Html67474.this.pageLoading = true;
      Html67474.this.showStopIcon();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
     * java.lang.String)
     */
    @Override
    public final void onPageFinished(final WebView view, final String url) {
      Html67474.this.pageLoading = false;
      if (Html67474.this.refreshItem != null)
        MenuItemCompat.collapseActionView(Html67474.this.refreshItem);
      // Flushes the cookies of the finished page to storage.
      CookieSyncManager.getInstance().sync();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.webkit.WebViewClient#onLoadResource(android.webkit.WebView,
     * java.lang.String)
     */
    @Override
    public final void onLoadResource(final WebView view, final String url) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int,
     * java.lang.String, java.lang.String)
     */
    @Override
    public final void onReceivedError(final WebView view, final int errorCode, final String description,
        final String failingUrl) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.webkit.WebViewClient#shouldInterceptRequest(android.webkit.WebView
     * , java.lang.String)
     */
    @Override
    public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
      return super.shouldInterceptRequest(view, url);
    }
  }

  private final class LocationChromeClient extends WebChromeClient {
    /*
     * (non-Javadoc)
     * 
     * @see android.webkit.WebChromeClient#onExceededDatabaseQuota(java.lang.
     * String, java.lang.String, long, long, long,
     * android.webkit.WebStorage.QuotaUpdater)
     */
    @Override
    public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize,
        final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
      // Each request is granted twice the estimated size, in long arithmetic; for example, an
      // estimate of 5,000,000 bytes gives a quota of 10,000,000.
      quotaUpdater.updateQuota(2L * estimatedSize);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // With geolocation off, the site is refused at once and the refusal is not retained.
      if (!Html67474.this.geolocationEnabled) {
        callback.invoke(origin, false, false);
      }
      else {
        final int permissionCheck = ContextCompat.checkSelfPermission(Html67474.this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
          // The permission is already held, so the site is allowed, but the choice is not
          // retained.
          callback.invoke(origin, true, false);
        }
        else {
          final String geolocation_permission = Manifest.permission.ACCESS_FINE_LOCATION;
          final int geolocation_request = 1;
          // The callback and origin are kept so that the dialog listeners or
          // onRequestPermissionsResult can answer later.
          Html67474.this.geoCallback = callback;
          Html67474.this.geoOrigin = origin;
          // When the platform says a rationale should be shown, a dialog explains the request
          // first. OK asks for the permission. Cancel, or dismissing the dialog, denies the site
          // at once.
          if (ActivityCompat.shouldShowRequestPermissionRationale(Html67474.this, geolocation_permission)) {
            final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    Html67474.this.geoCallback.invoke(Html67474.this.geoOrigin, false, false);
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    // Must use the same request code that onRequestPermissionsResult checks for.
                    ActivityCompat.requestPermissions(Html67474.this, new String[] { geolocation_permission }, geolocation_request);
                    break;
                  default:
                    break;
                }
              }
            };
            final String message = Html67474.this.getString(R.string.location_permission_request);
            final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(final DialogInterface dialog) {
                Html67474.this.geoCallback.invoke(Html67474.this.geoOrigin, false, false);
              }
            };
            new AlertDialog.Builder(Html67474.this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
          }
          else {
            ActivityCompat.requestPermissions(Html67474.this, new String[] { geolocation_permission }, geolocation_request);
          }
        }
      }
    }
  }

}
