// Stand-in for the tutorial overlay (not served by any registry): a sequence of steps shown one
// after another, each as a plain dialog with the step's text. Each step id is shown once only
// (remembered in the app's preferences); a step whose target view is missing is skipped.
package e.d.a.f;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class a {
    public static class m {
        public static a a(Activity activity) {
            return new a(activity);
        }
    }

    private final Activity activity;
    private final List<e.d.a.a> steps = new ArrayList<>();

    private a(Activity activity) {
        this.activity = activity;
    }

    public void a(e.d.a.a step) {
        steps.add(step);
    }

    public void d() {
        show(0);
    }

    private void show(int index) {
        if (index >= steps.size()) {
            return;
        }
        e.d.a.a step = steps.get(index);
        SharedPreferences preferences = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String key = "tutorial_" + step.id;
        if (step.target == null || preferences.getBoolean(key, false)) {
            show(index + 1);
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (activity.isFinishing()) {
                return;
            }
            preferences.edit().putBoolean(key, true).apply();
            new AlertDialog.Builder(activity)
                    .setMessage(step.text)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(dialog -> {
                        if (step.clickTarget) {
                            step.target.performClick();
                        }
                        show(index + 1);
                    })
                    .show();
        }, step.delay);
    }
}
