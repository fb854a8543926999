// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.model.m3u8.tag;

/**
 * #EXTINF:<duration>,<title>; the duration keeps the text it was read with until it is set.
 */
public class TagModelINF extends TagModel
{
	private Float duration = 0.0F;
	private String durationText = "0.0";
	private String title = "";

	public TagModelINF()
	{
	}

	public TagModelINF(String durationText, String title)
	{
		this.duration = Float.valueOf(durationText);
		this.durationText = durationText.trim();
		this.title = title;
	}

	public Float getDuration()
	{
		return duration;
	}

	public void setDuration(float duration)
	{
		this.duration = duration;
		this.durationText = Float.toString(duration);
	}

	public String toString()
	{
		return "#EXTINF:" + durationText + "," + title;
	}
}
