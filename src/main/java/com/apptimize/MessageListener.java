/*
 * Routes config-channel callbacks to an ActivityViewTracker. Config updates and resets go to its
 * image listener, and logged-event payloads go to its image loader. Experiment-start and batch
 * messages are wrapped in tasks and handed to the tracker's dispatcher. Start and session end both
 * post a tracker update, and start then also starts the image listener.
 */
package com.apptimize;

import org.json.JSONObject;

class MessageListener implements ConfigListener
{
    final ActivityViewTracker tracker;

    MessageListener(ActivityViewTracker tracker)
    {
        this.tracker = tracker;
    }

    @Override
    public void onConfigUpdated(JSONObject update)
    {
        tracker.imageListener.handleConfig(update);
    }

    @Override
    public void onReset(JSONObject data)
    {
        tracker.imageListener.reset();
    }

    @Override
    public void onExperimentStarted(final JSONObject data)
    {
        tracker.dispatcher.dispatch(new ExperimentStartedTask(this, data));
    }

    @Override
    public void onSessionEnd(JSONObject data)
    {
        tracker.postUpdate();
    }

    @Override
    public void onBatchReceived(final JSONObject batch)
    {
        tracker.dispatcher.dispatch(new BatchReceivedTask(this, batch));
    }

    @Override
    public void onEventLogged(JSONObject payload)
    {
        tracker.imageLoader.onDataReceived(payload);
    }

    @Override
    public void onStart()
    {
        tracker.postUpdate();
        tracker.imageListener.start();
    }

    MessageListener(ActivityViewTracker tracker, ActivityViewTrackerAccess access)
    {
        this(tracker);
    }
}
