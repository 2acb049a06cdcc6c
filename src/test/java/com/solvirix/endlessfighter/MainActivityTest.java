/*
 * Drives MainActivity through Robolectric to check that it hosts the Capacitor bridge's WebView
 * and forwards lifecycle and back events to page script. Each test starts from an activity that
 * launch has already set up. Each test then reads the shared web view's layout or the last
 * JavaScript it evaluated. Screen qualifiers fix the pixel size, so the expected scales and
 * offsets follow from plain arithmetic.
 */
package com.solvirix.endlessfighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The guard makes the call do nothing when the page lacks EndlessShell, and tests compare
   * evaluated scripts to this exact text.
   */
  private static final String PAUSE = "window.EndlessShell && window.EndlessShell.pause()";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;

  @Before public void launch() {
    // The host has no WebView provider of its own; a device has one.
    PackageInfo provider = new PackageInfo();
    provider.packageName = "com.android.webview";
    provider.versionName = "120.0.0";
    ShadowWebView.setCurrentWebViewPackage(provider);
    // setup() runs create, start, resume and visible, so every test begins with a live bridge and
    // web view.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = activity.getBridge().getWebView();
  }

  @Test public void launchBuildsBridgeWithPluginAndKeepsScreenOn() {
    assertEquals("https://localhost", web.getUrl());
    assertNotNull(activity.getBridge().getPlugin("EndlessHost"));
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The web view sits inside a wrapper that is the content view's first child, rather than being
    // that child itself.
    assertEquals(content.getChildAt(0), web.getParent());
    // R.java's ids must name the same resources in the linked app.
    assertEquals("Endless Fighter", activity.getString(R.string.app_name));
    assertEquals("AppTheme.NoActionBarLaunch", activity.getResources().getResourceEntryName(R.style.AppTheme_NoActionBarLaunch));
  }

  @Test @Config(qualifiers = "w800dp-h450dp-mdpi")
  public void surfaceKeepsLogicalSizeAndOnlyRescales() {
    // At mdpi one dp is one pixel, so the screen is 800 by 450. The page keeps its 270 by 450
    // logical size and fits the height at scale 1. It is centred by (800 - 270) / 2 = 265.
    assertEquals(270, web.getMeasuredWidth());
    assertEquals(450, web.getMeasuredHeight());
    assertEquals(1f, web.getScaleX(), 0.001f);
    assertEquals(265f, web.getTranslationX(), 0.001f);

    RuntimeEnvironment.setQualifiers("w450dp-h800dp");
    controller.configurationChange(activity.getResources().getConfiguration());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(270, web.getMeasuredWidth());
    assertEquals(450, web.getMeasuredHeight());
    // In portrait, 450 / 270 = 5/3 fills the width. The scaled height of 450 * 5/3 = 750 leaves 50
    // pixels, giving a 25 pixel offset.
    assertEquals(5f / 3f, web.getScaleX(), 0.001f);
    assertEquals(5f / 3f, web.getScaleY(), 0.001f);
    assertEquals(0f, web.getTranslationX(), 0.001f);
    assertEquals(25f, web.getTranslationY(), 0.001f);
  }

  @Test public void backGoesToThePageAndNeverFinishes() {
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals("window.EndlessShell && window.EndlessShell.back()", shadowOf(web).getLastEvaluatedJavascript());
    assertFalse(activity.isFinishing());
  }

  @Test public void pauseResumeAndFocusLossSendPause() {
    controller.pause();
    assertEquals(PAUSE, shadowOf(web).getLastEvaluatedJavascript());
    assertTrue(shadowOf(web).wasOnPauseCalled());
    // Overwrites the last evaluated script, so the next assertion passes only if resume sends
    // pause again.
    web.evaluateJavascript("marker", null);
    controller.resume();
    assertTrue(shadowOf(web).wasOnResumeCalled());
    assertEquals(PAUSE, shadowOf(web).getLastEvaluatedJavascript());
    web.evaluateJavascript("marker", null);
    activity.onWindowFocusChanged(false);
    assertEquals(PAUSE, shadowOf(web).getLastEvaluatedJavascript());
  }
}
