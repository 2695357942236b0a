/*
 * Builds an image with a centred text label stacked in the same bounds. create picks the image
 * from one of three sources in order: a "dicon" value (from UtilsApp.gsSwap() in swap mode,
 * UtilsField.curdev() otherwise) wrapped in a prefix and ".png"; then image.default; then a layer
 * drawable from style.layer. It then styles the label and adds the image first and the label
 * second, so the label draws above. updateField either repeats the dicon lookup or, in field mode,
 * toggles visibility and maps concatenated field values to an image through the "image" map. _simg
 * caches the current image name, so an unchanged name is not reloaded.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsImgLab extends IViewCreator {
	LImageView _view;
	TextView _label;
	/**
	 * Name of the image currently shown, compared in updateField to skip redundant setImage calls.
	 */
	String _simg;
	String _sbg;
	int _input;
	int _idx;
	TreeNode _act;
	
	/**
	 * Re-reads label.default through Lang so the label follows a language change.
	 */
	public void changeLang(TreeNode l) {
		if (_label != null)
			_label.setText(Lang.get(_node.get("label.default")));	
	}
	public void onResize()
	{
		super.initSize();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		_view.setLayoutParams(lp);
		// Both views receive the same params object, so the label always covers exactly the
		// image's box.
		_label.setLayoutParams(lp);
	}
	
	public int create(int idx,MyRelativeLayout parent, TreeNode av, Rect rect, float scale) {
		super.create(idx,parent, av, rect, scale);
		_view = new LImageView(parent.getContext());
		_label = new TextView(parent.getContext());
		_prect = new Rect(rect);
		_node = av;
		_parent = parent;
		initSize();
		_idx = idx;
		_act = _node.node("actions");
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		// _simg briefly holds the visibility string here and is overwritten with the image name
		// below.
		_simg = av.get("visibile.default");
		if (_simg.equals("1") !=true ) 
			_view.setVisibility(View.GONE);

		_sbg = av.get("image.flush");
		_simg = av.get("image.default");  
		String img;
		// Dimage mode takes precedence over image.default. For example, in swap mode with dicon
		// "3" and prefix "dev_", the image is "dev_3.png", while an empty or "0" dicon gives
		// "dev_def.png".
		if (_node.get("style.dimage.mode").isEmpty() == false) {
 			if (_node.get("style.dimage.mode").equals("swap")) {
				TreeNode cv = UtilsApp.gsSwap();
				img = cv.get("dicon");
				if (img.isEmpty() || img.equals("0"))
					img = "def";
				_simg = img;
				_simg = _node.get("style.dimage.prefix")+_simg + ".png";
				_view.setImage(_simg);
			} else {
				TreeNode nc = UtilsField.curdev();
				// In the non-swap mode with no current device, no image is set at all.
				if (nc != null) {
					img = nc.get("dicon");
					if (img.isEmpty() || img.equals("0"))
						img = "def";
					_simg = img;
					_simg = _node.get("style.dimage.prefix")+ _simg + ".png";
					_view.setImage(_simg);
				}
			}
		} else {
			// image.default wins over style.layer; with neither, the view has no image.
			if (_simg.isEmpty() == false) {//first from image
				_view.setImage(_simg);
			} else if (_node.has("style.layer")) {
				_view.setBackground(DensityUtil.getLayer(_node.node("style.layer")));
			}
		}
		// style.alpha is applied first, and a top-level "alpha" of at least 0.1 then overrides it.
		if (_node.has("style.alpha")) {
			_view.setAlpha(_node.getFloat("style.alpha"));
		}
		if (_node.getFloat("alpha") >= 0.1) {
			_view.setAlpha(_node.getFloat("alpha"));
		}
		//动态实例化一个TextView
		if (_node.has("label")) {
			String lc = _node.get("label.color.default");
			if (lc.isEmpty() == false)
				_label.setTextColor(DensityUtil.getRgb(lc)); 
			else
				_label.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));//设置字体颜色
			if (_node.get("label.size").isEmpty() == false) {
				// A label.size below 1.0 is a fraction of the incoming rect's height in dp, passed
				// to setTextSize's default scaled-pixel unit. For example, 50 dp × 0.4 gives 20.
				// Values of 1 or more are taken as absolute dip.
				if (_node.getDouble("label.size") < 1.0)
					_label.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), rect.height()) * _node.getDouble("label.size")));
				else _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)_node.getDouble("label.size"));//设置字体大小(数值根据需求进行设置)
			}
			else if (DensityUtil.px2dip(parent.getContext(), rect.height())*0.32 > 12.8) 
				_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (DensityUtil.px2dip(parent.getContext(), rect.height())*0.32));	
			else _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);//设置字体大小(数值根据需求进行设置)
		}
		else 
			_label.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));//设置字体颜色
		if (_node.get("label.font").isEmpty() == false) {
			Typeface tf = FontUtil.getFont(parent.getContext(), _node.get("label.font"));
			// The font is applied only when FontUtil returns a typeface.
			if (tf != null)_label.setTypeface(tf);
		}
		// The text is set even when there is no "label" node.
		_label.setText(Lang.get(_node.get("label.default")));//设置文本内容
		_label.setGravity(Gravity.CENTER);

		parent.addView(_view,lp);  
		parent.addView(_label,lp);  

		// Reports the scaled height ih to the caller only when "hasspace" is "1".
		if (av.get("hasspace").equals("1"))
			return (int)ih;
		else return 0;
	}
	@Override
	public boolean setField(TreeNode fields) {
		return true;
	}
	@Override
	public String getLabel() {
		return null;
	}
	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public boolean updateField(TreeNode fields) {
		TreeNode cv = _node.node("visibile");
		int shv = 0;
		String ff = _node.get("field");
		String ai="";
		int ct=0;
		// A null fields node is the only case that returns false.
		if (fields == null)
			return false;
		
		// Swap mode here reads "dicon" from the fields passed in, unlike create, which uses
		// gsSwap(). Neither dimage branch touches visibility.
		if (_node.get("style.dimage.mode").isEmpty() == false) {
			if (_node.get("style.dimage.mode").equals("swap")) {
				ai = fields.get("dicon");
				if (ai.isEmpty() || ai.equals("0"))
					ai = "def";
				ai = _node.get("style.dimage.prefix")+ai + ".png";
			} else {
				TreeNode nc = UtilsField.curdev();
				if (nc != null) {
					ai = nc.get("dicon");
					if (ai.isEmpty() || ai.equals("0"))
						ai = "def";
					ai = _node.get("style.dimage.prefix")+ai + ".png";
				}
			}
		} else {
			if (ff.isEmpty() == false) {
				String fdt = fields.get(ff);
				if (fdt.isEmpty()) {
					if (cv.get("empty").isEmpty() == false)
						fdt = "empty";
					else
						fdt = "default";
				} 
				String vis = cv.get(fdt);
				if (vis.isEmpty())
					vis = cv.get("default");
				if (vis.equals("1")||vis.equalsIgnoreCase("true")) {
					if (_view.getVisibility() != View.VISIBLE)
						_view.setVisibility(View.VISIBLE);
					shv = 1;
				}
				else {
					if (_view.getVisibility() != View.GONE)
						_view.setVisibility(View.GONE);
				}
			} 
			// When the image is hidden, or no field is configured, the method returns before
			// changing the image.
			if (shv == 0) return true;
			TreeNode ci = _node.node("image");
			ff = _node.get("field"); 
			// Concatenates the values of "field", "field1", "field2" and so on. It keeps going
			// while the value named by the next fieldN key is non-empty. For example, mode="a" and
			// level="2" (field1) with an empty field2 value give "a2", which is looked up as
			// image.a2 and falls back to image.default.
			do {
				String fdt = fields.get(ff);
				ai += fdt;
				++ct;
				ff = _node.get("field"+ct);
			} while(fields.get(ff).isEmpty() == false);
			if (ai.isEmpty()) ai = "default";
			ai = ci.get(ai); 
			if (ai.isEmpty())ai = ci.get("default");

		}
		// An unchanged name skips reloading. An empty result leaves _simg as it was and clears the
		// background resource.
		if (ai.isEmpty() == false) {
			if (ai.equals(_simg) != true) {
				_simg = ai;
				_view.setImage(ai);
			}
		} else 
			_view.setBackgroundResource(0);
		return true;
	}
}
