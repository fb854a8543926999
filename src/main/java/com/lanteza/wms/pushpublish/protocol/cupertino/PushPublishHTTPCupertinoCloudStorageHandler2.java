/*
 * Extends the cloud-storage HLS push publisher so that live playlists for an uptime id sit under
 * an hls/<uptimeId> path. When VOD is enabled, it also builds a growing VOD chunklist beside the
 * live one. Each media playlist send hands a clone to a background thread, which merges new tags
 * into the shared vodChunklist under vodChunklistLock. A second thread then trims old chunks,
 * uploads the list and deletes the trimmed segments. The group master playlist is uploaded once
 * per change, re-sent hourly by a timer, and mirrored as a VOD master that points at chunklist_vod
 * files. A static map keyed by uptime id, set by connect and disconnect, stops master playlist
 * sends during teardown.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.manifest.model.m3u8.MediaSegmentModel;
import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelDiscontinuity;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelEndlist;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelINF;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelM3U;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelMediaSequence;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPlaylistType;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelStreamInf;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelTargetDuration;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelURI;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelUnknown;
import com.lanteza.wms.manifest.reader.m3u8.PlaylistReader2;
import com.lanteza.wms.pushpublish.cloudstorage.IPushPublishCloudStorageController2;
import com.lanteza.wms.pushpublish.cloudstorage.PushPublishCloudStorageControllerResponse;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class PushPublishHTTPCupertinoCloudStorageHandler2 extends PushPublishHTTPCupertinoCloudStorageHandler
{
	static public String MODULE_VERSION = "1.4.2";
	static public String MODULE_NAME = "CloudPushPublish";
	/**
	 * Parameter keys read in load; their values configure the uptime id, VOD mode, the VOD chunk
	 * limit and the optional AES-128 key upload.
	 */
	static public String UPTIME_ID_PROP = "cloudstorage.uptimeId";
	static public String ENABLE_VOD_PROP = "cloudstorage.enableVOD";
	static public String VOD_PLAYLIST_COUNT = "cloudstorage.vodPlaylistChunkCount";
	static public String AES128_KEY = "cloudstorage.aes128Key";
	static public String AES128_KEY_FILE_NAME = "cloudstorage.aes128KeyFileName";
	/**
	 * Shared by every handler instance and keyed by uptime id; true from disconnect until the next
	 * connect, and always accessed while synchronized on the map itself.
	 */
	public static HashMap<String, Boolean> streamDisconnecting = new HashMap<String, Boolean>();

	private String uptimeId = "unknown";
	private boolean enableVOD = false;
	/**
	 * Last live-playlist tag handled by createVODChunklist; on the next merge, only tags after the
	 * first one equal to it are appended to the VOD list.
	 */
	private TagModel lastTag = null;
	/**
	 * Upper bound on EXTINF entries kept in the VOD chunklist; sendVODChunklist removes the oldest
	 * ones beyond it.
	 */
	private int vodMaxPlaylistChunkCount = 100; 
	/**
	 * Last master playlist sent, compared with equals so an unchanged one is not uploaded again.
	 */
	private PlaylistModel groupMasterPlaylist = null;
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	/**
	 * Accumulated VOD chunklist shared by the create and send threads and by getRandomSessionStr;
	 * edited under vodChunklistLock.
	 */
	private PlaylistModel vodChunklist = null;
	private Object vodChunklistLock = new Object();
	/**
	 * Number of EXTINF tags currently counted in vodChunklist, compared with
	 * vodMaxPlaylistChunkCount when trimming.
	 */
	private int vodChunklistChunkCount = 0;
	/**
	 * Reference to the TARGETDURATION tag inside vodChunklist, raised to the largest target
	 * duration seen in any merged live playlist.
	 */
	private TagModelTargetDuration vodTargetDuration = null;
	private TagModelMediaSequence vodMediaSequence = null;
	/**
	 * Calls to sendVODChunklist since the last upload; an upload happens once it reaches
	 * delayCntMax, or at once when sendNow is set.
	 */
	private int delayCnt = 0;
	private int delayCntMax = 10;
	/**
	 * Rendition count of the last VOD master playlist uploaded; a newer one listing fewer
	 * renditions is not uploaded.
	 */
	private int vodPlaylistRenditionCount = 0;
	/**
	 * Set while the matching background thread runs, so callers skip starting another one.
	 */
	private boolean createVODChunkThreadRunning = false;
	private boolean sendVODChunkThreadRunning = false;
	private String aes128Key = null;
	private String aes128KeyFileName = null;
	private String renditionName = null;
	private String loggerPrefix = "CloudCupertinoCloudstorage2";
	private Timer playlistToucher = null;
	private int playlistTouch = (1000*60*60); // 1 hour
	/**
	 * Hash codes of EXTINF tags already warned about for a non-positive duration, so each warning
	 * appears once; cleared on disconnect.
	 */
	private ArrayList<Integer> loggedNegative = new ArrayList<Integer>();
	/**
	 * Shared across instances; holds group:uptimeId keys already reported with the NegativeKPI
	 * message so it is logged once per key; cleared on disconnect.
	 */
	static private ArrayList<String> kpiLogMessage = new ArrayList<String>();
	
	public PushPublishHTTPCupertinoCloudStorageHandler2() throws LicensingException
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, String dstStreamName, IMediaStream stream, Map<String, String> propMap,  Map<String, String> paramMap,  IPushPublisher pushPublisher, boolean validate)
	{
		super.init(appInstance, dstStreamName, stream, propMap, paramMap, pushPublisher, validate);
		logger = WMSLoggerFactory.getLoggerObj(appInstance);
		renditionName = super.getDestinationStreamName();
		// e.g. group "grp", uptime id "up42" and stream "720p" give the prefix
		// "CloudCupertinoCloudstorage2:grp:up42:720p".
		loggerPrefix += ":" + super.getAdaptiveGroupName() + ":" +  uptimeId + ":" + renditionName;
		logger.info(loggerPrefix + ":init: "+ MODULE_VERSION);
		logger.info(loggerPrefix + ":init:uptimeId: "+ uptimeId);
		logger.info(loggerPrefix + ":init:enableVOD: "+ enableVOD);		
		logger.info(loggerPrefix + ":init:vodPlaylistChunkCount: "+ vodMaxPlaylistChunkCount);
		// With both cleared, the next createVODChunklist pass first tries to fetch the existing
		// VOD list from the bucket.
		vodChunklist = null;
		lastTag = null;
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public void load(HashMap<String, String> paramMap)
	{
		// All values are read before super.load runs. A non-numeric chunk count makes
		// Integer.parseInt throw NumberFormatException, and any VOD flag other than "true" (case
		// ignored) yields false.
		if (paramMap.containsKey(UPTIME_ID_PROP))
			uptimeId = PushPublishUtils.removeMapString(paramMap, UPTIME_ID_PROP);
		if(paramMap.containsKey(ENABLE_VOD_PROP))
			enableVOD = Boolean.parseBoolean(PushPublishUtils.removeMapString(paramMap, ENABLE_VOD_PROP));
		if(paramMap.containsKey(VOD_PLAYLIST_COUNT))
			vodMaxPlaylistChunkCount = Integer.parseInt(PushPublishUtils.removeMapString(paramMap, VOD_PLAYLIST_COUNT));
		if(paramMap.containsKey(AES128_KEY))
			aes128Key = PushPublishUtils.removeMapString(paramMap, AES128_KEY);
		if(paramMap.containsKey(AES128_KEY_FILE_NAME))
			aes128KeyFileName = PushPublishUtils.removeMapString(paramMap, AES128_KEY_FILE_NAME);
		super.load(paramMap);
	}
	
	@Override
	protected String getDestinationStreamName()
	{
		// Traces: relative playlists with uptime id "up42" and stream "720p" give "../up42/720p";
		// otherwise the result is "hls/up42/720p". uptimeId starts as "unknown", so the prefix is
		// added unless the map supplied null.
		String retVal = super.getDestinationStreamName();
		if(uptimeId != null)
		{
			if(isRelativePlaylists())
				retVal = uptimeId + "/" + retVal;
			
			if(isRelativePlaylists())
				retVal = "../" + retVal;
			else
				retVal = "hls/" + uptimeId + "/" + retVal;
		}
		return retVal;
	}
	
	/**
	 * Lets the inner timer class reach the parent's sendPlaylist.
	 */
	public int superSendPlaylist(String parentMethod, URI playlistURI, PlaylistModel playlist)
	{
		return super.sendPlaylist(parentMethod, playlistURI, playlist);
	}
	
	/**
	 * Lets the delete threads call the parent's delete directly, bypassing this class's override
	 * that keeps segments when VOD is enabled.
	 */
	public int superDeleteMediaSegment(MediaSegmentModel mediaSegment)
	{
		return super.deleteMediaSegment(mediaSegment);
	}
	
	@Override
	public int deleteMediaSegment(MediaSegmentModel mediaSegment)
	{
		// With VOD enabled, live segments are not deleted and 1 is returned, because the VOD
		// chunklist keeps their URI tags; trimmed VOD segments are removed through
		// superDeleteMediaSegment instead.
		int retVal = 0;
		if (uptimeId != null && enableVOD)
			retVal = 1;
		else
			retVal = super.deleteMediaSegment(mediaSegment);
		return retVal;
	}
	
	/**
	 * Turns each pair of hex digits into one byte, e.g. "0aff" gives {0x0A, (byte)0xFF}; the array
	 * holds len/2 bytes, and a non-hex character makes parseInt throw NumberFormatException.
	 */
	public static byte[] hex2Bin(String s)
	{
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
		{
			int endIndx = i+2;
			if(endIndx > len)
				endIndx = len - 1;
			data[i / 2] = (byte) Integer.parseInt(s.substring(i, endIndx), 16);
		}
		return data;
	}
	
	public int sendGroupMasterPlaylist(String dstStreamName, PlaylistModel playlist)
	{
		int retVal = 0;
		
		// send out aes128 key if available
		try{
			// Uploads the key to e.g. "grp/hls/up42/key.bin" on every call; a failed upload is
			// only logged and does not stop the playlist handling below.
			if(this.aes128Key != null && this.aes128KeyFileName != null)
			{
				String url;
				try {
					url = super.getAdaptiveGroupName() + "/hls/" + uptimeId + "/" + aes128KeyFileName;
					byte[] bKey = PushPublishHTTPCupertinoCloudStorageHandler2.hex2Bin(aes128Key);
					PushPublishCloudStorageControllerResponse res = this.cloudStorageController.sendFile(url, bKey, "binary/octet-stream");
					logger.info(loggerPrefix + ":sending aes128 key ("+ url + "):" + res.message);
				}
				catch (Exception e) {
					logger.error(loggerPrefix + ":sending aes128 key", e);
				}
			}
			
			// see if we are disconnecting yet
			boolean disconnectingState = false;
			// An uptime id with no entry in the shared map counts as not disconnecting.
			synchronized(streamDisconnecting)
			{
				if(streamDisconnecting.containsKey(uptimeId))
					disconnectingState = streamDisconnecting.get(uptimeId);
			}
			
			if(disconnectingState)
			{
				logger.info(loggerPrefix + ":sendGroupMasterPlaylist:skipping playlist.m3u8.  We are disconnecting");
				return retVal;
			}
			
			if(groupMasterPlaylist != null && groupMasterPlaylist.equals(playlist))
			{
				logger.info(loggerPrefix + ":sendGroupMasterPlaylist:skipping playlist.m3u8.  Nothing changed");
			}
			else
			{
				// re-send the playlist every 3600 seconds
				if (playlistToucher != null)
				{
					playlistToucher.cancel();
					playlistToucher = null;
				}
				TouchPlaylistTimer touchPlaylistTimer = new TouchPlaylistTimer(playlist);
				playlistToucher = new Timer("TouchPlaylistTimer", true);
				playlistToucher.scheduleAtFixedRate(touchPlaylistTimer, this.playlistTouch, playlistTouch);
				
				groupMasterPlaylist = (PlaylistModel)playlist.clone();
				// Captured before the send so sendVODPlaylist can derive the VOD master location
				// from the live one.
				String url =  playlist.getUri().toString();
				logger.info(loggerPrefix + ":sendGroupMasterPlaylist:"  + playlist.getUri());
				// retVal sums the results of the live master send and, if enabled, the VOD master
				// send.
				retVal +=  super.sendPlaylist("sendMasterPlaylist",  playlist.getUri(), playlist);
				if(enableVOD)
				{
					logger.info(loggerPrefix + ":sendGroupMasterPlaylist:vod playlist" );
					//send VOD playlist
					retVal += sendVODPlaylist(url, (PlaylistModel)playlist.clone());
				}
			}
		}
		catch(Exception e)
		{
			logger.error(loggerPrefix + ":sendGroupMasterPlaylist:" + e, e);
		}
		return retVal;
	}
	
	protected URI getMasterPlaylistURI (String streamOrGroupName)
		throws URISyntaxException
	{
		// e.g. bucket URL "<bucket>/" and group "grp" inside an adaptive group give
		// "<bucket>/grp/hls/live/playlist.m3u8"; outside a group, "/hls/live" is left out.
		String url = cloudStorageController.getBucketPlaybackURL();
		url+=streamOrGroupName + (isInAdaptiveGroup() ? "/hls/live" : "") + "/playlist.m3u8";
		return new URI(url);		
	}
	
	@Override
	public int sendMediaPlaylist(PlaylistModel playlist)
	{
		if(isRelativePlaylists())
		{
			// move the chunklist under the hls folder
			String url = playlist.getUri().toString();
			// String.replace changes every occurrence, so "grp/up42/chunklist_720p.m3u8" becomes
			// "grp/hls/up42/chunklist_720p.m3u8"; on a URISyntaxException the old URI is kept.
			url = url.replace(uptimeId, "hls/" + uptimeId);
			try
			{
				playlist.setUri(new URI(url));
			}
			catch(URISyntaxException e)
			{
				logger.error(loggerPrefix + ":sendMediaPlaylist:" + e, e);
			}
		}
		
		// The VOD merge runs on a clone in its own thread, so the live upload below is not held
		// up; while a merge is running, this update is not merged.
		if(enableVOD)
		{
			if(createVODChunkThreadRunning)
			{
				logger.warn(loggerPrefix + ":createVODChunklist:skipping, thread is already running");
			}
			else
			{
				try
				{
					new Thread(new CreateVODChunklistThread((PlaylistModel)playlist.clone()), "CreateVODChunklistThread").start();
				}
				catch(CloneNotSupportedException e)
				{
					logger.error(loggerPrefix + ":createVODChunklist:", e);
				}
			}
		}
		return super.sendPlaylist("sendMasterPlaylist",  playlist.getUri(), playlist);
	}
	
	protected String getDestinationStreamPath(MediaSegmentModel mediaSegment)
	{
		// e.g. group "grp", stream name "../up42/720p" and segment "media_1.ts" give
		// "/grp/../up42/720p/media_1.ts", and the replace turns that into
		// "/grp/hls/../up42/720p/media_1.ts".
		String retVal = "/" + getAdaptiveGroupName() + "/" + getDestinationStreamName() + "/" + mediaSegment.getUri().toString();
		retVal = retVal.replace("../", "hls/../");
		return retVal;
	}
	
	@Override
	public String getRandomSessionStr()
	{
		// The prefix counter and last session string live in VHost properties keyed by uptime id
		// and stream, so they persist across handler instances on that VHost. The session string
		// must have at least four characters, because its first four are replaced.
		String sessionStr = super.getRandomSessionStr();
		String nextProp = "nextSeqPrefix_" + uptimeId + "_" + getDstStreamName();
		String lastSessProp = "lastSessionStr_" + uptimeId + "_" + getDstStreamName();
		int nextSeqPrefix = getAppInstance().getVHost().getProperties().getPropertyInt(nextProp, 0);
		String lastSessionStr = getAppInstance().getVHost().getProperties().getPropertyStr(lastSessProp);
		
		// a new session starts a discontinuity in the vod chunklist and bumps the sequence prefix
		if(!sessionStr.equals(lastSessionStr))
		{
			if(enableVOD && vodChunklist != null)
			{
				// Locked because the create and send threads also use vodChunklist; the
				// DISCONTINUITY plus CUR-TIME comment marks where the new session's segments
				// start.
				synchronized(vodChunklistLock)
				{
					if(isLogDebugManifest())
					{
						TagModelUnknown comment = new TagModelUnknown();
						comment.setTag("#WSC Set DISCONTINUTITY due to new new session");
						vodChunklist.tags.add(comment);
					}
					TagModelDiscontinuity discontinuity = new TagModelDiscontinuity();
					vodChunklist.tags.add(discontinuity);
					Date now = new Date();
					TagModelUnknown comment = new TagModelUnknown();
					comment.setTag("CUR-TIME:" + dateFormat.format(now));
					vodChunklist.tags.add(comment);
				}
			}
			nextSeqPrefix++;
		}
		// Ensures the prefix is at least 1, even when the stored counter is 0 and the session is
		// unchanged.
		if(nextSeqPrefix == 0)
			nextSeqPrefix++;
		
		// e.g. counter 6 with a new session "abcd1234" becomes 7, giving "0007" + "1234" =
		// "00071234"; counters above 9999 produce longer prefixes.
		String seqNumber = String.format("%04d", nextSeqPrefix);
		String retVal = seqNumber + sessionStr.substring(4);
		getAppInstance().getVHost().getProperties().setProperty(nextProp, nextSeqPrefix);
		getAppInstance().getVHost().getProperties().setProperty(lastSessProp, sessionStr);
		return retVal;
	}

	private int sendVODPlaylist(String url, PlaylistModel playlist)
	{
		int cnt = 0;
		// convert path of chunk files to the vod bucket
		for(TagModel tag : playlist.tags)
		{
			// Exact class match, so only TagModelStreamInf itself is rewritten and counted, not
			// subclasses.
			if (tag.getClass() == TagModelStreamInf.class)
			{
				cnt++;
				TagModelStreamInf tagInf = (TagModelStreamInf)tag;
				String chunk_url = tagInf.getUri().toString();
				
				chunk_url = chunk_url.replace("chunklist", "chunklist_vod");
				String host = ((IPushPublishCloudStorageController2)cloudStorageController).getCdnHostName();
				String prefix = ((IPushPublishCloudStorageController2)cloudStorageController).getPrefix();
				// replaceFirst treats host and prefix as a regex; e.g.
				// "<host>/<prefix>/grp/up42/chunklist_720p.m3u8" becomes
				// "<host>/2/grp/up42/chunklist_vod_720p.m3u8".
				chunk_url = chunk_url.replaceFirst(host+"/"+prefix+"/",host+"/2/");
				try 
				{
					tagInf.setUri(new URI(chunk_url));
				} 
				catch (Exception e) 
				{
					logger.error(loggerPrefix + ":sendVODPlaylist:" + e, e);
				}
			}
		}
		
		// send playlist
		// set the URI
		url = url.replace("hls/live", "hls/" +   uptimeId);
		try
		{
			playlist.setUri(new URI(url));
		}
		catch(URISyntaxException e)
		{
			logger.error(loggerPrefix + ":sendVODPlaylist:" + e, e);
		}
		int retVal = 0;
		// The count starts at 0, so the first playlist is sent. After a 3-rendition send, a
		// 2-rendition playlist returns 0 without uploading, while 3 or more renditions are sent
		// and update the count.
		if(cnt >= vodPlaylistRenditionCount)
		{
			// only send when no rendition has dropped out since the last send
			retVal =  super.sendPlaylist("sendMasterPlaylist",  playlist.getUri(), playlist);
			vodPlaylistRenditionCount = cnt;
		}		
		return retVal;
	}
	
	
	/**
	 *  Periodically re-sends the playlist.
	 *
	 */
	public class TouchPlaylistTimer extends TimerTask
	{
		private PlaylistModel playlist;
		
		public TouchPlaylistTimer(PlaylistModel playlist)
		{
			this.playlist = playlist;
		}
		
		/**
		 * Re-sends the playlist captured when this timer was created, on the Timer's own daemon
		 * thread.
		 */
		public void run() 
		{
			logger.info(loggerPrefix + ":TouchPlaylistTimer");
			superSendPlaylist("sendMasterPlaylist",  playlist.getUri(), playlist);
		}       
	}
	
	/**
	 *  Runs createVODChunklist in its own thread.
	 *
	 */
	public class CreateVODChunklistThread implements Runnable
	{
		private URI uri;
		private PlaylistModel playlist;
		
		public CreateVODChunklistThread(PlaylistModel playlist)
		{
			this.playlist = playlist;
			this.uri = playlist.getUri();
		}		
		
		/**
		 * The merge itself takes vodChunklistLock, so overlapping runs do not interleave their
		 * list edits.
		 */
		public void run()
		{
			createVODChunkThreadRunning = true;
			createVODChunklist(uri, playlist);
			createVODChunkThreadRunning = false;
		}
	}
	
	private boolean createVODChunklist(URI uri, PlaylistModel playlist)
	{
		
		try
		{
			// e.g. "<storageDir>/up42_720p.m3u8"; the downloaded VOD list is written here before
			// parsing.
			String local_file = this.getLocalChunklistFilename(); 
			String vod_url = playlist.getUri().toString().replace("chunklist", "chunklist_vod");
			TagModel thisLastTag = null;
			int targetDuration = 0;
			boolean copyTags = false; 
			synchronized(vodChunklistLock)
			{
				TagModel lastTagModel = null;
				// check if we have an existing playlist if not.  Let's download it from the cloud storage
				if(lastTag == null && vodChunklist == null)
				{
					// get the file from the bucket and load it.
					String bucketFile = getFullPlaylistUrl(playlist, false);
					logger.info(loggerPrefix + ":createVODChunklist:vodChunklist is null, getting lastest from: " + bucketFile);
					if(((IPushPublishCloudStorageController2)cloudStorageController).getFile(bucketFile, local_file))
					{
						try (BufferedReader reader = new BufferedReader(new FileReader(local_file)))
						{
							PlaylistReader2 plReader = new PlaylistReader2();
							plReader.init();
							vodChunklist = plReader.parsePlaylist(reader, true);
						}
						if(vodChunklist == null)
						{
							logger.warn(loggerPrefix + ":createVODChunklist:Could not parse " + getFullPlaylistUrl(playlist, true) + " to " + local_file);
						}
						else	
						{
							vodChunklist.setUri(new URI(vod_url));
							vodChunklist.setMediaPlaylist();
							logger.info(loggerPrefix + ":createVODChunklist:Downloaded vod chunklist tag size:" + vodChunklist.tags.size());
							// A trailing ENDLIST is removed so segments can follow. lastTagModel
							// records the last remaining tag, which the live playlist may repeat.
							// An empty parsed list throws here, and the outer catch handles it.
							if(vodChunklist.tags.get(vodChunklist.tags.size()-1).getClass() == TagModelEndlist.class)
								vodChunklist.tags.remove(vodChunklist.tags.size()-1);
							lastTagModel = vodChunklist.tags.get(vodChunklist.tags.size()-1);
							
							// Add a discontuity here!
							if(isLogDebugManifest())
							{
								TagModelUnknown comment = new TagModelUnknown();
								comment.setTag("#WSC Set DISCONTINUTITY due to new chunklist");
								vodChunklist.tags.add(comment);
							}
							TagModelDiscontinuity discontinuity = new TagModelDiscontinuity();
							vodChunklist.tags.add(discontinuity);
							Date now = new Date();
							TagModelUnknown comment = new TagModelUnknown();
							comment.setTag("CUR-TIME:" + dateFormat.format(now));
							vodChunklist.tags.add(comment);
							
							
							// Keep track of how many chunks we have...
							for(TagModel tag : vodChunklist.tags)
								if(tag.getClass() == TagModelINF.class)
									vodChunklistChunkCount++;
							// Sets lastTag to the tag just before the live playlist's final
							// EXTINF, so the merge copies only that last segment. e.g. [M3U,
							// TARGET, SEQ, INF1, URI1, INF2, URI2] sets lastTag to URI1, and INF2
							// and URI2 are copied.
							TagModel prevTag = null;
							for(TagModel tag : playlist.tags)
							{
								if(tag.getClass() == TagModelINF.class)
									lastTag = prevTag; //Set the last tag, before the last inf
								prevTag = tag;
							}
						}
					}
					else
					{
						logger.info(loggerPrefix + ":createVODChunklist:vodChunklist could not get " + bucketFile);
					}
				} 
				
				// ok we don't have a vod chunklist make it a new one
				if(vodChunklist == null)
				{
					vodChunklist = new PlaylistModel();
					
					// set the file type to media playlist
					vodChunklist.setMediaPlaylist();
					
					// set the URI
					vodChunklist.setUri(new URI(vod_url));
					
					// set the header
					vodChunklist.addTag(new TagModelM3U());
					
					// add play list type to make it vod
					TagModelPlaylistType plTag = new TagModelPlaylistType();
					plTag.setPlaylistType(TagModelPlaylistType.PlaylistType.VOD);
					vodChunklist.addTag(plTag);
					
					// copyTags turns on after the first live tag, so everything after it is
					// merged, while the header added above stands in for that first tag.
					lastTag = playlist.tags.get(0);// Because nothing was downloaded from cloud storage, make sure we get all the chunks now.
				}
				else if(vodChunklist.tags.get(vodChunklist.tags.size()-1).getClass() == TagModelEndlist.class) // remove the ENDLIST tag if it exists.
					vodChunklist.tags.remove(vodChunklist.tags.size()-1);
				
				int tagSize = vodChunklist.tags.size();
				for(TagModel tag : playlist.tags)
				{
					if(tag.getClass() == TagModelINF.class)
					{
						TagModelINF extinf = (TagModelINF)tag;
						// A non-positive Float duration is set to 0.0 on the live tag object
						// before it can be added, so a copied Float EXTINF is never negative;
						// other duration types pass unchanged.
						if(extinf.getDuration().getClass() == Float.class && (Float)extinf.getDuration() <= 0.0)
						{
							// Warned once per tag hash code, and through the static list once per
							// group and uptime id across all instances.
							if(!loggedNegative.contains(tag.hashCode()))
							{
								logger.warn(loggerPrefix + ":EXTINF is negative (" +extinf.getDuration()+") resetting to 0.0");
								loggedNegative.add(tag.hashCode());
								synchronized(kpiLogMessage)
								{
									String key = super.getAdaptiveGroupName() + ":" + uptimeId;
									if(!kpiLogMessage.contains(key))
									{
										logger.warn("CloudCupertinoCloudstorage2:NegativeKPI:EXTINF is negative for stream_name:uptime_id "+key+" (" +extinf.getDuration()+") resetting to 0.0");
										kpiLogMessage.add(key);
									}
								}
							}
							extinf.setDuration(0.0F);
						}
					}
					else if(tag.getClass() == TagModelTargetDuration.class)
					{
						TagModelTargetDuration duration = (TagModelTargetDuration)tag;
						// The last TARGETDURATION in the live playlist wins; it is merged into the
						// VOD list as a maximum below.
						targetDuration = duration.getTargetDuration();
					}
					
					if(copyTags)
					{
						// Only the first tag equal to the last tag of the downloaded list is
						// handled here. The most recently added VOD tag is dropped, its EXTINF
						// taken off the chunk count, and lastTagModel is cleared so this happens
						// at most once per download.
						if(lastTagModel != null && lastTagModel.equals(tag))
						{
							logger.info(loggerPrefix + ":we are duplicationg the tag from the new chunklist, skipping:" + tag);
							if(vodChunklist.tags.remove(vodChunklist.tags.size()-1).getClass() == TagModelINF.class)
								vodChunklistChunkCount--;
							lastTagModel = null;
						}
						else
						{
							// add a comment with the segment size before each URI tag
							if(tag.getClass()== TagModelURI.class)
							{
								// Searches newest first and matches the URI object by reference
								// (==). The size comment uses the fragment list's size(), or 0
								// when the list is absent.
								for(int i=playlist.mediaSegments.size()-1;i>=0;i--)
								{
									MediaSegmentModel ms = playlist.mediaSegments.get(i);
									if(((TagModelURI)tag).getUri() == ms.getUri())
									{
										TagModelUnknown comment = new TagModelUnknown();
										PacketFragmentList pfl = ms.getFragmentList();
										if(pfl != null)
											comment.setTag("SEGMENT-SIZE:"+pfl.size());
										else
										{
											logger.warn(loggerPrefix+ ":Cloud not get fragement list, setting size to 0:"+ ms.getUri());
											comment.setTag("SEGMENT-SIZE:0");
										}
										vodChunklist.tags.add(comment);
										break;
									}
								}
							}
							logger.debug(loggerPrefix + ":adding:" +tag);
							vodChunklist.tags.add(tag);
					
							// keep track of the tag count
							if(tag.getClass() == TagModelINF.class)
								vodChunklistChunkCount++;
						}
					}
					
					// copyTags turns on after the tag equal to lastTag, so that tag is not copied
					// again; thisLastTag ends as the final live tag and becomes lastTag for the
					// next merge.
					if(tag.equals(lastTag))
							copyTags = true;
					thisLastTag = tag;
				}
				lastTag = thisLastTag;
				// ENDLIST closes the list after each merge; a trailing one is removed at the start
				// of the next merge.
				TagModelEndlist endList = new TagModelEndlist();
				vodChunklist.tags.add(endList);
				
				// set the max target duration
				if(vodTargetDuration == null)
				{
					// Finds the TARGETDURATION and MEDIA-SEQUENCE tags once and keeps references
					// to them; the loop stops when both are found.
					for(TagModel tag:vodChunklist.tags)
					{
						if(tag.getClass() == TagModelTargetDuration.class)
						{
							vodTargetDuration = (TagModelTargetDuration)tag;
						}	
						
						if(tag.getClass() == TagModelMediaSequence.class)
						{
							vodMediaSequence = (TagModelMediaSequence)tag;
						}	
						
						if(vodTargetDuration != null && vodMediaSequence != null)
							break;
					}
				}
				int oldDuration = vodTargetDuration.getTargetDuration();
				// Keeps the larger value: old 6 with live 8 gives 8, while live 4 keeps 6.
				vodTargetDuration.setTargetDuration(targetDuration > oldDuration ? targetDuration : oldDuration);
			}			
			
			// if the send cloud playlist thread is busying, let it get the last one.
			// Otherwise, let's make a new playlist
			if(sendVODChunkThreadRunning)
			{
				logger.info(loggerPrefix + ":skipping sending of vod chunklist, busying sending the last. We will get it next time.");
			}
			else
			{
				new Thread(new sendVODChunklistThread(), "sendVODChunklistThread").start();
			}
		}
		catch (Exception e)
		{
			logger.error(loggerPrefix + ":createVODChunklist: " + e, e);
		}
		
		return true;
	}
	
	public class sendVODChunklistThread implements Runnable
	{
		public void run()
		{
			sendVODChunkThreadRunning = true;
			sendVODChunklist(false);
			sendVODChunkThreadRunning = false;
		}
	}
	
	private boolean sendVODChunklist(boolean sendNow)
	{
		if (vodChunklist == null)
			return false;
		try
		{
			// send right away when asked to, otherwise only every delayCntMax calls
			if(sendNow || delayCnt >= delayCntMax)
			{			
				List<MediaSegmentModel> mediaSegments = new ArrayList<MediaSegmentModel>();
				
				PlaylistModel vodChunklistToSend = null;
				synchronized(vodChunklistLock)
				{
					// check to see how many chunks we have
					if(vodChunklistChunkCount > vodMaxPlaylistChunkCount)
					{
						int infTagIdx = 0;
						for(TagModel tag : vodChunklist.tags)
						{
							if (tag.getClass() == TagModelINF.class)
								break;
							infTagIdx++;
						}
						
						// delete the target number of duration tags.
						while(vodChunklistChunkCount > vodMaxPlaylistChunkCount )
						{
							vodChunklist.tags.remove(infTagIdx);
							while (vodChunklist.tags.get(infTagIdx).getClass() != TagModelINF.class)
							{
								TagModel nextTag = vodChunklist.tags.get(infTagIdx);
								if (nextTag.getClass() == TagModelURI.class)
								{
									TagModelURI ti = (TagModelURI)nextTag;
									MediaSegmentModel mediaSegment = new MediaSegmentModel();
									mediaSegment.setUri(ti.getUri());
									mediaSegments.add(mediaSegment);
								}
								vodChunklist.tags.remove(infTagIdx);
							}
							vodChunklistChunkCount--;
						}
					}
					// The upload below works on this clone taken under the lock, so the create
					// thread can keep editing vodChunklist.
					vodChunklistToSend = (PlaylistModel)vodChunklist.clone();
				}
				
				// this will send the file
				super.sendMediaPlaylist(vodChunklistToSend);
				
				// delete the chunks that were dropped from the chunklist
				new Thread(new deleteMediaSegmentsThread(mediaSegments), "deleteMediaSegmentsThread").start();
				// Reset to 0 and then incremented below, so with delayCntMax 10 the next timed
				// upload comes on the tenth following call.
				delayCnt = 0;
			}
			delayCnt++;
		} 
		catch (Exception e) 
		{
			logger.error(loggerPrefix + ":sendVODChunklist:" + e, e);
		}
		return true;
	}
	
	/**
	 * Deletes a single segment on its own thread; a failure is logged with the exception message
	 * only.
	 */
	public class deleteMediaSegmentThread implements Runnable
	{
		private MediaSegmentModel mediaSegment;
		
		
		public deleteMediaSegmentThread(MediaSegmentModel mediaSegment)
		{
			this.mediaSegment = mediaSegment;
		}
		
		public void run()
		{
			try 
			{
				logger.info(loggerPrefix + ":deleting: " + mediaSegment.getUri());
				superDeleteMediaSegment(mediaSegment);
			}
			catch (Exception e) 
			{
				logger.error(loggerPrefix + ":Error:deleting: " + mediaSegment.getUri() + ":" + e);
			}
		}
	}

	/**
	 * Deletes the segments trimmed from the VOD list one by one; a failure is logged and the rest
	 * are still tried.
	 */
	public class deleteMediaSegmentsThread implements Runnable
	{
		private List<MediaSegmentModel> mediaSegments;
		
		
		public deleteMediaSegmentsThread(List<MediaSegmentModel> mediaSegments)
		{
			this.mediaSegments = mediaSegments;
		}
		
		public void run()
		{
			for(MediaSegmentModel mediaSegment:mediaSegments)
			{
				try 
				{
					superDeleteMediaSegment(mediaSegment);
				}
				catch (Exception e) 
				{
					logger.error(loggerPrefix + ":Error:deleting: " + mediaSegment.getUri() + ":" + e);
				}
			}
		}
	}
	
	@Override
	public void connect()
	{
		// Clears the shared disconnecting flag for this uptime id before the parent connects, so
		// master playlist sends resume.
		synchronized(streamDisconnecting)
		{
			streamDisconnecting.put(uptimeId, false);
		}
		super.connect();
	}
	
	@Override
	public void disconnect(boolean force)
	{
		logger.info(loggerPrefix + ":disconnecting");
		// The flag is set first so a master playlist send during teardown is skipped. The hourly
		// timer is then cancelled, and after the parent disconnects, the VOD list is uploaded at
		// once with sendNow.
		synchronized(streamDisconnecting)
		{
			streamDisconnecting.put(uptimeId, true);
		}
		synchronized(kpiLogMessage)
		{
			kpiLogMessage.clear();
		}
		loggedNegative.clear();
		if(playlistToucher != null)
			playlistToucher.cancel();
		super.disconnect(force);
		sendVODChunklist(true);
	}
	
	private String getLocalChunklistFilename()
	{
		// Uses the parent's stream name, without the hls or ../ prefix that this class's override
		// adds.
		return appInstance.getStreamStorageDir() + "/" + uptimeId + "_"  + super.getDestinationStreamName() + ".m3u8"; 
	}
	
	private String getFullPlaylistUrl(PlaylistModel playlist)
	{
		// Returns a bucket-relative path, without the bucket URL.
		return getFullPlaylistUrl(playlist, false);
	}
	
	private String getFullPlaylistUrl(PlaylistModel playlist, boolean includeBucketUrl)
	{
		String path = playlist.getUri().toString();
		path = path.replace("chunklist", "chunklist_vod");
		String baseBucketURL = this.cloudStorageController.getBucketPlaybackURL();
		
		// An absolute URL under the bucket is cut down to the part after the bucket URL.
		if(path.startsWith(baseBucketURL))
		{
			path = path.substring(baseBucketURL.length());
		}
		else
		{
			if(isRelativePlaylists())
			{
				while(path.startsWith("../"))
				{
					path = path.substring("../".length());
				}
			}
		}
		
		if(!path.startsWith("/"))
			path = "/" + path;
		
		// e.g. relative "../hls/up42/chunklist_720p.m3u8" becomes
		// "/grp/hls/up42/chunklist_vod_720p.m3u8". With the bucket URL included (assumed to end in
		// a slash), this becomes "<bucket>/grp/hls/up42/chunklist_vod_720p.m3u8".
		if(isRelativePlaylists())
		{
			path = "/" + getAdaptiveGroupName() + path;
		}

		
		if(includeBucketUrl)
			path = baseBucketURL + path.substring(1);
		
		return path;
	}

}
