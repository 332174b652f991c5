/*
 * Mutable sample holding a timestamp, a label, two counters and one slot per component record,
 * with the slot count taken from Monitor.recordCount at construction. toString prints only time,
 * count and total.
 */
package com.apptimize;

class SampleRecord {
    long time;
    String label;
    int count;
    int total;
    ComponentRecord[] records;
    final Monitor monitor;

    SampleRecord(Monitor monitor, long time, String label) {
        this.monitor = monitor;
        count = 0;
        total = 0;
        records = new ComponentRecord[Monitor.recordCount];
        this.time = time;
        this.label = label;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(time).append(" ");
        sb.append(count).append(" ");
        sb.append(total);
        return sb.toString();
    }
}
