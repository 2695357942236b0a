/*
 * Keeps the app's shared state in static TreeNode stores (runtime data, devices, user and app
 * config, sent and received messages, translations) and in single BLE helper objects, and drives
 * loading of the XML-defined app. Startup goes checkAppStatus, then loadAppData, then init, which
 * loads the app config and sets up Server. After that, load adds window, action and language
 * definitions. checkWnd re-runs these when the stored config version no longer matches loadver, or
 * when the window flag is not "1". checkupdate fetches a newer version in the background, and
 * updatecfg downloads it. The file list, link and BLE trees are built lazily from the skin's lang/
 * XML plus the distribution's xml/ file.
 */
package com.mivenex.Utils;

import com.mivenex.Cmd.SendHttps;
import com.mivenex.Data.DataHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.UtilsIBeacon;
import com.mivenex.export.UtilsVar;

import org.altbeacon.beacon.logging.LogManager;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class UtilsApp {
    /**
     * The accessor methods below return these same static instances, so any change made through
     * one of them is seen by every caller in the process.
     */
    public static TreeNode gsRuntime = new TreeNode();   //当前工作运行数据
    public static TreeNode gsDevices = new TreeNode();   //终端设备信息
    public static TreeNode gsState   = new TreeNode();
    public static TreeNode gsSwap    = new TreeNode();   //频繁增删的树结构

    public static TreeNode gsCfg     = new TreeNode();   //用户配置参数
    public static TreeNode gsAppCfg  = new TreeNode();   //应用程序配置参数
    public static TreeNode gsTxnRecv = new TreeNode();   //缓存的服务回传
    public static TreeNode gsTxnSend = new TreeNode();   //要送往服务端的请求报文
    public static TreeNode gsCache   = new TreeNode();

    public static TreeNode gsTrans   = new TreeNode();   //译文
    public static TreeNode gsEditDev = null;              //当前编辑的设备

    public static Lang gsLang = new Lang();
    public static BLESend gsBleSend = new BLESend();
    public static UtilsIBeacon gsIBeacon = new UtilsIBeacon();
    public static BluetoothControl gsBtCtrl = new BluetoothControl();

    /**
     * initSkin fills both fields together on first need, while setSkin replaces only the skin.
     */
    private static String _skin = null;
    private static String _lang = null;
    /**
     * A null value means the tree has not been built yet, or, for gsFileList, that neither of its
     * XML sources loaded on the last try.
     */
    private static TreeNode gsFileList = null;
    private static TreeNode gsFileLink = null;
    private static TreeNode gsFileBle  = null;

    public static BluetoothControl gsBtCtrl(){
        return gsBtCtrl;
    }
    
    public static BLESend gsBleSend(){
        return gsBleSend;
    }
    
    public static UtilsIBeacon gsIbeacon(){
        return gsIBeacon;
    }
    
    public static TreeNode gsRuntime() {
        return gsRuntime;
    }

    public static TreeNode getDevices() {
        return gsDevices;
    }

    public static TreeNode getState() {
        return gsState;
    }

    public static TreeNode getCfg() {
        return gsCfg;
    }

    public static TreeNode gsSwap(){
        return gsSwap;
    }

    public static TreeNode gsAppCfg() {
        return gsAppCfg;
    }

    public static TreeNode gsTxnRecv() {
        return gsTxnRecv;
    }

    public static TreeNode gsTxnSend() {
        return gsTxnSend;
    }

    public static TreeNode gsTxnCache() {
        return gsCache;
    }

    public static TreeNode gsTrans() {
        return gsTrans;
    }

    /**
     * loadver holds the config version that init or checkLoading last read, and checkWnd compares
     * it with UtilsVar.cfgVer() to notice that updatecfg stored a new one. loading is 1 while init
     * or load runs, and checkWnd will not start load during that time.
     */
    public static String loadver = "";
    public static int loading = 0;

    //--------------------------------------------------------------
    public static int appStatus = -1;
    /**
     * Returns false only on the call that does the first load, after it finishes, so the caller
     * can tell startup just happened. Every later call returns true.
     */
    public static boolean checkAppStatus(){
        if(appStatus == -1){
            UtilsApp.loadAppData();
            LogManager.e("UtilsApp", "checkAppStatus");
            return false;
        }
        return true;
    }

    public static boolean loadAppData(){
        // appStatus is set before init, so later checkAppStatus calls return true even if init
        // throws.
        appStatus = 1;

        gsAppCfg.set("actions.sys_load_init", "1");
        gsAppCfg.set("widget.sys_load_wnd", "1");

        init();
        return true;
    }

    /**
     * The version is recorded before the XML is read, so it matches what was loaded. loadapp must
     * run before Server.init, because Server.init reads the application.server subtree that
     * loadapp fills.
     */
    public  static synchronized void init() {
        loading = 1;

        UtilsField.checkAppStatus();

        loadver = UtilsVar.cfgVer();

        gsRuntime.set("app.version", Distribute.getAppVersion());

        LoadXml xml = new LoadXml();
        xml.loadapp(gsAppCfg);

        // Set again after loadapp so the flag is "1" whatever the loaded XML holds.
        gsAppCfg.set("actions.sys_load_init", "1");
        Server.init(gsAppCfg.node("application.server"));

        loading = 0;
    }

    /**
     * Language strings come from gsLang._lang, so that value must be switched before this call for
     * a new language to load.
     */
    public static void changLang(){
        load();
    }

    /**
     * Window and action definitions load first, then language strings. The widget flag is set to
     * "1" last, and checkWnd reads it to skip another reload.
     */
    public static synchronized  void load() { //加载文件，更新运行环境
        loading = 1;
        LoadXml xml = new LoadXml();
        xml.loadwnd(gsAppCfg);
        xml.loadact(gsAppCfg);

        xml.loadlang(gsLang._lang);

        gsRuntime.set("app.version", Distribute.getAppVersion());
        gsAppCfg.set("widget.sys_load_wnd", "1");
        loading = 0;
    }

    public synchronized static void checkInit() {
    }
    
    /**
     * Only refreshes loadver, so a later checkWnd treats the current version as already loaded. It
     * returns false in every case.
     */
    public synchronized static boolean checkLoading() {
        loadver = UtilsVar.cfgVer();
        return false;
    }

    /**
     * Example: with loadver "v1" and cfgVer "v2", it runs init and then load and returns true. If
     * the versions match but the widget flag is not "1" and nothing is loading, it runs load only.
     * It returns true whenever a reload ran.
     */
    public synchronized static boolean checkWnd() {
        //应用重启
        String ver = UtilsVar.cfgVer();
        if(!ver.equals(loadver)){
            loadver = UtilsVar.cfgVer();
            init();
            load();
            return true;
        }

        checkInit();

        String sta = gsAppCfg.get("widget.sys_load_wnd");

        if(!sta.equals("1") && loading==0){
            load();
            return true;
        }

        return false;
    }
    
    /**
     * Returns at once, and the download runs on a new thread. The reply is compared with the
     * stored version as text, character by character and ignoring case, so "v2" counts as newer
     * than "v1". An empty reply skips the update.
     */
    public synchronized static void checkupdate() {
        new Thread(){
            public  void run(){
                String verload = SendHttps.httpGet(Server.getConfig( ) + Distribute.distribute() + "/cfg/"+ Distribute.getAppVersion() +"/infojson");
                if(!verload.isEmpty()) {
                    if (verload.compareToIgnoreCase(UtilsVar.cfgVer()) > 0) {
                        //有可以用的新版本
                        UtilsApp.updatecfg(verload);
                    }
                }
            }
        }.start();
    }
    
    /**
     * Fetches every file the file list names into the folder the loader reads for that version;
     * the version is taken only when each file came.
     */
    public static void updatecfg(String ver){
        LoadXml xml = new LoadXml();
        // Without a file list nothing is downloaded and the stored version stays the same.
        TreeNode flst = loadFileList();
        if(flst == null){
            return;
        }

        List<String> files = new ArrayList<>();
        // The four sections are gathered in this order, and a name that appears in more than one
        // is kept once.
        for(String lst : new String[]{"filelist.app", "filelist.action", "filelist.widget", "filelist.language"})
            fileNames(flst.node(lst), files);

        for(String fileN : files) {
            String str = SendHttps.httpGet(Server.getConfig() + Distribute.distribute() + "/cfg/" + Distribute.getAppVersion() +"/"+ ver +"/" + fileN);
            // An empty response stops the update at this file. Files already saved stay in the
            // version folder, but the version is not recorded, so the next newer reply repeats the
            // download.
            if(str.isEmpty()){
                return;
            }
            // getPath(ver) is the files directory plus the version with a trailing slash, and it
            // creates that folder.
            xml.saveFile(UtilsFile.getPath(ver) + fileN, str);
        }
        UtilsVar.setCfgVer(ver);
    }

    // every file name the list gives, those of each language too
    private static void fileNames(TreeNode nd, List<String> names){
        // A key with child nodes is searched again one level down. A leaf adds its non-empty value
        // only if that value is not already in the list.
        for(var key : nd.enumerator(-1)) {
            if(nd.node(key).size() > 0)
                fileNames(nd.node(key), names);
            else if(!nd.get(key).isEmpty() && !names.contains(nd.get(key)))
                names.add(nd.get(key));
        }
    }

    //--------------------------------------------------
    public static TreeNode loadFileList(){
        // The cached tree is used until its filelist.loaded value is not "1". If either XML source
        // loads, the rebuilt tree is kept. If both fail, the cache is reset to null so the next
        // call tries again.
        if (gsFileList == null || !gsFileList.get("filelist.loaded").equals("1")) {
            LoadXml xml = new LoadXml();
            initSkin();

            gsFileList = new TreeNode();

            boolean b = xml.loadFile(gsFileList, _skin, "lang/filelist.xml");
            boolean b1 = xml.loadFile(gsFileList, _skin, Distribute.distribute() + "/xml/filelist.xml");

            if (!b && !b1) {
                gsFileList = null;
                return gsFileList;
            }
        }

        return gsFileList;
    }

    /**
     * Only later loads use the new skin. File list, link and BLE trees that are already cached are
     * not rebuilt by this call.
     */
    public static void setSkin(String tid){
        _skin = tid;
        AssetsUtil.setSkin(_skin);
    }
    
    public static void initSkin(){
        if(_skin==null || _skin.isEmpty()) {
            _skin = DataHelper.getcfg("config.setting.skin_id", "0");
            _lang = Distribute.getLanguage();
        }
    }

    @SuppressWarnings("deprecation")
    public static String getFileLink(String id) {
        String file = "";
        String lang = Distribute.getLanguage();

        if(!loadLink())
            return "";

        TreeNode linklist = gsFileLink.node("filelink.file");
        if(!linklist.has(id)){
            return file;
        }

        TreeNode node = linklist.node(id);
        String hcode = "";
        String modelid = "";
        // The device-type branch is tried only when the hcode flag is not "1". An hcode of "0000"
        // or one not exactly four characters long goes straight to the language keys.
        if(node.get("hcode").equals("1")){
            hcode = DataHelper.getcfg("config.devcfg.hcode","0000");
            if(!hcode.equals("0000") && 4==hcode.length()) {
                String hc  = "HC"+hcode;
                if(node.has(hc + "_rpl")){
                    return node.get(hc + "_rpl");
                }

                if(node.has(hc )){
                    return node.get(hc) ;
                }
                //-----------------------------------
                hc  = "HC" + hcode.substring(0, 2);
                if(node.has(hc + "_rpl")){
                    return node.get(hc + "_rpl");
                }

                if(node.has(hc )){
                    return node.get(hc) ;
                }
            }
        }else if(node.get("dtype").equals("1")){
            modelid = UtilsField.getDevType(null);
            // The device type is tried whole, then by its first three characters, then by its
            // first two. It needs at least five characters and must not be "UN001".
            if(!modelid.equals("UN001") && 5<=modelid.length()) {
                String hc  = modelid;
                if(node.has(hc + "_rpl")){
                    return node.get(hc + "_rpl");
                }

                if(node.has(hc )){
                    return node.get(hc) ;
                }

                //-----------------------------------
                hc  = modelid.substring(0, 3);
                if(node.has(hc + "_rpl")){
                    return node.get(hc + "_rpl");
                }

                if(node.has(hc )){
                    return node.get(hc) ;
                }

                //-----------------------------------
                hc = modelid.substring(0, 2);
                if(node.has( hc + "_rpl")){
                    return node.get(hc + "_rpl");
                }

                if(node.has(hc )){
                    return node.get(hc) ;
                }
            }
        }

        if(node.has("file_"+lang+"_rpl")){
            return node.get("file_"+lang+"_rpl");
        }else if(node.has("file_"+lang)){
            return node.get("file_"+lang);
        }else if(node.has("file_rpl")){
            return node.get("file_rpl");
        }else if(node.has("file")){
            return node.get("file");
        }

        return file;
    }

    public static boolean loadLink(){
        // On failure the empty new tree stays in gsFileLink and false is returned. The tree is
        // rebuilt on any call where filelink.file.loaded is not "1".
        if (gsFileLink == null || !gsFileLink.get("filelink.file.loaded").equals("1")) {
            LoadXml xml = new LoadXml();
            initSkin();

            gsFileLink = new TreeNode();

            boolean b = xml.loadFile(gsFileLink, _skin, "lang/filelink.xml");
            boolean b1 = xml.loadFile(gsFileLink, _skin, Distribute.distribute() + "/xml/filelink.xml");

            if (!b && !b1) {
                return false;
            }
        }

        return true;
    }

    public static boolean loadFileWidget(TreeNode node, String wntid){
        LoadXml xml = new LoadXml();
        initSkin();

        // Only the part after the last dot names the widget, so "main.home" loads "home".
        if(wntid.lastIndexOf(".")>=0){
            wntid = wntid.substring(wntid.lastIndexOf(".")+1);
        }

        return xml.loadWidget(node, _skin, wntid);
    }

    public static TreeNode loadBLE(){
        // The tree is also rebuilt when application.btble has no entries. The load results are
        // ignored, so a tree is returned even when both sources fail.
        if (gsFileBle == null || !gsFileBle.get("application.btble.loaded").equals("1") || gsFileBle.node("application.btble").size()==0) {
            LoadXml xml = new LoadXml();
            initSkin();

            gsFileBle = new TreeNode();

            xml.loadFile(gsFileBle, _skin, "lang/ble.xml");
            xml.loadFile(gsFileBle, _skin, Distribute.distribute() + "/xml/ble.xml");
        }

        return gsFileBle;
    }
    
    /**
     * Runs the full init and load sequence again, including the Server setup.
     */
    public static void onRestoreInstanceState(){
        loadAppData();
        load();
    }
    
    public static void onSaveInstanceState(){
    }
}
