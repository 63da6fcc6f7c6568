/*
 * Reads the active blaster's lock state; if it is not Normal while the callback reports unlocked,
 * calls unlockBlaster, then clears lockNotified.
 */
package com.elvora.control.core;

class StatusCheckThread extends Thread {
	final IrBlasterBinder owner;
	
	StatusCheckThread(IrBlasterBinder owner){
		this.owner = owner;
	}
	
	@Override
	public void run(){
		com.elvora.driver.LockState state = owner.activeBlaster.getLockStatus();
		if( state!=com.elvora.driver.LockState.Normal && owner.callback.isBlasterUnlocked() ){
			owner.callback.unlockBlaster();
		}
		owner.lockNotified = false;
	}
}
