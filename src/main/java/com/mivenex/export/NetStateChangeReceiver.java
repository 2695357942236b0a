/*
 * Reacts to Bluetooth adapter state and connectivity broadcasts, and keeps the last known states
 * in static fields that hasNetwork, networkOff and bleOff read. Turning Bluetooth off disconnects
 * the current device. Turning it on disconnects, restarts scanning and runs auto-connect 150 ms
 * later. A connectivity change first notifies registered observers when the network type differs,
 * then marks the device offline or asks for its status. The register, unregister and observer
 * methods all use the one instance held by InstanceHolder.
 */
package com.mivenex.export;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.NetworkUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BluetoothControl;

import java.util.ArrayList;
import java.util.List;

public class NetStateChangeReceiver extends BroadcastReceiver {
    /**
     * Set from the application when the class loads, so a first broadcast that matches the startup
     * type fires no observer callbacks.
     */
    public static NetworkUtil.NetworkType mType = NetworkUtil.getNetworkType(MyApplication.getInstance());
    /**
     * Both stay -1 until the first matching broadcast, so bleOff and networkOff return false
     * before then; netst becomes 0 for no or unknown network and 1 otherwise.
     */
    public static int blest = -1;
    public static int netst = -1;

    /**
     * NETWORK_UNKNOWN counts as having network here, while networkOff treats unknown as off.
     */
    public static boolean hasNetwork() {
        return mType != NetworkUtil.NetworkType.NETWORK_NO;
    }

    public static boolean networkOff() {
        return netst == 0;
    }

    public static boolean bleOff() {
        return blest == BluetoothAdapter.STATE_TURNING_OFF || blest == BluetoothAdapter.STATE_OFF;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // Falls back to 0 when the broadcast carries no state extra.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                // The raw state is stored before the remap below, so bleOff still sees
                // STATE_TURNING_OFF.
                blest = state;
                // TURNING_OFF is handled as OFF, so the device is disconnected at the first sign
                // and not only once the adapter is fully off.
                if (state == BluetoothAdapter.STATE_TURNING_OFF)
                    state = BluetoothAdapter.STATE_OFF;
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (UtilsField.curdev() != null) {
                            BluetoothControl.disconnect();
                            UtilsField.updateBtSt();
                        }
                        break;

                    case BluetoothAdapter.STATE_ON:
                        // An exception from disconnect is ignored; the finally block still
                        // restarts scanning and schedules auto-connect.
                        try {
                            BluetoothControl.disconnect();
                        } catch (Exception e) {
                        } finally {
                            MyApplication.getInstance().restartBleScan();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BluetoothControl.checkAutoConnect();
                                }
                            }, 150);
                        }
                        break;
                }
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                NetworkUtil.NetworkType networkType = NetworkUtil.getNetworkType(context);
                // Observers are called before netst changes, so an observer that calls
                // networkOff() still gets the previous value.
                notifyObservers(networkType);
                if (networkType == NetworkUtil.NetworkType.NETWORK_UNKNOWN || networkType == NetworkUtil.NetworkType.NETWORK_NO) {
                    netst = 0;
                    TreeNode node = UtilsField.curdev();
                    if (node != null) {
                        // Both online flags under "lloc" are cleared, and then the update is sent.
                        node.set("lloc.gsmol", "0");
                        node.set("lloc.gpsol", "0");
                        UtilsField.updateOnline(node.node("lloc"));
                        UtilsField.sendUpdate(0, null);
                    }
                } else {
                    SendAction.queryDevSt();
                    netst = 1;
                }
                break;
        }

    }

    /**
     * Posts to the main looper, so the delayed auto-connect runs on the main thread.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());

    //注册
    public static void registerReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(InstanceHolder.INSTANCE, intentFilter);
    }

    //解绑
    public static void unRegisterReceiver(Context context) {
        context.unregisterReceiver(InstanceHolder.INSTANCE);
    }

    private List<NetworkUtil.NetStateChangeObserver> mObservers = new ArrayList<NetworkUtil.NetStateChangeObserver>();

    //注册网络状态监听
    public static void registerObserver(NetworkUtil.NetStateChangeObserver networkStateObserver) {
        if (networkStateObserver == null) {
            return;
        }
        // Adding the same observer twice does not put it in the list twice.
        if (!InstanceHolder.INSTANCE.mObservers.contains(networkStateObserver)) {
            InstanceHolder.INSTANCE.mObservers.add(networkStateObserver);
        }
    }

    //取消网络监听
    public static void unRegisterObserver(NetworkUtil.NetStateChangeObserver networkStateObserver) {
        if (networkStateObserver == null) {
            return;
        }
        if (InstanceHolder.INSTANCE.mObservers == null) {
            return;
        }
        InstanceHolder.INSTANCE.mObservers.remove(networkStateObserver);
    }

    //网络状态发生改变，通知相应的观察者
    private void notifyObservers(NetworkUtil.NetworkType networkType) {
        // Fires only when the type changes; for example WIFI followed by WIFI again notifies no
        // one.
        if (mType == networkType) {
            return;
        }
        mType = networkType;
        if (networkType == NetworkUtil.NetworkType.NETWORK_NO) {
            for (NetworkUtil.NetStateChangeObserver observer : mObservers) {
                observer.onNetDisconnected();
            }
        } else {
            for (NetworkUtil.NetStateChangeObserver observer : mObservers) {
                observer.onNetConnected(networkType);
            }
        }
    }

    /**
     * The JVM initialises this holder class only on first use, so INSTANCE is created lazily, and
     * only once.
     */
    private static class InstanceHolder {
        private static final NetStateChangeReceiver INSTANCE = new NetStateChangeReceiver();

    }
}
