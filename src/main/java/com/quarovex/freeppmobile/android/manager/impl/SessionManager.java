/*
 * Clears the saved server ip/port pairs, the current account's css entry and the client features
 * from the shared config. kicked also disconnects the FPS connection, and forbid does exactly what
 * kicked does.
 */
package com.quarovex.freeppmobile.android.manager.impl;

import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.system.NotifiProcess;

public class SessionManager {

    public static void clean(){
        Freepp.getConfig().remove("key.rs.ip");
        Freepp.getConfig().remove("key.rs.port");
        Freepp.getConfig().remove("key.fps.ip");
        Freepp.getConfig().remove("key.fps.port");
        Freepp.getConfig().remove("key.mobile.ip");
        Freepp.getConfig().remove("key.mobile.port");
        Freepp.getConfig().remove("key.mec.ip");
        Freepp.getConfig().remove("key.mec.port");
        Freepp.getConfig().remove("key.file.ip");
        Freepp.getConfig().remove("key.file.port");
        Freepp.getConfig().remove("key.cur.account.css");
		Freepp.getConfig().remove("key.client.features");
    }
    
    public static void kicked(){
        clean();
        NotifiProcess.fpsDisConnect();
    }
    
    public static void forbid(){
        kicked();
    }
}
