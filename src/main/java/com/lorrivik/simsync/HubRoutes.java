/*
 * Whitelists hub section names and builds their URLs on ORIGIN; "map" gives ORIGIN +
 * "/sims/app?tab=map", while null or an unknown name makes section throw IllegalArgumentException.
 */
package com.lorrivik.simsync;

public final class HubRoutes {
    public static final String ORIGIN = "https://simsync.example";
    private static final String[] SECTIONS = {
        "overview", "sim", "household", "map", "task", "ai",
        "sync", "backup", "help", "world", "lot", "cc",
        "planning", "history", "more"
    };

    private HubRoutes() {}

    public static boolean allowed(String section) {
        for (String item : SECTIONS) {
            if (item.equals(section)) return true;
        }
        return false;
    }

    public static String section(String value) {
        if (!allowed(value)) throw new IllegalArgumentException("Unknown SimSync section");
        return ORIGIN + "/sims/app?tab=" + value;
    }
}
