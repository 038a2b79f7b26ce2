// Stand-in for the tutorial overlay (not served by any registry): one step of a tutorial, its
// id, target view and text, under the names the app calls.
package e.d.a;

import android.view.View;

public class a {
    // Read by the sequence (e.d.a.f.a).
    public long delay;
    public String id;
    public View target;
    public CharSequence text;
    public boolean clickTarget;

    public void a(long delayMillis) {
        delay = delayMillis;
    }

    public void a(String usageId) {
        id = usageId;
    }

    public void a(View view) {
        target = view;
    }

    public void a(CharSequence infoText) {
        text = infoText;
    }

    public void a(e.d.a.g.c_2 focus) {
    }

    public void a(e.d.a.g.d_2 gravity) {
    }

    public void a(Float textSize) {
    }

    public void a(Integer maskColor) {
    }

    /** When true, the target is clicked once the step is dismissed. */
    public void a(boolean performClick) {
        clickTarget = performClick;
    }
}
