// Stand-in for the analytics library that loads these adapters (the maker's own, not served here): only what the parts call.
package com.npaw.youbora.lib6;

public class YouboraLog {
    public static void error(String message) { System.err.println("[Youbora] ERROR " + message); }
    public static void error(Exception exception) { error(String.valueOf(exception)); }
    public static void debug(String message) { System.out.println("[Youbora] DEBUG " + message); }
}
