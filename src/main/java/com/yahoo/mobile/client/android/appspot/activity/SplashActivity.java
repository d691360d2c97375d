/*
 * Shows a splash screen while wheel trending data is either downloaded or rebuilt from stored
 * history, then opens MainActivity. onCreate picks the path. The loader callback or a history
 * thread then posts to mWheelTrendingUpdateHandler, which broadcasts a widget update on success
 * and, on either outcome, sends FINISH to the frame handler. That handler cycles splash frames
 * every 400 ms. It launches MainActivity once at least eight frames have shown, or at once when no
 * download runs. The first window focus plays a one-time yodel sound, starts the frame animation
 * and places a message overlay whose images a separate handler advances.
 */
package com.yahoo.mobile.client.android.appspot.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.yahoo.mobile.client.android.appspot.R;
import com.yahoo.mobile.client.android.appspot.appwidget.WidgetProvider;
import com.yahoo.mobile.client.android.appspot.loader.HistoryLoader;
import com.yahoo.mobile.client.android.appspot.loader.ILoaderCallBack;
import com.yahoo.mobile.client.android.appspot.loader.LoaderFactory;
import com.yahoo.mobile.client.android.appspot.loader.WheelTrendingLoader;
import com.yahoo.mobile.client.android.appspot.util.ApplicationSettings;

public class SplashActivity extends BaseActivity {
	/**
	 * Message codes for mSplashImageViewHandler: START resets the cycle, PROCESS advances one
	 * frame and reschedules itself, and FINISH advances frames until the minimum count is reached
	 * and then leaves for MainActivity.
	 */
	private static final int SPLASH_IMAGE_MESSAGE_START = 0;
	private static final int SPLASH_IMAGE_MESSAGE_PROCESS = 1;
	private static final int SPLASH_IMAGE_MESSAGE_FINISH = 2;

	/**
	 * Codes for mWheelTrendingUpdateHandler; both end the splash, but only success broadcasts a
	 * widget update.
	 */
	private static final int TRENDING_LOADER_MESSAGE_SUCESS = 0;
	private static final int TRENDING_LOADER_MESSAGE_FAIL = 1;

	/**
	 * Frames are shown in order and wrap back to index 0, so the plain splash alternates with the
	 * left and right images.
	 */
	private static final int[] SPLASH_IMAGE_RESOURCES = new int[] {
		R.drawable.splash,
		R.drawable.splash_left,
		R.drawable.splash,
		R.drawable.splash_right
	};

	/**
	 * Size of the splash artwork in image pixels; showSplashMessage uses it with the margins below
	 * to place the message overlay on screens of other shapes.
	 */
	private static final int SPLASH_IMAGE_WIDTH = 600;
	private static final int SPLASH_IMAGE_HEIGHT = 800;

	/**
	 * Top-left corner of the message box, measured in splash image pixels before scaling.
	 */
	private static final int SPLASH_IMAGE_MARGIN_LEFT = 200;
	private static final int SPLASH_IMAGE_MARGIN_TOP = 290;

	private static final int SPLASH_IMAGE_ANIMATION_DELAY = 1000;
	private static final int SPLASH_IMAGE_ANIMATION_DURATION = 400;
	/**
	 * FINISH keeps the animation going until this many frame steps have been counted, so even a
	 * fast download shows two full cycles of the four frames.
	 */
	private static final int SPLASH_IMAGE_ANIMATION_COUNT_MIN = 8;

	private static final int SPLASH_YODEL_SOUND_DELAY = 1000;
	/**
	 * Preference key whose stored value marks that the yodel has already played; the value written
	 * is the key string itself.
	 */
	private static final String SPLASH_YODEL_SOUND_STAMP = "SplashYodelSoundStamp";

	/**
	 * Indices 0 to 2 are shown at long intervals; indices 3 to 6 then loop at short intervals, as
	 * traced in mSplashMessageHandler.
	 */
	private static final int[] SPLASH_MESSAGE_RESOURCES = new int[] {
		R.drawable.splash_message_1,
		R.drawable.splash_message_2,
		R.drawable.splash_message_3,
		R.drawable.splash_message_4_0,
		R.drawable.splash_message_4_1,
		R.drawable.splash_message_4_2,
		R.drawable.splash_message_4_3
	};

