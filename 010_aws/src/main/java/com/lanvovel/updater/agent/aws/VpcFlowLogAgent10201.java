/*
 * Child flow-log agent for module 10201 on watch list 1. Its id appends the watch-list digit to
 * the module id, giving 102011.
 */
package com.lanvovel.updater.agent.aws;

public class VpcFlowLogAgent10201 extends VpcFlowLogChildAgent
{
	private static final int MODULE_ID = 10201;
	private static final int WL_ID = 1;

	@Override
	public int getId()
	{
		return 102011;
	}

	@Override
	public String getName()
	{
		return "AWS VPC flow logs";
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
