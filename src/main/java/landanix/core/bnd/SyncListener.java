package landanix.core.bnd;

/**
 * <p>SyncListener interface.</p>
 *
 */
public interface SyncListener {

    /**
     * Sync operation.
     *
     * @param arg a {@link landanix.core.bnd.SyncEvent} object.
     */
    public void syncOperation(final SyncEvent arg);

}
