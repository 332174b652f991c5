package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ViewBinder implements TrackedNode {

    private static final String[] NAMES = decode(new String[]{
            "",
            "",
            "",
    });

    private static final String TAG = ViewBinder.class.getSimpleName();

    public final Node binding;
    private ViewSelector target;
    private CandidateList config;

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
            ViewSelector target,
            View view,
            CandidateList candidates,
            Config manager) {

        manager.getThreadChecker().check();

        this.target = target;
        this.config = resolveConfig(candidates);

        binding = manager.createNode(view, this, null);
        binding.refresh();
    }

    public static ViewBinder forActivity(
            Activity activity,
            CandidateList candelabra,
            Config manager) {

        ViewSelector target = SelectorFactory.create(NAMES[2], activity.getClass(), null);
        View view = ViewGeometry.getContentView(activity);
        return new ViewBinder(target, view, candelabra, manager);
    }

    public static ViewBinder forTrigger(
            Trigger trigger,
            Activity activity,
            View view,
            CandidateList candelabra,
            Config manager) {

        ViewSelector target = SelectorFactory.create(NAMES[0], trigger.getSource().getClass(), activity.getClass());
        return new ViewBinder(target, view, candelabra, manager);
    }

    public static ViewBinder forObject(
            Object obj,
            View view,
            Integer position,
            CandidateList config,
            Config manager) {

        ViewSelector target = SelectorFactory.create(NAMES[1], obj.getClass(), null, position);
        ViewBinder result = new ViewBinder(target, view, config, manager);
        result.binding.markReusable();
        return result;
    }

    private CandidateList resolveConfig(CandidateList candelabra) {
        return candelabra.rank(getTarget(), new NullResolver());
    }

    @Override
    public CandidateList getConfig() {
        return config;
    }

    @Override
    public void collectInto(Set<TrackedNode> set) {
        set.add(binding);
        binding.collectInto(set);
    }

    @Override
    public JSONObject toJson() {
        return buildJson();
    }

    private JSONObject buildJson() {
        return binding.toJson();
    }

    @Override
    public List<ViewSelector> getTargets() {
        List<ViewSelector> result = new ArrayList<>();
        result.add(getTarget());
        return result;
    }

    private ViewSelector getTarget() {
        return target;
    }

    public void update(ViewSelector target, CandidateList candelabra) {
        this.target = target;
        rebind(candelabra);
    }

    @Override
    public void collect(boolean includeIgnored, Set<TrackedNode> set) {
        binding.collect(true, set);
    }

    public void rebind(CandidateList candelabra) {
        config = resolveConfig(candelabra);
        binding.refresh();
    }
}
