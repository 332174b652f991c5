/*
 * Builds a collected-events payload from a FilterBuilder. The constructor copies the builder's
 * sample count, a read-only set of event ids and a list of entries. fillJson writes the count and
 * the ids, then adds an entries array only when at least one entry passes the time check.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CollectedEvents extends Event {
  private static final String entriesKey = "";

  private final int sampleCount;
  private final Set<Long> eventIds;
  private final List<EventEntry> entries;

  public static FilterBuilder<?> createBuilder() {
    return new SetBuilder(BuilderContext.COLLECTED);
  }

  protected CollectedEvents(FilterBuilder<?> builder) {
    super(builder);
    sampleCount = FilterBuilder.sampleCount(builder);
    // Copying the ids into a HashSet removes duplicates before the set is wrapped read-only.
    eventIds = Collections.unmodifiableSet(new HashSet<>(FilterBuilder.eventIds(builder)));
    entries = new ArrayList<>(FilterBuilder.entries(builder));
  }

  @Override
  protected void fillJson(JSONObject json) throws JSONException {
    json.put("", sampleCount);
    json.put("", new JSONArray(eventIds));

    JSONArray eventsValues = new JSONArray();
    for (EventEntry entry : entries) {
      // A start or end time of -1 counts as unset, so any entry missing either time is left out.
      if (entry.getStartTime() != -1L &&
          entry.getEndTime() != -1L) {
        eventsValues.put(entry.toJson());
      }
      if (Event.DEBUG) break;
    }
    if (eventsValues.length() > 0) {
      json.put(entriesKey, eventsValues);
    }
  }
}
