package com.ixtafen.service.core;

import com.ixtafen.lib.log.IxtafenLog;

public class LogUtil {

    public static void i(String tag, String msg) {
        IxtafenLog.logLibInfo(tag, msg);
    }
}
