package com.apptimize;

// Marker for the package constructor of MessageListener.
class ActivityViewTrackerAccess {
}
