/*
 * Sender whose init and deinit do nothing and never reach native_deinit; fillControlData is still
 * inherited from the base.
 */
package com.dalrorio.rc;

public class NoOpControl extends SendControlData {
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof NoOpControl);
	}

	@Override
	public void init(String options) {
		// no-op
	}

	@Override
	public void deinit() {
		// no-op
	}
}
