/*
 * Detects whether the soft keyboard is showing by listening to every global layout pass on the
 * activity's first content child. On each pass it compares the full root view height with the
 * visible window frame. The static map keeps at most one watcher per listener: attach first
 * detaches any existing one, and detach unregisters it and removes it from the map. The listener
 * hears the state on the first pass, and again whenever open/closed or the height in dp changes.
 */
package app.scanner;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import java.util.HashMap;

public class SoftKeyboardWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Static, so each watcher and the views it references stay reachable until detach is called
     * for its listener.
     */
    public static HashMap<KeyboardListener, SoftKeyboardWatcher> watchers = new HashMap<>();
    public KeyboardListener listener;
    public View rootView;
    public float density;
    public float previousRatio;
    public Boolean keyboardOpen = null;

    public SoftKeyboardWatcher(Activity activity, KeyboardListener listener) {
        this.listener = listener;

        // The content view must already be set, or child 0 is missing and the next lines fail.
        ViewGroup content = activity.findViewById(Window.ID_ANDROID_CONTENT);
        rootView = content.getChildAt(0);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        density = dm.density;
    }

    public static void attach(Activity activity, KeyboardListener listener) {
        detach(listener);
        watchers.put(listener, new SoftKeyboardWatcher(activity, listener));
    }

    public static void detach(KeyboardListener listener) {
        if (watchers.containsKey(listener)) {
            watchers.get(listener).release();
            watchers.remove(listener);
        }
    }

    public final void release() {
        listener = null;
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {

        Rect r = new Rect();

        rootView.getWindowVisibleDisplayFrame(r);

        int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
        // Converts pixels to dp; for example a 600 px gap at density 2.5 gives 240 dp, which is
        // above 200 and so counts as open.
        float ratio = heightDiff / density;
        boolean isVisible = ratio > 200;

        if (listener != null) {
            // keyboardOpen starts as null, so the first pass always reports; later passes report
            // only on a change of state or of size.
            if (keyboardOpen == null || isVisible != keyboardOpen || ratio != previousRatio) {
                keyboardOpen = isVisible;
                listener.onKeyboardStateChanged(isVisible, heightDiff);
            }
        }

        // Recorded even when there is no listener, so the next comparison uses the latest layout.
        previousRatio = ratio;
    }

    public interface KeyboardListener {
        void onKeyboardStateChanged(boolean open, int heightDiff);
    }
}
