/*
 * Application that plugs this app's parts into the MyApplication base: map implementations in the
 * constructor, plus a navigation action, a speech recognizer and controllers through the
 * overridden init hooks, along with fixed identity strings. Most registrations store creator
 * objects keyed by name rather than built instances, so a map, recognizer or controller is only
 * made when its creator's newObject is called.
 */
package com.mivenex.istartcar.wxapi;

import android.content.Context;

import com.mivenex.Cmd.ActionMapNavi;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.IData;
import com.mivenex.Formatter.IFormatter;
import com.mivenex.Utils.MyApplication;
import com.mivenex.imui.Controller.MessageListController;
import com.mivenex.map.GaodeMapImp;
import com.mivenex.map.GoogleMapImp;
import com.mivenex.map.IMap;
import com.mivenex.map.MapInitHelper;
import com.mivenex.map.MapUtils;
import com.mivenex.speech.ISpeechRecognizer;
import com.mivenex.speech.SpeechRecognizer;
import com.mivenex.speech.TencentSpeechRecognizer;

import java.util.Map;
import java.util.TreeMap;

public class AppApplication extends MyApplication {
	public static void initData(Map<String, IData> mapData) {
	}
	public static void initFormatter(Map<String, IFormatter> mapformatter) {
	}
	@Override
	public String wxappid() {
		
		return "WX_APP_ID_PLACEHOLDER"; // 由第三方SDK设置app注册的wxappid
	}

	@Override
	public String packName() {
		return "com.mivenex.istartcar";
	}

	@Override
	public String distribute() {
		return "istartcar"; // 渠道名
	}

	@Override
	public void initAction(TreeMap<String, Class> map) {
		// The key "navi" maps to the action class itself, not to an instance.
		map.put("navi", ActionMapNavi.class);
	}

	@Override
	public void initViewCreateor(Map<String, Class> map) {
	}

	/**
	 * Map creators are registered in the constructor, which runs before onCreate, so both keys
	 * exist before any application startup code could look them up.
	 */
	public AppApplication() {
		MapUtils.regMap("gaode", new MapUtils.mapCreator() {
			@Override
			public IMap newObject() {
				return new GaodeMapImp();
			}
		});
		MapUtils.regMap("google", new MapUtils.mapCreator() {
			@Override
			public IMap newObject() {
				return new GoogleMapImp();
			}
		});
	}

	@Override
	public void initSpeech(TreeMap<String, SpeechRecognizer.speechCreator> regSpeech) {
		regSpeech.put("tencent", new SpeechRecognizer.speechCreator() {
			@Override
			public ISpeechRecognizer newObject() {
				return new TencentSpeechRecognizer();
			}
		});
	}

	@Override
	public void initController(
			TreeMap<String, ControllerHelper.CfgCreator> regMap) {
		// The shared map controllers are added first; if any of them used the key
		// "MessageListController", the later put would replace it in the TreeMap.
		MapInitHelper.initController(regMap);
		regMap.put("MessageListController", new ControllerHelper.CfgCreator() {
			@Override
			public ConfigController newObject(Context context) {
				return new MessageListController(context);
			}
		});
	}

}
