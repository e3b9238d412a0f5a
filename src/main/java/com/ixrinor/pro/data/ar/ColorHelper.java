/*
 * Maps a group key from marker data to a fixed text and background ColorInfo pair. The table is
 * filled once in a static block, and groups that are not in it fall back to ColorInfo.DEFAULT.
 */
package com.ixrinor.pro.data.ar;

import java.util.HashMap;
import java.util.Map;

public class ColorHelper {
    private static final Map<String, ColorInfo> HARDCODED_GROUPS = new HashMap<>();

    static {
        HARDCODED_GROUPS.put("kirishi_avtoservis", new ColorInfo(0xFFE57B23, 0xFF017EC0));
        HARDCODED_GROUPS.put("tatneft", new ColorInfo(0xFFEE3942, 0xFF19B374));
        HARDCODED_GROUPS.put("shell", new ColorInfo(0xFFCE000A, 0xFFF6D215));
        HARDCODED_GROUPS.put("tnk", new ColorInfo(0xFFFFFFFF, 0xFF1A3B94));
        HARDCODED_GROUPS.put("lukoil", new ColorInfo(0xFFFFFFFF, 0xFFDF0029));
        HARDCODED_GROUPS.put("rosneft", new ColorInfo(0xFF000000, 0xFFE6B228));
        HARDCODED_GROUPS.put("bp_gb", new ColorInfo(0xFF007800, 0xFFFCFF02));
        HARDCODED_GROUPS.put("bp_usa", new ColorInfo(0xFF007800, 0xFFFCFF02));
        HARDCODED_GROUPS.put("statoil", new ColorInfo(0xFF052452, 0xFFF88302));
        HARDCODED_GROUPS.put("neste", new ColorInfo(0xFF394D92, 0xFFACC13E));
    }

    /**
     * Returns the table pair only on an exact, case-sensitive key match. A null group, an unlisted
     * group or one that differs in case gets DEFAULT, so callers always receive a non-null
     * ColorInfo.
     */
    public static ColorInfo getColorBasedOnGroup(String group) {
        ColorInfo result = ColorInfo.DEFAULT;
        if (group != null && HARDCODED_GROUPS.containsKey(group)) {
            result = HARDCODED_GROUPS.get(group);
        }
        return result;
    }
}
