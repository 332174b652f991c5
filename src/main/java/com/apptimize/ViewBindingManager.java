package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

public class ViewBindingManager {

    private static final String TAG;

    private final ViewHandlerRegistry registry;

    private final ViewGroupHelper helper;

    private final GroupTracker groupTracker;

    private final BindingTracker tracker;

    private final ViewTracker viewTracker;

    private final ConfigProvider config;

    private final UiThreadRunner uiRunner;

    private final ResultSink sink;

    private final AdapterViewHooks adapterHooks;

    private final Map<View, Node> nodes = new WeakHashMap<View, Node>();

    public static int instanceCount;

    public static int flag;

    private static final String[] STRINGS;

    static {
        String[] encoded = {"", ""};
        String[] strings = new String[encoded.length];
        int[] key = {99, 59, 113, 111, 19};
        for (int n = 0; n < encoded.length; n++) {
            // Each character is XOR-masked with a five-value rolling key.
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
            }
            strings[n] = new String(chars).intern();
        }
        STRINGS = strings;
        TAG = ViewBindingManager.class.getSimpleName();
    }

    public ViewBindingManager(ClassLoader classLoader, ViewHandlerRegistry registry,
            UiThreadRunner uiRunner, ResultSink sink, ConfigProvider configProvider) {
        int count = instanceCount;
        this.registry = registry;
        this.uiRunner = uiRunner;
        this.sink = sink;
        this.adapterHooks = new AdapterViewHooks(this, configProvider);
        this.helper = new ViewGroupHelper(configProvider);
        this.groupTracker = new GroupTracker(this);
        this.tracker = new BindingTracker(this);
        this.viewTracker = new ViewTracker(this, classLoader, configProvider);
        this.config = configProvider;
        if (BaseTask.flag != 0) {
            count++;
            instanceCount = count;
        }
    }

    /**
     * Checks the given View against the class named by the first stored string.
     * @param view the View object to verify
     * @return FALSE if the View is an instance of that class, TRUE otherwise or when the
     * class cannot be loaded.
     */
    public boolean checkClass(View view) {
        try {
            return !Class.forName(STRINGS[0]).isInstance(view);
        } catch (ClassNotFoundException e) {
            AppLog.warning(TAG, STRINGS[1], e);
            return true;
        }
    }

    /**
     * Binds a View to a tracking node, reusing the existing node for the View if there is one.
     * @param view the view object to be bound
     * @param node the node in the tag tree that this view is being tracked as
     * @param index the index of the View in the parent
     * @return the Node bound to this View
     */
    public Node bind(View view, TrackedNode node, Integer index) {
        int count = instanceCount;
        viewTracker.hookView(view);
        Node existing = get(view);
        if (existing != null) {
            existing.rebind(node, index);
            return existing;
        }
        if (view instanceof AdapterView<?>) {
            AdapterViewTracker binding = new AdapterViewTracker((AdapterView<?>)view, node, index, this);
            adapterHooks.registerItem((AdapterView<?>)view, binding);
            if (count == 0) {
                store(view, binding);
                binding.rebuild();
                return binding;
            }
        }
        if (ViewGroupHelper.isSupported(view)) {
            ViewGroupBinding binding = new ViewGroupBinding((ViewGroup)view, node, index, this);
            if (count == 0) {
                store(view, binding);
                binding.rebuild();
                return binding;
            }
        }
        if (ViewTracker.isViewEligible(view)) {
            HookedViewBinding binding = new HookedViewBinding(view, node, index, this);
            if (count == 0) {
                store(view, binding);
                binding.rebuild();
                return binding;
            }
        }

        // Fallback/default case:
        ViewBinding binding = new ViewBinding(view, node, index, this);
        store(view, binding);
        binding.rebuild();
        return binding;
    }

    public Node bindIndexed(View view, TrackedNode node, Integer index) {
        Node existing = get(view);
        if (existing != null && existing instanceof IndexedViewTracker) {
            existing.rebind(node, null);
            ((IndexedViewTracker)existing).setIndex(index);
            return existing;
        }
        if (view instanceof AdapterView || ViewGroupHelper.isSupported(view)) {
            config.getErrorReporter().logEvent(ErrorCode.UNSUPPORTED_INDEXED_VIEW);
        }

        Node indexed = new IndexedViewTracker(view, node, index, this);
        store(view, indexed);
        indexed.rebuild();
        return indexed;
    }

    /**
     * Store the new Node binding
     * @param view the View object that is bound by the new Node
     * @param node the Node instance being stored
     */
    public synchronized void store(View view, Node node) {
        nodes.put(view, node);
    }

    /**
     * Retrieve a Node bound to the given View
     * @param view the View object to search
     * @return a <code>Node</code> instance or <code>null</code>
     */
    public synchronized Node get(View view) {
        return nodes.get(view);
    }

    public ViewHandlerRegistry getRegistry() {
        return registry;
    }

    public UiThreadRunner getUiRunner() {
        return uiRunner;
    }

    public ResultSink getSink() {
        return sink;
    }

    public ViewTracker getViewTracker() {
        return viewTracker;
    }

}
