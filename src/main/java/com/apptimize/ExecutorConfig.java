/*
 * Mutable per-instance connect and read timeouts, both starting at 15000.
 */
package com.apptimize;

// Settings of the image downloads.
class ExecutorConfig {
    int connectTimeout = 15000;
    int readTimeout = 15000;
}
