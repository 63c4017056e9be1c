/*
 * Plain holder of public fields for one server reply, read and written directly by callers.
 */
package com.quarovex.freeppmobile.android.http;

import java.io.File;
import java.util.List;
import java.util.Map;

public class Result {
    public int opCode;
    public String requesterId;
    public int arg0;
    public byte[] data;
    public List<String> messages;
    public Map<String, String> values;
    public File file;
}
