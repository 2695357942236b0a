/*
 * Runs third-party actions on the WEIXIN platform, picked by the config's "method": OAuth bind or
 * login, sharing mini-program cards, web pages, a device location link or a QR image, and showing
 * a code image in a centered dialog. execute saves the slot and config in fields and hands the
 * work to the social API. An OAuth success reaches MyAuthListener, which starts a token request
 * with hToken as its handler; hToken then requests user info with hUserInfo as the handler. These
 * handlers run on the main looper and report through CmdHelper.sendMessage on the saved slot, so
 * execute must run before any callback fires.
 */
package com.mivenex.Cmd;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.allure.thirdlogin.PlatformType;
import com.allure.thirdlogin.listener.AuthListener;
import com.allure.thirdlogin.listener.ShareListener;
import com.allure.thirdlogin.share_media.ShareImageMedia;
import com.allure.thirdlogin.share_media.ShareMiniProgram;
import com.allure.thirdlogin.share_media.ShareWebMedia;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;
import com.mivenex.map.MapUtils;
import com.mivenex.scancode.QRCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One instance keeps _cfg and _slot from its latest execute, because the listeners and handlers
 * below read them later instead of taking parameters.
 */
public class ActionThirdWexin implements IAction {
	protected TreeNode _cfg;
	/**
	 * Slot that the auth listener and the token and user-info handlers report to via
	 * CmdHelper.sendMessage.
	 */
	protected int _slot;

