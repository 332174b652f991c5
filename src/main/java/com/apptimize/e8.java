package com.apptimize;

/**
 * Attribute groups kept by the engine's attribute store (bo). Session groups are sent as session
 * attributes, the others as user attributes.
 */
enum e8 {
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

    e8(boolean session) {
        this.session = session;
    }
}
