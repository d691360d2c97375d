/*
 * Builds a vertical scroll view whose content is an inflated profile layout followed by a
 * statement view that starts hidden. Each size change stretches the profile to the scroll view's
 * own height and gives the statement a fixed 35 dip. The profile therefore fills one screen, and
 * the statement sits just below it, reachable by scrolling once showStatement makes it visible.
 */
package com.yahoo.mobile.client.android.appspot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.util.MetrisUtil;

public class ProfileView extends ScrollView {
    private static  float STATEMENT_HEIGHT_IN_DIP           = 35.0f;
    private LinearLayout mContainerLayout                   = null;
    private LinearLayout mProfileLayout                     = null;
    private StatementView mStatement                        = null;

    public ProfileView(Context context) {
        super(context);
        mContainerLayout = new LinearLayout(context);
        mProfileLayout = new LinearLayout(context);
        createViews();
    }

    /**
     * The attributes are passed on to both inner linear layouts as well as to the scroll view.
     */
    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContainerLayout = new LinearLayout(context, attrs);
        mProfileLayout = new LinearLayout(context, attrs);
        createViews();
    }

    private void createViews() {
        FrameLayout.LayoutParams containerLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        this.addView(mContainerLayout, containerLayout);
        mContainerLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating into mProfileLayout attaches the layout's root beneath it instead of returning
        // a detached view.
        inflater.inflate(R.layout.profileview, mProfileLayout);
        LinearLayout.LayoutParams layoutParamsProfile = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layoutParamsProfile.setMargins(0, 0, 0, 0);
        mContainerLayout.addView(mProfileLayout, layoutParamsProfile);
        
        mStatement = new StatementView(getContext());
        // INVISIBLE, unlike GONE, keeps the statement's space in the layout, so showing it later
        // does not shift the content.
        mStatement.setVisibility(View.INVISIBLE);

        LinearLayout.LayoutParams layoutParamsStatement = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        mContainerLayout.addView(mStatement, layoutParamsStatement);
     }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(null != mProfileLayout) {
            ViewGroup.LayoutParams layoutParams = mProfileLayout.getLayoutParams();
            // Only the params object changes here; the posted layout request below makes it take
            // effect.
            layoutParams.height = h;
        }
        if(null != mStatement) {
            ViewGroup.LayoutParams layoutParams = mStatement.getLayoutParams();
            layoutParams.height = MetrisUtil.dip2Pixel(getContext(), STATEMENT_HEIGHT_IN_DIP);
            layoutParams.width = LayoutParams.MATCH_PARENT;
        }
        // Scrolls back to the top, so after a resize the profile is what shows first.
        this.scrollTo(0, 0);
        // The children were measured before this runs, so their new sizes take a layout of their
        // own, asked for once this one is over.
        post(new Runnable() {
            public void run() {
                requestLayout();
            }
        });
    }
    
    public void showStatement() {
        // Once the statement is visible, further calls do nothing.
        if (null != mStatement && mStatement.getVisibility() != View.VISIBLE) {
            mStatement.setVisibility(View.VISIBLE);
        }
    }
}
