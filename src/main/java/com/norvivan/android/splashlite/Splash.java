/*
 * Splash screen activity that shows a fixed layout and then opens the activity named by a subclass
 * through getLaunchClass. Each resume schedules the launch one second later, and a tap launches at
 * once if the delay has already been armed, or is remembered until the next resume otherwise. The
 * started flag keeps start from opening the next activity twice, and any pending launch is
 * cancelled when the activity is destroyed.
 */
package com.norvivan.android.splashlite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

public abstract class Splash extends Activity implements View.OnClickListener {
  private final static String TAG = "SplashLite";
  private Handler handler;
  private Runnable runnable;
  /**
   * allowed turns true once a delayed launch has been scheduled; clicked records a tap that came
   * before that point.
   */
  private boolean allowed;
  private boolean clicked;
  private boolean started;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handler = new Handler();
    runnable = new Runnable() {
      public void run() {
        start();
      }
    };
    clicked = false;
    allowed = false;
    started = false;
    setContentView(R.layout.splash);
    View view = findViewById(R.id.splashView);
    view.setOnClickListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    msgAllow();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Removes the pending delayed launch so it cannot run after this activity is gone.
    handler.removeCallbacks(runnable);
  }

  public void onClick(View v) {
    if (allowed) {
      start();
    } else {
      clicked = true;
    }
  }

  private void msgAllow() {
    if (clicked) {
      start();
    } else {
      // Posted before allowed is set; both run on the main thread, so a tap cannot fall between
      // them.
      handler.postDelayed(runnable, 1000);
      allowed = true;
    }
  }

  private void start() {
    // Cancels the timer so a tap-triggered launch is not followed by a second one a second later.
    handler.removeCallbacks(runnable);
    // Once started, later calls from a tap or a timer only log a warning.
    if (!started) {
      started = true;
      Intent intent = new Intent(getBaseContext(), getLaunchClass());
      startActivity(intent);
      finish();
    } else {
      Log.w(TAG, "would have been an error");
    }
  }

  abstract protected Class getLaunchClass();
}
