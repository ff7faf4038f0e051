/*
 * An immutable value holding a connection's type, device context, group, name, property, access
 * mode and rate. Five of these have getters; type and property are only read by equals and
 * hashCode. Two instances are equal when all seven fields match, strings by Objects.equals so that
 * null matches null, and hashCode covers the same seven fields so that equal objects hash alike.
 */
package de.pellerio.acop.transport;

import java.util.Objects;

/**
 * <code>ConnectionParameters</code> is the immutable address and access of a connection. Equal
 * parameters have equal fields, nulls included, so a receiver can skip an unchanged address.
 */
public final class ConnectionParameters {
	private final String type;
	private final String deviceContext;
	private final String deviceGroup;
	private final String deviceName;
	private final String property;
	private final AccessMode accessMode;
	private final int accessRate;

	/**
	 * Arguments are stored as given, with no null or range checks.
	 */
	public ConnectionParameters(String type, String deviceContext,
			String deviceGroup, String deviceName, String property,
			AccessMode accessMode, int accessRate) {
		this.type = type;
		this.deviceContext = deviceContext;
		this.deviceGroup = deviceGroup;
		this.deviceName = deviceName;
		this.property = property;
		this.accessMode = accessMode;
		this.accessRate = accessRate;
	}

	public String getDeviceContext() {
		return this.deviceContext;
	}

	public String getDeviceGroup() {
		return this.deviceGroup;
	}

	public String getDeviceName() {
		return this.deviceName;
	}

	public AccessMode getAccessMode() {
		return this.accessMode;
	}

	public int getAccessRate() {
		return this.accessRate;
	}

	/**
	 * A null argument fails instanceof, so equals(null) is false.
	 * ("TINE","C","G",null,null,POLL,1000) equals another instance built from the same values, but
	 * not one whose name is "" or whose rate is 500.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof ConnectionParameters)) {
			return false;
		}
		ConnectionParameters p = (ConnectionParameters) o;
		return Objects.equals(this.type, p.type)
				&& Objects.equals(this.deviceContext, p.deviceContext)
				&& Objects.equals(this.deviceGroup, p.deviceGroup)
				&& Objects.equals(this.deviceName, p.deviceName)
				&& Objects.equals(this.property, p.property)
				&& this.accessMode == p.accessMode
				&& this.accessRate == p.accessRate;
	}

	public int hashCode() {
		return Objects.hash(this.type, this.deviceContext, this.deviceGroup,
				this.deviceName, this.property, this.accessMode,
				this.accessRate);
	}
}
