/*
 * Carries one contact number's sync result. Two results are equal when their numbers match, and
 * hashCode agrees with that, so a set or map keeps one entry per number.
 */
package com.elvefen.faces.android.entity;

public class SynContactNumberResult {
    public String number;
    public String freePPID;
    /**
     * deviceType and capability start at -1 until they are set.
     */
    public int deviceType = -1;
    public int profileVersion;
    public int capability = -1;

    @Override
    public int hashCode() {
        // number must be non-null here and in equals, or the call throws NullPointerException.
        return number.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("(number:").append(number).append(", freepp:").append(freePPID).
                append(", profileVer:").append(profileVersion).
                append(", devicetype:").append(deviceType).
                append(", capability:").append(capability).
                append(")");
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // 调用instanceof()方法判断其引用指向的实际类型
        if (obj instanceof SynContactNumberResult) {
            SynContactNumberResult u = (SynContactNumberResult) obj;

            return number.equals(u.number);
        }
        return false;
    }

}
