/*
 * Stands in for net.osmand.router.TurnType of the (old) OsmAnd library, not served by any
 * registry. Turns are identified by String codes, as the app's direction screens expect.
 */
package net.osmand.router;

public class TurnType {

    public static final String C = "C"; // continue (go straight)
    public static final String TL = "TL"; // turn left
    public static final String TSLL = "TSLL"; // turn slightly left
    public static final String TSHL = "TSHL"; // turn sharply left
    public static final String TR = "TR"; // turn right
    public static final String TSLR = "TSLR"; // turn slightly right
    public static final String TSHR = "TSHR"; // turn sharply right
    public static final String KL = "KL"; // keep left
    public static final String KR = "KR"; // keep right
    public static final String TU = "TU"; // U-turn
    public static final String TRU = "TRU"; // right U-turn

    private final String value;

    private TurnType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static TurnType valueOf(String value) {
        return new TurnType(value == null ? C : value);
    }

    /**
     * Maps a Google Directions "maneuver" value to a turn. A missing or unknown maneuver (Google
     * leaves it out on plain stretches) means going straight on.
     */
    public static TurnType fromGoogle(String maneuver) {
        if (maneuver == null) {
            return valueOf(C);
        }
        switch (maneuver) {
            case "turn-left":
            case "roundabout-left":
                return valueOf(TL);
            case "turn-slight-left":
                return valueOf(TSLL);
            case "turn-sharp-left":
                return valueOf(TSHL);
            case "turn-right":
            case "roundabout-right":
                return valueOf(TR);
            case "turn-slight-right":
                return valueOf(TSLR);
            case "turn-sharp-right":
                return valueOf(TSHR);
            case "keep-left":
            case "fork-left":
            case "ramp-left":
                return valueOf(KL);
            case "keep-right":
            case "fork-right":
            case "ramp-right":
                return valueOf(KR);
            case "uturn-left":
                return valueOf(TU);
            case "uturn-right":
                return valueOf(TRU);
            default:
                return valueOf(C);
        }
    }

    @Override
    public String toString() {
        return value;
    }
}
