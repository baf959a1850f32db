/*
 * Hooks for observing each protocol request sent and response received.
 */
package landanix.core.bnd.client.core;

/**
 * ProtocolListener
 */
public interface ProtocolListener
{
	public void requestSent(Object request);
	public void responseReceived(Object response);
}
