/*
 * Binds the shared VM nic export to module 10119; its agent id is 101190 + 2 = 101192.
 */
package com.lanvovel.updater.agent.vcenter.dfw;

public class DistrFirewallAgent10119 extends AbstractDistributedFirewallAgent {

	private static final int MODULE_ID = 10119;

	public int getId() {
		return 101190 + WL_ID;
	}

	@Override
	public int getModuleId() {
		return MODULE_ID;
	}
}
