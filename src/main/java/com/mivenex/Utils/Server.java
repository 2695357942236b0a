/*
 * Holds server hosts, URLs, ports and the timeout as mutable statics that start with built-in
 * defaults, which init replaces from a TreeNode config. The getters return whatever init last
 * stored. getHelp and getWxMinAuth build their URLs from the current domain on each call, so they
 * follow init. init leaves the log URL, echo port and file port unchanged.
 */
package com.mivenex.Utils;

public class Server {
	public static String _domain = "s1.alpha-srv.example";
	public static String _domain2 = "s1.beta-srv.example";
	public static String _domain3 = "s1.gamma-srv.example";
	public static String _ip = "203.0.113.10";
	public static String _srv = "www.alpha-srv.example";
	public static String _urlcmd = "https://www.alpha-srv.example/mobiinv/do";
	public static String _update = "https://www.alpha-srv.example/";
	public static String _urllog = "https://www.alpha-srv.example/log/android";
	public static String _urlhelp = "https://www.alpha-srv.example/app/";
	public static int _portcmd = 3050, _portst = 3010, _portst2 = _portst + 1, _portecho = 7777, _portfile = 7311, _timeout = 15000;

	public static boolean _checked = false;

	/**
	 * isEmpty is called on every cfg.get result, so the config must return a non-null string for
	 * each key. getInt is used only when the key has text.
	 */
	public static void init(TreeNode cfg) {
		// With a domain, domain2 and domain3 are cleared unless they are also given. Without one,
		// the hosts, the update URL and both main ports are reset to built-in values before the
		// per-key overrides below.
		if(!cfg.get("domain").isEmpty()) {
			_srv = _domain = cfg.get("domain");
			if(!cfg.get("domain2").isEmpty()) _domain2 = cfg.get("domain2");
			else _domain2 = "";

			if(!cfg.get("domain3").isEmpty()) _domain3 = cfg.get("domain3");
			else _domain3 = "";
		}else{
			_domain = "www.alpha-srv.example";
			_domain2 = "www.beta-srv.example";
			_domain3 = "s1.gamma-srv.example";
			_ip = "203.0.113.10";
			_srv = "www.alpha-srv.example";
			_update = "https://www.alpha-srv.example/";
			_portst = 3010;
			_portcmd = 3050;
		}
		if(!cfg.get("ip").isEmpty()) _ip = cfg.get("ip");
		if(!cfg.get("update").isEmpty()) _update = cfg.get("update");
		if(!cfg.get("urlcmd").isEmpty()) _urlcmd = cfg.get("urlcmd");
		if(!cfg.get("portcmd").isEmpty()) _portcmd = cfg.getInt("portcmd");

		if(!cfg.get("portst").isEmpty()) _portst = cfg.getInt("portst");
		// portst2 is derived after portst is applied, so portst 4000 with no portst2 gives 4001.
		if(!cfg.get("portst2").isEmpty()) _portst2 = cfg.getInt("portst2");
		else _portst2 = _portst + 1;
		if(!cfg.get("timeout").isEmpty()) _timeout = cfg.getInt("timeout");
		if(!cfg.get("config").isEmpty()) gsSrvConfig = cfg.get("config");
	}
	public static String getIp() { return _ip; }
	public static String getDomain(){ return _domain; }
	public static String getDomain2(){ return _domain2; }
	public static String getDomain3(){ return _domain3; }
	public static String getUrl() { return _urlcmd; }
	public static String getHelp() {return "https://" + _domain + "/app/" + Distribute.getDistribute() + "/"; }
	public static String getUpdate() { return _update;}
	public static int getPortCmd() { return _portcmd; }
	public static int getPortStatus() { return _portst;}
	public static int getPortStatus2() { return _portst2;}
	public static String getPortLog() { return _urllog;}
	public static int getPortFile() { return _portfile;}
	public static int getTimeout() { return _timeout;}
	public static String getConfig() { return gsSrvConfig; }
	static String gsSrvConfig = "https://www.alpha-srv.example/app/";
	public static long lgtime = 0;

	public static String getWxMinAuth() { return "https://" + _domain + "/wxauth/" + Distribute.getDistribute() + "/"; }

	public static boolean checkDomain() {
		return true;
	}
}
