/*
 * Host stand-in for the phone's text-to-speech engine: Robolectric's TextToSpeech records what is
 * spoken but its engine never finishes starting. Here the engine speaks the default language and,
 * once bound, reports itself ready to the app's OnInitListener, as a real engine does. Put in
 * place by robolectric.properties and Host.install().
 */
package com.motorola.smartmode.host;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@Implements(TextToSpeech.class)
public class TtsEngine extends ShadowTextToSpeech {

    static void install() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
    }

    @Implementation
    @Override
    protected int initTts() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TextToSpeech.OnInitListener listener = getOnInitListener();
                if (listener != null) {
                    listener.onInit(TextToSpeech.SUCCESS);
                }
            }
        });
        return TextToSpeech.SUCCESS;
    }
}
