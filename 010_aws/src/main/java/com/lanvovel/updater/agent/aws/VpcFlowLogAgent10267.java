/*
 * Child flow-log agent for module 10267 on watch list 1. Its id is the module id followed by the
 * watch-list digit, giving 102671.
 */
package com.lanvovel.updater.agent.aws;

public class VpcFlowLogAgent10267 extends VpcFlowLogChildAgent
{
	private static final int MODULE_ID = 10267;
	private static final int WL_ID = 1;

	@Override
	public int getId()
	{
		return 102671;
	}

	@Override
	public String getName()
	{
		return "Top Traffic Monitor for AWS VPC flow logs";
	}

	@Override
	public int getModuleId()
	{
		return MODULE_ID;
	}

	@Override
	public int getWatchListId()
	{
		return WL_ID;
	}
}
