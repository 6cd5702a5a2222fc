/*
 * Recognises intent: URLs by prefix and starts the app they name, and hands any other URL to the
 * system as a plain view intent.
 */
package com.PeltaVo.Offline;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * App-specific links: intent: URLs, with which a page names the app that opens it.
 */
public final class UrlHandler {

  public static boolean isHandledUrl(String url) {
    // The prefix check is case-sensitive, and a null url throws NullPointerException.
    return url.startsWith("intent:");
  }

  /**
   * Starts the app that an intent: URL names; false when it can't be parsed or no app takes it.
   */
  public static boolean handleUrl(Activity activity, String url) {
    try {
      activity.startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
      return true;
    }
    catch (URISyntaxException | ActivityNotFoundException e) {
      return false;
    }
  }

  /**
   * Opens the URL outside the app; an ActivityNotFoundException reaches the caller.
   */
  public static void openExternally(Context context, String url) {
    // Uri.parse does not validate, so a malformed URL fails only when no activity resolves it.
    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }
}
