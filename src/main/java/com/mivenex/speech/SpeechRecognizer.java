package com.mivenex.speech;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsApp;

import java.util.TreeMap;

/**
 * The voice engine of the app: engines register by name through MyApplication.initSpeech, and
 * gsAppCfg "application.speech.engine" (default "tencent") picks the one used.
 */
public class SpeechRecognizer {
	public interface speechCreator {
		ISpeechRecognizer newObject();
	}

	static TreeMap<String, speechCreator> _reg;
	static ISpeechRecognizer _engine;
	static boolean _begun = false;

	/**
	 * Synchronized, so concurrent first calls fill the registry only once.
	 */
	static synchronized TreeMap<String, speechCreator> reg() {
		if (_reg == null) {
			_reg = new TreeMap<>();
			MyApplication.getInstance().initSpeech(_reg);
		}
		return _reg;
	}

	// Builds the configured engine (once) and prepares it; "application.speech.enable" = 0 turns
	// voice off.
	public static void init() {
		// Only "0" turns voice off; any other value, empty included, leaves it on.
		if (UtilsApp.gsAppCfg().get("application.speech.enable").equals("0"))
			return;
		if (_engine == null) {
			String name = UtilsApp.gsAppCfg().get("application.speech.engine");
			speechCreator c = reg().get(name.isEmpty() ? "tencent" : name);
			// An unknown engine name leaves _engine null, so begin does nothing.
			if (c == null)
				return;
			_engine = c.newObject();
		}
		// Runs on every call, not only when the engine is built.
		_engine.init();
	}

	public static void begin() {
		if (_engine == null)
			init();
		if (_engine == null)
			return;
		// Only destory clears this flag; finish and cancel leave it set.
		_begun = true;
		_engine.begin();
	}

	// finish and cancel only reach an engine that has begun listening.
	public static void finish() {
		if (_engine != null && _begun)
			_engine.finish();
	}

	public static void cancel() {
		if (_engine != null && _begun)
			_engine.cancel();
	}

	public static void destory() {
		if (_engine != null)
			_engine.destory();
		// The next begin builds a fresh engine.
		_engine = null;
		_begun = false;
	}
}
