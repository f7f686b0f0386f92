/*
 * Wraps Android text-to-speech so the app can speak short messages. An instance owns one engine,
 * which initSound replaces, while static helpers speak on whatever engine the caller passes. The
 * makeSound overloads chain together: the Context one takes the device language, the
 * three-argument one reads the sound switch from settings, and the four-argument one picks Chinese
 * or English and speaks. setLanguage2 maps a Locale constant's name to that locale on the engine.
 */
package com.jaltabex.slidingmenu.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.solrozo.app.mastech.main.crash.CrashApplication;
import com.solrozo.app.mastech.utils.Lg;

import java.util.Locale;

public class TtsUtil {
    /**
     * Stays null until initSound runs, so getSpeech can return null.
     */
    private TextToSpeech mSpeech = null;

    // 初始化声音
    public void initSound(Context context, TextToSpeech.OnInitListener listener) {
        // Stops and shuts down the previous engine before replacing it, so the old one does not
        // keep its resources or go on speaking.
        if (null != mSpeech) {
            mSpeech.stop();
            mSpeech.shutdown();
            mSpeech = null;
        }

        // The engine starts asynchronously, and the listener's onInit reports when it is ready.
        mSpeech = new TextToSpeech(context, listener);
    }

    // 停止声音
    public void stopSound() {
        Lg.d("stopSound---" + (mSpeech != null
                && mSpeech.isSpeaking()));
        // A null engine, or one that is silent, is left alone.
        if (null != mSpeech && mSpeech.isSpeaking())
            mSpeech.stop();
    }

    public TextToSpeech getSpeech() {
        return mSpeech;
    }

    /**
     * Only "zh" selects Locale.CHINA; any other code, such as "en" or "fr", falls back to English.
     * curLocale must not be null, because equals is called on it.
     */
    public static void setChinaOrEnglish(String curLocale, TextToSpeech speech) {
        Locale locale = (curLocale
                .equals("zh") ? Locale.CHINA
                : Locale.ENGLISH);

        // 判断是否支持该语言
        int languageAvailable = speech.isLanguageAvailable(locale);

        // 设置朗读语言
        int result = speech.setLanguage(locale);
        Lg.d("result:" + result + "   " + curLocale
                .equals("zh") + "   " + languageAvailable);
    }

    /**
     * 根据语言播放声音
     * @param curLocale
     * @param str
     */
    public static void makeSound(String curLocale, String str, TextToSpeech speech, boolean soundSwitch) {
        Lg.d("makeSound:" + speech + "   speakSwitch:" + soundSwitch);
        // Returning here lets callers pass getSpeech() before initSound has run.
        if (null == speech)// SPEECH为空直接返回
            return;
        if (soundSwitch) {// 声音开关打开
            Lg.d("makeSound:" + curLocale + "----str:" + str);
            // The language is set again on every call, so a change of locale takes effect on the
            // next message.
            setChinaOrEnglish(curLocale, speech);
            // QUEUE_FLUSH drops anything playing or queued, so the newest text replaces the old.
            speech.speak(str, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * 根据语言启动朗读
     *
     * @param curLocale
     * @param str
     */
    public static void makeSound(String curLocale, String str, TextToSpeech speech) {
        // The sound switch is read from settings on each call, so turning it off silences later
        // messages.
        makeSound(curLocale, str, speech, CrashApplication.getSettingConfig().getSoundSwitch());
    }

    /**
     * 通过Context启动朗读
     *
     * @param mContext
     * @param str
     */
    public static void makeSound(Context mContext, String str, TextToSpeech speech) {
        // For example, a device set to Chinese gives "zh" and speaks Chinese, while "en" speaks
        // English.
        String curLocale = mContext
                .getResources().getConfiguration().locale
                .getLanguage();
        makeSound(curLocale, str, speech);
    }

    /**
     * 根据语言设置朗读语言
     *
     * @param curLocale
     * @param speech
     */
    public static int setLanguage2(String curLocale, TextToSpeech speech) {
        // Names must match exactly and are case-sensitive: "US" selects Locale.US, but "us"
        // matches nothing.
        if (curLocale.equals("CANADA"))
            return speech.setLanguage(Locale.CANADA);
        if (curLocale.equals("CANADA_FRENCH"))
            return speech.setLanguage(Locale.CANADA_FRENCH);
        if (curLocale.equals("CHINA"))
            return speech.setLanguage(Locale.CHINA);
        if (curLocale.equals("CHINESE"))
            return speech.setLanguage(Locale.CHINESE);
        if (curLocale.equals("ENGLISH"))
            return speech.setLanguage(Locale.ENGLISH);
        if (curLocale.equals("FRANCE"))
            return speech.setLanguage(Locale.FRANCE);
        if (curLocale.equals("FRENCH"))
            return speech.setLanguage(Locale.FRENCH);
        if (curLocale.equals("GERMAN"))
            return speech.setLanguage(Locale.GERMAN);
        if (curLocale.equals("GERMANY"))
            return speech.setLanguage(Locale.GERMANY);
        if (curLocale.equals("ITALIAN"))
            return speech.setLanguage(Locale.ITALIAN);
        if (curLocale.equals("ITALY"))
            return speech.setLanguage(Locale.ITALY);
        if (curLocale.equals("JAPAN"))
            return speech.setLanguage(Locale.JAPAN);
        if (curLocale.equals("JAPANESE"))
            return speech.setLanguage(Locale.JAPANESE);
        if (curLocale.equals("KOREA"))
            return speech.setLanguage(Locale.KOREA);
        if (curLocale.equals("KOREAN"))
            return speech.setLanguage(Locale.KOREAN);
        if (curLocale.equals("PRC"))
            return speech.setLanguage(Locale.PRC);
        if (curLocale.equals("ROOT"))
            return speech.setLanguage(Locale.ROOT);
        if (curLocale.equals("SIMPLIFIED_CHINESE"))
            return speech.setLanguage(Locale.SIMPLIFIED_CHINESE);
        if (curLocale.equals("TAIWAN"))
            return speech.setLanguage(Locale.TAIWAN);
        if (curLocale.equals("TRADITIONAL_CHINESE"))
            return speech.setLanguage(Locale.TRADITIONAL_CHINESE);
        if (curLocale.equals("UK"))
            return speech.setLanguage(Locale.UK);
        if (curLocale.equals("US"))
            return speech.setLanguage(Locale.US);
        // An unmatched name returns 0 without calling setLanguage, so the engine keeps its current
        // language.
        return 0;
    }

}
