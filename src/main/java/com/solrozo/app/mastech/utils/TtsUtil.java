/*
 * Wraps Android text-to-speech. Each instance owns one engine, which initSound recreates and
 * stopSound silences, while static helpers pick a language and speak. The makeSound overloads
 * chain from a Context, which supplies the UI language, through the app's sound setting, down to
 * the version that sets Chinese or English and speaks. setLanguage2 maps the name of a Locale
 * constant to that locale on a given engine.
 */
package com.solrozo.app.mastech.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.solrozo.app.mastech.main.crash.CrashApplication;

import java.util.Locale;

public class TtsUtil {

    private TextToSpeech mSpeech = null;

    public void initSound(Context context, TextToSpeech.OnInitListener listener){

        // An earlier engine is stopped and shut down first, so repeated calls keep only one engine
        // alive per instance.
        if(mSpeech!=null){
            mSpeech.stop();
            mSpeech.shutdown();
            mSpeech = null;
        }
        // listener receives the engine's init status, but getSpeech returns the engine even before
        // then.
        this.mSpeech = new TextToSpeech(context,listener);

    }

    public void stopSound(){
        Lg.d("stopSound---"+(mSpeech!=null&&mSpeech.isSpeaking()));
        // Stops only speech that is in progress, and the engine stays alive for later use.
        if(mSpeech!=null && mSpeech.isSpeaking()){
            mSpeech.stop();
        }
    }

    public TextToSpeech getSpeech() {
        return mSpeech;
    }

    /**
     * 设置语音
     * zh | en
     */
    public static void setChinaOrEnglish(String language,TextToSpeech speech){
        // Only "zh" selects Chinese; every other code falls back to English. A null language throws.
        Locale locale = language.equals("zh")?Locale.CHINA:Locale.ENGLISH;
        // Both results are only logged, so the caller gets no sign of whether the locale is
        // available or was applied.
        int languageAvailable = speech.isLanguageAvailable(locale);
        int result = speech.setLanguage(locale);

        Lg.d("result:" + result+"   "+(language.equals("zh"))+"   "+languageAvailable);
    }

    /**
     * language return Locale.getLanguage()
     */
    public static void makeSound(String language, String str,TextToSpeech speech, boolean speakSwitch) {
        Lg.d("makeSound:" + speech+"   speakSwitch:"+speakSwitch);
        // A null engine returns silently, before the switch is checked.
        if(speech==null) {
            return;
        }

        // With the switch off, nothing is spoken and the engine's language is left unchanged.
        if (speakSwitch) {
                Lg.d("makeSound:" + language + "----str:" + str);
                // The language is set on every call, so it follows language each time.
                setChinaOrEnglish(language,speech);
                speech.speak(str,TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    public static void makeSound(String language, String str,TextToSpeech speech){
        // The sound setting is read on every call, so a changed setting applies to the next sound.
        boolean speakSwitch = CrashApplication.getSettingConfig().getSoundSwitch();
        makeSound(language, str, speech ,speakSwitch);
    }

    public static void makeSound(Context context,String str,TextToSpeech speech){
        // Uses the UI language code, so for example "zh" speaks in Chinese, while "fr" falls back
        // to English in setChinaOrEnglish.
        String language = context.getResources().getConfiguration().locale.getLanguage();

        makeSound(language,str,speech);
    }

    /**
     * Matches the exact, case-sensitive name of a Locale constant and returns the result of
     * setLanguage; a null name throws.
     */
    public static int setLanguage2(String localeName,TextToSpeech speech){
        if (localeName.equals("CANADA")){
            return speech.setLanguage(Locale.CANADA);
        }else if (localeName.equals("CANADA_FRENCH")){
            return speech.setLanguage(Locale.CANADA_FRENCH);
        }else if (localeName.equals("CHINA")){
            return speech.setLanguage(Locale.CHINA);
        }else if (localeName.equals("CHINESE")){
            return speech.setLanguage(Locale.CHINESE);
        }else if (localeName.equals("ENGLISH")){
            return speech.setLanguage(Locale.ENGLISH);
        }else if (localeName.equals("FRANCE")){
            return speech.setLanguage(Locale.FRANCE);
        }else if (localeName.equals("FRENCH")){
            return speech.setLanguage(Locale.FRENCH);
        }else if (localeName.equals("GERMAN")){
            return speech.setLanguage(Locale.GERMAN);
        }else if (localeName.equals("GERMANY")){
            return speech.setLanguage(Locale.GERMANY);
        }else if (localeName.equals("ITALIAN")){
            return speech.setLanguage(Locale.ITALIAN);
        }else if (localeName.equals("ITALY")){
            return speech.setLanguage(Locale.ITALY);
        }else if (localeName.equals("JAPAN")){
            return speech.setLanguage(Locale.JAPAN);
        }else if (localeName.equals("JAPANESE")){
            return speech.setLanguage(Locale.JAPANESE);
        }else if (localeName.equals("KOREA")){
            return speech.setLanguage(Locale.KOREA);
        }else if (localeName.equals("KOREAN")) {
            return speech.setLanguage(Locale.KOREAN);
        }else if (localeName.equals("PRC")){
            return speech.setLanguage(Locale.PRC);
        }else if (localeName.equals("ROOT")){
            return speech.setLanguage(Locale.ROOT);
        }else if (localeName.equals("SIMPLIFIED_CHINESE")) {
            return speech.setLanguage(Locale.SIMPLIFIED_CHINESE);
        }else if (localeName.equals("TAIWAN")){
            return speech.setLanguage(Locale.TAIWAN);
        }else if (localeName.equals("TRADITIONAL_CHINESE")){
            return speech.setLanguage(Locale.TRADITIONAL_CHINESE);
        }else if (localeName.equals("UK")){
            return speech.setLanguage(Locale.UK);
        }else if (localeName.equals("US")){
            return speech.setLanguage(Locale.US);
        }
        // Unknown names leave the engine unchanged and return 0, the same value as
        // TextToSpeech.LANG_AVAILABLE.
        return 0;
    }

}
