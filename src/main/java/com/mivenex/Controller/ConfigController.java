/*
 * Base screen, built as a RelativeLayout, whose content is defined by a TreeNode configuration.
 * setConfig resolves the config node _cfg and the view definition _vcfg. viewDidLoad then builds
 * the title bar and content layout, sizes them from _vcfg, creates the widgets through ViewHelper
 * (which yields _vid), and installs the back button, background and swipe-back gesture.
 * viewDidAppear refreshes skin and language, publishes _trans as "cur_trans" and, when _updst is
 * non-zero, starts a main-thread timer that repeatedly sends device queries. viewDidDisappear
 * stops that timer and clears "cur_trans". Subclasses override the empty hooks (init, checkSkin,
 * refreshData, onNotify, popController).
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.ActionModuleTips;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

/**
 * Instances are ordered by title through a raw Comparable, so compareTo casts its argument and
 * throws ClassCastException for any other type.
 */
public class ConfigController extends RelativeLayout implements Comparable {
	protected static final float FLIP_DISTANCE = 50.0F;

	protected Context _context;
	/**
	 * Shared by every controller; each constructor copies it into _skin, so setSkin only affects
	 * controllers created afterwards.
	 */
	protected static String _loadskin = "";
	protected String _skin = "";
	protected String _lang = "";
	/**
	 * Empty until checkSkinColor first runs, which stores the configured colour and applies it
	 * whenever the stored value differs.
	 */
	protected String _skincolor = "";

	//侧切相关的变量
	float mPosX;
	/**
	 * Swipe-back tracking: the ACTION_DOWN position, the latest move position and (ttm) the
	 * ACTION_DOWN time in milliseconds.
	 */
	float mPosY;
	float mCurPosX;
	float mCurPosY;
	long ttm = 0;

	protected MyRelativeLayout _layout;
	protected String _title = "";
	protected String _cfgPath = "";
	/**
	 * _cfg is the node handed to setConfig; _vcfg is the view definition, either loaded from the
	 * file that _cfg names under "widget" or _cfg itself.
	 */
	protected TreeNode _cfg = null;
	protected TreeNode _vcfg = null;
	/**
	 * Tree into which widget files are loaded; setConfig(String) may replace it with the
	 * application-wide config.
	 */
	protected TreeNode _widget = new TreeNode();
	/**
	 * Id returned by ViewHelper.create in loadView; stays -1 until then and is passed to later
	 * ViewHelper, ControllerHelper and SendAction calls.
	 */
	protected int _vid = -1;
	protected int _slot = -1;
	protected RelativeLayout _root;

	public int _loaded = 0;
	protected long _updsdt = 0;
	protected long _updtime = 0;
	/**
	 * Must be set before startDevQuery, because the polling runnable calls runOnUiThread on it.
	 */
	public ConfigActivity _activity;

	// 其他配置关联
	public String _trans = "";

	protected TitleBarView _titleView;
	protected int _ori_vid;

	protected MyApplication _app;
	protected Rect _lrect = new Rect();
	protected RelativeLayout.LayoutParams playout;
	/**
	 * Written by ListDeleteOnClickListener with the clicked row index just before that row's
	 * action runs.
	 */
	int _delrow; // 待删除行
	GestureDetector mDetector;
	RelativeLayout touchLayout;

	/**
	 * Keeps moduleTips from running ActionModuleTips more than once per instance.
	 */
	private boolean showtips =false;
	/*
   更新状态
   0 不查询
   1 设备状态
   2 设备地图
   3 设备开关灯
    **/
	public int _updst = 0;

	/**
	 * Non-null only while polling is scheduled; postCheck uses _hp2 as its already-running guard
	 * and stopDevQuery resets both fields.
	 */
	Handler _hp2 = null;
	Runnable _hpr = null;

	public ConfigController(Context context) {
		super(context);
		_context = context;
		_skin = _loadskin;
	}

	public ConfigController(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		_skin = _loadskin;
	}

	public ConfigController(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		_context = context;
		_skin = _loadskin;
	}

	// 检查UI配置是否更新，如更新则刷新UI，子类可重写
	// 返回 true 刷新成功，false 不需要刷新
	public boolean checkSkin() {
		return false;
	}

	public boolean checkSkinColor() {
		String skincolor = DataHelper.getcfg("config.setting.skincolor");
		if (!_skincolor.equals(skincolor)) {
			_skincolor = skincolor;
			AssetsUtil.setSkinColor(skincolor); // 更新颜色
			return true;
		}
		return false;
	}

