/*
 * Holds app settings in one in-memory TreeNode that is saved as JSON under "var.cfg" through
 * DbUtil. The first access of any kind loads the store, which is then marked loaded by a
 * "sys_load_var" value kept inside the tree itself. setString saves after each write. putString
 * changes memory only, so those values last only once a later save, flush or setString runs. The
 * other methods are typed accessors for fixed keys covering push, device, payment, Bluetooth,
 * screen and config settings.
 */
package com.mivenex.export;

import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class UtilsVar {
    public static final String gsFile = "var.cfg";
    public static TreeNode gsVar = new TreeNode();
    public static int gsLoad = 0;

    public static void checkLoad() {
        // The marker is stored in the tree itself, so it also ends up in the saved JSON; load sets
        // it again in any case.
        if (gsVar.get("sys_load_var").equals("1"))
            return;
        load();
    }

    public static void save() {
        // Saving waits for a successful load, so a write made before loading cannot replace the
        // stored file with a nearly empty tree.
        if (gsVar.get("sys_load_var").equals("1")) {
            try {
                String json = gsVar.toJson();
                DbUtil.getInstance().setString(gsFile, json);
            } catch (Exception e) {
            }
        }
    }

    public static void load() {
        try {
            String json = DbUtil.getInstance().getString(gsFile);
            // Clearing first means a load replaces the tree's contents instead of merging into
            // them.
            gsVar.clear();
            TreeJson.parse(gsVar, json);
            gsLoad = 1;
            // The marker is set only if parsing completes; after a failure it stays unset, and
            // checkLoad tries load again on the next access.
            gsVar.set("sys_load_var", "1");
        } catch (Exception e) {
        }
    }

    public static void setString(String k, String v) {
        checkLoad();
        gsVar.set(k, v);
        save();
    }

    /**
     * Changes memory only; the screen setters use this path, so their values wait for the next
     * save.
     */
    public static void putString(String k, String v) {
        checkLoad();
        gsVar.set(k, v);
    }

    public static void flush() {
        save();
    }

    public static String getString(String k) {
        checkLoad();
        return gsVar.get(k);
    }

    public static int getInt(String k) {
        checkLoad();
        return gsVar.getInt(k);
    }

    public static long getLong(String k) {
        checkLoad();
        return gsVar.getLong(k);
    }

    public static String getBlePaswd(){
        return null;
    }

    public static void setPushToken(String v) {
        setString("push.token", v);
    }

    public static String pushToken() {
        return getString("push.token");
    }

    public static void setPushChnl(String v) {
        setString("push.chnl", v);
    }

    public static String pushChnl() {
        return getString("push.chnl");
    }

    public static void setPushUpdate(String v) {
        setString("push.update", v);
    }

    public static int pushUpdate() {
        return getInt("push.update") ;
    }

    public static void setDevReload(String v) {
        setString("device.reload", v);
    }

    public static boolean devReload() {
        return getInt("device.reload") > 0;
    }

    public static void setExpireQry(String v) {
        setString("device.expire", v);
    }

    public static String expireQry() {
        return getString("device.expire");
    }

    public static void setPayJump(String v) {
        setString("pay.jump", v);
    }

    public static int payJump() {
        return getInt("pay.jump");
    }

    public static void setPaySsn(String v) {
        setString("pay.ssn", v);
    }

    public static String paySsn() {
        return getString("pay.ssn");
    }

    public static void setPayDate(String v) {
        setString("pay.chargedate", v);
    }

    public static String payDate() {
        return getString("pay.chargedate");
    }

    public static void setPayAlertDate(String v) {
        setString("pay.alertdate", v);
    }

    public static String payAlertDate() {
        return getString("pay.alertdate");
    }

    public static void setBTRand(String v) {
        setString("bt.rand", v);
    }

    public static String getBTRand() {
        return getString("bt.rand");
    }

    public static void setBTMac(String dev, String mac) {
        // Each device gets its own key, for example dev "A1" is stored under "bt.mac.A1".
        setString("bt.mac." + dev, mac);
    }

    public static String getBTMac(String dev) {
        return getString("bt.mac." + dev);
    }

    public static String getBTName() {
        return UtilsField.tid();
    }

    public static String updateCheck() {
        return getString("update.alert");
    }

    public static void setUpdateCheck(String v) {
        setString("update.alert", v);
    }

    public static int getWidth() {
        return getInt("screen.width");
    }

    public static int getHeight() {
        return getInt("screen.height");
    }

    public static int getTop() {
        return getInt("screen.top");
    }

    public static void setWidth(int v) {
        putString("screen.width", "" + v);
    }

    public static void setHeight(int v) {
        putString("screen.height", "" + v);
    }

    public static void setTop(int v) {
        putString("screen.top", "" + v);
    }

    public static void clear() {
        // The four top-level keys are written to memory only, device.reload and device.expire are
        // each saved as they are set, and the final save writes the puts as well.
        putString("screen", "");
        putString("bt", "");
        putString("pay", "");
        putString("device", "");
        setDevReload("");
        setExpireQry("");
        save();
    }

    public static String cfgVer() {
        String v = getString("sys.app.cfgver");
        // An empty stored version is reported as "0.0.0", and hasCfg treats both empty and "0.0.0"
        // as having no config.
        return v.isEmpty() ? "0.0.0" : v;
    }

    public static boolean hasCfg() {
        String v = getString("sys.app.cfgver");
        return !v.isEmpty() && !v.equals("0.0.0");
    }

    public static void setCfgVer(String v) {
        setString("sys.app.cfgver", v);
    }

    public static void setResetPaswd(int p){
        setString("resetpaswd", "" + p);
    }

    public static int getResetPaswd(){
        return getInt("resetpaswd");
    }

    public static void setAppSave(String v) {
        setString("sys.save.appcfg", v);
    }

    public static String appSave() {
        return getString("sys.save.appcfg");
    }

    public static String cfgSkin() {
        return getString("sys.app.cfgskin");
    }

    public static void setCfgSkin(String v){
        setString("sys.app.cfgskin", v);
    }

    public static String expSkin() {
        return getString("sys.app.expskin");
    }

    public static void setExpSkin(String v){
        setString("sys.app.expskin", v);
    }
}
