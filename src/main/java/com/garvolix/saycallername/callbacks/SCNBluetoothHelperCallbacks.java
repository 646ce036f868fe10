/*
 * Receives the headset and SCO audio link events that SCNBluetoothHelper forwards, with one method
 * per event.
 */
package com.garvolix.saycallername.callbacks;

public interface SCNBluetoothHelperCallbacks {
	
	public void onSCOAudioDisconnectedListener();
	public void onSCOAudioConnectedListener();
	public void onHeadsetDisconnectListener();
	public void onHeadsetConnectedListener();

}
