/*
 * Holds the position and total of one download, tagged by request type and id, and turns them into
 * a whole-number percentage.
 */
package com.elvefen.faces.android.http;

public class FileDownloadProgress {
    private int type;
    private int requestId;
    private long currentPos;  //当前位置
    private long total;       //总量

    public FileDownloadProgress(int type, int requestId, long currentPos, long total)
    {
        this.type = type;
        this.requestId = requestId;
        this.currentPos = currentPos;
        this.total = total;
    }

    public FileDownloadProgress(int type, int requestId)
    {
        // Starts at 0 of 0, so the percentage reads 0 until a total is set.
        this(type, requestId, 0, 0);
    }

    public void setCurrentPos(long currentPos)
    {
        this.currentPos = currentPos;
    }

    public void setTotal(long total)
    {
        this.total = total;
    }

    public int getType()
    {
        return type;
    }

    public int getRequestId()
    {
        return requestId;
    }

    public long getCurrentPos()
    {
        return currentPos;
    }

    public long getTotal()
    {
        return total;
    }

    /**
     * 百分比
     * @return 百分比值
     */
    public int getPercentage()
    {
        if (0 == total)
        {
            return 0;
        }

        // Computed in long before the cast and truncated, e.g. 1023 of 2048 gives 102300 / 2048 =
        // 49.
        return (int) (currentPos * 100 / total);
    }
}
