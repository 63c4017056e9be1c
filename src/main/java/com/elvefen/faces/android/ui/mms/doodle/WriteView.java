/*
 * Lays out a list of glyph paths left to right in seven rows (0 to 6), draws a blinking caret at
 * an insertion index, and renders the content to an image file. addText, removeCaretText, undo and
 * nextRow edit itemlist at position.pos and send the new item count to the bound handler. onDraw
 * recomputes every glyph's place, the row and column, and the caret from scratch each frame. It
 * sets islastItem when the last row overflows, which makes the input pad stop adding glyphs. A
 * daemon timer flips the blink flag every 500 ms.
 */
package com.elvefen.faces.android.ui.mms.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.system.Freepp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WriteView extends View {
	/**
	 * Left and right margins are 20 px and top and bottom margins are 10 px, times the configured
	 * scale.
	 */
	private Rect margin = null;
	private Position position = new Position();
	private int charSpace = 0;
	private int rowSpace = 0;
	private int rowHeight = 0;
	public int caretColor = Color.BLACK;
	
	private int bgColor = Color.TRANSPARENT;
	/**
	 * Cleared while saving so the caret is not drawn into the bitmap.
	 */
	private boolean paintCaret = true;
	
	private Paint paint;//path画笔
	private ArrayList<HandWriteText> itemlist;//路径列表
	/**
	 * Holds removed glyphs with the most recent last, is capped at 128 entries, and is emptied by
	 * every addText.
	 */
	private ArrayList<HandWriteText> undoList;//撤销列表
	private Timer timer;
	private caretTimerTask task;
	public boolean hasDeleted =false;
	
	private int caretX = 0;
	private int caretY = 0;
	private int dx = 0;
	private int dy = 0;
	/**
	 * Set by onDraw when row 6 overflows and cleared by removals or by clearing all text.
	 */
	public boolean islastItem=false;
	private int startPicx=0;
	public void bindUiHandler(Handler handler){
		this.handler = handler;
	};
	public WriteView(Context context)
	{
		this(context, null);
	}

	public WriteView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		float scale =  Freepp.getConfig().getFloat("key.handwrite.paint.scale", 1.0f);
		margin = new Rect((int)(20*scale), (int)(10*scale),(int)(20*scale), (int)(10*scale));
		charSpace = (int)(20*scale);
		rowSpace = (int)(25*scale);
		rowHeight = (int)(55*scale);
		init();
	}

	Handler handler;
	protected void init() {
		//设置画笔
		paint = new Paint();
		paint.setColor(bgColor);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(3);
		//设置集合
		itemlist = new ArrayList<HandWriteText>();
		undoList = new ArrayList<HandWriteText>();
		timer = new Timer(true);
		task = new caretTimerTask();
		// The first blink comes after 100 ms, then one every 500 ms.
		timer.schedule(task, 100,500);
		
	}
	
	public ArrayList<HandWriteText> getItemList()
	{
		return itemlist;
	}

	public Position getPosition()
	{
		return  position;
	}

	public int getCountItem()
	{
		return  itemlist.size();
	}

	/**
	 * Reinserts the most recently removed glyph at the caret and advances the caret past it.
	 */
	public void undo()
	{
		HandWriteText temp = new HandWriteText();
		if(undoList.size() > 0  && hasDeleted)
		{
			temp = undoList.get(undoList.size()-1);
			itemlist.add(position.pos, temp);
			position.pos ++;
			
			postInvalidate();
			undoList.remove(temp);
		}
	}

	//添加一个笔画
	public void addText(HandWriteText text) {
		// Inserts at the caret rather than appending, and drops the undo history.
		itemlist.add(position.pos, text);
		position.pos ++;
		undoList.clear();
		postInvalidate();
		sendHandlerMessage();
		hasDeleted = true;
	}

	/**
	 * Acts as a backspace: it removes the glyph left of the caret and returns it. It returns null
	 * at position 0 or when the list is empty.
	 */
	public HandWriteText removeCaretText(){
		if(itemlist.size()>0 && position.pos>0)
		{
			islastItem = false;
			HandWriteText text=itemlist.remove(position.pos -1);
			if(undoList.size() >= 128){
				undoList.remove(0);
			}
			undoList.add(text);
			hasDeleted = true;
			position.pos --;
			postInvalidate();
			sendHandlerMessage();
			return text;
		}
		return null;
	}
	//换行
	public boolean nextRow()
	{
		boolean second = true;
		// position.row comes from the last onDraw, so a line break is refused once layout has
		// reached row 6.
		if(position.row <6)
		{
			addText(new HandWriteText(true));
		}
		else{
			second = false;
		}
		postInvalidate();
		return second;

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
	 * arg1 carries the current item count.
	 */
	public void sendHandlerMessage(){
		Message msg = new Message();
		msg.arg1 = itemlist.size();
		handler.sendMessage(msg);
	}
	
	private void drawUnderLine(Canvas canvas){
		Paint paint = new Paint();
		paint.setStrokeWidth(1f);
		paint.setColor(getResources().getColor(R.color.trgb_ffcccccc));
		paint.setAlpha(45);
		startPicx = (int) (Freepp.getConfig().getFloat("key.handwrite.paint.scale", 1.0f)*20);
		// The first line is drawn at rowHeight + rowSpace, which is 80 at scale 1. The loop then
		// draws at 80*scale*i for i from 2 to 7, giving seven lines at 80, 160 … 560.
		int startY = rowHeight + rowSpace;
		for(int i = 2;i < 9;i++){
			canvas.drawLine(startPicx, startY, getWidth()-charSpace, startY, paint);
			startY = (int) (Freepp.getConfig().getFloat("key.handwrite.paint.scale", 1.0f)*80)*i;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		RectF bounds = new RectF();
		
		// Layout restarts here on every frame; nextRow and saveAsImage read the position, dx and
		// dy that result.
		dx = margin.left;
		dy = margin.top;
		caretX = dx;
		caretY = dy;
		position.row = position.col =0;
		
		
		int canvasWidth = getWidth();

		
		drawUnderLine(canvas);
		
		
		for(int i = 0; i < itemlist.size(); ++i)
		{
			HandWriteText path = itemlist.get(i);
			path.path.computeBounds(bounds, true);
			Matrix matrix  = new Matrix();
			paint.setColor(path.color);
			// A line-break item forces the overflow test below, so the break item starts a new row
			// at the left margin.
			if(path.isnextRow)
				dx = getWidth();
			if(dx + bounds.width() + margin.right <= canvasWidth)
				position.col ++;
			else{
				// Row 6 cannot wrap, so drawing stops and the caret is put at the overflow point.
				if(position.row >= 6 && dx + bounds.width() + margin.right >= canvasWidth)
				{
					islastItem = true;
					caretX = dx;
					caretY = dy;
					break;
				}
				else
				{
					dy += rowHeight + rowSpace;
					dx = margin.left;
					position.row ++;
					position.col = 0;
				}
			}
			Path finalPath = new Path();
			finalPath.lineTo(1,1);
			matrix.postTranslate(dx, dy);
			path.path.transform(matrix, finalPath);
			paint.setStrokeWidth(3);
			canvas.drawPath(finalPath, paint);
			// A line-break item advances by its width alone, and other glyphs add charSpace after
			// it.
			dx += path.isnextRow ?bounds.width() : bounds.width()+ charSpace;
			//位置更新
			if(i+1 == position.pos)
			{
				caretX = dx;
				caretY = dy;
			}
		}

		// Uses the bounds of the last drawn item to mark a full last row even when the loop ended
		// normally.
		if(position.row >= 6 && dx + bounds.width() + margin.right >= canvasWidth)
		{
			islastItem = true;
			caretX = dx;
			caretY = dy;
		}
		
		// The caret alternates between caretColor and the transparent background colour, which
		// makes it blink.
		if(even && paintCaret){//caret
			paint.setColor(caretColor);
		} 
		else
			paint.setColor(bgColor);
			float  r=paint.getStrokeWidth();
			paint.setStrokeWidth(1);
			canvas.drawLine(caretX             ,caretY , caretX         ,caretY + rowHeight, paint);//光标
			paint.setStrokeWidth(r);
	}
	
	public void drawBackground(Canvas canvas, int width, int height, int startY, int totalHeight){
		Bitmap bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.graffiti_draw_bg);
		canvas.drawBitmap(bgBitmap, 0, 0, new Paint());
		bgBitmap.recycle();
	}
	
	boolean even = false;
	/**
	 * Runs on the timer thread and only flips the flag and requests a redraw from there.
	 */
	class caretTimerTask extends TimerTask
	{
	@Override
	public void run() {
		even = !even;

		WriteView.this.postInvalidate();}
	}
	
	/**
	 * Returns null when there is nothing to save. Bitmap size comes from the last layout. With
	 * several rows it is the full view width and extends to the current row's bottom, or the whole
	 * view height at row 6. With one row the width ends at the last glyph. For one row at scale 1
	 * the height is 10 + 55 + 25 = 90, less 30, so 60. The bitmap is returned even if writing the
	 * file fails.
	 */
	public Bitmap saveAsImage(File destPath, Bitmap.CompressFormat format, int quality){
		if(itemlist.size() > 0)
		{
			paintCaret = false;
			if(position.row > 0)
			{
				int width = getWidth ();
				int height = dy + rowHeight + rowSpace;
				if(position.row == 6)
				{
					height =  getHeight();
				}
				Bitmap ImageBmp = Bitmap.createBitmap(width,height-30,Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas (ImageBmp);
				drawBackground(canvas, width , height,startPicx,height);
				draw(canvas);
				
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(destPath);
					if (ImageBmp.compress(format, quality, out)) {
						out.flush();
						out.close();	
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				paintCaret = true;
				return ImageBmp;
			}
			else
			{
				int width = dx ;
				int height = dy + rowHeight + rowSpace;
				if(position.row == 6)
				{
					height =  getHeight();
				}
				Bitmap ImageBmp = Bitmap.createBitmap(width,height-30,Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas (ImageBmp);
				drawBackground(canvas, width , height,startPicx,height);
				draw(canvas);
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(destPath);
					if (ImageBmp.compress(format, quality, out)) {
						out.flush();
						out.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				paintCaret = true;
				return ImageBmp;
			}
		}
		return null;
	}
	
	public boolean saveAsVG(File destPath){
		return false;
	}
	
	/**
	 * Stops the caret blink timer.
	 */
	public void destroyTimer(){
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		
		task = null;
	}
}
