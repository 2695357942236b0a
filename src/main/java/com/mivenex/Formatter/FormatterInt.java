/*
 * Reads and writes an integer stored in format.size consecutive bytes of a hex-encoded field,
 * starting at byte format.pos of a record that is format.len bytes long. format.bigend picks the
 * byte order, and format.adj is added on read and removed on write. get returns a decimal string,
 * and set encodes one into the bytes and saves the hex back under the field.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;

public class FormatterInt implements IFormatter {
    @Override
    public String get(TreeNode cfg, TreeNode node, String val0) {
        int len = cfg.getInt("format.len");
        int pos = cfg.getInt("format.pos");
        int size = cfg.getInt("format.size");
        int adj = cfg.getInt("format.adj");
        int bigend = cfg.getInt("format.bigend");
        if(size<0) size = 1;
        if(pos<0) pos = 0;
        if(len<1 || pos>=len || (pos+size)>len)
            return "0";

        byte bvs[] = null;
        try {
            bvs = Hex.hexToBytes(val0);
        } catch (Exception e) {
        }
        // If there are too few bytes, defval is returned as stored. If the adjusted value equals
        // invalid, defval is returned read as a number.
        if(bvs==null || bvs.length<pos+size) {
            return cfg.get("defval");
        }
        int n = 0;
        // When bigend is above 0, the byte at pos is the least significant; otherwise it is the
        // most significant. Bytes 01 02 at pos 0 with size 2 give 513 in the first case and 258 in
        // the second. n is an int, so four bytes with the top bit set come out negative.
        if(bigend>0) {
            int pos2 = pos + size - 1;
            for(int i=0; i<size; i++) {
                byte bval = bvs[pos2-i];
                n = (n * 256) + (bval&0xff);
            }
        }
        else {
            for(int i=0; i<size; i++) {
                byte bval = bvs[pos + i];
                n = (n * 256) + (bval&0xff);
            }
        }
        n += adj;
        if(cfg.get("invalid").equals(""+n)) {
            n = cfg.getInt("defval");
            return ""+n;
        }
        return ""+n;
    }

    @Override
    public String set(TreeNode cfg, TreeNode node, String val) {
        int len = cfg.getInt("format.len");
        int pos = cfg.getInt("format.pos");
        int size = cfg.getInt("format.size");
        int adj = cfg.getInt("format.adj");
        int bigend = cfg.getInt("format.bigend");
        String field = cfg.get("field");
        String sval = node.get(field);
        if(size<0) size = 1;
        if(pos<0) pos = 0;
        if(field.isEmpty()) field = cfg.get("field");
        if(len<1 || pos>=len)
            return "";

        byte bvs[] = null;
        try {
            bvs = Hex.hexToBytes(sval);
        } catch (Exception e) {
        }
        // A stored value that is missing or unparsable becomes len zero bytes, and a short one is
        // padded with zeros on the right.
        if(bvs==null) {
            sval = "";
            for(int i=0; i<len; i++)
                sval = sval+"00";
            cfg.getInt("len");
            bvs = Hex.hexToBytes(sval);
        }
        else if(bvs.length<len) {
            byte bvs2[] = new byte[len];
            int i;
            for(i=0; i<bvs.length; i++)
                bvs2[i] = bvs[i];
            for(; i<len; i++)
                bvs2[i] = 0;
            bvs = bvs2;
        }

        int n = 0;
        try {
            n = Integer.parseInt(val);
            n -= adj;
        } catch (NumberFormatException e) {
        }
        // Bytes are written in the same order get reads them. 513 with size 2 and pos 0 becomes 01
        // 02 when bigend is above 0 and 02 01 otherwise. Bits of n above size bytes are dropped,
        // and an unparsable value writes zeros.
        if(bigend>0) {
            for(int i=0; i<size; i++) {
                byte bval = Hex.getByte(n % 256);
                n /= 256;
                bvs[(pos + i)] = bval;
            }
        }
        else {
            for(int i=0; i<size; i++) {
                byte bval = Hex.getByte(n % 256);
                n /= 256;
                bvs[(size+pos-i-1)] = bval;
            }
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
