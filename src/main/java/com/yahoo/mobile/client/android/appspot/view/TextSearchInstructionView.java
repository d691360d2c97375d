/*
 * Inflates an instruction layout with three links and turns a tap on any of them into a query. The
 * tapped link's own visible text goes to the IQueryCallback together with a type code for
 * category, free text or app name. Without a callback set, taps do nothing. The view claims every
 * touch that reaches it.
 */
package com.yahoo.mobile.client.android.appspot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yahoo.mobile.client.android.appspot.R;

public class TextSearchInstructionView extends RelativeLayout {
    public interface IQueryCallback {
        /**
         * Type codes passed as the third argument of onQuery: the category link sends 2, the need
         * link sends 3 and the app name link sends 1.
         */
        static final int QUERY_TYPE_APP = 1;
        static final int QUERY_TYPE_CATEGORY = 2;
        static final int QUERY_TYPE_TEXT = 3;

        void onQuery(View view, String text, int queryType);
    }

    private IQueryCallback mCallback;
    private Context mContext;

    public TextSearchInstructionView(Context context) {
        super(context);
        mContext = context;
        createView();
    }

    public TextSearchInstructionView(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
        createView();
    }
    
    public void setQueryCallback(IQueryCallback callback) {
        mCallback = callback;
    }

    /**
     * Returning true claims every touch that reaches this view, down events included, so touches
     * on its empty areas do not reach views behind it.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    private void createView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.textsearchinstruction, this);

        TextView queryView = (TextView) findViewById(R.id.text_search_instruction_ncategory_link);
        queryView.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // The query text is read from the link itself at click time, so it follows
                // whatever text the link shows then.
                TextView textView = (TextView) view;
                if (mCallback != null) {
                    mCallback.onQuery(view, textView.getText().toString(), IQueryCallback.QUERY_TYPE_CATEGORY);
                }
            }
        });

        // queryView is reused for each link; each listener reads its text from the clicked view
        // argument, not from this variable.
        queryView = (TextView) findViewById(R.id.text_search_instruction_need_link);
        queryView.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                TextView textView = (TextView) view;
                if (mCallback != null) {
                    mCallback.onQuery(view, textView.getText().toString(), IQueryCallback.QUERY_TYPE_TEXT);
                }
            }
        });

        queryView = (TextView) findViewById(R.id.text_search_instruction_app_name_link);
        queryView.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                TextView textView = (TextView) view;
                if (mCallback != null) {
                    mCallback.onQuery(view, textView.getText().toString(), IQueryCallback.QUERY_TYPE_APP);
                }
            }
        });
    }
}
