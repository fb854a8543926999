// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.model.m3u8.tag;

/**
 * Any other tag, or a comment: written as "#" and its text.
 */
public class TagModelUnknown extends TagModel
{
	public void setTag(String tag)
	{
		line = "#" + tag;
	}
}
