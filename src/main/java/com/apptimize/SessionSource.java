/*
 * Supplies an Assignment on request; each implementer decides where it comes from.
 */
package com.apptimize;

interface SessionSource {
    Assignment getAssignment();
}
