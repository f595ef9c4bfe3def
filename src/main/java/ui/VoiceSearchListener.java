/*
 * Receives speech recognizer callbacks for the search screen. On results it submits the first
 * recognized string as the query, and any error shows a short toast. The remaining callbacks are
 * empty, so no progress or partial text appears while the user speaks.
 */
package ui;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import com.albevo.wave_iptv.GlobalSearchActivity;
import com.myapp.wave.R;

import java.util.ArrayList;

/** The voice search's recognizer: the words heard are submitted as the query. */
public final class VoiceSearchListener implements RecognitionListener {
    public final GlobalSearchActivity activity;

    public VoiceSearchListener(GlobalSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> heard = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // A null or empty result list leaves the query unchanged.
        if (heard != null && !heard.isEmpty()) {
            activity.searchView.setQuery(heard.get(0), true);
        }
    }

    @Override
    public void onError(int error) {
        // The error code is not inspected, so every failure shows the same message.
        Toast.makeText(activity, activity.getString(R.string.toast_voice_search_not_available), Toast.LENGTH_SHORT).show();
    }

    @Override public void onReadyForSpeech(Bundle params) { }
    @Override public void onBeginningOfSpeech() { }
    @Override public void onRmsChanged(float rmsdB) { }
    @Override public void onBufferReceived(byte[] buffer) { }
    @Override public void onEndOfSpeech() { }
    @Override public void onPartialResults(Bundle partialResults) { }
    @Override public void onEvent(int eventType, Bundle params) { }
}
