package de.pellerio.acop.displayers.tools;

import com.cosylab.util.CommonException;

import de.pellerio.acop.transport.ConnectionParameters;

import java.beans.PropertyVetoException;

/**
 * <code>ConnectionParametersReceiver</code> is a component that connects with the
 * ConnectionParameters set on it.
 */
public interface ConnectionParametersReceiver {

	ConnectionParameters getConnectionParameters();

	/**
	 * ConnectionCustomizer shows any exception thrown here in a message dialog and keeps the typed
	 * fields.
	 */
	void setConnectionParameters(ConnectionParameters parameters)
			throws CommonException, PropertyVetoException;
}
