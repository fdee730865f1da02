/*
 * Mutable progress record for one byte range of a download, chained through next.
 */
package com.dorbevia.android.store;

public final class DownloadPart
{

	public volatile long startOffset = 0, position = 0, limit = 0, lastPosition = 0, startTime = 0;

	public volatile int state, mode, flags, retries;
	
	public DownloadPart next;

}
