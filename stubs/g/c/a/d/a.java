// Stand-in for the error reporter the app calls as g.c.a.d.a (not served by any registry): it
// writes the reported throwable to the log.
package g.c.a.d;

import android.util.Log;

public class a {
    public static void b(Throwable throwable) {
        Log.e("error_reporter", "Reported error", throwable);
    }
}