	/**
	 * The first call only records the current language. Later calls reapply language strings to
	 * the view tree and title bar when the language has changed. It always returns false and needs
	 * _titleView, so it must run after findView.
	 */
	public boolean checkLang() {
		if(_lang.isEmpty())
			_lang = Distribute.getLanguage();
		if (!_lang.equals(Distribute.getLanguage())) {
			_lang =Distribute.getLanguage();
			ViewHelper.changeLang(_vid,UtilsApp.gsSwap().node("lang"));
			_titleView.setConfig(this, _vcfg);
		}
		return false;
	}

	public int getVid(){return _vid;}

	// 加载UI，并填充数据，界面状态初始化，在setConfig函数后调用,子类重载
	public void init() {
	};

	public void onResume() {
		UtilsField.checkDefaultTid();

	}

	public void onPause() {
	};

	// 创建界面，此方法在子类中被重写
	protected void findView() {
		// Clears the children first, so calling findView again rebuilds the screen from scratch.
		removeAllViews();

		// 刷新视图句柄
		_root = this;

		_titleView = new TitleBarView(getContext());
		_layout = new MyRelativeLayout(getContext());
		addView(_layout);
		// The title view is added after the content layout, so it is drawn above it.
		addView(_titleView);

		RelativeLayout.LayoutParams playout = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		playout.leftMargin = 0;
		playout.topMargin = 0;
		playout.width = ConfigActivity._width;
		playout.height = ConfigActivity._screen_height;
		setLayoutParams(playout);

		// The content layout gets the same LayoutParams instance as this view, so both start at
		// full width and screen height.
		_layout.setLayoutParams(playout);
		setBackgroundColor(getResources().getColor(R.color.white));
	}

	// 子类重载
	public void onResize() {

	};

	/**
	 * Recomputes the content area with nHeightDelt pixels subtracted, using the same three
	 * placement modes as loadView, but it does not rebuild the widgets.
	 */
	protected void onResizeView(int nHeightDelt) {
		int LEFTBIAS = 0;
		int TOPBIAS = 0;
		int nWidth = ConfigActivity._width;

		int nTitleBarHeight = (int) getResources().getDimension(
				R.dimen.fragment_title_head);// 默认值
		if(_vcfg == null)
			return;

		// A negative titlebar.height hides the bar. A non-empty value is converted from dip to px
		// and used only when it exceeds 20px; otherwise the default dimension applies.
		if (_vcfg.getInt("titlebar.height") < 0) {
			nTitleBarHeight = 0;
		} else {
			if (!_vcfg.get("titlebar.height").isEmpty()) {
				int w = DensityUtil.dip2px(this.getContext(), _vcfg.getInt("titlebar.height"));
				if (w > 20)
					nTitleBarHeight = w;
			}
		}

		RelativeLayout.LayoutParams rlayout = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlayout.leftMargin = LEFTBIAS;
		rlayout.topMargin = TOPBIAS;
		rlayout.width = ConfigActivity._width;
		rlayout.height = ConfigActivity.screenheight();
		setLayoutParams(rlayout);

		playout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Example with appheight 1920, _sttop 60, title bar 150 and delta 0: fullstate gives top 0
		// and height 1920; full gives top 60 and height 1860; otherwise top 210 and height 1710.
		if (_vcfg.get("fullstate").equals("1")) // 全屏显示
		{
			playout.leftMargin = 0;
			playout.width = ConfigActivity._width;
			playout.topMargin = 0;
			playout.height = ConfigActivity.appheight() - nHeightDelt;
		}else {
			if (_vcfg.get("full").equals("1")) // 显示在titletab下
			{
				playout.leftMargin = 0;
				playout.width = ConfigActivity._width;
				playout.topMargin = ConfigActivity._sttop;
				playout.height = ConfigActivity.appheight() - ConfigActivity._sttop
						- nHeightDelt;
			} else {
				playout.leftMargin = 0;
				playout.topMargin = ConfigActivity._sttop + nTitleBarHeight;
				playout.width = ConfigActivity._width;
				playout.height = ConfigActivity.appheight() - nTitleBarHeight
						- ConfigActivity._sttop - nHeightDelt;
			}
		}
		// _ih keeps the computed visible content height before playout.height is overwritten with
		// the full app height below.
		_layout._ih = playout.height;
		_layout._iw = nWidth;
		_layout._vw = _vcfg.getInt("width");
		_layout._vh = _vcfg.getInt("height");

		playout.height = ConfigActivity.appheight();
		_layout.setLayoutParams(playout);
	}

