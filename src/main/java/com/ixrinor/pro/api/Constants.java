package com.ixrinor.pro.api;

/**
 * Server addresses and protocol values shared by the API clients.
 * <p>
 * All three hosts are moved together by the one setting {@link #SERVER_PROPERTY}
 * (a JVM system property, e.g. {@code -Dcom.ixrinor.pro.server=http://127.0.0.1:8765}),
 * which points the app at the stand-in servers on this machine.
 */
public class Constants {

    public static final String SERVER_PROPERTY = "com.ixrinor.pro.server";

    public static String getApiUrl() {
        return System.getProperty(SERVER_PROPERTY, "https://app.example");
    }

    public static String getRoutesUrl() {
        return System.getProperty(SERVER_PROPERTY, "https://routes.example");
    }

    public static String getGoogleUrl() {
        return System.getProperty(SERVER_PROPERTY, "https://maps.googleapis.com");
    }

    public static class Params {
        /** friendship push action_type that asks for friendship; the other one is "accept" */
        public static final String REQUEST = "request";
    }
}
