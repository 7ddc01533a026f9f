/*
 * Chooses a gesture detector by API level: above Jelly Bean MR1 it wraps the platform
 * GestureDetector, and otherwise it uses LegacyGestureImpl, a hand-written state machine for taps,
 * show press, long press, double taps, scrolls and flings. Callers pass each MotionEvent to
 * onTouchEvent, and callbacks go to the given OnGestureListener, and also to its
 * OnDoubleTapListener side if it implements one. The legacy path posts delayed messages to a
 * Handler: 1 for show press, 2 for long press and 3 for the double-tap timeout. It removes them as
 * movement, lifts or extra fingers rule a gesture out. Touch events and these messages read and
 * write the same fields.
 */
package app.ui;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Gesture detector that uses the framework {@link GestureDetector} on API levels above 17 and its own implementation
 * otherwise.
 */
public final class GestureHelper {

  /**
   * This is the common interface of both detectors, so GestureHelper forwards calls without
   * knowing which one it holds.
   */
  interface GestureImpl {

    public boolean onTouchEvent(MotionEvent event);

    public void setIsLongpressEnabled(boolean isLongpressEnabled);
  }

  static class LegacyGestureImpl implements GestureImpl {

    /**
     * Receives message codes 1 to 3 from this class; a Handler passed to the constructor only
     * supplies its looper.
     */
    private final Handler handler;
    private final GestureDetector.OnGestureListener listener;
    private GestureDetector.OnDoubleTapListener doubleTapListener;
    /**
     * The slops are stored squared and compared with squared distances, so no square root is
     * needed.
     */
    private int doubleTapSlopSquare;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or cancel. The double-tap timeout uses it to
     * tell whether the finger is still on the screen.
     */
    private boolean stillDown;
    /**
     * Set when message 3 arrives while the finger is still down, so that ACTION_UP confirms the
     * single tap instead.
     */
    private boolean deferConfirmSingleTap;
    private boolean longpressEnabled;
    /**
     * Both events are copies made with MotionEvent.obtain, and each is recycled before it is
     * replaced.
     */
    private MotionEvent currentDownEvent;
    private MotionEvent previousUpEvent;
    /**
     * Cleared once the focus moves past the touch slop. alwaysInBiggerTapRegion is kept for the
     * next isConsideredDoubleTap check.
     */
    private boolean alwaysInTapRegion;
    private boolean alwaysInBiggerTapRegion;
    private boolean inLongPress;
    private boolean doubleTapping;
    private int touchSlopSquare;
    private int minimumFlingVelocity;
    private int maximumFlingVelocity;
    /**
     * The down focus is the focus at the last down or pointer change and is used for the slop
     * test. The last focus is where the last scroll was reported, and scroll distances are
     * measured from it.
     */
    private float downFocusX;
    private float downFocusY;
    private float lastFocusX;
    private float lastFocusY;
    private VelocityTracker velocityTracker;
    /**
     * These timeouts are read once, when the class loads.
     */
    private static final int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();

    public LegacyGestureImpl(Context context, GestureDetector.OnGestureListener listener, Handler handler) {
      // Without a given Handler, the no-argument constructor binds to the current thread's looper.
      if (handler != null) {
        this.handler = new GestureHandler(handler);
      } else {
        this.handler = new GestureHandler();
      }
      this.listener = listener;
      // A listener that also implements OnDoubleTapListener receives double-tap callbacks without
      // a separate call.
      if ((listener instanceof GestureDetector.OnDoubleTapListener)) {
        setOnDoubleTapListener((GestureDetector.OnDoubleTapListener) listener);
      }
      // init runs after listener is assigned, so its null check can throw IllegalArgumentException
      // for a null context or a null listener.
      init(context);
    }

    private void init(Context context) {
      if (context == null) {
        throw new IllegalArgumentException("Context must not be null");
      }
      if (listener == null) {
        throw new IllegalArgumentException("OnGestureListener must not be null");
      }
      // Long press detection is enabled until setIsLongpressEnabled turns it off.
      longpressEnabled = true;

      ViewConfiguration configuration = ViewConfiguration.get(context);
      int touchSlop = configuration.getScaledTouchSlop();
      int doubleTapSlop = configuration.getScaledDoubleTapSlop();
      minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
      maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
      touchSlopSquare = touchSlop * touchSlop;
      doubleTapSlopSquare = doubleTapSlop * doubleTapSlop;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener onDoubleTapListener) {
      doubleTapListener = onDoubleTapListener;
    }

