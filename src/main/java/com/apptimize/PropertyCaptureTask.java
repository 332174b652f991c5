/*
 * Reads one property value from a view and stores it in the owning ViewBinding's values map under
 * that property. JSON and reflection failures are logged with the property name and leave the map
 * unchanged, so neither escapes run.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

class PropertyCaptureTask extends BaseTask {

	final ViewBinding parent;
	final ValueBinding property;
	final View view;

	PropertyCaptureTask(ViewBinding tracker, ValueBinding prop, View view) {
		this.parent=tracker;
		this.property=prop;
		this.view=view;
	}

	@Override
	public void run() {
		try {
			// The map is written only after read succeeds.
			parent.values.put(property, property.read(view));
		} catch (JSONException e) {
			AppLog.warningForced(ViewBinding.tag, 
					messages[0]+property.getName(), e);
		} catch (ReflectiveThrowable e) {
			AppLog.warningForced(ViewBinding.tag, 
					messages[1]+property.getName(), e);
		}
	}

	private static final String[] messages;
	static {
		// The message prefixes are decoded once by XORing each character with one of five keys
		// chosen by position modulo 5; empty entries are skipped.
		String[] encoded = {
			"",
			"",
		};
		for (int n=0; n<encoded.length; n++) {
			char[] chars=encoded[n].toCharArray();
			if (chars.length == 0) continue;
			int i=0;
			do {
				int key;
				switch (i%5) {
					case 0:
						key=122;
						break;
					case 1:
						key=105;
						break;
					case 2:
						key=99;
						break;
					case 3:
						key=106;
						break;
					default:
						key=95;
						break;
				}
				chars[i]=(char) (chars[i]^key);
			} while (++i<chars.length);
			encoded[n]=new String(chars).intern();
		}
		messages=encoded;
	}

}
