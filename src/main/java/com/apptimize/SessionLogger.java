/*
 * Bridge implementation that works in process: it reports pid 0, treats bind, flush, sync and
 * metric recording as no-ops, and forwards events to the session registry. Its only state is the
 * registry and the listener that close notifies.
 */
package com.apptimize;

class SessionLogger extends BridgeBase {

    private SessionRegistry provider;
    private StartStopListener callback = null;

    public SessionLogger(SessionRegistry provider) {
        this.provider = provider;
    }

    @Override
    public int getPid() {
        return 0;
    }

    @Override
    public void bind() {
    }

    @Override
    public void requestFlush() {

    }

    @Override
    public void requestSync() {
    }

    @Override
    public void close() {
        if (callback != null) {
            callback.onStop();
        }
    }

    @Override
    public void recordEvent(String username, String sessionId, long currentTime, Object[] customAttributes) {
        // Only the username is used; the other arguments are ignored.
        provider.find(username).current().update();
    }

    @Override
    public void recordMetric(String username, String deviceUuid, long currentTime, Object[] customAttributes) {

    }

    @Override
    public void setListener(StartStopListener listener) {
        callback = listener;
    }
}
