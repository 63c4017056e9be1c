package com.quarovex.freeppmobile.android.entity;

public class StickerHeader
{

    /**
     * Sticker motion code.
     */
    public String code = null;
    /**
     * Sticker frame width, refer to {@link #frameCount}
     */
    public int frameWidth = 0;
    /**
     * Sticker frame height, refer to {@link #frameCount}
     */
    public int frameHeight = 0;

    /**
     * millsecond per frame; default is 1000 mill-second.
     */
    public int frameDuration = 1000;
    /**
     * count of frame for sticker, default is 1.
     */
    public int frameCount = 1;

    public StickerHeader()
    {

    }

    /**
     * Bytes 0-3 hold the code; width and height are little-endian 16-bit values at 4-5 and 6-7.
     */
    public StickerHeader(byte[] heads)
    {
        if (heads.length <= 4)
        {
            code = new String(heads);
        }
        else
        {
            code = new String(heads, 0, 4);
            // e.g. heads[4]=0x40, heads[5]=0x01 gives 1*256+64 = 320.
            frameWidth = getInt(heads[5]) * 256 + getInt(heads[4]);
            frameHeight = getInt(heads[7]) * 256 + getInt(heads[6]);
            frameCount = getInt(heads[8]);
            // Byte 9 is frames per second; a value of 0 throws ArithmeticException. e.g. 10 gives
            // 100 ms per frame.
            frameDuration = (int) (1000 / getInt(heads[9]));
        }

    }

    private int getInt(byte b)
    {
        // Yields the byte as unsigned 0..255, e.g. (byte)0xFF gives 128+127 = 255.
        return (b & 0x80) + (b & 0x7F);
    }
}
