/*
 * Builds a search bar from an inflated layout with a text input, a voice button and a cancel
 * button, and forwards every user action to one optional OnSearchBarViewListener. When the text
 * input gains focus, the cancel button fades in if mCancelable allows it, and the focus change is
 * reported. Each edit reports the full text, and the keyboard's action key can request a search.
 * Callers drive the input through startTextInput, pauseTextInput and cancelTextInput, which move
 * focus and show or hide the soft keyboard. The nested SearchAutoComplete can filter even with a
 * zero threshold, yet never writes a chosen completion into its own text.
 */
package com.yahoo.mobile.client.android.appspot.view;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yahoo.mobile.client.android.appspot.R;

public class SearchBarView extends LinearLayout {
    /**
     * Context from the constructor, used for the inflater, for loading the fade animation and for
     * the input method service.
     */
    private Context mContext;

    // UI
    private LinearLayout mPlateLayout;
    private EditText mTextInput;
    private ImageButton mVoiceButton;    
    private ImageButton mCancelButton;
    
    // Callback Interface
    private OnSearchBarViewListener mSearchBarViewListener;

    // State Information
    private boolean mCancelable;

    /**
     * Each call site checks that a listener is set before calling it. Only one listener is held at
     * a time.
     */
    public interface OnSearchBarViewListener {
        void onSearchRequest(View view, String text);

        void onVoiceButtonClick(View view);

        void onTextInputChange(View view, String text);

        void onCancelButtonClick(View view);

        void onTextInputFocusChange(View view, boolean hasFocus);

        void onTextInputVisibilityChange(View view, boolean visible);
    }
    
