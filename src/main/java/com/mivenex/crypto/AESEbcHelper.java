/*
 * Encrypts and decrypts data with AES in ECB mode without padding, using a key built from the
 * Bluetooth key that SpUtil holds, which is read again on every call. encrypt takes a hex string
 * and returns uppercase hex. The two decrypt methods take raw bytes, or hex in and hex out. Errors
 * are printed, then reported as "" from encrypt and null from both decrypt methods.
 */
package com.mivenex.crypto;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.SpUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESEbcHelper {
    // 蓝牙加密类型 AES/ECB/NoPadding
    private static final String CipherMode = "AES/ECB/NoPadding";

    // 创建密钥
    private static SecretKeySpec createKey(String password) {
        // A null password counts as empty, and a short one gets '0' added on the right until it
        // reaches 32 characters, so "A1B2" becomes "A1B2" followed by 28 zeros; a longer value is
        // passed on unchanged.
        if (password == null)
            password = "";
        // 不足32位则在后面补零
        while (password.length() < 32) {
            password += "0";
        }
        byte[] data = Hex.hex2byte(password);
        SecretKeySpec key = new SecretKeySpec(data, "AES");
        return key;
    }

    // 加密
    public static String encrypt(String content) {
        String password=SpUtil.getInstance().getBtKey();
        byte[] data = null;
        try {
            data = Hex.hex2byte(content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            SecretKeySpec key = createKey(password);
            Cipher cipher = Cipher.getInstance(CipherMode);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // With NoPadding the input must be a whole number of 16-byte blocks; any other length
            // makes doFinal throw, and the catch below turns that into "".
            byte[] result = cipher.doFinal(data);
            return byte2hex(result); // 加密
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // 解密
    public static byte[] decrypt(byte[] content) {
        try {
            SecretKeySpec key = createKey(SpUtil.getInstance().getBtKey());
            Cipher cipher = Cipher.getInstance(CipherMode);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 解密
    public static String decrypt(String content) {
        byte[] data = null;
        try {
            data = hex2byte(content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] result = decrypt(data);
        if (result == null)
            return null;
        else {
            return byte2hex(result);
        }
    }


    public static String byte2hex(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length * 2);
        String tmp;
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" and not "ffffffff".
            tmp = Integer.toHexString(b[i] & 0XFF);
            if (tmp.length() == 1) {
                // 32->32, a->0a , 2->02
                sb.append("0");
            }
            sb.append(tmp);
        }
        return sb.toString().toUpperCase();
    }

    /**
     * 16进制表示的字符串转换为字节数组
     *
     * @param hexString 16进制表示的字符串
     * @return byte[] 字节数组
     */
    private static byte[] hex2byte(String hexString) {
        // Null, or fewer than two characters, gives an empty array, and an odd length drops the
        // last character, so "abc" gives the single byte 0xAB. A non-hex pair throws
        // NumberFormatException, which decrypt(String) catches before passing null on.
        if (hexString == null || hexString.length() < 2)
            return new byte[0];

        hexString = hexString.toLowerCase();
        byte[] baKeyword = new byte[hexString.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {
            baKeyword[i] = (byte) (0xff & Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16));
        }
        return baKeyword;
    }
}
