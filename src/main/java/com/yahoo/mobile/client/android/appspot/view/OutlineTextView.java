/*
 * Draws its text with a hollow outline. Copies of the text, shifted diagonally, are punched out of
 * whatever lies beneath, and then the text itself is drawn on top. The outline width scales with
 * the text size and is recomputed on setTextSize. Once a non-null click listener is set, a touch
 * fades a rounded rectangle under the view until the touch ends.
 */
package com.yahoo.mobile.client.android.appspot.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class OutlineTextView extends TextView {
    
    /**
     * Text size at which the outline border is OUTLINE_BORDER_WIDTH_DIP wide.
     */
    private static final float OUTLINE_BORDER_WIDTH_FOR_SIZE_DIP            = 26;
    
    private static final float OUTLINE_BORDER_WIDTH_DIP                     = 1.2f;
    private static final float OUTLINE_BACKGROUND_ROUND_RADIUS_DIP          = 7.0f;
    
    private Paint             mBackgroundPaint;
    private Context           mContext;
    private Typeface          mTypeface;
    private boolean           mHightlight;
    private float             mOutLineBorderWidth;
    private boolean           mTouchable;
    private float             mRoundRadius;
    
    public OutlineTextView(Context context) {
        super(context);
        mContext = context;
        creatView();
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setDrawingCacheEnabled(false);
        setTypeface(attrs);
        creatView();
    }
    
    @Override
    public void setOnClickListener(OnClickListener l)
    {
        // Only a view with a click listener shows the touch highlight; passing null turns the
        // highlight off again.
        mTouchable = l != null;
        super.setOnClickListener(l);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(mTouchable)
        {
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                mHightlight = true;
                invalidate();
            }
            else if (event.getAction() == MotionEvent.ACTION_CANCEL 
                    || event.getAction() == MotionEvent.ACTION_OUTSIDE 
                    || event.getAction() == MotionEvent.ACTION_UP)
            {
                mHightlight = false;
                invalidate();
            }   
        }
        
        // The highlight is only a side effect: the event still reaches TextView, so clicks are
        // delivered.
        return super.onTouchEvent(event);
    }
    
    private void setTypeface(AttributeSet attrs)
    {
        String typefaceFileName;
        // The typeface attribute is read without a namespace and names an asset file; when it is
        // absent, the field keeps its current value and that value is applied.
        if ((typefaceFileName = attrs.getAttributeValue(null, "typeface")) != null) {
            mTypeface = Typeface.createFromAsset(getContext().getAssets(), typefaceFileName);
        }

        setTypeface(mTypeface);
        creatView();
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setTypeface(attrs);
        creatView();
    }

    private void creatView()
    {
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mBackgroundPaint.setStrokeJoin(Paint.Join.ROUND);
        mBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        float density = mContext.getResources().getDisplayMetrics().density;
        mRoundRadius = density * OUTLINE_BACKGROUND_ROUND_RADIUS_DIP;
        mHightlight = false;
        mTouchable = false;
        // Scales linearly with text size: 26 px text gives a 1.2 px width and 52 px text gives 2.4
        // px. getTextSize is in pixels, so the two dip constants act only as a ratio.
        mOutLineBorderWidth = getTextSize() * OUTLINE_BORDER_WIDTH_DIP/OUTLINE_BORDER_WIDTH_FOR_SIZE_DIP;
    }

    @Override
    public void setTextSize(int unit, float size)
    {
        super.setTextSize(unit, size);
        mOutLineBorderWidth = getTextSize() * OUTLINE_BORDER_WIDTH_DIP/OUTLINE_BORDER_WIDTH_FOR_SIZE_DIP;
    }
    
    @Override
    public void draw(Canvas canvas) {
        if(mHightlight)
        {
            // With DST_OUT, the alpha-48 rectangle erases about 48/255 of what is already drawn
            // under the view. Alpha then goes back to 255 for the layer composite below.
            mBackgroundPaint.setAlpha(48);
            canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), mRoundRadius, mRoundRadius, mBackgroundPaint);
            mBackgroundPaint.setAlpha(255);
        }
        // The layer is composited back through mBackgroundPaint, so on restore its DST_OUT mode
        // removes the underlying pixels wherever the shifted copies were drawn. The matrix flag
        // also undoes the translations.
        canvas.saveLayer(null, mBackgroundPaint, Canvas.MATRIX_SAVE_FLAG
                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG);
        // The translations add up, so with width w the four copies land at (-w,-w), (w,-w), (w,w)
        // and (-w,w), ringing the text on its diagonals.
        drawBackground(canvas, -mOutLineBorderWidth, -mOutLineBorderWidth);
        drawBackground(canvas, mOutLineBorderWidth + mOutLineBorderWidth, 0);
        drawBackground(canvas, 0, mOutLineBorderWidth + mOutLineBorderWidth);
        drawBackground(canvas, -mOutLineBorderWidth - mOutLineBorderWidth, 0);
        canvas.restore();

        // Drawn after restore at the untranslated position, the text fills the middle of the
        // punched-out ring.
        super.draw(canvas);
    }
    private void drawBackground(Canvas canvas, float deltaX, float deltaY)
    {
        canvas.translate(deltaX, deltaY);
        super.draw(canvas);
    }

}
