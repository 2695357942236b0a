package com.mivenex.speech;

/** A speech engine: init prepares it, begin starts listening, finish/cancel stop it, destory frees it. */
public interface ISpeechRecognizer {
	/**
	 * May run more than once on one engine, since SpeechRecognizer.init calls it on every call.
	 */
	void init();

	void begin();

	void finish();

	void cancel();

	void destory();
}
