package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class ActivityTracker implements ActivityLifecycleSource {
    private static final String logTag = ActivityTracker.class.getSimpleName();

    List<Listener> listeners = new CopyOnWriteArrayList<>();

    private Delegate delegate;

    ActivityTracker(Application application, ClassLoader classLoader) {
        ActivityLifecycleDispatcher dispatcher = new ActivityLifecycleDispatcher(this, null);
        application.registerActivityLifecycleCallbacks(dispatcher);

        if (!MethodHookRegistry.shouldIntercept()) {
            AppLog.warning(logTag, String.format(stringTable[0]));
            return;
        }

        delegate = new Delegate(classLoader);

        if (ApptimizeUtils.hasWindowFocus(application)) {
            Activity currentActivity = ApptimizeUtils.findActivity(application);
            if (currentActivity != null) {
                TaskDispatcher.defer(new ActivityAttachTask(this,dispatcher,currentActivity));
            }
        }
    }

    public static ActivityTracker get(Context context) {
        Context app = context.getApplicationContext();
        if(app instanceof Application) {
            AtomicReference<ActivityTracker> resultHolder = new AtomicReference<ActivityTracker>();
            TaskDispatcher.dispatch(new ContextLookupTask(app,context,resultHolder));
            return  resultHolder.get ();
        }

        AppLog.warningForced(logTag,stringTable[1]);
        return null;
    }

    @Override
    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void dispatchEvent(ActivityViewHandler event) {
        if (delegate != null) {
            delegate.dispatchEvent(event);
        }
    }

    // Strings are stored masked and unmasked when the class loads
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 5) {
                case 0:
                    mask = 112;
                    break;
                case 1:
                    mask = 77;
                    break;
                case 2:
                    mask = 41;
                    break;
                case 3:
                    mask = 37;
                    break;
                default:
                    mask = 12;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
        }
        return new String(chars).intern();
    }

    private static final String[] stringTable = {
            decode("2X1\036W_\022!;}\037\031]>\005\005\026H6<\007\031\007$\024h4Z\'tA"),
            decode("hjmW\037~\tyov#Zh4RT\rd\f00IiHR\004\036,\022\007\023\"{:\016H")
    };
}
