/*
 * Lays out HandWriteText glyphs left to right in rows, wraps at the view width, and stops after
 * row 6. A blinking caret is drawn at position.pos, and edits insert or remove glyphs at that
 * caret. Deletions are kept on a bounded undo stack. Each onDraw recomputes position.row,
 * position.col, dx, dy, the caret coordinates and islastItem from the start of the list, and
 * addText, nextRow and saveAsImage read those values from the last draw. Each edit sends the item
 * count to the bound handler.
 */
package com.quarovex.freeppmobile.android.ui.mms.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.system.Freepp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WriteView extends View {
    /**
     * Receives the item count in arg1 after each edit, so it must be bound before any text is
     * added or removed.
     */
    Handler handler;

    /**
     * 记录指针的margin
     */
    private Rect margin = null;

    Canvas mCanvas;

    private Paint paint;

    /**
     * Glyphs in reading order; position.pos is an index into this list, from 0 to size.
     */
    private ArrayList<HandWriteText> itemlist;
    /**
     * Glyphs removed by removeCaretText, newest last and capped at 128; addText clears it.
     */
    private ArrayList<HandWriteText> undoList;

    private Timer timer;
    private caretTimerTask task;

    private Position position = new Position();

    private int charSpace = 0;
    private int rowSpace = 0;
    private int rowHeight = 0;

    public int caretColor = 0xFF000000;
    /**
     * Fully transparent, so in the off phase the caret is drawn invisibly.
     */
    private int bgColor = 0X00;

    /**
     * Turned off while saveAsImage draws, so an exported image can show no caret.
     */
    private boolean paintCaret = true;

    public boolean hasDeleted = false;

    private int caretX = 0;
    private int caretY = 0;
    /**
     * Layout cursor left where the last drawn glyph ended; saveAsImage sizes its bitmap from it.
     */
    private int dx = 0;
    private int dy = 0;
    /**
     * Set by onDraw when row 6 overflows. OverlayInputView checks it before adding, and
     * removeCaretText and removeAllText clear it.
     */
    public boolean islastItem = false;
    private int startPicx = 0;

    public WriteView(Context context) {
        this(context, null);
    }

    public WriteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float scale = Freepp.getConfig().getFloat(
                "key.handwrite.paint.scale", 1f);
        // At a scale of 1.5 the margins are 30 px left and right and 15 px top and bottom;
        // charSpace is 30, rowSpace 37 and rowHeight 82.
        margin = new Rect((int) (20 * scale), (int) (10 * scale), (int) (20 * scale), (int) (10 * scale));
        charSpace = (int) (20 * scale); // 字距
        rowSpace = (int) (25 * scale); // 行距
        rowHeight = (int) (55 * scale);// 汉字高度(像素)
        init();
    }

    public void bindUiHandler(Handler handler) {
        this.handler = handler;
    }

    protected void init() {

        paint = new Paint();
        paint.setColor(bgColor);
        paint.setAntiAlias(true);
        paint.setDither(true);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3);
        itemlist = new ArrayList<HandWriteText>();
        undoList = new ArrayList<HandWriteText>();

        timer = new Timer(true);
        task = new caretTimerTask();
        // The daemon timer flips the blink flag every 500 ms, starting after 100 ms.
        timer.schedule(task, 100, 500);

    }

    public ArrayList<HandWriteText> getItemList() {
        return itemlist;
    }

    public Position getPosition() {
        return position;
    }

    public int getCountItem() {
        return itemlist.size();
    }

    /**
     * Inserts the most recently deleted glyph at the current caret, which is not necessarily where
     * it was removed, and advances the caret. Unlike other edits it sends no handler message.
     */
    public void undo() {
        HandWriteText tt = new HandWriteText();
        if (undoList.size() > 0 && hasDeleted) {
            tt = undoList.get(undoList.size() - 1);
            itemlist.add(position.pos, tt);
            position.pos += 1;
            postInvalidate();
            undoList.remove(tt);
        }
    }

    /**
     * Inserts at the caret and advances it; any earlier deletions can no longer be undone.
     */
    public void addText(HandWriteText t) {

        itemlist.add(position.pos, t);
        position.pos += 1;
        undoList.clear();
        postInvalidate();
        sendHandlerMessage();
        hasDeleted = true;
    }

    /**
     * Works like backspace on the glyph before the caret and returns it, or returns null when the
     * caret is at 0; the oldest undo entry is dropped once 128 are held.
     */
    public HandWriteText removeCaretText() {
        HandWriteText ht = null;
        if (itemlist.size() > 0 && position.pos > 0) {

            islastItem = false;

            ht = itemlist.remove(position.pos - 1);
            if (undoList.size() >= 128) {
                undoList.remove(0);
            }
            undoList.add(ht);
            hasDeleted = true;

            position.pos -= 1;
            postInvalidate();
            sendHandlerMessage();
        }
        return ht;
    }

    /**
     * position.row comes from the last onDraw, so a row-break marker is only added while fewer
     * than 6 rows have been used.
     */
    public boolean nextRow() {

        boolean t = false;
        if (position.row < 6) {
            HandWriteText ht = new HandWriteText(true);
            addText(ht);
            t = true;
        }

        postInvalidate();
        return t;
    }

    public boolean removeAllText() {

        itemlist.clear();
        undoList.clear();
        islastItem = false;
        position.pos = 0;
        sendHandlerMessage();
        return false;
    }

    /**
     * Throws if no handler has been bound.
     */
    public void sendHandlerMessage() {
        Message msg = new Message();
        msg.arg1 = itemlist.size();
        handler.sendMessage(msg);
    }

    /**
     * Draws seven faint guide lines spanning from 20 * scale to width minus charSpace; the first
     * is at rowHeight + rowSpace and the rest at multiples of 80 * scale, so at scale 1 they lie
     * at 80, 160 and so on up to 560.
     */
    private void drawUnderLine(Canvas canvas) {
        Paint p = new Paint();
        p.setStrokeWidth(1);
        p.setColor(getResources().getColor(R.color.trgb_ffcccccc));
        p.setAlpha(45);
        int x = (int) (20 * Freepp.getConfig().getFloat("key.handwrite.paint.scale", 1f));
        startPicx = x;

        int y = rowHeight + rowSpace;
        for (int i = 2; i < 9; i++) {
            canvas.drawLine(x, y, getWidth() - charSpace, y, p);
            y = i * (int) (40 * Freepp.getConfig().getFloat("key.handwrite.paint.scale", 1f) * 2);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF rect = new RectF();

        Matrix matrix;

        dx = margin.left;
        dy = margin.top;

        caretX = dx;
        caretY = dy;

        position.col = 0;
        position.row = 0;

        int width = getWidth();

        drawUnderLine(canvas);

        /**
         * draw each text
         */
        for (int i = 0; i < itemlist.size(); i++) {
            HandWriteText t = itemlist.get(i);
            t.path.computeBounds(rect, true);
            matrix = new Matrix();
            paint.setColor(t.color);

            // Setting dx to the full width makes the fit test fail, forcing a wrap onto the next
            // row.
            if (t.isnextRow) {
                // 下一行
                dx = getWidth();
            }
            if (dx + rect.width() + margin.right <= width) {
                position.col++;
            } else {
                // On the last row an overflowing glyph ends the layout: it and all later glyphs
                // are not drawn, and the caret parks at the end.
                if (position.row == 6
                        && dx + rect.width() + margin.right >= width) { // 当到最后一个字符，跳出
                    islastItem = true;
                    caretX = dx;
                    caretY = dy;

                    break;
                }
                dy += rowHeight + rowSpace;
                dx = margin.left;
                position.row++;
                position.col = 0;
            }
            Path pp = new Path();

            pp.lineTo(1, 1);

            matrix.postTranslate(dx, dy);
            t.path.transform(matrix, pp);
            paint.setStrokeWidth(3);
            canvas.drawPath(pp, paint);

            // A row break advances without char spacing; a 60 px glyph with charSpace 20 moves dx
            // by 80.
            dx+=t.isnextRow?rect.width():rect.width() + charSpace;

            // The caret follows the item at pos - 1; when pos is 0 it stays at the top-left
            // margin.
            if (i + 1 == position.pos) {
                caretX = dx;
                caretY = dy;
            }

        }

        // After the loop the last glyph's width stands in for the next glyph's width; this decides
        // whether the grid counts as full.
        if (position.row == 6 && dx + rect.width() + margin.right >= width) { // 当到最后一个字符，跳出
            islastItem = true;
            caretX = dx;
            caretY = dy;
        }

        if (even && paintCaret) {
            paint.setColor(caretColor);
        } else {
            paint.setColor(bgColor);
        }

        /**
         * 画caret
         */
        float t = paint.getStrokeWidth();
        paint.setStrokeWidth(1);
        canvas.drawLine(caretX, caretY, caretX, caretY + rowHeight, paint);
        paint.setStrokeWidth(t);

    }

    /**
     * Written on the timer thread and read on the UI thread by onDraw.
     */
    boolean even = false;

    class caretTimerTask extends TimerTask {

        public void run() {
            even = !even;
            postInvalidate();
        }
    }

    public boolean saveAsVG(File f) {
        boolean result = false;
        return result;
    }

    /**
     * Draws the background resource unscaled at the origin and frees it at once.
     */
    public void drawBackground(Canvas canvas, int width, int height, int startx, int endy) {

        Bitmap tbg = BitmapFactory.decodeResource(getResources(),
                R.drawable.graffiti_draw_bg);
        Paint paintbg = new Paint();
        canvas.drawBitmap(tbg, 0, 0, paintbg);
        tbg.recycle();
        return;
    }

    /**
     * Returns null for an empty list. Otherwise the bitmap size comes from the last layout: full
     * width if more than one row was used, or dx for a single row; full height once row 6 is
     * reached, otherwise dy + rowHeight + rowSpace. At scale 1, one row ending at 300 gives 300 x
     * 90. The bitmap is returned even when writing the file fails.
     */
    public Bitmap saveAsImage(File f, Bitmap.CompressFormat format, int quality) {
        Bitmap bitmap = null;
        if (itemlist.size() > 0) {
            paintCaret = false;
            int w = 0;
            if (position.row > 0)
                w = getWidth();
            else {
                w = dx;
            }

            int h = 0;
            if (position.row == 6)
                h = getHeight();
            else
                h = dy + rowHeight + rowSpace;

            WriteView write = this;

            // RGB_565 has no alpha channel, so the background bitmap supplies every pixel.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawBackground(canvas, w, h, startPicx, h);
            write.onDraw(canvas);
            try {
                FileOutputStream out = new FileOutputStream(f);
                if (bitmap.compress(format, quality, out)) {
                    out.flush();
                    out.close();
                    paintCaret = true;
                    return bitmap;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            paintCaret = true;
        }


        return bitmap;
    }

    /**
     * Stops the caret blinking; no timer restarts it afterwards.
     */
    public void destroyTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        task = null;
    }
}
