package com.mivenex.Utils.Callback;

/** Callback of an alert dialog: the index of the button pressed. */
public interface Alert {
	void execute(int button);
}
