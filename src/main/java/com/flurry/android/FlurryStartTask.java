package com.flurry.android;

import android.content.Context;

final class FlurryStartTask implements Runnable {
    private FlurryAgent agent;
    private Context context;
    private boolean flag;

    FlurryStartTask(FlurryAgent flurryAgent, Context context, boolean z) {
        this.agent = flurryAgent;
        this.context = context;
        this.flag = z;
    }

    /**
     * Calls access$1700 only while q_2 is false; access$3300 always runs afterwards with the
     * stored context and flag.
     */
    @Override // java.lang.Runnable
    public final void run() {
        if (!this.agent.q_2) {
            FlurryAgent.access$1700(this.agent, this.context);
        }
        FlurryAgent.access$3300(this.agent, this.context, this.flag);
    }
}
