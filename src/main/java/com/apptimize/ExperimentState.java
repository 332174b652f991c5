/*
 * Immutable snapshot of experiment state. The constructor stores every collection as an
 * unmodifiable copy, so neither the arguments nor the getters can change it afterwards.
 * getStateSource reaches the published entries through the snapshot's config, and getWinnerNames
 * and getVariantEntries query them, returning empty results when there is no such source.
 * notifyEnrollmentChanges compares an old state with a new one and tells a listener which variants
 * the user left, with a reason, and which ones the user joined.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExperimentState
{
    public static final String TAG;
    private static final String[] STRINGS;
    private final StateSnapshot snapshot;
    private final Map<String, VariableValue> variantValues;
    /**
     * Its values are what getWinnerNames matches against each start entry's changes.
     */
    private final Map<String, VariableValue> startEntryValues;
    private final Map<String, Long> testIdsByName;
    private final List<DebugFlags> blocks;
    /**
     * Ids handed to the state source to find the live variant entries in notifyEnrollmentChanges.
     */
    private final Set<Long> liveExperiments;
    private final Set<String> metrics;

    public ExperimentState(final StateSnapshot snapshot, final Map<String, VariableValue> variantValues, final Map<String, VariableValue> startEntryValues, final Map<String, Long> testIdsByName, final Set<Long> liveExperiments, final Set<String> metrics, final List<DebugFlags> blocks)
    {
        final boolean d = Event.d;
        this.snapshot = snapshot;
        // Copies are made before the null check, so a null map, set or list already throws
        // NullPointerException from its copy constructor. The explicit check only catches a null
        // snapshot, and blocks is covered solely by its copy.
        this.variantValues = Collections.unmodifiableMap(new HashMap<String, VariableValue>(variantValues));
        this.startEntryValues = Collections.unmodifiableMap(new HashMap<String, VariableValue>(startEntryValues));
        this.testIdsByName = Collections.unmodifiableMap(new HashMap<String, Long>(testIdsByName));
        this.liveExperiments = Collections.unmodifiableSet(new HashSet<Long>(liveExperiments));
        this.metrics = Collections.unmodifiableSet(new HashSet<String>(metrics));
        this.blocks = Collections.unmodifiableList(new ArrayList<DebugFlags>(blocks));
        FileLogger.logList(ExperimentState.STRINGS[1], this.blocks);
        if (snapshot == null || variantValues == null || startEntryValues == null || testIdsByName == null || liveExperiments == null || metrics == null)
        {
            throw new NullPointerException();
        }
        if (BaseTask.a != 0)
        {
            Event.d = !d;
        }
    }

    public List<DebugFlags> getBlocks()
    {
        // Every call writes a stack trace through FileLogger before returning, so a frequent
        // caller pays that cost each time.
        FileLogger.logStackTrace(ExperimentState.STRINGS[0]);
        return this.blocks;
    }

    public StateSnapshot getSnapshot()
    {
        return this.snapshot;
    }

    public Map<String, VariableValue> getVariantValues()
    {
        return this.variantValues;
    }

    public Map<String, VariableValue> getStartEntryValues()
    {
        return this.startEntryValues;
    }

    public Set<String> getMetrics()
    {
        return this.metrics;
    }

    public Map<String, Long> getTestIdsByName()
    {
        return this.testIdsByName;
    }

    public Set<Long> getLiveExperiments()
    {
        return this.liveExperiments;
    }

    public ExperimentStateSource getStateSource()
    {
        final StateSnapshot config = this.getSnapshot();
        if (config == null)
        {
            return null;
        }
        final ConfigBase source = config.getConfig();
        // Any config that is not an ExperimentStateSource gives null, and the queries below then
        // return empty results.
        if (!(source instanceof ExperimentStateSource))
        {
            return null;
        }
        return (ExperimentStateSource) source;
    }

    public Set<String> getWinnerNames()
    {
        final boolean d = Event.d;
        final HashSet<String> set = new HashSet<String>();
        final ExperimentStateSource experimentStateSource = this.getStateSource();
        if (experimentStateSource == null)
        {
            return set;
        }
        // A start entry is a winner when at least one of its changes equals one of the start-entry
        // values; entries with null changes are skipped. For example, changes [x, y] with y among
        // the values adds that entry's name once, and the inner loop stops at the first match.
        final Collection<VariableValue> values = this.getStartEntryValues().values();
        for (final StartEvent startEvent : experimentStateSource.getStartEvents())
        {
            if (startEvent.getChanges() == null && !d)
            {
                continue;
            }
            for (final Flags flags : startEvent.getChanges())
            {
                if (values.contains(flags))
                {
                    set.add(startEvent.getName());
                    if (!d)
                    {
                        break;
                    }
                }
                if (d)
                {
                    break;
                }
            }
            if (d)
            {
                break;
            }
        }
        return set;
    }

    public List<ExperimentVariant> getVariantEntries(final Set<Long> set)
    {
        final boolean d = Event.d;
        final ArrayList<ExperimentVariant> list = new ArrayList<ExperimentVariant>();
        // A null id set, or a state with no source, gives an empty list rather than null.
        if (set == null)
        {
            return list;
        }
        final ExperimentStateSource experimentStateSource = this.getStateSource();
        if (experimentStateSource == null)
        {
            return list;
        }
        final Iterator<Long> iterator = set.iterator();
        while (iterator.hasNext())
        {
            final ExperimentVariant experiment = experimentStateSource.getVariantEntry(iterator.next());
            // Ids with no published entry are skipped, so the list can be shorter than the set;
            // its order follows the set's iteration order.
            if (experiment != null)
            {
                list.add(experiment);
            }
            if (d)
            {
                break;
            }
        }
        return list;
    }

    public static void notifyEnrollmentChanges(final ExperimentState oldState, final ExperimentState newState, final EnrollmentListener listener)
    {
        final boolean d = Event.d;
        // A null listener means there is nothing to report, so none of the sets are built.
        if (listener == null)
        {
            return;
        }
        // A null old state counts as no live experiments, so every new live entry is reported as
        // enrolled. A null new state publishes nothing, so every old entry leaves with
        // EXPERIMENT_STOPPED.
        final HashSet<Long> oldLiveIds = new HashSet<Long>();
        if (oldState != null)
        {
            oldLiveIds.addAll(oldState.getLiveExperiments());
        }
        final HashSet<Long> newLiveIds = new HashSet<Long>();
        final HashSet<Long> newExperimentIds = new HashSet<Long>();
        // Experiment ids of every variant the new source publishes, live or not; an old entry
        // whose experiment is missing here was stopped.
        final HashSet<Long> publishedExperimentIds = new HashSet<Long>();
        if (newState != null)
        {
            newLiveIds.addAll(newState.getLiveExperiments());
            final ExperimentStateSource experimentStateSource = newState.getStateSource();
            if (experimentStateSource != null)
            {
                final Iterator<?> iterator = experimentStateSource.getVariantEntries().iterator();
                while (iterator.hasNext())
                {
                    publishedExperimentIds.add(((ExperimentVariant) iterator.next()).getExperimentId());
                    if (d)
                    {
                        break;
                    }
                }
            }
        }
        final List<ExperimentVariant> oldEntries = (oldState != null) ? oldState.getVariantEntries(oldLiveIds) : new ArrayList<ExperimentVariant>();
        final Set<String> winnerNames = (newState != null) ? newState.getWinnerNames() : new HashSet<String>();
        final List<ExperimentVariant> newEntries = (newState != null) ? newState.getVariantEntries(newLiveIds) : new ArrayList<ExperimentVariant>();
        new HashSet<Long>(oldLiveIds).removeAll(newLiveIds);
        for (final ExperimentVariant newEntry : newEntries)
        {
            newExperimentIds.add(newEntry.getExperimentId());
            if (d)
            {
                break;
            }
        }
        // Experiments whose variant changed. Their new entries get onEnrolled below even though
        // the experiment was live before.
        final HashSet<Long> changedExperimentIds = new HashSet<Long>();
        final HashSet<Long> seenExperimentIds = new HashSet<Long>();
        final Iterator<ExperimentVariant> oldIterator = oldEntries.iterator();
        while (true)
        {
            if (oldIterator.hasNext())
            {
                final ExperimentVariant oldEntry = oldIterator.next();
                seenExperimentIds.add(oldEntry.getExperimentId());
                // Reasons are checked in a fixed order, and only the first match is reported:
                // winner selected, then experiment stopped, then variant changed, else OTHER.
                if (winnerNames.contains(oldEntry.getTestName()))
                {
                    listener.onUnenrolled(oldEntry, Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED);
                    if (!d)
                    {
                        continue;
                    }
                }
                if (!publishedExperimentIds.contains(oldEntry.getExperimentId()))
                {
                    listener.onUnenrolled(oldEntry, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
                    if (!d)
                    {
                        continue;
                    }
                }
                // The experiment still has a live entry in the new state. If the old entry's test
                // id is still in the new live set, nothing is reported. Example: an old entry with
                // test id 11 in experiment 5, and a new live set {12} whose entry is also in
                // experiment 5. Id 11 is missing, so VARIANT_CHANGED is reported and 5 is marked
                // changed.
                if (newExperimentIds.contains(oldEntry.getExperimentId()))
                {
                    if (newLiveIds.contains(oldEntry.getTestId()))
                    {
                        if (!d)
                        {
                            continue;
                        }
                        break;
                    }
                    listener.onUnenrolled(oldEntry, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
                    changedExperimentIds.add(oldEntry.getExperimentId());
                    if (!d)
                    {
                        continue;
                    }
                }
                // The experiment is still published, but no new live entry belongs to it.
                listener.onUnenrolled(oldEntry, Apptimize.UnenrollmentReason.OTHER);
                if (!d) {
                    continue;
                }
            }
            break;
        }
        // Experiment ids the user was in before; a new entry whose experiment is not in this set
        // is a fresh enrollment.
        final HashSet<Long> oldExperimentIds = new HashSet<Long>();
        for (final ExperimentVariant oldEntry : oldEntries)
        {
            oldExperimentIds.add(oldEntry.getExperimentId());
            if (d)
            {
                break;
            }
        }
        for (final ExperimentVariant newEntry : newEntries)
        {
            // In the example above, entry 12 of experiment 5 gets onEnrolled because 5 is in the
            // changed set, although 5 is also in the old set.
            if (!oldExperimentIds.contains(newEntry.getExperimentId()) || changedExperimentIds.contains(newEntry.getExperimentId()))
            {
                listener.onEnrolled(newEntry);
            }
            if (d)
            {
                break;
            }
        }
    }

    static
    {
        // Decodes the string constants
        final String[] encoded = { "", "" };
        // Decodes the two string constants once at class load; TAG is set after them from the
        // class's simple name.
        final String[] strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            final char[] chars = encoded[n].toCharArray();
            int index = 0;
            // The do-while runs its body before testing, so this length check keeps a zero-length
            // input from reading chars[0].
            if (chars.length > 0) do
            {
                final int key;
                // The key repeats every five characters, so the sixth character uses the same key
                // as the first.
                switch (index % 5)
                {
                    case 0:
                        key = 83;
                        break;
                    case 1:
                        key = 19;
                        break;
                    case 2:
                        key = 89;
                        break;
                    case 3:
                        key = 49;
                        break;
                    default:
                        key = 78;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            while (index < chars.length);
            strings[n] = new String(chars).intern();
        }
        STRINGS = strings;
        TAG = ExperimentState.class.getSimpleName();
    }
}
