/*
 * Finds the class behind the package's launcher intent by name, runs it through the full lifecycle
 * and prints its title, each direct child of its layout root with that child's id name, and the
 * WebView's last loaded URL.
 */
package com.PeltaVo.Offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as Android's launcher would, and prints what the screen
 * shows: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

  @Test
  public void start() throws Exception {
    final Context app = RuntimeEnvironment.getApplication();
    // This gives null when the manifest has no MAIN/LAUNCHER activity, and the next line then
    // fails with NullPointerException.
    final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    final Class<? extends Activity> screen =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    final Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
    System.out.println("Started: " + screen.getName() + ", title \"" + activity.getTitle() + "\"");
    // android.R.id.content holds the view passed to setContentView; its first child is the layout
    // root and must be a ViewGroup.
    final ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    for (int i = 0; i < layout.getChildCount(); i++) {
      final View view = layout.getChildAt(i);
      System.out.println("View: " + view.getClass().getSimpleName() + " "
          + activity.getResources().getResourceEntryName(view.getId()));
    }
    final WebView webView = activity.findViewById(R.id.webView1);
    System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());
  }
}
