/*
 * Post-processes a field value after a device command, chosen by the action's code. One code
 * unpacks a two-byte hex field into separate 0/1 flag fields, one resets an app save value, and
 * two pass the field to UtilsField.parseAir. Any other code changes nothing. Every path ends by
 * sending 0 to the slot and returning 0.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

public class ActionFieldParser implements IAction {
	public int execute(TreeNode act, TreeNode fields, int slot, int vid) {
		String type = act.get("code");
		String field = act.get("field");
		TreeNode dev = UtilsField.curdev();
		if (type.equals("303420") && !field.isEmpty()) {
			//无需解析
		}else if (type.equals("303421")) {
			String value = fields.get(field);
			// Only a four-character value is unpacked into two bytes; other lengths leave the flag
			// fields unchanged but still report success.
			if (value.length() == 4) {
				char[] vs = Hex.decodeHex(fields.get(field).toCharArray());
				// Each flag is one bit of vs[0]. For example, vs[0] = 0x05 sets bits 0x01 and
				// 0x04, so blepke and okeyuwnd become 1 and the other six become 0.
				int vi = vs[0];
				
				fields.set("blepke", (vi & 0x01) > 0 ? "1" : "0");		 //无钥匙启动
				fields.set("lockuwnd", (vi & 0x02) > 0 ? "1" : "0");	 //杜绝爬窗
				fields.set("okeyuwnd", (vi & 0x04) > 0 ? "1" : "0");	 //常开天窗为1
				fields.set("lckuwnd", (vi & 0x08) > 0 ? "1" : "0");	 	 //闭锁爬窗为1
				fields.set("ulkdwnd", (vi & 0x10) > 0 ? "1" : "0");	 //解锁时项窗灵为1
				fields.set("lockvoic", (vi & 0x20) > 0 ? "1" : "0");	 //闭锁时机灵为1
				fields.set("findlight", (vi & 0x40) > 0 ? "1" : "0"); 	 //寻车时双闪为1
				fields.set("findsound", (vi & 0x80) > 0 ? "1" : "0"); 	 //寻车时机灵为1

				// Only the low four bits of the second byte are read; higher bits are ignored.
				vi = vs[1];
				fields.set("gdlock", (vi & 0x01) > 0 ? "1" : "0");		 //闭锁双闪为1
				fields.set("gpunlock", (vi & 0x02) > 0 ? "1" : "0");	 //解锁灯光
				fields.set("gpson", (vi & 0x04) > 0 ? "1" : "0");		 //物品存放提醒
				fields.set("blesw", (vi & 0x08) > 0 ? "1" : "0");		 //蓝牙开关		
			}
		}
		else if (type.equals("100071")) {			
			UtilsVar.setAppSave("0");		
		}
		else if (type.equals("303432") || type.equals("303433")) {			
			UtilsField.parseAir(fields.get(field));				
		}
    	CmdHelper.sendMessage(slot, 0, null);		
		return 0;
	}

	public void finish(TreeNode act, TreeNode fields) {
	}

	public String type() {
		return "fldparse";
	}
	
	protected int _vid;
	protected int _slot;
	protected TreeNode _cfg;
	
	/**
	 * Bit masks are kept as chars, and several names share a value (0x02 appears three times), so
	 * a value alone does not tell which name it came from.
	 */
	public static final char TST_NOTIFY1 		= 0x00;
	public static final char TST_NOTIFY2 		= 0x01;
	public static final char TST_NTY_BAT 		= 0x40; 
	public static final char TST_NTY_LOW_BAT 	= 0x02; 
	public static final char TST_NTY_FUEL 		= 0x04; 
	public static final char TST_NTY_TPMS 		= 0x80;
	public static final char TST_NTY_ULTRASONIC	= 0x02;
	public static final char TST_NTY_BELT_M 	= 0x20; 
	public static final char TST_NTY_FEN_IN 	= 0x40;
	public static final char TST_NTY_FEN_OUT 	= 0x80;
	public static final char TST_NTY_FEN_HOT 	= 0x20; 
	public static final char TST_NTY_GPS 		= 0x01; 
	public static final char TST_NTY_SPD 		= 0x01; 
	public static final char TST_NTY_START 		= 0x02; 
	public static final char TST_NTY_STOP 		= 0x04; 
	public static final char TST_NTY_TRIP 		= 0x20; 
	public static final char TST_NTY_DOR 		= 0x08; 
	public static final char TST_NTY_DOR_OPEN 	= 0x01;
	public static final char TST_NTY_LOCK 		= 0x08; 
	public static final char TST_NTY_UNLOCK 	= 0x10;
	public static final char TST_NTY_ACC 		= 0x10; 
	public static final char TST_NTY_VIB 		= 0x04; 
}
