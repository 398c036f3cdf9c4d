/*
 * Binds the shared VM nic export to module 10120; its agent id is 101200 + 2 = 101202.
 */
package com.lanvovel.updater.agent.vcenter.dfw;

public class DistrFirewallAgent10120 extends AbstractDistributedFirewallAgent {

	private static final int MODULE_ID = 10120;

	public int getId() {
		return 101200 + WL_ID;
	}

	@Override
	public int getModuleId() {
		return MODULE_ID;
	}
}