    @Override
    public void setIsLongpressEnabled(boolean isLongpressEnabled) {
      longpressEnabled = isLongpressEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
      int action = ev.getAction();

      // The tracker is obtained on the first event after each ACTION_UP or cancel, both of which
      // recycle it.
      if (velocityTracker == null) {
        velocityTracker = VelocityTracker.obtain();
      }
      velocityTracker.addMovement(ev);

      // On ACTION_POINTER_UP the lifting pointer is left out of the focus.
      boolean pointerUp = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
      int skipIndex = pointerUp ? MotionEventCompat2.getActionIndex(ev) : -1;

      // Focus point is the average of all pointers that are still down.
      float sumX = 0.0F;
      float sumY = 0.0F;
      int count = MotionEventCompat2.getPointerCount(ev);
      for (int i = 0; i < count; i++) {
        if (skipIndex != i) {
          sumX += MotionEventCompat2.getX(ev, i);
          sumY += MotionEventCompat2.getY(ev, i);
        }
      }
      // For pointers at x 100 and 300 the focus is 200. When the second one lifts, only 100 is
      // summed and divided by count - 1 = 1, so the focus is 100.
      int div = pointerUp ? count - 1 : count;
      float focusX = sumX / div;
      float focusY = sumY / div;

      boolean handled = false;
      switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_POINTER_DOWN:
          lastFocusX = focusX;
          downFocusX = focusX;
          lastFocusY = focusY;
          downFocusY = focusY;

          // A second finger cancels any pending tap, show press, long press or double tap.
          cancelTaps();
          break;
        case MotionEvent.ACTION_POINTER_UP:
          lastFocusX = focusX;
          downFocusX = focusX;
          lastFocusY = focusY;
          downFocusY = focusY;

          // Velocities are in pixels per second, capped at maximumFlingVelocity.
          velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);

          int upIndex = MotionEventCompat2.getActionIndex(ev);
          int id1 = MotionEventCompat2.getPointerId(ev, upIndex);
          float x1 = VelocityCompat.getXVelocity(velocityTracker, id1);
          float y1 = VelocityCompat.getYVelocity(velocityTracker, id1);
          // If any remaining pointer moves against the lifted one, the tracker is cleared. A
          // negative dot product marks this case: (100, 0) and (-50, 0) give -5000.
          for (int i = 0; i < count; i++) {
            if (i != upIndex) {
              int id2 = MotionEventCompat2.getPointerId(ev, i);
              float dot = x1 * VelocityCompat.getXVelocity(velocityTracker, id2)
                  + y1 * VelocityCompat.getYVelocity(velocityTracker, id2);
              if (dot < 0.0F) {
                velocityTracker.clear();
                break;
              }
            }
          }
          break;
        case MotionEvent.ACTION_DOWN:
          if (doubleTapListener != null) {
            // A pending message 3 means the previous tap ended less than DOUBLE_TAP_TIMEOUT ago.
            boolean hadTapMessage = handler.hasMessages(3);
            if (hadTapMessage) {
              handler.removeMessages(3);
            }
            // A double tap needs a stored down and up, a pending timeout and the checks in
            // isConsideredDoubleTap. Otherwise a new timeout starts for this down.
            if ((currentDownEvent != null) && (previousUpEvent != null) && (hadTapMessage) &&
                    (isConsideredDoubleTap(currentDownEvent, previousUpEvent, ev))) {
              doubleTapping = true;
              handled |= doubleTapListener.onDoubleTap(currentDownEvent);
              handled |= doubleTapListener.onDoubleTapEvent(ev);
            } else {
              handler.sendEmptyMessageDelayed(3, DOUBLE_TAP_TIMEOUT);
            }
          }
          lastFocusX = focusX;
          downFocusX = focusX;
          lastFocusY = focusY;
          downFocusY = focusY;
          // The old copy is recycled before this down replaces it.
          if (currentDownEvent != null) {
            currentDownEvent.recycle();
          }
          currentDownEvent = MotionEvent.obtain(ev);
          alwaysInTapRegion = true;
          alwaysInBiggerTapRegion = true;
          stillDown = true;
          inLongPress = false;
          deferConfirmSingleTap = false;
          if (longpressEnabled) {
            handler.removeMessages(2);

            // Both times are measured from the down time. With a 100 ms tap timeout and a 500 ms
            // long-press timeout, show press fires at down + 100 ms and long press at down + 600
            // ms.
            handler.sendEmptyMessageAtTime(2,
                    currentDownEvent.getDownTime() + TAP_TIMEOUT + LONGPRESS_TIMEOUT);
          }
          handler.sendEmptyMessageAtTime(1, currentDownEvent.getDownTime() + TAP_TIMEOUT);
          
