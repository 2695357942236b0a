package com.mivenex.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;

/**
 * Merges JSON text into a TreeNode: objects become nodes, arrays become "[000]", "[001]"...
 * children, scalars become string values. Bad JSON leaves the node as it was.
 */
public class TreeJson {
	public static void parse(TreeNode dst, String json) {
		if (json == null || json.trim().isEmpty())
			return;
		try {
			// nextValue parses the whole text before put runs, so a syntax error merges nothing.
			put(dst, new JSONTokener(json).nextValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void put(TreeNode dst, Object val) throws Exception {
		if (val instanceof JSONObject) {
			JSONObject obj = (JSONObject) val;
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				put(dst.node(key), obj.get(key));
			}
		} else if (val instanceof JSONArray) {
			JSONArray arr = (JSONArray) val;
			for (int i = 0; i < arr.length(); i++)
				put(dst.node(String.format("[%03X]", i)), arr.get(i));
		} else if (val != null && val != JSONObject.NULL) {
			// An empty path sets this node's own value.
			dst.set("", String.valueOf(val));
		}
	}
}
