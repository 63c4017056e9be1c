/*
 * Integer codes for caller role and for call and talk outcomes; CALLER and NO_ANSWER share the
 * value 1.
 */
package com.quarovex.freeppmobile.android.call.analyze.model;

public abstract class AnalyzeConstant {
    public static int CALLEE = 0;
    public static int CALLER = 1;

    //call time result
    public static int NO_ANSWER = 1;
    public static int ANSWERED = 2;

    //talk result
    public static int FAILED = 3;
    public static int BUSY = 4;

}
