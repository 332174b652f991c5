/*
 * Defers processing of one numbered batch for a URI to the BitmapFetcher's processBatch, using
 * values fixed at construction.
 */
package com.apptimize;

import java.net.URI;

class UploadBatchTask extends BaseTask {

	final BitmapFetcher parent;
	final URI uri;
	final int batchNumber;

	UploadBatchTask(BitmapFetcher owner, URI uri, int batchNumber) {
		this.parent=owner;
		this.uri=uri;
		this.batchNumber=batchNumber;
	}

	@Override
	public void run() {
		parent.processBatch(uri, batchNumber);		
	}

}
