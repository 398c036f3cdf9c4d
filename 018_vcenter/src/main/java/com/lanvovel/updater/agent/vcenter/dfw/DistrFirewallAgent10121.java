/*
 * Binds the shared VM nic export to module 10121; its agent id is 101210 + 2 = 101212.
 */
package com.lanvovel.updater.agent.vcenter.dfw;

public class DistrFirewallAgent10121 extends AbstractDistributedFirewallAgent {

	private static final int MODULE_ID = 10121;

	public int getId() {
		return 101210 + WL_ID;
	}

	@Override
	public int getModuleId() {
		return MODULE_ID;
	}

}
