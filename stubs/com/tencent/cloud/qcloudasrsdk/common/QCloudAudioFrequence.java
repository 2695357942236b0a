// Stand-in for the Tencent Cloud ASR SDK's QCloudAudioFrequence: engine model names by sample rate.
package com.tencent.cloud.qcloudasrsdk.common;

public enum QCloudAudioFrequence {
    /** 16 kHz Mandarin. */
    QCloudAudioFrequence16k("16k_zh");

    private final String frequence;

    QCloudAudioFrequence(String frequence) {
        this.frequence = frequence;
    }

    public String getFrequence() {
        return frequence;
    }
}
