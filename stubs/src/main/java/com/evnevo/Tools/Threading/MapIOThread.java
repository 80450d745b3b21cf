// Stand-in for the maker's tool library (not served by any registry): a thread that hands a Map
// to kickOff and keeps what it returns.
package com.evnevo.Tools.Threading;

import java.util.Map;

public abstract class MapIOThread extends Thread {
	protected Map mpIn;
	protected Map mpOut = null;

	public MapIOThread(Map mpIn) {
		this.mpIn = mpIn;
	}

	public abstract Map kickOff(Map mpIn);

	@Override
	public void run() {
		mpOut = kickOff(mpIn);
	}
}
