/*
 * Lets the user reorder thumbnails by long-pressing one and dragging a floating copy of it across
 * the grid. A down event in onInterceptTouchEvent records the touch point and installs the
 * long-click listener; the listener snapshots the pressed cell as a bitmap, hides the cell and
 * shows the bitmap in a WindowManager overlay. While that overlay exists, onTouchEvent moves it
 * with the finger and calls OnMove, which slides the cells between the dragged slot and the slot
 * under the finger with translate animations. When the animation for the drop slot ends, the
 * adapter reorders its items and the shared position fields move to the new slot. Up or cancel
 * removes the overlay and lets the adapter show the dropped item again.
 */
package com.elvefen.faces.android.ui.gallery.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.elvefen.faces.android.ui.gallery.adapter.GalleryThumbnailsDragAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class GalleryThumbnailsDragGridView extends GridView {

    /**
     * Use item must implement the interface
     */
    interface OptimizeGridAdapter<T>
    {
        // Get the items
        List<T> getItems();

        // Set the items
        void setItems(List<T> objects);

        // Whether the object is a blank item
        boolean isNullItem(T object);

        // Return an empty object
        T getNullItem();
    }

    /**
     * Identity string of the animation started for the drop slot; only the animation whose
     * toString matches it triggers the adapter reorder in onAnimationEnd.
     */
    private String m_lastAnimationID;
    /**
     * Row width used by the row arithmetic in OnMove; it is not read from getNumColumns.
     */
    private int m_columns = 4;
    /**
     * True from the start of a shift animation until the drop slot's animation ends; OnMove is
     * skipped while it is set, so one shift finishes before the next begins.
     */
    private boolean m_isMoving = false;
    /** Item width */
    private int m_itemWidth;
    /** Item height */
    private int m_itemHeight;
    /** Position where the drag started */
    private int m_startPosition;
    /** Position the dragged item is dropped on */
    private int m_dropPosition;
    /** Last Press Item that position */
    private int m_dragPosition;

    
    /**
     * Filled in by the long-click listener and compared by OnMove to tell whether the finger is
     * over the last cell.
     */
    private int adapter_count;  // item count of the adapter
    private Boolean add_status = false; // true if the last item is the add button
    /**
     * Scale of the floating image relative to the captured cell bitmap.
     */
    private double m_dragScale = 1.2;

    /**
     * Touch point of the last down event in this view's coordinates; m_windowX and m_windowY feed
     * the grab offset computed on long press.
     */
    public int m_downX, m_downY, m_windowX, m_windowY;
    /**
     * Offset of the finger inside the pressed cell, subtracted from raw screen coordinates so the
     * overlay keeps the point where it was grabbed.
     */
    private int m_win_view_x, m_win_view_y;
    /**
     * Position of the neighbour cell being animated in the current OnMove loop pass.
     */
    private int m_holdPosition;
    
    //spacing of items in grid
    private int m_horizontalSpacing = 15;
    /**
     * Kept as given: init converts only the horizontal spacing from dip to pixels.
     */
    private int m_verticalSpacing = 15;
    
    /** vibrator */
    private Vibrator m_vibrator;

    /**
     * The overlay's window state is created by startDrag and cleared by stopDrag; a non-null
     * m_dragImageView means a drag is in progress and gates drag handling in onTouchEvent.
     */
    private WindowManager.LayoutParams m_windowParams = null;
    private WindowManager m_windowManager = null;
    private View m_dragImageView = null;

    public GalleryThumbnailsDragGridView(Context context) {
        super(context);
        init(context);
    }

    public GalleryThumbnailsDragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GalleryThumbnailsDragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Called by every constructor; gets the vibrator used for long-press feedback and converts the
     * horizontal spacing to pixels.
     */
    public void init(Context context) {
        //vibrator init
        m_vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        //using spacing in dip
        m_horizontalSpacing = dip2px(context, m_horizontalSpacing);
    }
    /**
     * px=dp*scale+0.5
     *
     * @param context
     * @param dipValue
     * @return
     */
    private int dip2px(Context context, float dipValue) {
        // Rounds to the nearest pixel: at density 2.0, 15 dip gives 15 * 2 + 0.5 = 30.5, truncated
        // to 30; at 1.5 it gives 23.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Each down event records its point and reinstalls the long-click listener, so a long
        // press that follows uses this event's raw coordinates to place the overlay.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            m_downX = (int) ev.getX();
            m_downY = (int) ev.getY();
            m_windowX = (int) ev.getX();
            m_windowY = (int) ev.getY();

            setOnItemClickListener(ev);
        }

        // Interception itself is left to GridView.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Drag handling runs only while the overlay exists; otherwise events reach GridView
        // unchanged.
        if (m_dragImageView != null && m_dragPosition != AdapterView.INVALID_POSITION) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();

            switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				 m_downX = (int) ev.getX();
				 m_windowX = (int) ev.getX();
				 m_downY = (int) ev.getY();
				 m_windowY = (int) ev.getY();
	             break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
	            // The overlay is removed before onDrop recomputes the drop slot, and parent
	            // interception, blocked when the drag began, is allowed again.
	            stopDrag();
	            onDrop(x, y);
	            requestDisallowInterceptTouchEvent(false);
	            break;
			case MotionEvent.ACTION_MOVE:                                                  
	            // The overlay follows every move; the cells are shifted only when no shift
	            // animation is running.
	            onDrag(x, y, (int) ev.getRawX(), (int) ev.getRawY());
	            if (!m_isMoving) {
	                OnMove(x, y);
	            }
	            pointToPosition(x, y);
	            break;
	        default:
	        	break;
	        }
        }

        return super.onTouchEvent(ev);
    }

    /**
     * Places the overlay at the raw finger point minus the grab offset: raw (500, 800) with offset
     * (40, 30) puts the window at (460, 770).
     */
    private void onDrag(int x, int y, int rawX, int rawY) {
        if (m_dragImageView != null) {
        	m_windowParams.alpha = 0.6f;  
            m_windowParams.x = rawX - m_win_view_x;
            m_windowParams.y = rawY - m_win_view_y;

            m_windowManager.updateViewLayout(m_dragImageView, m_windowParams);
        }
    }

    /**
     * If your finger lift, stop target
     *
     * @param x
     * @param y
     */
    private void onDrop(int x, int y) {
    	// pointToPosition gives AdapterView.INVALID_POSITION when the finger is not over a cell;
    	// that value is stored as is.
    	m_dropPosition = pointToPosition(x, y);

        // Requires the adapter to be a GalleryThumbnailsDragAdapter, otherwise the cast throws
        // ClassCastException.
        GalleryThumbnailsDragAdapter adapter = (GalleryThumbnailsDragAdapter) getAdapter();
        // The item hidden by hideDropItem is shown again, and the refresh redraws the grid.
        adapter.setShowDropItem(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Despite its name, this installs a long-click listener; the listener keeps the down event ev
     * to read its raw coordinates when the drag starts.
     */
    public void setOnItemClickListener(MotionEvent ev) {
        this.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
            	GalleryThumbnailsDragAdapter adapter = (GalleryThumbnailsDragAdapter) getAdapter();
            	adapter_count = adapter.getCount();
				// Requires the adapter's last item to be a String; it is compared with the literal
				// IMG_ADD_BTN to decide add_status.
				String s = (String) adapter.getItem(adapter_count -1);			
				
				//judge icon
				if(s == "IMG_ADD_BTN")
				{
					add_status = true;
				}
				else
				{
					add_status = false;
				}
				
				//icon can not be moved
                if(s == "IMG_ADD_BTN")
                {
                	// A long press on the add button itself returns false, so no drag starts and
                	// the press is not consumed.
                	if(position == adapter_count -1)
                	{
                		return false;
                	}
                }
   
                // Start and drag positions both begin at the pressed slot; OnMove measures every
                // shift from m_startPosition.
                m_startPosition = position;
                m_dragPosition = position;

                //get target items
                ViewGroup viewGroup = (ViewGroup) getChildAt(m_dragPosition - getFirstVisiblePosition());

                // The cell size feeds the spacing ratio that OnMove uses for animation distances.
                m_itemHeight = viewGroup.getHeight();
                m_itemWidth = viewGroup.getWidth();

                if (m_dragPosition == AdapterView.INVALID_POSITION) {
                    return false;
                }

                // The grab offset is the down point minus the cell's top-left corner in grid
                // coordinates; a down point of (130, 90) in a cell at left 100, top 60 gives (30,
                // 30).
                m_win_view_x = m_windowX - viewGroup.getLeft();
                m_win_view_y = m_windowY - viewGroup.getTop();

                // Destroying the cache before enabling it makes the bitmap show the cell's current
                // content; createBitmap copies the cache into a separate bitmap.
                viewGroup.destroyDrawingCache();
                viewGroup.setDrawingCacheEnabled(true);
                //get bitmap
                Bitmap bm = Bitmap.createBitmap(viewGroup.getDrawingCache());

                // Vibrates for 50 ms to signal that the drag has started.
                m_vibrator.vibrate(50);

                //set move item
                startDrag(bm, (int) ev.getRawX(), (int) ev.getRawY());

                // The adapter is told to hide the drop item and the original cell goes invisible,
                // so only the floating copy is visible.
                hideDropItem();

                viewGroup.setVisibility(View.INVISIBLE);
                
				m_isMoving = false;
                // Keeps parent views from intercepting the following move events; returning true
                // consumes the long press, so no click follows.
                requestDisallowInterceptTouchEvent(true);
                return true;
            }
        });
    }

    public void startDrag(Bitmap bm, int x, int y) {
        // Any earlier overlay is removed first, so at most one floating image exists.
        stopDrag();

        m_windowParams = new WindowManager.LayoutParams();
        // With TOP | START gravity, x and y are offsets from the top-left of the screen, matching
        // the raw coordinates used in onDrag.
        m_windowParams.gravity = Gravity.TOP | Gravity.START;
        m_windowParams.x = x - m_win_view_x;
        m_windowParams.y = y - m_win_view_y;

        // A 200 by 200 bitmap gives a 240 by 240 window at the 1.2 scale.
        m_windowParams.width = (int) (m_dragScale * bm.getWidth()); // the dragged image is scaled up
        m_windowParams.height = (int) (m_dragScale * bm.getHeight());

        // Not touchable, so touches fall through to the grid, which keeps getting the move events;
        // FLAG_LAYOUT_IN_SCREEN places the window in full-screen coordinates.
        m_windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        // A translucent format lets the 0.6 alpha set in onDrag show through.
        m_windowParams.format = PixelFormat.TRANSLUCENT;
        // Zero window animations make the overlay appear and disappear at once.
        m_windowParams.windowAnimations = 0;

        ImageView iv = new ImageView(getContext());
        iv.setImageBitmap(bm);
        m_windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        m_windowManager.addView(iv, m_windowParams);
        m_dragImageView = iv;
    }
    /**
     * Does nothing when no overlay is shown, so it can be called in any state.
     */
    private void stopDrag() {
        if (m_dragImageView != null) {
            m_windowManager.removeView(m_dragImageView);
            m_dragImageView = null;
        }

    }
	
	
    /**
     * The AT_MOST height of Integer.MAX_VALUE >> 2 fits in a measure spec and lets the grid
     * measure the height of all its rows rather than the parent's height.
     */
    @SuppressLint("DrawAllocation")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Custom Height Measure Spec
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));

        // Get the GridView column number
        int columns = -1;
        // API 11 and later expose the column count; older releases read GridView's private
        // mNumColumns field by reflection, and any failure leaves -1, which skips the padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            columns = this.getNumColumns();
        } else {
            // Reflection to the GridView on the number of columns
            try {
                Field column = GridView.class.getDeclaredField("mNumColumns");
                column.setAccessible(true);
                columns = column.getInt(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                columns = -1;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                columns = -1;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                columns = -1;
            }
        }

        if (columns != -1) {
            // To determine whether the correct type is set
            Adapter adapter = this.getAdapter();
            // Only adapters that implement this class's nested OptimizeGridAdapter get padded;
            // other adapters return here.
            if (!(adapter instanceof GalleryThumbnailsDragGridView.OptimizeGridAdapter<?>)) {
                return;
            }
            
            
            // If the last row is not full, fill it up with null items
            int addCount = adapter.getCount() % columns;
            // With 10 items and 4 columns, 10 % 4 = 2, so 4 - 2 = 2 null items are appended,
            // giving 12 items and a full last row.
            if (addCount != 0) {
                addCount = columns - addCount;
                GalleryThumbnailsDragGridView.OptimizeGridAdapter<?> hackAdapter = (GalleryThumbnailsDragGridView.OptimizeGridAdapter<?>) adapter;
                List objectList = new ArrayList();
                objectList.addAll(hackAdapter.getItems());
                for (int i = 0; i < addCount; i++) {
                    objectList.add(hackAdapter.getNullItem());
                }
                ((GalleryThumbnailsDragGridView.OptimizeGridAdapter) hackAdapter).setItems(objectList);
            }

        }

    }    
    /**
     * drop target, sets the visiblity of items
     */
    private void hideDropItem() {
        // Only the adapter flag changes here; the grid is not redrawn until the adapter is
        // refreshed.
        final GalleryThumbnailsDragAdapter adapter = (GalleryThumbnailsDragAdapter) getAdapter();
        adapter.setShowDropItem(false);
    }
	
	
    /***
     * item move,return the animation target
     *
     * @param varX
     * @param varY
     * @return
     */
    public  Animation getMoveAnimation(float varX, float varY) {  
        // The target values are fractions of the view's own size, so -1.1 moves the view left by
        // 1.1 widths; fill-after keeps it at the end point once the 300 ms animation ends.
        TranslateAnimation translateAnimation1 = new TranslateAnimation(  
        			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, varX,  
        			Animation.RELATIVE_TO_SELF, 0.0f,  Animation.RELATIVE_TO_SELF, varY); // from~to
        translateAnimation1.setFillAfter(true);
        translateAnimation1.setDuration(300);
        return translateAnimation1;  
    }
	
    public void OnMove(int x, int y) {
		int _dPosition = pointToPosition(x, y);
		// Nothing moves when the finger is off the cells, over the dragged slot, or over the add
		// button in the last slot.
		if (_dPosition == AdapterView.INVALID_POSITION
				|| _dPosition == m_dragPosition ||(_dPosition == adapter_count - 1 && add_status == true )) 
		{
			System.out.println("OnMove Break : dPosition=" + _dPosition);
			return;
		}
		
		m_dropPosition = _dPosition;                
                
        if (m_dragPosition != m_startPosition) {
            // The shift is always measured from the slot the dragged item holds in the adapter,
            // which onAnimationEnd updates after each reorder.
            m_dragPosition = m_startPosition;
        }

        int tempInterval;
        if (m_dragPosition == m_startPosition || m_dragPosition != m_dropPosition) {
        	// After the reset above this branch runs, giving the signed number of slots between
        	// the dragged item and the target; a positive value means moving toward higher
        	// positions.
        	tempInterval = m_dropPosition - m_dragPosition;
        } else {
        	tempInterval = 0;
        }

        if (tempInterval == 0) 
        {
            return;
        }
        
        int absInterval = Math.abs(tempInterval);

        if (_dPosition == m_dragPosition) 
        {
            return;
        }

        //set item visiblity to invisiblity
        ViewGroup moveView = (ViewGroup) getChildAt(m_dragPosition);
        moveView.setVisibility(View.INVISIBLE);
        
        // One slot step as a multiple of the item's size: 30 px spacing with a 200 px item width
        // gives 30 / 200 + 1 = 1.15 widths.
        float x_vlaue = (float)((float)m_horizontalSpacing/(float) m_itemWidth)+1;
        float y_vlaue = (float)((float)m_verticalSpacing/(float) m_itemHeight)+1;
        Log.d("x_vlaue", "x_vlaue = " + x_vlaue);
        // Each slot between the dragged one and the target moves one step toward the vacated slot.
        // Forward, a slot in the dragged row moves left, and a slot in column 0 moves 3 steps
        // right and one row up to the end of the row above. Dragging from slot 2 to slot 5 moves
        // slot 3 left, slot 4 to the end of the row above, and slot 5 left. Backward moves are
        // mirrored, with a slot in the last column moving 3 steps left and one row down.
        for (int i = 0; i < absInterval; i++) {
            float toXValue;
            float toYValue;
            if (tempInterval > 0) { // move ->
                m_holdPosition = m_dragPosition + i + 1;
                if(m_dragPosition/m_columns == m_holdPosition/m_columns){
                	toXValue = -x_vlaue;
                	toYValue = 0;
                }else if(m_holdPosition%4 == 0){//next line
                	 toXValue = 3*x_vlaue;
                     toYValue = -y_vlaue;
                	}else{
                		 toXValue = -x_vlaue;
                		 toYValue = 0;
                	}
            } else { // move <-
                m_holdPosition = m_dragPosition - i - 1;
                if(m_dragPosition/m_columns == m_holdPosition/m_columns){
                	toXValue = x_vlaue;
                	toYValue = 0;
                }else if((m_holdPosition+1)%4 == 0){//next line
                	toXValue = -3*x_vlaue;
                	toYValue = y_vlaue;
                	}else{
                		toXValue = x_vlaue;
                		toYValue = 0;
                	} 
            }
                     
            ViewGroup moveViewGroup = (ViewGroup) getChildAt(m_holdPosition);
            Animation moveAnimation = getMoveAnimation(toXValue, toYValue);
            moveViewGroup.startAnimation(moveAnimation); 
            // Only the drop slot's animation is remembered, so the adapter reorders once per
            // shift.
            if (m_holdPosition == m_dropPosition)
            {
                m_lastAnimationID = moveAnimation.toString();
            }
            animationListener(moveAnimation); 
       
        }
    }
    /**
     * Marks a shift as running when an animation starts. When the remembered animation ends, it
     * reorders the adapter from the start slot to the drop slot, makes the drop slot the new start
     * and drag slot, and lets OnMove run again.
     */
    private void animationListener(Animation moveAnimation){
        moveAnimation.setAnimationListener(new Animation.AnimationListener() {
             @Override
                public void onAnimationStart(Animation animation) {
                    m_isMoving = true;
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    String tempAniamtionID = animation.toString();
                    if (tempAniamtionID.equalsIgnoreCase(m_lastAnimationID)){
                        GalleryThumbnailsDragAdapter dragAdapter = (GalleryThumbnailsDragAdapter) getAdapter();
                        dragAdapter.reorderItems(m_startPosition, m_dropPosition);
                        m_startPosition = m_dropPosition;
                        m_dragPosition = m_dropPosition;
                        m_isMoving = false;
                   }
                }
            });
   }
}
