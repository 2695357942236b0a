/*
 * Builds an image whose rotation follows data. create reads the initial angle ("rotate"), "rate",
 * "rfield", "mode" and image.default, and centres the pivot in the scaled box. updateField handles
 * visibility and image choice much like the label creator, then calls rotaImage on every return
 * path, which computes a target angle and hands it to doRotate. doRotate runs 500 ms
 * RotateAnimations. A target that arrives while a recent animation exists is held in _toangle, and
 * the end listener replays it. A blink Runnable on a main-looper Handler toggles visibility while
 * counting _loop down.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.RotateImageView;

import java.util.concurrent.locks.Lock;

public class CreatorAbsImgRotate extends IViewCreator {
	RotateImageView _view;
	String _simg;
	String _mode = "";
	float _angleRate;
	float _rate;
	String _rfield;
	int _angleEnd;
	int _angleCur;
	float _rotate, _curangle=0, _toangle=0;
	int _delay;
	int _loop;
	int _input;
	int _idx;
	Lock _lock;
	boolean showAfterBlink;
	boolean _run;
	RotateAnimation animation;
	long _rotime=0;
	/**
	 * Bound to the main looper so posted blink steps run on the UI thread, where views may be
	 * changed.
	 */
	Handler hCall = new Handler(Looper.getMainLooper());
	// blinks the view until _loop runs out, then leaves it shown or hidden
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			_loop--;
			// Odd remaining counts hide the view and even counts show it. For example, _loop=4
			// steps through 3 GONE, 2 VISIBLE, 1 GONE, 0 VISIBLE, after which the final state
			// comes from showAfterBlink.
			if (_loop % 2 > 0)
				_view.setVisibility(View.GONE);
			else
				_view.setVisibility(View.VISIBLE);
			if (_loop > 0)
				hCall.postDelayed(this, _delay);
			else if (showAfterBlink)
				_view.setVisibility(View.VISIBLE);
			else
				_view.setVisibility(View.GONE);
		}
	};
	@Override
	public void onResize()
	{
		super.initSize();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		_view.setLayoutParams(lp);
	} 

	@Override
	public int create(int idx,MyRelativeLayout parent, TreeNode av, Rect rect, float scale) {
		super.create(idx,parent, av, rect, scale);
		_idx = idx;
		_node = av;
		_view = new RotateImageView(parent.getContext());
		_prect = new Rect(rect);
		_node = av;
		_parent = parent;

		initSize();

		_angleRate = _angleCur = _angleEnd = 0;
		_run = false;
		_rfield = av.get("rfield");
		// _rotate keeps the float start angle, used as the offset in rotaImage; _angleCur gets its
		// truncated int.
		_angleCur = (int) (_rotate = av.getFloat("rotate"));
		_rate = av.getFloat("rate");
		_mode = av.get("mode");

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		_simg = av.get("visibile.default");
		if (_simg.equals("1") !=true ) 
			_view.setVisibility(View.GONE);

		_simg = av.get("image.default");  
		if (_simg.isEmpty() ==false) { 
			_view.setImage(_simg);
			// The pivot is the centre of the scaled box, so the image spins in place.
			_view.setCenter(iw / 2.0f, ih / 2.0f);
			_view.setDegree(_rotate);
			_view.invalidate();
		}

		parent.addView(_view,lp);  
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
		String ai="";
		String ff = _node.get("field");
		if (ff.isEmpty() == false) {
			String fdt = fields.get(ff);
			// Unlike the other creators here there is no "empty" key; an empty value goes straight
			// to "default".
			if (fdt.isEmpty()) fdt = "default";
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
		// Even when hidden, or when no field is configured, the rotation still follows the data.
		if (shv == 0) {
			rotaImage(fields);
			return true;
		}
		TreeNode ci = _node.node("image");
		ff = _node.get("field");
		String fdt=""; 
		int ct=0;
		// Here the test is on the value just read, so the loop stops after the first empty value,
		// which adds nothing. For example, values "a" then "" give "a".
		do {
			fdt = fields.get(ff);
			ai += fdt;
			++ct;
			ff = _node.get("field"+ct);
		} while(fdt.isEmpty() == false);
		if (ai.isEmpty()) ai = "default";
		ai = ci.get(ai);
		if (ai.isEmpty())ai = ci.get("default"); 

		if (ai.isEmpty() == false) {
			if (ai.equals(_simg) != true) {
				_simg = ai;

				_view.setImage(ai);
				_view.setCenter(iw / 2.0f, ih / 2.0f);
				_view.invalidate();
			}
		} 
		else 
			_view.setBackgroundResource(0); 

		rotaImage(fields);
		return true;
	} 

	public void doRotate(float curangle, float toangle) {
		// While an animation object exists and no more than 1000 ms have passed since _rotime, the
		// new target is only stored for the end listener; otherwise a fresh animation starts.
		if (animation != null && System.currentTimeMillis() - _rotime <= 1000) {
			_toangle = toangle;
		} else {
			// Relative 0.5/0.5 pivots the animation on the view's own centre.
			animation = new RotateAnimation(curangle, toangle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);// 设置动画的属性
			animation.setDuration(500);// 设置动画持续时间
			animation.setRepeatCount(0);// 设置重复次数
			// fillAfter keeps the view at the final angle once the animation ends.
			animation.setFillAfter(true);
			_view.startAnimation(animation);// 开始动画
			// The target is recorded immediately, so the next animation starts from where this one
			// will finish.
			_curangle = toangle;
			_toangle = 0;
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation anim) {
				}

				@Override
				public void onAnimationRepeat(Animation anim) {
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					animation = null;
					// Only a queued target above 0.1 is replayed, so a queued 0 is dropped.
					if (_toangle > 0.1) {
						doRotate(_curangle, _toangle);
						_toangle = 0.0f;
					}
				}
			});
		}
	}
	public void rotaImage(TreeNode fields) {
   		// Read before the mode check, although eng_rmp mode ignores it.
   		float rfl = fields.getFloat(_rfield); 
		if (_mode.equals("eng_rmp")) {
			TreeNode nc = UtilsField.curdev();
			if (nc == null)
				return;
			if (nc.get("lloc.eng").equals("1")) {
				int speed = nc.getInt("lloc.speed");
				// A zero speed becomes a random 0–4: Math.random()*18 truncates to 0–17, and %5
				// maps that to 0–4.
				if (speed == 0) speed = (int)(Math.random()*18)%5;
				// The angle is 39 plus up to 90 in proportion to speed%30. For example, speed 10
				// gives 10/30×90+39 = 69, and speed 0 gives 39.
				doRotate(_curangle,  (speed % 30)/30.0f*90.0f+39);
			} else if (_curangle > 0.1) {
				doRotate(_curangle,  0);
			}
			return;
		} else {
			// For example, rfl 50, rate 1.8 and rotate -90 give 50×1.8−90 = 0.
			float ngal = rfl * _rate + _rotate;
			doRotate(_curangle, ngal);
		}
	}
}
