/*
 * Contract for pulling controller events after a given time into a consumer, with a result cap, a
 * stop request and closing.
 */
package com.lanvovel.updater.agent.account;

import java.io.Closeable;
import java.io.IOException;

public interface IDCEventsProvider extends Closeable {

	void setEventsLimit(int eventsLimit);

	int requestEvents(String dc, long afterMs, EventsConsumer eventsConsumer) throws IOException;

	void stop();
}
