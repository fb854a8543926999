// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.transport.media;

import java.util.Map;

public class MediaTransportProviderConfiguration
{
	private Map<String, ?> attributes;

	public MediaTransportProviderConfiguration(Map<String, ?> attributes)
	{
		this.attributes = attributes;
	}

	public String getAttributeString(String name)
	{
		Object value = attributes.get(name);
		return value == null ? null : value.toString();
	}
}
