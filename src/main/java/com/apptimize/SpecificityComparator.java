/*
 * Orders MatchKeys by ascending specificity, looked up in a raw map from each key to an Integer.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

class SpecificityComparator implements Comparator<MatchKey> {

    final CandidateList candidateList;
    final Map matchSpecificities;

    SpecificityComparator(CandidateList candidateList, Map matchSpecificities) {
        this.candidateList = candidateList;
        this.matchSpecificities = matchSpecificities;
    }

    @Override
    public int compare(MatchKey lhs, MatchKey rhs) {
        // A key missing from the map yields null, and unboxing it throws NullPointerException.
        // Example: specificities 3 and 1 give a positive result, so lhs sorts after rhs.
        int lhsSpecificity = (Integer) matchSpecificities.get(lhs);
        int rhsSpecificity = (Integer) matchSpecificities.get(rhs);
        return Integer.valueOf(lhsSpecificity).compareTo(rhsSpecificity);
    }

}
