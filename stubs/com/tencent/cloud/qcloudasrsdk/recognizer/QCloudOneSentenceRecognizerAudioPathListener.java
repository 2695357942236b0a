// Stand-in for the Tencent Cloud ASR SDK's QCloudOneSentenceRecognizerAudioPathListener: told the
// file a recording was saved to.
package com.tencent.cloud.qcloudasrsdk.recognizer;

public interface QCloudOneSentenceRecognizerAudioPathListener {
    void callBackAudioPath(String audioPath);
}
