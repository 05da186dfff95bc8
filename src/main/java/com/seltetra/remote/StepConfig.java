/*
 * Holds a mode and two access points for a configuration step.
 */
package com.seltetra.remote;

import com.seltetra.connection.AccessPoint;

public class StepConfig {

	public int mode;
	public AccessPoint mTubiAp;
	public AccessPoint mLiveWifiAp;

}
