/*
 * Applies one configured change to a single field of the current device and pushes the result to
 * the device. An empty mode writes the configured value as it is. Any other mode reads the current
 * value through DataHelper.getval, steps, wraps or flips it, and writes it back through
 * DataHelper.setval. Some air-conditioner fields then force related struct fields on or off. Every
 * normal return reports code 0 on the command's slot, so the action never reports failure itself.
 */
package com.mivenex.Cmd;

import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

//   -- 通用设备直接指令操作
//   + field:字段
//   + value:值[值为空时将 如bell_sw=1]
//   + mode:add增加当前值 sub减少当前值 "" 就直接为值
//   ["data_module_alarm_bell":"1"]
//   ["data_module_alarm_bell":"1",value:"2"]
//   ["data_module_alarm_bell":"1",mode:"add"]

public class ActionDeviceSetStatus implements IAction,IAction.Delegate {
    /**
     * Slot to answer; finishExecute reuses it, so execute must set it first.
     */
    int _slot;
    int _vid;
    int _wait;
    TreeNode _cfg;

    /**
     * Runs synchronously. The device update and the slot reply are both sent before returning, and
     * the return value is always 0.
     */
    @Override
    public int execute(TreeNode cfg, TreeNode msg, int slot, int vid) {
        boolean bsend = false;
        TreeNode dev = UtilsField.curdev();
        String field = cfg.get("field");
        String value = cfg.get("value");
        String mode = cfg.get("mode");
        _slot = slot;
        _cfg = cfg;

        // Direct mode. A missing device or an empty field name skips the write but still answers
        // the slot with 0.
        if(mode.isEmpty()){
            if(dev==null||field.isEmpty()) {
                CmdHelper.sendMessage(_slot,0,null);// exe
                return 0;
            }
            // Stored straight on the device node with dev.set and no range check. An empty value
            // is stored as an empty string.
            dev.set(cfg.get("field"),cfg.get("value"));
            bsend = true;
        }
        else{
            // 处理方法
            if(field.isEmpty()) {
                CmdHelper.sendMessage(_slot,0,null);// exe
                return 0;
            }
            // With no current device, what goes to the device node goes to a scratch node; fields
            // bound to the runtime still reach it.
            if(dev==null) dev = new TreeNode();
            // curval is the value before this command. The air.* checks further down test this old
            // value, not the newly written one.
            String curval = DataHelper.getval(cfg,dev,field);
            if(mode.equals("add")){
                // A "number" of "float" selects float arithmetic; any other value uses integers
                // from getInt.
                if(_cfg.get("number").equals("float")){
                    float step = _cfg.getFloat("step");
                    float mmin = _cfg.getFloat("min");
                    float mmax = _cfg.getFloat("max");
                    float curf = Utils.getFloat(curval);
                    
                    // Fields whose name contains "temp" are treated as two-digit hex codes that
                    // step through a fixed cycle, not clamped arithmetic; an empty value counts as
                    // 0, a non-hex one makes parseInt throw.
                    if (field.contains("temp")) {
                        // Example: "1C" parses to 28, which is below 0x1D, so it becomes 29 and is
                        // written back as "1D".
                        int curtemp = curval.isEmpty() ? 0 : Integer.parseInt(curval,16);
                        
                        if (curtemp == 0) { curtemp = 0x24;} //36
                        else if (curtemp == 0x1F || curtemp == 0x1D) curtemp = 0x1F;  //31 //29
                        else if (curtemp < 0x1D) curtemp += 1;                        // temp < 29
                        else if (curtemp == 0x20) curtemp = 0x21;                     //32 => 33
                        else if (curtemp == 0x21) curtemp = 0x22;                     //33 => 34
                        else if (curtemp == 0x22) curtemp = 0x23;                     //34 => 35
                        else if (curtemp == 0x23) curtemp = 0x01;                     //35 => 01
                        else if (curtemp == 0x24) curtemp = 0x20;                     //36 => 32
                        else curtemp = 0x1F;// default Set 31(0x1F)

                        DataHelper.setval(cfg,dev,field,String.format("%02X",curtemp));
                    }else {
                        
                        // Clamped to [min, max]. With step 0.5, min 16, max 30 and current 29.8,
                        // the sum 30.3 is cut to 30. It is stored as "30.0" because the float is
                        // turned into a string.
                        curf += step;
                        if (curf > mmax) curf = mmax;
                        if (curf < mmin) curf = mmin;
                        DataHelper.setval(cfg,dev,field,""+curf);
                    }
                    // With nexstep "1", the _up and _down fields hold the value one step away, or
                    // are empty when that step leaves [min, max].
                    if(_cfg.get("nexstep").equals("1")){
                        if(curf+step>mmax) dev.set(field+"_up",""); else dev.set(field+"_up",""+(curf+step));
                        if(curf-step<mmin) dev.set(field+"_down",""); else dev.set(field+"_down",""+(curf-step));
                    }
                }else {
                    int step = _cfg.getInt("step");
                    int mmin = _cfg.getInt("min");
                    int mmax = _cfg.getInt("max");
                    int curint = Utils.getInt(curval);
                    // Same clamping as the float branch. With step 1, min 0, max 5 and current 5,
                    // the value stays 5 and _up becomes empty.
                    curint+=step;
                    if(curint>mmax) curint= mmax;
                    if(curint<mmin) curint = mmin;
                    DataHelper.setval(cfg,dev,field,""+curint);
                    if(_cfg.get("nexstep").equals("1")){
                        if(curint+step>mmax) dev.set(field+"_up",""); else dev.set(field+"_up",""+(curint+step));
                        if(curint-step<mmin) dev.set(field+"_down",""); else dev.set(field+"_down",""+(curint-step));
                    }
                }
                bsend = true;
            }
            else if(mode.equals("addcyc")){
                // addcyc wraps instead of clamping. With step 1, min 1, max 3 and current 3, the
                // sum 4 passes max and the value becomes 1. Nothing checks the lower bound here.
                if(_cfg.get("number").equals("float")){
                    float step = _cfg.getFloat("step");
                    float mmin = _cfg.getFloat("min");
                    float mmax = _cfg.getFloat("max");
                    float curf = Utils.getFloat(curval);
                    curf+=step;
                    if(curf>mmax) curf = mmin;
                    DataHelper.setval(cfg,dev,field,""+curf);
                }else {
                    int step = _cfg.getInt("step");
                    int mmin = _cfg.getInt("min");
                    int mmax = _cfg.getInt("max");
                    int curint = Utils.getInt(curval);
                    curint+=step;
                    if(curint>mmax) curint= mmin;
                    DataHelper.setval(cfg,dev,field,""+curint);
                }
                bsend = true;
            }
            else if(mode.equals("subcyc")){
                // subcyc wraps the other way. With min 1, max 3 and current 1, the result 0 falls
                // below min and becomes 3.
                if(_cfg.get("number").equals("float")){
                    float step = _cfg.getFloat("step");
                    float mmin = _cfg.getFloat("min");
                    float mmax = _cfg.getFloat("max");
                    float curf = Utils.getFloat(curval);
                    curf-=step;
                    if(curf<mmin) curf = mmax;
                    DataHelper.setval(cfg,dev,field,""+curf);
                }else {
                    int step = _cfg.getInt("step");
                    int mmin = _cfg.getInt("min");
                    int mmax = _cfg.getInt("max");
                    int curint = Utils.getInt(curval);
                    curint-=step;
                    if(curint<mmin) curint= mmax;
                    DataHelper.setval(cfg,dev,field,""+curint);
                }
                bsend = true;
            }
            else if(mode.equals("sub")){
                if(_cfg.get("number").equals("float")){
                    float step = _cfg.getFloat("step");
                    float mmin = _cfg.getFloat("min");
                    float mmax = _cfg.getFloat("max");
                    float curf = Utils.getFloat(curval);

                    if (field.contains("temp")) {
                        // Same hex parsing as the add branch; an empty value counts as 0.
                        int curtemp = curval.isEmpty() ? 0 : Integer.parseInt(curval,16);

                        if (curtemp == 0) { curtemp = 0x00;} //0 stays 0
                        else if (curtemp == 0x1F ) curtemp = 0x1D;  //31 => 29
                        else if (curtemp <= 0x1D) curtemp -= 1;                     // temp <= 29
                        else if (curtemp == 0x20) curtemp = 0x24;                     //32 => 36
                        else if (curtemp == 0x21) curtemp = 0x20;                     //33 => 32
                        else if (curtemp == 0x22) curtemp = 0x21;                     //34 => 33
                        else if (curtemp == 0x23) curtemp = 0x22;                     //35 => 34
                        else curtemp = 0x00;// default Set 0

                        DataHelper.setval(cfg,dev,field,String.format("%02X",curtemp));
                    }else {

                        // Only the lower bound is enforced here, so a value above max just drops
                        // by one step.
                        curf -= step;
                        if (curf < mmin) curf = mmin;
                        DataHelper.setval(cfg,dev,field,""+curf);
                    }
                    if(_cfg.get("nexstep").equals("1")){
                        if(curf+step>mmax) dev.set(field+"_up",""); else dev.set(field+"_up",""+(curf+step));
                        if(curf-step<mmin) dev.set(field+"_down",""); else dev.set(field+"_down",""+(curf-step));
                    }
                }else {
                    int step = _cfg.getInt("step");
                    int mmin = _cfg.getInt("min");
                    int mmax = _cfg.getInt("max");
                    int curint = Utils.getInt(curval);
                    // Integer form of the clamped subtraction. With step 2, min 0 and current 1,
                    // the result -1 is raised to 0.
                    curint-=step;
                    if(curint<mmin) curint = mmin;
                    DataHelper.setval(cfg,dev,field,""+curint);
                    if(_cfg.get("nexstep").equals("1")){
                        if(curint+step>mmax) dev.set(field+"_up",""); else dev.set(field+"_up",""+(curint+step));
                        if(curint-step<mmin) dev.set(field+"_down",""); else dev.set(field+"_down",""+(curint-step));
                    }
                }
                bsend = true;
            }
            else if(mode.equals("not") || mode.equals("nor")){
                // Any positive value becomes 0; zero or a negative value becomes 1.
                int curint = Utils.getInt(curval);
                curint =  curint>0 ? 0 : 1;
                DataHelper.setval(cfg,dev,field,""+curint);
                bsend = true;
            }

            // check
            if(field.equals("air.sw")&&Utils.getInt(curval)>0) {
                TreeNode st = UtilsApp.gsAppCfg().node("data.struct.module.aircond.auto");
                DataHelper.set(st, dev, "0");//关闭自动
                /** 关闭除湿功能 - 标准协议  */
                st = UtilsApp.gsAppCfg().node("data.struct.module.aircond.fw_fog");
                DataHelper.set(st, dev, "0");
                
                 /** 关闭制冷 - 标准协议  */
                st = UtilsApp.gsAppCfg().node("data.struct.module.aircond.ac");
                DataHelper.set(st, dev, "0");
                bsend = true;
            }
            // A positive previous air.auto sets air.sw and air.ac on the node directly. The ac and
            // sw struct fields are then also set to "1".
            if(field.equals("air.auto")&&Utils.getInt(curval)>0) {
                dev.set("air.sw","1");
                dev.set("air.ac","1");
                
                 /** 开启制冷 - 标准协议  */
                TreeNode st = UtilsApp.gsAppCfg().node("data.struct.module.aircond.ac");
                DataHelper.set(st, dev, "1");
                
                 /** 打开空调 - 标准协议  */
                st = UtilsApp.gsAppCfg().node("data.struct.module.aircond.sw");
                DataHelper.set(st, dev, "1");
                
                bsend = true;
            }
            /** 指令：除湿  */
            if(field.equals("air.fw_fog")&&Utils.getInt(curval)>0) 
            {
                if (Utils.getInt(curval)>0){
                    TreeNode st = UtilsApp.gsAppCfg().node("data.struct.module.aircond.auto");
                    DataHelper.set(st, dev, "0");//关闭自动
                }
                bsend = true;
            }
        }

        // send
        if(bsend){
            // Only sent when some branch changed the device. A mode that matches no branch and no
            // air check sends no update, yet the slot still gets 0.
            UtilsField.sendUpdate(0, null);
        }
        CmdHelper.sendMessage(_slot,0,null);// exe
        return 0;
    }
    @Override
    public void beginExecute(int code, TreeNode msg) {
    }

    @Override
    public void finishExecute(int code, TreeNode msg) {
        // Reports success on the slot saved by execute.
        CmdHelper.sendMessage(_slot,0,null);// exe
    }

    @Override
    public void exceptinExecute(int code, TreeNode msg) {
    }

    @Override
    public void endExecute(int code, TreeNode msg) {
    }

    @Override
    public void finish(TreeNode cfg, TreeNode msg) {
    }

    @Override
    public String type() {
        // Empty type string, unlike the "fldcmp" used by the dialog and field-check actions.
        return "";
    }

}
