/*
 * Relays speech progress to the bridge by posting a BridgeTask through runOnUiThread, so the work
 * runs on the activity's UI thread. Completion posts kind 1 and errors post kind 2. Start events
 * and utterance ids are ignored.
 */
package br.com.alvolio.entrega;

import android.speech.tts.UtteranceProgressListener;

public final class SpeechProgressListener extends UtteranceProgressListener {

    public final NativeAppBridge bridge;

    public SpeechProgressListener(NativeAppBridge nativeAppBridge) {
        this.bridge = nativeAppBridge;
    }

    @Override
    public final void onDone(String utteranceId) {
        this.bridge.activity.runOnUiThread(new BridgeTask(this.bridge, 1));
    }

    @Override
    public final void onError(String utteranceId) {
        this.bridge.activity.runOnUiThread(new BridgeTask(this.bridge, 2));
    }

    @Override
    public final void onStart(String utteranceId) {
    }
}
