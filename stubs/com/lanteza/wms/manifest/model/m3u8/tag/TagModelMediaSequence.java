// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.model.m3u8.tag;

public class TagModelMediaSequence extends TagModel
{
	private long mediaSequence = 0;

	public void setMediaSequence(long mediaSequence)
	{
		this.mediaSequence = mediaSequence;
	}

	public String toString()
	{
		return "#EXT-X-MEDIA-SEQUENCE:" + mediaSequence;
	}
}
