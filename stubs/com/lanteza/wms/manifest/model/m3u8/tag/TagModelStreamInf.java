// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.model.m3u8.tag;

import java.net.URI;

/**
 * #EXT-X-STREAM-INF:<attributes>, then the variant URI on the next line.
 */
public class TagModelStreamInf extends TagModel
{
	private URI uri = null;

	public TagModelStreamInf(String line, URI uri)
	{
		super(line);
		this.uri = uri;
	}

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
		return line + "\n" + uri;
	}
}
