/*
 * Builds a tagged event from a LabelBuilder and keeps its label as the tag. fillJson writes only
 * that tag into the event's JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TaggedValue extends Event {
  private final String tag;

  public static LabelBuilder<?> createBuilder() {
    return new TagBuilder(BuilderContext.TAGGED);
  }

  protected TaggedValue(LabelBuilder<?> builder) {
    super(builder);
    tag = LabelBuilder.label(builder);
  }

  @Override
  protected void fillJson(JSONObject json) throws JSONException {
    json.put("", tag);
  }
}
