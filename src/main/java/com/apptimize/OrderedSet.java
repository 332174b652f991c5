/*
 * TreeSet subtype with no members of its own, using natural ordering.
 */
package com.apptimize;

import java.util.TreeSet;

class OrderedSet extends TreeSet {
}
