/*
 * Ties a View to an AttributeSet target and a CandidateList state ranked for that target. The
 * three static factories build the target in different ways, then share a private constructor.
 * That constructor runs the manager's UI thread check, ranks the candidates, binds the view
 * through the manager and refreshes the resulting Node. Later, update or rebind re-ranks the
 * candidates and refreshes the same Node. JSON, children and values are all delegated to that
 * Node.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewBinder implements TrackedNode {

    private static final String[] NAMES = decode(new String[]{
            "",
            "",
            "",
    });

    private static final String TAG = ViewBinder.class.getSimpleName();

    public final Node binding;
    private AttributeSet target;
    private CandidateList state;

    // Each character is XOR-ed with a five-step repeating mask.
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 104;
                        break;
                    case 1:
                        mask = 92;
                        break;
                    case 2:
                        mask = 55;
                        break;
                    case 3:
                        mask = 52;
                        break;
                    default:
                        mask = 27;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    private ViewBinder(
            AttributeSet target,
            View view,
            CandidateList candidates,
            ViewBindingManager manager) {

        // The thread check runs before any field is set, so every factory goes through it.
        manager.getUiRunner().checkThread();

        this.target = target;
        // target is assigned first because resolveState ranks candidates against getTarget().
        this.state = resolveState(candidates);

        // target and state are both set before bind receives this, so the binder passed in already
        // carries its target and ranked state.
        binding = manager.bind(view, this, null);
        binding.refresh();
    }

    public static ViewBinder forActivity(
            Activity activity,
            CandidateList candidates,
            ViewBindingManager manager) {

        // An activity binding targets the activity's class, uses NAMES[2] and a null second class,
        // and binds the activity's content view.
        AttributeSet target = AttributeSetFactory.create(NAMES[2], activity.getClass(), null);
        View view = ViewGeometry.getContentView(activity);
        return new ViewBinder(target, view, candidates, manager);
    }

    public static ViewBinder forTrigger(
            ViewRef trigger,
            Activity activity,
            View view,
            CandidateList candidates,
            ViewBindingManager manager) {

        // A trigger binding targets the class of the trigger's target object, with the activity's
        // class as the second class.
        AttributeSet target = AttributeSetFactory.create(NAMES[0], trigger.getTarget().getClass(), activity.getClass());
        return new ViewBinder(target, view, candidates, manager);
    }

    public static ViewBinder forObject(
            Object obj,
            View view,
            Integer position,
            CandidateList candidates,
            ViewBindingManager manager) {

        AttributeSet target = AttributeSetFactory.create(NAMES[1], obj.getClass(), null, position);
        ViewBinder result = new ViewBinder(target, view, candidates, manager);
        // Object bindings also carry the given position, and their Node is frozen after the first
        // refresh.
        result.binding.freeze();
        return result;
    }

    private CandidateList resolveState(CandidateList candidates) {
        // Ranking always uses a fresh NullResolver together with the current target.
        return candidates.rank(getTarget(), new NullResolver());
    }

    @Override
    public CandidateList getState() {
        return state;
    }

    @Override
    public void collectChildren(Set<TrackedNode> set) {
        // The Node itself is added before its descendants.
        set.add(binding);
        binding.collectChildren(set);
    }

    @Override
    public JSONObject toJson() {
        return buildJson();
    }

    private JSONObject buildJson() {
        try {
            return binding.toJson();
        } catch (JSONException e) {
            // Wrapping JSONException as IllegalStateException spares callers of toJson from a
            // checked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public List<AttributeSet> collectProperties() {
        // Returns a new one-element list holding the current target on each call.
        List<AttributeSet> result = new ArrayList<>();
        result.add(getTarget());
        return result;
    }

    private AttributeSet getTarget() {
        return target;
    }

    /**
     * The target is replaced first so that rebind ranks against the new one.
     */
    public void update(AttributeSet target, CandidateList candidates) {
        this.target = target;
        rebind(candidates);
    }

    @Override
    public void updateValues(boolean includeIgnored, Set<TrackedNode> set) {
        binding.updateValues(includeIgnored, set);
    }

    /**
     * Keeps the current target, recomputes state from the new candidates and refreshes the
     * existing Node instead of binding again.
     */
    public void rebind(CandidateList candidates) {
        state = resolveState(candidates);
        binding.refresh();
    }
}
