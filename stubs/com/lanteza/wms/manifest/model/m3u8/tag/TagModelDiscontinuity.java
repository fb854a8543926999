// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.model.m3u8.tag;

public class TagModelDiscontinuity extends TagModel
{
	public TagModelDiscontinuity()
	{
		super("#EXT-X-DISCONTINUITY");
	}
}
