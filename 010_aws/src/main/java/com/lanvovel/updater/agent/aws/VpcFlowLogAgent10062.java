/*
 * Child flow-log agent for module 10062 on watch list 2. Its id is the module id followed by the
 * watch-list id, giving 100622.
 */
package com.lanvovel.updater.agent.aws;

public class VpcFlowLogAgent10062 extends VpcFlowLogChildAgent
{
	private static final int MODULE_ID = 10062;
	private static final int WL_ID = 2;

	@Override
	public int getId()
	{
		return 100622;
	}

	@Override
	public String getName()
	{
		return "Top Traffic Monitor for " + MODULE_ID;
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
