// Stand-in for Google Mobile Ads (an ad service, not served by any registry), under the names the app calls: a rewarded ad. A load always fails through the callback; it is never loaded.
package com.google.android.gms.ads.d0;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.e_2;
import com.google.android.gms.ads.m;

public class b_2 {
    public b_2(Context context, String adUnitId) {
    }

    public void a(e_2 request, d_2 callback) {
        // Every load fails with the fixed error, unlike the real ad, which can load.
        new Handler(Looper.getMainLooper()).post(() -> callback.a(new m()));
    }

    public boolean a() {
        return false;
    }

    public void a(Activity activity, c_2 callback) {
    }
}
