/*
 * A HashMap that starts with one entry mapping a fixed key to the given description. The key is
 * decoded once at class load by XORing each character with one of five keys chosen by position.
 */
package com.apptimize;

import java.util.HashMap;

class DescriptionMap extends HashMap<String,Object> {

	final ErrorReporter parent;
	final String desc;
	DescriptionMap (ErrorReporter parent, String description) {
		this.parent=parent;
		this.desc=description;
		// The put runs after desc is set, so every instance holds the description under
		// descriptionKey from the moment it is created.
		this.put(descriptionKey, desc);
	}
	private static final String descriptionKey;
	static {
		char[] chars="".toCharArray();
		int i=0;
		if (chars.length > 0) do {
			int key;
			switch (i%5) {
				case 0:
					key=72;
					break;
				case 1:
					key=56;
					break;
				case 2:
					key=22;
					break;
				case 3:
					key=81;
					break;
				default:
					key=8;
					break;
			}
			chars[i]=(char) (chars[i]^key);
		} while (++i<chars.length);
		descriptionKey=new String(chars).intern();
	}

}
