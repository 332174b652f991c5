/*
 * Receives messages from the library's other processes through a Messenger bound to this service
 * and passes a copy of each to the main-process config's handleRemote. The handler runs on the
 * main looper, so every message is handled on the main thread, one at a time. A message that
 * arrives before Apptimize.runtime has a config is logged and dropped.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * The library's service in the app's main process: the other processes bind to it and send it
 * their recorded calls, which it hands to the main process's router.
 */
public class ApptimizeService extends Service implements Handler.Callback {
    private static final String TAG = ApptimizeService.class.getSimpleName();

    /**
     * Created in onCreate, so onBind can return its binder only after onCreate has run.
     */
    private Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        // Passing this as the callback sends every incoming message to handleMessage on the main
        // thread.
        messenger = new Messenger(new Handler(Looper.getMainLooper(), this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public boolean handleMessage(Message msg) {
        ConfigProvider runtime = Apptimize.runtime;
        if (runtime == null || runtime.getConfig() == null) {
            AppLog.warning(TAG, "Apptimize is not set up in the main process; message " + msg.what + " dropped");
            // Returns true even on the dropped path, so the message counts as handled and nothing
            // else sees it.
            return true;
        }
        // the message is recycled once this returns
        runtime.getConfig().handleRemote(Message.obtain(msg));
        return true;
    }
}
