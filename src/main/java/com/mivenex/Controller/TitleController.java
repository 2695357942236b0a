/*
 * Builds a screen made of a title bar on top and a configuration-driven content layout below it,
 * and turns a quick rightward swipe or the title bar's left button into SendAction.login().
 * viewDidLoad fixes the order: findView creates and adds the views, checkView sizes them from
 * ConfigActivity metrics and the _vcfg node and builds the content through ViewHelper,
 * initTitleView wires the button, and setTouchBack installs swipe detection. _vid holds the handle
 * of the built content, and -1 means nothing is built; checkView builds only from -1, and release
 * returns to it. Becoming visible registers this controller with UtilsField, and becoming hidden
 * unregisters it.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

public class TitleController extends ConfigController
{
    protected MyApplication _app;
    protected Context _context;
    protected View _baseView;
    protected RelativeLayout _root;
    protected MyRelativeLayout _layout;
    protected boolean _setbg = false;
    protected int _showView = 0;
    
    public TitleController(Context context)
    {
        super(context);
        _context = context;
    }
    
    public String getName()
    {
        // Uses the runtime class, so a subclass reports its own simple name rather than
        // TitleController.
        return this.getClass().getSimpleName();
    }

    protected void findView()
    {
        // Clears earlier children so a repeated call does not stack duplicate title bars and
        // layouts.
        removeAllViews();

        _root = this;

        _titleView = new TitleBarView(getContext());

        _layout = new MyRelativeLayout(getContext());
        // The content layout is added before the title bar, so the title bar comes later in the
        // child order and is drawn over it where they overlap.
        addView(_layout);

        addView(_titleView);

        int color = getResources().getColor(R.color.white);
        _root.setBackgroundColor(color);

        // A clickable root takes taps that land on no child view.
        _root.setClickable(true);

        RelativeLayout.LayoutParams custom_layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        custom_layoutParams.leftMargin = 0;
        custom_layoutParams.topMargin = 0;
        custom_layoutParams.width = ConfigActivity._width;
        custom_layoutParams.height = ConfigActivity._screen_height;
        _root.setLayoutParams(custom_layoutParams);


    }

    protected void initTitleView()
    {

        _titleView.setBtnLeftOnclickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SendAction.login();
            }
        });
    }

    protected void checkView()
 	{
        RelativeLayout.LayoutParams custom_layoutParams;

    	Rect fm = new Rect();
        int titleHeight = (int) getResources().getDimension(R.dimen.fragment_title_head);

        if (_context == null)
		{
			Log.i("lzhTrackFragment","null");
			return ;
		}

        if (_vcfg == null)
			return;

		// A built view (any _vid other than -1) is left untouched; release must run first before
		// it can be rebuilt.
		if (_vid != -1)
			return ;

        // The configured height is in dp and is converted to pixels. It replaces the dimension
        // resource only above 20 px: 48 dp at density 2 gives 96 px and wins, while an absent key
        // gives 0 and keeps the default.
        int titleHeight_input = _vcfg.has("titlebar.height") ?
                DensityUtil.dip2px(getContext(),_vcfg.getInt("titlebar.height")) : 0;
        if (titleHeight_input > 20) {
            titleHeight = titleHeight_input;
        }


		custom_layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // In full-screen mode the title bar also covers the _sttop strip, so its view height grows
        // by _sttop while the frame passed to initView below stays titleHeight tall.
        if(ScreenUtil.showFullScreen()){
            custom_layoutParams.leftMargin = 0;
            custom_layoutParams.topMargin = 0;
            custom_layoutParams.width = ConfigActivity._width;
            custom_layoutParams.height = ConfigActivity._sttop + titleHeight;

        }else {

            custom_layoutParams.leftMargin = 0;
            custom_layoutParams.topMargin = 0;
            custom_layoutParams.width = ConfigActivity._width;
            custom_layoutParams.height = titleHeight;
        }
		_titleView.setLayoutParams(custom_layoutParams);
        
		fm.left = 0;
		fm.top = 0;
		fm.right = ConfigActivity._width;
		fm.bottom = titleHeight;
        _titleView.initView(fm);

        // A background section on this view takes precedence; otherwise the app-wide
        // widget.root.form node supplies the image, and an empty image name keeps the white colour
        // set in findView.
        if (_vcfg.has("background"))
        {
            String str = _vcfg.get("background.image");
            if (!str.isEmpty())
            {
                _root.setBackgroundResource(0);
                _root.setBackground(AssetsUtil.getDrawable(ConfigActivity.topActivity(), str));
            }
        }
        else
        {
            if (UtilsApp.gsAppCfg().has("widget.root.form"))
            {
                TreeNode rootNode = UtilsApp.gsAppCfg().node("widget.root.form");
                String str = rootNode.get("background.image");
                if (!str.isEmpty())
                {
                    _root.setBackgroundResource(0);
                    _root.setBackground(AssetsUtil.getDrawable(ConfigActivity.topActivity(), str));
                }
            }
        }

		custom_layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The content area starts right under the title bar. With a 1920 px screen, _sttop 60 and
        // titleHeight 96 in full-screen mode, it gets top 156 and height 1764; otherwise it spans
        // appheight() minus the title height.
        if(ScreenUtil.showFullScreen()){
            custom_layoutParams.leftMargin = 0;
            custom_layoutParams.topMargin = ConfigActivity._sttop + titleHeight;
            custom_layoutParams.width = ConfigActivity._width;
            custom_layoutParams.height = ConfigActivity._screen_height - titleHeight - ConfigActivity._sttop;

        }else {
            custom_layoutParams.leftMargin = 0;
            custom_layoutParams.topMargin = titleHeight;
            custom_layoutParams.width = ConfigActivity._width;
            custom_layoutParams.height = ConfigActivity.appheight() - titleHeight;
        }
		// _iw and _ih carry the real pixel size, and _vw and _vh the configured width and height,
		// all filled in before ViewHelper.create receives _layout.
		_layout._iw = ConfigActivity._width;
		_layout._ih = custom_layoutParams.height;
		_layout._vw = _vcfg.getInt("width");
		_layout._vh = _vcfg.getInt("height");
		fm.set(0,0,custom_layoutParams.width,custom_layoutParams.height);
		// The returned id is kept in _vid; setTrans and release both take it, so setTrans must
		// follow create.
		_vid = ViewHelper.create(_widget,_vcfg, _layout,fm);
        _titleView.setConfig(this,_vcfg);
		ViewHelper.setTrans(_vid,_trans);
		_layout.setLayoutParams(custom_layoutParams);

 	}

	protected void release()
	{
		if (_vid == -1)
			return ;

		_layout.removeAllViews();
		ViewHelper.release(_vid);
		_vid = -1;
	}

	public void viewDidLoad()
	{
        findView();
		checkView();
        initTitleView();
        // Swipe detection goes on the content layout, and passing true makes it consume that
        // layout's touch events.
        setTouchBack(_layout, true);
        _layout.setClickable(true);
	}

	public void viewDidAppear()
	{
		super.viewDidAppear();

		// The registration lasts only while the view is visible; viewDidDisappear removes it.
		UtilsField.regUpdate(this);
	}
	
	public void viewDidDisappear()
	{
		super.viewDidDisappear();
		
		UtilsField.unregUpdate(this);
	}

    @Override
    public void refreshData(int cmdId, TreeNode item)
    {
    }

    @Override
    public void setTouchBack(View view, final boolean consume)
    {
        view.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // A down event resets both the start and the current position, so a tap
                        // with no move gives zero distance on release.
                        mPosX = mCurPosX = event.getX();
                        mPosY = mCurPosY = event.getY();
                        ttm = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();

                        break;
                    case MotionEvent.ACTION_UP:
                        // Only gestures finished within 200 ms of the down event count as swipes.
                        if (System.currentTimeMillis() - ttm < 200L)
                        {
                            // 向右滑动
                            if (mCurPosX - mPosX > 0) {
                                // A swipe that starts within 30 px of the left edge needs less
                                // travel. With width 1080 it must exceed 180 px (integer
                                // division); from elsewhere it must exceed 1080 / 3.5 ≈ 308.6 px.
                                if (mPosX < 30.0F)
                                {
                                    if (Math.abs(mCurPosX - mPosX) > ConfigActivity._width / 6) {
                                        SendAction.login();
                                    }
                                }
                                else
                                {
                                    if (Math.abs(mCurPosX - mPosX) > ConfigActivity._width / 3.5) {
                                        SendAction.login();
                                    }
                                }
                            }
                            // 向左滑动
                            else {
                            }
                        }
                        break;
                }

                // Every action returns consume, so when it is true this view keeps the whole
                // gesture and receives the later move and up events.
                return consume;
            }
        });
    }
}
