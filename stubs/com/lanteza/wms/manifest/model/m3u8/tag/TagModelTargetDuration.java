// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.model.m3u8.tag;

public class TagModelTargetDuration extends TagModel
{
	private int targetDuration = 0;

	public int getTargetDuration()
	{
		return targetDuration;
	}

	public void setTargetDuration(int targetDuration)
	{
		this.targetDuration = targetDuration;
	}

	public String toString()
	{
		return "#EXT-X-TARGETDURATION:" + targetDuration;
	}
}
