package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK, which no registry serves. It keeps the sessions and
 * events the app hands it, logs them under "AppSearch" and sends nothing anywhere.
 */
public final class FlurryAgent {

    /** One event as the app named it, with a copy of its parameters. */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }
    }

    private static final FlurryAgent sAgent = new FlurryAgent();
    private static final List<Event> sEvents = Collections.synchronizedList(new ArrayList<Event>());

    /** True once the agent was set up by its first session. */
    boolean q_2;
    private String mApiKey;
    private int mStartedSessions;
    private int mEndedSessions;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sAgent.mApiKey = apiKey;
        new FlurryStartTask(sAgent, context, true).run();
    }

    public static synchronized void onEndSession(Context context) {
        sAgent.mEndedSessions++;
        Log.d("AppSearch", "Flurry session end " + context.getClass().getSimpleName());
    }

    public static void onEvent(String eventName, Map<String, String> params) {
        sEvents.add(new Event(eventName, params == null ? null : new HashMap<String, String>(params)));
        Log.d("AppSearch", "Flurry event " + eventName + " " + params);
    }

    public static synchronized int getStartedSessions() {
        return sAgent.mStartedSessions;
    }

    public static synchronized int getEndedSessions() {
        return sAgent.mEndedSessions;
    }

    /** @return a copy of every event received so far, oldest first */
    public static List<Event> getEvents() {
        synchronized (sEvents) {
            return new ArrayList<Event>(sEvents);
        }
    }

    /** Sets the agent up; FlurryStartTask runs it once, before the first session. */
    static void access$1700(FlurryAgent agent, Context context) {
        agent.q_2 = true;
        Log.d("AppSearch", "Flurry set up with key " + agent.mApiKey);
    }

    /** Opens a session for the context. */
    static void access$3300(FlurryAgent agent, Context context, boolean start) {
        if (start) {
            agent.mStartedSessions++;
            Log.d("AppSearch", "Flurry session start " + context.getClass().getSimpleName());
        }
    }
}
