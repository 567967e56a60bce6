package cz.dorvezo.util;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Unit conversions.
 */
public class Units {

    /**
     * @return The density-independent length in whole pixels.
     */
    public static int dp(float dp) {
        return Math.round(dp * AndroidUtil.getResources().getDisplayMetrics().density);
    }
}
