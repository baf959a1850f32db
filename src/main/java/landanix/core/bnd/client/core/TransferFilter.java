/*
 * Pluggable step: init from a controller, execute on data, clean up.
 */
package landanix.core.bnd.client.core;

public interface TransferFilter
{
	public void init(TransferController _controller) throws ClientException;
	public Object execute(Object data) throws ClientException;
	public void clean();
}
