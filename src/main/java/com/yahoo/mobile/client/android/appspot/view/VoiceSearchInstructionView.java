/*
 * A LinearLayout that inflates the voicesearchinstruction layout into itself at construction,
 * whether built from code or from XML, and adds no other behavior.
 */
package com.yahoo.mobile.client.android.appspot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.yahoo.mobile.client.android.appspot.R;

public class VoiceSearchInstructionView extends LinearLayout {
    
    private Context mContext;    
    
    public VoiceSearchInstructionView(Context context) {
        super(context);
        mContext = context;
        createView();
    }
    
    public VoiceSearchInstructionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        createView();
    }
    
    /**
     * Both constructors call this after storing mContext, because the inflater is obtained from
     * it.
     */
    private void createView() {
       LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       inflater.inflate(R.layout.voicesearchinstruction, this);
    }
}
