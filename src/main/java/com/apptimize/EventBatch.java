/*
 * EventBatch is a BaseEvent that carries a list of Variable objects. Its id and allocation go to
 * the superclass, and writeJson stores the list's JSON form under a key taken from a static string
 * table. getTypeName returns another entry of that table, which the static initializer fills once,
 * before any instance can use it.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBatch extends BaseEvent {
    private List<Variable> events;

    public EventBatch(long id, double allocation, List<Variable> events) {
        super(id,allocation);
        // The list is kept by reference, so later changes made through the caller's list show up
        // in getEvents and in the written JSON.
        this.events = events;
    }

    @Override
    protected void writeJson(JSONObject object) throws JSONException {
        object.put(strings[0], Variable.toJson(events));
    }

    @Override
    protected String getTypeName() {
        return strings[1];
    }

    public List<Variable> getEvents() {
        // Callers get a read-only view, but the view still reflects changes made through the list
        // passed to the constructor.
        return Collections.unmodifiableList(events);
    }

    private static final String[] strings;
    static {
        // Decodes the XOR-encoded string table
        String[] stringTable = { "", "" };
        // Each character is XORed with a key that cycles through five characters by its position
        // modulo 5, and each result is interned.
        for (int stringTablePosition = 0; stringTablePosition < stringTable.length; stringTablePosition++) {
            char elemCharArray[] = stringTable[stringTablePosition].toCharArray();
            for (int i = 0; i < elemCharArray.length; i++) {
                char c;
                switch (i % 5) {
                    case 0:
                        c = '\f';
                        break;

                    case 1:
                        c = '/';
                        break;

                    case 2:
                        c = 'W';
                        break;

                    case 3:
                        c = 'd';
                        break;

                    default:
                        c = 'E';
                        break;
                }
                elemCharArray[i] = (char) (elemCharArray[i] ^ c);
            }
            stringTable[stringTablePosition] = new String(elemCharArray).intern();
        }

        strings = stringTable;
    }

}
