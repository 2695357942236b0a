/*
 * Reads and writes a group of bits inside one byte of a hex-encoded field value. format.pos
 * selects the byte, format.off the lowest bit, format.size the bit count, and format.adj is added
 * on read and removed on write. get decodes the hex string and returns the bits as a decimal
 * string. set rewrites only those bits of the stored bytes and saves the new hex back under the
 * configured field.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;

public class FormatterBits implements IFormatter {
    @Override
    public String get(TreeNode cfg, TreeNode node, String val0) {
        int len = val0.length();
        int pos = cfg.getInt("format.pos");
        int off = cfg.getInt("format.off");
        int size = cfg.getInt("format.size");
        int adj = cfg.getInt("format.adj");
        String field = cfg.get("field");
        if(size<=0) size = 1;
        if(pos<0) pos = 0;
        // Bad settings give "0" rather than an exception; the bits must fit in the byte.
        if(len<1 || pos>=len || off<0 || off>7 || (off+size)>8)
            return "0";

        node.get(field);
        byte bvs[] = null;
        try {
            bvs = Hex.hexToBytes(val0);
        } catch (Exception e) {
        }
        if(bvs==null || bvs.length<=pos) {
            return cfg.get("defval");
        }
        // Bit off+i of the byte becomes bit i of the result. For byte 0xB4 with off 2 and size 3,
        // bits 2, 3 and 4 are 1, 0 and 1, so n is 5 before adj is added.
        int n = 0;
        for(int i=0; i<size; i++) {
            if((bvs[pos] & (1 << (i+off))) > 0) {
                n += (1 << i);
            }
        }
        n += adj;
        return ""+n;
    }

    @Override
    public String set(TreeNode cfg, TreeNode node, String val) {
        int len = cfg.getInt("format.len");
        int pos = cfg.getInt("format.pos");
        int off = cfg.getInt("format.off");
        int size = cfg.getInt("format.size");
        int adj = cfg.getInt("format.adj");
        String field = cfg.get("field");
        String sval = node.get(field);
        if(size<=0) size = 1;
        if(pos<0) pos = 0;
        if(field.isEmpty()) field = cfg.get("field");
        if(len<1 || pos>=len || off<0 || off>7 || (off+size)>8)
            return "";

        byte bvs[] = null;
        try {
            bvs = Hex.hexToBytes(sval);
        } catch (Exception e) {
        }
        // An unparsable stored value is replaced by len zero bytes; a short one is padded with
        // zeros on the right so its bytes are kept.
        if(bvs==null || bvs.length<len) {
            sval = bvs==null ? "" : Hex.bytesToHex(bvs);
            for(int i=sval.length()/2; i<len; i++)
                sval = sval+"00";
            bvs = Hex.hexToBytes(sval);
        }

        // If val does not parse, n stays 0, so every selected bit is cleared.
        int n = 0;
        try {
            n = Integer.parseInt(val);
            n -= adj;
        } catch (NumberFormatException e) {
        }
        // Only the low size bits of n are used, each one setting or clearing its bit, and the
        // other bits of the byte keep their values. Writing 5 with off 2 and size 3 into 0x00
        // gives 0x14.
        for(int i=0; i<size; i++) {
            if((n & (1 << i)) > 0) {
                bvs[pos] |= (1 << (i+off));
            }
            else
                bvs[pos] &= ~(1 << (i+off));
        }

        try {
            sval = Hex.bytesToHex(bvs);
            node.set(field, sval);
        } catch (Exception e) {
        }

        return sval;
    }

    @Override
    public String type() {
        return "bits";
    }
}
