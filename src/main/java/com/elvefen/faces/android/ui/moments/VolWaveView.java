/*
 * Draws a symmetric audio level display: a row of bars mirrored above and below a thin gap at the
 * vertical centre. onMeasure derives all geometry and allocates the per-bar height array from the
 * measured size, then resets the view. The update methods therefore only work after the view has
 * been measured. In the reset state, onDraw draws just two horizontal lines. Recorder amplitudes
 * produce a random ripple around a log-scaled height, while byte buffers of real/imaginary pairs
 * produce one bar per pair's magnitude.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class VolWaveView extends View
{
    private final static String TAG                           = "VolWaveView";
    /**
     * The log-scaled recorder level is clamped to 3..50, and 50 maps to the full bar height.
     */
    private final static int    VOLUME_RECODER_AMPLITUDE_MIN  = 3;
    private final static int    VOLUME_RECODER_AMPLITUDE_MAX  = 50;
    /**
     * Byte-buffer magnitudes are scaled so that 128 maps to the full bar height.
     */
    private final static int    VOLUME_PLAY_AMPLITUDE_MAX     = 128;
    /**
     * Subtracted from the raw recorder amplitude before taking the logarithm.
     */
    private final static int    VOLUME_RECODER_AMPLITUDE_BASEVALUE = 200;
    /**
     * Bar width and gap are in pixels, so each bar advances 9px.
     */
    private final static int    VOLUME_WAVE_WIDTH             = 7;
    private final static int    VOLUME_WAVE_SPACE             = 2;
    
    /** middle reference point of long line*/
    private float               m_centerY;
    /**
     * Heights derived in onMeasure: the full bar height, half of it as a base height, and half of
     * the base as the random jitter range.
     */
    private float               m_volumeWaveMaxHeight;
    private float               m_volumeWaveBaseHeight;
    /** number of wave*/
    private int                 m_volumeWaveCounts;
    private float               m_volumeWaveBaseFloat;
    /**
     * Bar heights in pixels, one per bar, sized in onMeasure.
     */
    private int[]               m_volValues;
    /** view initial state*/
    private boolean             m_isresetView;
    /** thickness of the horizontal lines */
    private float               m_horline_height;
    /** distance of the horizontal lines from the middle */
    private float               m_horline_spce;
    /**
     * Horizontal inset, one fortieth of the width.
     */
    private float               padding;
    /** outline form view want to draw*/
    private int                 m_normalColor                  = 0xffE8E8E8;
    /** outline form view has shown */
    private int                 m_showColor                    = 0xff4cd964;
    private Paint               m_paint                        = new Paint();
    
    /**
     * @param context
     *            one argument Constructor
     */
    public VolWaveView(Context context)
    {
        super(context);
        
    }
    
    /**
     * @param context
     * @param attrs
     * 
     *            two argument Constructor
     */
    public VolWaveView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
    }
    
    /**
     * @param context
     * @param attrs
     * @param defStyle
     *            three argument Constructor
     */
    public VolWaveView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        drawVolWave(canvas);
    }
    
    private void drawVolWave(Canvas canvas)
    {
        
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setStrokeWidth(0);
        
        int volumeWaveLeft_left = (int) (padding);
        int volumeWaveLeft_right = (int) (getWidth() - padding);
        // m_centerY is the vertical centre, derived from the height in onMeasure.
        int volumeWaveLineTop = (int) (m_centerY - m_horline_spce);
        int volumeWaveLineBottom = (int) (m_centerY + m_horline_spce);
        
        // The reset branch insets the lines by padding a second time, so they span from 2×padding
        // to width−2×padding.
        if (m_isresetView)
        {
            m_paint.setColor(m_normalColor);
            // draw long line
            canvas.drawRect(new Rect((int) (volumeWaveLeft_left + padding), (int) (volumeWaveLineTop - m_horline_height), (int) (volumeWaveLeft_right
                    - padding), (int) (volumeWaveLineTop)), m_paint);
            canvas.drawRect(new Rect((int) (volumeWaveLeft_left + padding), (int) (volumeWaveLineBottom), (int) (volumeWaveLeft_right - padding), (int) (volumeWaveLineBottom
                    + m_horline_height)), m_paint);
            return;
            
        }
        
        int cur_left = volumeWaveLeft_left;
        int cur_right = volumeWaveLeft_left + VOLUME_WAVE_WIDTH;
        m_paint.setColor(m_showColor);
        // Left-half bars are capped using their left edge and right-half bars using their right
        // edge. With width 400 and padding 10, the cap is sqrt((x−10)(390−x)): 0 at x=10 and 190
        // at x=200, so bars taper toward both ends.
        for (int i = 0; i < m_volValues.length; i++)
        {
            int cur_height = m_volValues[i];
            int max_height = 0;
            // get curHeight max value
            if (i < m_volValues.length / 2)
            {
                max_height = (int) Math.sqrt((cur_left - padding) * (getWidth() - cur_left - padding));
            }
            else
            {
                max_height = (int) Math.sqrt((cur_right
                        - padding) * (getWidth() - cur_right - padding));
            }
            
            if (cur_height > max_height)
            {
                cur_height = max_height;
            }
            // The upper bar grows upward from the gap's top edge, and the lower bar grows downward
            // from its bottom edge.
            canvas.drawRect(new Rect(cur_left, (int) (volumeWaveLineTop - cur_height), cur_right, volumeWaveLineTop), m_paint);
            canvas.drawRect(new Rect(cur_left, volumeWaveLineBottom, cur_right, cur_height + volumeWaveLineBottom), m_paint);
            
            cur_left = cur_right + VOLUME_WAVE_SPACE;
            cur_right = cur_left + VOLUME_WAVE_WIDTH;
        }
        
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int sizeWidth_origin = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight_origin = MeasureSpec.getSize(heightMeasureSpec);
        // initialization properties of rectangle
        padding = sizeWidth_origin / 40f;
        // For a 400×200 view: padding 10, (400−20)/9 gives 42 bars, max height 50, base 25, jitter
        // 12.5, gap half-height 4, line thickness 3 and centre 100.
        m_volumeWaveCounts = (int) ((sizeWidth_origin - padding * 2) / (VOLUME_WAVE_WIDTH + VOLUME_WAVE_SPACE));
        m_volumeWaveMaxHeight = sizeHeight_origin / 4f;
        m_volumeWaveBaseHeight = m_volumeWaveMaxHeight / 2f;
        m_volumeWaveBaseFloat = m_volumeWaveBaseHeight / 2f;
        m_horline_spce = sizeHeight_origin / 50f;
        m_horline_height = m_horline_spce * 3 / 4f;
        m_volValues = new int[m_volumeWaveCounts];
        m_centerY = sizeHeight_origin / 2f;
        
        resetView();
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    /**
     * reset to initial state of view
     */
    public void resetView()
    {
        for (int i = 0; i < m_volumeWaveCounts; i++)
        {
            m_volValues[i] = 0;
        }
        // While this flag is set, onDraw draws only the two lines and ignores the bar values.
        m_isresetView = true;
        invalidate();
    }
    
    /**
     * update the wave values from the recorded volume
     * 
     * @param mGetVoice
     */
    public void updataVolValues(int mGetVoice)
    {
        // Clearing the flag makes the next draw render bars.
        m_isresetView = false;
        updataVulues(mGetVoice);
        invalidate();
    }
    
    /**
     * update the wave values from the given byte buffer
     * 
     * @param buffer
     */
    public void updataVolValues(byte[] buffer)
    {
        // A null buffer leaves the current display untouched.
        if (buffer == null)
        {
            return;
        }
        
        m_isresetView = false;
        updataVulues(buffer);
        invalidate();
    }
    
    private void updataVulues(int mGetVoice)
    {
        // Log scale of the amplitude above the base. For example, 1200 gives log10(1000)×10 = 30.
        // Amplitudes at or below 200 give a non-finite logarithm whose int cast is clamped up to
        // 3.
        int volLogCur = (int) (Math.log10(mGetVoice - VOLUME_RECODER_AMPLITUDE_BASEVALUE) * 10);
        if (volLogCur > VOLUME_RECODER_AMPLITUDE_MAX)
        {
            volLogCur = VOLUME_RECODER_AMPLITUDE_MAX;
        }
        if (volLogCur < VOLUME_RECODER_AMPLITUDE_MIN)
        {
            volLogCur = VOLUME_RECODER_AMPLITUDE_MIN;
        }
        // calculate the height of every wave
        int recordHeight = 0;
        if (Build.VERSION.SDK_INT > 8)
        {
            // The level scales linearly to pixels; 30 with a max height of 50 gives 30px. The
            // jitter range becomes half of that and keeps this value for later calls.
            recordHeight = (int) (volLogCur * m_volumeWaveMaxHeight / VOLUME_RECODER_AMPLITUDE_MAX);
            m_volumeWaveBaseFloat = (recordHeight / 2);
        }
        else
        {
            recordHeight = (int) m_volumeWaveBaseHeight;
        }
        
        // Fills from the middle outward. Index i and its mirror count−1−i each get the base height
        // plus independent jitter in ±range/2, plus 1.
        for (int i = m_volumeWaveCounts / 2; i >= 0; i--)
        {
            m_volValues[i] = (int) (recordHeight + (Math.random() - 0.5) * m_volumeWaveBaseFloat) + 1;
            m_volValues[m_volumeWaveCounts - i - 1] = (int) (recordHeight + (Math.random() - 0.5) * m_volumeWaveBaseFloat) + 1;
        }
    }
    
    private void updataVulues(byte[] buffer)
    {
        if (Build.VERSION.SDK_INT > 8)
        {
            int recordHeight = 0;
            // Bar 0 uses the magnitude of buffer[0] unscaled. Bar i then reads buffer[2i] and
            // buffer[2i+1], so the buffer needs at least 2×count bytes.
            m_volValues[0] = (byte) Math.abs(buffer[0]);
            int j = 2;
            for (int i = 1; i < m_volumeWaveCounts; i++)
            {
                // The magnitude is truncated to an int; the clamp below raises values under 1px
                // to 1.
                m_volValues[i] = (int) Math.hypot(buffer[j], buffer[j + 1]); // sqrt(REAL^2 + IMG^2)
                recordHeight = m_volValues[i];
                // For example, hypot(3,4) = 5 scales to 5×50/128 ≈ 1.95 and truncates to 1.
                recordHeight = (int) (recordHeight * m_volumeWaveMaxHeight / VOLUME_PLAY_AMPLITUDE_MAX);
                recordHeight = recordHeight < 1 ? 1 : recordHeight;
                m_volValues[i] = recordHeight;
                j = j + 2;
            }
        }
        else
        {
            for (int i = 0; i < m_volumeWaveCounts; i++)
            {
                m_volValues[i] = (int) (m_volumeWaveBaseHeight + (Math.random() - 0.5) * m_volumeWaveBaseFloat);
            }
        }
        
    }
    
}
