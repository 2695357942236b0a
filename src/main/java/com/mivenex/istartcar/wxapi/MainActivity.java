/*
 * Main screen that reuses the framework activity and reports to it both itself as the main frame
 * class and the app icon resource.
 */
package com.mivenex.istartcar.wxapi;

import android.os.Bundle;
import android.util.Log;

import com.mivenex.istartcar.R;
import com.mivenex.speech.SpeechRecognizer;

/**
 * 系统主界面类
 *
 */
public class MainActivity extends com.mivenex.Activity.MainActivity{

	final  int JOB_ID = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("MainActivity","onCreate...");
		// Speech setup runs only after super.onCreate has finished the base activity setup.
		SpeechRecognizer.init();

	}

	/**
	 * 设置主界面对应的frame类
	 *
	 */
	@Override
	public Class getMainClass() {
		return MainActivity.class;
	}

	/*
	 *	设置系统icon
	 * */
	@Override
	public int getIcon() {
		return R.drawable.icon;
	}
}
