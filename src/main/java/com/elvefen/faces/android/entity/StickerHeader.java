/*
 * Parses a short binary header into a code string plus frame width, height, count and duration.
 * When the data holds nothing beyond the code, the defaults are one frame of 1000 ms.
 */
package com.elvefen.faces.android.entity;

public class StickerHeader {
    public String code = null;
    public int frameWidth = 0;
    public int frameHeight = 0;
    public int frameDuration = 1000;
    public int frameCount = 1;

    public StickerHeader() {
    }

    public StickerHeader(byte[] data) {
        if (data.length <= 4) {
            code = new String(data);
            return;
        }

        code = new String(data, 0, 4);
        // Two bytes, low byte first: 0x40 then 0x01 gives 256*1 + 64 = 320.
        frameWidth = 256 * getInt(data[5]) + getInt(data[4]);
        frameHeight = 256 * getInt(data[7]) + getInt(data[6]);
        frameCount = getInt(data[8]);
        frameDuration = 1000 / getInt(data[9]);
    }

    private int getInt(byte b) {
        // Adds the high bit back to the low seven bits, so a signed byte reads as 0..255;
        // (byte)0xC8 gives 200.
        int u = b & 0x80;
        int v = b & 0x7f;
        return v + u;
    }
}