	private static final int SPLASH_MESSAGE_WIDTH = 310;
	private static final int SPLASH_MESSAGE_HEIGHT = 150;

	private static final int SPLASH_MESSAGE_ANIMATION_DURATION_LONG = 10 * 1000;
	private static final int SPLASH_MESSAGE_ANIMATION_DURATION_SHORT = 1 * 1000;

	private ImageView mSplashImageView;

	private View mSplashMessageLayout;
	private ImageView mSplashMessageView;

	private int mSplashImageIndex;
	private int mSplashImageAnimCount;
	/**
	 * True only when fresh data is being downloaded. It decides whether frames animate, whether
	 * FINISH waits for the minimum count, and whether the message overlay cycles.
	 */
	private boolean mSplashImageAnimted;

	private int mSplashMessageIndex;
	/**
	 * While true, message changes fade out and back in; it turns false after index 3, so later
	 * images swap instantly.
	 */
	private boolean mSplashMessageAnimted;

	/**
	 * Set in onCreate and cleared on the first focus gain, so onWindowFocusChanged does its setup
	 * only once.
	 */
	private boolean mInitilized;

	private MediaPlayer mMediaPlayer;

	private WheelTrendingLoader mWheelTrendingLoader;
	private HistoryLoader mHistoryLoader;
	
