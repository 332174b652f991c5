/*
 * Lists the attribute groups, each tagged with whether it belongs to the session. Only a and b are
 * session groups.
 */
package com.apptimize;

/**
 * Attribute groups kept by the engine's AttributeStore. Session groups are sent as session
 * attributes, the others as user attributes.
 */
enum AttributeType {
    a(true),
    b(true),
    c(false),
    d(false),
    e(false),
    f(false),
    g(false),
    h(false),
    i(false),
    j(false);

    final boolean session;

    AttributeType(boolean session) {
        this.session = session;
    }
}
