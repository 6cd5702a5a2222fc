// Stand-in for the ad service: puts a plain placeholder into the ad slot and contacts no network.
package com.PeltaVo.Offline;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdLoader {

  public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
    final TextView placeholder = new TextView(activity);
    placeholder.setText("Ad");
    placeholder.setGravity(Gravity.CENTER);
    placeholder.setTextColor(Color.WHITE);
    placeholder.setBackgroundColor(Color.DKGRAY);
    placeholder.setPadding(0, 24, 0, 24);
    layout.addView(placeholder);
  }
}
