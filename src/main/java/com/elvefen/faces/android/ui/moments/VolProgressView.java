package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elvefen.faces.android.utility.Print;

/**
 * Circular progress ring: a set of grey and white guide circles, with a green arc swept clockwise
 * from 12 o'clock in proportion to cur/max.
 */
public class VolProgressView extends View
{
    private static final String TAG = "VolProgressView";
    
    private boolean             m_isresetView;
    /** current value of progress*/
    private long                m_curPosition;
    /** max value of progress*/
    private int         m_maxPosition;
    /** outline form view want to draw*/
    private int                 m_normalColor = 0xffe8e8e8;
    /** outline form view has shown */
    private int                 m_showColor   = 0xff4cd964;
    /** outline of progress*/
    private float               m_progressOutlineWidth;
    /** the radius of progress  */
    private float               m_progressRadius;
    /** the x of center*/
    private int         m_centerX;
    /** the y of center*/
    private int         m_centerY;
    private Paint               m_paint       = new Paint();
    
    /**
     * @param context
     *            one argument Constructor
     */
    public VolProgressView(Context context)
    {
        super(context);
    }
    
    /**
     * @param context
     * @param attrs
     * 
     *            two argument Constructor
     */
    public VolProgressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    /**
     * @param context
     * @param attrs
     * @param defStyle
     *            three argument Constructor
     */
    public VolProgressView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        drawCircleDefault(canvas);
        drawCirclePassed(canvas);
        
    }
    
    /**
     * one method of drawing the default circle
     * 
     * @param canvas
     */
    private void drawCircleDefault(Canvas canvas)
    {
        m_paint.setAntiAlias(true);
        m_paint.setStyle(Paint.Style.STROKE);
        // draw circle according to given color
        m_paint.setColor(m_normalColor);
        // set stroke width
        m_paint.setStrokeWidth(m_progressOutlineWidth * 3);
        // Outer band, three outline widths thick, centred three widths outside the progress
        // radius.
        canvas.drawCircle(m_centerX, m_centerY, m_progressRadius + m_progressOutlineWidth * 3, m_paint);
        m_paint.setColor(Color.WHITE);
        // set stroke width
        m_paint.setStrokeWidth(m_progressOutlineWidth);
        canvas.drawCircle(m_centerX, m_centerY, m_progressRadius + m_progressOutlineWidth * 2, m_paint);
        // draw circle according to given color
        m_paint.setColor(m_normalColor);
        // set stroke width
        m_paint.setStrokeWidth(m_progressOutlineWidth);
        canvas.drawCircle(m_centerX, m_centerY, m_progressRadius + m_progressOutlineWidth, m_paint);
        
    }
    
    /**
     * one method of drawing the specify progress circle
     * 
     * @param canvas
     */
    private void drawCirclePassed(Canvas canvas)
    {
        // stroke width
        m_paint.setStrokeWidth(m_progressOutlineWidth);
        // line color
        m_paint.setColor(m_showColor);
        
        // draw arc to get out the form of circle
        RectF oval = new RectF(m_centerX - m_progressRadius - m_progressOutlineWidth, m_centerY - m_progressRadius - m_progressOutlineWidth, m_centerX + m_progressRadius + m_progressOutlineWidth, m_centerY + m_progressRadius + m_progressOutlineWidth);
        
        // setting paint style
        m_paint.setStyle(Paint.Style.STROKE);
        // A max of 0 draws no arc, so there is no division by zero; resetView sets max to 0, which
        // hides the arc until setMaxPostion is called.
        if (m_maxPosition != 0)
            {
            // draw arc to get out the form of circle
            canvas.drawArc(oval, -90, m_curPosition * 360.0f / m_maxPosition, false, m_paint);
            
            }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Print.i(TAG, "onMeasure");
        int sizeHeight_origin = MeasureSpec.getSize(heightMeasureSpec);
        int sizeWidth_origin = MeasureSpec.getSize(widthMeasureSpec);
        // The radius comes from the smaller half-dimension so the ring fits the view; stroke is 1
        // in both branches.
        float centerHeight = sizeHeight_origin / 2.0f;
        float centerWidth = sizeWidth_origin / 2.0f;
        int stroke;
        if (centerHeight < centerWidth)
        {
            stroke = 1;
            m_progressRadius = centerHeight;
        }
        else
        {
            stroke = 1;
            m_progressRadius = centerWidth;
        }
        
        // Outline width is 1/20 of the half-size, and the radius is pulled in by five outline
        // widths. Example: a 200px square gives a half-size of 100, an outline of 5 and a radius
        // of 75, so the outer band stays inside the bounds.
        m_progressOutlineWidth = m_progressRadius / 20;
        m_progressRadius = m_progressRadius - m_progressOutlineWidth * stroke * 5;
        // The centre is in local coordinates, matching the canvas the view is drawn on.
        m_centerX = (int) centerWidth;
        m_centerY = (int) centerHeight;
        // Every measure pass clears the progress, so values set before a re-layout are lost.
        resetView();
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    /**
     * reset to initial state of view
     */
    public void resetView()
    {
        m_curPosition = 0;
        m_maxPosition = 0;
        m_isresetView = true;
        invalidate();
    }
    
    public int getMaxPositon()
    {
        return m_maxPosition;
    }
    
    /**
     * Does not invalidate; the new max shows only on the next draw.
     */
    public void setMaxPostion(int maxpostion)
    {
        m_maxPosition = maxpostion;
        
    }
    
    public long getCurPosition()
    {
        return m_curPosition;
    }
    
    public void setCurPosition(long curpostion)
    {
        
        m_curPosition = curpostion;
        invalidate();
        
    }
    
}
