package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK, which no registry serves. It logs the sessions and
 * events the app hands it under "AppSearch" and sends nothing anywhere.
 */
public final class FlurryAgent {

    private static final FlurryAgent sAgent = new FlurryAgent();

    /** True once the agent was set up by its first session. */
    boolean initialized;
    private String mApiKey;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sAgent.mApiKey = apiKey;
        new FlurryStartTask(sAgent, context, true).run();
    }

    public static synchronized void onEndSession(Context context) {
        Log.d("AppSearch", "Flurry session end " + context.getClass().getSimpleName());
    }

    public static void onEvent(String eventName, Map<String, String> params) {
        Log.d("AppSearch", "Flurry event " + eventName + " " + params);
    }

    /** Sets the agent up; FlurryStartTask runs it once, before the first session. */
    static void initialize(FlurryAgent agent, Context context) {
        agent.initialized = true;
        Log.d("AppSearch", "Flurry set up with key " + agent.mApiKey);
    }

    /** Opens a session for the context. */
    static void startSession(FlurryAgent agent, Context context, boolean start) {
        if (start) {
            Log.d("AppSearch", "Flurry session start " + context.getClass().getSimpleName());
        }
    }
}
