package cn.renrador.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        // Null and whitespace-only strings such as "  " count as empty.
        return s == null || s.trim().isEmpty();
    }
}
