/*
 * Collects finger strokes, scales each into a fixed-size glyph and appends it to a WriteView once
 * the finger has been up for more than 500 ms. The touch handlers build mPath and record the
 * release time and the ready flag. MyTimerTask reads these on the UI thread, normalises mPath into
 * a new path, hands it to writeView and resets mPath. A handler must be bound before the first
 * touch, and a WriteView before the first commit, since both are used without null checks.
 */
package com.elvefen.faces.android.ui.mms.doodle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elvefen.faces.android.system.Freepp;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handwriting pad: a background timer has each finished stroke normalised on the UI thread and
 * passed to the bound WriteView as one glyph.
 */
public class OverlayInputView extends View {
	private Paint mPaint;//mPath的画笔
	private Path mPath;//每一个笔画
	private Timer timer;
	private MyTimerTask task;
	private float mX, mY;//当前笔画的最后一个点
	/**
	 * A move is ignored unless it shifts at least 4 px on one axis from the last accepted point.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	private WriteView writeView;
	public Handler handler ;
	/**
	 * Set on finger up and cleared on the next finger down or after a commit, so the poll only
	 * commits a stroke that is complete.
	 */
	private boolean ready = false;
	/**
	 * Holds the accepted points as interleaved x, y pairs, restarted on each finger down.
	 */
	private ArrayList<Float>  pathPoints;
	private int delayTime = 500;
	/**
	 * Wall-clock milliseconds of the last finger up, compared against delayTime by the poll.
	 */
	private long time = 0;
	
	int FontSize = 0 ;
	int SignSize = 0 ;
	public void bindUiHandler(Handler handler){
		this.handler = handler;
	}
	
	public OverlayInputView(Context context) {
		super(context);
		init();
	}

	public OverlayInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OverlayInputView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	protected void init() 
	{
		getScale();
		
		// At scale 1.0 a normal glyph fits a 60 px box and a small mark a 15 px box.
		FontSize = (int) (getScale()*60);
		SignSize = (int) (getScale()*15);
		
		//设置
		mPath = new Path();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);

		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(10);
		timer = new Timer(true);
		task = new MyTimerTask();
		// Checks every 100 ms after a 1 s delay; a stroke is committed once the finger has been up
		// for over delayTime (500 ms). The check runs on the UI thread, which also draws mPath,
		// adds to it and fills writeView.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				post(task);
			}
		}, 1000, 100);
	}
	
	public void destroyTimer(){
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		
		task = null;
	}
	
	public Paint getPaint() {
		return mPaint;
	}

	public void setHandTextView(WriteView HandTextView) {
		this.writeView = HandTextView;
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);//清除背景
		canvas.drawPath(mPath, mPaint);//画path
	}

	/**
	 * This task is never scheduled itself; the timer only posts it, so it runs on the UI thread as
	 * a Runnable.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			long type = System.currentTimeMillis() - time;
			if (ready && type > delayTime) {
				int fontSize = FontSize;
				
				RectF bounds = new RectF();
				Matrix matrix = new Matrix();
				mPath.computeBounds(bounds, true);

				Path finalPath = new Path();
				//去除单个的点
				if(bounds.width() < 3 && bounds.height() < 3)
				{
					HandWriteText word_tmp = 	new HandWriteText();;
					writeView.addText(word_tmp);
					
					mPath.reset();
					OverlayInputView.this.postInvalidate();
					ready = false;
					return;
				}
				
				//平移到原点
				matrix.postTranslate(-bounds.left, - bounds.top);
				// Mapping the longer side to fontSize keeps the aspect ratio: a 200x100 stroke
				// gives ratio 0.5 and postScale(0.3, 0.3), so 60x30; a 100x200 stroke gives ratio
				// 2 and also 0.3, 0.3, so 30x60.
				float scale = bounds.height()/bounds.width(); 
				// A stroke under 100 px on both sides, such as 50x40, goes into the 15 px box
				// instead.
				if(bounds.width() < 100 && bounds.height() < 100)
					fontSize = SignSize;
				if(scale <= 1)
					matrix.postScale(fontSize/bounds.width(), fontSize*scale/bounds.height());//缩放
				else
					matrix.postScale(fontSize/bounds.width()/scale, fontSize/bounds.height());//缩放
				
				mPath.transform(matrix, finalPath);
				finalPath.computeBounds(bounds, true);
				//平移
				Matrix matrix4center = new Matrix();
				// A wide glyph is moved down by half the height shortfall, so 60x30 moves down 15.
				// A tall glyph is moved right by a quarter of the width shortfall. Small marks
				// move a further 35 px down at scale 1.
				if(bounds.width() >= bounds.height())
				matrix4center.postTranslate(0,(bounds.width() - bounds.height())/2f + (fontSize == SignSize?(int)(getScale()*35) : 0));
				else
				matrix4center.postTranslate((bounds.height() - bounds.width())/4f, (fontSize == SignSize?(int)(getScale()*35) : 0));
				finalPath.transform(matrix4center);
				
				HandWriteText word = 	new HandWriteText(finalPath, mPaint.getColor());
				// Once WriteView reports its last row is full, the glyph is dropped but the pad is
				// still cleared.
				if (!writeView.islastItem) {
					writeView.addText(word);
				}
				mPath.reset();
				OverlayInputView.this.postInvalidate();
				ready = false;
			}
		}
		
	};

	//路径生成
	private void touch_start(float x, float y) 
	{
		// mPath is not reset here, so strokes started within 500 ms of the last release join the
		// same glyph.
		ready = false;
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
		pathPoints = new ArrayList<Float>();
		pathPoints.add(mX);
		pathPoints.add(mY);
	}

	//路径生成
	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) 
		{
			// The previous point serves as control and the midpoint as end, which smooths the line
			// between samples.
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
			pathPoints.add(mX);
			pathPoints.add(mY);
		}
	}

	//路径生成
	private void touch_up() {
		mPath.lineTo(mX, mY);
		pathPoints.add(mX);
		pathPoints.add(mY);
		ready = true;
		time = System.currentTimeMillis();
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each finger down notifies the bound handler with arg1 = 1.
			Message msg = new Message();
			msg.arg1 = 1;
			handler.sendMessage(msg);
			touch_start(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touch_up();
			invalidate();
			break;
		}
		// Returning true keeps the move and up events coming to this view.
		return true;
	}
	private float getScale(){
		return Freepp.getConfig().getFloat("key.handwrite.paint.scale", 1.0f); 
	}
}
