/*
 * Immutable description of one viewer option: where it is stored, whether it is enabled, its key,
 * its description and its default.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

public class ViewerOption
{
	private final AbstractProtocolBuffersViewer.ConfigLocation location;
	private final boolean enabled;
	private final String key;
	private final String description;
	/**
	 * A boxed Boolean, so it can hold null as well as true or false.
	 */
	private final Boolean defaultValue;

	/**
	 * The values are stored as given, with no checks.
	 */
	public ViewerOption(AbstractProtocolBuffersViewer.ConfigLocation location, boolean enabled, String key, String description, Boolean defaultValue)
	{
		this.location = location;
		this.enabled = enabled;
		this.key = key;
		this.description = description;
		this.defaultValue = defaultValue;
	}

	public AbstractProtocolBuffersViewer.ConfigLocation getLocation()
	{
		return this.location;
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}

	public String getKey()
	{
		return this.key;
	}

	public String getDescription()
	{
		return this.description;
	}

	public Boolean getDefaultValue()
	{
		return this.defaultValue;
	}
}
