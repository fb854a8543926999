// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.reader.m3u8.tag;

public class TagReaderUtils
{
	public static boolean isTag(String line)
	{
		return line.startsWith("#EXT");
	}

	public static boolean isComment(String line)
	{
		return line.startsWith("#") && !isTag(line);
	}

	// the text between '#' and the first ':' or the end of the line
	public static String getTagKey(String line)
	{
		int end = line.indexOf(':');
		return line.substring(1, end < 0 ? line.length() : end);
	}
}
