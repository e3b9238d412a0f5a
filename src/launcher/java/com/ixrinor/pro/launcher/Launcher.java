package com.ixrinor.pro.launcher;

import android.content.Intent;

import com.ixrinor.pro.api.Constants;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import standin.StandInServer;

/**
 * Starts the app as a phone would, under Robolectric, against the stand-in servers on this machine
 * (or the server named by {@code -Dcom.ixrinor.pro.server}), and lets a person use it with lines on
 * standard input. After each step it writes a PNG of the top window to target/screens and prints
 * the shown views. Commands:
 * <pre>
 * tap ID | longtap ID | drag ID DY | type ID TEXT | item ID POSITION | back
 * broadcast ACTION [KEY=VALUE ...] | intent ACTIVITY [KEY=VALUE ...]
 * widget PROVIDER ID | notification N [ACTION|VIEWID] | location LAT LON [SPEED] | wait MS | quit
 * doubletap ID | tapat ID X Y | scroll ID | enter ID
 * deny PERMISSION | allow PERMISSION | start | shake | light LUX | charger on|off | battery PCT
 * wifi on|off | sdcard
 * </pre>
 * ID is a view's id name (or its text); extra values true/false are booleans, others strings.
 * {@code -Dlocale=ru-rRU} sets the phone's language and country.
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        StandInServer server = null;
        if (System.getProperty(Constants.SERVER_PROPERTY) == null) {
            server = new StandInServer(0).start();
            System.setProperty(Constants.SERVER_PROPERTY, server.getUrl());
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // windows get real surfaces under native graphics, as a platform drag needs
        System.setProperty("robolectric.useRealDrawTraversals", "true");
        System.out.println("server " + System.getProperty(Constants.SERVER_PROPERTY));
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        if (server != null)
            server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The Robolectric session; not named *Test, so the test run leaves it alone. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.Binding.class, Host.Muxer.class, Host.Frames.class, Host.Jpeg.class})
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {

        private static final long SETTLE_MS = 500;
        private final File screens = new File(System.getProperty("com.ixrinor.pro.screens", "target/screens"));
        private int step;

        @Test
        public void run() throws Exception {
            File[] old = screens.listFiles();
            if (old != null)
                for (File f : old)
                    if (f.getName().endsWith(".png"))
                        f.delete();
            // The phone's language and country, e.g. -Dlocale=ru-rRU
            if (System.getProperty("locale") != null)
                RuntimeEnvironment.setQualifiers("+" + System.getProperty("locale"));
            Host host = new Host();
            host.hardware();
            step(host, "start");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#"))
                    step(host, line);
            }
        }

        private void step(Host host, String line) throws Exception {
            System.out.println("> " + line);
            try {
                command(host, line);
                host.run(SETTLE_MS);
            } catch (Throwable t) {
                System.out.println("! " + t);
                for (Throwable c = t.getCause(); c != null; c = c.getCause())
                    System.out.println("!   caused by " + c);
                // The host's own errors (no such view...) need no trace; the app's do.
                StackTraceElement[] trace = t.getStackTrace();
                boolean own = trace.length > 0 && trace[0].getClassName().startsWith(Host.class.getName());
                for (int i = 0; !own && i < Math.min(Integer.getInteger("trace", 8), trace.length); i++)
                    System.out.println("!     at " + trace[i]);
            }
            String name = String.format("%03d-%s.png", step++, line.replaceAll("[^A-Za-z0-9_.-]+", "_"));
            try {
                host.screenshot(new File(screens, name.length() > 60 ? name.substring(0, 56) + ".png" : name));
                System.out.print(host.screen());
            } catch (Throwable t) {
                System.out.println("! screen: " + t);
            }
        }

        private void command(Host host, String line) throws Exception {
            String[] w = line.split("\\s+", 3);
            String arg = w.length > 1 ? w[1] : "";
            String rest = w.length > 2 ? w[2] : "";
            switch (w[0]) {
            case "start":
                host.launch();
                break;
            case "tap":
                host.tap(line.substring(4).trim());
                break;
            case "longtap":
                host.longTap(line.substring(8).trim());
                break;
            case "drag":
                host.drag(arg, Float.parseFloat(rest.trim()));
                break;
            case "type":
                host.type(arg, rest);
                break;
            case "item":
                host.item(arg, Integer.parseInt(rest.trim()));
                break;
            case "back":
                host.back();
                break;
            case "broadcast":
                host.broadcast(extras(new Intent(arg), rest));
                break;
            case "intent":
                host.open(extras(host.activityIntent(arg), rest));
                break;
            case "widget":
                host.widget(arg, rest.trim());
                break;
            case "notification":
                if (rest.trim().matches("[^0-9].*"))
                    host.notification(Integer.parseInt(arg), rest.trim());
                else
                    host.notification(Integer.parseInt(arg), rest.isEmpty() ? -1 : Integer.parseInt(rest.trim()));
                break;
            case "location":
                String[] p = rest.split("\\s+");
                host.location(Double.parseDouble(arg), Double.parseDouble(p[0]), p.length > 1 ? Float.parseFloat(p[1]) : Float.NaN);
                break;
            case "deny":
                host.deny(arg.contains(".") ? arg : "android.permission." + arg);
                break;
            case "allow":
                host.allow(arg.contains(".") ? arg : "android.permission." + arg);
                break;
            case "doubletap":
                host.doubleTap(line.substring(10).trim());
                break;
            case "tapat":
                String[] xy = rest.trim().split("\\s+");
                host.tapAt(arg, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                break;
            case "enter":
                host.enter(arg);
                break;
            case "scroll":
                host.scroll(line.substring(7).trim());
                break;
            case "shake":
                host.shake();
                break;
            case "light":
                host.light(Float.parseFloat(arg));
                break;
            case "charger":
                host.charger(arg.equals("on"));
                break;
            case "battery":
                host.battery(Integer.parseInt(arg));
                break;
            case "wifi":
                host.wifi(arg.equals("on"));
                break;
            case "sdcard":
                host.insertSdCard();
                break;
            case "wait":
                host.pass(Long.parseLong(arg));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + w[0]);
            }
        }

        /** KEY=VALUE pairs; a value runs to the next " KEY=", so it may hold spaces (JSON). */
        private static Intent extras(Intent intent, String pairs) {
            if (pairs.trim().isEmpty())
                return intent;
            for (String pair : pairs.trim().split("\\s+(?=[\\w.]+=)")) {
                int eq = pair.indexOf('=');
                String key = pair.substring(0, eq);
                String value = pair.substring(eq + 1);
                if (value.equals("true") || value.equals("false"))
                    intent.putExtra(key, Boolean.parseBoolean(value));
                else
                    intent.putExtra(key, value);
            }
            return intent;
        }
    }
}
