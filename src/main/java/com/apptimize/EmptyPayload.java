package com.apptimize;

import org.json.JSONObject;

class EmptyPayload extends Event {
  public static BaseBuilder<?> createBuilder() {
    return new SimpleRequestBuilder(BuilderContext.EMPTY);
  }

  protected EmptyPayload(BaseBuilder<?> builder) {
    super(builder);
  }

  @Override
  protected void fillJson(JSONObject json) {} // no extra fields for the empty event
}
