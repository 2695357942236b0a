/*
 * Builds TreeNode configuration trees from XML files and tab-separated text files, read either
 * from bundled assets or from paths on the file system. Callers pick the source: when
 * UtilsVar.cfgVer() equals "0.0.0" the loaders read assets, otherwise they read from the directory
 * UtilsFile.getPath returns for that version. XML is walked by loadChild, which maps item, node
 * and array elements onto keys and subnodes of the target tree. The list loaders read a file list
 * node from UtilsApp and merge every named file into one shared target, so later files overwrite
 * earlier keys.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.mivenex.export.UtilsVar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LoadXml {
    /**
     * Resolves dstname through UtilsApp.getFileLink and returns false if that gives null or empty;
     * otherwise it appends ".xml". A cfname of "" or "0" reads the asset "<link>.xml", and any
     * other cfname reads the file "<cfname>/<link>.xml".
     */
    public synchronized boolean loadWidget(TreeNode pRet, String cfname,  String dstname) {
        var wndFile = UtilsApp.getFileLink(dstname);
        if(wndFile!=null && !wndFile.isEmpty()) {
            if(cfname.isEmpty() || cfname.equals("0"))
                return loadWndFile(pRet, wndFile);
            else
                return loadWndFileSkin(pRet, cfname, wndFile);
        }
        return false;
    }
    /**
     * Uses the same cfname rule as loadWidget, but dstname is used as given, with no ".xml" suffix
     * and no link lookup.
     */
    public synchronized boolean loadFile(TreeNode root, String cfname,  String dstname) {
        if(cfname.isEmpty() || cfname.equals("0"))
            return load(MyApplication.getInstance(),dstname, root);
        else
            return loadEx(cfname+"/"+dstname, root)==0;
    }
    public boolean loadWndFileSkin(TreeNode root, String cfname,  String dstname) {
        return loadEx(cfname + "/" + dstname + ".xml", root)==0;
    }
    public boolean loadWndFile(TreeNode root, String dstname) {
        final String strXmlFile = dstname + ".xml";
        return load(MyApplication.getInstance(),strXmlFile, root);
    }

    /**
     * Writes content to the file at path name, making its folders, where loadEx and loadLangTextEx
     * read it.
     */
    public void saveFile(String name, String content) {
        try {
            File file = new File(name);
            file.getParentFile().mkdirs();
            FileOutputStream os = new FileOutputStream(file);
            os.write(content.getBytes("UTF-8"));
            os.close();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads JSON text stored in DbUtil under "sys_cfg." plus name and parses it into ret with
     * TreeJson. It returns true on every path, because exceptions are only printed.
     */
    private boolean loadFile(String name, TreeNode ret) {
        try {
            var key = "sys_cfg."+name;
            String rsp = DbUtil.getInstance().getString(key);
            TreeJson.parse(ret, rsp);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns 0 on success and -1 on any parse or IO failure. loadChild runs only after the whole
     * document has parsed, so a malformed file leaves root unchanged.
     */
    public int loadEx(String xml, TreeNode root) {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            File inputFile = new File(xml);
            InputStream is = new FileInputStream(inputFile);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document xmlDoc = docBuilder.parse(is);
            Element xmlRoot = xmlDoc.getDocumentElement();
            loadChild(xmlRoot, root);
            Log.i("lzhLoadXml", xml);
            return 0;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Reads lines of the form key, tab, value and skips empty lines and lines starting with '#'. A
     * line with no tab, or with the tab first, is ignored. Only the value is trimmed, so
     * "title\tHello  " sets title to "Hello". Returns 0 on success or -1 on failure.
     */
    public int loadLangTextEx(String name, TreeNode root) {
        try {
            File inputFile = new File(name);
            InputStream is = new FileInputStream(inputFile);
            InputStreamReader in = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(in);
            while (br.ready())
            {
                String content = br.readLine();
                if(content.isEmpty())
                    continue;
                if(content.charAt(0)=='#')
                    continue;
                int i = content.indexOf('\t');
                if(i>0)
                    root.set(content.substring(0,i),content.substring(i+1).trim());
            }
            Log.i("lzhLoadLang", name);
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Parses the same line format as loadLangTextEx, but reads from assets and returns 1 rather
     * than -1 on IO failure.
     */
    public int loadLangText(String sfile, TreeNode ret) {
        Context context = MyApplication.getInstance();
        try {
            InputStream is = context.getAssets().open(sfile, AssetManager.ACCESS_BUFFER);
            InputStreamReader in = new InputStreamReader(is);
            BufferedReader br = new BufferedReader( in );
            while (br.ready())
            {
                String content = br.readLine();
                if(content.isEmpty())
                    continue;
                if(content.charAt(0)=='#')
                    continue;
                int i = content.indexOf('\t');
                if(i>0)
                    ret.set(content.substring(0,i),content.substring(i+1).trim());
            }
            Log.i("lzhLoadLang", sfile);
            return 0;
        } catch(IOException e) {
            e.printStackTrace();
        }
        return 1;
    }
    /**
     * Turns the boolean result of the asset loader into 0 for success and 1 for failure, matching
     * the int convention the list loaders use.
     */
    public int load(String sfile, TreeNode root) {
        return load(MyApplication.getInstance(), sfile, root)?0:1;
    }
    public boolean load(Context context, String sfile, TreeNode root) {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            InputStream is = context.getAssets().open(sfile, AssetManager.ACCESS_BUFFER);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document xmlDoc = docBuilder.parse(is);
            Element xmlRoot = xmlDoc.getDocumentElement();
            loadChild(xmlRoot, root);
            Log.i("lzhLoadXml", sfile);
            return true;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Walks only element children. An item sets key to value only when both attributes are
     * non-empty. A node with a non-empty subfix recurses into that subnode and first clears it
     * when replace is "1". Any other element is transparent: its children merge into the current
     * root.
     */
    void loadChild(Element ndl, TreeNode root) {
        // counts entries per "array" subfix so each gets its own hex index
        Map<String, Integer> arrayNum = new TreeMap<>();
        NodeList children = ndl.getChildNodes();
        int num = children.getLength();
        for(int i=0; i<num; i++) {
            Node item = children.item(i);
            if(item.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element el = (Element)item;
            String reflush = el.getAttribute("replace");
            if("item".equals(el.getNodeName())) {
                String key = el.getAttribute("key");
                String val = el.getAttribute("value");
                if(!key.isEmpty() && !val.isEmpty())
                    root.set(key, val);
            } else if("node".equals(el.getNodeName())) {
                String key = el.getAttribute("subfix");
                if(!key.isEmpty()) {
                    if(reflush.equals("1"))
                        root.node(key).clear();
                    loadChild(el, root.node(key));
                }
            } else if("array".equals(el.getNodeName())) {
                String key = el.getAttribute("subfix");
                if(!key.isEmpty()) {
                    if (arrayNum.get(key) == null)
                        arrayNum.put(key, 0);
                    // The counter is formatted as three upper-case hex digits. Three array
                    // elements with subfix "btn" under one parent fill "btn.[000]", "btn.[001]"
                    // and "btn.[002]", and the eleventh would fill "btn.[00A]".
                    loadChild(el, root.node(String.format("%s.[%03X]", key, arrayNum.get(key))));
                    arrayNum.put(key, arrayNum.get(key)+1);
                }
            } else {
                loadChild(el, root);
            }
        }
    }

    /**
     * With version "0.0.0" it loads the asset filelist.xml under Distribute.distribute(),
     * otherwise filelist.xml from the version directory. It returns 0 on success; on failure it
     * returns 1 from the asset path or -1 from the file path.
     */
    public int loadflst(String cfname, TreeNode root) {
        if(UtilsVar.cfgVer().equals("0.0.0")) {
            return load(Distribute.distribute()+"/filelist.xml", root);
        } else {
            return loadEx(UtilsFile.getPath(UtilsVar.cfgVer())+"filelist.xml",root);
        }
    }
    public int loadfload(String cfname, TreeNode root) {
        if(UtilsVar.cfgVer().equals("0.0.0")) {
            return load(Distribute.distribute()+"/fileload.xml", root);
        } else {
            return loadEx(UtilsFile.getPath(UtilsVar.cfgVer())+"fileload.xml",root);
        }
    }
    /**
     * loadact and loadapp each read the file names listed under one branch of the file list and
     * merge those XML files into root.
     */
    public int loadact(TreeNode root) {
        return loadFiles(UtilsApp.loadFileList().node("filelist.action"), root);
    }
    public int loadapp(TreeNode root) {
        return loadFiles(UtilsApp.loadFileList().node("filelist.app"), root);
    }
    /**
     * Takes its list from UtilsApp.gsAppCfg() rather than from loadFileList like the other list
     * loaders.
     */
    public int loaddict(String name, TreeNode cfg) {
        return loadLangFiles(UtilsApp.gsAppCfg().node("filelist.dict"), cfg);
    }
    public int loadwnd(TreeNode cfg) {
        return loadLangFiles(UtilsApp.loadFileList().node("filelist.widget"), cfg);
    }
    public int loadlang(TreeNode cfg) {
        return loadLangFiles(UtilsApp.loadFileList().node("filelist.language"), cfg);
    }

    /**
     * These build base names by appending the current language from Distribute.getLanguage.
     */
    public static String wndname() {
        return "widget_"+ Distribute.getLanguage();
    }
    public static String dictname() {
        return "dict_"+ Distribute.getLanguage();
    }
    public static String lngname() {
        return "string_"+ Distribute.getLanguage();
    }
    public static String appname() {
        return "application";
    }
    public static String actname() {
        return "actions";
    }

    /**
     * Treats each value in flst as a file name and skips empty ones. It returns 0 whatever the
     * individual loads return.
     */
    private int loadFiles(TreeNode flst, TreeNode cfg) {
        if(UtilsVar.cfgVer().equals("0.0.0")) {
            for(var buf : flst.enumerator(-1)) {
                var filename = flst.get(buf);
                if(!filename.isEmpty())
                    load(filename, cfg);
            }
        } else {
            for(var buf : flst.enumerator(-1)) {
                var filename = flst.get(buf);
                if(!filename.isEmpty())
                    loadEx(UtilsFile.getPath(UtilsVar.cfgVer())+filename,cfg);
            }
        }
        return 0;
    }

    /**
     * Each child of flst maps language codes to file names. The choice falls from the current
     * language to "def" to "default". A name containing ".lang" is read as tab text, anything else
     * as XML. With language "en" and a node {en: "a_en.lang", def: "a.xml"}, only a_en.lang is
     * loaded, as text.
     */
    private int loadLangFiles(TreeNode flst, TreeNode cfg) {
        String category = Distribute.getLanguage();
        if(UtilsVar.cfgVer().equals("0.0.0")) {
            for(var buf : flst.enumerator(-1)) {
                var nd = flst.node(buf);
                String filename = nd.has(category)?nd.get(category):(nd.has("def")?nd.get("def"):nd.get("default"));
                if(!filename.isEmpty()) {
                    if(filename.contains(".lang"))
                        loadLangText(filename, cfg);
                    else
                        load(filename, cfg);
                }
            }
        } else {
            for (var buf : flst.enumerator(-1)) {
                var nd = flst.node(buf);
                String filename = nd.has(category)?nd.get(category):(nd.has("def")?nd.get("def"):nd.get("default"));
                if (!filename.isEmpty()) {
                    if(filename.contains(".lang"))
                        loadLangTextEx(UtilsFile.getPath(UtilsVar.cfgVer())+filename,cfg);
                    else
                        loadEx(UtilsFile.getPath(UtilsVar.cfgVer())+filename,cfg);
                }
            }
        }
        return 0;
    }
}
