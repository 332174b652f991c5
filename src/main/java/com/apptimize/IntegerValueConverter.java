package com.apptimize;

public class IntegerValueConverter implements Converter<Integer, IntegerHolder> {
  @Override
  public IntegerHolder wrap(Integer value) {
    return new IntegerHolder(null, value);
  }

  @Override
  public Integer unwrap(IntegerHolder holder) {
    return holder.getValue();
  }

  @Override
  public Class<Integer> getValueClass() {
    return Integer.class;
  }

  @Override
  public Class<IntegerHolder> getWrapperClass() {
    return IntegerHolder.class;
  }
}
