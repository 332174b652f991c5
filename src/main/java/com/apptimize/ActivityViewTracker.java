/*
 * Tracks Activities, individual views (keyed by ViewRef) and arbitrary objects, lazily creating
 * for each key both a ViewBinder and a one-entry component list, held in three maps. The
 * constructor wires window hooks, a handler registry observed by the binding manager, per-widget
 * hook families, and lifecycle, config, image and engine listeners. Most lookups first call the
 * dispatcher's checkActivity and checkInitialized. Release methods hand the stored component list
 * to engine.removeEvents, while tracking and release work is posted through the dispatcher as task
 * objects that receive this tracker.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Coordinates the tracking of Activity views.
public class ActivityViewTracker {
    /**
     * Under each Activity key this map holds two things: the binder returned by get and the
     * component list returned by find, each filled lazily by its own get-or-create method.
     */
    private final ItemMap<Activity> activityViews = new ItemMap<Activity>(true);
    final ItemMap<Object> objectViews = new ItemMap<Object>(true);
    /**
     * Keyed by ViewRef; listViewObjects reads the keys' targets and exportActivity reads all the
     * values.
     */
    ItemMap<ViewRef> viewViews = new ItemMap<ViewRef>(false);

    // Whether each tracked object was trackable when recorded, weakly keyed.
    final Map<Object, Boolean> visibility = new WeakHashMap<Object, Boolean>();

    private final ResultSink resultSink;
    final Engine engine;
    final ImageListener imageListener;
    final ViewBindingManager bindingManager;
    private ViewHandlerRegistry registry;
    private WindowEventHooks windowHooks;
    ImageLoader imageLoader;
    final UiThreadRunner dispatcher;
    /**
     * One candidate list is shared by every ViewBinder created here, by rebind in attachListeners,
     * and by applyConfig, which reads its firstScore.
     */
    CandidateList candidates = CandidateList.create();
    final boolean filterEnabled;
    public static int enableCount = 0;
    static final String tag = ActivityViewTracker.class.getSimpleName();
    private static final String[] strings;

    // Decodes the string table.
    static {
        String[] encoded = { "", "", "", "", "", "" };
        int[] key = { 65, 42, 95, 73, 25 };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ key[i % 5]);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * Every hook family registers into the same registry; button and list hooks also get the image
     * loader's Resources, and list and view-pager hooks get the loader itself.
     */
    private static void initSubsystems(ViewHandlerRegistry registry, ImageLoader imageLoader) {
        Resources resources = imageLoader.getResources();
        ButtonHooks.register(registry, resources);
        ListHooks.register(registry, resources, imageLoader);
        SeekBarHooks.register(registry);
        CheckBoxHooks.register(registry);
        RadioHooks.register(registry);
        SpinnerHooks.register(registry);
        TabHooks.register(registry);
        MenuHooks.register(registry);
        ProgressBarHooks.register(registry);
        RatingBarHooks.register(registry);
        TextWatcherHooks.register(registry);
        ViewPagerHooks.register(registry, imageLoader);
    }

    // Create an instance and register its listeners.
    public ActivityViewTracker(ClassLoader sdkClassLoader, ActivityLifecycleSource appLifecycleSource, ConfigStore configStore, ConfigProvider configProvider, Engine engine, UiThreadRunner dispatcher, ImageLoader imageLoader, boolean filterEnabled) {
        this.dispatcher = dispatcher;
        this.imageLoader = imageLoader;
        this.engine = engine;
        // WindowEventHooks installs its popup and dialog hooks in its own constructor, and the
        // forwarder added here receives its view events.
        windowHooks = new WindowEventHooks(dispatcher, configProvider);
        windowHooks.addListener(new ViewEventForwarder(this));
        registry = new ViewHandlerRegistry();
        resultSink = new ResultSink(this);
        bindingManager = new ViewBindingManager(sdkClassLoader, registry, dispatcher,
                                   resultSink, configProvider);
        this.filterEnabled = filterEnabled;
        // The binding manager becomes the registry's observer before initSubsystems adds the hook
        // families.
        registry.setObserver(bindingManager);
        initSubsystems(registry, imageLoader);
        // The image listener gets the config object current at construction, not a live provider.
        imageListener = new ImageListener(this, configStore, configProvider.getConfig(), dispatcher);
        // A null lifecycle source or config store just skips that listener; the image loader and
        // engine must be non-null, since they are used unconditionally.
        if (appLifecycleSource != null) {
            appLifecycleSource.addListener(new ActivityLifecycleHandler(this));
        }
        if (configStore != null) {
            configStore.setListener(new MessageListener(this));
        }
        imageLoader.setListener(imageListener);
        // If the engine already has state, a refresh is scheduled at once with attach set to
        // false.
        if (engine.getState() != null) {
            scheduleRefresh(false);
        }
        engine.addEventListener(new ExperimentForwarder(this));
        // The screen tracker and the view-tracker adapter are added only when method hooking is
        // active and enabled.
        if (MethodHookRegistry.isActiveAndEnabled()) {
            if (appLifecycleSource != null) {
                appLifecycleSource.dispatchEvent(new ScreenTrackerListener(this));
            }
            bindingManager.getViewTracker().addListener(new ListenerAdapter(this));
        }
    }

    private void scheduleRefresh(boolean attach) {
        dispatcher.runInline(new RefreshTask(this, attach));
    }

    // Get JSON descriptions of all views for a given Activity.
    public JSONArray exportActivity(Activity activity) {
        dispatcher.checkActivity(activity);
        dispatcher.checkInitialized();
        final JSONArray viewArray = new JSONArray();
        if (isTrackable(activity)) {
            viewArray.put(getOrCreateActivityView(activity).toJson());
            for (ViewBinder item : viewViews.values()) {
                viewArray.put(item.toJson());
            }
        }
        return viewArray;
    }

    // Get the ViewBinder for an Activity, or set up a new one.
    ViewBinder getOrCreateActivityView(Activity activity) {
        dispatcher.checkActivity(activity);
        dispatcher.checkInitialized();
        // Once stored, the same binder is returned on later calls for this Activity.
        ViewBinder item = activityViews.get(activity);
        if (item != null) {
            return item;
        }
        item = ViewBinder.forActivity(activity, candidates, bindingManager);
        activityViews.put(activity, item);
        return item;
    }

    // Get the ViewBinder for a particular trackable View, or set up a
    // new one.
    ViewBinder getOrCreateViewItem(Activity activity, ViewRef viewRef, View view) {
        dispatcher.checkInitialized();
        ViewBinder item = viewViews.get(viewRef);
        if (item != null) {
            return item;
        }
        item = ViewBinder.forTrigger(viewRef, activity, view, candidates, bindingManager);
        viewViews.put(viewRef, item);
        return item;
    }

    // Get the ViewBinder for an object, or set up a new one.
    ViewBinder getOrCreateObjectItem(Object o, View view, Integer location) {
        dispatcher.checkInitialized();
        ViewBinder item = objectViews.get(o);
        if (item != null) {
            return item;
        }
        item = ViewBinder.forObject(o, view, location, candidates, bindingManager);
        objectViews.put(o, item);
        return item;
    }

    // Get the sublist of components for a given Activity.
    List<AttributeSet> activityComponents(Activity activity) {
        dispatcher.checkActivity(activity);
        dispatcher.checkInitialized();
        // A list already stored for this Activity is reused, so the root AttributeSet is built
        // only once per key.
        List<AttributeSet> list = activityViews.find(activity);
        if (list != null) {
            return list;
        }
        // The Activity root records only the Activity class, with no parent class.
        AttributeSet root = AttributeSetFactory.create(strings[5], activity.getClass(), null);
        list = new RootComponentList(this, root);
        activityViews.put(activity, list);
        return list;
    }

    // Get the sublist of components for a given View.
    List<AttributeSet> viewComponents(Activity activity, ViewRef viewRef) {
        dispatcher.checkInitialized();
        List<AttributeSet> list = viewViews.find(viewRef);
        if (list != null) {
            return list;
        }
        // A view's root records the target's class and the hosting Activity's class.
        AttributeSet root =
            AttributeSetFactory.create(strings[1],
                                               viewRef.getTarget().getClass(),
                                               activity.getClass());
        list = new RootComponentList(this, root);
        viewViews.put(viewRef, list);
        return list;
    }

    // Get the sublist of components for a given object.
    List<AttributeSet> objectComponents(Object o, Integer location) {
        dispatcher.checkInitialized();
        List<AttributeSet> list = objectViews.find(o);
        if (list != null) {
            return list;
        }
        // An object's root records its class and the given location, with no parent class.
        AttributeSet root = AttributeSetFactory.create(strings[0],
                                                               o.getClass(),
                                                               null, location);
        list = new RootComponentList(this, root);
        objectViews.put(o, list);
        return list;
    }

    // Get the objects of all tracked views.
    public List<Object> listViewObjects() {
        // Targets come out in the order of viewViews.keys().
        List<Object> array = new ArrayList<Object>();
        for (ViewRef ref : viewViews.keys()) {
            array.add(ref.getTarget());
        }
        return array;
    }

    final List<ViewBinder> allViews() {
        // Binders are gathered in a fixed order: Activities, then views, then objects.
        List<ViewBinder> items = new ArrayList<ViewBinder>();
        items.addAll(activityViews.values());
        items.addAll(viewViews.values());
        items.addAll(objectViews.values());
        return items;
    }

    // Schedule a refresh of everything.
    final void refreshAll() {
        // Unlike the constructor's refresh, this one requires the dispatcher's thread check and
        // passes attach as true.
        dispatcher.checkThread();
        scheduleRefresh(true);
    }

    final void postUpdate() {
        dispatcher.dispatch(new PostUpdateTask(this));
    }

    // Handle a configuration response for an Activity.
    void applyConfig(final Activity activity, JSONObject response) {
        dispatcher.checkActivity(activity);
        dispatcher.checkInitialized();
        // optString does not throw when the key is absent.
        imageListener.setSessionKey(response.optString(strings[2]));
        try {
            // A missing or non-array entry throws JSONException, which is logged; finish on the
            // image listener runs in both outcomes.
            final List<DebugFlags> list = DebugFlags.parse(response.getJSONArray(strings[4]));
            // The score is read before the bitmap request, so the update task carries the value
            // current at request time.
            final Integer version = candidates.firstScore();
            imageLoader.requestBitmaps(list, new StyleUpdateTask(this, version, list));
        } catch (JSONException ex) {
            AppLog.infoForced(tag, strings[3], ex);
        }
        imageListener.finish();
    }

    void applyUpdate(JSONObject response) {
        imageListener.update(response);
    }

    void attachListeners(ViewBinder item, View view) {
        dispatcher.checkInitialized();
        // Each call adds a fresh layout and scroll listener pair when the view has an observer.
        ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto != null) {
            vto.addOnGlobalLayoutListener(new GlobalLayoutListener(this));
            vto.addOnScrollChangedListener(new ScrollListener(this));
        }
        // A null binder is allowed; only the listeners and finish are applied then.
        if (item != null) {
            item.rebind(candidates);
        }
        imageListener.finish();
    }

    final void flushSession() {
        imageListener.finish();
    }

    final void onActivityStart(Activity activity) {
        // The Activity is attached to the dispatcher before the visibility listener is dispatched.
        dispatcher.attach(activity);
        dispatcher.dispatchListener(new ActivityVisibilityListener(this));
    }

    final void releaseActivity(Activity activity) {
        // Only the Activity's events are removed; its binder and component list stay in
        // activityViews.
        List<AttributeSet> list = activityViews.find(activity);
        if (list != null) {
            engine.removeEvents(list);
        }
    }

    final void onActivityPause(Activity activity) {
        dispatcher.detach(activity);
    }

    void recordVisibility(Object o, Activity activity) {
        // The stored flag reflects the Activity's trackability at the time of this call, not later
        // changes.
        visibility.put(o, isTrackable(activity));
    }

    void releaseObjectViews(Object o) {
        List<AttributeSet> list = objectViews.find(o);
        if (list != null) {
            engine.removeEvents(list);
        }
    }

    // External hook into the item set.
    final void trackObjectView(Object o, View view, Integer location) {
        // The object binder is not created here; the work is posted as a task.
        dispatcher.dispatch(new ObjectViewTask(this, o, view, location));
    }

    void clearObjectViews(Object o) {
        List<AttributeSet> list = objectViews.find(o);
        if (list != null) {
            engine.removeEvents(list);
        }
    }

    void trackView(ViewRef viewRef, View view) {
        dispatcher.dispatch(new TrackViewTask(this, viewRef, view));
    }

    void releaseView(ViewRef viewRef) {
        // Events are removed on the calling thread before the release task is dispatched.
        List<AttributeSet> list = viewViews.find(viewRef);
        if (list != null) {
            engine.removeEvents(list);
        }
        dispatcher.dispatch(new ReleaseViewTask(this, viewRef));
    }

    final boolean isTrackable(Activity activity) {
        // With filtering off every Activity counts; with it on, only those ContextHelper reports
        // as explicitly enabled.
        return !filterEnabled || ContextHelper.isExplicitlyEnabled(activity);
    }
}
