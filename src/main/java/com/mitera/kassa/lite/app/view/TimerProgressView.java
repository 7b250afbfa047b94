/*
 * Compound view that shows a countdown as time text over a ProgressBar with a range of 0 to 100.
 * setTimeProgress formats the remaining milliseconds and sets the bar to their share of the full
 * duration, so setFullDuration must come first for a true percentage. setIndeterminateProgress
 * switches the bar to its spinning mode and clears the text until the next setTimeProgress.
 */
package com.mitera.kassa.lite.app.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitera.kassa.lite.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class TimerProgressView extends FrameLayout {

  private static final int PROGRESS_MAX = 100;
  private TextView display;
  private ProgressBar progress;
  private long fullDurationMs = 0;

  public TimerProgressView(@NonNull Context context) {
    super(context);
    init(context);
  }

  public TimerProgressView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public TimerProgressView(
      @NonNull Context context,
      @Nullable AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void init(Context context) {
    inflate(context, R.layout.count_down_timer_layout, this);
    progress = findViewById(R.id.timerProgress);
    display = findViewById(R.id.timerDisplay);
    progress.setMax(PROGRESS_MAX);
  }

  public void setFullDuration(long duration) {
    // While this is zero, updateProgressPercent keeps the bar at 0 instead of dividing.
    fullDurationMs = duration;
  }

  public void setTimeProgress(String format, long timeMs) {
    changeProgressMode(false);
    display.setText(timeToString(format, timeMs));
    updateProgressPercent(fullDurationMs, timeMs);
  }

  public void setIndeterminateProgress() {
    changeProgressMode(true);
  }

  private void updateProgressPercent(long fullDuration, long timeLeft) {
    if (fullDuration != 0) {
      // Example: 15000 left of 60000 gives 15000*100/60000 = 25; integer division truncates, so
      // 59999 left gives 99.
      progress.setProgress((int) (timeLeft * 100 / fullDuration));
    } else {
      progress.setProgress(0);
    }
  }

  private String timeToString(String format, long time) {
    // The milliseconds are formatted as a date counted from the epoch, so the caller's pattern
    // decides which fields appear.
    SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
    // The value is a duration, so the device time zone offset must not be applied
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    // With a pattern of mm:ss, any hours are dropped: 3661000 ms shows as 01:01.
    return dateFormat.format(time);
  }

  private void changeProgressMode(boolean indeterminate) {
    progress.setIndeterminate(indeterminate);
    if (indeterminate) {
      // Clearing the text keeps an old time from showing while the bar spins.
      display.setText("");
    }
  }

}
