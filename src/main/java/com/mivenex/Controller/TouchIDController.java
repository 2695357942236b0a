/*
 * Shows a fingerprint login screen built from the app configuration node widget.model.touchcheck
 * and moves to the main screen once a fingerprint is verified. viewDidLoad assigns that node to
 * _vcfg before findView and checkView run. After a successful load, checkView schedules the
 * fingerprint prompt 500 ms later and lets the configured touch button open it again.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.touchid.fingerprint.FingerprintCallback;
import com.touchid.fingerprint.FingerprintVerifyManager;

public class TouchIDController extends ConfigController
{
	private final int LOGOUT_ID = 1;
	private final int SMS_LOGIN_ID = 2;
	private final int PASSWORD_ID = 3;

	protected boolean _setbg = false;
    public long queryTime = 0;

    private Button mTouch;

    public TouchIDController(Context context)
	{
		super(context);
		_context = context;
	}
	
	public String getName()
    {
        return this.getClass().getSimpleName();
    }
    
	@Override
	public void onResize()
	{
		// The layout is resized first, then the form background is reapplied, and then the created
		// views are resized.
		onResizeView(0);
		setBackground("form");
		ViewHelper.onResize(_vid);
	}
	
    protected void checkView()
	{
		// A nonzero result from loadView stops here, so neither the delayed prompt nor the button
		// listener is set up.
		if (loadView(0) != 0)
			return;
		
		// The prompt is posted 500 ms later on the root view instead of being opened at once.
		_root.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				openFingerprintLogin();
			}
		}, 500);

		// The touch view is optional; without it only the automatic prompt runs.
		IViewCreator v = ViewHelper.getCreator(_vid, "touch");
		if(v != null)
		{
			mTouch = (Button)v.getView();
			mTouch.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					openFingerprintLogin();
				}
			});
		}
	}
    
	public void viewDidLoad()
	{
		_vcfg = UtilsApp.gsAppCfg().node("widget.model.touchcheck");

        findView();
		checkView();
		initFormTitleView();
		setBackground("form");
        setTouchBack(_layout, true);
        _layout.setClickable(true);
	}

	protected void release()
	{
		// Only a built view is freed, after which _vid returns to -1 so the view can be built
		// again.
		if (_vid == -1)
			return;

		_layout.removeAllViews();
		ViewHelper.release(_vid);
		_vid = -1;
	}

	public void viewDidAppear()
	{
		super.viewDidAppear();
	}

	public void viewDidDisappear()
	{
		super.viewDidDisappear();
	}

    public void refreshTrans()
    {
    }

    @Override
    public synchronized void devQruery() {

    }

    private void showMoreDialog()
    {
    }


	@Override
	public void refreshData(int cmdId, TreeNode item)
	{
	}

    private void openFingerprintLogin()
    {
        // Authentication is attempted only when canAuthenticate returns a positive value;
        // otherwise the call does nothing.
        if(FingerprintVerifyManager.canAuthenticate(ConfigActivity.topActivity()) > 0)
		{
			FingerprintVerifyManager.authenticate(ConfigActivity.topActivity(), new FingerprintCallback()
			{
				// Only success changes state: it marks the user as logged in and then shows the
				// main screen, while every other callback leaves this screen as it is.
				@Override
				public void onSucceeded()
				{
					//跳转到主页面
					UtilsField.setLogin(1);
					ConfigActivity.topActivity().showMain();
				}
		
				@Override
				public void onCancel()
				{
		
				}
		
				@Override
				public void onFailed()
				{
		
				}
		
				@Override
				public void onUsepwd()
				{
				}
		
				@Override
				public void onNoneEnrolled()
				{
				}
		
				@Override
				public void onHwUnavailable()
				{
				}
			});
		}
    }
}
