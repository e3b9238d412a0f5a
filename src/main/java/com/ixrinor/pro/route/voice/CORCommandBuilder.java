package com.ixrinor.pro.route.voice;

import alice.tuprolog.Int;
import alice.tuprolog.Struct;
import alice.tuprolog.Term;

import net.osmand.router.TurnType;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects voice commands as tuProlog terms (for example prepare_turn(left, 700)) for one prompt;
 * the command player turns them into words.
 */
public class CORCommandBuilder {

    public static final String C_PREPARE_TURN = "prepare_turn";
    public static final String C_TURN = "turn";
    public static final String C_PREPARE_MAKE_UT = "prepare_make_ut";
    public static final String C_MAKE_UT = "make_ut";
    public static final String C_GO_AHEAD = "go_ahead";
    public static final String C_AND_ARRIVE_DESTINATION = "and_arrive_destination";
    public static final String C_REACHED_DESTINATION = "reached_destination";
    public static final String C_ROUTE_NEW_CALC = "route_new_calc";

    public static final String A_LEFT = "left";
    public static final String A_LEFT_SL = "left_sl";
    public static final String A_LEFT_SH = "left_sh";
    public static final String A_LEFT_KEEP = "left_keep";
    public static final String A_RIGHT = "right";
    public static final String A_RIGHT_SL = "right_sl";
    public static final String A_RIGHT_SH = "right_sh";
    public static final String A_RIGHT_KEEP = "right_keep";

    private final CORCommandPlayer commandPlayer;

    private final List<Struct> listStruct = new ArrayList<>();

    public CORCommandBuilder(CORCommandPlayer commandPlayer) {
        this.commandPlayer = commandPlayer;
    }

    private CORCommandBuilder addCommand(String name, Term... args) {
        listStruct.add(new Struct(name, args));
        return this;
    }

    private static boolean isUTurn(TurnType turnType) {
        return TurnType.TU.equals(turnType.getValue()) || TurnType.TRU.equals(turnType.getValue());
    }

    /**
     * The word for a turn, or null for going straight on.
     */
    private static String getTurnAtom(TurnType turnType) {
        String value = turnType.getValue();
        if (TurnType.TL.equals(value)) return A_LEFT;
        if (TurnType.TSLL.equals(value)) return A_LEFT_SL;
        if (TurnType.TSHL.equals(value)) return A_LEFT_SH;
        if (TurnType.KL.equals(value)) return A_LEFT_KEEP;
        if (TurnType.TR.equals(value)) return A_RIGHT;
        if (TurnType.TSLR.equals(value)) return A_RIGHT_SL;
        if (TurnType.TSHR.equals(value)) return A_RIGHT_SH;
        if (TurnType.KR.equals(value)) return A_RIGHT_KEEP;
        return null;
    }

    public CORCommandBuilder prepareTurn(TurnType turnType, double dist) {
        if (isUTurn(turnType)) {
            return addCommand(C_PREPARE_MAKE_UT, new Int((int) dist));
        }
        String atom = getTurnAtom(turnType);
        if (atom == null) {
            return goAhead(dist);
        }
        return addCommand(C_PREPARE_TURN, new Struct(atom), new Int((int) dist));
    }

    public CORCommandBuilder turn(TurnType turnType) {
        if (isUTurn(turnType)) {
            return addCommand(C_MAKE_UT);
        }
        String atom = getTurnAtom(turnType);
        if (atom == null) {
            return this;
        }
        return addCommand(C_TURN, new Struct(atom));
    }

    public CORCommandBuilder goAhead(double dist) {
        return addCommand(C_GO_AHEAD, new Int((int) dist));
    }

    public CORCommandBuilder andArriveAtDestination() {
        return addCommand(C_AND_ARRIVE_DESTINATION);
    }

    public CORCommandBuilder arrivedAtDestination() {
        return addCommand(C_REACHED_DESTINATION);
    }

    /**
     * @param dist metres
     * @param time seconds
     */
    public CORCommandBuilder newRouteCalculated(double dist, int time) {
        return addCommand(C_ROUTE_NEW_CALC, new Int((int) dist), new Int(time));
    }

    public List<String> execute() {
        return commandPlayer.execute(listStruct);
    }

    public void play() {
        commandPlayer.playCommands(this);
    }
}
