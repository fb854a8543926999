// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.reader.m3u8.tag;

import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelMediaSequence;

import java.io.BufferedReader;

public class TagReaderMediaSequence extends TagReader
{
	public TagReaderMediaSequence()
	{
		super("EXT-X-MEDIA-SEQUENCE");
	}

	protected TagModel parse(String line, String value, BufferedReader reader) throws Exception
	{
		TagModelMediaSequence tag = new TagModelMediaSequence();
		tag.setMediaSequence(Long.parseLong(value.trim()));
		return tag;
	}
}
