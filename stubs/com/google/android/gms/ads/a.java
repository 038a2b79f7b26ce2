// Stand-in for Google Mobile Ads (an ad service, not served by any registry), under the names the app calls: an ad error (code, domain, message).
package com.google.android.gms.ads;

public class a {
    private final int code;
    private final String domain;
    private final String message;

    a(int code, String domain, String message) {
        this.code = code;
        this.domain = domain;
        this.message = message;
    }

    public int a() {
        return code;
    }

    public String b() {
        return domain;
    }

    public String c() {
        return message;
    }
}
