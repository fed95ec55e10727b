/*
 * Floats the view in one overlay window and a centred, untouchable trash icon in another. The
 * touch handler turns raw finger deltas into window moves. A release within the touch slop is a
 * click, a release over the trash removes both windows, and any other release moves the view to
 * releaseTarget, clamped by keepOnScreen. moveTo either jumps or runs a glide that stops once a
 * new drag begins.
 */
package jp.co.recruit_lifestyle.android.floatingview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

/**
 * Replaces the floating view library (jp.co.recruit_lifestyle.android.floatingview), which no
 * registry here serves; written from its callers in this app. It floats one view over other apps
 * in an overlay window: a tap is a click on the view, a drag moves it and shows a trash icon at the
 * bottom of the screen, a release sends it where the options say, and a drop on the trash removes
 * it.
 */
public class FloatingViewManager {

    /**
     * Int codes here, where the library's SHAPE_CIRCLE and SHAPE_RECTANGLE are float ratios; a
     * rectangle only skips the oval clip.
     */
    public static final int SHAPE_CIRCLE = 0;
    public static final int SHAPE_RECTANGLE = 1;

    /** To the nearer side, left or right. */
    public static final int MOVE_DIRECTION_DEFAULT = 0;
    public static final int MOVE_DIRECTION_LEFT = 1;
    public static final int MOVE_DIRECTION_RIGHT = 2;
    /** The view stays where it is dropped. */
    public static final int MOVE_DIRECTION_NONE = 3;
    /** To the nearest of the four edges. */
    public static final int MOVE_DIRECTION_NEAREST = 4;
    /** To the side the view is thrown to; to the nearer side when it is not thrown. */
    public static final int MOVE_DIRECTION_THROWN = 5;

    /** Display modes: always shown, hidden, hidden while another app is full screen. */
    public static final int DISPLAY_MODE_SHOW_ALWAYS = 1;
    public static final int DISPLAY_MODE_HIDE_ALWAYS = 2;
    public static final int DISPLAY_MODE_HIDE_FULLSCREEN = 3;

    /** A fling faster than this, in px per second, throws the view. */
    private static final int THROW_VELOCITY = 1000;

    public static class Options {
        public int shape = SHAPE_CIRCLE;
        /** Distance in px from the edge that a released view moves to. */
        public int overMargin = 0;
        public int moveDirection = MOVE_DIRECTION_DEFAULT;
        /** Released views glide to their place instead of jumping. */
        public boolean usePhysics = true;
        /** Position of the view's top left corner, in px. */
        public int floatingViewX = 0;
        public int floatingViewY = 0;
        /** The view slides in from the nearer side when it is added. */
        public boolean animateInitialMove = true;
    }

    private final Context context;
    private final FloatingViewListener listener;
    private final WindowManager windowManager;
    private final Rect safeInsetRect = new Rect();
    private int fixedTrashIconId, actionTrashIconId;
    private int displayMode = DISPLAY_MODE_SHOW_ALWAYS;
    private boolean iconShown = true, otherAppFullScreen, dragging;
    private View floatingView;
    private ImageView trashView;
    private WindowManager.LayoutParams floatingParams, trashParams;
    private Options options;
    private float downRawX, downRawY;
    private int downX, downY;
    private VelocityTracker velocityTracker;

