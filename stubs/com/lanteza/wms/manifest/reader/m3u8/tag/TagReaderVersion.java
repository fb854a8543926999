// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.reader.m3u8.tag;

public class TagReaderVersion extends TagReader
{
	public TagReaderVersion()
	{
		super("EXT-X-VERSION");
	}
}
