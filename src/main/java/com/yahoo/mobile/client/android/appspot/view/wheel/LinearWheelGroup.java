/*
 * Draws its children as the faces of a regular polygon prism turning about the horizontal axis, so
 * a stacked list looks like a 3D wheel. The owner feeds scroll state through setScrollingStatus
 * (pixel offset, first shown item, current item). drawChild gives each child an angle from its
 * step distance to the current item plus the offset angle, skips children turned past ±90°, and
 * draws the rest through a Camera rotation that also fades steep faces. Item size and radius are
 * recomputed on layout changes, and WheelItemScaleAnimation pulses one item's scale over a few
 * Handler frames.
 */
package com.yahoo.mobile.client.android.appspot.view.wheel;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class LinearWheelGroup extends LinearLayout {

    /**
     * Small tolerance added to a child's angle before the ±π/2 visibility test in drawChild.
     */
    private static final double eps = 1e-7;

    /**
     * Item index of child 0; child k shows item firstItem + k.
     */
    private int firstItem = 0;

    /**
     * Extra rotation of the whole wheel from the scroll offset, computed as offset / rMin.
     */
    private double radian = 0.0;

    /**
     * Item that faces the viewer when the offset is zero.
     */
    private int currentItem = 0;

    /**
     * Each face spans 2π/edgeCount, so with 8 faces neighbouring items sit 45° apart; the value
     * must be positive.
     */
    private int edgeCount = 8; // number of edge of polyfrusta

    private Camera camera;

    private int itemHeight = 0;

    private int itemWidth = 0;

    /**
     * Distance from the axis to a face's centre, set in onParamChanged; it also turns a pixel
     * offset into an angle.
     */
    private double rMin = 0.0;
    
    // use as a temp variable
    private int childIndex = 0;
    
    private int scrollingOffset = 0;
    
    private WheelItemScaleAnimation mScaleAnimation;

    @SuppressWarnings("unused")
    private void debug_2() {
        Log.d("AppSearch", String.format("firstitem: %d", firstItem));
        Log.d("AppSearch", String.format("radian: %f", radian));
        Log.d("AppSearch", String.format("current: %d", currentItem));
        Log.d("AppSearch", String.format("edgecount: %d", edgeCount));
        Log.d("AppSearch", String.format("itemHeight: %d", itemHeight));
        Log.d("AppSearch", String.format("itemWidth: %d", itemWidth));
        Log.d("AppSearch", String.format("rMin: %f", rMin));
        Log.d("AppSearch", String.format("childIndex: %d", firstItem));
    }

    /**
     * Returns the cached height when set, otherwise the first child's height, and 0 when there are
     * no children.
     */
    public int getItemHeight() {
        return itemHeight != 0 ? itemHeight : getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
    }

    // get the view with Index, or null if it is not among the children
    public View getViewByItemIndex(int sIndex) {
        int cIndex = sIndex - firstItem;
        return (cIndex >= 0 && cIndex < getChildCount()) ? getChildAt(cIndex) : null;
    }

    /**
     * Matches with tag.equals, so tag must not be null; children whose tag is null are never
     * returned.
     */
    public ArrayList<View> getViewsByTag(Object tag) {
    	int count = this.getChildCount();
    	ArrayList<View> retList = new ArrayList<View>();
    	for (int i=0;i<count;i++) {
    		View v = this.getChildAt(i);
    		if (tag.equals(v.getTag()))
    			retList.add(v);
    	}
    	return retList;
    }
    
    /**
     * Each item is given the group's full width.
     */
    public int getItemWidth() {
        return getWidth();
    }

    public void setFirstItem(int val) {
        firstItem = val;
    }

    public void setEdgeCount(int val) {
        edgeCount = val;
    }

    /**
     * Stops any running animation before adopting the new one, so one item scales at a time. The
     * animation is bound to this group before start because it invalidates the group and maps item
     * indexes through firstItem.
     */
    public void startItemScaleAnimation(int scaleItemIndex, WheelItemScaleAnimation scaleAnimation) {
        if (mScaleAnimation != null) {
            mScaleAnimation.stop();
        }
        mScaleAnimation = scaleAnimation;
        mScaleAnimation.setWheelGroup(this);
        mScaleAnimation.start(scaleItemIndex);
    }

    /**
     * Converts the pixel offset to an angle by arc length; for example, rMin 100 and offset 50
     * give 0.5 rad. It needs a prior layout so that rMin is set.
     */
    public void setScrollingStatus(int offset, int firstItem, int currentItem) {
    	radian = offset / rMin;
    	this.firstItem = firstItem;
    	this.currentItem = currentItem;
    	scrollingOffset = offset;
    }
    
    public LinearWheelGroup(Context context) {
        super(context);
        camera = new Camera();
        setStaticTransformationsEnabled(true);
    }

    public LinearWheelGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        camera = new Camera();
        setStaticTransformationsEnabled(true);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
    	// childIndex counts children as drawChild visits them in order, so it is reset at the
    	// start of every frame.
    	childIndex = 0;
        final int delta = canvas.save();
        // Anti-alias and bitmap filtering smooth the rotated children.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));
        super.dispatchDraw(canvas);
        canvas.restoreToCount(delta);
    }

    /**
     * Builds the transform for a face at angle rad: push it back by rMin(1 − cos rad) along z,
     * tilt it by −rad about x, and shift it vertically by sin(rad)·rMin. For rMin 100 and rad π/4
     * this gives a z of 29.3 and a shift of 70.7 px.
     */
    private void setCanvasWithRadian(Canvas canvas, double rad) {

        double arad = Math.abs(rad);
        // Faces beyond 30° fade with alpha = 255 − 255·sin(|rad| − 30°); at 60° that is 255 −
        // 127.5, cast to 127.
        if (arad > Math.PI / 6.) {
            int alpha = (int) (255 - 255. * Math.sin(arad - Math.PI / 6.));
            canvas.saveLayerAlpha(0, 0, itemWidth, getHeight(), alpha, Canvas.MATRIX_SAVE_FLAG
                    | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                    | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        }

        camera.save();
        Matrix matrix = new Matrix();
        camera.translate(0, 0, (float) (rMin - rMin * Math.cos(rad)));
        camera.rotateX((float) Math.toDegrees(-rad));
        camera.getMatrix(matrix);
        // Moves the child's centre to the origin before the rotation; subtracting
        // childIndex·itemHeight brings each child's slot back to the top, so every face pivots at
        // the same point.
        matrix.preTranslate(-itemWidth / 2f, -itemHeight / 2f - itemHeight * childIndex);
        // Places the face centre at the group's vertical middle plus its projected offset
        // sin(rad)·rMin.
        matrix.postTranslate(0, (float) ((getHeight() - itemHeight) / 2f + Math.sin(rad) * rMin));
        // Only the child that the running animation points at is scaled.
        if (mScaleAnimation != null && mScaleAnimation.getChildIndex() == childIndex 
                && mScaleAnimation.isRunning()) {
            float scale = mScaleAnimation.getScale();
            matrix.preTranslate(0, -itemHeight);
            matrix.postScale(scale, scale);
            matrix.postTranslate(0, itemHeight);
        }
        matrix.postTranslate(itemWidth / 2f, itemHeight / 2f);
        canvas.concat(matrix);
        camera.restore();
    }

    /**
     * rMin is the polygon's inradius, half a face over the tangent of half the face angle. For
     * itemHeight 100 and 8 edges that is 50 / tan(22.5°) ≈ 120.7.
     */
    private void onParamChanged() {
        // Cleared first, so the height is read from the laid-out child, not the cached one.
        itemHeight = 0;
        itemHeight = getItemHeight();
        itemWidth = getItemWidth();
        double radianOfEdge = Math.PI * 2 / edgeCount;
        rMin = itemHeight / 2. / Math.tan(radianOfEdge / 2.);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The child's distance in steps from the current item. For example, firstItem 3,
        // currentItem 5 and childIndex 1 give −1, which with 8 edges and zero offset is −45°.
        int itemInterval = firstItem - currentItem + childIndex;
        double itemRadian = radian + itemInterval * 2 * Math.PI / edgeCount;
        
        boolean ret = true;
        
        // optimize: only draw visible child
        if (eps + itemRadian > Math.PI * 0.5 || eps + itemRadian < -Math.PI * 0.5) {
            // childIndex still advances for a skipped child, so the children after it keep their
            // angles.
            childIndex++;
            ret = false;
        } else {
            final int sc = canvas.save();
            setCanvasWithRadian(canvas, itemRadian);
            ret = super.drawChild(canvas, child, drawingTime);
            canvas.restoreToCount(sc);
            childIndex++;
        }
        return ret;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Geometry is refreshed only when the bounds change, and it reads the size from the
        // laid-out children.
        if (changed) {
            onParamChanged();
        }
    }

    // Calculate the real height of list
    public static float measureHeight(int itemHeight, int edgeCount) {
        // Returns the circumscribed diameter, the prism's full height. For itemHeight 100 and 8
        // edges that is 2 · 50 / sin(22.5°) ≈ 261.3.
        double radianOfEdge = Math.PI * 2 / edgeCount;
        double rmax = itemHeight / 2. / Math.sin(radianOfEdge / 2.);
        return (float) (2 * rmax);
    }
    
    /**
     * Pulses one item's scale up toward mMaxScale and back over ANIMAT_FRAME_COUNT Handler frames
     * ANIMAT_DELAY ms apart, invalidating the group on each frame. setWheelGroup must come before
     * start, and the object must be created on a thread with a Looper, whose queue runs the
     * frames.
     */
    public static class WheelItemScaleAnimation {
    
        public interface IWheelItemScaleAnimationListener {
            void onAnimationStart(WheelItemScaleAnimation animation);
            void onAnimationStop(WheelItemScaleAnimation animation);
        }
    
        private static final int ANIMAT_MSG = 0;
        private static final int ANIMAT_FRAME_COUNT = 5;
        private static final int ANIMAT_DELAY = 10;
        
        private LinearWheelGroup mWheelGroup;
        private IWheelItemScaleAnimationListener mWheelItemScaleAnimationListener;
            
        private int mFrame = 0;
        private int mIndex = 0;
        private float mMaxScale;
        private float mScale = 0.0f;
        private boolean mRunning = false;
        
        public void setMaxScale(float scale) {
            this.mMaxScale = scale;
        }
        
        public void setWheelGroup(LinearWheelGroup wheelGroup) {
            this.mWheelGroup = wheelGroup;
        }
    
        /**
         * Resets to frame 0 and scale 1 and posts the first frame at once; the listener hears of
         * the start synchronously.
         */
        public void start(int index) {
            mIndex = index;
            mFrame = 0;
            mScale = 1.0f;
            mRunning = true;
            mAnimationHandler.sendEmptyMessage(ANIMAT_MSG);
            if (mWheelItemScaleAnimationListener != null) {
                mWheelItemScaleAnimationListener.onAnimationStart(this);
            }
        }
        
        public boolean isRunning() {
            return mRunning;
        }
        
        public final int getChildIndex() {
            // Uses the group's current firstItem, so the child index follows scrolling while the
            // animation runs.
            return mIndex - mWheelGroup.firstItem;
        }
        
        public final void stop() {
            // Removes pending frames so none run after stop, then redraws; drawing skips the scale
            // because isRunning is now false.
            mAnimationHandler.removeMessages(ANIMAT_MSG);
            mRunning = false;
            mWheelGroup.invalidate();
        }
        
        public final float getScale() {
            return mScale;
        }
        
        public void setIWheelItemScaleAnimationListener(IWheelItemScaleAnimationListener listener) {
            mWheelItemScaleAnimationListener = listener;
        }
        
        private Handler mAnimationHandler = new Handler() {		
    		public void handleMessage(Message msg) {
                // Messages for frames 0 to 4 each set a scale and schedule the next frame; the
                // sixth message stops the animation and notifies the listener.
                if (mFrame >= ANIMAT_FRAME_COUNT) {
                    stop();
                    if (mWheelItemScaleAnimationListener != null) {
                        mWheelItemScaleAnimationListener.onAnimationStop(WheelItemScaleAnimation.this);
                    }
                } else {
                    scaleWheelItem(mFrame);
                    mWheelGroup.invalidate();
                    mAnimationHandler.sendEmptyMessageDelayed(ANIMAT_MSG, ANIMAT_DELAY);
                }
                mFrame++;
    		}
    	};
    	
    	private void scaleWheelItem(int frame) {
    	    // With 5 frames, integer division makes frames 0 and 1 rise and frames 2 to 4 fall.
    	    // For mMaxScale 1.5 the step is 0.5 / 5 · 2 = 0.2, giving 1.0, 1.2, then 1.5, 1.3,
    	    // 1.1.
    	    if (frame < ANIMAT_FRAME_COUNT / 2) {
                mScale = 1.0f + (mMaxScale - 1.0f)  / ANIMAT_FRAME_COUNT *2 * frame;
    	    } else {
                mScale = mMaxScale - (mMaxScale - 1.0f)  / ANIMAT_FRAME_COUNT *2 * (frame - ANIMAT_FRAME_COUNT / 2);
    	    }
    	}
    }
}
