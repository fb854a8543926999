// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.reader.m3u8.tag;

import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelTargetDuration;

import java.io.BufferedReader;

public class TagReaderTargetDuration extends TagReader
{
	public TagReaderTargetDuration()
	{
		super("EXT-X-TARGETDURATION");
	}

	protected TagModel parse(String line, String value, BufferedReader reader) throws Exception
	{
		TagModelTargetDuration tag = new TagModelTargetDuration();
		tag.setTargetDuration(Integer.parseInt(value.trim()));
		return tag;
	}
}
