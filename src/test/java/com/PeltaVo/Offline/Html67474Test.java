/*
 * Checks the Html67474 screen under Robolectric: its start page, WebView settings and ad slot,
 * restoring after recreation, the refresh menu, back handling, and how its WebViewClient, download
 * listener and WebChromeClient treat links, downloads, location prompts and database quotas. The
 * helpers launch the screen, reach the WebView's shadow, and register fake apps so that
 * startActivity can succeed or fail as on a device.
 */
package com.PeltaVo.Offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Html67474Test {
  /**
   * Tests compare the last loaded URL with this to show that a link or download caused no
   * navigation.
   */
  private static final String START_PAGE = "file:///android_asset/Html67474/index.html";

  private static Html67474 launch(Intent intent) {
    // setup runs create, start, postCreate, resume and visible, so the first page is already
    // loaded when a test looks; a null intent gives the default launch intent.
    return Robolectric.buildActivity(Html67474.class, intent).setup().get();
  }

  private static Html67474 launch() {
    return launch(null);
  }

  private static ShadowWebView web(Html67474 activity) {
    // The shadow records loaded URLs, reload and goBack counts, and the clients and listeners the
    // screen installed.
    return shadowOf(activity.webView);
  }

  private static WebViewClient client(Html67474 activity) {
    // Tests call this client directly to stand for page events and link clicks.
    return web(activity).getWebViewClient();
  }

  private static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Makes startActivity fail, as on a device, for an intent that no app takes. */
  private static void checkActivities() {
    // Without this, Robolectric records every started intent even when no app resolves it; with
    // it, such a start throws ActivityNotFoundException.
    shadowOf(app()).checkActivities(true);
  }

  /**
   * Registers one fake activity whose filter matches the intent's action, scheme and type; for
   * ACTION_DIAL with tel:123 the filter takes action DIAL and scheme tel.
   */
  private static void addApp(Intent intent) throws Exception {
    final ComponentName app = new ComponentName("com.example.viewer", "com.example.viewer.Main");
    final IntentFilter filter = new IntentFilter(intent.getAction());
    if (intent.getScheme() != null)
      filter.addDataScheme(intent.getScheme());
    if (intent.getType() != null)
      filter.addDataType(intent.getType());
    // Implicit startActivity only resolves to filters that carry CATEGORY_DEFAULT.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // addActivityIfNotPresent lets a test call addApp twice; the second call adds one more filter
    // to the same component.
    shadowOf(app().getPackageManager()).addActivityIfNotPresent(app);
    shadowOf(app().getPackageManager()).addIntentFilterForActivity(app, filter);
  }

  @Test
  public void launchShowsStartPageTitleAndAd() {
    final Html67474 activity = launch();
    assertFalse(activity.isFinishing());
    assertEquals("Offline", activity.getTitle().toString());
    assertEquals(START_PAGE, web(activity).getLastLoadedUrl());
    assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
    assertTrue(activity.webView.getSettings().getDomStorageEnabled());
    assertTrue(activity.webView.getSettings().getDatabaseEnabled());
    assertTrue(activity.webView.getSettings().getBuiltInZoomControls());
    final LinearLayout ad = activity.findViewById(R.id.contentAdLayout);
    // The ad slot's first child is the placeholder put in by the AdLoader stub.
    assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
  }

  @Test
  public void navigationPageExtraOpensThatAssetPageAndAnEmptyOneTheStartPage() {
    final Intent intent = new Intent().putExtra("com.PeltaVo.Offline.NAVIGATION_PAGE", "/x.html");
    assertEquals("file:///android_asset/Html67474/x.html", web(launch(intent)).getLastLoadedUrl());
    // putExtra replaces the value under the same key, so the second launch sends an empty page and
    // falls back to the start page.
    intent.putExtra("com.PeltaVo.Offline.NAVIGATION_PAGE", "");
    assertEquals(START_PAGE, web(launch(intent)).getLastLoadedUrl());
  }

  @Test
  public void recreationRestoresThePageInsteadOfReloading() {
    final ActivityController<Html67474> controller = Robolectric.buildActivity(Html67474.class).setup();
    final Html67474 first = controller.get();
    // Sets the current URL without a load, so the recreated screen can only show it if state was
    // restored.
    web(first).pushEntryToHistory("https://example.com/news");
    final Bundle saved = new Bundle();
    controller.saveInstanceState(saved);
    assertTrue(saved.containsKey("android:viewHierarchyState"));
    final Html67474 second = controller.recreate().get();
    // Seeing the pushed page rather than START_PAGE shows the new instance restored the old page.
    assertEquals("https://example.com/news", second.webView.getUrl());
  }

  @Test
  public void refreshItemShowsLoadingAndReloads() {
    // Only create runs here, so onPageStarted can fire before the later lifecycle steps build the
    // options menu.
    final ActivityController<Html67474> controller = Robolectric.buildActivity(Html67474.class).create();
    final Html67474 activity = controller.get();
    // The menu is made while the first page loads.
    client(activity).onPageStarted(activity.webView, START_PAGE, null);
    controller.start().postCreate(null).resume().visible();
    final MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    // An expanded action view on the refresh item stands for the loading indicator: onPageFinished
    // collapses it and the next onPageStarted expands it again.
    assertTrue(refresh.isActionViewExpanded());
    client(activity).onPageFinished(activity.webView, START_PAGE);
    assertFalse(refresh.isActionViewExpanded());
    client(activity).onPageStarted(activity.webView, START_PAGE, null);
    assertTrue(refresh.isActionViewExpanded());
    // clickMenuItem returns true when the screen handled the item; one reload is counted.
    assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
    assertEquals(1, web(activity).getReloadInvocations());
  }

  @Test
  public void backStepsThroughHistoryThenLeaves() {
    final Html67474 activity = launch();
    web(activity).setCanGoBack(true);
    // With history, back goes back one page and the screen stays open.
    activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertEquals(1, web(activity).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    web(activity).setCanGoBack(false);
    // Without history a full down and up pair goes through dispatchKeyEvent, so default back
    // handling finishes the screen while goBack stays at one.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals(1, web(activity).getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void telLinkOpensTheDialerOrToastsWithoutOne() throws Exception {
    // Turned on before launch so that dialing with no dialer throws and the screen shows its toast
    // instead.
    checkActivities();
    final Html67474 activity = launch();
    // The tel: link is consumed even with no dialer, and never loaded in the WebView.
    assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "tel:123"));
    assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
    addApp(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:123")));
    assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "tel:123"));
    assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    // The WebView still shows START_PAGE, so neither tel: attempt reached it.
    assertEquals(START_PAGE, web(activity).getLastLoadedUrl());
  }

  @Test
  public void otherLinksLoadInsideTheWebView() {
    checkActivities();
    final Html67474 activity = launch();
    final WebView view = activity.webView;
    // A mailto: link is loaded in the WebView itself, and returns true.
    assertTrue(client(activity).shouldOverrideUrlLoading(view, "mailto:a@example.com"));
    assertEquals("mailto:a@example.com", web(activity).getLastLoadedUrl());
    assertTrue(client(activity).shouldOverrideUrlLoading(view, "https://example.com/a"));
    assertEquals("https://example.com/a", web(activity).getLastLoadedUrl());
    view.loadUrl(START_PAGE);
    assertTrue(client(activity).shouldOverrideUrlLoading(view, "about:blank"));
    assertEquals("https://example.com/a", web(activity).getLastLoadedUrl());
    // An asset URL under webkit returns false and is left to the WebView; none of these links
    // started an activity.
    assertFalse(client(activity).shouldOverrideUrlLoading(view, "file:///android_asset/webkit/"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void intentUrlStartsTheAppItNames() {
    final Html67474 activity = launch();
    assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView,
        "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
    final Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals("zxing://scan/", started.getDataString());
    assertEquals("com.example.scanner", started.getPackage());
    // The intent: URL started an app without the WebView loading anything.
    assertEquals(START_PAGE, web(activity).getLastLoadedUrl());
  }

  @Test
  public void downloadGoesToAnAppForItsTypeOrOpensExternally() throws Exception {
    // Needed so that the typed zip intent fails and the screen falls back to a plain view intent.
    checkActivities();
    final Html67474 activity = launch();
    final String url = "https://example.com/file.pdf";
    addApp(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "application/pdf"));
    // The arguments are url, user agent, content disposition, mime type and content length; the
    // pdf filter matches, so the started intent keeps the type.
    web(activity).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
    assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
    // This filter has scheme https and no type, so only an intent without a type matches it; the
    // application/zip attempt finds no app and the URL is opened without a type.
    addApp(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    web(activity).getDownloadListener().onDownloadStart(url, "", "", "application/zip", 10);
    final Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(url, opened.getDataString());
    assertNull(opened.getType());
  }

  @Test
  public void locationPromptIsDeniedAtOnceAndResultsGoToTheirOwner() {
    final Html67474 activity = launch();
    final List<String> answers = new ArrayList<>();
    // Records each answer as origin and allow, so the list shows how many times and how the prompt
    // was answered.
    final GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
    web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://a.example", callback);
    // With location off by default the prompt is refused at once and no permission is requested.
    assertEquals(List.of("https://a.example false"), answers);
    assertNull(shadowOf(activity).getLastRequestedPermission());
    activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
        new int[] { PackageManager.PERMISSION_GRANTED });
    // A result nobody asked for leaves the callback unanswered a second time.
    assertEquals(1, answers.size());

    // A prompt left waiting for the system's answer takes a result with code 1 only.
    ReflectionHelpers.setField(activity, "geolocationEnabled", true);
    web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://b.example", callback);
    assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    final int[] granted = { PackageManager.PERMISSION_GRANTED };
    // A result with request code 2 is ignored and the prompt stays pending.
    activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, granted);
    assertEquals(1, answers.size());
    activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, granted);
    // The code 1 result answers the waiting prompt with true for its origin.
    assertEquals("https://b.example true", answers.get(1));
  }

  @Test
  public void databaseQuotaGrowsToTwiceTheEstimate() {
    final Html67474 activity = launch();
    // A one-element array because the lambda may only capture effectively final locals.
    final long[] quota = new long[1];
    final WebStorage.QuotaUpdater updater = newQuota -> quota[0] = newQuota;
    // The arguments are url, database id, current quota 0, estimated size 5_000_000 and total
    // quota 0; the new quota is 2 × 5_000_000 = 10_000_000.
    web(activity).getWebChromeClient().onExceededDatabaseQuota(START_PAGE, "db", 0, 5_000_000, 0, updater);
    assertEquals(10_000_000, quota[0]);
  }

  @Test
  public void pauseAndResumeReachTheWebView() {
    final ActivityController<Html67474> controller = Robolectric.buildActivity(Html67474.class).setup();
    final Html67474 activity = controller.get();
    controller.pause();
    assertTrue(web(activity).wasOnPauseCalled());
    controller.resume();
    assertTrue(web(activity).wasOnResumeCalled());
  }

  @Test
  public void activityClassesComeFromTheAppsList() {
    // The screen lists exactly one class, its own full name.
    assertArrayEquals(new String[] { "com.PeltaVo.Offline.Html67474" }, launch().getActivityClasses());
  }
}
