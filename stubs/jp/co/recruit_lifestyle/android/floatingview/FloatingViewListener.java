package jp.co.recruit_lifestyle.android.floatingview;

/**
 * Replaces the floating view library's listener (see FloatingViewManager): what a drag of the
 * floating view tells its owner.
 */
public interface FloatingViewListener {
    /** The view was dropped on the trash and removed. */
    void onFinishFloatingView();

    /** A drag ended at (x, y): where the view goes, or where it was dropped on the trash. */
    void onTouchFinished(boolean isFinishing, int x, int y);

    /** A drag began at (x, y). */
    void onTouchStart(int x, int y);
}
