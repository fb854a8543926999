// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.model.m3u8;

import com.lanteza.util.PacketFragmentList;

import java.net.URI;

public class MediaSegmentModel
{
	private URI uri = null;
	private PacketFragmentList fragmentList = null;

	public URI getUri()
	{
		return uri;
	}

	public void setUri(URI uri)
	{
		this.uri = uri;
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}
}
