/*
 * A single TextToSpeech init listener for three owners, chosen by type: 0 casts target to
 * MissaoAlarmeActivity, 1 to NativeAppBridge, and any other value to RotaService. For the alarm
 * activity on SUCCESS it sets Brazilian Portuguese, sends audio to the alarm stream and queues the
 * central message. The bridge receives the raw status, and the route service only gets its
 * language set. A target that does not match type makes the cast throw ClassCastException.
 */
package br.com.alvolio.entrega;

import android.media.AudioAttributes;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import kotlin.ResultKt;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final int type;
    public final Object target;

    public TtsInitListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    public final void onInit(int status) {
        switch (this.type) {
            case 0:
                MissaoAlarmeActivity activity = (MissaoAlarmeActivity) this.target;
                // On any status but SUCCESS nothing is set up or spoken.
                if (status == TextToSpeech.SUCCESS) {
                    try {
                        // The engine field is re-read and null-checked before each step. If it is
                        // null at any step, that step is skipped without error.
                        TextToSpeech tts = activity.textToSpeech;
                        if (tts != null) {
                            tts.setLanguage(new Locale("pt", "BR"));
                        }
                        tts = activity.textToSpeech;
                        if (tts != null) {
                            // The message plays on the alarm stream.
                            tts.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                        }
                        tts = activity.textToSpeech;
                        if (tts != null) {
                            // This message waits behind any speech already queued.
                            tts.speak("Recado da central. " + activity.centralMessage.getValue(), TextToSpeech.QUEUE_ADD, (Bundle) null, "recado");
                            return;
                        }
                        return;
                    } catch (Throwable throwable) {
                        // createFailure only wraps the throwable in a Kotlin Result that is then
                        // dropped, so an error in setup or speech ends the callback quietly.
                        ResultKt.createFailure(throwable);
                        return;
                    }
                } else {
                    return;
                }
            case 1:
                // Every status, failures included, is passed on for the bridge to handle itself.
                NativeAppBridge.onTextToSpeechInit((NativeAppBridge) this.target, status);
                return;
            default:
                RotaService rotaService = (RotaService) this.target;
                // Only the language is set for the route service, and nothing is spoken. A
                // non-SUCCESS status does nothing.
                if (status == TextToSpeech.SUCCESS) {
                    try {
                        TextToSpeech tts = rotaService.textToSpeech;
                        if (tts != null) {
                            tts.setLanguage(new Locale("pt", "BR"));
                        }
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                } else {
                    return;
                }
        }
    }
}
