/*
 * Builds a title bar from an inflated layout that holds a home button and a title text, and passes
 * home-button clicks on to whichever listener is current. Both constructors inflate the children,
 * so setTitle and setListener work at any point after construction.
 */
package com.yahoo.mobile.client.android.appspot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yahoo.mobile.client.android.appspot.R;

public class GenericTitleBar extends RelativeLayout
{
    ImageButton       mButton;
    TextView          mTitle;
    OnClickListener   mListener;
    Context           mContext;
    
    public GenericTitleBar(Context context)
    {
        super(context);
        mContext = context;
        createViews();
    }
    
    public GenericTitleBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        createViews();
    }
    
    /**
     * The click handler reads this field on every click, so the listener can be set or swapped at
     * any time; null makes clicks do nothing.
     */
    public void setListener(OnClickListener listener)
    {
        mListener = listener;
    }
    
    public void setTitle(String title)
    {
        mTitle.setText(title);
    }
    
    private void createViews()
    {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's views as children, which is why
        // findViewById below finds them.
        inflater.inflate(R.layout.generictitlebar, this);
        mButton = (ImageButton)findViewById(R.id.generic_home_btn);
        mButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(null != mListener)
                {
                    mListener.onClick(v);
                }    
            }
        });
        mTitle = (TextView)findViewById(R.id.generic_title);
    }
}
