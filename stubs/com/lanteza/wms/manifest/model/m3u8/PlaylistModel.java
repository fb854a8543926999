// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.model.m3u8;

import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * An m3u8 playlist: its tags in file order, the media segments that its URI tags name, and where
 * it is published. toString() is the file's text.
 */
public class PlaylistModel implements Cloneable
{
	public List<TagModel> tags = new ArrayList<TagModel>();
	public List<MediaSegmentModel> mediaSegments = new ArrayList<MediaSegmentModel>();
	private URI uri = null;
	private boolean mediaPlaylist = false;
	private String contextStr = null;
	private boolean debugLog = false;
	private boolean useSystemOut = false;

	public void addTag(TagModel tag)
	{
		tags.add(tag);
	}

	public URI getUri()
	{
		return uri;
	}

	public void setUri(URI uri)
	{
		this.uri = uri;
	}

	public void setMediaPlaylist()
	{
		mediaPlaylist = true;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public void setUseSystemOut(boolean useSystemOut)
	{
		this.useSystemOut = useSystemOut;
	}

	// Every tag is copied, so the copy's tags change apart from these; URIs and segments stay shared.
	public Object clone() throws CloneNotSupportedException
	{
		PlaylistModel copy = (PlaylistModel)super.clone();
		copy.tags = new ArrayList<TagModel>();
		for (TagModel tag : tags)
			copy.tags.add(tag.clone());
		copy.mediaSegments = new ArrayList<MediaSegmentModel>(mediaSegments);
		return copy;
	}

	public boolean equals(Object other)
	{
		return other instanceof PlaylistModel && tags.equals(((PlaylistModel)other).tags);
	}

	public int hashCode()
	{
		return tags.hashCode();
	}

	public String toString()
	{
		StringBuilder text = new StringBuilder();
		for (TagModel tag : tags)
			text.append(tag).append('\n');
		return text.toString();
	}
}
