/*
 * Declares accessors for a separate read Lock and write Lock.
 */
package com.obdenix.util.concurrent;

import java.util.concurrent.locks.Lock;

public interface Synchronizable {
	
	Lock getReadLock();
	
	Lock getWriteLock();

}
