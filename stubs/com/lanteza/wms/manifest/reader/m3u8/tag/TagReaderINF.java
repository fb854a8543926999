// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.reader.m3u8.tag;

import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelINF;

import java.io.BufferedReader;

public class TagReaderINF extends TagReader
{
	public TagReaderINF()
	{
		super("EXTINF");
	}

	protected TagModel parse(String line, String value, BufferedReader reader) throws Exception
	{
		int comma = value.indexOf(',');
		return comma < 0 ? new TagModelINF(value, "") : new TagModelINF(value.substring(0, comma), value.substring(comma + 1));
	}
}
