/*
 * Implements a finger-drawing board. Strokes are drawn into an off-screen RGB_565 bitmap the size
 * of the view, optionally over a centred background picture, and onDraw copies that bitmap plus
 * the stroke in progress to the screen. Each touch-down starts a new path with a copy of the
 * current paint; touch-up bakes it into the bitmap and saves it. Undo and size changes rebuild the
 * bitmap by redrawing the background and replaying the saved strokes. State changes are sent as
 * integer codes in Message.arg1 to the handler from bindUiHandler, which must be bound before any
 * touch, clear, undo or background call.
 */
package com.elvefen.faces.android.ui.mms.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GraffitiDrawView extends View {
	public static final int DEFAULT_BACKGROUND_COLOR = 0xffffffff;
	private String TAG =this.getClass().getSimpleName();
	/**
	 * 当前屏幕显示的宽度
	 */
	private int screen_width=0;
	/**
	 * 当前屏幕显示的高度
	 */
	private int screen_height=0;
	/**
	 * 从Activity传过来的背景图片地址
	 */
	private String picPathFromActivity;
	/**
	 * 整个画板
	 */
	private Bitmap mBitmap;
	/**
	 * 保存
	 */
	private List<GraffitiDrawPath> savePath;
	/**
	 * 画布
	 */
	private Canvas mCanvas;
	/**
	 * 记录Path路径的对象
	 */
	private Path mPath = new Path();
	
	private Paint mPaint;
	
	/**
	 * The stroke drawn since the last touch-down, added to savePath on touch-up.
	 */
	private GraffitiDrawPath dp;
	
	/**
	 * The last touch point, used as the control point of the next curve segment.
	 */
	private float mX, mY;
	
	/**
	 * A value of zero makes the move test always pass, so every move event adds a segment.
	 */
	private static final float TOUCH_TOLERANCE = 0f;
	/**
	 * 接收涂鸦状态消息的UI Handler
	 */
	Handler handler;
	
	/**
	 * The background picture scaled to the view. It is kept so undo can redraw it under the
	 * strokes.
	 */
	private Bitmap mBackgroundPic;
	
	public boolean isExecute=false;
	
	public GraffitiDrawView(Context c, AttributeSet attrs) {
		super(c, attrs);
		initPaint();
		ImageUtil.safeReleaseBitmap(mBackgroundPic);
		mBackgroundPic=null;
		isExecute=false;
	}
	
	private void initPaint(){
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		savePath = new ArrayList<GraffitiDrawPath>();
	}
	
	public Bitmap getBitmap(){
		return mBitmap;
	}
	
	/**
	 * Drops the background and all strokes, whitens the bitmap and reports code 2.
	 */
	public void clear() {
		ImageUtil.safeReleaseBitmap(mBackgroundPic);
		mBackgroundPic=null;
		savePath.clear();
		mBitmap.eraseColor(DEFAULT_BACKGROUND_COLOR);
		sendHandlerMessage(2);
		invalidate();
	}
	
	/**
	 * Runs once; the finally block retries if the first try threw and the size is above zero, so
	 * an error there will propagate.
	 */
	private void initCanvas(){
		if(mCanvas != null){
			Print.i(TAG, "initCanvas was called.");
			return;
		}
		try {
			setCanvas();
		} catch (Exception e) {
			Print.e(TAG, "init canvas",e);
		}finally{
			if(mCanvas==null && screen_width > 0 && screen_height > 0){
				setCanvas();
			}
		}
	}
	
	/**
	 * Needs a positive width and height from onSizeChanged, because Bitmap.createBitmap throws on
	 * zero.
	 */
	private void setCanvas() {
		// 创建一个与该View相同大小的缓存区
		mBitmap = Bitmap.createBitmap(screen_width, screen_height, Bitmap.Config.RGB_565);
		mBitmap.eraseColor(DEFAULT_BACKGROUND_COLOR);
		// 创建一个画布
		mCanvas = new Canvas(mBitmap);
		mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
	}

	public void setBackGroud(String picPath) {
		if (TextUtils.isEmpty(picPath)) {
			Print.d(TAG, "picPath is null");
			return ;
		}
		File headFile = new File(picPath);
		if (!headFile.exists()) {
			Print.d(TAG, picPath + " not exists.");
			return ;
		}
		picPathFromActivity = picPath;
		// The scale factor depends on the current view size. Before the first onSizeChanged, the
		// path should be stored with setPicPathFromActivity, and onSizeChanged then loads it.
		setOrInitBg(ImageUtil.resizeBitmap(picPath, ImageUtil.get2DResizeFactor(picPath, screen_width, screen_height)));
	}
	
	private void setOrInitBg(Bitmap pic) {
		if (pic == null) {
			Print.w(TAG, "setOrInitBg pic is null!!!!");
			return;
		}
		ImageUtil.safeReleaseBitmap(mBackgroundPic);
		mBackgroundPic = pic;
		mBitmap.eraseColor(DEFAULT_BACKGROUND_COLOR);
		// 在画布上(mCanvas)画上背景(bmp)
		mCanvas.drawBitmap(pic, (screen_width - pic.getWidth()) > 0 ? (screen_width - pic.getWidth())/2 : 0, (screen_height - pic.getHeight()) > 0 ? (screen_height - pic.getHeight())/2 : 0, null);
		// 绘制前面所有的
		if (!savePath.isEmpty()) {
			// Strokes are replayed after the background so they stay on top. Code 5 is sent only
			// when strokes were replayed; code 4 is always sent.
			for (GraffitiDrawPath data : savePath) {
				mCanvas.drawPath(data.path, data.paint);
			}
			sendHandlerMessage(5);
		}
		mCanvas.save();
		mCanvas.restore();
		sendHandlerMessage(4);
		invalidate();
	}
	
	public  void setPaintWidth(int width) {
		mPaint.setStrokeWidth(width);
	}

	public void setPaintColor(int color) {
		mPaint.setColor(color);
	}
	
	/**
	 * 删除上一步操作
	 */
	public void delete() {
		// Undo rebuilds the whole bitmap: whiten it, redraw the background, drop the last stroke
		// and replay the rest.
		if(!mBitmap.isRecycled()){
			mBitmap.eraseColor(DEFAULT_BACKGROUND_COLOR);
		}
		if (mBackgroundPic != null && !mBackgroundPic.isRecycled()) {
			mCanvas.drawBitmap(mBackgroundPic, (screen_width - mBackgroundPic.getWidth()) > 0 ? (screen_width - mBackgroundPic.getWidth())/2 : 0, (screen_height - mBackgroundPic.getHeight()) > 0 ? (screen_height - mBackgroundPic.getHeight())/2 : 0, null);
		}
		if (!savePath.isEmpty()) {
			savePath.remove(savePath.size()-1);
			for (GraffitiDrawPath data : savePath) {
				mCanvas.drawPath(data.path, data.paint);
			}
		}
		// Code 2 means an empty board and code 3 means only a background is left. Nothing is sent
		// while strokes remain.
		if(savePath.isEmpty() && (mBackgroundPic == null)){
			sendHandlerMessage(2);
		}else if(savePath.isEmpty()){
			sendHandlerMessage(3);
		}
		invalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Print.w(TAG, "onSizeChanged");
		screen_width = w;
		screen_height = h;
		// The buffer is rebuilt at the new size and the saved strokes are replayed into it.
		mCanvas = null;
		initCanvas();
		for (GraffitiDrawPath data : savePath) {
			mCanvas.drawPath(data.path, data.paint);
		}
		// The background is reloaded at the new size. setOrInitBg erases the bitmap and replays
		// the strokes again on top of it.
		if(picPathFromActivity != null){
			setBackGroud(picPathFromActivity);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(mBitmap == null){
			initCanvas();
		}
		// Saved strokes are already in the bitmap, so only the live path is drawn separately on
		// top.
		if(mBitmap != null && !mBitmap.isRecycled()){
			canvas.drawBitmap(mBitmap, 0, 0, mPaint);
		}
		if(mPath != null){
			canvas.drawPath(mPath, mPaint);
		}
	}

	private void touch_start(float x, float y) {
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
		// The first segment ends half a pixel past the touch point, for example (100,200) to
		// (100.5,200.5), so a tap with no move still leaves a non-empty stroke.
		mPath.quadTo(mX, mY, (x + mX + 1) / 2, (y + mY + 1) / 2);
	}
	
	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Each segment curves through the previous point and ends at the midpoint between it
			// and the new point. Moving from (0,0) to (10,4) ends the segment at (5,2), which
			// smooths the line.
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
	}
	
	private void touch_up() {
		// This line closes the gap from the last midpoint to the last touch point.
		mPath.lineTo(mX, mY);
		// 根据Path路径设置的轨迹，在画布中绘制画布面积
		if (mCanvas == null) {
			return;
		}
		mCanvas.drawPath(mPath, mPaint);
		savePath.add(dp);
		// Clearing mPath stops onDraw from drawing the finished stroke a second time; dp still
		// holds it.
		mPath = null;// 重新置空
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dp = new GraffitiDrawPath();
			mPath = new Path();
			dp.path = mPath;
			// Each stroke gets its own copy of the paint, so later colour or width changes leave
			// saved strokes unchanged.
			Paint p = new Paint(mPaint);
			dp.paint = p;
			touch_start(x, y);
			// Every touch-down reports code 1 and then code 6.
			sendHandlerMessage(1);
			sendHandlerMessage(6);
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
		return true;
	}
	public void setPicPathFromActivity(String path){
		picPathFromActivity = path;
	}
	
	public void releaseMemory(){
		ImageUtil.safeReleaseBitmap(mBackgroundPic);
		ImageUtil.safeReleaseBitmap(mBitmap);
		if(mPath != null){
			mPath.reset();
		}
		if(savePath != null){
			savePath.clear();
		}
	}
	
	public Paint getPaint(){
		return mPaint;
	}

	public void bindUiHandler(Handler handler) {
		this.handler = handler;
	}
	public void sendHandlerMessage(int arg){
		Message message = new Message();
		message.arg1 = arg;
		handler.sendMessage(message);
	}
}
