// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.model.m3u8.tag;

public class TagModelPlaylistType extends TagModel
{
	public enum PlaylistType { VOD, EVENT }

	private PlaylistType playlistType = null;

	public void setPlaylistType(PlaylistType playlistType)
	{
		this.playlistType = playlistType;
	}

	public String toString()
	{
		return "#EXT-X-PLAYLIST-TYPE:" + playlistType;
	}
}
