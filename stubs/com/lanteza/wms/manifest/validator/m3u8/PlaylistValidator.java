// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.validator.m3u8;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelM3U;

public class PlaylistValidator
{
	private String contextStr;

	public PlaylistValidator(String contextStr)
	{
		this.contextStr = contextStr;
	}

	// a playlist starts with #EXTM3U
	public boolean validate(PlaylistModel playlist)
	{
		if (!playlist.tags.isEmpty() && playlist.tags.get(0) instanceof TagModelM3U)
			return true;
		WMSLoggerFactory.getLogger(PlaylistValidator.class).warn(contextStr + ": playlist does not start with #EXTM3U");
		return false;
	}
}
