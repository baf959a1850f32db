/*
 * Filter run callbacks: start with implementation name and data, percentage progress, then
 * completion with a handle or failure.
 */
package landanix.core.bnd.client.core;

/**
 * FilterListener
 */
public interface FilterListener 
{
	public void filterStarted(Object source, String filterImpl, Object data);
	public void filterCompleted(Object source, String handle);
	public void filterFailed(ClientException exc);
	public void dataFiltered(long percentage);
}
