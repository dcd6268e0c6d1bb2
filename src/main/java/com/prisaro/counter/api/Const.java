package com.prisaro.counter.api;

public class Const {
    /**
     * -Dcounter.server=127.0.0.1:8888 points the app at a local stand-in of the server (plain http
     * and ws); unset, the addresses below stay as they are.
     */
    public static final String LOCAL_SERVER = System.getProperty("counter.server");

    public static String BASE_URL = LOCAL_SERVER == null ? "https://server.example:8888" : "http://" + LOCAL_SERVER;
    public static String WS_BASE_URL = LOCAL_SERVER == null ? "wss://server.example:8888" : "ws://" + LOCAL_SERVER;

    /**
     * Values sent in the "action" field of each posted action entity.
     */
    public static String ACTION_CONTRACTION = "contraction";
    public static String ACTION_REMOVE = "remove";
    public static String ACTION_CLEAR_HISTORY = "clearHistory";

    public static final String ACK = "ACK";
}
