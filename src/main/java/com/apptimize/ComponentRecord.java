package com.apptimize;

// Record of a component held for a Monitor.
class ComponentRecord {
    final Monitor monitor;
    long createdAt;
    String label;
    ComponentRef component;

    ComponentRecord(Monitor monitor) {
        this.monitor = monitor;
    }
}
