package com.mivenex.map;

import com.mivenex.Controller.ControllerHelper;

import java.util.TreeMap;

/** The map screens' controllers. */
public class MapInitHelper {
	public static void initController(TreeMap<String, ControllerHelper.CfgCreator> regMap) {
		// Each lookup of this name builds a new controller from a Context.
		regMap.put("MapController", MapController::new);
	}
}
