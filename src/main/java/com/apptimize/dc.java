package com.apptimize;

/**
 * Meta type of a variable value (how the dashboard declared it).
 */
class dc {
    final String name;

    dc(String name) {
        this.name = name;
    }

    static dc fromJson(String name) {
        return name == null ? null : new dc(name);
    }

    String toJson() {
        return name;
    }
}
