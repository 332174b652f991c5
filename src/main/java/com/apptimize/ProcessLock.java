/*
 * Defines an exclusive lock: acquire takes it, and release gives it up and may fail with
 * IOException.
 */
package com.apptimize;

import java.io.IOException;

public abstract class ProcessLock {
	static final String TAG=ProcessLock.class.getSimpleName();

	public abstract void acquire();

	public abstract void release() throws IOException;

}
