/*
 * Resolver that answers every variable lookup with null, whatever name is asked for.
 */
package com.apptimize;

public class NullResolver implements ValueResolver {
   @Override
   public Object resolve(String variableName) {
      return null;
   }
}
