/*
 * Runs QQ login, binding and web-page sharing for a command slot, chosen by cfg "method". Both
 * bind and login start OAuth with MyAuthListener; login also records "qq" as third.chnl in the
 * swap store first. On success the listener stores the tokens and starts an HttpsPostThread
 * against the QQ user-info endpoint, whose reply reaches hUserInfo on the main thread. That
 * handler stores the nickname and avatar and reports 0, or reports a return code on failure.
 * Sharing only shows toasts and sends the slot nothing.
 */
package com.mivenex.Cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.allure.thirdlogin.PlatformType;
import com.allure.thirdlogin.listener.AuthListener;
import com.allure.thirdlogin.listener.ShareListener;
import com.allure.thirdlogin.share_media.ShareWebMedia;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class ActionThirdQQ implements IAction
{
    public String type(){
        return "fldcmp";
    }

    protected int _slot;
    protected TreeNode _cfg;

    Handler hCall = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            CmdHelper.sendMessage(_slot, -1, null);
        }
    };

    /**
     * Treats what 0 as success with a JSON string in obj; any other what is handled as a failed
     * profile fetch.
     */
    Handler hUserInfo = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if(message.what == 0) {

                TreeNode ret = new TreeNode();
                TreeJson.parse(ret, (String) message.obj);

                UtilsApp.gsSwap().set("third.qq.nickname", ret.get("nickname")); //qq昵称
                UtilsApp.gsSwap().set("third.qq.avatar", ret.get("figureurl_qq_2")); //qq头像

				// The waiting indicator is shown before the success report; the failure path shows
				// none.
				UtilsDialog.showWaiting();
				CmdHelper.sendMessage(_slot, 0, null, false);

            } else {
                // EC2101 marks a failed profile fetch, separate from the EC2100 that
                // MyAuthListener sends for OAuth failure.
                TreeNode node = new TreeNode();
                UtilsField.setRetCode(node, "EC2101");
                CmdHelper.sendMessage(_slot, 0, node);
            }
        }
    };

    /**
     * Decodes at RGB_565, then closes the resource stream; a failing close is ignored because the
     * bitmap is already decoded.
     */
    private Bitmap readBitMap(Context context, int resId){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		//获取资源图片
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bm = BitmapFactory.decodeStream(is,null,opt);
		try {
			is.close();
		} catch (IOException e) {
		}
		return bm;
	}

    @Override
    public int execute(TreeNode cfg, TreeNode cfgex, int slot, int vid)
    {
        String method = cfg.get("method");
        cfg.get("mode");
        
        _slot = slot;
		_cfg = cfg;
		
        // bind and login follow the same OAuth path; an unknown method does nothing and still
        // returns 0.
        if(method.equals("bind")) {
			MyApplication.getInstance().getSocialApi().doOauthVerify(ConfigActivity.topActivity(), PlatformType.QQ, new MyAuthListener());
		} 
		else if(method.equals("login")) {

			UtilsApp.gsSwap().set("third.chnl", "qq");
			
			//功能说明：获取QQ用户的唯一标识
			MyApplication.getInstance().getSocialApi().doOauthVerify(ConfigActivity.topActivity(), PlatformType.QQ, new MyAuthListener());
		}
		else if(method.equals("share")) {
		    String title = Lang.get("lang.auth.share.normal.title");
		    String description = Lang.get("lang.auth.share.normal.desc");
		    Lang.get("");
		    
		    //URL——地址
		    String url = Lang.get("lang.auth.share.normal.url") + UtilsField.uid();
		    ShareWebMedia shareMedia = new ShareWebMedia();
		    shareMedia.setTitle(title);
		    shareMedia.setDescription(description);
		    shareMedia.setWebPageUrl(url);
			// The thumbnail reads the icon from ConfigActivity._mainAct, whereas the share itself
			// runs from topActivity().
			shareMedia.setThumb(readBitMap(MyApplication.getInstance(), ConfigActivity._mainAct.getIcon()));

		    MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.QQ, shareMedia, new MyShareListener());
		}

        // Returns at once; login and bind results come later through the listeners and hUserInfo.
        return 0;
    }

    public void finish(TreeNode cfg, TreeNode cfgex) {
    }

    /**
     * On success stores token and openid, then fetches the QQ profile off the main thread; the
     * reply arrives at hUserInfo.
     */
    public class MyAuthListener implements AuthListener
    {
        @Override
        public void onComplete(PlatformType platform_type, Map<String, String> data)
        {
            UtilsApp.gsSwap().set("third.qq.encry_token", data.get("encrytoken")); //加密的授权码
            UtilsApp.gsSwap().set("third.qq.open_id", data.get("openid"));//token的opend用于与QQ服务器交互并获取个人信息
            UtilsApp.gsSwap().set("third.qq.access_token", data.get("access_token"));//access_token

            // The query is built by concatenation in the order access_token, oauth_consumer_key
            // from application.third.qq.appid, then openid.
            String access_url = "https://graph.qq.com/user/get_user_info?";
            access_url += "access_token="+data.get("access_token");
            access_url += "&oauth_consumer_key="+UtilsApp.gsAppCfg().get("application.third.qq.appid");
            access_url += "&openid="+data.get("openid");

            HttpsPostThread client = new HttpsPostThread(hUserInfo, access_url);
            client.start();
        }

        /**
         * Error and cancel send the same EC2100 code, and err_msg is not passed on, so the caller
         * cannot tell them apart.
         */
        @Override
        public void onError(PlatformType platform_type, String err_msg)
        {
            TreeNode node = new TreeNode();
            node.clear();
            UtilsField.setRetCode(node, "EC2100");
            CmdHelper.sendMessage(_slot, 0, node);
        }

        @Override
        public void onCancel(PlatformType platform_type)
        {
            TreeNode node = new TreeNode();
            node.clear();
            UtilsField.setRetCode(node, "EC2100");
            CmdHelper.sendMessage(_slot, 0, node);
        }
    }

    /**
     * Each outcome shows only a short toast with the platform name; the slot is not notified.
     */
    public class MyShareListener implements ShareListener
    {
        @Override
        public void onComplete(PlatformType platform_type)
        {
            Toast.makeText(ConfigActivity.topActivity(), platform_type + " share onComplete", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(PlatformType platform_type, String err_msg)
        {
            Toast.makeText(ConfigActivity.topActivity(), platform_type + " share onError:" + err_msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(PlatformType platform_type)
        {
            Toast.makeText(ConfigActivity.topActivity(), platform_type + " share onCancel", Toast.LENGTH_SHORT).show();
        }
    }
}