	// Handler to update splach image resoruces
	private Handler mSplashImageViewHandler = new Handler() {
		// Created as a field initializer, so it runs on the main thread that builds the activity
		// and can touch views directly. With START at count 0 followed by three PROCESS steps
		// (count 3), a FINISH then shows five more frames (counts 4 to 8) at 400 ms each before
		// the launch.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			if (msg.what == SPLASH_IMAGE_MESSAGE_START) {
				mSplashImageIndex = 0;
				mSplashImageAnimCount = 0;
				mSplashImageView.setImageResource(SPLASH_IMAGE_RESOURCES[0]);
				mSplashImageViewHandler.sendEmptyMessageDelayed(SPLASH_IMAGE_MESSAGE_PROCESS, SPLASH_IMAGE_ANIMATION_DURATION);
			} else if (msg.what == SPLASH_IMAGE_MESSAGE_PROCESS) {
				mSplashImageIndex++;
				mSplashImageAnimCount++;

				if (mSplashImageIndex >= SPLASH_IMAGE_RESOURCES.length) {
					mSplashImageIndex = 0;
				}

				mSplashImageView.setImageResource(SPLASH_IMAGE_RESOURCES[mSplashImageIndex]);
				mSplashImageViewHandler.sendEmptyMessageDelayed(SPLASH_IMAGE_MESSAGE_PROCESS, SPLASH_IMAGE_ANIMATION_DURATION);
			} else if (msg.what == SPLASH_IMAGE_MESSAGE_FINISH) {
				if (!mSplashImageAnimted || mSplashImageAnimCount >= SPLASH_IMAGE_ANIMATION_COUNT_MIN) {
					// Drops the pending message step before leaving, so it does not fire after
					// finish.
					mSplashMessageHandler.removeMessages(0);

					Intent intent = new Intent(SplashActivity.this, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra(IntentExtraKeys.MAIN_ACTIVITY_TRENDING_UPDATED_BOOLEAN, true);
					startActivity(intent);
					finish();
				} else {
					mSplashImageIndex++;
					mSplashImageAnimCount++;

					if (mSplashImageIndex >= SPLASH_IMAGE_RESOURCES.length) {
						mSplashImageIndex = 0;
					}

					mSplashImageView.setImageResource(SPLASH_IMAGE_RESOURCES[mSplashImageIndex]);
					mSplashImageViewHandler.sendEmptyMessageDelayed(SPLASH_IMAGE_MESSAGE_FINISH, SPLASH_IMAGE_ANIMATION_DURATION);
				}
			}
		};
	};

	// Handler to update splash yodel sound
	private Handler mSplashYodelSoundHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			// Created only when the delayed message fires; onDestroy releases it if it was set.
			mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.yodel);
			mMediaPlayer.start();
		};
	};
	
	// Handler to update splash message resoruces
	private Handler mSplashMessageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			// Starts at -1 and is set to 0 by showSplashMessage, so the first step shows index 1.
			// Trace: 1 and 2 fade in at 10 s gaps; 3 fades in and clears the fade flag; 4, 5 and 6
			// swap at 1 s; at 6 the index drops to 2, so the next step shows 3, looping 3 to 6.
			mSplashMessageIndex++;

			updateSplashMessage(mSplashMessageIndex, mSplashMessageAnimted);

			if (mSplashMessageIndex <= 2) {
				mSplashMessageHandler.sendEmptyMessageDelayed(0, SPLASH_MESSAGE_ANIMATION_DURATION_LONG);
			} else {
				mSplashMessageAnimted = false;

				if (mSplashMessageIndex == 6) {
					mSplashMessageIndex = 2;
				}

				mSplashMessageHandler.sendEmptyMessageDelayed(0, SPLASH_MESSAGE_ANIMATION_DURATION_SHORT);
			}
		};
	};

	// Handler to box update
	private Handler mWheelTrendingUpdateHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			if (msg.what == TRENDING_LOADER_MESSAGE_SUCESS) {
				// Update box via intent
				Intent intent = new Intent(WidgetProvider.TRENDING_DATA_UPDATE);
		        sendBroadcast(intent);
			}

			// START and PROCESS are removed so the plain loop stops and FINISH alone drives the
			// remaining frames.
			mSplashImageViewHandler.removeMessages(SPLASH_IMAGE_MESSAGE_START);
			mSplashImageViewHandler.removeMessages(SPLASH_IMAGE_MESSAGE_PROCESS);
			mSplashImageViewHandler.sendEmptyMessage(SPLASH_IMAGE_MESSAGE_FINISH);
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so these calls come ahead of
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

        setContentView(R.layout.splashactivity);

        mSplashImageView = (ImageView) findViewById(R.id.splash_image_view);

        mSplashMessageLayout = findViewById(R.id.splash_message_layout);
        mSplashMessageView = (ImageView) findViewById(R.id.splash_message_view);

        // -1 marks that START has not run. If FINISH arrives first while animating, the count
        // climbs from -1, so nine frames show.
        mSplashImageIndex = -1;
        mSplashImageAnimCount = -1;
        mSplashImageAnimted = false;

        mSplashMessageIndex = -1;
        mSplashMessageAnimted = true;

        mInitilized = true;

		LoaderFactory loaderFactory = LoaderFactory.loaderFactory(getApplicationContext());
        mWheelTrendingLoader = loaderFactory.wheelTrendingLoader();

        loaderFactory = LoaderFactory.loaderFactory();
		mHistoryLoader = loaderFactory.historyLoader();

        // The download paths set mSplashImageAnimted to true so FINISH waits for the minimum frame
        // count; the history path leaves it false so FINISH launches MainActivity at once.
        if (!mHistoryLoader.hasWheelTrendingHistory()) {
        	// If no history, get new data
        	mSplashImageAnimted = true;

        	mWheelTrendingLoader.setCallback(mWheelTrendingLoaderCallBack);
        	mWheelTrendingLoader.execute();
        } else {
        	// If history, check whether time interval (24 hours) has passed
        	long historyDurationSecond = mHistoryLoader.getWheelTrendingHistoryDurationInSecond();

        	if (historyDurationSecond < TRENDING_HISTORY_DURATION_OUTDATED) {
        		// Use old data
        		mSplashImageAnimted = false;

        		// History preparation runs off the main thread; its result reaches the UI through
        		// the handler, and this path always reports success.
        		Thread prepareTrendingResultsThread = new Thread() {

        			@Override
        			public void run() {
        				mHistoryLoader.prepareWheelTrendingHistory();
        				mWheelTrendingUpdateHandler.sendEmptyMessage(TRENDING_LOADER_MESSAGE_SUCESS);
        			}

        		};

        		prepareTrendingResultsThread.start();
        	} else {
        		// Load new data
            	mSplashImageAnimted = true;

            	mWheelTrendingLoader.setCallback(mWheelTrendingLoaderCallBack);
            	mWheelTrendingLoader.execute();
        	}
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The yodel's player goes with the splash.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sends the whole task to the background instead of finishing, and returning true
			// stops the default back handling from closing the splash.
			this.moveTaskToBack(true);

			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Focus can be gained many times; the flag limits setup to the first gain, after the
		// window is shown.
		if (hasFocus && mInitilized) {
			mInitilized = false;

        	SharedPreferences searchSharedPreferences = getSharedPreferences(ApplicationSettings.SHARED_PREFERNECE_NAME, MODE_PRIVATE);
        	String splashYodelSoundStamp = searchSharedPreferences.getString(SPLASH_YODEL_SOUND_STAMP, "");

        	// The default returned for an absent key is matched here, so the sound plays only
        	// while no stamp is stored. The stamp is committed before the 1 s delayed playback is
        	// queued.
        	if (splashYodelSoundStamp.equals("")) {
        		SharedPreferences.Editor editor = searchSharedPreferences.edit();
        		editor.putString(SPLASH_YODEL_SOUND_STAMP, SPLASH_YODEL_SOUND_STAMP);
        		editor.commit();

        		mSplashYodelSoundHandler.sendEmptyMessageDelayed(0, SPLASH_YODEL_SOUND_DELAY);
        	}

        	// The frame animation runs only when fresh data is being loaded, and is not started once
        	// the load has ended and the finish steps run.
        	if (mSplashImageAnimted && !mSplashImageViewHandler.hasMessages(SPLASH_IMAGE_MESSAGE_FINISH)) {
        		mSplashImageViewHandler.sendEmptyMessageDelayed(SPLASH_IMAGE_MESSAGE_START, SPLASH_IMAGE_ANIMATION_DELAY);
        	}

        	if (mSplashMessageLayout.getVisibility() != View.VISIBLE) {
        		// Posting defers showSplashMessage to a later turn of the main thread's queue
        		// instead of running it inside the focus callback.
        		Handler handler = new Handler();

        		handler.post(new Runnable() {

					@Override
					public void run() {
	            		showSplashMessage();
					}
				});
        	}
		}
	}

	/**
	 * Worked case for a 480x800 screen (ratio 0.6, under the image's 0.75): visible image width
	 * 480, scale 1.0, side trim 60, so the box goes at left 140, top 290, size 310x150. For
	 * 800x480 (ratio about 1.67): visible height 360, scale about 1.33, trim 220, giving left 266,
	 * top 93, size 413x200.
	 */
	private void showSplashMessage() {
		if (mSplashMessageLayout.getVisibility() != View.VISIBLE) {
			// Adjust splash message layout and view
			Display display = getWindowManager().getDefaultDisplay();
			int viewWidth = display.getWidth();
			int viewHeight = display.getHeight();

			float viewRatio = (float) viewWidth / (float) viewHeight;
			int imageWidth = SPLASH_IMAGE_WIDTH;
			int imageHeight = SPLASH_IMAGE_HEIGHT;
			float imageRatio = (float) imageWidth / (float) imageHeight;

			// On a screen wider than the artwork the width maps to the screen and the height is
			// trimmed, so the top margin loses half the trimmed height. Otherwise the height maps
			// to the screen and the left margin loses half the trimmed width.
			if (viewRatio > imageRatio) {
				// Get image height with magnification by view ratio
				imageHeight = (int) ((float) imageWidth / viewRatio);

				float imageScaleRatio = (float) viewWidth / (float) imageWidth;

				int marginHeight = SPLASH_IMAGE_HEIGHT - imageHeight;
				marginHeight /= 2;

				int marginLeft = (int) (SPLASH_IMAGE_MARGIN_LEFT * imageScaleRatio);
				int marginTop = (int) ((SPLASH_IMAGE_MARGIN_TOP - marginHeight) * imageScaleRatio);

				int width = (int) (SPLASH_MESSAGE_WIDTH * imageScaleRatio);
				int height = (int) (SPLASH_MESSAGE_HEIGHT * imageScaleRatio);

				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mSplashMessageView.getLayoutParams();
				layoutParams.width = width;
				layoutParams.height = height;
				layoutParams.leftMargin = marginLeft;
				layoutParams.topMargin = marginTop;
				mSplashMessageView.setLayoutParams(layoutParams);
			} else {
				// Get image width with magnification by view ratio
				imageWidth = (int) ((float) imageHeight * viewRatio);

				float imageScaleRatio = (float) viewHeight / (float) imageHeight;

				int marginWidth = SPLASH_IMAGE_WIDTH - imageWidth;
				marginWidth /= 2;

				int marginLeft = (int) ((SPLASH_IMAGE_MARGIN_LEFT - marginWidth) * imageScaleRatio);
				int marginTop = (int) (SPLASH_IMAGE_MARGIN_TOP * imageScaleRatio);

				int width = (int) (SPLASH_MESSAGE_WIDTH * imageScaleRatio);
				int height = (int) (SPLASH_MESSAGE_HEIGHT * imageScaleRatio);

				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mSplashMessageView.getLayoutParams();
				layoutParams.width = width;
				layoutParams.height = height;
				layoutParams.leftMargin = marginLeft;
				layoutParams.topMargin = marginTop;
				mSplashMessageView.setLayoutParams(layoutParams);
			}

			// Show splash message
        	mSplashMessageIndex = 0;
        	mSplashMessageAnimted = true;
			mSplashMessageView.setImageResource(SPLASH_MESSAGE_RESOURCES[0]);

			mSplashMessageLayout.setVisibility(View.VISIBLE);

        	// The message images cycle only during a download; when history is reused, the first
        	// image stays.
        	if (mSplashImageAnimted) {
				mSplashMessageHandler.sendEmptyMessageDelayed(0, SPLASH_MESSAGE_ANIMATION_DURATION_LONG);
        	}

	    	Animation fadeAnimation = AnimationUtils.loadAnimation(SplashActivity.this, android.R.anim.fade_in);
	    	fadeAnimation.setDuration(800);
	    	fadeAnimation.setStartOffset(10);
	    	mSplashMessageView.startAnimation(fadeAnimation);
		}
	}

	/**
	 * With animation the view fades out over 500 ms, then the listener swaps the image and fades
	 * it back in; without animation the image changes at once.
	 */
	private void updateSplashMessage(int index, boolean animation) {
		if (animation) {
	    	Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
	    	fadeOutAnimation.setDuration(500);
	    	fadeOutAnimation.setAnimationListener(new SplashMessageAnimationListener(index));
	    	mSplashMessageView.startAnimation(fadeOutAnimation);
		} else {
			mSplashMessageView.setImageResource(SPLASH_MESSAGE_RESOURCES[index]);
		}
	}

	/**
	 * Keeps the index given at creation, so the image shown after the fade-out is the one
	 * requested then, even if mSplashMessageIndex changes meanwhile.
	 */
	private class SplashMessageAnimationListener implements Animation.AnimationListener {
		private int mIndex;
		
		SplashMessageAnimationListener(int index) {
			mIndex = index;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			mSplashMessageView.setImageResource(SPLASH_MESSAGE_RESOURCES[mIndex]);

	    	Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
	    	fadeInAnimation.setDuration(300);
	    	fadeInAnimation.setStartOffset(10);
	    	mSplashMessageView.startAnimation(fadeInAnimation);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Loader outcomes are forwarded through mWheelTrendingUpdateHandler, so the splash ends on the
	 * main thread whichever thread the loader calls from.
	 */
	ILoaderCallBack mWheelTrendingLoaderCallBack = new ILoaderCallBack() {
		
		@Override
		public void onSucess() {
			mWheelTrendingUpdateHandler.sendEmptyMessage(TRENDING_LOADER_MESSAGE_SUCESS);
		}
		
		@Override
		public void onFail() {
			// One hour under the limit checked in onCreate. Cancel does the same.
			mHistoryLoader.setWheelTrendingHistoryDurationInSecond(TRENDING_HISTORY_DURATION_EXTENDED);
			// The FAIL code skips the widget broadcast but still ends the splash and opens
			// MainActivity.
			mWheelTrendingUpdateHandler.sendEmptyMessage(TRENDING_LOADER_MESSAGE_FAIL);
		}
		
		@Override
		public void onCancel() {
			mHistoryLoader.setWheelTrendingHistoryDurationInSecond(TRENDING_HISTORY_DURATION_EXTENDED);
			mWheelTrendingUpdateHandler.sendEmptyMessage(TRENDING_LOADER_MESSAGE_FAIL);
		}
	};

}
