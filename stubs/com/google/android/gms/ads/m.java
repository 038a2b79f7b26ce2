// Stand-in for Google Mobile Ads (an ad service, not served by any registry), under the names the app calls: a load error. No ad ever loads here.
package com.google.android.gms.ads;

public class m extends a {
    public m() {
        // Always the same fixed error, whereas the real SDK reports each failure's cause.
        super(3, "com.google.android.gms.ads", "No ad to show.");
    }
}
