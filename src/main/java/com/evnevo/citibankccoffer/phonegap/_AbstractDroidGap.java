package com.evnevo.citibankccoffer.phonegap;

/**
 * An activity that hosts the PhoneGap bridges and can open the camera for them.
 */
public interface _AbstractDroidGap {
	/** Opens CameraPreview for a result; the activity hands it on to CameraLauncher. */
	public void startCamera(int quality);
}
