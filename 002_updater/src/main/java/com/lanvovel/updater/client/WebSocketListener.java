/*
 * Callback that receives each updater task delivered as a message.
 */
package com.lanvovel.updater.client;

import com.lanvovel.nf2sl.web.entity.UpdaterTask;

public interface WebSocketListener {

	void onMessage(UpdaterTask<?> task);
}
