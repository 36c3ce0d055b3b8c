package br.com.alvolio.entrega;

import android.media.AudioAttributes;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import kotlin.ResultKt;

/**
 * Picks its work from type: 0 expects a MissaoAlarmeActivity target, 1 a NativeAppBridge, and any
 * other value a RotaService. A target of the wrong class throws ClassCastException in onInit.
 */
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
                int notificationId = MissaoAlarmeActivity.NOTIFICATION_ID;
                // Status 0 is TextToSpeech.SUCCESS. On any other status nothing is set up or
                // spoken.
                if (status == 0) {
                    try {
                        // The field is read again before each step and null-checked each time, so
                        // any step whose engine is missing is skipped.
                        TextToSpeech textToSpeech = activity.textToSpeech;
                        if (textToSpeech != null) {
                            textToSpeech.setLanguage(new Locale("pt", "BR"));
                        }
                        TextToSpeech textToSpeech2 = activity.textToSpeech;
                        if (textToSpeech2 != null) {
                            // Usage 4 is AudioAttributes.USAGE_ALARM, so the message plays on the
                            // alarm stream.
                            textToSpeech2.setAudioAttributes(new AudioAttributes.Builder().setUsage(4).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                        }
                        TextToSpeech textToSpeech3 = activity.textToSpeech;
                        if (textToSpeech3 != null) {
                            // Queue mode 1 is TextToSpeech.QUEUE_ADD, so this message waits behind
                            // any speech already queued.
                            textToSpeech3.speak("Recado da central. " + activity.centralMessage.getValue(), 1, (Bundle) null, "recado");
                            return;
                        }
                        return;
                    } catch (Throwable throwable) {
                        ResultKt.createFailure(throwable);
                        return;
                    }
                } else {
                    return;
                }
            case 1:
                NativeAppBridge.onTextToSpeechInit((NativeAppBridge) this.target, status);
                return;
            default:
                RotaService rotaService = (RotaService) this.target;
                boolean running = RotaService.isRunning;
                // This target only gets its language set. Only Exception is caught here, not
                // Throwable.
                if (status == 0) {
                    try {
                        TextToSpeech textToSpeech4 = rotaService.textToSpeech;
                        if (textToSpeech4 != null) {
                            textToSpeech4.setLanguage(new Locale("pt", "BR"));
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
