/*
 * Registers the device with one vendor push service, chosen by the build's distribution and the
 * "application.push" config node, and reports the resulting token to the server. initApplication
 * and mainRegPush each walk the same ordered chain of vendor checks and act on the first match
 * only. Tokens arrive either synchronously on a worker thread in huaweiToken or later through
 * mPushCallback.onRegister. Both paths store token, channel and an update flag in UtilsVar and
 * then run ActionDevicePushReg. sendXgPush can run that action again from the stored token.
 */
package com.mivenex.push;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.heytap.mcssdk.PushManager;
import com.heytap.mcssdk.callback.PushCallback;
import com.heytap.mcssdk.mode.SubscribeResult;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessaging;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.ActionDevicePushReg;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.export.UtilsVar;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class PushUtils {
    
    // APP订阅结果返回(注册、修改别名、设置或删除标签)
    static PushCallback mPushCallback = new PushCallback() {
        @Override
        public void onSetPushTime(int code, String pushTime) {
            
        }
        
        @Override
        public void onGetPushStatus(int code, int status) {
            
        }
        
        @Override
        public void onGetNotificationStatus(int code, int status) {
            
        }
        
        @Override
        public void onRegister(int code, String registerID) {
            // Only code 0 is a registration; any other code comes with no registerID, so nothing
            // is stored or sent.
            if (code != 0) {
                return;
            }
            // Token, channel and update flag are stored before the registration action runs, in
            // the same order huaweiToken uses, and the action itself receives only empty nodes.
            UtilsVar.setPushToken(registerID);
            UtilsVar.setPushChnl("oppo");
            UtilsVar.setPushUpdate("1");
            TreeNode node = new TreeNode();
            ActionDevicePushReg.instance().execute(node, node, 0, 0);
        }
        
        @Override
        public void onUnRegister(int code) {
        
        }
        
        @Override
        public void onGetUserAccounts(int code, List<SubscribeResult> accounts) {
        
        }
        
        @Override
        public void onSetUserAccounts(int code, List<SubscribeResult> accounts) {
        
        }
        
        @Override
        public void onUnsetUserAccounts(int code, List<SubscribeResult> accounts) {
        
        }
        
        @Override
        public void onGetTags(int code, List<SubscribeResult> tags) {
        
        }
        
        @Override
        public void onSetTags(int code, List<SubscribeResult> tags) {
        
        }
        
        @Override
        public void onUnsetTags(int code, List<SubscribeResult> tags) {
        
        }
        
        @Override
        public void onGetAliases(int code, List<SubscribeResult> aliases) {
        
        }
        
        @Override
        public void onSetAliases(int code, List<SubscribeResult> aliases) {
        
        }
        
        @Override
        public void onUnsetAliases(int code, List<SubscribeResult> aliases) {
        
        }
    };
    
    // 发送推送注册动作
    public static void sendXgPush() {
        // Re-sends registration with whatever token an earlier onRegister or huaweiToken stored;
        // with a null or empty token nothing is sent.
        String token = UtilsVar.pushToken();
        if (token!=null && !token.isEmpty()) {
            TreeNode node = new TreeNode();
            ActionDevicePushReg.instance().execute(node, node, 0, 0);
        }
    }

    // 程序启动注册各厂商推送服务
    public static void mainRegPush() {
        
        // Branches are exclusive and checked in order. For example, a Huawei distribution with
        // huawei.enable "1" runs huaweiToken and never reaches the others. The last branch has no
        // distribution check and does nothing here, because Xiaomi registration is done in
        // initApplication.
        TreeNode node = UtilsApp.gsAppCfg().node("application.push");
        if (Distribute.isHuawei() && node.get("huawei.enable").equals("1")) {
            //华为
            huaweiToken();
            
        } else if (Distribute.isVivo() && node.get("vivo.enable").equals("1")) {
            //  vivo
            vivoToken();
            
        } else if (Distribute.isOPPO() && node.get("oppo.enable").equals("1") && PushManager.getInstance().isSupportPush(MainActivity._mainAct)) {
            oppoToken();
            
        } else if (node.get("xiaomi.enable").equals("1")) {
            //小米
        }
    }
    
    // app启动初始化各厂商推送服务
    public static void initApplication(Application app) {
        // This is the same ordered chain as mainRegPush, but here only the vivo and Xiaomi
        // branches act; Huawei and OPPO registration is left to mainRegPush.
        TreeNode node = UtilsApp.gsAppCfg().node("application.push");
        
        if (Distribute.isHuawei() && node.get("huawei.enable").equals("1")) {
            //不在此启动则直接在主进运行
            
        } else if (Distribute.isVivo() && node.get("vivo.enable").equals("1")) {
            //vivo 签入
            PushClient.getInstance(MyApplication.getInstance()).initialize();
            // initialize is called before turnOnPush on the same PushClient; the state code passed
            // to the listener is ignored, and no token is read back here.
            PushClient.getInstance(MyApplication.getInstance()).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int state) {
                }
            });
            
        } else if (Distribute.isOPPO() && node.get("oppo.enable").equals("1") && PushManager.getInstance().isSupportPush(MainActivity._mainAct)) {
            // oppo在主进程中注册
            
        } else if (node.get("xiaomi.enable").equals("1")) {
            //小米
            xiaoToken();
        }
    }
    
    // Oppo获取推送token
    public static void oppoToken() {
        // enable is checked again, so a direct call cannot register a vendor the config has turned
        // off.
        TreeNode node = UtilsApp.gsAppCfg().node("application.push");
        if (node.get("oppo.enable").equals("1")) {
            // The AppKey and AppSecret config entries are passed as the OPPO SDK's app key and
            // secret.
            String appKey = node.get("oppo.AppKey");
            String appSecret = node.get("oppo.AppSecret");
            try {
                // Registration is asynchronous: the registerID arrives later in
                // mPushCallback.onRegister. Any exception from register or the permission request
                // is printed and swallowed, leaving the stored token unchanged.
                PushManager.getInstance().register(MainActivity._mainAct, appKey, appSecret, mPushCallback);
                PushManager.getInstance().requestNotificationPermission(); //需要通知权限
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    // 小米获取推送token
    public static void xiaoToken() {
        TreeNode node = UtilsApp.gsAppCfg().node("application.push");
        if (node.get("xiaomi.enable").equals("1")) {
            String appId = node.get("xiaomi.AppID");
            String appKey = node.get("xiaomi.AppKey");
            try {
                // This uses the application context rather than the main activity; no token is
                // handled here, and failures are only printed.
                MiPushClient.registerPush(MyApplication.getInstance(), appId, appKey);  // 注册推送服务
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    // vivo获取推送token
    public static void vivoToken() {
        TreeNode node = UtilsApp.gsAppCfg().node("application.push");
        if (node.get("vivo.enable").equals("1")) {
            String appId = node.get("vivo.AppID");
            String appKey = node.get("vivo.AppKey");
            // vivo 签入
            PushClient.getInstance(MyApplication.getInstance()).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int state) {
                }
            });
        }
    }
    
    // 华为进行推送token注册（会返回token）
    public static void huaweiToken() {
        // The token request runs on a new thread because HmsInstanceId.getToken blocks and must
        // not run on the main thread; each call starts another thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    //注册标识，初始化成功，即获取 token
                    TreeNode node = UtilsApp.gsAppCfg().node("application.push");
                    // The app id is read from the AGConnect services config of the application,
                    // and the token is requested for the scope "HCM".
                    String appId = AGConnectServicesConfig.fromContext(MyApplication.getInstance()).getString("client/app_id");
                    String token = HmsInstanceId.getInstance(MyApplication.getInstance()).getToken(appId, "HCM");
                    Log.i("push", "huawei get token:" + token);

                    //注册认证
                    if (!TextUtils.isEmpty(token)) {
                        UtilsVar.setPushToken(token);
                        UtilsVar.setPushChnl("huawei");
                        UtilsVar.setPushUpdate("1");
                        TreeNode empty = new TreeNode();
                        ActionDevicePushReg.instance().execute(empty, empty, 0, 0);

                        //订阅
                        HmsMessaging.getInstance(MyApplication.getInstance()).subscribe(Distribute.distribute());
                    }
                } catch (ApiException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public static void unregXgPush() {
    }
}
