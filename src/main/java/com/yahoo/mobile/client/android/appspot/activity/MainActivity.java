/*
 * Runs the app's home screen, which has a trending wheel, a search bar with a suggestion and
 * history list, and a QR scan button, and it routes taps to the search-listing, profile, voice and
 * QR activities. Loader callbacks only post messages to Handlers created with the activity, so
 * view changes run when those handlers process the messages on the activity's thread. A trending
 * refresh is armed by mIsTrendingsUpdateNeeded and started on window focus: the wheel hides, the
 * progress view shows, and the TrendingView's update callback reverses both. The flags
 * mIsTextInputing and mIsTrendingsIgnored, together with widget launch extras, decide whether the
 * screen opens in search mode, hands off to another activity, or refreshes trendings.
 */
package com.yahoo.mobile.client.android.appspot.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.appwidget.WidgetProvider;
import com.yahoo.mobile.client.android.appspot.loader.AssistantLoader;
import com.yahoo.mobile.client.android.appspot.loader.HistoryLoader;
import com.yahoo.mobile.client.android.appspot.loader.ILoaderCallBack;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;
import com.yahoo.mobile.client.android.appspot.loader.LocationWoeIdManager;
import com.yahoo.mobile.client.android.appspot.loader.WheelTrendingLoader;
import com.yahoo.mobile.client.android.appspot.model.AppAssistant;
import com.yahoo.mobile.client.android.appspot.model.Assistant;
import com.yahoo.mobile.client.android.appspot.model.WheelTrending;
import com.yahoo.mobile.client.android.appspot.model.WheelTrendingItem;
import com.yahoo.mobile.client.android.appspot.util.ApplicationSettings;
import com.yahoo.mobile.client.android.appspot.util.ApplicationUtil;
import com.yahoo.mobile.client.android.appspot.view.SearchAssistantView;
import com.yahoo.mobile.client.android.appspot.view.SearchBarView;
import com.yahoo.mobile.client.android.appspot.view.TextSearchInstructionView;
import com.yahoo.mobile.client.android.appspot.view.TrendingView;

import java.util.ArrayList;

public class MainActivity extends BaseActivity
{
    /**
     * Request codes that tell the two results in onActivityResult apart; an OK result for the
     * instruction code chains straight into a scan request.
     */
    private static final int REQUEST_QR_SCAN_CODE = 0;
    private static final int REQUEST_QR_INSTRUCTION_CODE = 1;

    /**
     * Values read from the launch-mode intent extra in onCreate and onNewIntent; the extra
     * defaults to -1, and any value that is not positive or is unknown does nothing.
     */
    public static final int MAIN_ACTIVITY_LAUNCH_FROM_WIDGET_SEARCH = 1;
    public static final int MAIN_ACTIVITY_LAUNCH_FROM_WIDGET_PROFILE = 2;
    public static final int MAIN_ACTIVITY_LAUNCH_FROM_WIDGET_QR_SCAN = 3;

    /**
     * Passed to showDialog and matched in onCreateDialog to build the confirm dialog for clearing
     * search history.
     */
    private static final int DIALOG_ID_CLEAR_SEARCH_HISTORY = 1;
    
    /**
     * What codes for mWheelTrendingUpdateHandler: SHOW hides the wheel and schedules
     * DISPLAY_UPDATE, DISPLAY_UPDATE loads the loader result, and HIDE only fades the progress
     * view out.
     */
    private static final int WHEEL_TRENDING_UPDATE_MESSAGE_PROGRESS_SHOW = 1;
    private static final int WHEEL_TRENDING_UPDATE_MESSAGE_DISPLAY_UPDATE = 2;
    private static final int WHEEL_TRENDING_UPDATE_MESSAGE_PROGRESS_HIDE = 3;
    
    private static final int OPTION_MENU_TICK_SOUND = 1;
    
    private SearchBarView mSearchBarView;
    private TextSearchInstructionView mTextSearchInstructionView;
    private SearchAssistantView mSearchAssistantView;
    private TrendingView mTrendingView;
    private ImageButton mQRScanButton;
    private ProgressBar mSearchProgressBar;
    private RelativeLayout mSearchProgressBarLayout;
    /**
     * Most recent search history read from mHistoryLoader; it is re-read each time it is needed
     * rather than kept in sync.
     */
    private ArrayList<String> mSearchHistory;
    
    /**
     * Categories shown on the wheel; listener callbacks index into it with the view's
     * categoryIndex and itemIndex. It is replaced from stored history or from the loader result.
     */
    private ArrayList<WheelTrending> mTrendings;
    /**
     * Kept in step with the shared preference by mSoundTickListener, which is registered and then
     * read once in onCreate.
     */
    private boolean mSoundTickEnabled;
    private SharedPreferences.OnSharedPreferenceChangeListener mSoundTickListener;

