// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.reader.m3u8.tag;

import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;

import java.io.BufferedReader;

public interface ITagReader
{
	// the tag's key, e.g. EXTINF
	public String getTag();

	// adds the line's model to the playlist; false when its value can't be read
	public boolean parseTag(String line, BufferedReader reader, PlaylistModel playlist);

	public void setContextStr(String contextStr);
	public void setDebugLogEnabled(boolean enabled);
	public void setUseSystemOut(boolean useSystemOut);
}
