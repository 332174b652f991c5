/*
 * Builds a named event record from a TargetBuilder: its label, an EventType identifier and a
 * read-only copy of the extra properties. fillJson first calls the overridden writeHeader, which
 * writes the name and the identifier's key. It then adds the properties as one nested JSON object.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class EventRecord extends Event {

  private final String eventName;

  private final EventType identifier;

  private final Map<String, Object> properties;

  public static TargetBuilder<?> createBuilder() {
    return new TargetBuilderImpl(BuilderContext.RECORD);
  }

  protected EventRecord(TargetBuilder<?> builder) {
    super(builder);
    eventName = TargetBuilder.label(builder);
    identifier = TargetBuilder.target(builder);
    properties = Collections.unmodifiableMap(new HashMap<>(TargetBuilder.extras(builder)));
  }

  @Override
  protected void fillJson(JSONObject json) throws JSONException {
    writeHeader(json);
    json.put("", new JSONObject(properties));
  }

  @Override
  protected void writeHeader(JSONObject jsonObject) throws JSONException {
    jsonObject.put("", eventName);
    jsonObject.put("", identifier.getKey());
  }
}
