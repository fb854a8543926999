// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.reader.m3u8.tag;

import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPlaylistType;

import java.io.BufferedReader;

public class TagReaderPlaylistType extends TagReader
{
	public TagReaderPlaylistType()
	{
		super("EXT-X-PLAYLIST-TYPE");
	}

	protected TagModel parse(String line, String value, BufferedReader reader) throws Exception
	{
		TagModelPlaylistType tag = new TagModelPlaylistType();
		tag.setPlaylistType(TagModelPlaylistType.PlaylistType.valueOf(value.trim()));
		return tag;
	}
}
