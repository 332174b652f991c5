/*
 * Holds one instant update or winner entry and converts it to and from the class's JSON form.
 * fromJson parses each "changes" element with Flags.fromJson, and toJson writes them back with
 * Flags.toJson, so an entry round-trips except for defaults filled in on read. The winner flag
 * alone tells the two kinds apart.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instant update or a selected winner, with the changes it applies.
 * JSON: {"id": long, "name", "type": "instantUpdate" | "winner", "timestamp": long,
 * "winnerExperimentId": long, "winnerVariantId": long, "winnerVariantName", "changes": [Flags JSON]}.
 */
public class StartEvent {
    /**
     * Only this exact type value marks a winner; on read, any other or a missing type gives an
     * instant update, and on write a non-winner is always typed "instantUpdate".
     */
    static final String TYPE_WINNER = "winner";

    private final long id;
    private final String name;
    private final boolean winner;
    private final long timestamp;
    /**
     * The three winner fields are null when the JSON lacks them.
     */
    private final Long winnerExperimentId;
    private final Long winnerVariantId;
    private final String winnerVariantName;
    private final List<Flags> changes;

    StartEvent(long id, String name, boolean winner, long timestamp, Long winnerExperimentId,
               Long winnerVariantId, String winnerVariantName, List<Flags> changes) {
        this.id = id;
        this.name = name;
        this.winner = winner;
        this.timestamp = timestamp;
        this.winnerExperimentId = winnerExperimentId;
        this.winnerVariantId = winnerVariantId;
        this.winnerVariantName = winnerVariantName;
        this.changes = changes;
    }

    static StartEvent fromJson(JSONObject json, ConfigProvider provider) throws JSONException {
        List<Flags> changes = new ArrayList<Flags>();
        JSONArray array = json.optJSONArray("changes");
        // A missing changes array yields an empty list, because the null check sits in the loop
        // condition.
        for (int i = 0; array != null && i < array.length(); i++) {
            changes.add(Flags.fromJson(array.getJSONObject(i), provider));
        }
        // id and name are required and throw JSONException when missing, timestamp defaults to 0
        // and winnerVariantName to null. For example,
        // {"id":7,"name":"w","type":"winner","winnerVariantId":3} gives winner true, timestamp 0,
        // winnerExperimentId null and winnerVariantId 3.
        return new StartEvent(json.getLong("id"), json.getString("name"),
                TYPE_WINNER.equals(json.optString("type")), json.optLong("timestamp"),
                json.has("winnerExperimentId") ? json.getLong("winnerExperimentId") : null,
                json.has("winnerVariantId") ? json.getLong("winnerVariantId") : null,
                json.optString("winnerVariantName", null), changes);
    }

    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Flags change : changes) {
            array.put(change.toJson());
        }
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("type", winner ? TYPE_WINNER : "instantUpdate");
        json.put("timestamp", timestamp);
        // putOpt skips null values, so absent winner fields stay absent: the example above writes
        // back timestamp 0 and no winnerExperimentId.
        json.putOpt("winnerExperimentId", winnerExperimentId);
        json.putOpt("winnerVariantId", winnerVariantId);
        json.putOpt("winnerVariantName", winnerVariantName);
        json.put("changes", array);
        return json;
    }

    /** The changes this entry applies. */
    List<Flags> getChanges() {
        // The list is returned as held, so changes made through it alter this entry.
        return changes;
    }

    String getName() {
        return name;
    }

    /** Is an instant update. */
    boolean isInstantUpdate() {
        return !winner;
    }

    /** Is a winner. */
    boolean isWinner() {
        return winner;
    }

    /** The instant update id. */
    Long getInstantUpdateId() {
        // Returns the same id for winners too, boxed.
        return id;
    }

    /** The winning experiment's id. */
    Long getWinnerExperimentId() {
        return winnerExperimentId;
    }

    /** The winning variant's id. */
    Long getWinnerVariantId() {
        return winnerVariantId;
    }

    /** The winning variant's name. */
    String getWinnerVariantName() {
        return winnerVariantName;
    }

    long getId() {
        return id;
    }

    long getTimestamp() {
        return timestamp;
    }
}