          handled |= listener.onDown(ev);
          break;
        case MotionEvent.ACTION_MOVE:
          float scrollX;
          float scrollY;
          // Once a long press has fired, moves are ignored until the finger lifts.
          if (inLongPress) {
            break;
          }
          // The distance is the last focus minus the current one, so a move to the right gives a
          // negative scrollX.
          scrollX = lastFocusX - focusX;
          scrollY = lastFocusY - focusY;
          if (doubleTapping) {
            handled |= doubleTapListener.onDoubleTapEvent(ev);
          } else if (alwaysInTapRegion) {
            int deltaX = (int) (focusX - downFocusX);
            int deltaY = (int) (focusY - downFocusY);
            int distance = deltaX * deltaX + deltaY * deltaY;
            // With a slop of 8 px the square is 64. A move of (6, 6) gives 72, so scrolling starts
            // and every pending tap, show press and long press message is dropped.
            if (distance > touchSlopSquare) {
              handled = listener.onScroll(currentDownEvent, ev, scrollX, scrollY);
              lastFocusX = focusX;
              lastFocusY = focusY;
              alwaysInTapRegion = false;
              
              handler.removeMessages(3);
              handler.removeMessages(1);
              handler.removeMessages(2);
            }
            // Both flags drop together here, because the bigger region is tested against the same
            // touch slop.
            if (distance > touchSlopSquare) {
              alwaysInBiggerTapRegion = false;
            }
          } else {
            // Moves under 1 px on both axes do not update lastFocus, so they add up until they
            // pass the 1 px threshold.
            if ((Math.abs(scrollX) >= 1.0F) || (Math.abs(scrollY) >= 1.0F)) {
              handled = listener.onScroll(currentDownEvent, ev, scrollX, scrollY);
              lastFocusX = focusX;
              lastFocusY = focusY;
            }
          }
          break;
        case MotionEvent.ACTION_UP:
          stillDown = false;
          // This copy becomes previousUpEvent for the next double-tap check.
          MotionEvent currentUpEvent = MotionEvent.obtain(ev);
          if (doubleTapping) {
            handled |= doubleTapListener.onDoubleTapEvent(ev);
          } else if (inLongPress) {
            handler.removeMessages(3);
            inLongPress = false;
          } else if (alwaysInTapRegion) {
            handled = listener.onSingleTapUp(ev);
            // The single tap is confirmed here if its timeout already passed while the finger was
            // down.
            if ((deferConfirmSingleTap) && (doubleTapListener != null)) {
              doubleTapListener.onSingleTapConfirmed(ev);
            }
          } else {
            VelocityTracker velocityTracker = this.velocityTracker;
            // Only the first pointer's velocity is tested for a fling.
            int pointerId = MotionEventCompat2.getPointerId(ev, 0);

            velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);

