package com.flurry.android;

import android.content.Context;

final class FlurryStartTask implements Runnable {
    private FlurryAgent agent;
    private Context context;
    private boolean start;

    FlurryStartTask(FlurryAgent flurryAgent, Context context, boolean start) {
        this.agent = flurryAgent;
        this.context = context;
        this.start = start;
    }

    /**
     * Sets the agent up only while it is not yet set up; the session then always starts with the
     * stored context and flag.
     */
    @Override // java.lang.Runnable
    public final void run() {
        if (!this.agent.initialized) {
            FlurryAgent.initialize(this.agent, this.context);
        }
        FlurryAgent.startSession(this.agent, this.context, this.start);
    }
}
