/*
 * Draws its image tilted about a horizontal edge: setTransformUp pivots on the bottom center,
 * setTransformDown on the top center, and clearTransform draws the image flat. The setters only
 * store mDegree and mTransform. onDraw builds a Matrix from them through
 * CoverFlipAnimation.applyTransformation and concatenates it onto the canvas before the normal
 * image drawing.
 */
package com.yahoo.mobile.client.android.appspot.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TrendingCellImageView extends ImageView {
    private float mDegree;
    
    private final int TRANSFORM_STATUS_NONE = -1;
    private final int TRANSFORM_STATUS_UP = 0;
    private final int TRANSFORM_STATUS_DOWN = 1;
    
    /**
     * Starts untransformed until a setter is called.
     */
    private int mTransform = TRANSFORM_STATUS_NONE;

    /**
     * Constructs a TrendingCellImageView.
     * 
     * @param context
     */
    public TrendingCellImageView(Context context) {
        super(context);
    }

    /**
     * Constructs a TrendingCellImageView.
     * 
     * @param context
     * @param attrs
     */
    public TrendingCellImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructs a TrendingCellImageView.
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public TrendingCellImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Takes effect on the next draw; this setter requests no redraw.
     */
    public void setTransformUp(float degree) {
        mDegree = degree;

        mTransform = TRANSFORM_STATUS_UP;
    }

    public void setTransformDown(float degree) {
        mDegree = degree;

        mTransform = TRANSFORM_STATUS_DOWN;
    }
    
    public void clearTransform() {
        mDegree = 0;

        mTransform = TRANSFORM_STATUS_NONE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x;
        float y;

        if (mTransform == TRANSFORM_STATUS_UP) {
            // Rotate around the bottom center
            x = getWidth() / 2.0f;
            y = getHeight();
            float degree = mDegree;
            // zDepth = height × cos(90° − degree), which equals height × sin(degree). Example: a
            // height of 100 and a degree of 30 give cos 60° = 0.5, so zDepth is 50.
            float zDepth = (float) (getHeight() * Math.cos(Math.toRadians(90 - degree)));
            
            Matrix matrix = new Matrix();
            
            CoverFlipAnimation.applyTransformation(matrix, degree, x, y, zDepth);
            
            canvas.concat(matrix);
            
        } else if (mTransform == TRANSFORM_STATUS_DOWN) {
            // Rotate around the top center
            x = getWidth() / 2.0f;
            y = 0;
            // The angle is negated, so cos(90° + degree) gives the same depth as the up case.
            // Example: mDegree 30 makes degree −30 and zDepth height × 0.5.
            float degree = -mDegree;            
            float zDepth = (float) (getHeight() * Math.cos(Math.toRadians(90 + degree)));
            
            Matrix matrix = new Matrix();
            
            CoverFlipAnimation.applyTransformation(matrix, degree, x, y, zDepth);
            
            canvas.concat(matrix);

        }

        // Runs after any concat, so the image is drawn through the matrix; in the none state it is
        // drawn unchanged.
        super.onDraw(canvas);
        
    }
}
