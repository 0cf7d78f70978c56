package com.selvaria.browser;

import android.text.format.DateUtils;

public class DurationFormatUtil {

    private DurationFormatUtil() {
        // Private constructor to assert the util has no state
    }


    /**
     * duration is in seconds. One leading zero is stripped: 65 gives "01:05", then "1:05". 5 gives
     * "0:05", which is kept because its second char is ':'.
     */
    public static String format(long duration) {
        String formatted = DateUtils.formatElapsedTime(duration);
        if (formatted.charAt(0) == '0' && formatted.charAt(1) != ':') {
            return formatted.substring(1);
        }
        return formatted;
    }
}
