/*
 * Holds four int values and an index. withIndex builds one with all four values set to -1.
 * fromReflection instead looks up four fields of a class by name through TagUtils.findField. It
 * passes each Field to the given accessor as the invoke target and casts each result to int.
 */
package com.apptimize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class ReflectedIndices {
  private static final String[] names;

  static {
    names = new String[]{
         "",
         "",
         "",
         ""
    };

    // UNSET is assigned inside the static block, right after names, and -1 in every slot marks
    // nothing as set.
    UNSET = new ReflectedIndices(-1, -1, -1, -1, -1);
  }

  public static final ReflectedIndices UNSET;

  public final int first;
  public final int second;
  public final int third;
  public final int fourth;
  public final int index;

  public ReflectedIndices(int d1, int d2, int d3, int d4, int index) {
    this.first = d1;
    this.second = d2;
    this.third = d3;
    this.fourth = d4;
    this.index = index;
  }

  public static ReflectedIndices fromReflection(Class<?> clazz, Method accessor, int index) {
    try {
      int flag = Flags.value;
      Field d1Field = TagUtils.findField(clazz, names[0]);
      Field d2Field = TagUtils.findField(clazz, names[1]);
      Field d3Field = TagUtils.findField(clazz, names[2]);
      Field d4Field = TagUtils.findField(clazz, names[3]);
      ReflectedIndices indices = new ReflectedIndices(
        (int) accessor.invoke(d1Field),
        (int) accessor.invoke(d2Field),
        (int) accessor.invoke(d3Field),
        (int) accessor.invoke(d4Field),
        index
      );
      // Flags.value is read before the lookups, and the counter grows only when that value is
      // nonzero.
      if (flag != 0) {
        BaseTask.count++;
      }
      return indices;
    } catch (Throwable thrown) {
      // Any failure, including the checked exceptions from Method.invoke, passes through unwrapped
      // and undeclared. The throw is there only for the compiler, since sneakyThrow never returns.
      throw sneakyThrow(thrown);
    }
  }

  public static ReflectedIndices withIndex(int index) {
    // all values other than the index stay unset
    return new ReflectedIndices(-1, -1, -1, -1, index);
  }

  // rethrows any throwable, checked ones included, without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
