/*
 * Builds one image view from a configuration node, places it in the parent layout at the computed
 * rectangle (il, it, iw, ih), and picks its first picture from the first matching source: a QR
 * code, the about image, a device-icon mode, a fixed path, a downloaded URL, a layer drawable or a
 * bound field. Later calls to updateField use an entity's values to set visibility and then the
 * picture. When "imgami.*" frames are configured, the picture is played as a short frame animation
 * on a Timer. flashing drives a blink loop on the main-thread Handler. _simg holds the current
 * picture and is shared by all of these paths. _delay is shared by the animation and the blink
 * loop. create must run before every other method, because it makes _view.
 */
package com.mivenex.ViewCreator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.scancode.QRCode;

import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 Creator ABS_IMG
 创建 图片组件
 <p>
 输入字段 (TreeNodes):
 entity: 要显示的对象
 </p>
 <p>
 输出字段 (TreeNodes):
 无
 </p>
 */
public class CreatorAbsImg extends IViewCreator {
    /**
     * The only view this creator makes; it is null until create runs.
     */
    LImageView _view;
    String _fld;
    /**
     * Path of the picture now shown. updateField compares new paths with it to skip reloading, the
     * animation timer restores it after the last frame, and the blink loop uses it as the normal
     * background.
     */
    String _simg;
    /**
     * Alternate background from "image.flush" used while blinking; when empty, blinking toggles
     * visibility instead.
     */
    String _sbg;
    /**
     * Frame paths "imgami.<status>.1", ".2", and so on, rebuilt on each image change that has
     * frames.
     */
    ArrayList<String> _imglst = new ArrayList<String>();
    Timer timer;
    int _ppos = 0;
    /**
     * Set from "delay" in create and used as the animation period; flashing overwrites it with its
     * own interval, so later animations use that value.
     */
    int _delay;
    int _idx;
    int _input;
    TreeNode _act;

    int _runseq = 0;

    public CreatorAbsImg() {
    }

    /**
     * Recomputes the rectangle with initSize and reapplies it to the view, so it needs create to
     * have run first.
     */
    @Override
    public void onResize() {
        initSize();
        RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        p1.leftMargin = (int) il;
        p1.topMargin = (int) it;
        p1.width = (int) iw;
        p1.height = (int) ih;
        _view.setLayoutParams(p1);
    }

