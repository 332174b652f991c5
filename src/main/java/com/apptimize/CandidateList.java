/*
 * Holds one level of a tree of MatchKey candidates that is keyed by AttributeSet paths. addEntries
 * inserts each block's path and then keeps only the keys that match the current level. search
 * moves to every candidate's children, passes each parent's score down to them, and ranks them
 * against an attribute set. rank builds the score map that the next expandChildren reads, so
 * searches chain from ranked lists.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CandidateList {
  private List<MatchKey> items;
  /**
   * Accumulated score per key. It is null for a list from create, where rank treats every base
   * score as 0.
   */
  private Map<MatchKey, Integer> scores;
  private int level;

  private CandidateList(List<MatchKey> items, Map<MatchKey, Integer> scores) {
    this.items = items;
    this.scores = scores;
    this.level = 0;
  }

  private CandidateList(List<MatchKey> items) {
    this(items, null);
  }

  public static CandidateList create() {
    return new CandidateList(new ArrayList<MatchKey>());
  }
  
  public boolean isEmpty() {
    return this.items.isEmpty();
  }
  
  public Integer firstScore() {
    if (isEmpty()) return null;
    return MatchKey.getLevel(items.get(0));
  }
  
  public List<JsonRecord> getItems() {
    List<JsonRecord> copy = new ArrayList<>();
    for (MatchKey key : items) {
      copy.addAll(MatchKey.getRecords(key));
    }
    return copy;
  }
  
  private <T extends JsonRecord> List<T> getItemsOfType(Class<T> type) {
    List<T> copy = new ArrayList<>();
    for (JsonRecord rcd : getItems()) {
      if (type.isInstance(rcd)) {
        copy.add(type.cast(rcd));
      }
    }
    return copy;
  }
  
  public List<PropertySpec> getIoItems() {
    return getItemsOfType(PropertySpec.class);
  }
  
  public List<ActionEntry> getActionItems() {
    return getItemsOfType(ActionEntry.class);
  }

  /**
   * If a key here has attributes equal to path[offset], insertion continues inside that key at
   * offset+1. Otherwise a new key takes path[offset] and the rest of the path. For path [A,B,C]
   * with only A present, A receives the call at offset 1.
   */
  final void insertPath(List<AttributeSet> path, List<JsonRecord> records, int offset, int level) {
    AttributeSet attrs = path.get(offset);
    for (MatchKey key : items) {
      if (MatchKey.getAttributes(key).equals(attrs)) {
        key.insertPath(path, records, offset + 1, level);
        return;
      }
    }
    items.add(MatchKey.create(path.subList(offset + 1, path.size()), records, attrs, level));
  }

  private void insertFrom(List<AttributeSet> path, List<JsonRecord> records, int level) {
    insertPath(path, records, 0, level);
  }

  /**
   * Keeps only the keys whose matchesLevel accepts currentLevel and reports whether any did.
   * addEntries ignores that result.
   */
  boolean filterByLevel(int currentLevel) {
    List<MatchKey> filtered = new ArrayList<>();
    boolean matched = false;
    for (MatchKey key : items) {
      if (key.matchesLevel(currentLevel)) {
        filtered.add(key);
        matched = true;
      }
    }
    items = filtered;
    return matched;
  }

  public void addEntries(List<DebugFlags> blocks) {
    // The level is raised before inserting, so the first call tags its blocks with level 1.
    level++;
    for (DebugFlags block : blocks) {
      insertFrom(block.path, block.records, level);
    }
    filterByLevel(level);
  }

  public CandidateList rank(AttributeSet initialAttrs, ValueResolver resolver) {
    List<MatchKey> ranked = new ArrayList<>();
    Map<MatchKey, Integer> scoreMap = new HashMap<>();
    if (!items.isEmpty()) {
      for (MatchKey key : items) {
        int baseScore = (scores == null) ? 0 : scores.get(key);
        AttributeSet attrs = MatchKey.getAttributes(key);
        int matchScore = attrs.countMatches(initialAttrs, resolver);
        // A negative match count drops the key. Otherwise a base of 2 plus 3 matches gives a score
        // of 5.
        if (matchScore >= 0) {
          ranked.add(key);
          scoreMap.put(key, baseScore + matchScore);
        }
      }
      Collections.sort(ranked, new SpecificityComparator(this, scoreMap));
    }
    return new CandidateList(ranked, scoreMap);
  }

  // Descends one level, carrying each key's score over to its children
  private CandidateList expandChildren() {
    List<MatchKey> newItems = new ArrayList<>();
    Map<MatchKey, Integer> newScores = new HashMap<>();
    if (!items.isEmpty()) {
      for (MatchKey key : items) {
        for (MatchKey child : MatchKey.getChildren(key).items) {
          newItems.add(child);
          // Each child starts with its parent's score, so scores must hold every key, as lists
          // from rank do.
          newScores.put(child, scores.get(key));
        }
      }
    }
    return new CandidateList(newItems, newScores);
  }

  public CandidateList search(AttributeSet attrs, ValueResolver resolver) {
    return expandChildren().rank(attrs, resolver);
  }
}