    /**
     * True while the search bar is in text-input mode; back key, cancel, voice and home
     * transitions clear it, and regaining window focus with it set re-enters search mode.
     */
    private boolean mIsTextInputing;
    /**
     * Set when a trending refresh is pending; onWindowFocusChanged clears it and posts the
     * refresh, so each request runs at most once.
     */
    private boolean mIsTrendingsUpdateNeeded;
    /**
     * Suppresses the focus-triggered refresh while the activity is only a hand-off for a widget
     * profile or QR launch; onPause and onNewIntent reset it.
     */
    private boolean mIsTrendingsIgnored;
    /**
     * True while the animated slide-out runs, so the animation end hides the view only if
     * showTrendingView has not cancelled the hide.
     */
    private boolean mIsTrendingInHiding;
    private boolean mIsTrendingInitialized;

    private WheelTrendingLoader mWheelTrendingLoader;
    private HistoryLoader mHistoryLoader;
    private AssistantLoader mAssistantLoader;
    
    //This flag is to indicate that an asynchronous response has been invoked
    //to get the suggest items, and as the result, suggest item should show immediately afterwards
    private boolean mNeedAssistantShow = false;
    
    //This is a hack to delay the message being sent after current runloop to
    //actually show the progress and hide our trending view
    private Handler mWheelTrendingCheckHandler = new Handler()
    {
        // Hides the wheel with animation and shows progress, then hands the current mTrendings to
        // the view; the view's onUpdateTrendingItemView callback later hides progress and slides
        // the wheel back in.
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            
            hideTrendingView(true);
            showProgressView(true);
            mTrendingView.setTrendings(mTrendings);
        }
    };
    
    private Handler mWidgetQRHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            Intent intent = new Intent(MainActivity.this, QRScanActivity.class);
            startActivityForResult(intent, REQUEST_QR_SCAN_CODE);
        }
    };

    /**
     * Runs the trending-update states posted by mWheelTrendingLoaderCallBack, dispatching on
     * msg.what.
     */
    private Handler mWheelTrendingUpdateHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            
            if (msg.what == WHEEL_TRENDING_UPDATE_MESSAGE_PROGRESS_SHOW)
            {
                showProgressView(true);
                hideTrendingView(true);
                // DISPLAY_UPDATE is held back 1000 ms, so the slide-out and fade-in started just
                // above play before new data is given to the wheel.
                mWheelTrendingUpdateHandler.sendEmptyMessageDelayed(WHEEL_TRENDING_UPDATE_MESSAGE_DISPLAY_UPDATE, 1000);
            }
            else if (msg.what == WHEEL_TRENDING_UPDATE_MESSAGE_DISPLAY_UPDATE)
            {
                // The loader result is cast to a list of WheelTrending; this list becomes the one
                // the selection callbacks index into.
                mTrendings = (ArrayList<WheelTrending>)mWheelTrendingLoader.getResult();
                mTrendingView.setTrendings(mTrendings);
                
                // send out broadcast to update view data
                Intent intent = new Intent(WidgetProvider.TRENDING_DATA_UPDATE);
                // After the activity's wheel gets the new list, a broadcast tells the home-screen
                // widget that trending data changed.
                sendBroadcast(intent);
            }
            else if (msg.what == WHEEL_TRENDING_UPDATE_MESSAGE_PROGRESS_HIDE)
            {
                hideProgressView();
            }
        }
    };
    
    /**
     * Success starts the show-progress sequence; failure and cancel only fade progress out,
     * leaving the current mTrendings and wheel as they were.
     */
    ILoaderCallBack mWheelTrendingLoaderCallBack = new ILoaderCallBack()
    {
        @Override
        public void onSucess()
        {
            mWheelTrendingUpdateHandler.sendEmptyMessage(WHEEL_TRENDING_UPDATE_MESSAGE_PROGRESS_SHOW);
        }
        
        @Override
        public void onFail()
        {
            mWheelTrendingUpdateHandler.sendEmptyMessage(WHEEL_TRENDING_UPDATE_MESSAGE_PROGRESS_HIDE);
        }
        
        @Override
        public void onCancel()
        {
            mWheelTrendingUpdateHandler.sendEmptyMessage(WHEEL_TRENDING_UPDATE_MESSAGE_PROGRESS_HIDE);
        }
    };
    
    /**
     * Applies the assistant loader's query and result only if mNeedAssistantShow is still set when
     * the message is handled, so a result that arrives after the text was cleared is dropped.
     */
    private Handler mAssistantUpdateHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            
            if (mNeedAssistantShow)
            {
                updateSearchAssistantView(mAssistantLoader.getQuery(), (ArrayList<Assistant>)mAssistantLoader.getResult());
            }
        }
    };
    
    /**
     * Only success posts a message; on failure or cancel the suggestion list keeps whatever it
     * last showed.
     */
    ILoaderCallBack mAssistantLoaderCallBack = new ILoaderCallBack()
    {
        @Override
        public void onSucess()
        {
            mAssistantUpdateHandler.sendEmptyMessage(0);
        }
        
        @Override
        public void onFail()
        {
            
        }
        
        @Override
        public void onCancel()
        {
            
        }
    };
    
    private TrendingView.ITrendingViewListener mTrendingViewListener = new TrendingView.ITrendingViewListener()
    {
		@Override
		public void onSelectTrendingItemView(TrendingView view, int categoryIndex, int itemIndex)
		{
			// categoryIndex and itemIndex come from the view and must both be within mTrendings
			// and that category's item list.
			final WheelTrending category = mTrendings.get(categoryIndex);
			final WheelTrendingItem trending = category.getItems().get(itemIndex);
			
            ApplicationUtil.trackEnterProfileEvent("trending", trending.getAppId(), trending.getGroupId());
			
			showProfileActivity(trending.getAppId(), trending.getGroupId());
		}

		@Override
		public void onRejectTrendingItemView(TrendingView view, int categoryIndex, int itemIndex)
		{
			final WheelTrending category = mTrendings.get(categoryIndex);
			final WheelTrendingItem trending = category.getItems().get(itemIndex);
			
			// Appends the rejected app id only if it is absent, and saves a new list holding the
			// old entries plus it; an id already rejected leads to no save at all.
			ArrayList<String> rejectedApps  = ApplicationUtil.getRejectsApps(MainActivity.this);
			if (!rejectedApps.contains(trending.getAppId()))
			{
			    ArrayList<String> rejectedAppsNew = new ArrayList<String>();
			    rejectedAppsNew.addAll(rejectedApps);
			    
			    rejectedAppsNew.add(trending.getAppId());
			    ApplicationUtil.saveRejectsApps(MainActivity.this, rejectedAppsNew);
			}
		}

		@Override
		public void onUpdateTrendingItemView(TrendingView view)
		{
			// Last step of a refresh started by mWheelTrendingCheckHandler: the view has taken the
			// new data, so progress fades out and the wheel slides in.
			hideProgressView();
			showTrendingView();
		}

		@Override
		public void onSearchTrendingItemView(TrendingView view, int categoryIndex)
		{
			final WheelTrending wheelTrending = mTrendings.get(categoryIndex);
		    ApplicationUtil.trackCategoryClickEvent(wheelTrending.getCategory());
		    
			// Passes false, so a category opened from the wheel is not added to search history,
			// unlike category picks from the suggestion list or instruction view.
			showCategorySearchListingActivity(wheelTrending.getCategory(), false);
		}

        @Override
        public void onLongClickTrendingAnimalView(TrendingView view)
        {
            TelephonyManager telemngr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            String device_id = telemngr.getDeviceId();
            
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(device_id);
            
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    //do nothing
                }
            });
            
            builder.show();
        }
    };

    public void onCreate(Bundle savedInstanceState)
    {
        // The window feature request is made before any content view is set, which Android
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.mainactivity);
        
        //initialize loaders
        mWheelTrendingLoader = LoaderFactory.loaderFactory(getApplicationContext()).wheelTrendingLoader();
        mWheelTrendingLoader.setCallback(mWheelTrendingLoaderCallBack);
        
        mAssistantLoader = LoaderFactory.loaderFactory().assistantLoader();
        mAssistantLoader.setCallback(mAssistantLoaderCallBack);
        
        mHistoryLoader = LoaderFactory.loaderFactory().historyLoader();
        
        mIsTextInputing = false;
        mIsTrendingInHiding = false;
        mIsTrendingInitialized = true;

        // Trending View
        mTrendingView = (TrendingView) findViewById(R.id.trending_view);
        // The wheel starts invisible so that the first showTrendingView call passes its visibility
        // check and plays the slide-in.
        mTrendingView.setVisibility(View.INVISIBLE);
        mTrendingView.setTrendingViewListener(mTrendingViewListener);

        // Search bar
        mSearchBarView = (SearchBarView) findViewById(R.id.search_bar);
        mSearchBarView.setOnSearchBarViewListener(new SearchBarView.OnSearchBarViewListener()
        {
            @Override
            public void onTextInputChange(View view, String query)
            {
                // A non-empty query sets mNeedAssistantShow, swaps the instruction view for the
                // suggestion list if needed, and runs the loader for that query. Deleting back to
                // empty clears the flag, so a pending result is ignored, and shows history if
                // there is any, else the instruction view.
                if (query.length() > 0)
                {
                    mNeedAssistantShow = true;
                    
                    if (!isSearchAssistantViewShown())
                    {
                        hideTextSearchInstructionView();
                        showSearchAssistantView();
                    }
                    
                    mAssistantLoader.setQuery(query);
                    mAssistantLoader.execute();
                }
                else
                {
                    mNeedAssistantShow = false;
                    
                    // The empty-text branch acts only while the suggestion list is visible;
                    // otherwise the screen is left as is.
                    if (isSearchAssistantViewShown())
                    {
                        mSearchHistory = mHistoryLoader.getSearchHistory();
                        if (mSearchHistory != null && mSearchHistory.size() != 0)
                        {
                            hideTextSearchInstructionView();
                            showSearchHistory();
                        }
                        else
                        {
                            showTextSearchInstructionView();
                            hideSearchAssistantView();
                        }
                    }
                }
            }

            @Override
            public void onCancelButtonClick(View view)
            {
                // Cancel leaves search mode: the QR button returns, both overlays hide, and input
                // is cancelled before the flag is cleared.
                mQRScanButton.setVisibility(View.VISIBLE);
                hideSearchAssistantView();
                hideTextSearchInstructionView();
                mSearchBarView.cancelTextInput();
                mIsTextInputing = false;
            }

            @Override
            public void onTextInputVisibilityChange(View view, boolean visible)
            {

            }

            @Override
            public void onTextInputFocusChange(View view, boolean focused)
            {
                // Only gaining focus acts: it enters input mode, hides the QR button, and shows
                // history when present or else the instruction view. Losing focus changes nothing.
                if (focused)
                {
                    mIsTextInputing = true;
                    mQRScanButton.setVisibility(View.INVISIBLE);
                    
                    ArrayList<String> history = mHistoryLoader.getSearchHistory();
                    if (history != null && history.size() > 0)
                    {
                        showSearchAssistantView();
                        mSearchAssistantView.setSearchHistory(history);
                    }
                    else
                    {
                        showTextSearchInstructionView();
                    }
                }
            }

            @Override
            public void onSearchRequest(View view, String query)
            {
                showGenericSearchListingActivity(query);
            }

            @Override
            public void onVoiceButtonClick(View view)
            {
                // Leaves search mode the same way as cancel, except the QR button is not made
                // visible again, and then opens voice input.
                hideSearchAssistantView();
                hideTextSearchInstructionView();
                mSearchBarView.cancelTextInput();
                mIsTextInputing = false;
                
                Intent intent = new Intent(MainActivity.this, VoiceInputActivity.class);
                startActivity(intent);
            }
        });

        //show search assistant
        mSearchAssistantView = (SearchAssistantView)findViewById(R.id.search_assistant);
        mSearchAssistantView.setOnSearchAssistantViewListener(new SearchAssistantView.OnSearchAssistantViewListener()
        {
            @Override
            public void onAssistantSelect(Assistant assistant)
            {
                // Queries run a generic search, apps open their profile with tracking, and
                // categories run a category search that is recorded in history; any other type is
                // ignored.
                if (assistant.getType() == Assistant.TYPE_QUERY)
                {
                    showGenericSearchListingActivity(assistant.getTitle());
                }
                else if (assistant.getType() == Assistant.TYPE_APP)
                {
                    final AppAssistant appAssistant = (AppAssistant)assistant;

                    ApplicationUtil.trackEnterProfileEvent("suggestion", appAssistant.getAppId(), appAssistant.getGroupId());
                    
                    showProfileActivity(appAssistant.getAppId(), appAssistant.getGroupId());
                }
                else if (assistant.getType() == Assistant.TYPE_CATEGORY)
                {
                    showCategorySearchListingActivity(assistant.getTitle(), true);
                }
            }

            @Override
            public void onSearchHistorySelect(String item)
            {
                showGenericSearchListingActivity(item);
            }

            @Override
            public void onClearHistoryBtnClick()
            {
                showDialog(DIALOG_ID_CLEAR_SEARCH_HISTORY);
            }

            @Override
            public void onAssistantTouch()
            {
                // Pause text input while the assistant list is touched
                if (mIsTextInputing)
                {
                    mSearchBarView.pauseTextInput();
                    mIsTextInputing = true;
                }
            }
        });
        // Both overlays start invisible; the search-bar callbacks decide which one appears.
        mSearchAssistantView.setVisibility(View.INVISIBLE);
        
        mTextSearchInstructionView = (TextSearchInstructionView) findViewById(R.id.text_search_instruction_view);
        mTextSearchInstructionView.setVisibility(View.INVISIBLE);
        
        mTextSearchInstructionView.setQueryCallback(new TextSearchInstructionView.IQueryCallback()
		{
			@Override
			public void onQuery(View view, String keyword, int queryType)
			{
				switch (queryType)
		    	{
		    	// App and text queries both run a generic search, and a category query runs a
		    	// category search that is added to history. Other values are ignored.
		    	case TextSearchInstructionView.IQueryCallback.QUERY_TYPE_APP:
		    		showGenericSearchListingActivity(keyword);
		    		break;
		    	case TextSearchInstructionView.IQueryCallback.QUERY_TYPE_CATEGORY:
		    		showCategorySearchListingActivity(keyword, true);
		    		break;
		    	case TextSearchInstructionView.IQueryCallback.QUERY_TYPE_TEXT:
		    		showGenericSearchListingActivity(keyword);
		    		break;
		    	default:
		    		break;
		    	}
			}
		});

        // Action bar
        mQRScanButton = (ImageButton) findViewById(R.id.qr_scan_button);
        // The first branch opens the instruction screen for a result, and onActivityResult goes on
        // to the scan only if it returns OK. A failure to start the scan is printed and otherwise
        // ignored.
        mQRScanButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Show the QR instruction until it has been seen
                SharedPreferences settings = getSharedPreferences(ApplicationSettings.SHARED_PREFERNECE_NAME,
                        MODE_PRIVATE);
                boolean showInstruction = !settings.getBoolean(ApplicationSettings.QR_INSTRUCTION_CHECKED, false);

                if (showInstruction)
                {
                    Intent intent = new Intent(MainActivity.this, QRInstructionActivity.class);
                    startActivityForResult(intent, REQUEST_QR_INSTRUCTION_CODE);
                }
                else
                {
                    try
                    {
                        Intent intent = new Intent(MainActivity.this, QRScanActivity.class);
                        startActivityForResult(intent, REQUEST_QR_SCAN_CODE);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });

        mSearchProgressBarLayout = (RelativeLayout)findViewById(R.id.search_progress_bar_layout);
        mSearchProgressBar = (ProgressBar) findViewById(R.id.search_progress_bar);

        // Load stored Trending Data
        mTrendings = mHistoryLoader.getWheelTrendingHistory();
        mIsTrendingsUpdateNeeded = true;
        mIsTrendingsIgnored = false;
        
        // Track preference changes
        SharedPreferences settings = getSharedPreferences(ApplicationSettings.SHARED_PREFERNECE_NAME,
                MODE_PRIVATE);
        // Keeps mSoundTickEnabled in step with later changes, and the read below sets its starting
        // value. The field holds the listener, which the preferences keep only weakly.
        settings.registerOnSharedPreferenceChangeListener(mSoundTickListener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences preference, String key)
            {
                if (key.equals(ApplicationSettings.SOUND_TICK_ENABLED))
                {
                    mSoundTickEnabled = preference.getBoolean(key, false);
                }
            }
        });
        mSoundTickEnabled = settings.getBoolean(ApplicationSettings.SOUND_TICK_ENABLED, false);
        
        // Ask for the woeid
        LocationWoeIdManager.getInstance(this).requestWoeId();
        
        // A widget launch mode of -1 means a normal start. Search mode opens the keyboard; profile
        // mode opens the profile and finishes this activity; QR mode posts a scan request. Both
        // hand-off modes set mIsTrendingsIgnored so no refresh starts.
        int lauchFromWidgetMode = getIntent().getIntExtra(IntentExtraKeys.MAIN_ACTIVITY_LAUNCH_FROM_WIDGET_MODE_INT, -1);
        if (lauchFromWidgetMode > 0)
        {
            switch (lauchFromWidgetMode){
                case MAIN_ACTIVITY_LAUNCH_FROM_WIDGET_SEARCH:
                    enterSearchView();
                    break;
                case MAIN_ACTIVITY_LAUNCH_FROM_WIDGET_PROFILE:
                    mIsTrendingsIgnored = true;
                    final String appId = getIntent().getStringExtra(IntentExtraKeys.MAIN_ACTIVITY_DETAIL_APPID_STRING);
                    final String groupId = getIntent().getStringExtra(IntentExtraKeys.MAIN_ACTIVITY_DETAIL_GROUPID_STRING);
                    
                    ApplicationUtil.trackEnterProfileEvent("trending", appId, groupId);
                    
                    showProfileActivity(appId, groupId);
                    finish();
                    break;
                case MAIN_ACTIVITY_LAUNCH_FROM_WIDGET_QR_SCAN:
                    mIsTrendingsIgnored = true;
                    // Removing pending messages first leaves at most one scan request queued, and
                    // the 100 ms delay starts the scan after this method has returned.
                    mWidgetQRHandler.removeMessages(0);
                    mWidgetQRHandler.sendEmptyMessageDelayed(0, 100);
                    break;
                default:
                    // Do nothing.
                    break;
            }
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        // The ignore flag is reset first, so only a profile or QR launch in this intent sets it
        // again.
        super.onNewIntent(intent);
        
        mIsTrendingsIgnored = false;
        
        // Intents are handled only when isTrendingExpired returns false; otherwise input mode and
        // the pending refresh are both cleared and the extras are not read.
        if (!isTrendingExpired())
        {
            int lauchFromWidgetMode = intent.getIntExtra(IntentExtraKeys.MAIN_ACTIVITY_LAUNCH_FROM_WIDGET_MODE_INT, -1);
            if (lauchFromWidgetMode > 0)
            {
                switch (lauchFromWidgetMode)
                {
                case MAIN_ACTIVITY_LAUNCH_FROM_WIDGET_SEARCH:
                    enterSearchView();
                    break;
                case MAIN_ACTIVITY_LAUNCH_FROM_WIDGET_PROFILE:
                    // Unlike onCreate, a profile launch here does not record a tracking event or
                    // finish this activity.
                    mIsTrendingsIgnored = true;
    
                    final String appId = intent.getStringExtra(IntentExtraKeys.MAIN_ACTIVITY_DETAIL_APPID_STRING);
                    final String groupId = intent.getStringExtra(IntentExtraKeys.MAIN_ACTIVITY_DETAIL_GROUPID_STRING);
                    
                    showProfileActivity(appId, groupId);
                    
                    break;
                case MAIN_ACTIVITY_LAUNCH_FROM_WIDGET_QR_SCAN:
                    mIsTrendingsIgnored = true;
                    
                    mWidgetQRHandler.removeMessages(0);
                    mWidgetQRHandler.sendEmptyMessageDelayed(0, 100);
                    break;
                default:
                    // Do nothing.
                    break;
                }
            }
            
            // The extra falls back to the current flag, so an intent without it keeps any refresh
            // that is already pending.
            mIsTrendingsUpdateNeeded = intent.getBooleanExtra(IntentExtraKeys.MAIN_ACTIVITY_TRENDING_UPDATED_BOOLEAN, mIsTrendingsUpdateNeeded);
            if (mIsTrendingsUpdateNeeded)
            {
                mTrendings = mHistoryLoader.getWheelTrendingHistory();
                
                mIsTextInputing = false;
                
                // Hides the wheel and shows progress without animation; the refresh posted on the
                // next window focus then gives mTrendings to the view, and its update callback
                // reveals the wheel again.
                hideTrendingView(false);
                showProgressView(false);
            }
            
            String uiControlSignal = intent.getStringExtra(IntentExtraKeys.MAIN_ACTIVITY_UI_CONTROL_SIGNAL);
            if (uiControlSignal != null)
            {
                // With a refresh pending, show-home only leaves search mode so the wheel stays
                // hidden until the refresh reveals it; otherwise enterHomeView also slides the
                // wheel in.
                if (uiControlSignal.equals(IntentExtraKeys.MAIN_ACTIVITY_UI_SHOW_HOME))
                {
                    if (mIsTrendingsUpdateNeeded)
                    {
                        cancelSearchView();
                    }
                    else
                    {
                        enterHomeView();
                    }
                }
                else if (uiControlSignal.equals(IntentExtraKeys.MAIN_ACTIVITY_UI_SHOW_SEARCH))
                {
                    enterSearchView();
                }
            }
        }
        else
        {
            mIsTextInputing = false;
            mIsTrendingsUpdateNeeded = false;
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Search text is cleared on start and again on resume, so returning from another activity
        // shows an empty bar.
        mSearchBarView.ClearSearchText();
        
        // Start session tracking; onStop ends it.
        ApplicationUtil.startTrackSesstion(this);
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // Stop session tracking
        ApplicationUtil.stopTrackSesstion(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        mSearchBarView.ClearSearchText();
    }
    
    @Override
    protected void onPostResume()
    {
        super.onPostResume();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // The ignore flag covers only one foreground period; after pausing, a later focus gain may
        // run a pending refresh.
        if (mIsTrendingsIgnored)
        {
            mIsTrendingsIgnored = false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        
        //When the window gains focus, refresh the trending view if an update is pending
        if (hasFocus)
        {
            // Restore the search UI if text input was active
            if (mIsTextInputing)
            {
                // Restores the keyboard and search mode that were active when focus was lost.
                enterSearchView();
            }
            
            // Any queued refresh is dropped first, and the flag is cleared before posting, so
            // repeated focus changes start at most one refresh per request.
            mWheelTrendingCheckHandler.removeMessages(0);
            if (mIsTrendingsUpdateNeeded && !mIsTrendingsIgnored)
            {
                mIsTrendingsUpdateNeeded = false;
                mWheelTrendingCheckHandler.sendEmptyMessage(0);
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_QR_SCAN_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                if (data != null)
                {
                    // The scan result is carried in the returned intent's action. The web market
                    // prefix is rewritten to the market scheme and opened; if that fails, the raw
                    // trimmed text is opened as a URI, and each failure is only printed.
                    String barcode = data.getAction();
                    barcode = barcode.trim();

                    try
                    {
                        String marketURL = barcode.replaceAll("https://market.android.com/", "market://");   
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketURL));
                        startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();

                        try
                        {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(barcode));
                            startActivity(intent);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
                else
                {
                    // An OK result without data counts as an invalid code; results that are not OK
                    // are ignored.
                    Toast toast = Toast.makeText(MainActivity.this, R.string.qr_invalid_qr_code, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
        else if (requestCode == REQUEST_QR_INSTRUCTION_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                // Enter Qr Scan
                Intent intent = new Intent(MainActivity.this, QRScanActivity.class);
                startActivityForResult(intent, REQUEST_QR_SCAN_CODE);
            }
        }
    }
    
    private void showTrendingView()
    {
        // Runs when the wheel is invisible or a slide-out is still playing. Clearing
        // mIsTrendingInHiding makes that slide-out's end callback skip hiding, and clearAnimation
        // stops it before the slide-in starts.
        if (mTrendingView.getVisibility() == View.INVISIBLE || mIsTrendingInHiding)
        {
        	if (mIsTrendingInHiding)
        	{
        		mIsTrendingInHiding = false;
        	}
        	
        	mTrendingView.clearAnimation();
            mTrendingView.setVisibility(View.VISIBLE);
        	
            Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.trending_slide_in_bottom);
        	slideInAnimation.setAnimationListener(new Animation.AnimationListener()
		    {
		        @Override
		        public void onAnimationStart(Animation animation)
		        {
		            // Do nothing
		        }

		        @Override
		        public void onAnimationRepeat(Animation animation)
		        {
		            // Do nothing
		        }

		        @Override
		        public void onAnimationEnd(Animation animation)
		        {
		        	// mIsTrendingInitialized starts true in onCreate and is cleared once the first
		        	// slide-in finishes.
		        	if (mIsTrendingInitialized)
		        	{
		        		mIsTrendingInitialized = false;
		        	}
		        }
		    });
		    
			mTrendingView.requestLayout();
        	mTrendingView.startAnimation(slideInAnimation);
        }
    }

    private void hideTrendingView(boolean animated)
    {
        // Acts only on a visible wheel; during a slide-out the view is still VISIBLE, so a second
        // animated call restarts the slide-out.
        if (mTrendingView.getVisibility() == View.VISIBLE)
        {
            if (animated)
            {
                mIsTrendingInHiding = true;
                
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.trending_slide_out_bottom);
                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        // Do nothing
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                        // Do nothing
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Hides only if no showTrendingView call has cleared the flag since the
                        // slide-out began.
                        if (mIsTrendingInHiding)
                        {
                            mIsTrendingInHiding = false;
                            mTrendingView.setVisibility(View.INVISIBLE);
                        }
                    }
                });
                
                mTrendingView.startAnimation(animation);
            }
            else
            {
                mIsTrendingInHiding = false;
                mTrendingView.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * Fade listener for the progress view; show sets visibility before the fade starts, so only
     * the hide variant acts, making both views invisible once the fade-out ends.
     */
    private class ProgressViewAnimationListener implements Animation.AnimationListener
    {
        boolean mIsShow;
        
        ProgressViewAnimationListener(boolean show)
        {
            mIsShow = show;
        }
        
        @Override
        public void onAnimationStart(Animation animation)
        {
            
        }
        
        @Override
        public void onAnimationRepeat(Animation animation)
        {
            
        }
        
        @Override
        public void onAnimationEnd(Animation animation)
        {
            if (!mIsShow)
            {
                mSearchProgressBar.setVisibility(View.INVISIBLE);
                mSearchProgressBarLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showProgressView(boolean animated)
    {
        // Runs only when the layout is INVISIBLE; without animation the views simply become
        // visible.
        if (mSearchProgressBarLayout.getVisibility() == View.INVISIBLE)
        {
            mSearchProgressBar.setVisibility(View.VISIBLE);
            mSearchProgressBarLayout.setVisibility(View.VISIBLE);
            
            if (animated)
            {
                Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
                animation.setAnimationListener(new ProgressViewAnimationListener(true));

                mSearchProgressBarLayout.startAnimation(animation);
            }
        }
    }
    
    private void hideProgressView()
    {
        // Always fades out. The layout stays VISIBLE until the fade ends, so a repeated call
        // within the fade restarts it.
        if (mSearchProgressBarLayout.getVisibility() == View.VISIBLE)
        {
            Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            animation.setAnimationListener(new ProgressViewAnimationListener(false));
            
            mSearchProgressBarLayout.startAnimation(animation);
        }
    }
    
    private void updateSearchAssistantView(String filterKey, ArrayList<Assistant> assistants)
    {
        mSearchAssistantView.setAssistants(filterKey, assistants);
    }

    private void showSearchAssistantView()
    {
        mSearchAssistantView.setVisibility(View.VISIBLE);
    }
    
    private void hideSearchAssistantView()
    {
        // The list is emptied, with an empty key and a null list, before it is hidden, so stale
        // suggestions do not flash when it is shown again.
        updateSearchAssistantView("", null);
        mSearchAssistantView.setVisibility(View.INVISIBLE);
    }
    
    private boolean isSearchAssistantViewShown()
    {
        return (mSearchAssistantView.getVisibility() == View.VISIBLE);
    }
    
    private void showSearchHistory()
    {
        // Re-reads history so entries added by earlier searches appear.
        mSearchHistory = mHistoryLoader.getSearchHistory();
        
        mSearchAssistantView.setSearchHistory(mSearchHistory);
        
        if (!isSearchAssistantViewShown())
        {
            showSearchAssistantView();
        }
    }
    
    private void showTextSearchInstructionView()
    {
        mTextSearchInstructionView.setVisibility(View.VISIBLE);
    }
    
    private void hideTextSearchInstructionView()
    {
        mTextSearchInstructionView.setVisibility(View.INVISIBLE);
    }
    
    private void showGenericSearchListingActivity(String query)
    {
        // The query is recorded in history before the listing opens, so it appears in the list the
        // next time history is shown.
        mHistoryLoader.addSearchRecord(query);

        Intent intent = new Intent(MainActivity.this, SearchListingActivity.class);
        intent.putExtra(IntentExtraKeys.SEARCH_LISTING_ACTIVITY_QUERY_STRING, query);
        startActivity(intent);
    }

    private void showCategorySearchListingActivity(String category, boolean addHistroy)
    {
    	if (addHistroy)
    	{
    		mHistoryLoader.addSearchRecord(category);
    	}
    	
        Intent intent = new Intent(MainActivity.this, SearchListingActivity.class);
        intent.putExtra(IntentExtraKeys.SEARCH_LISTING_ACTIVITY_CATEGORY_STRING, category);
        startActivity(intent);
    }

    private void showProfileActivity(String appId, String groupId)
    {
        Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
        intent.putExtra(IntentExtraKeys.PROFILE_ACTIVITY_DETAIL_APPID_STRING, appId);
        intent.putExtra(IntentExtraKeys.PROFILE_ACTIVITY_DETAIL_GROUPID_STRING, groupId);
        startActivity(intent);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event)
    {
        // Returning true consumes every trackball event, so none reaches default handling.
        return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back first leaves search mode, exactly like the cancel button; outside search mode
            // it moves the task to the background instead of finishing, so the activity and its
            // state survive.
            if (mIsTextInputing)
            {
                mQRScanButton.setVisibility(View.VISIBLE);
                hideSearchAssistantView();
                hideTextSearchInstructionView();
                mSearchBarView.cancelTextInput();
                mIsTextInputing = false;
            }
            else
            {
                moveTaskToBack(true);
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_SEARCH)
        {
            // Back and search return true after handling; other keys return whatever default
            // handling returns.
            enterSearchView();
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }
        
        return result;
    }
    
    /**
     * The same as cancelSearchView except that it also slides the wheel in; onNewIntent picks
     * between them by whether a refresh is pending.
     */
    private void enterHomeView()
    {
        hideSearchAssistantView();
        hideTextSearchInstructionView();
        showTrendingView();
        
        if (mIsTextInputing)
        {
            mSearchBarView.cancelTextInput();
            mIsTextInputing = false;
        }
        
        // Guards use of the button in case the field has not yet been assigned.
        if (mQRScanButton != null)
        {
            mQRScanButton.setVisibility(View.VISIBLE);
        }
    }
    
    private void cancelSearchView()
    {
        hideSearchAssistantView();
        hideTextSearchInstructionView();
        
        if (mIsTextInputing)
        {
            mSearchBarView.cancelTextInput();
            mIsTextInputing = false;
        }
        
        if (mQRScanButton != null)
        {
            mQRScanButton.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog alert = null;
        AlertDialog.Builder builder = null;
        
        // Any id other than the clear-history one yields null. OK clears history, and Cancel only
        // dismisses.
        switch (id) {
        case DIALOG_ID_CLEAR_SEARCH_HISTORY:
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.search_history_clear_dialog_msg);
            builder.setCancelable(true);
            
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    clearHistory();
                }
            });
            
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            
            alert = builder.create();
            break;
        default:
            break;
        }
        
        return alert;
    }
    
    private void clearHistory()
    {
        // After clearing, the history is re-read and the empty-history state is shown: the list
        // hides and the instruction view appears.
        mHistoryLoader.clearSearchHistory();
        mSearchHistory = mHistoryLoader.getSearchHistory();
        hideSearchAssistantView();
        showTextSearchInstructionView();
    }
    
    private void enterSearchView()
    {
        // The flag is set before input starts, so a focus callback fired by startTextInput already
        // sees search mode.
        mIsTextInputing = true;
        
        mSearchBarView.startTextInput();
        
        if (mQRScanButton != null)
        {
            mQRScanButton.setVisibility(View.INVISIBLE);
        }
    }
}
