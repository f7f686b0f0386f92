package com.solrozo.app.mastech.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.solrozo.app.mastech.main.crash.CrashApplication;

import java.util.Locale;

public class TtsUtil {

    private TextToSpeech mSpeech = null;

    public void initSound(Context context, TextToSpeech.OnInitListener listener){

        // Shuts the previous engine down first so only one instance is ever held.
        if(mSpeech!=null){
            mSpeech.stop();
            mSpeech.shutdown();
            mSpeech = null;
        }
        // Not usable until listener.onInit reports SUCCESS.
        this.mSpeech = new TextToSpeech(context,listener);

    }

    public void stopSound(){
        Lg.d("stopSound---"+(mSpeech!=null&&mSpeech.isSpeaking()));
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
    public static void setChinaOrEnglish(String lold,TextToSpeech s){
        // Only "zh" selects Chinese; every other code falls back to English. A null lold throws.
        Locale locale = lold.equals("zh")?Locale.CHINA:Locale.ENGLISH;
        // Availability is only logged; setLanguage runs regardless.
        int ava = s.isLanguageAvailable(locale);
        int result = s.setLanguage(locale);

        Lg.d("result:" + result+"   "+(lold.equals("zh"))+"   "+ava);
    }

    /**
     * lold return Locale.getLanguage()
     */
    public static void makeSound(String lold, String str,TextToSpeech s, boolean speakSwitch) {
        Lg.d("makeSound:" + s+"   speakSwitch:"+speakSwitch);
        // A null engine or switched-off sound is a silent no-op.
        if(s==null) {
            return;
        }

        if (speakSwitch) {
                Lg.d("makeSound:" + lold + "----str:" + str);
                // The language is set on every call, so it follows lold each time.
                setChinaOrEnglish(lold,s);
                s.speak(str,TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    public static void makeSound(String lold, String str,TextToSpeech s){
        // The user's sound switch from settings decides whether anything is spoken.
        boolean speakSwitch = CrashApplication.getSettingConfig().getSoundSwitch();
        makeSound(lold, str, s ,speakSwitch);
    }

    public static void makeSound(Context context,String str,TextToSpeech s){
        // The device locale's language code, e.g. "zh" for Chinese, which selects the Chinese
        // voice.
        String lold = context.getResources().getConfiguration().locale.getLanguage();

        makeSound(lold,str,s);
    }

    public static int setLanguage2(String lold,TextToSpeech s){
        // Matches Locale constant names, not language codes. Unmatched names leave the language
        // unchanged and return 0, which equals LANG_AVAILABLE.
        if (lold.equals("CANADA")){
            return s.setLanguage(Locale.CANADA);
        }else if (lold.equals("CANADA_FRENCH")){
            return s.setLanguage(Locale.CANADA_FRENCH);
        }else if (lold.equals("CHINA")){
            return s.setLanguage(Locale.CHINA);
        }else if (lold.equals("CHINESE")){
            return s.setLanguage(Locale.CHINESE);
        }else if (lold.equals("ENGLISH")){
            return s.setLanguage(Locale.ENGLISH);
        }else if (lold.equals("FRANCE")){
            return s.setLanguage(Locale.FRANCE);
        }else if (lold.equals("FRENCH")){
            return s.setLanguage(Locale.FRENCH);
        }else if (lold.equals("GERMAN")){
            return s.setLanguage(Locale.GERMAN);
        }else if (lold.equals("GERMANY")){
            return s.setLanguage(Locale.GERMANY);
        }else if (lold.equals("ITALIAN")){
            return s.setLanguage(Locale.ITALIAN);
        }else if (lold.equals("ITALY")){
            return s.setLanguage(Locale.ITALY);
        }else if (lold.equals("JAPAN")){
            return s.setLanguage(Locale.JAPAN);
        }else if (lold.equals("JAPANESE")){
            return s.setLanguage(Locale.JAPANESE);
        }else if (lold.equals("KOREA")){
            return s.setLanguage(Locale.KOREA);
        }else if (lold.equals("KOREAN")) {
            return s.setLanguage(Locale.KOREAN);
        }else if (lold.equals("PRC")){
            return s.setLanguage(Locale.PRC);
        }else if (lold.equals("ROOT")){
            return s.setLanguage(Locale.ROOT);
        }else if (lold.equals("SIMPLIFIED_CHINESE")) {
            return s.setLanguage(Locale.SIMPLIFIED_CHINESE);
        }else if (lold.equals("TAIWAN")){
            return s.setLanguage(Locale.TAIWAN);
        }else if (lold.equals("TRADITIONAL_CHINESE")){
            return s.setLanguage(Locale.TRADITIONAL_CHINESE);
        }else if (lold.equals("UK")){
            return s.setLanguage(Locale.UK);
        }else if (lold.equals("US")){
            return s.setLanguage(Locale.US);
        }
        return 0;
    }

}
