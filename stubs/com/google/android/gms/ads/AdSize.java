// Stand-in for Google Mobile Ads (com.google.android.gms.ads): no ad ever loads; listeners hear a failure.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    public AdSize(int width, int height) {
    }
}
