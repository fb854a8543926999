/*
 * Publishes a DASH rendition to cloud storage under a folder named by an uptime id. load takes
 * that id out of the adaptive configuration before the parent reads the rest.
 * getDestinationStreamName puts the id in front of the parent's stream name. The manifest path is
 * fixed per adaptive group, and media paths are built from the same prefixed name, so the
 * manifest, the base URL and the chunks all point at one folder.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.protocol.cupertino.PushPublishHTTPCupertinoCloudStorageHandler2;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class PushPublishHTTPMPEGDashCloudStorageHandler2 extends PushPublishHTTPMPEGDashCloudStorageHandler {

	public static String MODULE_VERSION = PushPublishHTTPCupertinoCloudStorageHandler2.MODULE_VERSION;

	private String uptimeId = "unknown";
	private String loggerPrefix = "CloudDashCloudstorage2";
	private String renditionName = null;

	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	public PushPublishHTTPMPEGDashCloudStorageHandler2() throws LicensingException { }

	@Override
	public void init(IApplicationInstance appInstance, String dstStreamName, IMediaStream stream, Map<String, String> profileData, Map<String, String> properties, IPushPublisher publisher, boolean overwriteDestination) {
		super.init(appInstance, dstStreamName, stream, profileData, properties, publisher, overwriteDestination);
		logger = WMSLoggerFactory.getLoggerObj(appInstance);
		renditionName = super.getDstStreamName();
		// The prefix is built from the destination stream name, so each rendition's log lines can
		// be told apart; init logs whatever uptimeId holds at this point, which is "unknown"
		// unless load has already set it.
		loggerPrefix += ":" + renditionName;
		logger.info(loggerPrefix + ":init: " + MODULE_VERSION);
		logger.info(loggerPrefix + ":init:uptimeId: " + uptimeId);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	// Takes the uptime id out of the map before the parent loads the rest
	@Override
	public void load(HashMap<String, String> adaptiveConfiguration) {
		// The default "unknown" is kept when the key is absent; removing the key means the
		// parent's load never sees it.
		if(adaptiveConfiguration.containsKey(PushPublishHTTPCupertinoCloudStorageHandler2.UPTIME_ID_PROP))
			uptimeId = PushPublishUtils.removeMapString(adaptiveConfiguration, PushPublishHTTPCupertinoCloudStorageHandler2.UPTIME_ID_PROP);
		super.load(adaptiveConfiguration);
	}

	@Override
	public String getDestinationStreamName() {
		String retVal = super.getDestinationStreamName();
		
		if(uptimeId != null) {
			// With uptimeId "u1" and parent name "s", a relative playlist gives "../u1/s", and
			// otherwise the result is "dash/u1/s".
			if(isRelativePlaylists()) {
				retVal = uptimeId + "/" + retVal;
				retVal = "../" + retVal;
			}
			else
				retVal = "dash/" + uptimeId + "/" + retVal;
		}
		
		return retVal;
	}
	
	/**
	 * All four arguments are ignored; with uptimeId "u1" the result is always "../u1/".
	 */
	public String getPlaybackBaseURL(boolean forPrimary, boolean forSecondary, Boolean wildcardHost, boolean genericCF) {
		String retVal = "../" + uptimeId + "/";
		return retVal;
	}

	public String getDestinationPlaylistPath() {
		// Every rendition in group "g" writes its manifest to the same "g/dash/live/manifest.mpd".
		String retVal = getAdaptiveGroupName() + "/dash/live/manifest.mpd";
		return retVal;
	}
	
	/**
	 * A non-relative name such as "dash/u1/s" has no leading "../", so it passes through unchanged
	 * and lands in the same folder, "g/dash/u1/s/<session>/<chunk>".
	 */
	protected String getDestinationMediaPath(String sessionStr, PushPublishHTTPMPEGDashPlaylistEntry newEntry)
	{
		// A relative name ("../u1/s") climbs from the manifest's dash/live folder, so its media go
		// under "dash/u1/s", where the base URL points.
		String retVal = getAdaptiveGroupName() + "/" + getDestinationStreamName().replaceFirst("^\\.\\./", "dash/") + "/" + sessionStr + "/" + newEntry.playlistChunkMediaName;
		return retVal;
	}

}
