package com.mivenex.Cmd;

import android.os.Handler;

import com.mivenex.Utils.TreeNode;

/** One request in flight, over TCP or Bluetooth, with where its answer goes. */
public class CmdRequest {
	public String _req = "", _code = "", _trcd = "", _rsp = "", _tid = "", _seq = "";
	public String _domain = "", _domain2 = "", _domain3 = "", _ip = "";
	public String _blecmd = "", _bleparm = "";
	/**
	 * _slot 0 names no waiting step, since slots are numbered from 1.
	 */
	public int _port, _timeout, _slot, _mode, _ret;
	public long _expire, _tmsend;
	public Handler _h, _hb, _hbs;
	public TreeNode _keys = new TreeNode();
}
