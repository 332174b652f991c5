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
    private static final String[] i;
    private final StateSnapshot snapshot;
    private final Map<String, VariableValue> variantValues;
    private final Map<String, VariableValue> startEntryValues;
    private final Map<String, Long> testIdsByName;
    private final List<DebugFlags> blocks;
    private final Set<Long> liveExperiments;
    private final Set<String> metrics;

    public ExperimentState(final StateSnapshot snapshot, final Map<String, VariableValue> variantValues, final Map<String, VariableValue> startEntryValues, final Map<String, Long> testIdsByName, final Set<Long> liveExperiments, final Set<String> metrics, final List<DebugFlags> blocks)
    {
        final boolean d = Event.d;
        this.snapshot = snapshot;
        this.variantValues = Collections.unmodifiableMap(new HashMap<String, VariableValue>(variantValues));
        this.startEntryValues = Collections.unmodifiableMap(new HashMap<String, VariableValue>(startEntryValues));
        this.testIdsByName = Collections.unmodifiableMap(new HashMap<String, Long>(testIdsByName));
        this.liveExperiments = Collections.unmodifiableSet(new HashSet<Long>(liveExperiments));
        this.metrics = Collections.unmodifiableSet(new HashSet<String>(metrics));
        this.blocks = Collections.unmodifiableList(new ArrayList<DebugFlags>(blocks));
        FileLogger.logList(ExperimentState.i[1], this.blocks);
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
        FileLogger.logStackTrace(ExperimentState.i[0]);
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
        final ConfigBase source = config.getRequest();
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
            final ExperimentVariant experiment2;
            final ExperimentVariant experiment = experiment2 = experimentStateSource.getVariantEntry(iterator.next());
            if (experiment != null)
            {
                list.add(experiment2);
            }
            if (d)
            {
                break;
            }
        }
        return list;
    }

    public static void notifyEnrollmentChanges(final ExperimentState experimentState, final ExperimentState experimentState2, final EnrollmentListener enrollmentListener)
    {
        final boolean d = Event.d;
        if (enrollmentListener == null)
        {
            return;
        }
        final HashSet<Long> set = new HashSet<Long>();
        if (experimentState != null)
        {
            set.addAll(experimentState.getLiveExperiments());
        }
        final HashSet<Long> set2 = new HashSet<Long>();
        final HashSet<Long> set3 = new HashSet<Long>();
        final HashSet<Long> set4 = new HashSet<Long>();
        if (experimentState2 != null)
        {
            set2.addAll(experimentState2.getLiveExperiments());
            final ExperimentStateSource experimentStateSource = experimentState2.getStateSource();
            if (experimentStateSource != null)
            {
                final Iterator<?> iterator = experimentStateSource.getVariantEntries().iterator();
                while (iterator.hasNext())
                {
                    set4.add(((ExperimentVariant) iterator.next()).getExperimentId());
                    if (d)
                    {
                        break;
                    }
                }
            }
        }
        final List<ExperimentVariant> list = (experimentState != null) ? experimentState.getVariantEntries(set) : new ArrayList<ExperimentVariant>();
        final Set<String> set5 = (experimentState2 != null) ? experimentState2.getWinnerNames() : new HashSet<String>();
        final List<ExperimentVariant> list2 = (experimentState2 != null) ? experimentState2.getVariantEntries(set2) : new ArrayList<ExperimentVariant>();
        new HashSet<Long>(set).removeAll(set2);
        for (final ExperimentVariant experiment : list2)
        {
            set3.add(experiment.getExperimentId());
            if (d)
            {
                break;
            }
        }
        final HashSet<Long> set6 = new HashSet<Long>();
        final HashSet<Long> set7 = new HashSet<Long>();
        final Iterator<ExperimentVariant> iterator7 = list.iterator();
        while (true)
        {
            if (iterator7.hasNext())
            {
                final ExperimentVariant experiment2 = iterator7.next();
                set7.add(experiment2.getExperimentId());
                if (set5.contains(experiment2.getTestName()))
                {
                    enrollmentListener.onUnenrolled(experiment2, Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED);
                    if (!d)
                    {
                        continue;
                    }
                }
                if (!set4.contains(experiment2.getExperimentId()))
                {
                    enrollmentListener.onUnenrolled(experiment2, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
                    if (!d)
                    {
                        continue;
                    }
                }
                if (set3.contains(experiment2.getExperimentId()))
                {
                    if (set2.contains(experiment2.getTestId()))
                    {
                        if (!d)
                        {
                            continue;
                        }
                        break;
                    }
                    enrollmentListener.onUnenrolled(experiment2, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
                    set6.add(experiment2.getExperimentId());
                    if (!d)
                    {
                        continue;
                    }
                }
                enrollmentListener.onUnenrolled(experiment2, Apptimize.UnenrollmentReason.OTHER);
                if (!d) {
                    continue;
                }
            }
            break;
        }
        final HashSet<Long> set8 = new HashSet<Long>();
        for (final ExperimentVariant experiment3 : list)
        {
            set8.add(experiment3.getExperimentId());
            if (d)
            {
                break;
            }
        }
        for (final ExperimentVariant experiment4 : list2)
        {
            if (!set8.contains(experiment4.getExperimentId()) || set6.contains(experiment4.getExperimentId()))
            {
                enrollmentListener.onEnrolled(experiment4);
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
        final String[] strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            final char[] chars = encoded[n].toCharArray();
            int index = 0;
            if (chars.length > 0) do
            {
                final int key;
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
        i = strings;
        TAG = ExperimentState.class.getSimpleName();
    }
}
