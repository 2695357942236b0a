/*
 * Returns the node field named by format.addr when it is non-empty. Otherwise it returns "lat,lng"
 * from the fields named by format.lat and format.lng (default "lat" and "lng"), or "" when lat is
 * empty.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

public class FormatterLatLng implements IFormatter
{
	@Override
	public String get(TreeNode cfg, TreeNode node, String val) {
		String flat = cfg.get("format.lat");
		String flng = cfg.get("format.lng");
		String faddr = cfg.get("format.addr");
		if(!node.get(faddr).isEmpty())
			return node.get(faddr);
		if(flat.isEmpty())
			flat = "lat";
		if(flng.isEmpty())
			flng = "lng";
		String lat = node.get(flat);
		String lng = node.get(flng);
		if(lat.isEmpty())
		    return "";
		return lat+","+lng;
	}

	@Override
	public String set(TreeNode cfg, TreeNode node, String val) {
		return null;
	}

	@Override
	public String type() {
		return null;
	}
}
