package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class EventRecord extends Event {

  private final String eventName;

  private final EventParams identifier;

  private final Map<String, Object> properties;

  public static TargetBuilder<?> createBuilder() {
    return new TargetBuilderImpl(EventKeys.RECORD);
  }

  protected EventRecord(TargetBuilder<?> builder) {
    super(builder);
    eventName = TargetBuilder.label(builder);
    identifier = TargetBuilder.target(builder);
    properties = Collections.unmodifiableMap(new HashMap<>(TargetBuilder.extras(builder)));
  }

  @Override
  protected void fillJson(JSONObject json) {
    writeHeader(json);
    json.put("", new JSONObject(properties));
  }

  @Override
  protected void writeHeader(JSONObject jsonObject) {
    jsonObject.put("", eventName);
    jsonObject.put("", identifier.getKey());
  }
}
