/* Stand-in for the chart SDK (MPAndroidChart 2.x API), not served by any registry: only the members the app calls. */
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption { EaseInBounce, EaseInCirc }
}
