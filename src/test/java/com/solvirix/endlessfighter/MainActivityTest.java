package com.solvirix.endlessfighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;
  private WebView web;

  @Before public void launch() {
    // The host has no WebView provider of its own; a device has one.
    PackageInfo provider = new PackageInfo();
    provider.packageName = "com.android.webview";
    provider.versionName = "120.0.0";
    ShadowWebView.setCurrentWebViewPackage(provider);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = activity.getBridge().getWebView();
  }

  @Test public void launchBuildsBridgeWithPluginAndKeepsScreenOn() {
    assertEquals("https://localhost", web.getUrl());
    assertNotNull(activity.getBridge().getPlugin("EndlessHost"));
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    ViewGroup content = activity.findViewById(android.R.id.content);
    assertEquals(content.getChildAt(0), web.getParent());
    // R.java's ids must name the same resources in the linked app.
    assertEquals("Endless Fighter", activity.getString(R.string.app_name));
    assertEquals("AppTheme.NoActionBarLaunch", activity.getResources().getResourceEntryName(R.style.AppTheme_NoActionBarLaunch));
  }
}
