/*
 * Limits a TextView to as many whole lines as fit its height, recomputed on each resize and each
 * text change.
 */
package com.yahoo.mobile.client.android.appspot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoFitTextView extends TextView {

    public AutoFitTextView(Context context) {
        super(context);
        createViews();
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createViews();
    }

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createViews();
    }

    private void createViews() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Height is only known after layout, so the limit is redone here; text set before layout
        // sees a height of 0 and is skipped.
        performAutoFit();

    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        performAutoFit();
    }

    private void performAutoFit() {
        CharSequence text = getText();
        if (text == null || text.length() <= 0) {
            return;
        }
        int viewHeight = getHeight();
        int lineHeight = getLineHeight();
        
        // Integer division rounds down to whole lines, e.g. a 100px view with 32px lines gets 3
        // lines.
        int lineCount = (viewHeight) / lineHeight ;

        if (viewHeight > 0 && lineCount > 0) {
            // Setting min and max to the same count pins the view to exactly that many lines.
            setMinLines(lineCount);
            setMaxLines(lineCount);
        }
    }

}
