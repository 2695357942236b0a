/*
 * Runs single-sentence speech recognition through the Tencent cloud ASR SDK and turns the
 * recognized text into app commands. begin is the entry point: it calls init to check microphone
 * permission and create the recognizer once, and rebuilds the full-screen tips popup. It then
 * either stops an ongoing recording or starts a new one with a language-specific engine. The SDK
 * reports back through didStartRecord and didStopRecord, which keep the recording flag, and
 * through recognizeResult, which hides the popup and passes the text to SendAction. destory
 * releases the recognizer so the next init builds a fresh one.
 */
package com.mivenex.speech;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.core.R;
import com.tencent.cloud.qcloudasrsdk.common.QCloudAudioFrequence;
import com.tencent.cloud.qcloudasrsdk.recognizer.QCloudOneSentenceRecognizer;
import com.tencent.cloud.qcloudasrsdk.recognizer.QCloudOneSentenceRecognizerAudioPathListener;
import com.tencent.cloud.qcloudasrsdk.recognizer.QCloudOneSentenceRecognizerListener;

public class TencentSpeechRecognizer implements ISpeechRecognizer, QCloudOneSentenceRecognizerListener {

    private static final int EVENT_ERROR = 11;

    private QCloudOneSentenceRecognizer recognizer; //单句识别器
    private boolean recording; // 是否正在录音

    private long speechEndTime = -1;

    View speechTips;
    View speechWave;
    TextView tips;

