/*
 * Binds the shared VM nic export to module 10118; its agent id is 101180 + 2 = 101182.
 */
package com.lanvovel.updater.agent.vcenter.dfw;

public class DistrFirewallAgent10118 extends AbstractDistributedFirewallAgent {

	private static final int MODULE_ID = 10118;

	public int getId() {
		return 101180 + WL_ID;
	}

	@Override
	public int getModuleId() {
		return MODULE_ID;
	}
}
