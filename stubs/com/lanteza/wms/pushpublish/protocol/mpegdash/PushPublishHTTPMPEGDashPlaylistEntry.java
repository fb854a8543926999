// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.pushpublish.protocol.mpegdash;

public class PushPublishHTTPMPEGDashPlaylistEntry
{
	public String playlistChunkMediaName = null;
}
