package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeepEquals
{
  /**
   *  Compares two objects for deep equality: maps and lists are compared
   *  element by element recursively, and numbers are compared with a
   *  tolerance. Any other objects are compared with equals().
   * 
   * @param obj1
   *    First Object to compare.
   * @param obj2
   *    Second Object to compare.
   * @return  true if they are deeply equal, false otherwise.
   */
  public static boolean deepEquals(Object obj1, Object obj2)
  {
    if (obj1 == obj2) return true;
    if (obj1 == null || obj2 == null) return false;

    if (obj1 instanceof Number && obj2 instanceof Number)
    {
      // Note that this may cause loss of precision
      return numbersEqual((Number)obj1, (Number)obj2);
    }

    // Objects are both Maps
    if (obj1 instanceof Map && obj2 instanceof Map)
    {
      Map map1 = (Map)obj1;
      Map map2 = (Map)obj2;

      Set totalKeys = new HashSet();
      totalKeys.addAll(map1.keySet());
      totalKeys.addAll(map2.keySet());

      for (Object key : totalKeys)
      {
        if (!deepEquals(map1.get(key), map2.get(key)))
        {
          return false;
        }
      }

      return true;
    }

    // Objects are both Lists
    if (obj1 instanceof List && obj2 instanceof List)
    {
      List list1 = (List)obj1;
      List list2 = (List)obj2;

      if (list1.size() != list2.size()) return false;

      for (int i=0; i<list1.size(); i++)
      {
        if (!deepEquals(list1.get(i), list2.get(i)))
        {
          return false;
        }
      }

      return true;
    }

    return obj1.equals(obj2);
  }

  public static boolean equalsNullSafe(Object obj1, Object obj2) {
    return obj1 == obj2 || (obj1 != null && obj1.equals(obj2));
  }

  /**
   * Compare two Maps to determine if they hold the same entries.
   * Numeric values are compared with a tolerance.
   *
   * @param map1 a Map to compare.
   * @param map2 a Map to compare.
   * @return if these contain the same keys with equal values.
   */
  public static boolean mapsEqual(Map<String,Object> map1, Map<String,Object> map2)
  {
    if (!map1.keySet().equals(map2.keySet())) return false;

    for (String key : map1.keySet())
    {
      Object val1 = map1.get(key);
      Object val2 = map2.get(key);

      if (val1 == null || val2 == null)
      {
        if (val1 != val2)
          return false;
      }
      else if (val1 instanceof Number && val2 instanceof Number)
      {
        if (!numbersEqual((Number)val1, (Number)val2)) return false;
      }
      else if (!val1.equals(val2))
      {
        return false;
      }
    }

    return true;
  }

  /**
   *  Compares two numbers using a tolerance to handle inexact equality
   *  of floating point numbers.
   * 
   * @param double1
   *    First Number to compare.  This cannot be null, or a NullPointerException
   *    will be thrown.
   * @param double2
   *    Second Number to compare.  This cannot be null, or a NullPointerException
   *    will be thrown.
   * @return
   *    true if double1 and double2 are less than DeepEquals.tolerance apart,
   *    false otherwise.
   */
  public static boolean numbersEqual(Number double1, Number double2)
  {
    return Math.abs(double1.doubleValue() - double2.doubleValue()) < tolerance;
  }
  
  /**
   *  Tolerance when comparing two numbers.  Because of precision issues,
   *  testing for exact equality of floating point numbers is problematic.
   */
  private static double tolerance = 0.0001;
}
