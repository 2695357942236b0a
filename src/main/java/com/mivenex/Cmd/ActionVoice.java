package com.mivenex.Cmd;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.speech.SpeechRecognizer;

/**
 * Voice step, cfg "mode": "" starts listening through SpeechRecognizer.begin (the engine's begin
 * toggles, so a second one ends the phrase and runs it); "search" opens the phone's map app on the
 * place a voice command left in gsSwap "map.search.key".
 */
public class ActionVoice implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode msg, int slot, int vid) {
		String mode = cfg.get("mode");
		if (mode.equals("search")) {
			// no place said, or no map app on the phone: the step fails
			if (!search(UtilsApp.gsSwap().get("map.search.key").trim())) {
				CmdHelper.sendMessage(slot, -1, null);
				return 0;
			}
		} else
			SpeechRecognizer.begin();
		CmdHelper.sendMessage(slot, 0, null);
		return 0;
	}

	static boolean search(String place) {
		if (place.isEmpty())
			return false;
		// A geo URI at 0,0 with a query makes the map app search the text; Uri.encode keeps spaces
		// and symbols intact.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(place)));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ConfigActivity.topActivity().startActivity(i);
			return true;
		} catch (ActivityNotFoundException e) {
			// No app takes geo URIs: the step fails.
			return false;
		}
	}

	@Override
	public void finish(TreeNode cfg, TreeNode result) {
	}

	@Override
	public String type() {
		return "";
	}
}
