/*
 * Drives an SMS resend countdown whose state is stored per session id in a Paper book, so the
 * countdown can resume after the screen is recreated. onRequest stores an empty session and shows
 * an indeterminate wait. onRequestSuccess stamps the time and the lifetime and starts the
 * countdown. setupForSession and attach read the stored session back and pick waiting, counting or
 * finished. While waiting or counting, the progress view is shown and the blockable view is
 * disabled; when finished, the reverse applies. setupForSession must come before onRequest,
 * onRequestSuccess, onRequestFailed and reset, or they throw IllegalStateException.
 */
package com.mitera.kassa.lite.app.view;

import android.support.annotation.NonNull;
import android.view.View;

import io.paperdb.Book;
import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SmsTimerViewController {

  private static final String BOOK_NAME = "sms_sessions_r0";
  private static final String TIME_FORMAT = "mm:ss";
  /**
   * Static, so every controller instance reads and writes the same book of sessions.
   */
  private static final Book TIMERS_STORAGE = Paper.book(BOOK_NAME);
  private static final long PROGRESS_UPDATE_STEP = TimeUnit.MILLISECONDS.toMillis(500);
  private static final int MAX_STORAGE_CAPACITY = 8;
  private String smsSessionId;
  private TimerProgressView timerProgress;
  private View blockableView;
  private CustomCountDownTimer timer;
  /**
   * Holds the last state sent to listeners; starting at FINISHED means an initial FINISHED is not
   * reported to them.
   */
  private TimerState previewTimerState = TimerState.FINISHED;
  private List<StateListener> listeners = new ArrayList<>();

  public SmsTimerViewController() {
    // This runs once per construction and removes at most one key, so a book that is several
    // entries over capacity shrinks by one per new controller.
    checkStorageStackSize();
    timer = new CustomCountDownTimer();
    timer.setListener(new TimerListener());
    timer.setCountDownInterval(PROGRESS_UPDATE_STEP);
  }

  public void setTimerProgress(TimerProgressView timerProgress) {
    this.timerProgress = timerProgress;
  }

  public void setBlockableView(View blockableView) {
    this.blockableView = blockableView;
  }

  public void addStateListener(StateListener listener) {
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeStateListener(StateListener listener) {
    if (listener != null) {
      listeners.remove(listener);
    }
  }

  public void setupForSession(String sessionId) {
    this.smsSessionId = sessionId;
    checkTimerState(smsSessionId);
  }

  public void attach() {
    if (smsSessionId != null) {
      checkTimerState(smsSessionId);
    } else {
      changeViewsState(TimerState.FINISHED);
    }
  }

  public void detach() {
    cancelTimer(true);
  }

  public void onRequest() {
    checkIsSmsSessionSet();
    // Both fields of a new session are zero, so isResponseReceived is false and a later resume
    // shows the STAND_BY wait.
    saveSmsSession(smsSessionId, new SmsSession());
    timerProgress.setIndeterminateProgress();
    notifyTimeStateChanged(TimerState.STAND_BY);
  }

  public void onRequestSuccess(long timerLiveTime) {
    // A lifetime of zero or less is ignored: nothing is stored and the wait state stays as it is.
    if (timerLiveTime > 0) {
      checkIsSmsSessionSet();
      SmsSession session = getSmsSession(smsSessionId);
      if (session != null) {
        session.onResponseSuccess(timerLiveTime);
        saveSmsSession(smsSessionId, session);
        // The full duration and the remaining time are both the new lifetime, so the countdown
        // starts with a full bar.
        startTimer(timerLiveTime, session.getLiveTime());
      } else {
        throw new IllegalStateException("onRequestSuccess() cannot be invoke " +
            "before onRequest() for current session!");
      }
    }
  }

  public void onRequestFailed() {
    checkIsSmsSessionSet();
    reset();
  }

  public void reset() {
    checkIsSmsSessionSet();
    cancelTimer(false);
    deleteSmsSession(smsSessionId);
  }

  public boolean isNewRequestAvailable() {
    // STAND_BY does not start the timer, so this is also true while a request is waiting for its
    // response.
    return !timer.isRunning();
  }

  private void checkTimerState(@NonNull String sessionId) {
    SmsSession session = getSmsSession(sessionId);
    if (session != null) {
      if (session.isResponseReceived()) {
        // Example: a response stamped at 1000 with a lifetime of 60000, resumed at 31000, gives
        // 30000 left, so the bar resumes at half of 60000.
        long leftDuration = getLeftDuration(session);
        if (leftDuration > 0) {
          startTimer(session.getLiveTime(), leftDuration);
        } else {
          // An expired session is removed so the next check finds no session and stays finished.
          deleteSmsSession(sessionId);
          notifyTimeStateChanged(TimerState.FINISHED);
        }
      } else {
        timerProgress.setIndeterminateProgress();
        notifyTimeStateChanged(TimerState.STAND_BY);
      }
    } else {
      changeViewsState(TimerState.FINISHED);
    }
  }

  private long getLeftDuration(SmsSession session) {
    // Wall-clock time is used because the request time is stored and compared again after the
    // controller is recreated.
    long elapsed = System.currentTimeMillis() - session.getRequestTime();
    long leftDuration = session.getLiveTime() - elapsed;
    return leftDuration > 0 ? leftDuration : 0;
  }

  private void startTimer(long fullDuration, long remaining) {
    if (timerProgress != null) {
      timerProgress.setFullDuration(fullDuration);
    }
    timer.start(remaining);
  }

  private void cancelTimer(boolean silent) {
    // The inner timer's onCanceled is empty here, so the FINISHED view state comes only from the
    // non-silent branch; detach stays silent and keeps the stored session so attach can resume it.
    timer.cancel();
    if (!silent) {
      notifyTimeStateChanged(TimerState.FINISHED);
    }
  }

  private void changeTimerVisibility(boolean visible) {
    if(timerProgress != null) {
      timerProgress.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
  }

  private void changeBlockableViewState(boolean isEnabled) {
    if (blockableView != null) {
      blockableView.setEnabled(isEnabled);
    }
  }

  /**
   * Synchronized on this instance only, so it orders calls from one controller, not from others
   * sharing the book.
   */
  private synchronized SmsSession getSmsSession(String session) {
    return session != null ? TIMERS_STORAGE.read(session) : null;
  }

  private synchronized void saveSmsSession(String sessionId, @NonNull SmsSession session) {
    TIMERS_STORAGE.write(sessionId, session);
  }

  private synchronized void deleteSmsSession(String sessionId) {
    TIMERS_STORAGE.delete(sessionId);
  }

  // Drops the last stored session once the storage holds more than the allowed number
  private synchronized void checkStorageStackSize() {
    List<String> keys = TIMERS_STORAGE.getAllKeys();
    int size = keys.size();
    if (size > MAX_STORAGE_CAPACITY) {
      String key = keys.get(size - 1);
      TIMERS_STORAGE.delete(key);
    }
  }

  private void notifyTimeStateChanged(TimerState newState) {
    // Views update on every call, but listeners hear only a change of state.
    changeViewsState(newState);
    if (previewTimerState != newState) {
      previewTimerState = newState;
      for (StateListener listener : listeners) {
        listener.onTimerStateChange(newState);
      }
    }
  }

  private void changeViewsState(TimerState newState) {
    switch (newState) {
      case STAND_BY:
      case IN_PROGRESS:
        changeTimerVisibility(true);
        changeBlockableViewState(false);
        break;
      case FINISHED:
        changeTimerVisibility(false);
        changeBlockableViewState(true);
        break;
    }
  }

  private void checkIsSmsSessionSet() {
    if(smsSessionId == null) {
      throw new IllegalStateException("setupForSession should be called before use controller!");
    }
  }

  public enum TimerState {
    STAND_BY,
    IN_PROGRESS,
    FINISHED
  }

  public interface StateListener {

    void onTimerStateChange(TimerState newState);

    void onTimerStep(long timeRemaining);
  }

  /**
   * Turns countdown callbacks into view updates and state notifications for this controller.
   */
  private final class TimerListener implements CustomCountDownTimer.Listener {

    @Override
    public void onStart(long timeInFuture) {
      notifyTimeStateChanged(TimerState.IN_PROGRESS);
    }

    @Override
    public void onTick(long timeRemaining) {
      if (timerProgress != null) {
        timerProgress.setTimeProgress(TIME_FORMAT, timeRemaining);
      }
      for (StateListener listener : listeners) {
        listener.onTimerStep(timeRemaining);
      }
    }

    @Override
    public void onFinish() {
      if (timerProgress != null) {
        // Forces the display to zero so the view ends on an empty bar and zero time.
        timerProgress.setTimeProgress(TIME_FORMAT, 0);
      }
      notifyTimeStateChanged(TimerState.FINISHED);
    }

    @Override
    public void onCanceled() {

    }
  }

  /**
   * Stored in the book under the session id; zero fields mean no successful response yet.
   */
  private final class SmsSession {

    private long requestTimeMs = 0;
    private long liveTimeMs = 0;

    void onResponseSuccess(long lifetime) {
      // The lifetime is measured from when the response succeeds, not from when the request was
      // sent.
      requestTimeMs = System.currentTimeMillis();
      this.liveTimeMs = lifetime;
    }

    boolean isResponseReceived() {
      return requestTimeMs != 0 && liveTimeMs != 0;
    }

    long getRequestTime() {
      return requestTimeMs;
    }

    long getLiveTime() {
      return liveTimeMs;
    }
  }
}
