// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.reader.m3u8.tag;

import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;
import com.lanteza.wms.manifest.reader.ManifestReader;

import java.io.BufferedReader;

/**
 * Base of the tag readers: a tag with no typed model is kept as its line. A reader whose value
 * can't be read throws from parse, and parseTag answers false.
 */
public class TagReader extends ManifestReader implements ITagReader
{
	private String tag;
	protected String contextStr = null;

	public TagReader(String tag)
	{
		this.tag = tag;
	}

	public String getTag()
	{
		return tag;
	}

	// value is the text after the first ':', or null
	protected TagModel parse(String line, String value, BufferedReader reader) throws Exception
	{
		return new TagModel(line);
	}

	public boolean parseTag(String line, BufferedReader reader, PlaylistModel playlist)
	{
		int colon = line.indexOf(':');
		try
		{
			playlist.addTag(parse(line, colon < 0 ? null : line.substring(colon + 1), reader));
			return true;
		}
		catch (Exception e)
		{
			logWarn("parseTag", contextStr + ": cannot read '" + line + "': " + e);
			return false;
		}
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public void setDebugLogEnabled(boolean enabled)
	{
		debugLog = enabled;
	}

	public void setUseSystemOut(boolean useSystemOut)
	{
		this.useSystemOut = useSystemOut;
	}
}
