package com.apptimize;

class SessionLogger extends SessionListener {

    private Session2 provider;
    private StartStopListener callback = null;

    public SessionLogger(Session2 provider) {
        this.provider = provider;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void start() {
    }

    @Override
    public void clear() {

    }

    @Override
    public void pause() {
    }

    @Override
    public void stop() {
        if (callback != null) {
            callback.onStop();
        }
    }

    @Override
    public void onSessionEvent(String username, String sessionId, long currentTime, Object[] customAttributes) {
        provider.find(username).current().update();
    }

    @Override
    public void onSessionUpdate(String username, String deviceUuid, long currentTime, Object[] customAttributes) {

    }

    @Override
    public void setListener(StartStopListener listener) {
        callback = listener;
    }
}
