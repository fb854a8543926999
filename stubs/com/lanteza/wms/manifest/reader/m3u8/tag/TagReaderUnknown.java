// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.reader.m3u8.tag;

import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelUnknown;

import java.io.BufferedReader;

/**
 * Any tag with no reader of its own, or a comment.
 */
public class TagReaderUnknown extends TagReader
{
	public TagReaderUnknown()
	{
		super(null);
	}

	protected TagModel parse(String line, String value, BufferedReader reader)
	{
		TagModelUnknown tag = new TagModelUnknown();
		tag.setTag(line.substring(1));
		return tag;
	}
}
