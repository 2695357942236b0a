/*
 * Saves and loads text files under the app's files directory. The text is DES-encrypted with a key
 * from UtilsUUID.getClientPaswd() and stored as one line of hex. When the file cannot be written
 * or read, the encrypted text goes to, or comes from, the single SpUtil config entry instead. The
 * path helpers build and create folders in the internal or external files and cache directories,
 * and the delete helpers remove files and folder trees. encrypt and decrypt wrap the cipher and
 * convert between bytes and hex text.
 */
package com.mivenex.Utils;

import com.mivenex.export.UtilsDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class UtilsFile {
    /**
     * Each call to save, clear or load reads it again before use.
     */
    protected static String password;

    /**
     * Does nothing when Utils.canWrite() is false. The hex text is written as bytes. setConfig
     * takes no file name, so a failed write of any file fills the same SpUtil entry.
     */
    public static void save(String str, String dir, String file){
        if (!Utils.canWrite()){
            return ;
        }

        password = UtilsUUID.getClientPaswd();
        str = UtilsFile.encrypt(str, password);

        String path = getPath(dir);

        try {
            File folder = new File(path);
            folder.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            File f = new File(path, file);
            FileOutputStream out = new FileOutputStream(f);
            out.write(str.getBytes());
            out.flush();
            out.close();
        }
        catch (IOException e) {
            SpUtil.getInstance().setConfig(str);
            e.printStackTrace();
        } catch (Exception e) {
            SpUtil.getInstance().setConfig(str);
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the same way as save, but skips the canWrite check, so it always tries the write.
     */
    public static void clear(String str, String dir, String file){
        password = UtilsUUID.getClientPaswd();
        str = UtilsFile.encrypt(str, password);

        String path = getPath(dir);

        try {
            File folder = new File(path);
            folder.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            File f = new File(path, file);
            FileOutputStream out = new FileOutputStream(f);
            out.write(str.getBytes());
            out.flush();
            out.close();
        }
        catch (IOException e) {
            SpUtil.getInstance().setConfig(str);
            e.printStackTrace();
        } catch (Exception e) {
            SpUtil.getInstance().setConfig(str);
            e.printStackTrace();
        }
    }

    /**
     * Callers always get a non-empty string. It returns "{}" when writing is not allowed, when the
     * file is empty (readLine gives null), when decryption throws, or when the result is empty.
     * Only the first line is read, which holds all of the hex text because hex has no line breaks.
     */
    public static String load(String dir, String file){
        String result = "";
        String path = getPath(dir);

        password = UtilsUUID.getClientPaswd();
        byte[] resultByte = null;

        if (!Utils.canWrite()){
            return "{}";
        }

        String encrypted = "";

        try {
            File f = new File(path, file);
            BufferedReader reader = new BufferedReader(new FileReader(f));
            encrypted = reader.readLine();
            reader.close();
        }
        catch (Exception e) {
            encrypted = SpUtil.getInstance().getConfig();
            e.printStackTrace();
        }

        if (encrypted != null) {
            try {
                resultByte = UtilsFile.decrypt(encrypted, password);
                result = new String(resultByte);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(result.isEmpty() ){
            result = "{}";
        }
        return result;
    }

    //路径
    public static String getPath(String name){
        String mPath = "";
        File dir = MyApplication.getInstance().getFilesDir();
        if (null == dir) {
            return mPath;
        }
        mPath = dir.getAbsolutePath() + "/" +name;

        try {
            File file = new File(mPath);

            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            UtilsDialog.showAlert("lang.common.alert.mkdir", null);
            e.printStackTrace();

            mPath = MyApplication.getInstance().getExternalFilesDir(null).getAbsolutePath() + "/" + Distribute.getDistribute();

            try {
                File file = new File(mPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
            } catch (Exception ee) {

                e.printStackTrace();
            }
        }

        return mPath + "/";
    }

    /**
     * On success the path ends with a slash. If creating the folder fails, it falls back to
     * getCachePath2, whose path has no trailing slash.
     */
    public static String getCachePath(String name){
        String mPath = MyApplication.getInstance().getCacheDir().getAbsolutePath() + "/" +name;

        try {
            mPath = MyApplication.getInstance().getCacheDir().getAbsolutePath() + "/" +name;
            File file = new File(mPath);
            file.mkdirs();
        }catch (Exception e){
            UtilsTips.showTips(Lang.get("lang.common.alert.mkdir.title"), Lang.get("lang.common.alert.mkdir.message"));
            e.printStackTrace();
            return getCachePath2(name);
        }

        return mPath + "/";
    }

    /**
     * Uses the external cache first. If creating the folder fails, it uses the internal cache plus
     * the distribution name. The returned path has no trailing slash.
     */
    public static String getCachePath2(String name){
        String mPath = MyApplication.getInstance().getExternalCacheDir().getAbsolutePath() + "/" +name;
        try {
            mPath = MyApplication.getInstance().getExternalCacheDir().getAbsolutePath() + "/" + name;
            File file = new File(mPath);
            file.mkdirs();
        }catch (Exception e){
            e.printStackTrace();

            try{
                mPath = MyApplication.getInstance().getCacheDir().getAbsolutePath() + "/" + Distribute.getDistribute();
                File file = new File(mPath);
                file.mkdirs();
            }catch (Exception ee){
                ee.printStackTrace();
            }
        }

        return mPath ;
    }

    /**
     * Returns "<cacheDir>/down" with no trailing slash, after trying to create it.
     */
    public static String getDownPath(){
        String mPath = MyApplication.getInstance().getCacheDir().getAbsolutePath() + "/" +"down";
        try {
            mPath = MyApplication.getInstance().getCacheDir().getAbsolutePath() + "/" +"down";
            File file = new File(mPath);
            file.mkdirs();
        }catch (Exception e){
            e.printStackTrace();
        }

        return mPath;
    }

    /**
     * Returns false for directories and missing paths, since only regular files are deleted.
     */
    public boolean deleteFile(String filePath){
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    public boolean DeleteFolder(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }else {
            if (file.isFile()) {
                // 为文件时调用删除文件方法
                return deleteFile(filePath);
            }else if (file.isDirectory()) {
                // 为目录时调用删除目录方法
                return deleteDirectory(filePath);
            }else{
                return false;
            }
        }
    }
    
    /**
     * The contents are deleted depth-first, and the loop stops at the first failure. Entries
     * already deleted stay gone, and the folder itself is kept. The folder is removed only after
     * all of its contents have been.
     */
    public boolean deleteDirectory(String filePath){
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File file = new File(filePath);
        if (!file.exists() || !file.isDirectory()) {
            return false;
        }
        boolean flag = true;
        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag)
                    break;
            } //删除子文件
            else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag)
                    break;
            } //删除子目录
        }
        if (!flag)
            return false;
            //删除当前空目录
        return file.delete();
    }


    //加密
    public static String encrypt(String data, String key) {
        try {
            byte[] datasource = data.getBytes();

            SecureRandom random = new SecureRandom();
            DESKeySpec desKS = new DESKeySpec(key.getBytes());

            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");

            SecretKey secretKey = skf.generateSecret(desKS);

            Cipher cipher = Cipher.getInstance("DES");

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, random);

            byte[] encrypted = cipher.doFinal(datasource);

            return bytesToHexString(encrypted);
        }catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    ///解密
    public static byte[] decrypt(String src, String key) throws Exception{
        // Null or empty input gives an empty array, which load turns into "{}". Other failures,
        // such as a wrong key or bad padding, are thrown to the caller.
        if(src==null || key==null || src.isEmpty()){
            byte[] nullbyte = new byte[0];
            return nullbyte;
        }

        // DES算法要求有一个可信任的随机数源

        byte[] data = hexStringToBytes(src);

        SecureRandom random = new SecureRandom();

        DESKeySpec desKS = new DESKeySpec(key.getBytes());

        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");

        SecretKey secretKey = skf.generateSecret(desKS);

        Cipher cipher = Cipher.getInstance("DES");

        cipher.init(Cipher.DECRYPT_MODE, secretKey, random);

        return cipher.doFinal(data);
    }

    //byte转16进制
    public static String bytesToHexString(byte[] src){
        // Each byte becomes two lowercase hex digits, so -1 (0xFF) gives "ff" and 10 gives "0a".
        // Null or empty input returns null.
        StringBuilder stringBuilder = new StringBuilder((""));
        if(src == null || src.length <= 0){
            return null;
        }
        for (int i = 0;i < src.length; i++){
            int v = src[i] &0xFF;
            String hv = Integer.toHexString(v);
            if(hv.length()<2){
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }

        return stringBuilder.toString();
    }

    //16进制转byte数组
    public static byte[] hexStringToBytes(String hexstr){
        // The text is upper-cased first so lowercase digits also parse. Each pair of characters
        // becomes one byte, so "0aFF" gives {0x0A, (byte)0xFF}, and a trailing odd character is
        // ignored. Null or "" returns null.
        if(hexstr != null && !hexstr.equals("")){
            hexstr = hexstr.toUpperCase();
            int length = hexstr.length() / 2;
            char[] hexChars = hexstr.toCharArray();
            byte[] d = new byte[length];
            for(int i = 0; i < length; i++){
                int pos = i * 2;
                d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
            }
            return d;
        }else{
            return null;
        }
    }

    /**
     * The value of a digit is its index in the uppercase digit string.
     */
    private static byte charToByte(char c){
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
}
