/*
 * Stand-in for CyberLink UPnP's org.cybergarage.util.Debug (the library is not served):
 * only the member the app calls, printing the warning as that library does.
 */
package org.cybergarage.util;

public final class Debug {
    private Debug() {
    }

    public static void warning(Exception e) {
        System.out.println("CyberGarage warning : " + e.getMessage());
        e.printStackTrace();
    }
}
