/*
 * Static helpers for Android views. They find the decor root of an Activity or the root of a
 * Dialog or PopupWindow, give a root view's on-screen offset, and report whether a view is hidden.
 * A message prefix is built once in the static block and used when an unsupported popup object is
 * logged.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.view.View;
import android.widget.PopupWindow;

public class ViewUtils {
    private static final String tag = ViewUtils.class.getSimpleName();
    private static final String prefix;
    public static boolean debug = false;

    static {
        // Each character is XORed with a key picked by its position modulo 5, and the interned
        // result becomes prefix.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        int limit = length;
        char[] buffer = chars;
        int state;
        if (length == 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                char[] work = buffer;
                int at = pos;
                while (true) {
                    char ch = work[at];
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 118;
                            break;
                        case 1:
                            key = 101;
                            break;
                        case 2:
                            key = 21;
                            break;
                        case 3:
                            key = 78;
                            break;
                        default:
                            key = 105;
                            break;
                    }
                    work[at] = (char) (ch ^ key);
                    pos++;
                    if ((limit = limit) != 0) {
                        break;
                    }
                    work = buffer;
                    at = limit;
                }
                state = 1;
                continue;
            }
            if ((limit = limit) <= pos) {
                String value = new String(buffer).intern();
                int end = limit;
                prefix = value;
                break;
            }
            state = 0;
        }
    }

    public static View getRootView(Activity activity) {
        return activity.getWindow().getDecorView().getRootView();
    }

    /**
     * Takes Object so either popup type can be passed. Any other type, including null, is logged
     * with the prefix and yields null.
     */
    public static View getPopupRootView(Object obj) {
        View view = null;
        if (obj instanceof Dialog) {
            view = ((Dialog) obj).getWindow().getDecorView().getRootView();
        } else if (obj instanceof PopupWindow) {
            // A PopupWindow is reached through its content view, which must be set for this to
            // work.
            view = ((PopupWindow) obj).getContentView().getRootView();
        } else {
            Logger.warn(tag, prefix + obj);
        }
        return view;
    }

    public static Point getOffset(View view) {
        Point origin = new Point();
        // Only a root view gets its screen location; a child view always reports (0, 0). For
        // example, a root drawn at x 0, y 63 returns (0, 63).
        if (view == view.getRootView()) {
            int[] loc = new int[2];
            view.getLocationOnScreen(loc);
            origin.set(loc[0], loc[1]);
        } else {
            origin.set(0, 0);
        }
        return origin;
    }

    public static boolean isHidden(View view) {
        // INVISIBLE and GONE both count as hidden. Only the view's own visibility is checked, not
        // its parents'.
        return view.getVisibility() == View.INVISIBLE || view.getVisibility() == View.GONE;
    }
}
