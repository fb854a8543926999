// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.pushpublish.protocol.PushPublishHTTPCloudStorageHandler;
import com.lanteza.wms.server.LicensingException;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * DASH to cloud storage: uploads each chunk and the group's MPD manifest, whose segment entries
 * are relative to its BaseURL. The renditions of a group share the manifest through the vhost.
 */
public class PushPublishHTTPMPEGDashCloudStorageHandler extends PushPublishHTTPCloudStorageHandler
{
	private StringBuilder segmentTimeline = new StringBuilder();
	private StringBuilder segmentURLs = new StringBuilder();
	private int chunkCount = 0;
	private long peakBitRate = 0;

	public PushPublishHTTPMPEGDashCloudStorageHandler() throws LicensingException
	{
		super();
	}

	@SuppressWarnings("unchecked")
	public void addSegment(byte[] data, float duration) throws Exception
	{
		PushPublishHTTPMPEGDashPlaylistEntry entry = new PushPublishHTTPMPEGDashPlaylistEntry();
		entry.playlistChunkMediaName = "chunk_" + (chunkCount++) + ".m4s";
		String mediaPath = getDestinationMediaPath(sessionStr, entry);
		cloudStorageController.sendFile(mediaPath, data, "video/mp4");
		if (duration > 0)
			peakBitRate = Math.max(peakBitRate, (long)(data.length * 8 / duration));

		String playlistPath = getDestinationPlaylistPath();
		String baseURL = getPlaybackBaseURL(true, false, null, false);
		URI base = new URI(playlistPath).resolve(baseURL);
		segmentTimeline.append("          <S d=\"" + Math.max(Math.round(duration * 1000), 0) + "\"/>\n");
		segmentURLs.append("        <SegmentURL media=\"" + base.relativize(new URI(mediaPath)) + "\"/>\n");

		Map<String, String> representations = (Map<String, String>)appInstance.getVHost().getProperties().computeIfAbsent("dashManifest:" + playlistPath, key -> new ConcurrentSkipListMap<String, String>());
		representations.put(getDstStreamName(), "    <Representation id=\"" + getDstStreamName() + "\" bandwidth=\"" + peakBitRate + "\">\n      <SegmentList timescale=\"1000\">\n        <SegmentTimeline>\n" + segmentTimeline + "        </SegmentTimeline>\n" + segmentURLs + "      </SegmentList>\n    </Representation>\n");
		String manifest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\" type=\"dynamic\" minBufferTime=\"PT2S\">\n"
			+ "<BaseURL>" + baseURL + "</BaseURL>\n<Period id=\"0\" start=\"PT0S\">\n  <AdaptationSet mimeType=\"video/mp4\">\n"
			+ String.join("", representations.values()) + "  </AdaptationSet>\n</Period>\n</MPD>\n";
		cloudStorageController.sendFile(playlistPath, manifest.getBytes(StandardCharsets.UTF_8), "application/dash+xml");
	}

	public String getPlaybackBaseURL(boolean forPrimary, boolean forSecondary, Boolean wildcardHost, boolean genericCF)
	{
		return cloudStorageController.getBucketPlaybackURL();
	}

	public String getDestinationPlaylistPath()
	{
		return getAdaptiveGroupName() + "/manifest.mpd";
	}

	protected String getDestinationMediaPath(String sessionStr, PushPublishHTTPMPEGDashPlaylistEntry newEntry)
	{
		return getAdaptiveGroupName() + "/" + getDestinationStreamName() + "/" + sessionStr + "/" + newEntry.playlistChunkMediaName;
	}
}
