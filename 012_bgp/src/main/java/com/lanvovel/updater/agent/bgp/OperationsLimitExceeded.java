/*
 * Raised when a data set has too many operations; the count appears in the message.
 */
package com.lanvovel.updater.agent.bgp;

import com.lanvovel.nf2sl.service.exception.WatchListException;

public class OperationsLimitExceeded extends WatchListException
{
	public OperationsLimitExceeded( int operationsCnt )
    {
        super( "Too many data set operations: " + operationsCnt );
    }
}