    /**
     * Returns ih when "hasspace" is "1" and 0 otherwise.
     */
    @Override
    public int create(int vidx, MyRelativeLayout myFrameLayout, TreeNode node, Rect prect, float rate) {
        super.create(vidx, myFrameLayout, node, prect, rate);

        _view = new LImageView(myFrameLayout.getContext());
        _prect = new Rect(prect);
        _node = node;
        _parent = myFrameLayout;
        initSize();
        _idx = vidx;
        _act = _node.node("actions");
        _delay = _node.getInt("delay");

        // MATCH_PARENT is replaced at once by exact margins and size, so the view sits at (il, it)
        // and measures iw by ih.
        RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        p1.leftMargin = (int) il;
        p1.topMargin = (int) it;
        p1.width = (int) iw;
        p1.height = (int) ih;

        // _simg briefly holds the visibility flag: any value other than "1" starts the view
        // hidden, and the value is then replaced by "image.default".
        _simg = node.get("visibile.default");
        if (!_simg.equals("1")) {
            _view.setVisibility(View.GONE);
        }
        _sbg = node.get("image.flush");
        _simg = node.get("image.default");

        // Only the first matching branch sets the starting picture.
        if (_node.get("imie").equals("1")) {
            // The QR bitmap is drawn at exactly iw by ih, with colours taken from the "black" and
            // "white" entries.
            Bitmap bitmap = QRCode.createQRCodeBitmap("module:awatch:" + UtilsField.imie(), (int) iw, (int) ih,
                    "UTF-8", "L", "", DensityUtil.getRgb(_node.get("black")),
                    DensityUtil.getRgb(_node.get("white")));

            Drawable dr = new BitmapDrawable(bitmap);

            _view.setBackground(dr);
        } else if (_node.get("about").equals("1")) {
            _simg = Distribute.distribute() + "/about.png";
            _view.setImage(_simg);
        } else if (!_node.get("style.dimage.mode").isEmpty()) {
            // Swap mode reads "dicon" from UtilsApp.gsSwap(); an empty value or "0" counts as
            // "9999" (logo), and "0000" gives the transparent image. For example, dicon "12" with
            // prefix "icons/" gives "icons/12.png".
            if ((_node.get("style.dimage.mode").equals("swap"))) {
                _simg = UtilsApp.gsSwap().get("dicon");
                if (_simg.isEmpty() || _simg.equals("0")) {
                    _simg = "9999";
                }

                if (_simg.equals("0000")) {
                    _simg = "images/transparent.png";
                } else if (_simg.equals("9999")) {
                    _simg = Distribute.distribute() + "/logo.png";
                } else {
                    _simg = _node.get("style.dimage.prefix") + _simg + ".png";
                }
            } else if ((_node.get("style.dimage.mode").equals("module"))) {
                _simg = "def";
                _simg = _node.get("style.dimage.prefix") + _simg + ".png";
            } else if (_node.get("style.dimage.mode").equals("field")) {
                _simg = "def";
                _simg = _node.get("style.dimage.prefix") + _simg + ".png";
            } else {
                // If curdev is null, _simg still holds "image.default" and goes through the same
                // checks below.
                TreeNode curdev = UtilsField.curdev();
                if (curdev != null) {
                    _simg = curdev.get("dicon");
                }
                if (_simg.isEmpty() || _simg.equals("0")) {
                    _simg = "9999";
                }

                if (_simg.equals("0000")) {
                    _simg = "images/transparent.png";
                } else if (_simg.equals("9999")) {
                    if (_node.get("image.default").isEmpty()) {
                        _simg = Distribute.distribute() + "/logo.png";
                    } else {
                        _simg = _node.get("image.default");
                    }
                } else {
                    _simg = _node.get("style.dimage.prefix") + _simg + ".png";
                }
            }
            _view.setImage(_simg);
        } else if (!_simg.isEmpty()) {
            _view.setImage(_simg);
        } else if (node.has("image.url")) {
            String url = node.get("image.url");
            if (!url.isEmpty()) {
                if (url.equals("instlogo")) {
                    url = Distribute.getImageUrl() + "/logo/" + UtilsField.iid() + ".png";
                } else if (url.charAt(0) == '/') {
                    url = Distribute.getImageUrl() + url;
                }

                LoadImage thread = new LoadImage(url);
                thread.start();
            }
        } else if (_node.has("style.layer")) {
            Drawable layer = DensityUtil.getLayer(_node.node("style.layer"));

            _view.setBackground(layer);
        } else if (_node.has("field")) {
            // Only records the field name; the picture comes from updateField.
            _fld = _node.get("field");
        }

        if (_node.has("style.alhpa")) {
            _view.setAlpha(_node.getFloat("style.alpha"));
        }
        // Alpha values below 0.1 leave the current alpha unchanged.
        if (_node.getFloat("alpha") >= 0.1) {
            _view.setAlpha(_node.getFloat("alpha"));
        }

        // Long press is on when "longclick" is "1" or "tkeep" is above 2; returning false leaves
        // the long press unconsumed.
        if (_node.get("longclick").equals("1") || _node.getInt("tkeep") > 2) {
            _view.setLongClickable(true);
            _view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    CmdHelper.viewAction(_idx, _node, null, _trans);
                    return false;
                }
            });
        }

        if (_node.get("click").equals("1") || _node.get("clickable").equals("1")) {
            _view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click action's transition is _trans followed by "trans_subfix".
                    String trans = _trans + _node.get("trans_subfix");
                    CmdHelper.viewAction(_idx, _node, null, trans);
                }
            });
        }

        myFrameLayout.addView(_view, p1);

        if (node.get("hasspace").equals("1")) {
            return (int) ih;
        } else {
            return 0;
        }
    }

    @Override
    public String getLabel() {
        return null;
    }

    /**
     * Sets visibility first and then the picture. Returns false only for a null entity; otherwise
     * it returns true, even when the view ends up hidden.
     */
    @Override
    public boolean updateField(TreeNode entity) {
        TreeNode vis = _node.node("visibile");
        String sfld = _node.get("field");
        String stat = "";
        int clause = 1;
        int idx;
        String status = "";

        if (entity == null) {
            return false;
        }

        // Visibility is checked only when no dimage mode is set. If "field" is also empty, clause
        // becomes 0 and the method returns before the picture step.
        if (_node.get("style.dimage.mode").isEmpty()) {
            if (sfld.isEmpty()) {
                clause = 0;
            } else {
                // sys_sync joins the raw values of field, field1, field2 and so on, stopping at
                // the first next field whose entity value is empty. For example, a="1" and b="0"
                // give status "10".
                if (vis.get("field").equals("sys_sync")) {
                    String fld = _node.get("field");
                    idx = 0;
                    do {
                        status += entity.get(fld);
                        idx++;
                        fld = _node.get("field" + idx);
                    } while (!entity.get(fld).isEmpty());
                } else {
                    // Otherwise the formatted value of the main field is followed by the raw
                    // values of field1 onward. This stops at an empty value or an empty field
                    // name.
                    status = FormatterHelper.get(_node, entity);
                    idx = 1;
                    String fld = _node.get("field" + idx);
                    while (!entity.get(fld).isEmpty()) {
                        status += entity.get(fld);
                        idx++;
                        fld = _node.get("field" + idx);
                        if (fld.isEmpty()) {
                            break;
                        }
                    }
                }
                // In bool compare, a number greater than 0 maps to "1"; zero, a negative number or
                // a non-number maps to "0".
                if (vis.get("compare").equals("bool")) {
                    int cnt = 0;
                    try {
                        cnt = Integer.parseInt(status);
                        if (cnt > 0) {
                            status = "1";
                        } else {
                            status = "0";
                        }
                    } catch (Exception e) {
                        status = "0";
                    }
                }
                // An empty status looks up the "empty" key when "visibile.empty" is set, and
                // "default" otherwise.
                if (status.isEmpty()) {
                    if (vis.get("empty").isEmpty()) {
                        status = "default";
                    } else {
                        status = "empty";
                    }
                }

                // The status is used as a key under "visibile", falling back to "default"; "1" or
                // "true" (any case) shows the view.
                stat = vis.get(status);
                if (stat.isEmpty()) {
                    stat = vis.get("default");
                }

                if (stat.equals("1") || stat.equalsIgnoreCase("true")) {
                    clause = 1;
                    if (_view.getVisibility() != View.VISIBLE) {
                        // Setting _simg to the transparent path makes the next picture count as a
                        // change, so it is applied once the view reappears.
                        if (_node.get("changeami").equals("1")) {
                            _view.setImage("images/transparent.png");
                            _simg = "images/transparent.png";
                        }
                        _view.setVisibility(View.VISIBLE);
                    }
                } else {
                    clause = 0;
                    if (_view.getVisibility() != View.GONE) {
                        _view.setVisibility(View.GONE);
                    }
                }
            }
        }

        // A hidden view keeps its current picture.
        if (clause == 0) {
            return true;
        }

        String imgfld = _node.get("imgfield");
        String simg = "";
        if (imgfld.isEmpty()) {
            String img = "";
            TreeNode pimg = _node.node("image");
            String fld = _node.get("field");
            // The first pass always runs and uses the formatted main field. Later passes add raw
            // values while the next field's entity value is not empty.
            idx = 0;
            do {
                String d;
                if (idx == 0) {
                    d = FormatterHelper.get(_node, entity);
                } else {
                    d = entity.get(fld);
                }
                img += d;
                idx++;
                fld = _node.get("field" + idx);
            } while (!entity.get(fld).isEmpty());

            // A QR view keeps the bitmap drawn in create.
            if (_node.get("imie").equals("1")) {
                return true;
            }

            if (!_node.get("style.dimage.mode").isEmpty()) {
                if ((_node.get("style.dimage.mode").equals("swap"))) {
                    // Unlike create, swap mode here takes "dicon" from the entity.
                    simg = entity.get("dicon");
                    if (simg.isEmpty() || simg.equals("0")) {
                        simg = "9999";
                    }

                    if (simg.equals("0000")) {
                        img = "images/transparent.png";
                    } else if (simg.equals("9999")) {
                        img = Distribute.distribute() + "/logo.png";
                    } else {
                        img = _node.get("style.dimage.prefix") + simg + ".png";
                    }
                } else if ((_node.get("style.dimage.mode").equals("module"))) {
                    simg = "def";
                    String terminfo = entity.get("term_info");
                    // A term_info exactly 64 characters long is Base64-decoded, and its first byte
                    // is read unsigned and padded to four digits; for example, byte -2 gives 254
                    // and then "0254". Any other term_info longer than 1 character has its first
                    // two characters read as hex, so "1A" gives 26 and then "0026"; non-hex
                    // characters are kept as they are. Either result uses the
                    // "style.dimage.custom" prefix.
                    if (terminfo.length() > 1) {
                        if (terminfo.length() == 64) {
                            byte[] bytes;
                            bytes = Base64.decode(terminfo, Base64.DEFAULT);
                            int iTypeCode;
                            iTypeCode = bytes[0];
                            // first byte read as unsigned
                            if (iTypeCode < 0) {
                                iTypeCode = 256 + iTypeCode;
                            }
                            simg = String.format("%04d", iTypeCode);
                        } else {
                            simg = terminfo.substring(0, 2);
                            try {
                                int num = Integer.parseInt(simg, 16);
                                simg = String.format("%04d", num);
                            } catch (Exception e) {
                            }
                        }

                        img = _node.get("style.dimage.custom") + simg + ".png";
                    } else {
                        // A term_info of length 0 or 1 falls back to the field's value, or "def",
                        // with the normal prefix.
                        simg = entity.get(_node.get("field"));
                        if (simg.isEmpty()) {
                            simg = "def";
                        }

                        img = _node.get("style.dimage.prefix") + simg + ".png";
                    }
                } else if (_node.get("style.dimage.mode").equals("field")) {
                    simg = entity.get(_node.get("field"));
                    if (simg.isEmpty()) {
                        simg = "def";
                    }

                    img = _node.get("style.dimage.prefix") + simg + ".png";
                } else {
                    // simg starts empty here, so a null curdev leads to the "9999" case.
                    TreeNode curdev = UtilsField.curdev();
                    if (curdev != null) {
                        simg = curdev.get("dicon");
                    }
                    if (simg.isEmpty() || simg.equals("0")) {
                        simg = "9999";
                    }

                    if (simg.equals("0000")) {
                        img = "images/transparent.png";
                    } else if (simg.equals("9999")) {
                        if (_node.get("image.default").isEmpty()) {
                            img = Distribute.distribute() + "/logo.png";
                        } else {
                            img = _node.get("image.default");
                        }
                    } else {
                        img = _node.get("style.dimage.prefix") + simg + ".png";
                    }
                }
            } else {
                // In lohi mode, a value below "level" selects image "lo", and a value at or above
                // it selects "hi". The value is that of "field".
                if (_node.get("mode").equals("lohi")) {
                    float level = _node.getFloat("level");
                    float lev = entity.getFloat(sfld);
                    stat = (lev < level) ? "lo" : "hi";
                    img = pimg.get(stat);
                    if (img.isEmpty()) {
                        img = pimg.get("default");
                    }
                } else {
                    // The joined value is used as a key under "image"; for example, value "2"
                    // selects "image.2", and an empty or unknown value falls back to
                    // "image.default".
                    stat = (img.isEmpty()) ? "default" : img;
                    img = pimg.get(stat);
                    if (img.isEmpty()) {
                        img = pimg.get("default");
                    }
                }
            }

            if (!img.isEmpty()) {
                // An unchanged path is skipped, so a running frame animation is not restarted.
                if (!img.equals(_simg)) {
                    _simg = img;

                    // The frames are keyed by the visibility status computed above, not by the new
                    // picture. The status is empty when the visibility step was skipped.
                    if (_node.has("imgami." + status)) {
                        idx = 0;
                        _imglst = new ArrayList<String>();
                        do {
                            idx++;
                            String fami = "imgami." + status + "." + idx;
                            String famifile = _node.get(fami);
                            if (famifile.isEmpty()) {
                                break;
                            }
                            _imglst.add(famifile);
                        } while (true);

                        if (_imglst.size() > 0) {
                            _ppos = 0;
                            startTimer();
                        } else {
                            _view.setImage(img);
                        }
                    } else {
                        _view.setImage(img);
                    }
                }
            } else {
                // No picture resolved, so the background resource is cleared.
                _view.setBackgroundResource(0);
            }
        } else {
            // With "imgfield" set, the entity value is used directly as the path.
            final String img = entity.get(imgfld);
            if (!img.equals(_simg)) {
                _simg = img;
                _view.setImage(img);
            }
        }

        return true;
    }

    /**
     * The first blink step shows the flashed state at once: a visible view is hidden, or given the
     * _sbg background, and a hidden view is shown. The runnable then alternates the states.
     */
    @Override
    public void flashing(int times, int miliseconds) {
        if (_view.getVisibility() == View.VISIBLE) {
            if (_sbg.isEmpty()) {
                _view.setVisibility(View.GONE);
            } else {
                _view.setBackground(AssetsUtil.getDrawable(_view.getContext(), _sbg));
            }
            visibleBeforeFlash = true;
        } else {
            _view.setVisibility(View.VISIBLE);
            visibleBeforeFlash = false;
        }
        _loop = times;
        _delay = miliseconds;
        hCall.postDelayed(runnable, miliseconds);
    }

    /**
     * Records whether the view was visible before blinking, so the last tick can restore that
     * state.
     */
    boolean visibleBeforeFlash;
    int _loop;
    /**
     * Bound to the main looper, so the runnable may touch the view.
     */
    Handler hCall = new Handler(Looper.getMainLooper());
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Each tick decrements _loop; an odd remainder shows the flashed state and an even one
            // the normal state. With times=3, ticks at 2, 1 and 0 give normal, flashed, normal,
            // and then the visibility is restored.
            _loop--;
            if (_sbg.isEmpty()) {
                if (_loop % 2 > 0) {
                    _view.setVisibility(View.GONE);
                } else {
                    _view.setVisibility(View.VISIBLE);
                }
            } else {
                if (_loop % 2 > 0) {
                    _view.setBackground(AssetsUtil.getDrawable(_view.getContext(), _sbg));
                } else {
                    _view.setBackground(AssetsUtil.getDrawable(_view.getContext(), _simg));
                }
            }
            if (_loop > 0) {
                hCall.postDelayed(this, _delay);
            } else {
                if (visibleBeforeFlash) {
                    _view.setVisibility(View.VISIBLE);
                } else {
                    _view.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * 动画播放
     */
    public synchronized void startTimer() {
        // Synchronized, and it cancels any previous Timer, so only one frame sequence runs at a
        // time.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (_imglst.size() > 0) {
            try {
                _view.setImage(_imglst.get(0));
            } catch (Exception e) {
            }
        }

        _ppos = 0;
        // With _delay of 0 or less no timer is made, and the first frame stays on screen.
        if (timer == null && _delay > 0) {
            timer = new Timer();
            // Every _delay ms the next frame is shown. After the last frame the timer stops and
            // _simg is shown. For example, 3 frames at 200 ms show frames at 0, 200 and 400 ms,
            // and _simg at 600 ms.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    _ppos++;
                    if (_ppos >= _imglst.size()) {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }

                        if (_simg != null && !_simg.isEmpty()) {
                            // TimerTask runs on the Timer thread, so view updates are posted to
                            // the top activity's UI thread.
                            ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _view.setImage(_simg);
                                }
                            });
                        }
                        return;
                    }
                    if (_imglst.isEmpty()) {
                        return;
                    }

                    ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (_ppos <= _imglst.size()) {
                                    _view.setImage(_imglst.get(_ppos));
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }, _delay, _delay);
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

    /**
     * Downloads and decodes the image on its own thread, then posts the bitmap to the UI thread; a
     * failure is only printed.
     */
    public class LoadImage extends Thread {
        public static final int SUCCESS = 200;
        public static final int ERROR = 404;
        private String httpUrl;
        private Handler handler;
        private String result = "";
        private int mWhat;

        public LoadImage(String httpUrl) {
            this.httpUrl = httpUrl;
        }

        @Override
        public void run() {
            try {
                final Bitmap bmp = BitmapFactory.decodeStream(new URL(httpUrl).openStream());
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _view.setImageBitmap(bmp);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
