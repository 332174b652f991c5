/*
 * Converts between a JSON Integer and an IntegerHolder. It wraps the value with a null first
 * argument on the way in and reads getValue on the way out.
 */
package com.apptimize;

public class IntegerValueConverter implements Converter<Integer, IntegerHolder> {
  @Override
  public IntegerHolder fromJson(Integer value) {
    return new IntegerHolder(null, value);
  }

  @Override
  public Integer toJson(IntegerHolder holder) {
    return holder.getValue();
  }

  @Override
  public Class<Integer> getJsonType() {
    return Integer.class;
  }

  @Override
  public Class<IntegerHolder> getValueType() {
    return IntegerHolder.class;
  }
}
