/*
 * Stand-in for the ad service's banner view (not the real SDK): a plain grey box where the banner
 * would be; loadAd fetches nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
  /**
   * The size and ad unit id are ignored here, unlike the SDK, which uses them for the banner.
   */
  public AdView(Activity activity, AdSize adSize, String adUnitId) {
    super(activity);
    setBackgroundColor(Color.LTGRAY);
  }

  public void loadAd(AdRequest request) {
  }
}
