// Stand-in for the Tencent Cloud ASR SDK's QCloudOneSentenceRecognizer: records one sentence and
// recognises it. There is no microphone or cloud service here: what the user says is handed in
// with hear(phrase), which is what a test or the launcher uses as the microphone.
package com.tencent.cloud.qcloudasrsdk.recognizer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class QCloudOneSentenceRecognizer {

    private static String heardPhrase;

    private final Activity activity;
    private final String appId;
    private QCloudOneSentenceRecognizerListener callback;
    private QCloudOneSentenceRecognizerAudioPathListener audioPathListener;
    private String engineType;
    private boolean recording;

    public QCloudOneSentenceRecognizer(Activity activity, String appId, String secretId, String secretKey) {
        this.activity = activity;
        // secretId and secretKey are ignored here; the Tencent Cloud SDK signs its requests with
        // them.
        this.appId = appId;
    }

    /** The microphone of this stand-in: the phrase the next stopRecognizeWithRecorder recognises. */
    public static synchronized void hear(String phrase) {
        heardPhrase = phrase;
    }

    private static synchronized String takeHeardPhrase() {
        String phrase = heardPhrase;
        heardPhrase = null;
        return phrase;
    }

    public void setCallback(QCloudOneSentenceRecognizerListener callback) {
        this.callback = callback;
    }

    /** engSerViceType is the engine model, such as "16k_zh" or "16k_en"; the filters are not applied. */
    public void setDefaultParams(int filterDirty, int filterModal, int filterPunc, int convertNumMode,
                                 String hotwordId, String engSerViceType) {
        this.engineType = engSerViceType;
    }

    /** No audio file is written here, so this listener is never called. */
    public void setQCloudOneSentenceRecognizerAudioPathListener(QCloudOneSentenceRecognizerAudioPathListener listener) {
        this.audioPathListener = listener;
    }

    /** Starts "recording": didStartRecord is called before this returns. */
    public void recognizeWithRecorder() throws Exception {
        if (recording) {
            throw new IllegalStateException("already recording");
        }
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("the app id is empty");
        }
        if (engineType == null || engineType.isEmpty()) {
            throw new IllegalStateException("no engine model: call setDefaultParams first");
        }
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("the RECORD_AUDIO permission is not granted");
        }
        recording = true;
        if (callback != null) {
            callback.didStartRecord();
        }
    }

    /**
     * Stops recording: didStopRecord, then recognizeResult with the heard phrase as
     * {"Response":{"Result":"<phrase>"}}, or with an exception when nothing was heard.
     */
    public void stopRecognizeWithRecorder() {
        if (!recording) {
            return;
        }
        recording = false;
        if (callback == null) {
            takeHeardPhrase();
            return;
        }
        callback.didStopRecord();
        String phrase = takeHeardPhrase();
        if (phrase == null) {
            callback.recognizeResult(this, null, new Exception("no speech was heard"));
            return;
        }
        try {
            JSONObject response = new JSONObject().put("Result", phrase);
            String json = new JSONObject().put("Response", response).toString();
            callback.recognizeResult(this, json, null);
        } catch (JSONException e) {
            callback.recognizeResult(this, null, e);
        }
    }

    /** Releases the recorder: a recording in progress stops (didStopRecord) without a result. */
    public void unBindAudioAudioService() {
        if (recording) {
            recording = false;
            if (callback != null) {
                callback.didStopRecord();
            }
        }
        callback = null;
        audioPathListener = null;
    }
}
