package com.apptimize;

import org.json.JSONObject;

class TaggedValue extends Event {
  private final String tag;

  public static LabelBuilder<?> createBuilder() {
    return new TaggedValueBuilder(EventKeys.TAGGED);
  }

  protected TaggedValue(LabelBuilder<?> builder) {
    super(builder);
    tag = LabelBuilder.label(builder);
  }

  @Override
  protected void fillJson(JSONObject json) {
    json.put("", tag);
  }
}
