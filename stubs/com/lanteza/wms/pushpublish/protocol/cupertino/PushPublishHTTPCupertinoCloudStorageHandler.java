// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.manifest.model.m3u8.MediaSegmentModel;
import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelINF;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelM3U;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelMediaSequence;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelStreamInf;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelTargetDuration;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelURI;
import com.lanteza.wms.pushpublish.cloudstorage.PushPublishCloudStorageControllerResponse;
import com.lanteza.wms.pushpublish.protocol.PushPublishHTTPCloudStorageHandler;
import com.lanteza.wms.server.LicensingException;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * HLS to cloud storage: uploads each segment, keeps a live window of LIVE_WINDOW segments in the
 * rendition's chunklist and deletes the segments that leave it, and sends the group's master.
 */
public class PushPublishHTTPCupertinoCloudStorageHandler extends PushPublishHTTPCloudStorageHandler
{
	public static final int LIVE_WINDOW = 3;

	private List<MediaSegmentModel> segments = new ArrayList<MediaSegmentModel>();
	private List<Float> durations = new ArrayList<Float>();
	private long mediaSequence = 0;
	private long peakBitRate = 0;

	public PushPublishHTTPCupertinoCloudStorageHandler() throws LicensingException
	{
		super();
	}

	public void addSegment(byte[] data, float duration) throws URISyntaxException
	{
		MediaSegmentModel segment = new MediaSegmentModel();
		segment.setUri(new URI(sessionStr + "_" + (mediaSequence + segments.size()) + ".ts"));
		segment.setFragmentList(new PacketFragmentList(data));
		cloudStorageController.sendFile(getDestinationStreamPath(segment), data, "video/MP2T");
		if (duration > 0)
			peakBitRate = Math.max(peakBitRate, (long)(data.length * 8 / duration));
		segments.add(segment);
		durations.add(duration);
		if (segments.size() > LIVE_WINDOW)
		{
			durations.remove(0);
			deleteMediaSegment(segments.remove(0));
			mediaSequence++;
		}

		PlaylistModel playlist = new PlaylistModel();
		playlist.setMediaPlaylist();
		playlist.setUri(getChunklistURI());
		playlist.addTag(new TagModelM3U());
		playlist.addTag(new TagModel("#EXT-X-VERSION:3"));
		TagModelTargetDuration targetDuration = new TagModelTargetDuration();
		targetDuration.setTargetDuration((int)Math.ceil(durations.stream().max(Float::compare).get()));
		playlist.addTag(targetDuration);
		TagModelMediaSequence sequence = new TagModelMediaSequence();
		sequence.setMediaSequence(mediaSequence);
		playlist.addTag(sequence);
		for (int i = 0; i < segments.size(); i++)
		{
			TagModelINF extinf = new TagModelINF();
			extinf.setDuration(durations.get(i));
			playlist.addTag(extinf);
			// the URI tag and its segment share one URI object
			TagModelURI uri = new TagModelURI();
			uri.setUri(segments.get(i).getUri());
			playlist.addTag(uri);
			playlist.mediaSegments.add(segments.get(i));
		}
		sendMediaPlaylist(playlist);
	}

	// relative, or under the bucket's playback URL
	private URI getChunklistURI() throws URISyntaxException
	{
		String uri = getDestinationStreamName() + "/chunklist.m3u8";
		return new URI(isRelativePlaylists() ? uri : cloudStorageController.getBucketPlaybackURL() + getAdaptiveGroupName() + "/" + uri);
	}

	// a STREAM-INF for each rendition, pointing at its chunklist
	public void sendGroupMaster(List<PushPublishHTTPCloudStorageHandler> renditions) throws URISyntaxException
	{
		PlaylistModel playlist = new PlaylistModel();
		playlist.setUri(getMasterPlaylistURI(getAdaptiveGroupName()));
		playlist.addTag(new TagModelM3U());
		for (PushPublishHTTPCloudStorageHandler rendition : renditions)
		{
			PushPublishHTTPCupertinoCloudStorageHandler handler = (PushPublishHTTPCupertinoCloudStorageHandler)rendition;
			playlist.addTag(new TagModelStreamInf("#EXT-X-STREAM-INF:BANDWIDTH=" + handler.peakBitRate, handler.getChunklistURI()));
		}
		sendGroupMasterPlaylist(getAdaptiveGroupName(), playlist);
	}

	public int sendGroupMasterPlaylist(String groupName, PlaylistModel playlist)
	{
		return sendPlaylist("sendGroupMasterPlaylist", playlist.getUri(), playlist);
	}

	protected URI getMasterPlaylistURI(String streamOrGroupName) throws URISyntaxException
	{
		return new URI(cloudStorageController.getBucketPlaybackURL() + streamOrGroupName + "/playlist.m3u8");
	}

	public int sendMediaPlaylist(PlaylistModel playlist)
	{
		return sendPlaylist("sendMediaPlaylist", playlist.getUri(), playlist);
	}

	/**
	 * A URI under the bucket's playback URL is stored without it; a relative one loses its leading
	 * "../" and goes under the group's folder.
	 */
	public int sendPlaylist(String parentMethod, URI playlistURI, PlaylistModel playlist)
	{
		String path = playlistURI.toString();
		String bucketURL = cloudStorageController.getBucketPlaybackURL();
		if (path.startsWith(bucketURL))
			path = path.substring(bucketURL.length());
		else
		{
			while (path.startsWith("../"))
				path = path.substring("../".length());
			path = getAdaptiveGroupName() + "/" + path;
		}
		PushPublishCloudStorageControllerResponse resp = cloudStorageController.sendFile(path, playlist.toString().getBytes(StandardCharsets.UTF_8), "application/vnd.apple.mpegurl");
		logger.debug(parentMethod + ": " + path + ": " + resp.message);
		return resp.success ? 1 : 0;
	}

	public int deleteMediaSegment(MediaSegmentModel mediaSegment)
	{
		return cloudStorageController.deleteFile(getDestinationStreamPath(mediaSegment)).success ? 1 : 0;
	}

	protected String getDestinationStreamPath(MediaSegmentModel mediaSegment)
	{
		return getDestinationStreamName() + "/" + mediaSegment.getUri();
	}
}
