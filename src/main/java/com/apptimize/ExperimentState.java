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
    public static final String c;
    private static final String[] i;
    private final StateSnapshot g;
    private final Map<String, VariableValue> f;
    private final Map<String, VariableValue> b;
    private final Map<String, Long> e;
    private final List<DebugFlags> d;
    private final Set<Long> a;
    private final Set<String> h;

    public ExperimentState(final StateSnapshot config, final Map<String, VariableValue> map, final Map<String, VariableValue> map2, final Map<String, Long> map3, final Set<Long> set, final Set<String> set2, final List<DebugFlags> experiments)
    {
        final boolean d = Event.d;
        this.g = config;
        this.f = Collections.unmodifiableMap(new HashMap<String, VariableValue>(map));
        this.b = Collections.unmodifiableMap(new HashMap<String, VariableValue>(map2));
        this.e = Collections.unmodifiableMap(new HashMap<String, Long>(map3));
        this.a = Collections.unmodifiableSet(new HashSet<Long>(set));
        this.h = Collections.unmodifiableSet(new HashSet<String>(set2));
        this.d = Collections.unmodifiableList(new ArrayList<DebugFlags>(experiments));
        FileLogger.logList(ExperimentState.i[1], this.d);
        if (config == null || map == null || map2 == null || map3 == null || set == null || set2 == null)
        {
            throw new NullPointerException();
        }
        if (BaseTask.a != 0)
        {
            Event.d = !d;
        }
    }

    public List<DebugFlags> e()
    {
        FileLogger.logStackTrace(ExperimentState.i[0]);
        return this.d;
    }

    public StateSnapshot g()
    {
        return this.g;
    }

    public Map<String, VariableValue> i()
    {
        return this.f;
    }

    public Map<String, VariableValue> d()
    {
        return this.b;
    }

    public Set<String> f()
    {
        return this.h;
    }

    public Map<String, Long> a()
    {
        return this.e;
    }

    public Set<Long> b()
    {
        return this.a;
    }

    public ExperimentStateSource c()
    {
        final StateSnapshot config = this.g();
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

    public Set<String> h()
    {
        final boolean d = Event.d;
        final HashSet<String> set = new HashSet<String>();
        final ExperimentStateSource experimentStateSource = this.c();
        if (experimentStateSource == null)
        {
            return set;
        }
        final Collection<VariableValue> values = this.d().values();
        for (final StartEvent startEvent : experimentStateSource.getStartEvents())
        {
            if (startEvent.k() == null && !d)
            {
                continue;
            }
            for (final Flags flags : startEvent.k())
            {
                if (values.contains(flags))
                {
                    set.add(startEvent.j());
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

    public List<ExperimentVariant> a(final Set<Long> set)
    {
        final boolean d = Event.d;
        final ArrayList<ExperimentVariant> list = new ArrayList<ExperimentVariant>();
        if (set == null)
        {
            return list;
        }
        final ExperimentStateSource experimentStateSource = this.c();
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

    public static void a(final ExperimentState experimentState, final ExperimentState experimentState2, final EnrollmentListener enrollmentListener)
    {
        final boolean d = Event.d;
        if (enrollmentListener == null)
        {
            return;
        }
        final HashSet<Long> set = new HashSet<Long>();
        if (experimentState != null)
        {
            set.addAll(experimentState.b());
        }
        final HashSet<Long> set2 = new HashSet<Long>();
        final HashSet<Long> set3 = new HashSet<Long>();
        final HashSet<Long> set4 = new HashSet<Long>();
        if (experimentState2 != null)
        {
            set2.addAll(experimentState2.b());
            final ExperimentStateSource experimentStateSource = experimentState2.c();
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
        final List<ExperimentVariant> list = (experimentState != null) ? experimentState.a(set) : new ArrayList<ExperimentVariant>();
        final Set<String> set5 = (experimentState2 != null) ? experimentState2.h() : new HashSet<String>();
        final List<ExperimentVariant> list2 = (experimentState2 != null) ? experimentState2.a(set2) : new ArrayList<ExperimentVariant>();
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
        // Decodes the obfuscated string constants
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
        c = ExperimentState.class.getSimpleName();
    }
}
