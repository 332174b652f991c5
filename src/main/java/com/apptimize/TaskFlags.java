package com.apptimize;

// Obfuscator control-flow value: read, never acted on.
class TaskFlags {
    static int flag;
}
