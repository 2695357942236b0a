/*
 * Keeps Bluetooth settings in one TreeNode that is saved as JSON under "bt.cfg" through DbUtil and
 * loaded lazily by checkLoad on first access. The sys_load_bt flag marks a successful parse and
 * guards save, so stored JSON is never overwritten by a tree that was not loaded. setString writes
 * through at once, while putString changes memory only until flush or the next setString. The
 * password helpers turn input into a 28-character value.
 */
package com.mivenex.Utils;

public class UtilsBt {
    public static final String gsFile = "bt.cfg";
    public static TreeNode gsBt = new TreeNode();
    /**
     * Set to 1 after every load attempt, even one whose parse failed.
     */
    public static int gsLoad = 0;
    public static boolean gsEnable = false;

    public static void checkLoad(){
        if(gsBt.get("sys_load_bt").equals("1")){
            return;
        }

        load();
    }

    public static void save(){
        if(!gsBt.get("sys_load_bt").equals("1")){
            return;
        }

        String json = gsBt.toJson();
        DbUtil.getInstance().setString(gsFile, json);
    }

    public static void load(){
        String json = DbUtil.getInstance().getString(gsFile);

        // If parsing throws, sys_load_bt stays unset, so save does nothing and the next accessor
        // calls load again.
        gsBt.clear();
        try {
            TreeJson.parse(gsBt, json);
            // Each load resets the current device's btol value to "0".
            gsBt.node("devs").node("curdev").set("btol", "0");
            gsBt.set("sys_load_bt", "1");
        }catch (Exception e){
        }

        gsLoad = 1;
    }

    //-----------------------------------------------
    // bt相关
    public static void setString(String key, String value){
        checkLoad();

        gsBt.set(key,value);

        save();
    }

    /**
     * setOBDAddr uses this method, so obd.ble reaches storage only with a later flush or
     * setString.
     */
    public static void putString(String key, String value){
        checkLoad();
        gsBt.set(key,value);
    }

    public static void flush(){
        save();
    }

    public static String getString(String key){
        checkLoad();
        return gsBt.get(key);
    }

    public static int getInt(String key){
        checkLoad();
        return gsBt.getInt(key);
    }

    public static long getLong(String key){
        checkLoad();
        return gsBt.getLong(key);
    }

    public static void setBTRand(String rand){
        setString("bt.rand", rand);
    }

    public static String getBTRand(){
        return getString("bt.rand");
    }

    public static void setBTMac(String mac){
        setString("bt.mac", mac);
    }

    public static String getBTMac(){
        checkLoad();
        return getString("bt.mac");
    }

    public static void setBTName(String name){
        checkLoad();
        setString("bt.name", name);
    }

    public static String getBTName(){
        checkLoad();
        return getString("bt.name");
    }

    public static String getBlePaswd( ) {
        checkLoad();

        return getString("bt.paswd") ;
    }

    /**
     * An empty value is stored as it is. "000000" maps to a fixed 28-character value. A
     * 40-character value keeps its first 28 characters, and a 28-character value is kept
     * unchanged. Anything else is encoded, then cut to 28 characters, which needs the encoded form
     * to be at least that long.
     */
    public static void setPaswd(String pwd ) {
        checkLoad();
        if(!pwd.isEmpty()){
            if(pwd.equals("000000")){
                pwd = "3030303030303030303030303030";
            }else if(pwd.length()==40) {
                pwd = pwd.substring(0, 28);
            }else if(pwd.length()==28){

            }else{
                pwd = Password.encode(pwd);

                pwd = pwd.substring(0, 28);
            }
        }
        setString("bt.paswd", pwd);
    }

    /**
     * Does the same conversion without storing anything, but has no special case for 28 or 40
     * characters, so a 28-character value is encoded again.
     */
    public static String getPaswd(String pwd ) {
        checkLoad();
        if(!pwd.isEmpty()){
            if(pwd.equals("000000")){
                pwd = "3030303030303030303030303030";
            }else {
                pwd = Password.encode(pwd);

                pwd = pwd.substring(0, 28);
            }
        }
        return pwd ;
    }

    /**
     * Clears the flag too, so the next access reloads from the stored "{}".
     */
    public static void clear(){
        gsBt.clear();
        DbUtil.getInstance().setString(gsFile, "{}");
    }

    /**
     * Returns the live node, so edits to it are saved with the tree. tid and lloc.tid are
     * refreshed from bt.name on every call. dtype comes from app config only when it is empty.
     */
    public static TreeNode curdev(){
        TreeNode node = gsBt.node("devs").node("curdev");

        node.set("tid", getBTName());

        if(node.get("dtype").isEmpty()){
            node.set("dtype", UtilsApp.gsAppCfg().get("application.btble.OF.dtype"));
        }

        node.set("lloc.tid", getBTName());

        return node;
    }

    public static TreeNode devices(){
        return gsBt.node("devs");
    }


    //---------------------------------
    public static void setThName(String name){
        setString("th.name", name);
    }

    public static String getThName(){
        return getString("th.name");
    }

    public static void setThPaswd(String paswd){
        setString("th.paswd", paswd);
    }

    public static String getThPaswd(){
        return getString("th.paswd");
    }
    
    public static void setOBDAddr(String addr){
        putString("obd.ble", addr);
    }
    
    public static String getOBDAddr(){
        return getString("obd.ble");
    }
}
