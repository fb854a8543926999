// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.model.m3u8.tag;

import java.net.URI;

/**
 * A segment or variant line. A clone shares the URI object.
 */
public class TagModelURI extends TagModel
{
	private URI uri = null;

	public URI getUri()
	{
		return uri;
	}

	public void setUri(URI uri)
	{
		this.uri = uri;
	}

	public String toString()
	{
		return uri.toString();
	}
}
