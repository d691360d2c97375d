/*
 * Shows three inflated buttons, left, middle and right, as a single-choice control numbered 0, 1
 * and 2. mCurrentSelectedButton holds the one selected button or null. A click or a call to
 * setSelectedSegmentedItem unselects the old button, marks the new one selected and reports the
 * choice by number to the optional listener. setSegmentedItemText labels a segment by number, and
 * setEnabled turns all three on or off together.
 */
package com.yahoo.mobile.client.android.appspot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.yahoo.mobile.client.android.appspot.R;

public class SegmentedView extends LinearLayout {
    // Convenience Constants
    public static final int SEGMENTED_VIEW_ITEM_LEFT = 0;
    /**
     * These numbers are what onSegmentedItemSelect receives and what setSegmentedItemText and
     * setSelectedSegmentedItem accept. Any other value is ignored by setSegmentedItemText and
     * clears the selection in setSelectedSegmentedItem.
     */
    public static final int SEGMENTED_VIEW_ITEM_MIDDLE = 1;
    public static final int SEGMENTED_VIEW_ITEM_RIGHT = 2;

    // Context
    private Context mContext;

    // UI
    private Button mLeftButton;
    private Button mMiddleButton;
    private Button mRightButton;

    // State Information
    private Button mCurrentSelectedButton;

    // Callback Interface
    private OnSegmentedViewListener mOnSegmentedViewListener;

    /**
     * Constructs a SegmentedView.
     * 
     * @param context
     * @param attr
     */
    public SegmentedView(Context context, AttributeSet attr) {
        super(context, attr);

        // Start
        mContext = context;

        // Create View
        createView();
    }

    /**
     * Constructs a SegmentedView.
     * 
     * @param context
     */
    public SegmentedView(Context context) {
        super(context);

        // Start
        mContext = context;

        // Create View
        createView();
    }

    /**
     * Instantiate child views.
     */
    private void createView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this as the root, so the three buttons become children of this view and
        // are found below by id.
        View view = inflater.inflate(R.layout.segmentedview, this);

        // UI
        mLeftButton = (Button) view.findViewById(R.id.segmented_view_left_button);
        // Clicking a button that is already selected clears and resets its selected state and
        // reports it to the listener again.
        mLeftButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (mCurrentSelectedButton != null) {
                    mCurrentSelectedButton.setSelected(false);
                }

                // On a click the button is marked selected before the listener runs, so the
                // listener sees the new state; setSelectedSegmentedItem notifies first instead.
                mLeftButton.setSelected(true);
                mCurrentSelectedButton = mLeftButton;

                // Callback
                if (mOnSegmentedViewListener != null) {
                    mOnSegmentedViewListener.onSegmentedItemSelect(mLeftButton, SEGMENTED_VIEW_ITEM_LEFT);
                }
            }
        });
        mMiddleButton = (Button) view.findViewById(R.id.segmented_view_middle_button);
        mMiddleButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (mCurrentSelectedButton != null) {
                    mCurrentSelectedButton.setSelected(false);
                }

                mMiddleButton.setSelected(true);
                mCurrentSelectedButton = mMiddleButton;

                // Callback
                if (mOnSegmentedViewListener != null) {
                    mOnSegmentedViewListener.onSegmentedItemSelect(mMiddleButton, SEGMENTED_VIEW_ITEM_MIDDLE);
                }
            }
        });
        mRightButton = (Button) view.findViewById(R.id.segmented_view_right_button);
        mRightButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (mCurrentSelectedButton != null) {
                    mCurrentSelectedButton.setSelected(false);
                }

                mRightButton.setSelected(true);
                mCurrentSelectedButton = mRightButton;

                // Callback
                if (mOnSegmentedViewListener != null) {
                    mOnSegmentedViewListener.onSegmentedItemSelect(mRightButton, SEGMENTED_VIEW_ITEM_RIGHT);
                }
            }
        });
    }

    /**
     * Set segmented view callback listener.
     * 
     * @param onSegmentedViewListener
     *            callback
     */
    public void setOnSegmentedViewListener(OnSegmentedViewListener onSegmentedViewListener) {
        // Replaces any earlier listener; passing null stops notifications.
        mOnSegmentedViewListener = onSegmentedViewListener;
    }

    /**
     * Set the text of a particular segmented item.
     * 
     * @param segmentedItem
     *            item
     * @param text
     *            description
     */
    public void setSegmentedItemText(int segmentedItem, String text) {
        // Values other than the three constants change no text.
        switch (segmentedItem) {
            case SEGMENTED_VIEW_ITEM_LEFT:
                mLeftButton.setText(text);
                break;
            case SEGMENTED_VIEW_ITEM_MIDDLE:
                mMiddleButton.setText(text);
                break;
            case SEGMENTED_VIEW_ITEM_RIGHT:
                mRightButton.setText(text);
                break;
            default:
                // Do Nothing
                break;
        }
    }

    /**
     * Set the selected segmented item.
     * 
     * @param segmentedItem
     *            item
     */
    public void setSelectedSegmentedItem(int segmentedItem) {
        // Initialize
        if (mCurrentSelectedButton != null) {
            // The old selection is cleared before the switch, even when the value is not a known
            // segment.
            mCurrentSelectedButton.setSelected(false);
        }

        // Example: setSelectedSegmentedItem(1) unselects the current button, makes the middle one
        // current and calls the listener with the middle button and 1, then marks that button
        // selected. During the listener call the middle button is not yet selected.
        switch (segmentedItem) {
            case SEGMENTED_VIEW_ITEM_LEFT:
                mCurrentSelectedButton = mLeftButton;

                // Callback
                if (mOnSegmentedViewListener != null) {
                    mOnSegmentedViewListener.onSegmentedItemSelect(mLeftButton, SEGMENTED_VIEW_ITEM_LEFT);
                }
                break;
            case SEGMENTED_VIEW_ITEM_MIDDLE:
                mCurrentSelectedButton = mMiddleButton;

                // Callback
                if (mOnSegmentedViewListener != null) {
                    mOnSegmentedViewListener.onSegmentedItemSelect(mMiddleButton,
                            SEGMENTED_VIEW_ITEM_MIDDLE);
                }
                break;
            case SEGMENTED_VIEW_ITEM_RIGHT:
                mCurrentSelectedButton = mRightButton;

                // Callback
                if (mOnSegmentedViewListener != null) {
                    mOnSegmentedViewListener.onSegmentedItemSelect(mRightButton, SEGMENTED_VIEW_ITEM_RIGHT);
                }
                break;
            default:
                // An unknown value leaves nothing selected and calls no listener.
                mCurrentSelectedButton = null;
                break;
        }
        // The selected state is set only after any listener call has returned.
        if (mCurrentSelectedButton != null) {
            mCurrentSelectedButton.setSelected(true);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#setEnabled(boolean)
     */
    public void setEnabled(boolean enabled) {
        // The children are set as well, because disabling this layout alone does not stop its
        // buttons from taking clicks.
        super.setEnabled(enabled);

        mLeftButton.setEnabled(enabled);
        mMiddleButton.setEnabled(enabled);
        mRightButton.setEnabled(enabled);
    }

    // Callback Interface
    public interface OnSegmentedViewListener {
        /**
         * Notify the listener of the selected segmented item.
         * 
         * @param view
         * @param segmentedItem
         *            item
         */
        public void onSegmentedItemSelect(View view, int segmentedItem);
    }
}