    String[] permiss = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
    };

    @Override
    public void init() {
        // Only RECORD_AUDIO is requested, and only when no rationale is to be shown. After a
        // denial that wants a rationale nothing is asked, and init goes on to create the
        // recognizer either way.
        if (PermissionChecker.checkSelfPermission(ConfigActivity.topActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { //权限检查
            if (!ActivityCompat.shouldShowRequestPermissionRationale(ConfigActivity.topActivity(), Manifest.permission.RECORD_AUDIO)) {
                ActivityCompat.requestPermissions(ConfigActivity.topActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            }
        }

        // The recognizer is created once and reused across begin calls until destory clears it;
        // this object receives all its callbacks.
        if (recognizer == null) {
            recognizer = new QCloudOneSentenceRecognizer(MainActivity.topActivity(), "YOUR_APP_ID", "YOUR_SECRET_ID", "YOUR_SECRET_KEY");
            recognizer.setCallback(this);
        }
    }

    public void initTips(){
        // Each call replaces the popup: the old view is detached from its parent first, so
        // repeated begin calls never stack popups in the activity.
        if (speechTips != null) {
            ((ViewGroup) speechTips.getParent()).removeView(speechTips);
            speechTips = null;
        }
        speechTips = View.inflate(ConfigActivity.topActivity(), R.layout.bd_asr_popup_speech, null);
        speechWave = speechTips.findViewById(R.id.wave);
        tips = speechTips.findViewById(R.id.speech_tips);
        speechTips.setVisibility(View.GONE);
        tips.setText(Lang.get("lang.voice"));

        // The popup is added over the whole content area of the current top activity and stays
        // hidden until begin shows it.
        ConfigActivity.topActivity().addContentView(speechTips, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));//加到Acticity中间
    }

    @Override
    public void begin() {
        init();
        initTips();

        // The popup is shown even when this call stops a running recording; recognizeResult hides
        // it once the result comes in.
        speechTips.setVisibility(View.VISIBLE);
        try {
            // begin works as a toggle. recording is set by didStartRecord and cleared by
            // didStopRecord, so a second call while recording stops the recorder instead of
            // starting another.
            if (recording) {
                recognizer.stopRecognizeWithRecorder();
            } else {
                // The language code picks the engine: "cn" uses the 16k frequency constant with
                // the Chinese hot word, "tw" uses "16k_ca" with no hot word, and any other code
                // falls through to "16k_en".
                if(Lang.get("lang.sys.language.code").equals("cn")) {
                    // "engSerViceType"，16k_zh 是中文普通话        16k_en 是英文
                    recognizer.setDefaultParams(0, 0, 1, 1, "YOUR_HOTWORD_ID_CN", QCloudAudioFrequence.QCloudAudioFrequence16k.getFrequence());
                    // 识别+录音的开始函数
                    recognizer.recognizeWithRecorder();
                    // The audio path listener is set after recording has started and only logs the
                    // path.
                    recognizer.setQCloudOneSentenceRecognizerAudioPathListener(new QCloudOneSentenceRecognizerAudioPathListener() {
                        @Override
                        public void callBackAudioPath(String audioPath) {
                            Log.d("TAG", "callBackAudioPath: audioPath=" + audioPath);
                        }
                    });
                } else if(Lang.get("lang.sys.language.code").equals("tw")){
                    recognizer.setDefaultParams(0, 0, 1, 1, null, "16k_ca");
                    recognizer.recognizeWithRecorder();
                    recognizer.setQCloudOneSentenceRecognizerAudioPathListener(new QCloudOneSentenceRecognizerAudioPathListener() {
                        @Override
                        public void callBackAudioPath(String audioPath) {
                            Log.d("TAG", "callBackAudioPath: audioPath=" + audioPath);
                        }
                    });
                } else{
                    recognizer.setDefaultParams(0, 0, 1, 1, "YOUR_HOTWORD_ID_EN", "16k_en");
                    recognizer.recognizeWithRecorder();
                    recognizer.setQCloudOneSentenceRecognizerAudioPathListener(new QCloudOneSentenceRecognizerAudioPathListener() {
                        @Override
                        public void callBackAudioPath(String audioPath) {
                            Log.d("TAG", "callBackAudioPath: audioPath=" + audioPath);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any SDK error is printed and dropped, and the popup shown above stays visible in
            // that case.
            e.printStackTrace();
            System.out.println("exception msg" + e.getMessage());
        }
    }

    @Override
    public void finish() {
        // The recorder is stopped only while recording, so calling finish after the SDK has
        // stopped just hides the popup. speechTips must already exist, which begin ensures through
        // initTips.
        if (recognizer != null && recording) {
            recognizer.stopRecognizeWithRecorder();
        }
        speechTips.setVisibility(View.GONE);
    }

    @Override
    public void cancel() {
        // Unlike finish, this stops whether or not recording is set, and the popup is hidden only
        // when a recognizer exists.
        if (recognizer != null) {
            recognizer.stopRecognizeWithRecorder();

            speechTips.setVisibility(View.GONE);
        }
    }

    @Override
    public void destory() {
        if (recognizer != null) { //退出页面时，释放录音
            try {
                // Unbinding and then clearing the field lets a later init build a new recognizer;
                // a NullPointerException here is swallowed and leaves the field set.
                recognizer.unBindAudioAudioService();
                recognizer = null;
            } catch (NullPointerException npe) { }
        }
    }

    @Override
    public void didStartRecord() {
        recording = true;
    }

    @Override
    public void didStopRecord() { //stop时被调用
        recording = false;
    }

    @Override
    public void recognizeResult(QCloudOneSentenceRecognizer recognizer, String result, Exception e) {
        finish(); // the phrase is over, whatever came of it: the popup goes
        if (e != null) {
            // On error the result is only logged; finish has already hidden the popup and no
            // command runs.
            Log.e("recognizeResult", "result: " + result + "exception msg" + e + e.getLocalizedMessage());
        } else {
            long endTime = System.currentTimeMillis();

            TreeNode node = new TreeNode();
            // The SDK result is JSON, and the transcript is read from its Response.Result path, so
            // a reply such as {"Response":{"Result":"open"}} gives "open".
            TreeJson.parse(node, result);
            String resStr = node.get("Response.Result");

            final String act = SendAction.onVoice(resStr);
            // The value "success" from onVoice means it was already handled; any other non-empty
            // value is run as a control action on the UI thread, because this callback may arrive
            // on another thread.
            if (!act.isEmpty()) {
                if (!act.equals("success")) {
                    ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CmdHelper.ctrlAction(act, -1, "");
                        }
                    });
                }
            }else{
                // When neither onVoice nor onVoiceFinsh matches, the user is shown the raw
                // transcript after the unknown-command text.
                final String handled = SendAction.onVoiceFinsh(resStr);
                if (handled.isEmpty()) {
                    ToastUtil.makeText(Lang.get("lang.voice_code.unknown") + resStr, Gravity.TOP);
                }
            }
        }
    }
}
