/*
 * Runs the VM nic export for module 10062 under watch list 21, giving agent id 1006221.
 */
package com.lanvovel.updater.agent.vcenter.dfw;

import com.lanvovel.updater.agent.vcenter.entity.VMNicInfo;

public class VCenterAgent10062 extends AbstractDistributedFirewallAgent {

	private static final int MODULE_ID = 10062;
	private static final int WL_ID = 21;

	public int getId() {
		return 1006200 + WL_ID;
	}

	@Override
	public int getModuleId() {
		return MODULE_ID;
	}

	@Override
	public int getWatchListId() {
		return WL_ID;
	}

	/**
	 * Synthetic nics are dropped here too, so they never enter the duplicate map.
	 */
	@Override
	protected boolean ignore(VMNicInfo nic) {
		return nic.getMacAddress() == null || nic.isSynthetic();
	}

}
