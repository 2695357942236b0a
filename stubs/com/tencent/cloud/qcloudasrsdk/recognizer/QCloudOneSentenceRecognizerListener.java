// Stand-in for the Tencent Cloud ASR SDK's QCloudOneSentenceRecognizerListener: the recorder's
// start and stop, and the recognition result.
package com.tencent.cloud.qcloudasrsdk.recognizer;

public interface QCloudOneSentenceRecognizerListener {
    void didStartRecord();

    void didStopRecord();

    /** result is the JSON answer, {"Response":{"Result":"..."}}, when exception is null. */
    void recognizeResult(QCloudOneSentenceRecognizer recognizer, String result, Exception exception);
}
