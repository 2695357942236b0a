package com.mivenex.Utils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tree of string values addressed by dotted paths ("a.b.c"); array children are named like
 * "list.[00A]". Missing values read as "" or 0, and node() creates what is missing.
 */
public class TreeNode {
	private String _value = "";
	private final Map<String, TreeNode> _child = new LinkedHashMap<>();

	public TreeNode() {
	}

	// Walks the path; creates missing nodes only when create is set.
	private synchronized TreeNode find(String path, boolean create) {
		if (path == null || path.isEmpty())
			return this;
		TreeNode cur = this;
		for (String key : path.split("\\.")) {
			// Empty keys are skipped, so "a..b" equals "a.b" and "." is this node.
			if (key.isEmpty())
				continue;
			TreeNode next;
			synchronized (cur) {
				next = cur._child.get(key);
				if (next == null) {
					if (!create)
						return null;
					next = new TreeNode();
					cur._child.put(key, next);
				}
			}
			cur = next;
		}
		return cur;
	}

	public String get(String path) {
		TreeNode n = find(path, false);
		return n == null ? "" : n._value;
	}

	public void set(String path, String value) {
		// null is stored as "".
		find(path, true)._value = value == null ? "" : value;
	}

	public TreeNode node(String path) {
		return find(path, true);
	}

	// A node counts only when it holds a value or children, since node() creates empty ones.
	public boolean has(String path) {
		TreeNode n = find(path, false);
		return n != null && (!n._value.isEmpty() || !n._child.isEmpty());
	}

	public int getInt(String path) {
		return getInt(path, 10);
	}

	public int getInt(String path, int radix) {
		try {
			return Integer.parseInt(get(path).trim(), radix);
		} catch (NumberFormatException e) {
			// The fallback truncates a decimal, e.g. "12.7" gives 12. Out-of-range values clamp to
			// Integer.MIN_VALUE/MAX_VALUE.
			return (int) getDouble(path);
		}
	}

	public long getLong(String path) {
		try {
			return Long.parseLong(get(path).trim());
		} catch (NumberFormatException e) {
			// Same fallback: decimals are truncated and out-of-range values clamp.
			return (long) getDouble(path);
		}
	}

	public float getFloat(String path) {
		return (float) getDouble(path);
	}

	public double getDouble(String path) {
		try {
			return Double.parseDouble(get(path).trim());
		} catch (NumberFormatException e) {
			// An unreadable or missing value is 0.
			return 0;
		}
	}

	public String getBoolStr(String path) {
		String v = get(path);
		// Any other text, "" included, is "0".
		return (v.equals("1") || v.equalsIgnoreCase("true")) ? "1" : "0";
	}

	public synchronized void clear() {
		_value = "";
		_child.clear();
	}

	public synchronized int size() {
		return _child.size();
	}

	// Merges a deep copy of src into this node.
	public void copy(TreeNode src) {
		if (src == null || src == this)
			return;
		// An empty source value does not overwrite.
		if (!src._value.isEmpty())
			_value = src._value;
		for (String key : src.enumerator(-1))
			node(key).copy(src.node(key));
	}

	// Takes over src's content, dropping what this node held.
	public void replace(TreeNode src) {
		if (src == this)
			return;
		// Cleared first, so no old keys survive.
		clear();
		copy(src);
	}

	// The direct child keys, a snapshot taken in insertion order; count < 0 means all.
	public synchronized Iterable<String> enumerator(int count) {
		ArrayList<String> keys = new ArrayList<>(_child.keySet());
		// A count larger than the size returns all keys.
		if (count >= 0 && count < keys.size())
			return new ArrayList<>(keys.subList(0, count));
		return keys;
	}

	public String toJson() {
		return toObject().toString();
	}

	Object toObject() {
		// A node with children writes only its children, so its own value is lost in the JSON.
		if (_child.isEmpty())
			return _value;
		JSONObject obj = new JSONObject();
		try {
			for (String key : enumerator(-1))
				obj.put(key, node(key).toObject());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public String toString() {
		return toJson();
	}
}
