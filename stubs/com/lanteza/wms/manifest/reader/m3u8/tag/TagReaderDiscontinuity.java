// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.reader.m3u8.tag;

import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelDiscontinuity;

import java.io.BufferedReader;

public class TagReaderDiscontinuity extends TagReader
{
	public TagReaderDiscontinuity()
	{
		super("EXT-X-DISCONTINUITY");
	}

	protected TagModel parse(String line, String value, BufferedReader reader) throws Exception
	{
		return new TagModelDiscontinuity();
	}
}
