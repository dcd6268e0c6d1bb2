package com.prisaro.counter.api;

public class Const {
    public static String BASE_URL = "https://server.example:8888";
    public static String WS_BASE_URL = "wss://server.example:8888";

    /**
     * Values sent in the "action" field of each posted action entity.
     */
    public static String ACTION_CONTRACTION = "contraction";
    public static String ACTION_REMOVE = "remove";
    public static String ACTION_CLEAR_HISTORY = "clearHistory";

    public static final String ACK = "ACK";
}