	/**
	 * Returns -1 without building anything when setConfig has not produced a _vcfg, otherwise 0.
	 * Requires findView to have created _titleView and _layout.
	 */
	protected int loadView(int nHeightDelt) {
		int LEFTBIAS = 0;
		int TOPBIAS = 0;
		int nWidth = ConfigActivity._width;
		int nTitleBarHeight = (int) getResources().getDimension(
				R.dimen.fragment_title_head);// 默认值
		Rect rActRect = new Rect();
		if (_vcfg == null)
			return -1;

		if(_vcfg.getInt("titlebar.height") <0){
			nTitleBarHeight = 0;
		}else {
			if (!_vcfg.get("titlebar.height").isEmpty()) {
				int w = DensityUtil.dip2px(this.getContext(), _vcfg.getInt("titlebar.height"));
				if (w > 20)
					nTitleBarHeight = w;
			}
		}

		RelativeLayout.LayoutParams rlayout = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlayout.leftMargin = LEFTBIAS;
		rlayout.topMargin = TOPBIAS;
		rlayout.width = ConfigActivity._width;
		rlayout.height = ConfigActivity.appheight();

		RelativeLayout.LayoutParams tlayout = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// In full-screen mode the title bar also covers the status area, so its height grows by
		// _sttop.
		if (ScreenUtil.showFullScreen()) {
			tlayout.leftMargin = 0;
			tlayout.topMargin = 0;
			tlayout.width = ConfigActivity._width;
			tlayout.height = ConfigActivity._sttop + nTitleBarHeight;
		} else {
			tlayout.leftMargin = 0;
			tlayout.topMargin = 0;
			tlayout.width = ConfigActivity._width;
			tlayout.height = nTitleBarHeight;
		}
		_titleView.setLayoutParams(tlayout);

		playout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (_vcfg.get("fullstate").equals("1")) // 全屏显示
		{
			playout.leftMargin = 0;
			playout.width = ConfigActivity._width;
			playout.topMargin = 0;
			playout.height = ConfigActivity.appheight() - nHeightDelt;
		} else {
			if (_vcfg.get("full").equals("1")) // 显示在titletab下
			{
				playout.leftMargin = 0;
				playout.width = ConfigActivity._width;
				playout.topMargin = ConfigActivity._sttop;
				playout.height = ConfigActivity.appheight()
						- ConfigActivity._sttop - nHeightDelt;
			} else {
				playout.leftMargin = 0;
				playout.topMargin = ConfigActivity._sttop + nTitleBarHeight;
				playout.width = ConfigActivity._width;
				playout.height = ConfigActivity.appheight()
						- nTitleBarHeight - ConfigActivity._sttop - nHeightDelt;
			}
		}
		rActRect.left = 0;
		rActRect.top = 0;
		rActRect.right = ConfigActivity._width;
		rActRect.bottom = nTitleBarHeight;
		_titleView.initView(rActRect);

		_layout._ih = playout.height;
		_layout._iw = nWidth;
		_layout._vw = _vcfg.getInt("width");
		_layout._vh = _vcfg.getInt("height");

		// 设置包围图层位置
		_layout._title_height = tlayout.height;
		// _lrect starts as the available content area and is passed to ViewHelper.create; the
		// height check below reads it after create has run.
		_lrect.set(0, 0, _layout._iw, _layout._ih);
		_vid = ViewHelper.create(_widget, _vcfg, _layout, _lrect);
		_titleView.setConfig(this, _vcfg);
		ViewHelper.setTrans(_vid, _trans); // 设置transaction
		// If the built content fits, the layout takes the screen height. Otherwise it grows to the
		// content height plus half the width, e.g. content 2500 with width 1080 gives 3040, which
		// leaves room at the bottom.
		if (_lrect.height() <= playout.height) {
			playout.height = ConfigActivity._screen_height;
			_layout.setLayoutParams(playout);
		} else {
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p.leftMargin = playout.leftMargin;
			p.topMargin = playout.topMargin;
			p.width = ConfigActivity._width;
			p.height = _lrect.height() + p.width / 2;
			_layout.setLayoutParams(p);
		}
		return 0;
	}

