/*
 * Drives a home-screen app widget that shows a horizontal wheel of trending apps: five icons
 * around a current item, plus that item's title, price and rating. Trending items live in static
 * fields, flattened from the history store by restoreTrendingData. When none are stored, a network
 * loader is started, and its success is posted through a Handler to reload and recenter every
 * widget. Each widget id gets its own SingleWidgetControler in a static map; onReceive creates
 * missing controllers, lets the platform route standard actions to onUpdate and onDeleted, and
 * hands click actions to the matching controller. Every redraw rebuilds the RemoteViews and
 * re-registers all click PendingIntents with the index shown.
 */
package com.yahoo.mobile.client.android.appspot.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.activity.IntentExtraKeys;
import com.yahoo.mobile.client.android.appspot.activity.MainActivity;
import com.yahoo.mobile.client.android.appspot.loader.HistoryLoader;
import com.yahoo.mobile.client.android.appspot.loader.ILoaderCallBack;
import com.yahoo.mobile.client.android.appspot.loader.ImageDataLoader;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;
import com.yahoo.mobile.client.android.appspot.loader.WheelTrendingLoader;
import com.yahoo.mobile.client.android.appspot.model.WheelTrending;
import com.yahoo.mobile.client.android.appspot.model.WheelTrendingItem;
import com.yahoo.mobile.client.android.appspot.util.ImageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Implementation of App Widget functionality.
 * 
 */
public class WidgetProvider extends AppWidgetProvider implements ImageDataLoader.IImageLoadCallback{
	
	/**
	 * Broadcast action that reloads trending items from the history store, recomputes the center
	 * and redraws every widget at that center.
	 */
	public static final String TRENDING_DATA_UPDATE = "com.yahoo.mobile.client.android.appspot.appwidget.action.TRENDING_DATA_UPDATE";
	
	/**
	 * Click actions built into PendingIntents by setupActions, one per clickable view;
	 * SingleWidgetControler.onReceive tells them apart by action string.
	 */
	public static final String SEARCH_BOX_CLICK_ACTION = "com.yahoo.mobile.client.android.appspot.appwidget.action.SEARCH_BOX_CLICK_ACTION";
	/**
	 * The five icon actions map to the slots showing current-2, current-1, current, current+1 and
	 * current+2.
	 */
	public static final String ICON_VIEW_LEFT_FIRST_CLICK_ACTION = "com.yahoo.mobile.client.android.appspot.appwidget.action.ICON_VIEW_LEFT_FIRST_CLICK_ACTION";
	public static final String ICON_VIEW_LEFT_SECOND_CLICK_ACTION = "com.yahoo.mobile.client.android.appspot.appwidget.action.ICON_VIEW_LEFT_SECOND_CLICK_ACTION";
	public static final String ICON_VIEW_CENTER_CLICK_ACTION = "com.yahoo.mobile.client.android.appspot.appwidget.action.ICON_VIEW_CENTER_CLICK_ACTION";
	public static final String ICON_VIEW_RIGHT_SECOND_CLICK_ACTION = "com.yahoo.mobile.client.android.appspot.appwidget.action.ICON_VIEW_RIGHT_SECOND_CLICK_ACTION";
	public static final String ICON_VIEW_RIGHT_FIRST_CLICK_ACTION = "com.yahoo.mobile.client.android.appspot.appwidget.action.ICON_VIEW_RIGHT_FIRST_CLICK_ACTION";
	public static final String LEFT_ARROW_CLICK_ACTION = "com.yahoo.mobile.client.android.appspot.appwidget.action.LEFT_ARROW_CLICK";
	public static final String RIGHT_ARROW_CLICK_ACTION = "com.yahoo.mobile.client.android.appspot.appwidget.action.RIGHT_ARROW_CLICK"; 
	public static final String QR_BUTTON_CLICK_ACTION = "com.yahoo.mobile.client.android.appspot.appwidget.action.QR_BUTTON_CLICK_ACTION";
	
	/**
	 * Target height handed to ImageUtil when scaling each icon bitmap.
	 */
	private static final int IMAGE_VIEW_HEIGHT = 45;
	
	/**
	 * Extra key under which each click intent carries the index the widget was showing when the
	 * intent was built.
	 */
	private static final String CURRENT_TRENDING_INDEX = "currentTrendingIndex";
	
	/**
	 * These fields are static, so they are shared by every provider instance for as long as the
	 * process lives. Methods below reload them from the history store whenever mTrendingItems is
	 * found null.
	 */
	private static Context mContext;
	/**
	 * Position in mTrendingItems that new or reset controllers start on; -1 means no data is
	 * loaded.
	 */
	private static int mCenterIndex = -1;
	private static ArrayList<WheelTrendingItem> mTrendingItems;
	private static ImageDataLoader mImageDataLoader;
	
