/*
 * Stacks two image views on the same rectangle: one runs the loading animation and the other shows
 * a still picture. updateField uses an entity to choose which one is visible, or hides both. A
 * hidden animated view is set to GONE and also moved off-screen with negative margins; it is moved
 * back before its animation restarts. create must run first, since it makes both views and the
 * layout params that onResize and updateField reuse.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

/**
 Creator ABS_IMG 带动画
 创建 图片组件
 */
public class CreatorAbsImgAmi extends IViewCreator {
    /**
     * The view that carries the loading animation; _image below is the still picture.
     */
    LImageView _vami;
    LImageView _image;
    String _simg;
    String _hidden_field;

    /**
     * _fanShow places a view at (il, it) with size iw by ih. _fanHide has the same size, with
     * margins -iw and -ih, so the view lies wholly above and left of the parent.
     */
    protected RelativeLayout.LayoutParams _fanShow;
    protected RelativeLayout.LayoutParams _fanHide;
    Animation hyperspaceJumpAnimation;
    protected AnimationDrawable _animFan;
    int _input;

    public CreatorAbsImgAmi() {
    }

    @Override
    public void onResize() {
        initSize();
        _fanShow = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        _fanShow.leftMargin = (int) il;
        _fanShow.topMargin = (int) it;
        _fanShow.width = (int) iw;
        _fanShow.height = (int) ih;

        _fanHide = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        _fanHide.leftMargin = (int) (-iw);
        _fanHide.topMargin = (int) (-ih);
        _fanHide.width = (int) iw;
        _fanHide.height = (int) ih;
        // The animated view keeps whichever params match its current visibility.
        _vami.setLayoutParams(_vami.getVisibility() == View.VISIBLE ? _fanShow : _fanHide);
        _image.setLayoutParams(_fanShow);
    }

    @Override
    public int create(int vidx, MyRelativeLayout myFrameLayout, TreeNode node, Rect prect, float rate) {
        super.create(vidx, myFrameLayout, node, prect, rate);

        _vami = new LImageView(myFrameLayout.getContext());
        _image = new LImageView(myFrameLayout.getContext());
        _prect = new Rect(prect);
        _node = node;
        _parent = myFrameLayout;
        initSize();

        _fanShow = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        _fanShow.leftMargin = (int) il;
        _fanShow.topMargin = (int) it;
        _fanShow.width = (int) iw;
        _fanShow.height = (int) ih;

        _fanHide = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        _fanHide.leftMargin = (int) (-iw);
        _fanHide.topMargin = (int) (-ih);
        _fanHide.width = (int) iw;
        _fanHide.height = (int) ih;

        // A non-empty "image" gives both views that picture; otherwise they use "image.animation"
        // and "image.default".
        _simg = node.get("image");
        if (_simg.isEmpty()) {
            _vami.setImage(node.get("image.animation"));
            _image.setImage(node.get("image.default"));
        } else {
            _vami.setImage(_simg);
            _image.setImage(_simg);
            _image.setVisibility(View.GONE);
        }

        // Visibility is driven by "visibile.field", or by "field" when that is unset.
        _hidden_field = node.get("visibile.field");
        if(_hidden_field.isEmpty()){
            _hidden_field = node.get("field");
        }
        if (_node.get("clickable").equals("1")) {
            _image.setClickable(true);
            _vami.setClickable(true);
            _image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CmdHelper.viewAction(_vidx, _node, null, _trans);
                }
            });
            _vami.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CmdHelper.viewAction(_vidx, _node, null, _trans);
                }
            });
        }

        // The animation starts here, but both views are hidden just below; updateField or
        // viewDidAppear restart it once _vami is shown.
        this.hyperspaceJumpAnimation = AnimationUtils.loadAnimation(ConfigActivity.topActivity(), R.anim.loading_animation);
        _vami.startAnimation(hyperspaceJumpAnimation);

        _vami.setVisibility(View.GONE);
        _image.setVisibility(View.GONE);
        myFrameLayout.addView(_vami, _fanShow);
        myFrameLayout.addView(_image, _fanShow);

        // Always reports no vertical space taken.
        return 0;
    }


    @Override
    public String getLabel() {
        return null;
    }

    /**
     * Always returns true.
     */
    @Override
    public boolean updateField(TreeNode entity) {
        TreeNode vis = _node.node("visibile");
        String sfld = _node.get("field");

        if(!_hidden_field.isEmpty()){
            // The value of the visibility field is a key under "visibile", with empty mapping to
            // "default"; "1" or "true" (case-sensitive) makes the control visible.
            String cmd = DataHelper.getval(_node,entity, _hidden_field);
            if(cmd.isEmpty()){
                cmd = "default";
            }

            String value = vis.get(cmd);
            if(value.isEmpty()){
                value = vis.get("default");
            }

            if(value.equals("1") || value.equals("true")){
                TreeNode run = _node.node("run");
                // The raw "field" value is then a key under "run"; "1" or "true" shows the
                // animated view, and anything else shows the still picture.
                cmd = entity.get(sfld);
                if(cmd.isEmpty()){
                    cmd = "default";
                }

                String val = run.get(cmd);
                if(val.isEmpty()){
                    val = run.get("default");
                }
                if(val.equals("1") || val.equals("true")){
                    _simg = val;
                    if(_vami.getVisibility() == View.GONE){
                        _vami.setVisibility(View.VISIBLE);
                        _vami.setLayoutParams(_fanShow);
                        // Clearing before starting makes the animation play again from its
                        // beginning.
                        _vami.clearAnimation();
                        _vami.startAnimation(hyperspaceJumpAnimation);
                    }
                    if(_image.getVisibility() == View.VISIBLE){
                        _image.setVisibility(View.GONE);
                    }
                } else {
                    if(_image.getVisibility() == View.GONE){
                        _image.setVisibility(View.VISIBLE);
                    }
                    if(_vami.getVisibility() == View.VISIBLE){
                        // Moved off-screen before it is hidden, to match onResize's choice of
                        // params.
                        _vami.setLayoutParams(_fanHide);
                        _vami.clearAnimation();
                        _vami.setVisibility(View.GONE);
                    }
                    _simg = "";
                }
            } else {
                _simg = value;
                if(_image.getVisibility() == View.VISIBLE){
                    _image.setVisibility(View.GONE);
                }
                if(_vami.getVisibility() == View.VISIBLE){
                    _vami.setLayoutParams(_fanHide);
                    _vami.clearAnimation();
                    _vami.setVisibility(View.GONE);
                }
                _simg = "";
            }
        } else {
            // Without a visibility field, the animated view is hidden only while the still picture
            // is visible.
            if(_image.getVisibility() == View.VISIBLE){
                _vami.setVisibility(View.GONE);
                _vami.setLayoutParams(_fanHide);
                _vami.clearAnimation();
            }
        }

        return true;
    }

    @Override
    public void viewDidAppear() {
        // Restarts the animation when the control comes back into view, if the animated view is
        // showing.
        if(_vami.getVisibility() == View.VISIBLE){
            _vami.clearAnimation();
            _vami.startAnimation(hyperspaceJumpAnimation);
        }
    }

    @Override
    public boolean setField(TreeNode node) {
        return true;
    }

    @Override
    public boolean verify() {
        return false;
    }

}