    public FloatingViewManager(Context context, FloatingViewListener listener) {
        this.context = context;
        this.listener = listener;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setFixedTrashIconImage(int resId) {
        fixedTrashIconId = resId;
    }

    public void setActionTrashIconImage(int resId) {
        actionTrashIconId = resId;
    }

    /** The area that a cutout takes on each side; the view is kept out of it. Null: none. */
    public void setSafeInsetRect(Rect rect) {
        safeInsetRect.set(rect == null ? new Rect() : rect);
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
        updateVisibility();
    }

    public void ShowFloatingIcon(boolean show) {
        iconShown = show;
        updateVisibility();
    }

    public void addViewToWindow(final View view, Options options) {
        this.options = options;
        floatingView = view;
        if (options.shape == SHAPE_CIRCLE) {
            view.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline outline) {
                    outline.setOval(0, 0, v.getWidth(), v.getHeight());
                }
            });
            view.setClipToOutline(true);
        }
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onFloatingViewTouch(v, event);
            }
        });
        view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Full screen is read from this view's own system UI flags here, while the library
                // watches for full screen with a separate observer window.
                otherAppFullScreen = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                updateVisibility();
            }
        });
        updateVisibility();

        final Point target = keepOnScreen(options.floatingViewX, options.floatingViewY);
        floatingParams = overlayParams(0);
        floatingParams.x = target.x;
        floatingParams.y = target.y;
        if (options.animateInitialMove) {
            // Starts just off the nearer side and slides in.
            floatingParams.x = target.x + view.getMeasuredWidth() / 2 < screen().widthPixels / 2
                    ? -view.getMeasuredWidth() : screen().widthPixels;
        }
        windowManager.addView(view, floatingParams);

        trashView = new ImageView(context);
        trashView.setImageResource(fixedTrashIconId);
        trashView.setVisibility(View.GONE);
        trashView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        trashParams = overlayParams(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        trashParams.x = (screen().widthPixels - trashView.getMeasuredWidth()) / 2;
        trashParams.y = screen().heightPixels - safeInsetRect.bottom - 2 * trashView.getMeasuredHeight();
        windowManager.addView(trashView, trashParams);

        if (options.animateInitialMove) {
            moveTo(target, true);
        }
    }

    public void removeAllViewToWindow() {
        if (floatingView != null) {
            windowManager.removeViewImmediate(floatingView);
            windowManager.removeViewImmediate(trashView);
            floatingView = null;
            trashView = null;
        }
    }

    /** The safe insets of the display cutout that the activity's window has; empty without one. */
    public static Rect findCutoutSafeArea(Activity activity) {
        final Rect safeInsetRect = new Rect();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            final DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                safeInsetRect.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                        cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
            }
        }
        return safeInsetRect;
    }

    private boolean onFloatingViewTouch(View view, MotionEvent event) {
        // Raw coordinates: the view moves with the finger, so its own ones barely change.
        final MotionEvent screenEvent = MotionEvent.obtain(event);
        screenEvent.setLocation(event.getRawX(), event.getRawY());
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downRawX = event.getRawX();
            downRawY = event.getRawY();
            downX = floatingParams.x;
            downY = floatingParams.y;
            dragging = false;
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(screenEvent);
        screenEvent.recycle();
        final int x = downX + (int) (event.getRawX() - downRawX);
        final int y = downY + (int) (event.getRawY() - downRawY);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) < ViewConfiguration.get(context).getScaledTouchSlop()) {
                    break;
                }
                if (!dragging) {
                    dragging = true;
                    trashView.setVisibility(View.VISIBLE);
                    listener.onTouchStart(x, y);
                }
                moveTo(new Point(x, y), false);
                // Only the trash image changes while the icon is over it; the library also pulls
                // the icon into the trash.
                trashView.setImageResource(isOverTrash() ? actionTrashIconId : fixedTrashIconId);
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    view.performClick();
                } else if (isOverTrash()) {
                    final int lastX = floatingParams.x, lastY = floatingParams.y;
                    removeAllViewToWindow();
                    listener.onTouchFinished(true, lastX, lastY);
                    listener.onFinishFloatingView();
                } else {
                    trashView.setVisibility(View.GONE);
                    velocityTracker.computeCurrentVelocity(1000);
                    final Point target = releaseTarget(velocityTracker.getXVelocity());
                    moveTo(target, options.usePhysics);
                    listener.onTouchFinished(false, target.x, target.y);
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    trashView.setVisibility(View.GONE);
                    dragging = false;
                }
                break;
        }
        return true;
    }

    /** Where a released view goes, by the options' move direction. */
    private Point releaseTarget(float velocityX) {
        final DisplayMetrics screen = screen();
        final int width = floatingView.getMeasuredWidth(), height = floatingView.getMeasuredHeight();
        final int left = safeInsetRect.left + options.overMargin;
        final int right = screen.widthPixels - safeInsetRect.right - options.overMargin - width;
        final int top = safeInsetRect.top + options.overMargin;
        final int bottom = screen.heightPixels - safeInsetRect.bottom - options.overMargin - height;
        final int x = floatingParams.x, y = floatingParams.y;
        final int nearerSide = x + width / 2 < screen.widthPixels / 2 ? left : right;
        switch (options.moveDirection) {
            case MOVE_DIRECTION_DEFAULT:
                return keepOnScreen(nearerSide, y);
            case MOVE_DIRECTION_LEFT:
                return keepOnScreen(left, y);
            case MOVE_DIRECTION_RIGHT:
                return keepOnScreen(right, y);
            case MOVE_DIRECTION_NEAREST:
                final int toSide = Math.min(x - left, right - x), toEdge = Math.min(y - top, bottom - y);
                return toSide <= toEdge ? keepOnScreen(nearerSide, y)
                        : keepOnScreen(x, y - top < bottom - y ? top : bottom);
            case MOVE_DIRECTION_THROWN:
                if (Math.abs(velocityX) < THROW_VELOCITY) {
                    return keepOnScreen(nearerSide, y);
                }
                return keepOnScreen(velocityX < 0 ? left : right, y);
            default:
                return keepOnScreen(x, y);
        }
    }

    /** The nearest position at which the whole view is on the screen and out of the safe insets. */
    private Point keepOnScreen(int x, int y) {
        final DisplayMetrics screen = screen();
        final int maxX = screen.widthPixels - safeInsetRect.right - floatingView.getMeasuredWidth();
        final int maxY = screen.heightPixels - safeInsetRect.bottom - floatingView.getMeasuredHeight();
        return new Point(Math.max(safeInsetRect.left, Math.min(x, maxX)),
                Math.max(safeInsetRect.top, Math.min(y, maxY)));
    }

    private boolean isOverTrash() {
        final Rect icon = new Rect(floatingParams.x, floatingParams.y,
                floatingParams.x + floatingView.getMeasuredWidth(), floatingParams.y + floatingView.getMeasuredHeight());
        return icon.intersect(trashParams.x, trashParams.y,
                trashParams.x + trashView.getMeasuredWidth(), trashParams.y + trashView.getMeasuredHeight());
    }

    private void moveTo(final Point target, boolean animate) {
        final View view = floatingView;
        if (!animate) {
            floatingParams.x = target.x;
            floatingParams.y = target.y;
            windowManager.updateViewLayout(view, floatingParams);
            return;
        }
        final int fromX = floatingParams.x, fromY = floatingParams.y;
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        // A fixed 300 ms overshoot glide whatever the release speed, where the library, with
        // usePhysics on, moves the view by fling and spring physics.
        animator.setInterpolator(new OvershootInterpolator());
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Stops once the view is removed, or taken by a new drag.
                if (floatingView != view || dragging) {
                    animation.cancel();
                    return;
                }
                final float f = (float) animation.getAnimatedValue();
                floatingParams.x = fromX + Math.round((target.x - fromX) * f);
                floatingParams.y = fromY + Math.round((target.y - fromY) * f);
                windowManager.updateViewLayout(view, floatingParams);
            }
        });
        animator.start();
    }

    private void updateVisibility() {
        if (floatingView != null) {
            final boolean shown = iconShown && (displayMode == DISPLAY_MODE_SHOW_ALWAYS
                    || (displayMode == DISPLAY_MODE_HIDE_FULLSCREEN && !otherAppFullScreen));
            floatingView.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    private DisplayMetrics screen() {
        return context.getResources().getDisplayMetrics();
    }

    private static WindowManager.LayoutParams overlayParams(int flags) {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | flags,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }
}
