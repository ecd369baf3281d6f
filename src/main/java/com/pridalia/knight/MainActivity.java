/*
 * Builds a JavaScript-enabled WebView for the bundled game page, registers one RewardedAds object
 * on it and passes pause, resume and destroy on to that object, so the object always follows the
 * Activity's lifecycle.
 */
package com.pridalia.knight;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Launcher: shows the game page and hands it the rewarded-video bridge. */
public final class MainActivity extends Activity {
    private RewardedAds ads;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView game = new WebView(this);
        game.getSettings().setJavaScriptEnabled(true);
        ads = new RewardedAds(this, game);
        // Registered before loadUrl because a WebView exposes a new interface only to pages loaded
        // after it is added.
        game.addJavascriptInterface(ads, "RewardedAds");
        game.loadUrl("file:///android_asset/index.html");
        setContentView(game);
    }

    @Override protected void onPause() { ads.onHostPause(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); ads.onHostResume(); }
    @Override protected void onDestroy() { ads.shutdown(); super.onDestroy(); }
}
