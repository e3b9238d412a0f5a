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
 * Speaks voice commands through the platform TextToSpeech, in English or Russian.
 */
public class CORTTSCommandPlayerImpl implements CORCommandPlayer {
    private static final Log log = PlatformUtil.getLog(CORTTSCommandPlayerImpl.class);

    private static final String LANG_EN = "en";
    private static final String LANG_RU = "ru";
    private static final String TTS_SUFFIX = "-tts";

    private final Context mContext;
    private final String language;
    private final CORAudioFocusHelperImpl mAudioFocusHelper = new CORAudioFocusHelperImpl();
    private final int streamType = AudioManager.STREAM_MUSIC;
    private TextToSpeech mTts;
    private volatile boolean ttsReady;
    private boolean languageSet;
    private int utteranceId;

    /**
     * @param voiceProvider a voice such as "ru-tts", or null for the device language
     * @throws CORCommandPlayerException when the named voice has no phrases
     */
    public CORTTSCommandPlayerImpl(Context ctx, String voiceProvider) throws CORCommandPlayerException {
        mContext = ctx;
        String lang;
        if (voiceProvider == null) {
            lang = Locale.getDefault().getLanguage();
            if (!isSupported(lang)) {
                lang = LANG_EN;
            }
        } else {
            lang = voiceProvider.endsWith(TTS_SUFFIX)
                    ? voiceProvider.substring(0, voiceProvider.length() - TTS_SUFFIX.length()) : voiceProvider;
            if (!isSupported(lang)) {
                throw new CORCommandPlayerException("Unsupported voice: " + voiceProvider);
            }
        }
        language = lang;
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

    private static boolean isSupported(String lang) {
        return LANG_EN.equals(lang) || LANG_RU.equals(lang);
    }

    private boolean isRu() {
        return LANG_RU.equals(language);
    }

    @Override
    public String getLanguage() {
        return language;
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
                return (isRu() ? "Через " : "After ") + formatDistance(getInt(command, 1)) + " "
                        + getTurnWords(command.getArg(0));
            case CORCommandBuilder.C_TURN:
                return capitalize(getTurnWords(command.getArg(0)));
            case CORCommandBuilder.C_PREPARE_MAKE_UT:
                return (isRu() ? "Через " : "After ") + formatDistance(getInt(command, 0))
                        + (isRu() ? " развернитесь" : " make a U-turn");
            case CORCommandBuilder.C_MAKE_UT:
                return isRu() ? "Развернитесь" : "Make a U-turn";
            case CORCommandBuilder.C_GO_AHEAD:
                return (isRu() ? "Двигайтесь прямо " : "Go straight ahead for ") + formatDistance(getInt(command, 0));
            case CORCommandBuilder.C_AND_ARRIVE_DESTINATION:
                return isRu() ? "и вы прибудете в пункт назначения" : "and arrive at your destination";
            case CORCommandBuilder.C_REACHED_DESTINATION:
                return isRu() ? "Вы прибыли в пункт назначения" : "You have reached your destination";
            case CORCommandBuilder.C_ROUTE_NEW_CALC:
                return isRu()
                        ? "Маршрут построен, " + formatDistance(getInt(command, 0)) + ", в пути " + formatTime(getInt(command, 1))
                        : "The route is " + formatDistance(getInt(command, 0)) + " long, it will take " + formatTime(getInt(command, 1));
            default:
                log.error("Unknown voice command: " + name);
                return null;
        }
    }

    private static int getInt(Struct command, int index) {
        Term arg = command.getArg(index).getTerm();
        return arg instanceof alice.tuprolog.Number ? ((alice.tuprolog.Number) arg).intValue() : 0;
    }

    private String getTurnWords(Term atom) {
        String turn = ((Struct) atom.getTerm()).getName();
        boolean ru = isRu();
        switch (turn) {
            case CORCommandBuilder.A_LEFT:
                return ru ? "поверните налево" : "turn left";
            case CORCommandBuilder.A_LEFT_SL:
                return ru ? "плавно поверните налево" : "turn slightly left";
            case CORCommandBuilder.A_LEFT_SH:
                return ru ? "резко поверните налево" : "turn sharply left";
            case CORCommandBuilder.A_LEFT_KEEP:
                return ru ? "держитесь левее" : "keep left";
            case CORCommandBuilder.A_RIGHT:
                return ru ? "поверните направо" : "turn right";
            case CORCommandBuilder.A_RIGHT_SL:
                return ru ? "плавно поверните направо" : "turn slightly right";
            case CORCommandBuilder.A_RIGHT_SH:
                return ru ? "резко поверните направо" : "turn sharply right";
            case CORCommandBuilder.A_RIGHT_KEEP:
                return ru ? "держитесь правее" : "keep right";
            default:
                return ru ? "двигайтесь прямо" : "go straight";
        }
    }

    private static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Metres rounded to tens below a kilometre, otherwise kilometres with one decimal.
     */
    private String formatDistance(int meters) {
        if (meters < 1000) {
            int m = Math.max(10, Math.round(meters / 10f) * 10);
            return m + (isRu() ? " " + ruPlural(m, "метр", "метра", "метров") : " meters");
        }
        int tenths = Math.round(meters / 100f);
        if (tenths % 10 == 0) {
            int km = tenths / 10;
            return km + (isRu() ? " " + ruPlural(km, "километр", "километра", "километров")
                    : km == 1 ? " kilometer" : " kilometers");
        }
        String km = (tenths / 10) + (isRu() ? "," : ".") + (tenths % 10);
        return km + (isRu() ? " километра" : " kilometers");
    }

    private String formatTime(int seconds) {
        int minutes = Math.max(1, Math.round(seconds / 60f));
        int hours = minutes / 60;
        minutes = minutes % 60;
        StringBuilder b = new StringBuilder();
        if (hours > 0) {
            b.append(hours).append(isRu() ? " " + ruPlural(hours, "час", "часа", "часов") : hours == 1 ? " hour" : " hours");
        }
        if (minutes > 0) {
            if (b.length() > 0) {
                b.append(" ");
            }
            b.append(minutes).append(isRu() ? " " + ruPlural(minutes, "минута", "минуты", "минут")
                    : minutes == 1 ? " minute" : " minutes");
        }
        return b.toString();
    }

    private static String ruPlural(int n, String one, String few, String many) {
        int n100 = n % 100;
        int n10 = n % 10;
        if (n100 >= 11 && n100 <= 14) {
            return many;
        }
        if (n10 == 1) {
            return one;
        }
        if (n10 >= 2 && n10 <= 4) {
            return few;
        }
        return many;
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
            int result = mTts.setLanguage(new Locale(language));
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                log.error("TextToSpeech has no voice for " + language);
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
