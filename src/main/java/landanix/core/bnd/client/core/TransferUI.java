/*
 * UI bound to a controller: init returns success, start and stop control it.
 */
package landanix.core.bnd.client.core;

import landanix.core.bnd.client.util.Conf;

/**
 * TransferUI
 */
public interface TransferUI
{
	public boolean init(Conf conf, TransferController controller);
	public void start();
	public void stop();
}
