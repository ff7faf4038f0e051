package de.pellerio.acop.transport;

/** SKELETON: issue 6 fills it (equals and hashCode). */
public final class ConnectionParameters {
	private final String type;
	private final String deviceContext;
	private final String deviceGroup;
	private final String deviceName;
	private final String property;
	private final AccessMode accessMode;
	private final int accessRate;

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
}
