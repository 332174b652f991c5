/*
 * Event that carries a list of AttributeSet items gathered by a builder in the SELECTORS context,
 * and writes them out as an "items" array in the event's JSON.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class SelectorListEvent extends Event {
    private final List<AttributeSet> items;

    public static ListFilterBuilder<?> createBuilder() {
        return new ListBuilder(BuilderContext.SELECTORS);
    }

    protected SelectorListEvent(ListFilterBuilder<?> builder) {
        super(builder);
        // Copying into a new ArrayList keeps later changes to the builder's items out of this
        // event.
        items = new ArrayList<>(ListFilterBuilder.items(builder));
    }

    @Override
    protected void fillJson(JSONObject json) throws JSONException {
        json.put("items", AttributeSet.toJsonArray(items));
    }
}
