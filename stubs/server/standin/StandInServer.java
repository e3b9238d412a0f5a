/*
 * Stand-in for the app's outside servers (its cloud API, its routing server and the Google web
 * APIs it calls), on one loopback port. Not part of the app: the launcher and the tests start it.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class StandInServer {

    private final HttpServer server;
    private final CloudHandler cloud;

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        cloud = new CloudHandler(this);
        server.createContext("/", cloud);
        GeoHandler geo = new GeoHandler();
        server.createContext("/api/v1/geo/", geo);
        server.createContext("/maps/api/", geo);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** the cloud stand-in, whose state the tests read */
    public CloudHandler getCloud() {
        return cloud;
    }

    /** base URL, e.g. http://127.0.0.1:8765 */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StandInServer s = new StandInServer(port).start();
        System.out.println("stand-in servers on " + s.getUrl());
    }
}
