package com.ixrinor.pro.route;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.camera.Cam;
import com.ixrinor.pro.launcher.Host;

import net.osmand.util.MapUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app past its first-start tutorial on a phone with Google Play and drives the car with one GPS fix a second. */
final class Drive {

    private Drive() {
    }

    static Host start() throws Exception {
        Host host = Cam.start();
        // the command player makes its speech engine in the background
        until(host, () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        return host;
    }

    static CORRoutingHelper routing() {
        return ((MyApplication) RuntimeEnvironment.getApplication()).getRoutingHelper();
    }

    /** Lets time pass until the condition holds (at most 15 s). */
    static void until(Host host, BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen:\n" + host.screen());
            }
            host.run(50);
        }
    }

    /** From the camera screen's route button (past the navigator-in-beta notice) to the route screen. */
    static void openRouteScreen(Host host) throws Exception {
        host.tap("imageViewRoute");
        until(host, () -> host.top() instanceof RouteActivity || host.screen().contains("alert_ok"));
        if (!(host.top() instanceof RouteActivity)) {
            idle(3500);
            host.tap("alert_ok");
        }
        until(host, () -> host.screen().contains("autoCompleteTextViewAddress"));
    }

    /** Taps a view of the screen; suggestions still listed under a field are closed first, as a touch outside does. */
    static void tapPast(Host host, String idName) throws Exception {
        closeSuggestions();
        host.tap(idName);
        host.run(100);
    }

    private static void closeSuggestions() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    /** Types an address and taps the first suggestion (from the Google stand-in or the favourites). */
    static void pick(Host host, String text) throws Exception {
        pick(host, "autoCompleteTextViewAddress", text);
    }

    static void pick(Host host, String fieldId, String text) throws Exception {
        closeSuggestions();
        host.type(fieldId, text);
        idle(1100);
        AutoCompleteTextView field = (AutoCompleteTextView) host.view(fieldId);
        until(host, () -> field.getAdapter().getCount() > 0);
        // the list a focused window shows when the suggestions arrive
        field.showDropDown();
        host.run(100);
        host.tap("textViewAutocompleteMain");
    }

    /** The texts of the last toast shown, or null. */
    static String lastToast() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        if (toasts.isEmpty()) {
            return null;
        }
        Toast toast = toasts.get(toasts.size() - 1);
        return toast.getView() == null ? ShadowToast.getTextOfLatestToast() : texts(toast.getView());
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                b.append(b.length() > 0 && !t.isEmpty() ? " " : "").append(t);
            }
        }
        return b.toString();
    }

    /** What the command player has said so far. */
    static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /** Lets the main looper's clock run on by {@code ms} at once. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A fix one second after the last one. */
    static void fix(Host host, double lat, double lon, float speed) throws Exception {
        idle(1000);
        host.location(lat, lon, speed);
    }

    /** Fixes every 30 m along the straight line to the point, the last one on it. */
    static void to(Host host, double[] from, double lat, double lon) throws Exception {
        int steps = Math.max(1, (int) Math.ceil(MapUtils.getDistance(from[0], from[1], lat, lon) / 30));
        for (int i = 1; i <= steps; i++) {
            fix(host, from[0] + (lat - from[0]) * i / steps, from[1] + (lon - from[1]) * i / steps, 30);
        }
        from[0] = lat;
        from[1] = lon;
    }
}