	// 默认初始化标题栏按钮事件
	protected void initFormTitleView() {
		// titlebar
		if (!_vcfg.has("titlebar.left.action")) {
			_titleView.setBtnLeftOnclickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// popController returning false, as the base version does, means the
					// controller stack is popped. The listed screens pass themselves so that
					// ControllerHelper pops this specific controller.
					if (popController() == false) {
						String scn = ConfigController.this.getTitle();
						if (scn.equals("LoginController")
								|| scn.equals("RegisgerController")
								|| scn.equals("ResetPaswdController")||
								scn.equals("DrawLock")||scn.equals("NumberLock")||
								scn.equals("UnLockController")||scn.equals("UnLockNumberController")) {
							ControllerHelper.popControler(ConfigController.this, true);
						}else{
							ControllerHelper.popControler(true);
						}
					}
				}
			});
		}
	}

	// 动作：点击返回, 返回true，如果返回false则不允许退出。此方法在子类中被重写
	public boolean keyBackClicked() {
		return true;
	}

	// 动作：出控
	public boolean popController() {

		return false;
	}

	// 设置背景,子类可以重写
	protected void setBackground(String action_name) {
		if (_vcfg == null)
			return;

		// Priority: the view's own background.image, then background.color. When the view has no
		// background node, the app config entry widget.root.<action_name> is used the same way.
		// When neither exists, the background is left as it is.
		if (_vcfg.has("background")) {
			String image_name = _vcfg.get("background.image");
			if ((image_name != null) && (!image_name.isEmpty())) {
				// The resource background is cleared before the drawable is applied.
				this._root.setBackgroundResource(0);
				Drawable drawable = AssetsUtil.getDrawable(ConfigActivity.topActivity(), image_name, false);
				this._root.setBackground(drawable);
			} else if (!_vcfg.get("background.color").isEmpty()) {
				this._root.setBackgroundColor(DensityUtil.getArgb(_vcfg.get("background.color")));
			}
		} else {
			if (UtilsApp.gsAppCfg().has("widget.root." + action_name)) {
				TreeNode cfg = UtilsApp.gsAppCfg().node(
						"widget.root." + action_name);
				String image_name = cfg.get("background.image");
				if ((image_name != null) && (!image_name.isEmpty())) {
					this._root.setBackgroundResource(0);
					Drawable drawable = AssetsUtil.getDrawable(
							ConfigActivity.topActivity(),image_name, false);
					this._root.setBackground(drawable);
				} else if (!cfg.get("background.color").isEmpty()) {
					this._root.setBackgroundColor(DensityUtil.getArgb(cfg
							.get("background.color")));
				}
			}
		}
	}

	/**
	 * Swaps the button between its normal and pressed drawables on touch, reloading the drawable
	 * on every event. The listener returns false so the button still handles the touch and clicks
	 * normally.
	 */
	public static void setButtonBg(final Button btn, final String imgnor,
			final String imgsel) {
		Drawable drawable = AssetsUtil.getDrawable(btn.getContext(), imgnor);
		btn.setBackground(drawable);

		btn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN
						|| event.getAction() == MotionEvent.ACTION_BUTTON_PRESS
						|| event.getAction() == MotionEvent.ACTION_HOVER_ENTER
						|| event.getAction() == MotionEvent.ACTION_MOVE) {
					Drawable drawable = AssetsUtil.getDrawable(btn.getContext(), imgsel);
					btn.setBackground(drawable);
				} else {
					Drawable drawable = AssetsUtil.getDrawable(btn.getContext(),imgnor);
					btn.setBackground(drawable);
				}

				return false;
			}
		});
	}


	// 返回:标题
	public String getTitle() {
		return _title;
	}

	// 设置:标题
	public void setTitle(String title) {
		_title = title;
	}

	public void setTrans(String trans) {
		_trans = trans;
	}

	// 获取:transaction
	public String getTrans() {
		return _trans;
	}

	// 参数:更新相对应画面
	public void setOriVid(int vid) {
		_ori_vid = vid;
	}

	// 设置加载的皮肤
	public static void setSkin(String skin) {
		_loadskin = skin;
	}

	// 填充数据, 重载
	public void refreshData(int vid, TreeNode info) {
	}

	// 设置:配置文件名
	public boolean setConfig(String cfgPath) {
		// 加载配置文件
		_cfgPath = cfgPath;
		// When the file cannot be loaded, the application-wide config is searched for the path
		// instead. This overload always returns true even if the inner setConfig fails.
		if (!UtilsApp.loadFileWidget(_widget, cfgPath)) {
			_widget = UtilsApp.gsAppCfg();
		}

		_cfg = _widget.node(cfgPath);
		setConfig(_cfg);
		return true;
	}

	// 设置:配置(cfg为{widget = "../widget/frm-widget.json",action = "frm-100-1"}类型，或某一动作cfg)
	public boolean setConfig(TreeNode cfg) {
		_cfg = cfg;
		// A non-empty "widget" entry names a file to load into _widget. On load failure this
		// returns false and leaves _vcfg as it was.
		if (!_cfg.get("widget").isEmpty()) {
			// 加载view定义配置
			_cfgPath = _cfg.get("widget");
			if (!UtilsApp.loadFileWidget(_widget, _cfgPath)) {
				return false;
			}
			_vcfg = _widget.node(_cfgPath);
		} else {
			_vcfg = _cfg;
		}

		return true;
	}



	public void onCreate(Bundle savedInstanceState) {

	}

	public void onSaveInstanceState(Bundle savedInstanceState) {

	}

	public void onDestroy() {

	}

	// 显示时创建视图
	public void viewDidLoad() {
		// Order matters: loadView needs the views from findView, and initFormTitleView and
		// setBackground need _vcfg and _root.
		findView();
		loadView(0);
		initFormTitleView();
		setBackground("form");
		setTouchBack(_layout, false);
	}

	// 视图已显示
	public void viewDidAppear() {
		// The first query is sent immediately; postCheck schedules the repeats, the first one
		// after 5 seconds.
		if(_updst != 0) {
			startDevQuery();
			devQruery();
		}

		checkSkin(); // 检查皮肤更新
		checkLang();
		UtilsField.checkDefaultTid();

		// Publishes this screen's transaction as the current one; viewDidDisappear clears it
		// again.
		if (!_trans.isEmpty())
			UtilsApp.gsTrans().set("cur_trans", _trans);

		ControllerHelper.setWidget(_vid, _widget);
		moduleTips();
	}

	// 视图已消失
	public void viewDidDisappear() {
		stopDevQuery();
		if (!_trans.isEmpty())
			UtilsApp.gsTrans().set("cur_trans", "");
	}

	 public void moduleTips(){
	 	if(_vcfg == null)
	 		return;

	 	// Tips run only when the view config sets mod_tips to "1", and only the first time the
	 	// view appears.
	 	if(showtips == false && _vcfg.get("mod_tips").equals("1")){
	 		showtips =true;
	 		new ActionModuleTips().execute(_vcfg,UtilsApp.gsTrans(),0,_vid);
	 	}
	 }
	// 视图卸载，子类重载
	public void viewDidUnload() {
	}

	// 执行通知, 需要重载
	public void onNotify(TreeNode node, TreeNode attr) {

	}
	// 执行触发, 需要重载
	public void onTrigger(TreeNode trig) {
		ViewHelper.sendTrigger(_vid, trig);
	}

	public View findViewByid(int id) {
		return null;
	}

	// 按标记保存数据
	public void checkSync(int mode) {
		// Each save runs only when its flag variable equals "1", so several saves can happen in
		// one call.
		if (UtilsVar.getString("save_usrinf").equals("1"))
			SendAction.saveUsrInfo();

		if (UtilsVar.getString("save_appcfg").equals("1"))
			SendAction.saveAppCfg();

		if (UtilsVar.getString("save_devinf").equals("1"))
			SendAction.saveDevInfo();
	}

	/*
	设置设备状态查询方式
	 0 不查，1设备状态，2设备地图，3设备开关灯
	* */
	public void setDevQuery(int nMode){
		// Changes the query mode and queries once at once; it does not start or stop the timer.
		_updst = nMode;
		devQruery();  // 直接执行
	}
	public void postCheck() {
		// Prevents a second timer chain while one is already scheduled.
		if (_hp2 != null)
			return;

		// 定时查询，间隔取 qry_delay，默认 8 秒
		_hp2 = new Handler(Looper.getMainLooper());
		_hpr = new Runnable() {
			@Override
			public void run() {
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Delay comes from qry_delay; a failed read or 0 falls back to 8000 ms.
						// The next run is posted before querying, so the chain continues even if
						// devQruery throws.
						int tt = 8000;
						if (_vcfg != null) {
							try {
								tt = _vcfg.getInt("qry_delay");
							} catch (Exception e) {
								tt = 8000;
							}
						}
						if (tt == 0)
							tt = 8000;

						_hp2.postDelayed(_hpr, tt);

						// Queries are skipped while logged out or while the app is in the
						// background, but the timer keeps running.
						if (UtilsField.login() >0 && !UtilsField.background())
							devQruery();
					}
				});
			}
		};
		_hp2.postDelayed(_hpr, 5000);  // 5秒后执行
	}

	/**
	 * Does nothing without a user id. Modes 1 to 3 pick the query, and any other mode sends none.
	 * The app-config save still runs whenever appSave() is "1".
	 */
	public synchronized void devQruery(){
		if(UtilsField.uid().isEmpty())
			return;

		if (_updst == 1) {
			SendAction.queryDevSt();

		} else if (_updst == 2) {
			SendAction.queryDevMap();

		} else if (_updst == 3) {
			SendAction.queryDevLight(_vid);
		}

		if(UtilsVar.appSave().equals("1"))
			SendAction.saveAppCfg();
	}
	public void startDevQuery() {
		synchronized (this) {
			postCheck();
		}
	}

	public void stopDevQuery() {
		synchronized (this) {
			// Removing the pending callback ends the chain, because each run posts the next one
			// itself.
			if (_hp2 != null && _hpr != null) {
				_hp2.removeCallbacks(_hpr);
				_hp2 = null;
				_hpr = null;
			}
		}
	}

	@Override
	public int compareTo(Object o) {
		ConfigController ob = (ConfigController) o;
		return _title.compareTo(ob.getTitle());
	}

	// 获取类名称
	public String getName() {
		return this.getClass().getSimpleName();
	}

	/**
	 * Detects a quick rightward swipe: the finger must lift within 200 ms. From within 30px of the
	 * left edge the swipe must exceed width/6 (integer division, 180 for width 1080); elsewhere it
	 * must exceed width/3.5 (about 308.6). reback is returned as the consumed flag; when it is
	 * false, the view's own onTouchEvent also receives the event.
	 */
	public void setTouchBack(final View view, final boolean reback) {
		if(view == null)
			return;
		view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mPosX = mCurPosX = event.getX();
						mPosY = mCurPosY = event.getY();
						ttm = System.currentTimeMillis();
						break;
					case MotionEvent.ACTION_MOVE:
						// 捕获手指触摸移动动作
						mCurPosX = event.getX();
						mCurPosY = event.getY();
						break;
					case MotionEvent.ACTION_UP:
						// 捕获手指抬起动作
						// 200 为0.2s ,即响应时间为0.2s
						if (System.currentTimeMillis() - ttm < 200) {
							if (mCurPosX - mPosX > 0) {
								if (mPosX < 30) {
									final float dist = Math.abs(mCurPosX- mPosX);
									final float rate = ConfigActivity._width / 6;
									if (dist > rate) {
										// Notifications are unregistered before the pop so this
										// controller stops receiving them.
										ControllerHelper.unregNotify(ConfigController.this);
										ControllerHelper.popControler(ConfigController.this, true);
									}
								} else {
									final float dist = Math.abs(mCurPosX- mPosX);
									final double rate = ConfigActivity._width / 3.5;
									if (dist > rate) {
										ControllerHelper.unregNotify(ConfigController.this);
										ControllerHelper.popControler(ConfigController.this, true);
									}
								}
							} else {
							}
						}
						break;
				}

				return reback;
			}
		});
	}

	// 获取widget为action的配置
	public TreeNode getAction(String action) {
		// Returns null when the loaded widget tree has no such action.
		if (_widget.has(action))
			return _widget.node(action);

		return null;
	}

	// 点击行动作
	class ListDeleteOnClickListener implements OnClickListener {
		public int _idx;
		protected int _vid;
		protected TreeNode _node;
		protected String _trans;

		ListDeleteOnClickListener(int vid, int idx, TreeNode node, String trans) {
			_idx = idx;
			_vid = vid;
			_node = node;
			_trans = trans;
		}

		@Override
		public void onClick(View v) {
			_delrow = _idx;
			CmdHelper.viewAction(_vid, _node, null, _trans);
		}
	}
}
