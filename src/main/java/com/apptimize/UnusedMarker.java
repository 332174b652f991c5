/*
 * Empty package-private class declaring no fields, methods or behavior at all.
 */
package com.apptimize;

class UnusedMarker {}