	/**
	 * Maps each app widget id to its controller; created lazily by addNewWidgetControler, so it
	 * stays null until the first controller exists.
	 */
	private static HashMap<Integer, SingleWidgetControler> mWidgets = null;
	
	/**
	 * Receives the loader's success message and runs the refresh on the Looper of the thread that
	 * built this provider. If nothing is loaded yet, it first restores data and rebuilds a
	 * controller for every registered widget before recentering all of them.
	 */
	private Handler mWheelTrendingUpdateHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(mTrendingItems == null){
				restoreTrendingData();
				restoreControlers(mContext);
			}
			newTrendingData();
			
		}
	};
	
	/**
	 * Passed to the trending loader by getTrendingData; only success triggers a refresh, while
	 * cancel and failure leave the widgets as they are.
	 */
	ILoaderCallBack mWheelTrendingLoaderCallBack = new ILoaderCallBack(){

		@Override
		public void onCancel() {
		}

		@Override
		public void onFail() {
		}

		@Override
		public void onSucess() {
			mWheelTrendingUpdateHandler.sendEmptyMessage(0);
		}
		
	};
	
	/**
	 * Eleven star images in half-star steps from 0.0 to 5.0, indexed by getRatingDrawable.
	 */
	private static int[] mRatingDrawables={
		R.drawable.widget_rating_0_0,		
		R.drawable.widget_rating_0_5,	
		R.drawable.widget_rating_1_0,
		R.drawable.widget_rating_1_5,
		R.drawable.widget_rating_2_0,
		R.drawable.widget_rating_2_5,
		R.drawable.widget_rating_3_0,
		R.drawable.widget_rating_3_5,
		R.drawable.widget_rating_4_0,
		R.drawable.widget_rating_4_5,
		R.drawable.widget_rating_5_0};

	/**
	 * With no data in memory, it tries the history store first. If that is empty too, it starts a
	 * network load and returns without drawing; the handler redraws once data arrives.
	 * restoreTrendingData runs before restoreControlers so the rebuilt controllers start on the
	 * freshly computed center.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		// Update each of the widgets with the remote adapter
		mContext = context.getApplicationContext();
		
		boolean exist;
		int count;
		
		if(mTrendingItems == null){
			restoreTrendingData();
			restoreControlers(context);
			if(mTrendingItems == null){
				getTrendingData(context);
				return;				
			}
		}
		
		count = appWidgetIds.length;
        for (int i = 0; i < count; i++) {
        	
        	// Ids can reach onUpdate before any controller exists for them, so one is created on
        	// demand before drawing.
        	exist = checkWidgetControler(context, appWidgetIds[i]);
            
            if(!exist){
            	addNewWidgetControler(context, appWidgetIds[i]);
            }
            
            mWidgets.get(new Integer(appWidgetIds[i])).onUpdateDisplay(context, mTrendingItems);
        }
        
        // Drops controllers whose ids the AppWidgetManager no longer reports for this provider.
        if(mWidgets != null && mWidgets.size() > 0){
        	clearUnAvailableControlers(context, appWidgetManager);
        }
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Removes controllers for deleted widget ids so later broadcasts and image callbacks no
		// longer redraw them.
		super.onDeleted(context, appWidgetIds);
		Integer key;
		if(mWidgets!=null){
			for(int i=0; i<appWidgetIds.length; i++){
				key = new Integer(appWidgetIds[i]);
				if(mWidgets.containsKey(key)){
					mWidgets.remove(key);
				}
			}
		}
	}
	
	/**
	 * Only reloads the stored trending data; controllers are created later by onUpdate or
	 * onReceive.
	 */
	@Override
	public void onEnabled(Context context) {
		mContext = context.getApplicationContext();
		if(mTrendingItems == null){
			restoreTrendingData();
		}
		super.onEnabled(context);
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}
	
	/**
	 * The same intents carry platform widget actions and this widget's click actions. A controller
	 * is made for any valid widget id first, so the routing step at the end finds one in the map.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		mContext = context.getApplicationContext();
		boolean exist;
		String action = intent.getAction();
		int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		if(id != AppWidgetManager.INVALID_APPWIDGET_ID){
			exist = checkWidgetControler(context, id);
			if(!exist){
				addNewWidgetControler(context, id);
			}
		}
		
		// The data-update action is handled here and is not passed to super.
		if(action.equals(TRENDING_DATA_UPDATE)){
			if(mTrendingItems == null){
				restoreTrendingData();
				restoreControlers(context);
			}			
			newTrendingData();
		}else{
			// AppWidgetProvider.onReceive dispatches the standard widget actions to onUpdate,
			// onDeleted, onEnabled and onDisabled. For those actions the method then returns
			// below, so only click actions reach the controller.
			super.onReceive(context, intent);
			
			if(id == AppWidgetManager.INVALID_APPWIDGET_ID){
				return;
			}
			
			if(action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED) 
					|| action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED) 
					|| action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED) 
					|| action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)){
				
				return;
				
			}

			// Click handlers in the controller read mTrendingItems.size() directly, so data must
			// be present before routing. If the store is still empty, every widget is reset to -1
			// and drawn empty instead.
			if(mTrendingItems == null){
				restoreTrendingData();
				if(mTrendingItems == null){
					resetAllWidgets(-1);
					return;
				}
			}
			
			mWidgets.get(new Integer(id)).onReceive(context, intent);
		}
	}
	/**
	 * Builds a set of the ids currently registered for this provider and removes map entries
	 * missing from it. iterator.remove is how the map's key set is pruned during iteration.
	 */
	private synchronized void clearUnAvailableControlers(Context context, AppWidgetManager appWidgetManager){

		ComponentName cn = new ComponentName(context, WidgetProvider.class);
    	int[] widgetIds = appWidgetManager.getAppWidgetIds(cn);
    	int i;
    	int widgetIdsCount = widgetIds==null?0:widgetIds.length;
    	
    	HashSet<Integer> sets = new HashSet<Integer>();
    	for(i=0; i<widgetIdsCount; i++){
    		sets.add(new Integer(widgetIds[i]));
    	}
    	
    	Set<Integer> keyset = mWidgets.keySet();
    	Iterator<Integer> iterator = keyset.iterator();
    	Integer key;
    	while(iterator.hasNext()){
    		key = iterator.next();
    		if(!sets.contains(key)){
    			iterator.remove();
    		}
    	}

	}
	
	/**
	 * Adds a controller for every widget id registered for this provider. put replaces any
	 * existing controller for an id, so each one restarts at the current mCenterIndex.
	 */
	private void restoreControlers(Context context){
		
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Get all ids
	    ComponentName cn = new ComponentName(context, WidgetProvider.class);
    	int[] widgetIds = manager.getAppWidgetIds(cn);
    	
    	int i;
    	int widgetIdsCount = widgetIds==null?0:widgetIds.length;
    	for(i=0; i<widgetIdsCount; i++){
    		addNewWidgetControler(context, widgetIds[i]);
    	}
	}
	
	private boolean checkWidgetControler(Context context, int appWidgetId){
		
		if(mWidgets == null){
			return false;
		}else{
			return mWidgets.containsKey(new Integer(appWidgetId));
		}
	}
	
	/**
	 * A new controller starts on mCenterIndex; it is only stored here, and drawing is left to the
	 * caller.
	 */
	private void addNewWidgetControler(Context context, int appWidgetId){
		if(mWidgets == null){
			mWidgets = new HashMap<Integer, SingleWidgetControler>();
		}
		SingleWidgetControler controler = new SingleWidgetControler(this, context, appWidgetId);
		controler.reset(context, mCenterIndex);
		mWidgets.put(new Integer(appWidgetId), controler);
	}
	
	/**
	 * Moves every controller to the given index and redraws it. A null or empty mTrendingItems
	 * makes each controller draw the blank layout and set its index to -1.
	 */
	private void resetAllWidgets(int center){
		if(mWidgets==null || mWidgets.size() == 0){
			return;
		}
		Collection<SingleWidgetControler> sets = mWidgets.values();
		Iterator<SingleWidgetControler> iterator = sets.iterator();
		
		SingleWidgetControler controler;
		
		while(iterator.hasNext()){
			controler = iterator.next();
			controler.reset(mContext, center);
			controler.onUpdateDisplay(mContext, mTrendingItems);
		}
				
	}	
	
	/**
	 * Starts the network trending loader only when the history store has no trending record. It
	 * returns false on both paths; results arrive through mWheelTrendingLoaderCallBack.
	 */
	private boolean getTrendingData(Context context){

		WheelTrendingLoader wheelTrendingLoader = LoaderFactory.loaderFactory(context).wheelTrendingLoader();
		HistoryLoader historyLoader = LoaderFactory.loaderFactory().historyLoader();
		
		boolean hasWheelTrendingHistory = historyLoader.hasWheelTrendingHistory();

		if(!hasWheelTrendingHistory){
			wheelTrendingLoader.setCallback(mWheelTrendingLoaderCallBack);
			wheelTrendingLoader.execute();
		}else{
			return false;
		}
		
		return false;
		
	}
	
	/**
	 * Flattens the stored categories into one list and points mCenterIndex at the middle item of
	 * the middle category. For category sizes 4, 6 and 3, center is 3/2 = 1: the first category
	 * adds 4 and the middle one adds 6/2 = 3, giving index 7 of 13. Null or empty categories are
	 * skipped and add nothing. With no stored categories at all, both fields are cleared to -1 and
	 * null.
	 */
	private void restoreTrendingData(){
		
		ArrayList<WheelTrending> trendings = LoaderFactory.loaderFactory(mContext).historyLoader().getWheelTrendingHistory();
		ArrayList<WheelTrendingItem> category;
		
		if(trendings != null && trendings.size() > 0){
			
			mCenterIndex = 0;
			
			int i;
			int center = trendings.size()/2;
			
			mTrendingItems = new ArrayList<WheelTrendingItem>();
			for(i=0; i<trendings.size(); i++){
				category = trendings.get(i).getItems();
				if(category != null && category.size() > 0){
					mTrendingItems.addAll(category);
					
					if(i < center){
						mCenterIndex += category.size();
					}else if(i == center){
						mCenterIndex += category.size()/2;
					}
				}
			}
		}else{
			mCenterIndex = -1;
			mTrendingItems = null;
		}
		
	}
	
	// recalculate center
	private void newTrendingData(){

		restoreTrendingData();
		resetAllWidgets(mCenterIndex);
	}	
	
	/**
	 * Rounds the rating up to the next half star and caps it at the last image. For rating 3.2,
	 * 3.2/0.5 truncates to 6; 6*0.5 = 3.0 is below 3.2, so the index becomes 7, the 3.5 image. A
	 * rating of 4.0 stays at 8, and 6.0 gives 12, capped to 10.
	 */
	private static int getRatingDrawable(float rating){

		int index = (int)(rating/0.5);
		if((index*0.5)<rating){
			index++;
		}

		if(index > mRatingDrawables.length-1){
			index = mRatingDrawables.length-1;
		}
		
		return mRatingDrawables[index];
	}

	/**
	 * Called by ImageDataLoader when an icon download finishes. The bytes themselves are not
	 * stored here; each controller decides from the URL whether it shows that icon and redraws
	 * itself.
	 */
	@Override
	public void imageBytesLoaded(String imageUrl, byte[] imageBytes) {

		if(mWidgets==null || mWidgets.keySet() == null || imageBytes == null){
			return;
		}
		
		Collection<SingleWidgetControler> widgets = mWidgets.values();
		Iterator<SingleWidgetControler> iterator = widgets.iterator();
		SingleWidgetControler controler;
		
		while(iterator.hasNext()){
			controler = iterator.next();
			if(controler!=null){
				controler.refreshWidgetImage(mContext, imageUrl);
			}
		}
		
	}
	
	/**
	 * Per-widget state: the index that widget is centered on and the RemoteViews last pushed to
	 * it. Its fields and helpers read the outer class's static item list, context and image
	 * loader.
	 */
	private static class SingleWidgetControler{
		/**
		 * The provider instance that created this controller; passed to the image loader as the
		 * callback for downloads started during a redraw.
		 */
		WidgetProvider mProvider = null;
		
		/**
		 * Index into mTrendingItems of the item in the middle slot; -1 means the widget shows the
		 * empty layout.
		 */
		private int mCurrentTrendingIndex;
		private int mWidgetId;
		private RemoteViews mRemoteViews;

		public SingleWidgetControler(WidgetProvider provider, Context context, int widgetId){
			mWidgetId = widgetId;
			mCurrentTrendingIndex = -1;
			mProvider = provider;
		}
		
		/**
		 * An index past the end, for example after a reload returned fewer items, is pulled back
		 * to size/2 before drawing.
		 */
		public void onUpdateDisplay(Context context, ArrayList<WheelTrendingItem> trendingItems){

			if(trendingItems == null || trendingItems.size() == 0){
				mCurrentTrendingIndex = -1;
				updateWidgetDisplayEmpty(context);
			}else{
				
				if(mCurrentTrendingIndex >= trendingItems.size()){
					mCurrentTrendingIndex = trendingItems.size()/2;
				}
				
				updateWidgetDisplay(context);						
			}
		}	
		
		/**
		 * Sets the index only; the caller is expected to redraw.
		 */
		public void reset(Context context, int center){
			mCurrentTrendingIndex = center;
		}
		
		/**
		 * Intents meant for another widget id are ignored. Each branch first resyncs the index
		 * from the intent, which holds the position drawn when the view was built. This matters
		 * when the controller was recreated and reset to the center since then. Each move is
		 * applied only when it keeps the index inside the list; with 10 items and index 8, the
		 * far-right icon needs 8 < 8 and so does nothing.
		 */
		public void onReceive(Context context, Intent intent){
			int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			
			if( id == mWidgetId){
				WheelTrendingItem trendingItem;
				if(intent.getAction().equals(LEFT_ARROW_CLICK_ACTION)){
					mCurrentTrendingIndex = intent.getIntExtra(CURRENT_TRENDING_INDEX, mCurrentTrendingIndex);
					if(mCurrentTrendingIndex > 0){
						changeCurrentIndex(context, -1);
					}
				}else if(intent.getAction().equals(RIGHT_ARROW_CLICK_ACTION)){
					mCurrentTrendingIndex = intent.getIntExtra(CURRENT_TRENDING_INDEX, mCurrentTrendingIndex);
					if(mCurrentTrendingIndex < mTrendingItems.size()-1){
						changeCurrentIndex(context, 1);
					}				
				}else if(intent.getAction().equals(ICON_VIEW_LEFT_FIRST_CLICK_ACTION)){
					mCurrentTrendingIndex = intent.getIntExtra(CURRENT_TRENDING_INDEX, mCurrentTrendingIndex);
					if(mCurrentTrendingIndex > 1){
						changeCurrentIndex(context, -2);
					}
				}else if(intent.getAction().equals(ICON_VIEW_LEFT_SECOND_CLICK_ACTION)){
					mCurrentTrendingIndex = intent.getIntExtra(CURRENT_TRENDING_INDEX, mCurrentTrendingIndex);
					if(mCurrentTrendingIndex > 0){
						changeCurrentIndex(context, -1);
					}
				}else if(intent.getAction().equals(ICON_VIEW_CENTER_CLICK_ACTION)){
					
					// A valid index opens MainActivity on that app's details. Otherwise the widget
					// falls back to the empty layout.
					mCurrentTrendingIndex = intent.getIntExtra(CURRENT_TRENDING_INDEX, mCurrentTrendingIndex);
					
					if(mTrendingItems != null && mTrendingItems.size() > 0
							&& mCurrentTrendingIndex >= 0 
							&& mCurrentTrendingIndex < mTrendingItems.size()){
						trendingItem = mTrendingItems.get(mCurrentTrendingIndex);
						Intent gotoDetailActivity = new Intent(mContext, MainActivity.class);
						gotoDetailActivity.putExtra(IntentExtraKeys.MAIN_ACTIVITY_LAUNCH_FROM_WIDGET_MODE_INT, MainActivity.MAIN_ACTIVITY_LAUNCH_FROM_WIDGET_PROFILE);
						gotoDetailActivity.putExtra(IntentExtraKeys.MAIN_ACTIVITY_DETAIL_APPID_STRING, trendingItem.getAppId());
						gotoDetailActivity.putExtra(IntentExtraKeys.MAIN_ACTIVITY_DETAIL_GROUPID_STRING, trendingItem.getGroupId());
						// NEW_TASK is needed because the activity is started from an application
						// context rather than an activity.
						gotoDetailActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(gotoDetailActivity);
					}else{
						mCurrentTrendingIndex = -1;
						updateWidgetDisplayEmpty(context);
					}
				}else if(intent.getAction().equals(ICON_VIEW_RIGHT_SECOND_CLICK_ACTION)){
					mCurrentTrendingIndex = intent.getIntExtra(CURRENT_TRENDING_INDEX, mCurrentTrendingIndex);
					if(mCurrentTrendingIndex < mTrendingItems.size()-1){
						changeCurrentIndex(context, 1);
					}					
				}else if(intent.getAction().equals(ICON_VIEW_RIGHT_FIRST_CLICK_ACTION)){
					mCurrentTrendingIndex = intent.getIntExtra(CURRENT_TRENDING_INDEX, mCurrentTrendingIndex);
					if(mCurrentTrendingIndex < mTrendingItems.size()-2){
						changeCurrentIndex(context, 2);
					}					
				}else if(intent.getAction().equals(SEARCH_BOX_CLICK_ACTION)){
					mCurrentTrendingIndex = intent.getIntExtra(CURRENT_TRENDING_INDEX, mCurrentTrendingIndex);
					Intent gotoSearchActivity = new Intent(mContext, MainActivity.class);
					gotoSearchActivity.putExtra(IntentExtraKeys.MAIN_ACTIVITY_LAUNCH_FROM_WIDGET_MODE_INT, MainActivity.MAIN_ACTIVITY_LAUNCH_FROM_WIDGET_SEARCH);
					gotoSearchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(gotoSearchActivity);						
				}else if(intent.getAction().equals(QR_BUTTON_CLICK_ACTION)){
					mCurrentTrendingIndex = intent.getIntExtra(CURRENT_TRENDING_INDEX, mCurrentTrendingIndex);
					Intent gotoScanActivity = new Intent(mContext, MainActivity.class);
					gotoScanActivity.putExtra(IntentExtraKeys.MAIN_ACTIVITY_LAUNCH_FROM_WIDGET_MODE_INT, MainActivity.MAIN_ACTIVITY_LAUNCH_FROM_WIDGET_QR_SCAN);
					gotoScanActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(gotoScanActivity);						
				}
			}
		}
		
		/**
		 * Scans the same five-item window that updateWidgetDisplay draws, clipped to the list. For
		 * index 1 of 10 items, start is 0 and end is 4, covering items 0 to 3. The widget is
		 * redrawn once for each matching item, so a URL that appears twice redraws twice.
		 */
		public void refreshWidgetImage(Context context, String uri){
			
			if(mCurrentTrendingIndex < 0
					|| mTrendingItems==null
					|| mTrendingItems.size() <= mCurrentTrendingIndex){
				return;
			}
			
			int start = Math.max(0, mCurrentTrendingIndex - 2);
			int end = Math.min(mCurrentTrendingIndex + 3, mTrendingItems.size());
			
			for(int i = start; i < end; i++){
				if(mTrendingItems.get(i).getSmallIcon().equals(uri)){
					updateWidgetDisplay(context);
				}
			}
		}
		
		/**
		 * Upper bounds are checked by the callers in onReceive. This only handles a negative index
		 * or missing data, which shows the empty layout instead of moving.
		 */
		private void changeCurrentIndex(Context context, int offset){
			
			if(mCurrentTrendingIndex < 0 || mTrendingItems==null || mTrendingItems.size() <= 0){				
				mCurrentTrendingIndex = -1;
				updateWidgetDisplayEmpty(context);
				return;
			}
			
			mCurrentTrendingIndex += offset;			
			updateWidgetDisplay(context);
		}
		
		/**
		 * Buttons are still wired, with the index -1, so search and QR scan keep working while no
		 * items are shown.
		 */
		private void updateWidgetDisplayEmpty(Context context){
			
			mRemoteViews = new RemoteViews(context.getPackageName(),R.layout.widgetbody);
			setupActions(mRemoteViews, context, mWidgetId);
			mRemoteViews.setViewVisibility(R.id.app_info_layout, View.INVISIBLE);

			mRemoteViews.setImageViewResource(R.id.app_icon_view_1, R.drawable.blank);
			mRemoteViews.setImageViewResource(R.id.app_icon_view_2, R.drawable.blank);
			mRemoteViews.setImageViewResource(R.id.app_icon_view_3, R.drawable.blank);
			mRemoteViews.setImageViewResource(R.id.app_icon_view_4, R.drawable.blank);
			mRemoteViews.setImageViewResource(R.id.app_icon_view_5, R.drawable.blank);
			
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(mWidgetId, mRemoteViews);
		
		}
		
		/**
		 * Builds a fresh layout and fills the five slots for index-2 to index+2, hiding slots that
		 * fall outside the list. With index 0, the first two slots are hidden. The info row reads
		 * the current item directly, so the index must address an item in mTrendingItems.
		 */
		private void updateWidgetDisplay(Context context){

			mRemoteViews = new RemoteViews(context.getPackageName(),R.layout.widgetbody);
			
			int startIndex = mCurrentTrendingIndex - 2;
			int endIndex = mCurrentTrendingIndex + 2;
			int trendingsSize = mTrendingItems.size();
			
			int appIconViewIndex = 0;
			WheelTrendingItem trendingItem;
			int[] iconViewLayoutId = new int[]{R.id.app_icon_view_1, 
					R.id.app_icon_view_2, 
					R.id.app_icon_view_3, 
					R.id.app_icon_view_4, 
					R.id.app_icon_view_5};

			int index;
			for(index = startIndex; index <= endIndex; index++){
				if(index < 0 || index >= trendingsSize){
					mRemoteViews.setViewVisibility(iconViewLayoutId[appIconViewIndex], View.INVISIBLE);
					
				}else{
					trendingItem = mTrendingItems.get(index);
					
					String imageUrl = trendingItem.getSmallIcon();
					
					HistoryLoader historyLoader = LoaderFactory.loaderFactory(mContext).historyLoader();
					// Icon bytes are looked up in the history store first; only a miss goes to the
					// image loader.
					byte[] imageData = historyLoader.getWheelTrendingImageData(imageUrl);
					
					if(imageData == null){
						if(mImageDataLoader == null){
							mImageDataLoader = LoaderFactory.loaderFactory(mContext).imageDataLoader();
						}
						
						// A miss is asked for again without cache, with the provider as the
						// callback. A null or empty result shows a blank icon for now.
						imageData = mImageDataLoader.loadImageDataWithoutCache(imageUrl, mProvider);
						if(imageData == null || imageData.length == 0){
							mRemoteViews.setImageViewResource(iconViewLayoutId[appIconViewIndex], R.drawable.blank);
						}else{
							
							// The scaled bitmap is recycled after the rounded one is built from
							// it; only the rounded one is handed to the view.
							Bitmap bitmap = ImageUtil.getFitHeightBitmap(context, imageData, IMAGE_VIEW_HEIGHT);
							Bitmap roundedCornerBitmap = ImageUtil.getRoundedCornerBitmap(bitmap);
							if(bitmap != null){
								bitmap.recycle();
							}
							
							// Bytes obtained from the loader are saved to the history store, so
							// the next redraw takes the cached path.
							historyLoader.addWheelTrendingImageData(imageUrl, imageData);
							mRemoteViews.setImageViewBitmap(iconViewLayoutId[appIconViewIndex], roundedCornerBitmap);
							
						}

						mRemoteViews.setViewVisibility(iconViewLayoutId[appIconViewIndex], View.VISIBLE);
						
					}else{
						Bitmap bitmap = ImageUtil.getFitHeightBitmap(context, imageData, IMAGE_VIEW_HEIGHT);
						Bitmap roundedCornerBitmap = ImageUtil.getRoundedCornerBitmap(bitmap);
						if(bitmap != null){
							bitmap.recycle();
						}
						
						mRemoteViews.setImageViewBitmap(iconViewLayoutId[appIconViewIndex], roundedCornerBitmap);
						mRemoteViews.setViewVisibility(iconViewLayoutId[appIconViewIndex], View.VISIBLE);
					}
					
				}				
				appIconViewIndex++;
			}
			

			WheelTrendingItem currentTrending = mTrendingItems.get(mCurrentTrendingIndex);
		
			mRemoteViews.setTextViewText(R.id.app_name_textview, currentTrending.getTitle());
			
			String priceDisplay = currentTrending.getPrice();
			// An empty price string is shown as the localized free label. The review count is
			// always written as (0).
			mRemoteViews.setTextViewText(R.id.app_price_textview, priceDisplay.equals("")?mContext.getString(R.string.price_free):priceDisplay);
			mRemoteViews.setTextViewText(R.id.app_review_textview, String.format("(%d)", 0));
			mRemoteViews.setImageViewResource(R.id.app_rating_imageview, getRatingDrawable(currentTrending.getRanking()));

			mRemoteViews.setViewVisibility(R.id.app_info_layout, View.VISIBLE);
			
			// Click intents are rebuilt on every redraw so they carry the index now being shown.
			setupActions(mRemoteViews, context, mWidgetId);
			
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(mWidgetId, mRemoteViews);
			
		}
		
		/**
		 * Returns the views from the most recent redraw; null until the first redraw.
		 */
		public RemoteViews getRemoteView(){
			return mRemoteViews;
		}	
		
		/**
		 * Each PendingIntent uses the widget id as its request code and a distinct action. This
		 * keeps intents for different widgets and different buttons apart, while
		 * FLAG_UPDATE_CURRENT replaces the extras of an existing one with the latest index. Each
		 * icon intent also carries its slot position, 0 to 4, under
		 * APP_WIDGET_ICON_VIEW_INDEX_INT.
		 */
		private void setupActions(RemoteViews views, Context context, int appWidgetId){

            Intent intentSearchBoxClick = new Intent(SEARCH_BOX_CLICK_ACTION);
            intentSearchBoxClick.putExtra(CURRENT_TRENDING_INDEX, mCurrentTrendingIndex);
            intentSearchBoxClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pendingIntentSearchBoxClick = PendingIntent.getBroadcast(context, appWidgetId, intentSearchBoxClick, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.text_input_button, pendingIntentSearchBoxClick);
			
            Intent intentIconViewLeftFirstClick = new Intent(ICON_VIEW_LEFT_FIRST_CLICK_ACTION);
            intentIconViewLeftFirstClick.putExtra(CURRENT_TRENDING_INDEX, mCurrentTrendingIndex);
            intentIconViewLeftFirstClick.putExtra(IntentExtraKeys.APP_WIDGET_ICON_VIEW_INDEX_INT, 0);
            intentIconViewLeftFirstClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pendingIntentIconViewLeftFirstClick = PendingIntent.getBroadcast(context, appWidgetId, intentIconViewLeftFirstClick, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.app_icon_view_1, pendingIntentIconViewLeftFirstClick);

            Intent intentIconViewLeftSecondClick = new Intent(ICON_VIEW_LEFT_SECOND_CLICK_ACTION);
            intentIconViewLeftSecondClick.putExtra(CURRENT_TRENDING_INDEX, mCurrentTrendingIndex);
            intentIconViewLeftSecondClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intentIconViewLeftSecondClick.putExtra(IntentExtraKeys.APP_WIDGET_ICON_VIEW_INDEX_INT, 1);
            PendingIntent pendingIntentIconViewLeftSecondClick = PendingIntent.getBroadcast(context, appWidgetId, intentIconViewLeftSecondClick, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.app_icon_view_2, pendingIntentIconViewLeftSecondClick);

            Intent intentIconViewCenterClick = new Intent(ICON_VIEW_CENTER_CLICK_ACTION);
            intentIconViewCenterClick.putExtra(CURRENT_TRENDING_INDEX, mCurrentTrendingIndex);
            intentIconViewCenterClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intentIconViewCenterClick.putExtra(IntentExtraKeys.APP_WIDGET_ICON_VIEW_INDEX_INT, 2);
            PendingIntent pendingIntentIconViewCenterClick = PendingIntent.getBroadcast(context, appWidgetId, intentIconViewCenterClick, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.app_icon_view_3, pendingIntentIconViewCenterClick);

            Intent intentIconViewRightSecondClick = new Intent(ICON_VIEW_RIGHT_SECOND_CLICK_ACTION);
            intentIconViewRightSecondClick.putExtra(CURRENT_TRENDING_INDEX, mCurrentTrendingIndex);
            intentIconViewRightSecondClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intentIconViewRightSecondClick.putExtra(IntentExtraKeys.APP_WIDGET_ICON_VIEW_INDEX_INT, 3);
            PendingIntent pendingIntentIconViewRightSecondClick = PendingIntent.getBroadcast(context, appWidgetId, intentIconViewRightSecondClick, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.app_icon_view_4, pendingIntentIconViewRightSecondClick);

            Intent intentIconViewRightFirstClick = new Intent(ICON_VIEW_RIGHT_FIRST_CLICK_ACTION);
            intentIconViewRightFirstClick.putExtra(CURRENT_TRENDING_INDEX, mCurrentTrendingIndex);
            intentIconViewRightFirstClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intentIconViewRightFirstClick.putExtra(IntentExtraKeys.APP_WIDGET_ICON_VIEW_INDEX_INT, 4);
            PendingIntent pendingIntentIconViewRightFirstClick = PendingIntent.getBroadcast(context, appWidgetId, intentIconViewRightFirstClick, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.app_icon_view_5, pendingIntentIconViewRightFirstClick);

            Intent intentLeftArrowClick = new Intent(LEFT_ARROW_CLICK_ACTION);
            intentLeftArrowClick.putExtra(CURRENT_TRENDING_INDEX, mCurrentTrendingIndex);
            intentLeftArrowClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pendingIntentLeftArrowClick = PendingIntent.getBroadcast(context, appWidgetId, intentLeftArrowClick, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.move_left_button, pendingIntentLeftArrowClick);

            Intent intentRightArrowClick = new Intent(RIGHT_ARROW_CLICK_ACTION);
            intentRightArrowClick.putExtra(CURRENT_TRENDING_INDEX, mCurrentTrendingIndex);
            intentRightArrowClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pendingIntentRightArrowClick = PendingIntent.getBroadcast(context, appWidgetId, intentRightArrowClick, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.move_right_button, pendingIntentRightArrowClick);

            Intent intentQRScanClick = new Intent(QR_BUTTON_CLICK_ACTION);
            intentQRScanClick.putExtra(CURRENT_TRENDING_INDEX, mCurrentTrendingIndex);
            intentQRScanClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pendingIntentQRScanClick = PendingIntent.getBroadcast(context, appWidgetId, 
            		intentQRScanClick, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.qr_scan_button, pendingIntentQRScanClick);
		}
	}
}
