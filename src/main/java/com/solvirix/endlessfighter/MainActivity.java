/*
 * Runs a web game in a full-screen activity that keeps the screen on, on top of the Capacitor
 * bridge. onCreate registers EndlessHostPlugin, then moves the bridge's WebView into a custom
 * FrameLayout. That layout sizes the WebView once to a fixed portrait box and scales it to fit
 * inside the display-cutout padding. The back button, lifecycle and focus callbacks call
 * window.EndlessShell functions in the page, and the resume and focus callbacks hide the system
 * bars again.
 */
package com.solvirix.endlessfighter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  /**
   * Set in onPause and cleared at the end of onResume, so onResume sends the pause call only after
   * the activity has really left the foreground, not on its first resume.
   */
  private boolean leftForeground;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins have to be registered before super.onCreate builds the bridge.
    registerPlugin(EndlessHostPlugin.class);
    super.onCreate(savedInstanceState);
    if (getBridge() == null) return;

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Lets content draw behind the system bars; the host's insets listener then pads only for the
    // display cutout.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    configureGameSurface();
    hideSystemBars();

    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        // The && guard makes this do nothing if the page has not defined EndlessShell, and the
        // default back action never runs while this callback is enabled.
        getBridge().getWebView().evaluateJavascript("window.EndlessShell && window.EndlessShell.back()", null);
      }
    });
  }

  private void configureGameSurface() {
    WebView web = getBridge().getWebView();
    web.setBackgroundColor(Color.WHITE);
    web.getSettings().setDomStorageEnabled(true);
    web.getSettings().setMediaPlaybackRequiresUserGesture(true);
    web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

    // Lays the WebView out at a fixed logical size and scales it to fit the available area.
    FrameLayout host = new FrameLayout(this) {
      private int logicalWidth;
      private int logicalHeight;

      @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);

        int usableWidth = Math.max(1, viewWidth - getPaddingLeft() - getPaddingRight());
        int usableHeight = Math.max(1, viewHeight - getPaddingTop() - getPaddingBottom());
        // The logical size is fixed once, on the first measure that has real space: its width is
        // 60% of the height, capped at the usable width. For example, 1600x2400 gives min(1600,
        // 1440), so the box is 1440x2400; later size changes only change the scale.
        if (logicalWidth == 0 && usableWidth > 1 && usableHeight > 1) {
          logicalWidth = Math.min(usableWidth, Math.round(usableHeight * 0.6f));
          logicalHeight = usableHeight;
        }
        if (logicalWidth > 0) {
          web.measure(
              MeasureSpec.makeMeasureSpec(logicalWidth, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(logicalHeight, MeasureSpec.EXACTLY)
          );
        }
      }

      @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (logicalWidth <= 0) return;
        int availableWidth = right - left - getPaddingLeft() - getPaddingRight();
        int availableHeight = bottom - top - getPaddingTop() - getPaddingBottom();
        // This uniform scale fits the logical box inside the padded area, and the translations
        // centre it. For example, 1440x2400 in 1600x2300 gives a scale of about 0.958, so the box
        // is about 1380 wide and is shifted about 110 px right.
        float scale = Math.min((float) availableWidth / logicalWidth, (float) availableHeight / logicalHeight);
        web.layout(0, 0, logicalWidth, logicalHeight);
        // With the pivot at the top-left, scaling keeps the origin fixed, so the translation alone
        // places the box.
        web.setPivotX(0);
        web.setPivotY(0);
        web.setScaleX(scale);
        web.setScaleY(scale);
        web.setTranslationX(getPaddingLeft() + (availableWidth - logicalWidth * scale) / 2f);
        web.setTranslationY(getPaddingTop() + (availableHeight - logicalHeight * scale) / 2f);
      }
    };
    host.setBackgroundColor(Color.rgb(245, 245, 245));
    ((ViewGroup) web.getParent()).removeView(web);
    host.addView(web, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
    ));
    setContentView(host);
    ViewCompat.setOnApplyWindowInsetsListener(host, (view, insets) -> {
      Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
      view.setPadding(cutout.left, cutout.top, cutout.right, cutout.bottom);
      // Consuming the insets stops them from being passed on to the WebView.
      return WindowInsetsCompat.CONSUMED;
    });
    ViewCompat.requestApplyInsets(host);
  }

  private void hideSystemBars() {
    WindowInsetsControllerCompat controller =
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    // Bars hidden this way come back briefly after a swipe from the edge.
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    controller.hide(WindowInsetsCompat.Type.systemBars());
  }

  @Override public void onPause() {
    leftForeground = true;
    if (getBridge() != null) {
      WebView web = getBridge().getWebView();
      web.evaluateJavascript("window.EndlessShell && window.EndlessShell.pause()", null);
      web.onPause();
    }
    super.onPause();
  }

  @Override public void onResume() {
    super.onResume();
    if (getBridge() != null) {
      WebView web = getBridge().getWebView();
      web.onResume();
      // A return from the background sends pause again, never a resume call.
      if (leftForeground)
        web.evaluateJavascript("window.EndlessShell && window.EndlessShell.pause()", null);
      hideSystemBars();
    }
    leftForeground = false;
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Losing focus, for example to a dialog, pauses the game without a lifecycle pause. Regaining
    // focus hides the bars again, since they may have been shown.
    if (hasFocus) hideSystemBars();
    else if (getBridge() != null) getBridge().getWebView().evaluateJavascript("window.EndlessShell && window.EndlessShell.pause()", null);
  }
}
