/*
 * Shows a bottom action sheet of authorization entries, chosen by the "mode" value in cfg. In
 * "auth" mode the entries depend on menu roles, and each one runs a named controller action. Any
 * other mode offers address sharing, plus WeChat mini-program and H5 entries when their app config
 * flags are set. execute copies slot, cfg, view id and cfgex into fields because the item
 * listeners run later, on a tap, and read those fields. Entries in the second branch and its
 * cancel button report 0 to the slot; the "auth" branch sends the slot nothing.
 */
package com.mivenex.Cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.allure.thirdlogin.PlatformType;
import com.allure.thirdlogin.share_media.ShareMiniProgram;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.ActionSheetDialog;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;

import java.io.InputStream;

public class ActionThirdAuth implements IAction
{
    public String type(){
        return "fldcmp";
    }

    protected int _slot;
    protected TreeNode _cfg;
    /**
     * Allocated once per instance and refilled by copy(cfgex) on each execute, so a listener
     * tapped later sees the cfgex of the latest call.
     */
    protected TreeNode _map = new TreeNode();
    protected int _vid;

    /**
     * Runs on the main looper; any message it receives reports -1 to the stored slot, whatever the
     * message holds.
     */
    Handler hCall = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            CmdHelper.sendMessage(_slot, -1, null);
        }
    };
    /**
     * Decodes a raw resource at RGB_565, two bytes per pixel, for use as the share thumbnail when
     * no logo asset is configured.
     */
    private Bitmap readBitMap(Context context, int resId){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        //获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
        return BitmapFactory.decodeStream(is,null,opt);
    }

    /**
     * Returns 0 as soon as the sheet or alert is shown; tap results reach the caller later through
     * the stored slot.
     */
    @Override
    public int execute(TreeNode cfg, TreeNode cfgex, int slot, int vid)
    {
        cfg.get("method");
        final String mode = cfg.get("mode");

        _slot = slot;
        _cfg = cfg;
        _vid = vid;
        _map.copy(cfgex);
        if ( mode.equals("auth") ) {

            ActionSheetDialog dlg = new ActionSheetDialog(ConfigActivity.topActivity()).builder().setCancelable(true).setCanceledOnTouchOutside(true);

            // Ends as the number of entries added, because the first role check decrements when
            // absent and the others increment when present: only auth_watch gives 1-1+1 = 1, and
            // no roles gives 0, which shows the not-open alert instead of an empty sheet.
            int nSele = 1;

            if(ViewHelper.checkMenuRole("auth_temp")) {
                dlg.addSheetItem(Lang.get("lang.auth.menu.auth_add_wxapp"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // Each role entry forwards the view id and the cfg value session_trans to
                        // its controller action.
                        CmdHelper.ctrlAction("actions.auth.wxapp", _vid, _cfg.get("session_trans"));
                    }
                });
            }
            else {
                nSele--;
            }
	        if(ViewHelper.checkMenuRole("auth_tempusr")){
	            dlg.addSheetItem(Lang.get("lang.auth.menu.auth_add_phone"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
	                @Override
	                public void onClick(int which) {
	                    CmdHelper.ctrlAction("actions.auth.phone", _vid, _cfg.get("session_trans"));
	                }
	            });
	            nSele++;
	        }

	        if(ViewHelper.checkMenuRole("auth_share")){
	            dlg.addSheetItem(Lang.get("lang.auth.menu.auth_add_share"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
	                @Override
	                public void onClick(int which) {
	                	CmdHelper.ctrlAction("actions.auth.share", _vid, _cfg.get("session_trans"));
	                }
	            });
	            nSele++;
	        }

	        if(ViewHelper.checkMenuRole("auth_watch")){
	            dlg.addSheetItem(Lang.get("lang.auth.menu.auth_add_watch"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
	                @Override
	                public void onClick(int which) {
	                	CmdHelper.ctrlAction("actions.auth.watch", _vid, _cfg.get("session_trans"));
	                }
	            });
	            nSele++;
	        }
	        if (nSele > 0) {
	        	dlg.show();
			}  else {
				UtilsDialog.showAlert("lang.common.alert.not_open", null);
			}
        }
        else { //选择模式
        	// Any mode other than "auth" lands here, including "in1", which changes only the scan
        	// entry.
        	ActionSheetDialog dlg = new ActionSheetDialog(MainActivity.topActivity()).builder().setCancelable(true).setCanceledOnTouchOutside(true);
	        dlg.addSheetItem(Lang.get("lang.auth.info.share_addr"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
	            @Override
	            public void onClick(int which) {
	            	CmdHelper.ctrlAction("actions.auth.shareaddr", _vid, _cfg.get("session_trans"));
	            }
	        });

			// Both WeChat entries appear only when the flag equals exactly "1".
			if (UtilsApp.gsAppCfg().get("application.wxapp.enable").equals("1")) {
				dlg.addSheetItem(Lang.get("lang.auth.info.wxapp"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						// With an empty code the tap runs the wxminiapp action instead of sharing;
						// only a later execute whose cfgex carries a code reaches the share
						// branch.
						if ( _map.get("code").isEmpty()) {
							CmdHelper.ctrlAction("actions.auth.wxminiapp", _vid, _cfg.get("session_trans")); //第一次需要分配code再重试执行该
						}
						else {
							String sDefLogo = UtilsApp.gsAppCfg().get("application.wxapp.logo_auth");
							_cfg.get("appid");

							String code = _map.get("code");
							String orid = UtilsApp.gsAppCfg().get("application.wxapp.orid");
							String path;

							// setField receives _map only when term_id is empty, before the device
							// lookup below reads term_id.
							if (_map.get("term_id").isEmpty()) {
								ViewHelper.setField(_vid, _map);
							}

							// The fallback web URL is cfg url when set, else
							// Server.getWxMinAuth(), with uid and tid appended: base "B", uid 7
							// and tid 9 give "B?uid=7&tid=9".
							if (_cfg.get("url").isEmpty()) {
								path = Server.getWxMinAuth()+"?uid=" + UtilsField.uid() + "&tid="+ _map.get("tid");
							} else {
								path = _cfg.get("url") + "?uid=" + UtilsField.uid() + "&tid="+ _map.get("tid");
							}
							TreeNode device = UtilsField.getDevice(_map.get("term_id"));


							String title = Lang.get("lang.third.auth.auth_car");
							// When getDevice returns null, the title uses the raw term_id instead
							// of the device name.
							if ( device != null )
								title += UtilsField.getTName(device);
							else
								title += _map.get("term_id");
							title += Lang.get("lang.third.auth.auth_exp")+DateTime.format(_map.get("auth_end"), "Y-m-d h:i:s", 0);
							// Both dates use the same format pattern; the description shows the
							// begin-end range, and the title shows only the end.
							String description = Lang.get("lang.third.auth.vecl_exp")+DateTime.format(_map.get("auth_begin"), "Y-m-d h:i:s", 0) + "-" +DateTime.format(_map.get("auth_end"), "Y-m-d h:i:s", 0);

							ShareMiniProgram miniProgram = new ShareMiniProgram();
							miniProgram.setTitle(title);//标题
							miniProgram.setAppid(orid);
							// The mini-program opens /pages/tab/auth with the code as its a_c
							// parameter.
							miniProgram.setParam("/pages/tab/auth?a_c="+code);
							miniProgram.setDescription(description);
							miniProgram.setWebPageUrl(path);

							// A configured logo asset wins; otherwise the top activity's icon
							// resource is decoded.
							if(!sDefLogo.isEmpty()){
								Bitmap logo = AssetsUtil.getBitmap(MainActivity.topActivity(), sDefLogo);
								miniProgram.setThumb(logo);
							}
							else {
								miniProgram .setThumb(readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon()));
							}
							MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, miniProgram, new ActionThirdWexin.MyShareListener());
						}
						// Reports 0 whether the tap shared or requested a code.
						CmdHelper.sendMessage(_slot, 0, null, true);
					}
				});
				dlg.addSheetItem(Lang.get("lang.auth.info.wxappscan"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						// In "in1" mode the auth_in1 node from the transaction store is cleared,
						// passed to setField and given auth_lname as "123" followed by term_id;
						// its name, not session_trans, goes to the scan action.
						if (mode.equals("in1")) {
							TreeNode info = UtilsApp.gsTrans().node("auth_in1");
							info.clear();

							ViewHelper.setField(_vid, info);
							info.get("term_id");

							info.set("auth_lname", "123"+info.get("term_id"));

							CmdHelper.ctrlAction("actions.auth.wxminiscan", _vid, "auth_in1");
							CmdHelper.sendMessage(_slot, 0, null, true);
						} else {
							CmdHelper.ctrlAction("actions.auth.wxminiscan", _vid, _cfg.get("session_trans"));
							CmdHelper.sendMessage(_slot, 0, null, true);
						}
					}
				});
			}


			// The H5 entries appear only when this flag equals exactly "1".
			if (UtilsApp.gsAppCfg().get("application.h5app.enable").equals("1")) {
				dlg.addSheetItem(Lang.get("lang.auth.info.wxh5"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						CmdHelper.ctrlAction("actions.auth.wxh5app", _vid, _cfg.get("session_trans"));
						CmdHelper.sendMessage(_slot, 0, null, true);
					}
				});
				dlg.addSheetItem(Lang.get("lang.auth.info.h5scan"), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						CmdHelper.ctrlAction("actions.auth.h5appscan", _vid, _cfg.get("session_trans"));
						CmdHelper.sendMessage(_slot, 0, null, true);
					}
				});
			}
	        // Cancelling also reports 0, so the slot receives a result even when no entry is
	        // chosen.
	        dlg.setCancelClick(new View.OnClickListener() {
                			@Override
                			public void onClick(View v) {
								CmdHelper.sendMessage(_slot, 0, null, true);
                			}
                		});
	        dlg.show();
        }
        return 0;
    }

    public void finish(TreeNode cfg, TreeNode cfgex) {
    }
}
