/*
 * Runs one sweep, then clears the owner's worker field so a later run can start another thread.
 */
package com.xk72.cache;

class MaintenanceThread extends Thread {

	final CacheMaintenance owner;
	
	MaintenanceThread(CacheMaintenance owner, String name) {
		super(name);
		this.owner = owner;
	}
	
	@Override
	public void run() {
		this.owner.sweep();
		this.owner.worker = null;
	}
}
