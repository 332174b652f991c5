package com.apptimize;

import java.util.HashMap;

class SingleAttributeMap extends HashMap<String, Object>
{
    final il this$0;
    final String val$name;
    final Object val$obj;

    SingleAttributeMap(final il engine, final String maxless, final Object defaultObj)
    {
        super();
        this.this$0 = engine;
        this.val$name = maxless;
        this.val$obj = defaultObj;
        this.put(this.val$name, this.val$obj);
    }
}
