/*
 * Declares four argument-less notifications for text-to-speech initialization, speech start,
 * completion and error.
 */
package com.garvolix.saycallername.callbacks;

public interface SCNTextToSpeechCallbacks {
	
	public void onInitialized();
	public void onTTSStart();
	public void onTTSDone();
	public void onTTSError();
}
