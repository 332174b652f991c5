/*
 * Binds one View, held weakly, into the tracked tree. It matches the owner's candidate list
 * against the view's own attributes, keeps the result as its state, and builds child bindings for
 * the children the factory accepts. Hooked setter calls reach trackMethod, which schedules a
 * PropertyCaptureTask and rematches. updateValues and end write the values recorded in values back
 * to the view, skipping nodes that remain in the tree. Restores pass the runner's thread check,
 * and scheduleApply requires the main thread.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewBinding implements Node {

    final static String tag = ViewBinding.class.getSimpleName();

    // String table, decoded once at class load
    private static final String[] strings;

    static {
        // Each entry becomes a table string by XOR-ing every char with one of five keys, chosen by
        // the char's position modulo 5, and is then interned; the JSON keys and messages below
        // index into this fixed table.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 89;
                        break;
                    case 1:
                        key = 41;
                        break;
                    case 2:
                        key = 22;
                        break;
                    case 3:
                        key = 24;
                        break;
                    default:
                        key = 51;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[i] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * Weak so that the binding does not keep a detached view alive; the methods that read it treat
     * a cleared reference as an empty result or return early.
     */
    private final WeakReference<View> viewRef;
    private List<Node> children;
    private final ViewBindingManager factory;
    /**
     * Position among the parent's children, used in this view's selector attributes; rebind
     * replaces it, together with owner, unless the node is frozen.
     */
    private Integer index;
    /**
     * Candidates matched at this node; each child searches within it when it rematches.
     */
    CandidateList state;
    final ViewHandlerRegistry registry;
    private final ResultSink sink;
    /**
     * Score of the first matched candidate after the latest refresh that changed something.
     */
    private Integer version;
    private List<ActionEntry> entries;
    /**
     * Recorded value per bound property; restores write it back to the view when the view's
     * current value differs.
     */
    Map<ValueBinding<?,?,?>,Object> values;
    /**
     * Once set, rebind keeps the owner and index, and updateValues does nothing unless forced.
     */
    private boolean frozen;
    private final UiThreadRunner scheduler;
    private TrackedNode owner;
    /**
     * True while this binding writes values itself, so trackMethod ignores the setter calls those
     * writes cause.
     */
    boolean updating;
    /**
     * Bindings whose trackMethod call is in progress; a nested call for the same binding returns
     * at once.
     */
    private Set<ValueBinding<?,?,?>> pending;

    public ViewBinding(final View view, TrackedNode owner, final Integer index, final ViewBindingManager factory) {
        int mode = Config.mode;
        this.frozen = false;
        this.version = null;
        this.entries = new ArrayList<>();
        this.updating = false;
        this.pending = new HashSet<ValueBinding<?,?,?>>();
        this.viewRef = new WeakReference(view);
        this.owner = owner;
        this.index = index;
        this.values = new HashMap<ValueBinding<?,?,?>,Object>();
        this.factory = factory;
        this.registry = factory.getRegistry();
        this.scheduler = factory.getUiRunner();
        this.sink = factory.getSink();
        this.children = new ArrayList<Node>();
        this.state = CandidateList.create();
        if (mode != 0) {
            Counter.count++;
        }
    }

    /**
     * Rematches this node, which also rematches the current children, and then replaces the
     * children with freshly built bindings.
     */
    @Override
    public void rebuild() {
        refresh();
        this.children = buildChildren();
    }

    @Override
    public void rebind(TrackedNode owner, Integer index) {
        if (!frozen) {
            this.owner = owner;
            this.index = index;
        }
        refresh();
    }

    @Override
    public void freeze() {
        frozen = true;
    }

    /**
     * Narrows the owner's state to the candidates whose selector matches this view's attributes;
     * the resolver answers attribute questions from the registry, the view and the recorded
     * values. A cleared view matches nothing.
     */
    private CandidateList computeState() {
        View view = viewRef.get();
        return
            (view == null) ?
            CandidateList.create() :
            owner.getState().search(
                createProperty(
                    view),
                    new ViewValueResolver(
                            registry,view,values));
    }

    @Override
    public void refresh() {
        applyState(computeState());
    }

    private void applyState(CandidateList newState) {
        int mode = Config.mode;
        // Nothing matched before and nothing matches now: logging, child refresh and listener work
        // are skipped, and version stays unchanged.
        if (state.isEmpty() && newState.isEmpty()) {
            return;
        } else {
            FileLogger.logFieldWithStack(
                    strings[14]+
                            index+strings[12]+
                            state.getItems().size(),
                            viewRef.get());
            // The state is replaced before the children refresh, because each child searches
            // within its owner's state.
            state = newState;
            for (Node tracker : children) {
                tracker.refresh();
                if (mode != 0) break;
            }
            for (JsonRecord tracker : state.getItems()) {
                FileLogger.logField(strings[13],tracker);
                // Every matched record's id goes to the sink on each refresh that reaches this
                // point, so the same id can be sent more than once.
                sink.accept(tracker.getRecordId());
                if (mode != 0) break;
            }
            // Action entries are kept for applyPrimaryEntries and applySecondaryEntries, and a
            // ViewPropertyUpdater is run on the view through the UI runner.
            entries = state.getActionItems();
            registerLayoutListener();
            version = newState.firstScore();
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return buildJson();
    }

    /**
     * Only a ViewGroup gets children: one binding per child the factory accepts, with this node as
     * owner and the child's index. For example, a group of three where only the second child
     * passes gets a single binding with index 1.
     */
    protected List<Node> buildChildren() {
        int mode = Config.mode;
        List<Node> result = new ArrayList<Node>();
        View view = viewRef.get();
        if (view == null) return result;
        if ((view instanceof ViewGroup)) {
            final ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                if (factory.checkClass(viewGroup.getChildAt(i)) ||
                        mode != 0) {
                    result.add(factory.bind(viewGroup.getChildAt(i), this, i));
                }
                if (mode != 0) break;
            }
        }
        return result;
    }

    /**
     * Rebuilds the children, then restores values in the old subtrees except for nodes the new
     * subtree still contains.
     */
    @Override
    public void updateChildren() {
        int mode = Config.mode;
        List<Node> childrenOld = children;
        children = buildChildren();
        // The keep set is gathered from the new children before any restore, so a node that stays
        // in the tree is not reset.
        Set<TrackedNode> notclear = new HashSet<TrackedNode>();
        collectChildren(notclear);
        for (Node oldChild : childrenOld) {
            oldChild.updateValues(false, notclear);
            if (mode != 0) break;
        }
    }

    /**
     * Depth first: each child is added before its own descendants.
     */
    @Override
    public void collectChildren(Set<TrackedNode> nodes) {
        int mode = Config.mode;
        for (Node child : children) {
            nodes.add(child);
            child.collectChildren(nodes);
            if (mode != 0) break;
        }
    }

    private JSONObject buildJson() throws JSONException {
        int mode = Config.mode;
        // The UI runner checks that it is initialized before anything else; a cleared view
        // serializes as an empty object.
        scheduler.checkInitialized();
        final View view = viewRef.get();
        if (view == null) return new JSONObject();
        final JSONObject viewInfo = describeView(view);
        final JSONArray properties = registry.collectViewData(view);
        // The registry's property data is annotated with recorded values before the children are
        // added, each child serialized through its own toJson.
        applyValues(view, properties);
        if (properties.length() == 0) {
            AppLog.verboseForced(tag,
                    strings[22]+
                            view.getClass().getName());
        }
        final JSONArray childJson = new JSONArray();
        for (final Node child : children) {
            childJson.put(child.toJson());
            if (mode != 0) break;
        }
        viewInfo.put(strings[21], childJson);
        viewInfo.put(strings[23], properties);
        return viewInfo;
    }

    /**
     * For each reported property, finds its binding by name and adds a field that holds the
     * recorded value when there is one, else the property's current value, so the JSON shows what
     * the view held before any change.
     */
    private void applyValues(View view, JSONArray properties) throws JSONException {
        int mode = Config.mode;
        for (int i = 0; i < properties.length(); i++) {
            JSONObject prop = properties.getJSONObject(i);
            Object value;
            ValueBinding vr = registry.find(view,
                    prop.getString(strings[16]));
            if (values.containsKey(vr)) {
                value = values.get(vr);
                if (mode != 0)
                    value = prop.get(strings[17]);
            } else {
                value = prop.get(strings[17]);
            }
            prop.put(strings[15], value);
            if (mode != 0) break;
        }
    }

    @Override
    public CandidateList getState() {
        return state;
    }

    /**
     * The path is the owner's path plus this view's attributes, growing by one entry per level; a
     * cleared view yields an empty path.
     */
    @Override
    public List<AttributeSet> collectProperties() {
        View view = viewRef.get();
        if (view == null)
            return new ArrayList<AttributeSet>();
        List<AttributeSet> result = owner.collectProperties();
        result.add(createProperty(view));
        return result;
    }

    /**
     * Attributes come from the view's class, a fixed table string and the index.
     */
    protected AttributeSet createProperty(View view) {
        return MapUtils.attributesFor(view.getClass(), strings[0], index);
    }

    /**
     * Position adds ViewGeometry's offset to the view's left and top; size, bounds and, for
     * groups, child info come from the view and the helpers.
     */
    private JSONObject describeView(View view) throws JSONException {
        final Point viewOffsets = ViewGeometry.getOffset(view);
        final JSONObject viewInfo = new JSONObject();
        viewInfo.put(strings[9], view.getLeft() + viewOffsets.x);
        viewInfo.put(strings[7], view.getClass().getName());
        viewInfo.put(strings[2], AttributeSet.toJsonArray(collectProperties()));
        viewInfo.put(strings[5], getInteractions(view));
        viewInfo.put(strings[6], describeViewDetails(view));
        viewInfo.put(strings[11], view.getWidth());
        viewInfo.put(strings[4], view.getTop() + viewOffsets.y);
        viewInfo.put(strings[10], view.getHeight());
        viewInfo.put(strings[8], ViewGeometry.getBounds(view));
        if (view instanceof ViewGroup) {
            viewInfo.put(strings[3],
                    ViewGroupInfo.describeChildren((ViewGroup)view));
        }
        return viewInfo;
    }

    private JSONObject describeViewDetails(final View view) {
        return new ViewDescriptor(this, view);
    }

    /**
     * Only clickability is reported, so a view that is not clickable gets an empty array.
     */
    protected JSONArray getInteractions(final View view) {
        JSONArray interactions = new JSONArray();
        if (view.isClickable()) {
            interactions.put(strings[25]);
        }
        return interactions;
    }

    /**
     * A frozen node skips its whole subtree unless forced. Otherwise this node restores all its
     * values when it is not in notclear, and the children are visited unforced, so a frozen child
     * stops the walk there even during end.
     */
    @Override
    public void updateValues(boolean force,
                             Set<TrackedNode> notclear) {
        int mode = Config.mode;
        if (frozen && !force) {
            return;
        }

        if (!notclear.contains(this)) {
            updateAll();
        }

        for (final Node child : children) {
            child.updateValues(false, notclear);
            if (mode != 0) break;
        }
    }

    /**
     * Restores every recorded value but leaves the map as it is; only retainBindings drops
     * entries.
     */
    private void updateAll() {
        applyBindings(Collections.EMPTY_SET);
    }

    /** Puts back the original values of the bound properties not in {@code keep} and forgets them. */
    void retainBindings(Set<ValueBinding> keep) {
        applyBindings(keep);
        values.keySet().retainAll(keep);
    }

    /**
     * Forces the walk from this node with an empty keep set, so this node restores all its values
     * while frozen descendants still skip.
     */
    @Override
    public void end() {
        updateValues(true, Collections.<TrackedNode>emptySet());
    }

    /**
     * Writes recorded values back, skipping the bindings in skip; it needs the runner's thread
     * check to pass and a live view.
     */
    private void applyBindings(Collection<ValueBinding> skip) {
        int mode = Config.mode;
        scheduler.checkThread();
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        // The previous flag is put back in finally, so nested restores and exceptions leave
        // updating as it was.
        boolean oldUpdating = updating;
        updating = true;
        try {
            if (!values.isEmpty()) {
                for (Map.Entry<ValueBinding<?,?,?>,Object> entry : values.entrySet()) {
                    final ValueBinding key = entry.getKey();
                    if (skip.contains(key) && mode == 0) {
                        continue;
                    }
                    // If the current value cannot be read, the value counts as different and is
                    // written anyway; a value that already matches is not written, which avoids an
                    // extra setter call.
                    boolean different = true;
                    try {
                        different = !JsonMapper.matches(key.read(view),entry.getValue());
                    } catch (ReflectiveThrowable e) {
                        AppLog.warning(tag,strings[19]+
                            key.getName(),e);
                    } catch (JSONException e) {
                        AppLog.warning(tag,strings[18]+
                            key.getName(),e);
                    }
                    try {
                        if (different) {
                            key.write(view,entry.getValue());
                        }
                    } catch (ReflectiveThrowable e) {
                        // A write failure escapes unchecked through sneakyThrow and ends the loop,
                        // leaving the remaining bindings unrestored.
                        throw sneakyThrow(e);
                    }
                    if (mode != 0) return;
                }
                return;
            }
        } finally {
            updating = oldUpdating;
        }
    }

    /**
     * Runs a PropertyCaptureTask inline through the UI runner, only on the main thread and only
     * for a binding that already has a recorded value and a live view.
     */
    private void scheduleApply(final ValueBinding binding) {
        if (!ContextHelper.isMainThread()) throw new IllegalStateException(
                strings[24]);
        if (!values.containsKey(binding))
            return;
        final View view = viewRef.get();
        if (view == null)
            return;
        scheduler.runInline(new PropertyCaptureTask(this, binding, view));
    }

    /**
     * Runs a ViewPropertyUpdater for this binding against the view through the runner's runOnView.
     */
    private void registerLayoutListener() {
        final View view = viewRef.get();
        if (view == null)
            return;
        scheduler.runOnView(view, new ViewPropertyUpdater(this, view));
    }

    /**
     * Receives hooked setter calls. A call is dropped while this binding is writing values itself
     * or is already handling the same binding. Otherwise it may record the method, then schedules
     * the capture and rematches, because a changed property can change which candidates match.
     */
    @Override
    public void trackMethod(final ValueBinding binding, final Method method) {
        if (updating || pending.contains(binding)) return;
        try {
            pending.add(binding);
            if (Config.recordSetterCalls) {
                MethodRecorder.record(binding, method);
            }
            scheduleApply(binding);
            refresh();
        } finally {
            // Removed in finally, so an exception from the capture or the rematch does not leave
            // the binding blocked.
            pending.remove(binding);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    /**
     * Sends to the sink the value of each stored action entry whose type equals one table string;
     * applySecondaryEntries does the same for another table string.
     */
    @Override
    public void applyPrimaryEntries() {
        int mode = Config.mode;
        for (ActionEntry action : entries) {
            if (action.getType().equals(strings[1]))
                sink.accept(action.getValue());
            if (mode != 0) break;
        }
    }

    @Override
    public void applySecondaryEntries() {
        int mode = Config.mode;
        for (ActionEntry action : entries) {
            if (action.getType().equals(strings[20]))
                sink.accept(action.getValue());
            if (mode != 0) break;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
