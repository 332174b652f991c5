/*
 * Two lookup scopes. includes decides for each attribute group: CURRENT takes every group, USER
 * only the non-session ones.
 */
package com.apptimize;

/**
 * Which attribute groups a lookup covers: the attributes in effect now (user and session groups)
 * or only the user groups.
 */
enum KeyScope {
    CURRENT,
    USER;

    static KeyScope current() {
        return CURRENT;
    }

    boolean includes(AttributeType group) {
        return this == CURRENT || !group.session;
    }
}
