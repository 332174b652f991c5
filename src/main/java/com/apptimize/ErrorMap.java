/*
 * A HashMap that starts with one entry holding a hash of the formatted exception under a fixed
 * key, so the stored value is the hash and not the formatted text.
 */
package com.apptimize;

import java.util.HashMap;

class ErrorMap extends HashMap<String,Object>{

	final ErrorReporter parent;
	final Exception exception;
	ErrorMap (ErrorReporter p,  Exception e) {
		this.parent=p;
		this.exception=e;
		// Recorder.format formats the exception and HashHelper hashes it; the key comes from the
		// static initializer, which XORs characters with five keys cycled by position.
		this.put(errorKey, HashHelper.hash(Recorder.format(exception)));
	}

	private static final String errorKey;
	static {
		char[] chars="".toCharArray();
		int i=0;
		if (chars.length > 0) do {
			int key;
			switch (i%5) {
				case 0:
					key=117;
					break;
				case 1:
					key=111;
					break;
				case 2:
					key=54;
					break;
				case 3:
					key=118;
					break;
				default:
					key=41;
					break;
			}
			chars[i]=(char) (chars[i]^key);
		} while (++i<chars.length);
		errorKey=new String(chars).intern();
	}

}
