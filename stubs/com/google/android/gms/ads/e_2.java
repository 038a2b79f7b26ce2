// Stand-in for Google Mobile Ads (an ad service, not served by any registry), under the names the app calls: an ad request and its builder.
package com.google.android.gms.ads;

public class e_2 {
    public static class a {
        public e_2 a() {
            return new e_2();
        }
    }
}
