/*
 * Runs as a task that brings a view's properties into line with a ViewBinding's tracked specs. A
 * first pass resolves each spec's path to a ValueBinding on the view and hands the set of found
 * bindings to retainBindings. A second pass reads each binding, remembers the first value seen for
 * it, and writes the expected value when the current one does not match. A layout is requested at
 * the end only if some write happened.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;

/**
 * Applies the tracked property values to a view and requests a new layout if any value changed.
 */
class ViewPropertyUpdater extends BaseTask {

    final ViewBinding tracker;
    final View view;

    ViewPropertyUpdater(ViewBinding binding, View targetView) {
        tracker = binding;
        view = targetView;
    }

    @Override
    public void run() {
        // Read once; a nonzero flag makes each do-while below stop after its first spec.
        int flag = ViewBindingManager.flag;
        Set set;
		set = new HashSet();
        Iterator lookupIterator = tracker.state.getIoItems().iterator();
        do {
            if (!lookupIterator.hasNext()) {
                break;
            }
            PropertySpec spec = (PropertySpec)lookupIterator.next();
            ValueBinding binding = tracker.registry.find(view, spec.path());
            if (binding != null) {
                set.add(binding);
            }
        } while (flag == 0);
        tracker.retainBindings(set);
        boolean changed = false;
        Iterator applyIterator = tracker.state.getIoItems().iterator();
        do {
            if (!applyIterator.hasNext()) {
                break;
            }
            PropertySpec spec = (PropertySpec)applyIterator.next();
            ValueBinding binding = tracker.registry.find(view, spec.path());
            // Missing bindings are logged with the view and path and skipped, not treated as
            // errors.
            if (binding == null) {
                AppLog.warning(ViewBinding.tag, String.format(messages[2], new Object[] {
                    view.toString(), spec.path()
                }));
            } else {
                // The updating flag is raised around the read and write and restored to its
                // earlier value in finally, so an enclosing update that had it set keeps it set.
                boolean wasUpdating = tracker.updating;
                tracker.updating = true;
                try {
                    Object current = binding.read(view);
                    // Only the first value read per binding is stored, so later runs do not
                    // overwrite the value seen before this task first wrote to it.
                    if (!tracker.values.containsKey(binding)) {
                        tracker.values.put(binding, current);
                    }
                    // Writes happen only on mismatch, so a view already holding the expected value
                    // is left alone and does not trigger a layout.
                    if (!JsonMapper.matches(current, spec.expected())) {
                        binding.write(view, spec.expected());
                        changed = true;
                    }
                } catch (JSONException e) {
                    AppLog.warningForced(ViewBinding.tag, (new StringBuilder()).append(messages[1]).append(binding.getName()).toString(), e);
                } catch (ReflectiveThrowable e) {
                    AppLog.warningForced(ViewBinding.tag, (new StringBuilder()).append(messages[0]).append(binding.getName()).toString(), e);
                } finally {
                    tracker.updating = wasUpdating;
                }
            }
        } while (flag == 0);
        // Requests layout once for all writes, rather than once per property.
        if (!tracker.values.isEmpty() && changed) {
            view.requestLayout();
        }

    }

    /**
     * Three log message formats, filled in order 0, 1, 2 by the static block below; entry 2 takes
     * the view and path as format arguments.
     */
    private static final String[] messages;

    static {
        // Each pass XORs every char of the current source string with a mask picked by position
        // modulo 5, interns the result, stores it at index, then moves state and index on; the
        // state chain -1, 0, 1 fills indices 0, 1, 2 and then leaves the loop.
        String[] decoded = new String[3];
        messages = decoded;
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int state = -1;
        decode:
        while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            char[] buffer = chars;
            int ready;
            if (length == 1) {
                ready = 0;
            } else {
                ready = 1;
            }
            while (true) {
                if (ready == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int mask;
                        switch (pos % 5) {
                            case 0:
                                mask = 7;
                                break;
                            case 1:
                                mask = 119;
                                break;
                            case 2:
                                mask = 77;
                                break;
                            case 3:
                                mask = 21;
                                break;
                            default:
                                mask = 12;
                                break;
                        }
                        work[at] = (char) (c ^ mask);
                        pos++;
                        if (length != 0) {
                            break;
                        }
                        work = buffer;
                        at = length;
                    }
                    ready = 1;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue decode;
                    }
                }
                ready = 0;
            }
        }
    }
}
