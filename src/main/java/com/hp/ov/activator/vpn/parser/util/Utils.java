package com.hp.ov.activator.vpn.parser.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Returns the matcher when the whole string matches the pattern, else null.
     */
    public static Matcher matches(Pattern pattern, String string) {
        Matcher m = pattern.matcher(string);
        return m.matches() ? m : null;
    }

    public static boolean stringEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean stringEmpty(String string) {
        return string == null || string.isEmpty();
    }

    /**
     * Strips one pair of surrounding double quotes, e.g. "\"to core\"" gives "to core".
     */
    public static String unquote(String string) {
        if (string != null && string.length() >= 2 && string.startsWith("\"") && string.endsWith("\"")) {
            return string.substring(1, string.length() - 1);
        }
        return string;
    }
}
