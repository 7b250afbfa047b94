/*
 * Wraps Android's CountDownTimer so the countdown can be restarted, cancelled and queried for
 * whether it is running, and forwards its callbacks to a single Listener. Calling start cancels
 * any earlier countdown before it begins a new one. A duration of zero or less reports onFinish at
 * once instead of counting. The running flag is set by start and cleared by cancel, by a finished
 * countdown or by a non-positive start.
 */
package com.mitera.kassa.lite.app.view;

import android.os.CountDownTimer;

import java.util.concurrent.TimeUnit;

public class CustomCountDownTimer {

  private static final long DEFAULT_COUNT_DOWN_INTERVAL = TimeUnit.MILLISECONDS.toMillis(500);
  private CountDownTimer timer;
  private boolean isRunning = false;
  private Listener listener;
  private long countDownInterval = DEFAULT_COUNT_DOWN_INTERVAL;

  public CustomCountDownTimer() {
  }

  public void setCountDownInterval(long countDownInterval) {
    this.countDownInterval = countDownInterval;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * Cancelling first means only one inner Timer delivers ticks at a time, so a restart mid-count
   * does not leave the old countdown ticking.
   */
  public void start(long timeInFuture) {
    if (timer != null) {
      timer.cancel();
    }
    if (timeInFuture > 0) {
      timer = new Timer(timeInFuture, countDownInterval);
      timer.start();
      isRunning = true;
      listener.onStart(timeInFuture);
    } else {
      isRunning = false;
      listener.onFinish();
    }
  }

  public void cancel() {
    if (timer != null) {
      timer.cancel();
    }
    // A cancel on an idle or already finished timer reports nothing to the listener.
    if (isRunning && listener != null) {
      listener.onCanceled();
    }
    isRunning = false;
  }

  public boolean isRunning() {
    return isRunning;
  }

  public interface Listener {

    void onStart(long timeInFuture);

    void onTick(long timeRemaining);

    void onFinish();

    void onCanceled();
  }

  private final class Timer extends CountDownTimer {

    Timer(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisRemaining) {
      if (listener != null) {
        listener.onTick(millisRemaining);
      }
    }

    @Override
    public void onFinish() {
      isRunning = false;
      if (listener != null) {
        listener.onFinish();
      }
    }
  }
}