            float velocityY = VelocityCompat.getYVelocity(velocityTracker, pointerId);
            float velocityX = VelocityCompat.getXVelocity(velocityTracker, pointerId);
            // The fling fires if either axis exceeds the minimum fling velocity.
            if ((Math.abs(velocityY) > minimumFlingVelocity)
                    || (Math.abs(velocityX) > minimumFlingVelocity)) {
              handled = listener.onFling(currentDownEvent, ev, velocityX, velocityY);
            }
          }
          if (previousUpEvent != null) {
            previousUpEvent.recycle();
          }
          previousUpEvent = currentUpEvent;
          // This is the field, since the local at 673 exists only in the else branch. It is
          // recycled so the next down obtains a fresh tracker.
          if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
          }
          doubleTapping = false;
          deferConfirmSingleTap = false;
          // Show press and long press are dropped, but message 3 stays so that the next
          // ACTION_DOWN can detect a double tap.
          handler.removeMessages(1);
          handler.removeMessages(2);
          break;
        case MotionEvent.ACTION_CANCEL:
          cancel();
          break;
      }
      return handled;
    }

    /**
     * velocityTracker is non-null here, because onTouchEvent obtains it before the switch that
     * calls this method.
     */
    private void cancel() {
      handler.removeMessages(1);
      handler.removeMessages(2);
      handler.removeMessages(3);
      velocityTracker.recycle();
      velocityTracker = null;
      doubleTapping = false;
      stillDown = false;
      alwaysInTapRegion = false;
      alwaysInBiggerTapRegion = false;
      deferConfirmSingleTap = false;
      if (inLongPress) {
        inLongPress = false;
      }
    }

    /**
     * Works like cancel but keeps the velocity tracker and stillDown, because other pointers are
     * still down.
     */
    private void cancelTaps() {
      handler.removeMessages(1);
      handler.removeMessages(2);
      handler.removeMessages(3);
      doubleTapping = false;
      alwaysInTapRegion = false;
      alwaysInBiggerTapRegion = false;
      deferConfirmSingleTap = false;
      if (inLongPress) {
        inLongPress = false;
      }
    }

    /**
     * All three must hold: the first gesture stayed in the bigger tap region, the gap from the
     * first up to the second down is at most the timeout, and the downs are closer than the
     * double-tap slop. With a slop of 100, downs 60 and 70 px apart give 3600 + 4900 = 8500, which
     * is under 10000, so the result is true.
     */
    private boolean isConsideredDoubleTap(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown) {
      if (!alwaysInBiggerTapRegion) {
        return false;
      }

      if (secondDown.getEventTime() - firstUp.getEventTime() > DOUBLE_TAP_TIMEOUT) {
        return false;
      }
      int deltaX = (int) firstDown.getX() - (int) secondDown.getX();
      int deltaY = (int) firstDown.getY() - (int) secondDown.getY();
      return deltaX * deltaX + deltaY * deltaY < doubleTapSlopSquare;
    }

    /**
     * Removing message 3 stops a single-tap confirmation from following the long press.
     * inLongPress makes later moves ignored and makes the lift end quietly.
     */
    private void dispatchLongPress() {
      handler.removeMessages(3);
      deferConfirmSingleTap = false;
      inLongPress = true;
      listener.onLongPress(currentDownEvent);
    }

    /**
     * A non-static inner class, so its callbacks read the outer detector's current events and
     * flags.
     */
    private class GestureHandler extends Handler {

      GestureHandler() {
      }

      GestureHandler(Handler handler) {
        super(handler.getLooper());
      }

      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case 1:
            listener.onShowPress(currentDownEvent);
            break;
          case 2:
            dispatchLongPress();
            break;
          case 3:
            if (doubleTapListener != null) {
              if (!stillDown) {
                doubleTapListener.onSingleTapConfirmed(currentDownEvent);
              } else {
                deferConfirmSingleTap = true;
              }
            }
            break;
          default:
            // Only codes 1 to 3 are posted, so any other code throws.
            throw new RuntimeException("Unknown message " + msg);
        }
      }
    }
  }

  /**
   * Forwards both calls to the platform GestureDetector, built with the same listener and Handler.
   */
  static class ApiGestureImpl implements GestureImpl {

    private final GestureDetector detector;

    public ApiGestureImpl(Context context, GestureDetector.OnGestureListener listener, Handler handler) {
      detector = new GestureDetector(context, listener, handler);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
      return detector.onTouchEvent(ev);
    }

    @Override
    public void setIsLongpressEnabled(boolean isLongpressEnabled) {
      detector.setIsLongpressEnabled(isLongpressEnabled);
    }
  }

  private final GestureImpl implementation;

  public GestureHelper(Context context, GestureDetector.OnGestureListener listener) {
    this(context, listener, null);
  }

  public GestureHelper(Context context, GestureDetector.OnGestureListener listener, Handler handler) {
    // The platform detector is used on API levels above 17, and LegacyGestureImpl on all others.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
      implementation = new ApiGestureImpl(context, listener, handler);
    } else {
      implementation = new LegacyGestureImpl(context, listener, handler);
    }
  }

  public final boolean onTouchEvent(MotionEvent event) {
    return implementation.onTouchEvent(event);
  }

  public final void setLongpressEnabled(boolean enabled) {
    implementation.setIsLongpressEnabled(enabled);
  }
}
