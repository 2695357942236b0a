/*
 * Plays sound and vibration feedback for command events and keeps the record and trigger steps for
 * commands whose first three characters are "303". onCommand, onSuccess and onError look up a
 * sound name under widget.raw.<kind>.<cmd> in the app config, check a setting, then hand the name
 * to onMP. onMP, playUri, stopUri and onCalcel share one static player, mp, and stop and release
 * it before replacing it. ring uses a separate reusable player, and the vibrator is a static field
 * that the constructor fills.
 */
package com.mivenex.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;

import java.io.IOException;

import org.altbeacon.beacon.logging.LogManager;

public class MediaUtil {
    MyApplication mApp;
    /**
     * Creating an instance stores the system vibrator in the static field; onVibrate does this
     * when the field is still null.
     */
    MediaUtil(MyApplication app) {
        mApp = app;
        vibrator = (Vibrator)mApp.getSystemService(Context.VIBRATOR_SERVICE);
    }
    /**
     * Commands of at least six characters that start with "303" are passed to
     * ActionBleSync.addResponse before the sound setting is checked, so they are recorded even
     * when sound is off. A sound plays only when config.setting.sound is "1", which is also its
     * default.
     */
    public static void onCommand(String cmd) {
        if(cmd.length()>=6) {
            if(cmd.substring(0,3).equals("303")) {
                ActionBleSync.addResponse(cmd);
                LogManager.i("cmd rsp", cmd);
            }
        }
        String noti = DataHelper.getcfg("config.setting.sound","1");
        if(!noti.equals("1")) return;
        String file = UtilsApp.gsAppCfg().get("widget.raw.command."+cmd);
        if(!file.isEmpty()) {
            onMP(file, MyApplication.getInstance(), 1);
        }
    }
    /**
     * Acts only on commands of at least six characters that start with "303". It records the
     * status and sends the swap node "trigger" with event set to cmd and action set to "end". If
     * config.setting.sucnoti allows, it plays the success sound on the main looper 1200 ms later.
     */
    public static void onSuccess(String cmd) {
        if (cmd.length() >= 6 && cmd.substring(0, 3).equals("303")) {
            ActionBleSync.addStatus(cmd);
            TreeNode root = UtilsApp.gsSwap().node("trigger");
            root.set("event",cmd);
            root.set("action","end");
            ControllerHelper.sendTrigger(root);
            LogManager.i("cmd rsp st", cmd);
            String noti = DataHelper.getcfg("config.setting.sucnoti","1");
            if(!noti.equals("1")) return;
            String file = UtilsApp.gsAppCfg().get("widget.raw.success."+cmd);
            if(!file.isEmpty()) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onMP(file, MyApplication.getInstance(), 1);
                    }
                }, 1200);
            }
        }
    }
    /**
     * Has no length or prefix check and is gated by the same config.setting.sucnoti setting as
     * onSuccess.
     */
    public static void onError(String cmd) {
        String noti = DataHelper.getcfg("config.setting.sucnoti","1");
        if(!noti.equals("1")) return;
        String file = UtilsApp.gsAppCfg().get("widget.raw.error."+cmd);
        if(!file.isEmpty()) {
            onMP(file, MyApplication.getInstance(), 1);
        }
    }
    public static void audio(String type) {
        Log.i("lzh", "audio(String type){");
        onMP(type, MyApplication.getInstance(), 1);
    }
    public static void vibrate(int t) {
        if(t>0) {
            onVibrate();
        }
    }
    /**
     * Vibrates only when config.setting.virbate is "1". If the static vibrator is still null, it
     * builds a throwaway MediaUtil just to fill it.
     */
    public static void onVibrate() {
        String virbate = DataHelper.getcfg("config.setting.virbate","1");
        if(!virbate.equals("1")) return;
        try {
            if (vibrator == null && MyApplication.getInstance() != null)
                new MediaUtil(MyApplication.getInstance());
            if (vibrator!=null) {
                vibrator.vibrate(pattern, -1);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * With this pattern the motor waits 0 ms and then runs for 100 ms; the -1 repeat index passed
     * to vibrate plays it once.
     */
    static private long[] pattern = {0, 100};
    private static Vibrator vibrator;
    static String gsLastSuc = "";
    /**
     * Stops and releases the shared player. It is synchronized with onMP, but onMP only posts its
     * work, so playback that starts afterwards on the UI thread is not cancelled.
     */
    public static synchronized void onCalcel() {
        try {
            if(mp != null){
                mp.stop();
                mp.release();
                mp = null;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * After the first play it restarts the player loop more times and then releases it. With loop
     * 2 the sound plays three times in all.
     */
    static class MyOnCompletionListener implements MediaPlayer.OnCompletionListener{
        private int loop;
        private MediaPlayer player;

        public MyOnCompletionListener(MediaPlayer player, int loop){
            this.loop = loop;
            this.player = player;
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if(loop > 0){
                loop--;
                player.start();
            }else{
                player.release();
            }
        }

    }
    /**
     * The current player shared by onMP, playUri, stopUri and onCalcel; each of them stops and
     * releases any existing player first, so only one plays at a time.
     */
    private static MediaPlayer mp;
    private static MediaPlayer mpStart;
    private static MediaPlayer mpPanic;
    private static boolean panicst, startst;

    private static int loop;

    /**
     * Posts all work to the UI thread of ConfigActivity.topActivity(), so the sound starts after
     * this method returns. Any playing sound is stopped first.
     */
    public static synchronized void onMP(final String file, final Context context, int loop) {
        Activity activity = ConfigActivity.topActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(mp != null){
                        mp.stop();
                        mp.release();
                        mp = null;
                    }
                    AssetManager assetManager = context.getAssets();

                    // A name containing '/' is an asset path, and ".mp3" is appended unless
                    // already present, so "sound/beep" opens "sound/beep.mp3". A name without '/'
                    // is looked up as a raw resource, so "beep" plays R.raw.beep.
                    if(file.indexOf('/')>=0) {

                        AssetFileDescriptor assetFileDescriptor = file.contains(".mp3") ? assetManager.openFd(file) : assetManager.openFd(file + ".mp3");
                        mp = new MediaPlayer();
                        mp.setDataSource(assetFileDescriptor.getFileDescriptor(),
                                assetFileDescriptor.getStartOffset(),
                                assetFileDescriptor.getLength());
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

                        mp.setLooping(false);
                        mp.prepare();

                        if(mp != null) {
                            mp.start();
                        }

                    } else {
                        int fileId = MyApplication.getInstance().getResources().getIdentifier(file, "raw", MyApplication.getInstance().getPackageName()); //getting the resource id from the file name
                        // getIdentifier returns 0 when no raw resource has that name, and then
                        // nothing plays.
                        if(fileId>0) {
                            mp = new MediaPlayer();
                            mp.setDataSource(context, Uri.parse("android.resource://" + MyApplication.getInstance().getPackageName() + "/" + fileId));
                            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mp.setLooping(false);
                            mp.prepare();

                            if (mp != null) {
                                mp.start();
                            }
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    public static void stopUri() {
        if(mp != null){
            mp.stop();
            mp.release();
            mp = null;
        }
    }

    /**
     * Streams from a URI or path without blocking: prepareAsync returns at once, and the prepared
     * listener starts playback.
     */
    public static void playUri(final String uri) {
        try {
            if(mp != null){
                mp.stop();
                mp.release();
                mp = null;
            }
            mp = new MediaPlayer();
            mp.setDataSource(uri);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setLooping(false);
            mp.prepareAsync();
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * This shared player is reused across ring() calls, reset before each. Its start lookup is for
     * a raw resource named "msg".
     */
    private static MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Plays the raw resource through the shared player, which reset() returns to idle so it can be
     * reused. It returns false on every path, and errors are only printed.
     */
    public static boolean ring() {
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        try {
            int fileId = MyApplication.getInstance().getResources().getIdentifier("msg", "raw", MyApplication.getInstance().getPackageName()); //getting the resource id from the file name
            if(fileId>0) {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(MyApplication.getInstance(), Uri.parse("android.resource://" + MyApplication.getInstance().getPackageName() + "/" + fileId));
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();

                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only stops the shared player; the next ring() call resets it before reuse.
     */
    public void stopRing() {
        mediaPlayer.stop();
    }
}