    public SearchBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        createView();
    }

    public SearchBarView(Context context) {
        super(context);
        mContext = context;
        createView();
    }
    
    /**
     * Clears the input only if it holds text. An already empty field gets no setText, so this call
     * produces no text-change callback; a non-empty field produces onTextInputChange with an empty
     * string.
     */
    public void ClearSearchText() {
        if (!mTextInput.getText().toString().equals("")) {
            mTextInput.setText("");
        }
    }
    
    private void createView() {
        // Inflating with this as the root attaches the searchbar layout's views as children of
        // this bar, so the lookups below find them on view.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.searchbar, this);

        // Start
        mCancelable = true;

        // UI
        mPlateLayout = (LinearLayout) view.findViewById(R.id.search_bar_plate);
        mTextInput = (EditText) view.findViewById(R.id.search_bar_text_input);
        
        // When the plate can take focus, the text input is not the focused view at start. The
        // cancel fade, the focus callbacks and the keyboard then wait until the input is focused
        // later, for example by startTextInput.
        mPlateLayout.requestFocus();
        
        // Runs both when focus is gained and when it is lost. Gaining focus with mCancelable set
        // fades the cancel button in; losing focus does not hide it, which only cancelTextInput
        // does.
        mTextInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
                // Cancel Button
                if (hasFocus && mCancelable) {
                    Animation fadeIn = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
                    // 100 ms replaces the duration defined by the platform fade-in animation.
                    fadeIn.setDuration(100);
                    fadeIn.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                            // The button is GONE until this point, so it becomes visible as the
                            // fade starts and stays visible after the fade ends.
                            mCancelButton.setVisibility(View.VISIBLE);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                        }
                    });
                    mCancelButton.startAnimation(fadeIn);
                }

                // Callback
                if (mSearchBarViewListener != null) {
                    mSearchBarViewListener.onTextInputFocusChange(view, hasFocus);
                }
                if (mSearchBarViewListener != null) {
                    // Visibility is reported as true on every focus change, gain or loss; only
                    // pauseTextInput and cancelTextInput report false.
                    mSearchBarViewListener.onTextInputVisibilityChange(view, true);
                }
                
				
			}
		});
        

        // Makes the keyboard's action key a Go key, which the listener below only treats as a
        // search when a key event comes with it.
        mTextInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        mTextInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textInput, int actionId, KeyEvent event) {
                boolean result = false;

                // With empty input the action is consumed (returns true) and no search is
                // requested. With non-empty input it returns false, so default handling still runs
                // after the callback: it sends an Enter key event, which newer Android reports with
                // the Go action rather than IME_NULL. The search is requested on that key event.
                if (mTextInput.getText().toString().equals("")) {
                    result = true;
                } else if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL
                        || (actionId == EditorInfo.IME_ACTION_GO && event != null)) {

                    // Callback
                    if (mSearchBarViewListener != null) {
                        // The text is sent untrimmed, so a field holding only spaces does not
                        // count as empty here and is sent.
                        mSearchBarViewListener.onSearchRequest(mTextInput, mTextInput.getText().toString());
                    }
                }
                return result;
            }
        });

        // Text Input Manager
        mTextInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // Callback
                if (mSearchBarViewListener != null) {
                    // Fires after every change, including the programmatic clears in
                    // ClearSearchText and startTextInput, and passes the whole current text rather
                    // than the changed span.
                    mSearchBarViewListener.onTextInputChange(mTextInput, editable.toString());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do Nothing
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do Nothing
            }
        });

        // Voice Button
        mVoiceButton = (ImageButton) view.findViewById(R.id.search_bar_voice_button);
        // Only forwards the click; the bar itself starts no voice input.
        mVoiceButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Callback
                if (mSearchBarViewListener != null) {
                    mSearchBarViewListener.onVoiceButtonClick(view);
                }
            }
        });

        // Cancel Button
        mCancelButton = (ImageButton) view.findViewById(R.id.search_bar_cancel_button);
        // Hidden from the start; it reappears only through the focus fade-in above.
        mCancelButton.setVisibility(View.GONE);
        mCancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	// Callback
                if (mSearchBarViewListener != null) {
                	// The click only notifies the listener; the bar keeps its state until the
                	// caller runs cancelTextInput.
                	mSearchBarViewListener.onCancelButtonClick(view);
                }
            }
        });

    }
    
    /**
     * Cancel text input.
     */
    public void cancelTextInput() {
        // Views
        mCancelButton.setVisibility(View.GONE);

        // Reset Text Input
        mPlateLayout.requestFocus();

        // Hide Soft Keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the text input's window token, so the keyboard is hidden for the window this bar
        // sits in, after focus has already moved to the plate.
        inputMethodManager.hideSoftInputFromWindow(mTextInput.getWindowToken(), 0);

        // Callback
        if (mSearchBarViewListener != null) {
            // Passes this bar as the view, unlike the focus listener, which passes the text input.
            mSearchBarViewListener.onTextInputVisibilityChange(this, false);
        }
    }

    /**
     * Pause text input.
     */
    public void pauseTextInput() {
        // Reset Text Input
        mPlateLayout.requestFocus();

        // Hide Soft Keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Same steps as cancelTextInput, except that the cancel button keeps whatever visibility
        // it has.
        inputMethodManager.hideSoftInputFromWindow(mTextInput.getWindowToken(), 0);

        // Callback
        if (mSearchBarViewListener != null) {
            mSearchBarViewListener.onTextInputVisibilityChange(this, false);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            // Posting defers the keyboard request until this callback has returned. The request is
            // made each time the window regains focus, whichever view in the bar holds focus.
            post(new Runnable() {
                public void run() {
                    showSoftInput();
                }
            });
        }
    }

    /**
     * Start text input.
     */
    public void startTextInput() {
        // An input that already has focus gets no new focus event, so it is cleared instead. An
        // unfocused input keeps its text and goes through the focus listener's fade and callbacks.
        if (mTextInput.hasFocus()) {
            mTextInput.setText("");
        } else {
            mTextInput.requestFocus();
        }
        // The keyboard is requested in both cases, right after the focus step.
        showSoftInput();
    }

    private void showSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mTextInput, 0);
    }

    /**
     * Set search bar view callback listener.
     * 
     * @param searchBarViewListener
     *            callback
     */
    public void setOnSearchBarViewListener(OnSearchBarViewListener searchBarViewListener) {
        // Replaces any earlier listener; passing null turns all callbacks off.
        mSearchBarViewListener = searchBarViewListener;
    }

    /**
     * Set whether the cancel button fades in when the text input gains focus.
     * 
     * @param cancelable
     *            true = show cancel button, false = keep it hidden
     */
    public void setCancelable(boolean cancelable) {
        // Read only when the input gains focus, so turning it off does not hide a button that is
        // already showing.
        mCancelable = cancelable;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Adds nothing to LinearLayout's key handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Is landscape mode?
     * 
     * @return true, if landscape mode; false, otherwise.
     */
    static boolean isLandscapeMode(Context context) {
        // Reads the given context's configuration on each call, so the result reflects the
        // orientation at call time.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    
    // Auto-complete text view that never replaces its text on completion.
    public static class SearchAutoComplete extends AutoCompleteTextView
    {
        /**
         * Keeps the threshold exactly as set, because AutoCompleteTextView stores 1 for any value
         * of 0 or below.
         */
        private int mThreshold;

        public SearchAutoComplete(Context context)
        {
            super(context);
            // Starts from the superclass value, which is at least 1, so the zero-threshold case
            // can only arise through setThreshold.
            mThreshold = getThreshold();
        }

        public SearchAutoComplete(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            mThreshold = getThreshold();
        }

        public SearchAutoComplete(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
            mThreshold = getThreshold();
        }

        @Override
        public void setThreshold(int threshold)
        {
            super.setThreshold(threshold);
            // Example: setThreshold(0) leaves getThreshold() at 1 but sets mThreshold to 0, and
            // enoughToFilter then uses the 0.
            mThreshold = threshold;
        }

        private boolean isEmpty()
        {
            return TextUtils.getTrimmedLength(getText()) == 0;
        }

        /**
         * Picking a suggestion leaves the typed text unchanged.
         */
        @Override
        protected void replaceText(CharSequence text)
        {
            // Do nothing
        }

        /**
         * Explicit completion requests do nothing, so the text is never replaced by a suggestion.
         */
        @Override
        public void performCompletion()
        {
            // Do nothing
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus)
        {
            super.onWindowFocusChanged(hasWindowFocus);
            if (hasWindowFocus)
            {
                // Bring back the soft keyboard if necessary
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Asks for the keyboard for this view each time the window regains focus.
                imm.showSoftInput(this, 0);
            }

        }

        @Override
        public boolean enoughToFilter()
        {
            // With a threshold of 0 or less, filtering runs for any text, including empty text;
            // otherwise the superclass length check against its stored threshold decides.
            return  mThreshold <= 0 || super.enoughToFilter();
        }
        
    }
}
