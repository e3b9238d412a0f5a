package com.ixrinor.pro;

import com.ixrinor.pro.api.Constants;

import standin.StandInServer;

/**
 * The stand-in servers for the tests: started once on a free loopback port, and the app's server
 * setting pointed at them.
 */
public final class StandIn {

    private static StandInServer server;

    private StandIn() {
    }

    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = new StandInServer(0).start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty(Constants.SERVER_PROPERTY, server.getUrl());
        return server;
    }
}
