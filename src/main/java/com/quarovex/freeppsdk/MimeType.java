/*
 * Parses a MIME string into a lower-cased type and subtype. isText and isFile sort messages into
 * text and attachment by the type alone.
 */
package com.quarovex.freeppsdk;

import java.util.Locale;

/**
 * The MIME type of a message as the engine names it ("text/plain", "image/jpeg" ...). Every type
 * but text travels as a file attached to the message.
 */
public class MimeType {
    private final String m_type;
    private final String m_subType;

    private MimeType(String type, String subType) {
        this.m_type = type;
        this.m_subType = subType;
    }

    /**
     * Splits "type/subtype"; a missing or empty value is read as text/plain.
     */
    public static MimeType buildMimeType(String mimeType) {
        // Null or blank input defaults to text/plain, so such a message counts as text.
        if (mimeType == null || mimeType.trim().length() == 0) {
            return new MimeType("text", "plain");
        }
        String value = mimeType.trim().toLowerCase(Locale.US);
        int slash = value.indexOf('/');
        // With no slash, the whole value is the type: "image" gives type image and an empty
        // subtype, and toString returns "image".
        if (slash < 0) {
            return new MimeType(value, "");
        }
        // Splits at the first slash: "Image/JPEG " becomes image and jpeg, and "a/b/c" gives the
        // subtype "b/c".
        return new MimeType(value.substring(0, slash), value.substring(slash + 1));
    }

    public String getType() {
        return m_type;
    }

    public String getSubType() {
        return m_subType;
    }

    public boolean isText() {
        // Only the type is checked, so text/html also counts as text.
        return "text".equals(m_type);
    }

    public boolean isFile() {
        return !isText();
    }

    @Override
    public String toString() {
        return m_subType.length() == 0 ? m_type : m_type + "/" + m_subType;
    }
}
