/*
 * Attaches callbacks to Android adapter views through MethodHookRegistry and keeps per-adapter
 * lists of view trackers. The constructor first binds an AdapterItemCallback to a one-argument
 * method, named by strings[11], on five AdapterView classes, each with the adapter type it
 * accepts. installHooks then binds AdapterCallback instances to other ListView, GridView and
 * Gallery methods. registerItem is the only writer to itemsByAdapter.
 */
package com.apptimize;

import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterViewAnimator;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AdapterViewHooks {

  final static String tag = AdapterViewHooks.class.getSimpleName();
  /**
   * Trackers grouped by the adapter their view held when registered. The weak keys let an adapter
   * and its list drop out once nothing else refers to that adapter.
   */
  final Map<Adapter, List<AdapterViewTracker>> itemsByAdapter = new WeakHashMap<>();
  ViewBindingManager host;
  UiThreadRunner uiRunner;
  private ConfigProvider reporter;
  /**
   * Method names and log messages used by the hooks. The static block below fills it before any
   * instance exists.
   */
  private static final String[] strings;

  static {
    String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
    strings = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      strings[index] = decode(encoded[index]);
    }
  }

  // Removes the repeating five-value XOR mask from an encoded string
  private static String decode(String text) {
    char[] chars = text.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 82;
          break;
        case 1:
          key = 50;
          break;
        case 2:
          key = 1;
          break;
        case 3:
          key = 22;
          break;
        default:
          key = 68;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  public AdapterViewHooks(ViewBindingManager host, ConfigProvider reporter) {
    this.host = host;
    this.uiRunner = host.getUiRunner();
    this.reporter = reporter;

    hookAdapterView(AbsListView.class, ListAdapter.class);
    hookAdapterView(ListView.class, ListAdapter.class);
    hookAdapterView(GridView.class, ListAdapter.class);
    hookAdapterView(AbsSpinner.class, SpinnerAdapter.class);
    hookAdapterView(AdapterViewAnimator.class, Adapter.class);

    installHooks();
  }

  private void installHooks() {
    // If the backend is not ready, nothing is registered and finishBackend is not called, because
    // this return comes before the try block.
    if (!MethodHookRegistry.isBackendReady()) return;
    try {
      // getDeclaredMethod finds only methods declared on ListView itself that take two int
      // parameters. Each hook gets its own AdapterCallback.
      MethodHookRegistry.addCallbackIfAbsent(ListView.class.getDeclaredMethod(strings[2], Integer.TYPE, Integer.TYPE), new AdapterCallback(this, null));
      MethodHookRegistry.addCallbackIfAbsent(ListView.class.getDeclaredMethod(strings[6], Integer.TYPE, Integer.TYPE), new AdapterCallback(this, null));
      MethodHookRegistry.addCallbackIfAbsent(ListView.class.getDeclaredMethod(strings[8], Integer.TYPE, Integer.TYPE), new AdapterCallback(this, null));
      MethodHookRegistry.addCallbackIfAbsent(ListView.class.getDeclaredMethod(strings[4], Integer.TYPE, Integer.TYPE), new AdapterCallback(this, null));
      MethodHookRegistry.addCallbackIfAbsent(GridView.class.getDeclaredMethod(strings[1], Integer.TYPE, Integer.TYPE), new AdapterCallback(this, null));
      MethodHookRegistry.addCallbackIfAbsent(GridView.class.getDeclaredMethod(strings[0], Integer.TYPE, Integer.TYPE), new AdapterCallback(this, null));
      MethodHookRegistry.addCallbackIfAbsent(GridView.class.getDeclaredMethod(strings[9], Integer.TYPE, Integer.TYPE), new AdapterCallback(this, null));
      MethodHookRegistry.addCallbackIfAbsent(Gallery.class.getDeclaredMethod(strings[3]), new AdapterCallback(this, null));
      MethodHookRegistry.addCallbackIfAbsent(Gallery.class.getDeclaredMethod(strings[5]), new AdapterCallback(this, null));
    } catch (NoSuchMethodException err) {
      reporter.getErrorReporter().logError(ErrorCode.HOOK_ERROR, err);
      AppLog.error(tag, strings[7], err);
    } finally {
      MethodHookRegistry.finishBackend();
    }
  }

  /**
   * getMethod also finds inherited public methods, so ListView resolves the same method as
   * AbsListView. A missing method is only logged, not sent to the error reporter.
   */
  public <T extends Adapter> void hookAdapterView(Class<? extends AdapterView<T>> clazz, Class<T> adapterClass) {
    try {
      MethodHookRegistry.addCallbackIfAbsent(clazz.getMethod(strings[11], adapterClass), new AdapterItemCallback(this));
    } catch (NoSuchMethodException err) {
      AppLog.error(tag, strings[10], err);
    }
  }

  public synchronized void registerItem(AdapterView adapterView, AdapterViewTracker item) {
    Adapter adapter = adapterView.getAdapter();
    // A view without an adapter is skipped, since the adapter is the map key.
    if (adapter == null) {
      return;
    }

    List<AdapterViewTracker> items = itemsByAdapter.get(adapter);
    if (items == null) {
      items = new ArrayList<>();
      itemsByAdapter.put(adapter, items);
    }
    // There is no duplicate check, so registering one tracker twice lists it twice.
    items.add(item);
  }
}
