/*
 * Singleton that builds TransferController instances by reflection from a class name, returning
 * null when the name is null or the class can't be loaded or instantiated.
 */
package landanix.core.bnd.client.core;

import landanix.core.bnd.client.util.LogHelper;

/**
 * TransferFactory
 */
public class TransferFactory
{
	private static final String TAG = TransferFactory.class.getName();
	private static TransferFactory instance = null;

	private TransferFactory()
	{
	}

	/**
	 * getInstance
	 * 
	 * @return TransferFactory
	 */
	public synchronized static TransferFactory getInstance()
	{
		if(instance == null)
			instance = new TransferFactory();
		return instance;
	}

	/**
	 * getTransferController
	 * 
	 * @param classname String
	 * @return TransferController
	 */
	public TransferController getTransferController(String classname)
	{
		TransferController controller = null;

		if(classname != null)
			try
			{
				Class controllerClass = Class.forName(classname);
				// Needs a public no-argument constructor; any failure, including a class not
				// implementing TransferController, is logged and yields null.
				controller = (TransferController) controllerClass.getConstructor().newInstance();
			} catch(Exception exc)
			{
				LogHelper.e(TAG, exc.getMessage());
			}

		return controller;
	}
}
