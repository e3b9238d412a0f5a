package com.ixrinor.pro.route.voice;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import com.ixrinor.pro.route.CORAudioFocusHelperImpl;
import com.ixrinor.pro.route.CORClientContext;

import alice.tuprolog.Struct;
import alice.tuprolog.Term;

import net.osmand.PlatformUtil;

import org.apache.commons.logging.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Speaks voice commands in English through the platform TextToSpeech.
 */
public class CORTTSCommandPlayerImpl implements CORCommandPlayer {
    private static final Log log = PlatformUtil.getLog(CORTTSCommandPlayerImpl.class);

    private static final String LANG_EN = "en";

    private final Context mContext;
    private final CORAudioFocusHelperImpl mAudioFocusHelper = new CORAudioFocusHelperImpl();
    private final int streamType = AudioManager.STREAM_MUSIC;
    private TextToSpeech mTts;
    private volatile boolean ttsReady;
    private boolean languageSet;
    private int utteranceId;

    public CORTTSCommandPlayerImpl(Context ctx, String voiceProvider) throws CORCommandPlayerException {
        mContext = ctx;
        // onInit may come before the constructor returns, so the language is set on first use
        mTts = new TextToSpeech(ctx, status -> {
            if (status != TextToSpeech.SUCCESS) {
                log.error("TextToSpeech initialization failed: " + status);
                return;
            }
            ttsReady = true;
        });
        mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                abandonAudioFocus();
            }

            @Override
            public void onError(String utteranceId) {
                abandonAudioFocus();
            }
        });
    }

    @Override
    public String getLanguage() {
        return LANG_EN;
    }

    @Override
    public CORCommandBuilder newCommandBuilder() {
        return new CORCommandBuilder(this);
    }

    @Override
    public boolean supportsStructuredStreetNames() {
        return false;
    }

    /**
     * Turns each command into its words.
     */
    @Override
    public List<String> execute(List<Struct> params) {
        List<String> phrases = new ArrayList<>();
        for (Struct command : params) {
            String phrase = getPhrase(command);
            if (phrase != null) {
                phrases.add(phrase);
            }
        }
        return phrases;
    }

    private String getPhrase(Struct command) {
        String name = command.getName();
        switch (name) {
            case CORCommandBuilder.C_PREPARE_TURN:
                return "After " + formatDistance(getInt(command, 1)) + " " + getTurnWords(command.getArg(0));
            case CORCommandBuilder.C_TURN:
                return capitalize(getTurnWords(command.getArg(0)));
            case CORCommandBuilder.C_PREPARE_MAKE_UT:
                return "After " + formatDistance(getInt(command, 0)) + " make a U-turn";
            case CORCommandBuilder.C_MAKE_UT:
                return "Make a U-turn";
            case CORCommandBuilder.C_GO_AHEAD:
                return "Go straight ahead for " + formatDistance(getInt(command, 0));
            case CORCommandBuilder.C_AND_ARRIVE_DESTINATION:
                return "and arrive at your destination";
            case CORCommandBuilder.C_REACHED_DESTINATION:
                return "You have reached your destination";
            case CORCommandBuilder.C_ROUTE_NEW_CALC:
                return "The route is " + formatDistance(getInt(command, 0)) + " long, it will take " + formatTime(getInt(command, 1));
            default:
                log.error("Unknown voice command: " + name);
                return null;
        }
    }

    private static int getInt(Struct command, int index) {
        Term arg = command.getArg(index).getTerm();
        return arg instanceof alice.tuprolog.Number ? ((alice.tuprolog.Number) arg).intValue() : 0;
    }

    private static String getTurnWords(Term atom) {
        switch (((Struct) atom.getTerm()).getName()) {
            case CORCommandBuilder.A_LEFT:
                return "turn left";
            case CORCommandBuilder.A_LEFT_SL:
                return "turn slightly left";
            case CORCommandBuilder.A_LEFT_SH:
                return "turn sharply left";
            case CORCommandBuilder.A_LEFT_KEEP:
                return "keep left";
            case CORCommandBuilder.A_RIGHT:
                return "turn right";
            case CORCommandBuilder.A_RIGHT_SL:
                return "turn slightly right";
            case CORCommandBuilder.A_RIGHT_SH:
                return "turn sharply right";
            case CORCommandBuilder.A_RIGHT_KEEP:
                return "keep right";
            default:
                return "go straight";
        }
    }

    private static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Metres rounded to tens below a kilometre, otherwise kilometres with one decimal.
     */
    private static String formatDistance(int meters) {
        if (meters < 1000) {
            return Math.max(10, Math.round(meters / 10f) * 10) + " meters";
        }
        int tenths = Math.round(meters / 100f);
        if (tenths % 10 == 0) {
            return tenths / 10 + (tenths == 10 ? " kilometer" : " kilometers");
        }
        return (tenths / 10) + "." + (tenths % 10) + " kilometers";
    }

    private static String formatTime(int seconds) {
        int minutes = Math.max(1, Math.round(seconds / 60f));
        int hours = minutes / 60;
        minutes = minutes % 60;
        StringBuilder b = new StringBuilder();
        if (hours > 0) {
            b.append(hours).append(hours == 1 ? " hour" : " hours");
        }
        if (minutes > 0) {
            if (b.length() > 0) {
                b.append(" ");
            }
            b.append(minutes).append(minutes == 1 ? " minute" : " minutes");
        }
        return b.toString();
    }

    /**
     * Speaks the builder's commands after the ones already queued, holding audio focus while
     * speaking. Nothing is said until the engine is ready.
     */
    @Override
    public void playCommands(CORCommandBuilder builder) {
        List<String> phrases = builder.execute();
        if (!ttsReady || mTts == null || phrases.isEmpty()) {
            return;
        }
        if (!languageSet) {
            languageSet = true;
            int result = mTts.setLanguage(new Locale(LANG_EN));
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                log.error("TextToSpeech has no voice for " + LANG_EN);
            }
        }
        String text = TextUtils.join(" ", phrases);
        if (mContext instanceof CORClientContext) {
            mAudioFocusHelper.requestFocus((CORClientContext) mContext, streamType);
        }
        Bundle params = new Bundle();
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, streamType);
        mTts.speak(text, TextToSpeech.QUEUE_ADD, params, String.valueOf(++utteranceId));
    }

    /**
     * Stops speaking and drops what is queued.
     */
    @Override
    public void clear() {
        if (mTts != null) {
            mTts.stop();
        }
        abandonAudioFocus();
    }

    private void abandonAudioFocus() {
        if (mContext instanceof CORClientContext) {
            mAudioFocusHelper.abandonFocus((CORClientContext) mContext);
        }
    }
}
