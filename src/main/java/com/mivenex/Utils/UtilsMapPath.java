package com.mivenex.Utils;

/**
 * The history path being played back on the map and its cursor. The path is kept in gsSwap
 * "map.history.path" as array items with t latitude, g longitude, d heading, s speed.
 */
public class UtilsMapPath {
	/**
	 * _pos is the index in path order; _item is the point at that index, or an empty node when the
	 * path is empty.
	 */
	static int _pos = 0;
	static TreeNode _item = new TreeNode();

	public static TreeNode path() {
		return UtilsApp.gsSwap().node("map.history.path");
	}

	// A new path (the rows of a history reply); playback starts again at its first point.
	public static void setPath(TreeNode rows) {
		path().replace(rows);
		reset();
	}

	public static void reset() {
		_pos = 0;
		_item = at(0);
	}

	static TreeNode at(int pos) {
		int i = 0;
		// Walks the keys in order, so each lookup is linear in the path size; an index past the
		// end gives a new empty node.
		for (String k : path().enumerator(-1)) {
			if (i++ == pos)
				return path().node(k);
		}
		return new TreeNode();
	}

	// Steps to the next point; stays on the last one at the end.
	public static void next() {
		if (path().size() == 0)
			return;
		if (_pos + 1 < path().size())
			_pos++;
		_item = at(_pos);
	}

	public static boolean end() {
		// Also true for an empty or one-point path.
		return _pos + 1 >= path().size();
	}

	public static double lat() {
		return _item.getDouble("t");
	}

	public static double lng() {
		return _item.getDouble("g");
	}

	public static double rotate() {
		return _item.getDouble("d");
	}

	// 0: the camera follows the moving point; gsSwap "map.history.fixed" = 1 keeps it still.
	public static int fixed() {
		return UtilsApp.gsSwap().getInt("map.history.fixed");
	}
}
