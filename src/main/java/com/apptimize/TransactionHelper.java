/*
 * Wraps one SQLite transaction that the constructor begins, and sends reads through it. Call open
 * to mark the transaction successful, then call close once. endTransaction commits if open ran and
 * rolls back otherwise.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

public class TransactionHelper implements EventStore {

  final LocalStore owner;
  protected SQLiteDatabase database;

  public TransactionHelper(LocalStore owner) {
    this.owner = owner;
    this.database = owner.getWritableDatabase();
    this.database.beginTransaction();
  }

  @Override
  public void open() {
    this.database.setTransactionSuccessful();
  }

  @Override
  public void close() {
    try {
      this.database.endTransaction();
    } finally {
      // The database is cleared even if endTransaction throws.
      database = null;
    }
  }

  @Override
  public String lookup(String key) {
    return LocalStore.lookup(owner, this.database, key);
  }

  @Override
  public List<JSONObject> getEvents() {
    return owner.queryEvents(this.database);
  }

  @Override
  public int size() {
    return LocalStore.countEvents(owner, this.database);
  }

  @Override
  public JSONObject toJson() {
    return owner.queryJson(this.database);
  }
}
