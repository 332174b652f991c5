/*
 * Map holding exactly one entry, key to value, set at construction; key, value and owner are also
 * kept as fields.
 */
package com.apptimize;

import java.util.HashMap;

class SingleAttributeMap extends HashMap<String, Object>
{
    final Engine owner;
    final String key;
    final Object value;

    SingleAttributeMap(final Engine owner, final String key, final Object value)
    {
        super();
        this.owner = owner;
        this.key = key;
        this.value = value;
        this.put(this.key, this.value);
    }
}
