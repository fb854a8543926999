// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.reader.m3u8.tag;

import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelStreamInf;

import java.net.URI;
import java.io.BufferedReader;

public class TagReaderStreamInf extends TagReader
{
	public TagReaderStreamInf()
	{
		super("EXT-X-STREAM-INF");
	}

	protected TagModel parse(String line, String value, BufferedReader reader) throws Exception
	{
		// the variant's URI is the next line
		return new TagModelStreamInf(line, new URI(reader.readLine()));
	}
}