	@Override
	public String type() {
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg, TreeNode vals, int slot, int vid) {
		// The method selects the branch; an unknown method matches none, does nothing and falls
		// through to return 0.
		String  method = cfg.get("method");
		String  mode = cfg.get("mode");
		String  logo;
		String  title;
		String  desc;
		String  img;
		String  imgName;
		TreeNode dev;

		String  info = cfg.get("info");
		// Saved before any async call, since MyAuthListener, hToken and hUserInfo read these
		// fields, not the parameters.
		_slot = slot;
		_cfg = cfg;
		if(method.equals("bind")){
            // 微信
            MyApplication.getInstance().getSocialApi()
                    .doOauthVerify(ConfigActivity.topActivity(), PlatformType.WEIXIN, new MyAuthListener());
		}else if(method.equals("login")) {
			// 微信
			UtilsApp.gsSwap().set("third.chnl", "wx");
            MyApplication.getInstance().getSocialApi()
                    .doOauthVerify(ConfigActivity.topActivity(), PlatformType.WEIXIN, new MyAuthListener());
		}else if(method.equals("sharewxapp")){
			logo = cfg.get("logo");
			String appid = cfg.get("orid");

			TreeNode  redir_env;
			// When session_trans names a node in the trans store, tid comes from that node;
			// otherwise it comes from the values passed in.
			if(!_cfg.get("session_trans").isEmpty()){
				redir_env = UtilsApp.gsTrans().node(_cfg.get("session_trans"));
			}else{
				redir_env = vals;
			}


			// With no url in config, the server's mini-auth address is the base; either way uid
			// and tid are appended, e.g. base + "?uid=7&tid=3".
			String url = cfg.get("url").isEmpty()
					?Server.getWxMinAuth() + "?uid=" + UtilsField.uid() + "&tid=" + redir_env.get("tid")
					:cfg.get("url") + "?uid=" + UtilsField.uid() + "&tid=" + redir_env.get("tid");

			title = cfg.get("title");
			ShareMiniProgram shareMiniProgram = new ShareMiniProgram();
			shareMiniProgram.setTitle(title);
			shareMiniProgram.setAppid(appid);
			// The mini-program page path carries the local phone number as o_p.
			shareMiniProgram.setParam("/pages/tab/ctrl?o_p="+UtilsField.lphone());
			shareMiniProgram.setDescription("");
			shareMiniProgram.setWebPageUrl(url);

			// The thumbnail is the asset named by logo, or the top activity's icon resource
			// decoded by readBitMap when logo is empty.
			if(!logo.isEmpty()) {
				shareMiniProgram.setThumb(AssetsUtil.getBitmap(MainActivity.topActivity(), logo));
			}else {
				shareMiniProgram.setThumb(readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon()));
			}
			MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, shareMiniProgram, new MyShareListener());
		}else if(method.equals("miniapp") || method.equals("wxapp_auth")){
			String  appid_public = cfg.get("appid");// appid
			String  logopath = UtilsApp.gsAppCfg().get("application.wxapp.logo_auth");// 缩略图
			String  code = vals.get("code");// 授权码
			String  appid = UtilsApp.gsAppCfg().get("application.wxapp.orid");// 原始id

			TreeNode redir_env;
			if(_cfg.get("session_trans").isEmpty()){
				redir_env = vals;
			}else{
				redir_env = UtilsApp.gsTrans().node(_cfg.get("session_trans"));
			}
			// With no term_id in the chosen node, ViewHelper.setField is called with vid and vals,
			// and vals stays as passed; otherwise the session node replaces vals for every read
			// below (tid, term_id, auth times).
			if(redir_env.get("term_id").isEmpty()) {
				ViewHelper.setField(vid, vals);
			}else{
				vals = redir_env;
			}
			String url = cfg.get("url").isEmpty()
					?Server.getWxMinAuth() + "?uid=" + UtilsField.uid() + "&tid=" + vals.get("tid")
					:cfg.get("url") + "?uid=" + UtilsField.uid() + "&tid=" + vals.get("tid");

			String g_lang = Lang.get("lang.third.auth.auth_car");
			{
				// The title names the device by its display name when term_id resolves to a
				// device, else by the raw term_id, then adds the expiry text and auth_end.
				dev = UtilsField.getDevice(vals.get("term_id"));
				if(dev!=null){
					g_lang = g_lang + UtilsField.getTName(dev);
				}else{
					g_lang = g_lang + vals.get("term_id");
				}
			}
			title = g_lang + Lang.get("lang.third.auth.auth_exp") + DateTime.format(vals.get("auth_end"), "Y-m-d h:i:s", 0);

			// The description shows the validity window as begin-end, both formatted with the same
			// pattern.
			desc = Lang.get("lang.third.auth.vecl_exp") + DateTime.format(vals.get("auth_begin"), "Y-m-d h:i:s", 0) + "-" + DateTime.format(vals.get("auth_end"), "Y-m-d h:i:s", 0);


			ShareMiniProgram shareMiniProgram = new ShareMiniProgram();
			shareMiniProgram.setTitle(title);
			shareMiniProgram.setAppid(appid);
			// The authorization code from vals goes to the mini-program page as a_c.
			shareMiniProgram.setParam("/pages/tab/auth?a_c="+code);
			shareMiniProgram.setDescription(desc);
			shareMiniProgram.setWebPageUrl(url);


			if(!logopath.isEmpty()) {
				shareMiniProgram.setThumb(AssetsUtil.getBitmap(MainActivity.topActivity(), logopath));
			}else {
				shareMiniProgram.setThumb(readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon()));
			}

			MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, shareMiniProgram, new MyShareListener());
		}else if(method.equals("wxapp_scan")){

			// Expects a base64 image in vals under imgbase64; it is decoded and shown locally,
			// with no share.
			String imgBase64 = vals.get("imgbase64");
			byte[] asBytes = Base64.decode(imgBase64, Base64.DEFAULT);
			Bitmap codeImg = BitmapFactory.decodeByteArray(asBytes, 0, asBytes.length);

			Context context = MainActivity.topActivity();
            View view = LayoutInflater.from(context).inflate(R.layout.auth_scancode_view, null);
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // The minimum width is set to the display width so the view spans the screen.
            view.setMinimumWidth(display.getWidth());

            ImageView scan = view.findViewById(R.id.scan);

            scan.setImageBitmap(codeImg);

            Dialog dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
            dialog.setContentView(view);
            Window dialogWindow = dialog.getWindow();
            dialogWindow.setGravity(Gravity.CENTER);
            dialog.show();
		}else if(method.equals("wxh5app")){
			// Builds a 1024 by 1024 QR bitmap of the configured h5 URL with ?code= appended,
			// passing the app icon, and shares it as an image.
			Bitmap qrImg = QRCode.createQRCodeBitmap(UtilsApp.gsAppCfg().get("application.h5app.url") + "?code=" + vals.get("code"),
					1024, 1024, "UTF-8", "H", "",
					Color.BLACK, Color.WHITE,
					readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon()), 0.2F);
			ShareImageMedia shareMedia = new ShareImageMedia();

			shareMedia.setImage(qrImg);
			MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, shareMedia, new MyShareListener());
		}else if(method.equals("h5scan")){
			// Same QR bitmap as wxh5app, but shown in a centered local dialog instead of being
			// shared.
			Bitmap qrImg = QRCode.createQRCodeBitmap(UtilsApp.gsAppCfg().get("application.h5app.url") + "?code=" + vals.get("code"),
					1024, 1024, "UTF-8", "H", "",
					Color.BLACK, Color.WHITE,
					readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon()), 0.2F);

			Context context = MainActivity.topActivity();
			View view = LayoutInflater.from(context).inflate(R.layout.auth_scancode_view, null);
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			view.setMinimumWidth(display.getWidth());

			ImageView scan = view.findViewById(R.id.scan);

			scan.setImageBitmap(qrImg);

			Dialog dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
			dialog.setContentView(view);
			Window dialogWindow = dialog.getWindow();
			dialogWindow.setGravity(Gravity.CENTER);
			dialog.show();
		}else if(method.equals("share")){
			String url = cfg.get("url");
			title = cfg.get("title");
			desc = cfg.get("desc");
			img = cfg.get("img");

			// Each empty field falls back to a Lang default; the default URL has the uid appended.
			if(url.isEmpty()){
                url = Lang.get("lang.third.share.normal.url") + UtilsField.uid();
			}
			if(title.isEmpty()){
				title = Lang.get("lang.third.share.normal.title");
			}
			if(desc.isEmpty()){
				desc = Lang.get("lang.third.share.normal.desc");
			}

			ShareWebMedia shareMedia = new ShareWebMedia();
			shareMedia.setTitle(title);

			shareMedia.setDescription(desc);
			shareMedia.setWebPageUrl(url);
			if(img.isEmpty()) {
				shareMedia.setThumb(readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon()));
			}else {
				shareMedia.setThumb(AssetsUtil.getBitmap(MainActivity.topActivity(), img));
			}
			MyApplication.getInstance().getSocialApi()
					.doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, shareMedia, new MyShareListener());
		}else if(method.equals("shareaddr")){
			// Shares the current device's location; with no current device it returns 0 before
			// anything is shared.
			dev = UtilsField.curdev();
			title = Lang.get(info + ".title");
			desc = Lang.get(info + ".desc");
			imgName = Lang.get("");
			String url = Lang.get(info + ".url") + UtilsField.uid();

			if(dev == null)
				return 0;

            // The stored lat/lng pass through MapUtils.gdMars before the link is built.
            MapUtils.LatLng posMars = MapUtils.gdMars(dev.getDouble("lloc.lat"), dev.getDouble("lloc.lng"));
            // A non-empty stored address is added to the description after a colon.
            if(!dev.get("lloc.addr").isEmpty())
                desc += ":" + dev.get("lloc.addr");
            try {
                // The destination is written longitude first with six decimals and URL-encoded,
                // e.g. "116.397428,39.909230" becomes "116.397428%2C39.909230".
                url = "https://m.amap.com/navi/?dest=" + URLEncoder.encode(String.format("%.6f,%.6f", posMars.longitude, posMars.latitude), "UTF-8")
                        + "&destName=" + UtilsField.getTName(dev) + "&hideRouteIcon=1"
                        + "&key=" + "YOUR_AMAP_KEY";
            } catch (UnsupportedEncodingException e) {
                // If encoding fails, url keeps the Lang-based value built above.
                e.printStackTrace();
            }



			ShareWebMedia shareMedia = new ShareWebMedia();
			shareMedia.setTitle(title);

			shareMedia.setDescription(desc);
			shareMedia.setWebPageUrl(url);
			shareMedia.setThumb(readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon()));
			MyApplication.getInstance().getSocialApi()
					.doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, shareMedia, new MyShareListener());
		}else if(method.equals("pay")){

		}
		return 0;
	}

	/**
	 * Decodes a raw resource as RGB_565, which uses half the memory of ARGB_8888 and drops alpha;
	 * BitmapFactory returns null when decoding fails.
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
			// Close failures are ignored; the decoded bitmap is still returned.
			is.close();
		} catch (IOException e) {
		}
		return bm;
	}

	// 结束操作
	@Override
	public void finish(TreeNode cfg, TreeNode argv) {
		// Reads the method from the config saved by execute, not from the cfg argument.
		String  method = _cfg.get("method");
		String  mode = _cfg.get("mode");

		if(method.equals("bind")){
		}else if(method.equals("login")){
		}else if(method.equals("share")){
		}else if(method.equals("pay")){
		}
	}

	/**
	 * Cancel, complete and error are accepted and dropped, so share outcomes never reach the slot.
	 */
	public static class MyShareListener implements ShareListener {

		@Override
		public void onCancel(PlatformType platform_type) {

		}

		@Override
		public void onComplete(PlatformType platform_type) {

		}

		@Override
		public void onError(PlatformType platform_type, String msg) {

		}
	}

	/**
	 * Main-thread handler that sends -1 to the saved slot for any message it receives.
	 */
	Handler hCall = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(final Message msg)
		{
			// 调用当前操作
			CmdHelper.sendMessage(_slot, -1, null);
		}
	};
	/**
	 * Inner (non-static) class so it can reach _slot and hToken; error and cancel both send EC2100
	 * with status 0.
	 */
	public class MyAuthListener implements AuthListener{

		@Override
		public void onComplete(PlatformType platform_type, Map<String, String> data) {
			String url;
			// Token request built from the appid and secret in app config plus the OAuth code from
			// the callback data.
			url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + UtilsApp.gsAppCfg().get("application.third.weixin.appid")
					+ "&secret=" + UtilsApp.gsAppCfg().get("application.third.weixin.secret")
					+ "&code=" + data.get("code")
					+ "&grant_type=authorization_code";
			new HttpsPostThread(hToken, url).start();
		}

		@Override
		public void onError(PlatformType platform_type, String msg) {
			TreeNode data = new TreeNode();

			data.clear();
			UtilsField.setRetCode(data, "EC2100");
			CmdHelper.sendMessage(_slot, 0, data);
		}

		@Override
		public void onCancel(PlatformType platform_type) {
			TreeNode data = new TreeNode();
			UtilsField.setRetCode(data, "EC2100");
			CmdHelper.sendMessage(_slot, 0, data);
		}
	}

	Handler hToken = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(final Message msg)
		{
			// what 0 is the success path: the JSON reply gives access_token and openid for the
			// userinfo request; any other value sends EC2101.
			if(msg.what == 0) {
				TreeNode reply = new TreeNode();
				String json = (String) msg.obj;

				TreeJson.parse(reply, json);
				String param = "?access_token=" + reply.get("access_token") + "&openid=" + reply.get("openid");
				String url = "https://api.weixin.qq.com/sns/userinfo" + param;
				new HttpsPostThread(hUserInfo, url).start();
			}else{
				TreeNode data = new TreeNode();
				UtilsField.setRetCode(data, "EC2101");
				CmdHelper.sendMessage(_slot, 0, data);
			}
		}
	};

	Handler hUserInfo = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(final Message msg)
		{
			if(msg.what == 0) {
				TreeNode reply = new TreeNode();
				TreeJson.parse(reply, (String) msg.obj);
				// The waiting dialog is shown before the profile is stored and the slot is told.
				UtilsDialog.showWaiting();

				// Escaped slashes "\/" in the avatar URL become "/"; all four values land under
				// third.wx.* in the swap store.
				UtilsApp.gsSwap().set("third.wx.avatar", reply.get("headimgurl").replace("\\/", "/"));
				UtilsApp.gsSwap().set("third.wx.nickname", reply.get("nickname"));
				UtilsApp.gsSwap().set("third.wx.union_id", reply.get("unionid"));
				UtilsApp.gsSwap().set("third.wx.open_id", reply.get("openid"));

				// Success sends status 0 with no data node, while the failure path sends a node
				// carrying EC2101.
				CmdHelper.sendMessage(_slot, 0, null, false);
			}else{
				TreeNode data = new TreeNode();
				UtilsField.setRetCode(data, "EC2101");
				CmdHelper.sendMessage(_slot, 0, data);
			}
		}
	};
}
