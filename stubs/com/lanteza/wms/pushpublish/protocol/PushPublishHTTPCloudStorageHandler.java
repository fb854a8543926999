// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.pushpublish.protocol;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.cloudstorage.PushPublishCloudStorageControllerBase;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The engine's part of a push-publish session to cloud storage, for one rendition: its settings,
 * its cloud storage controller and its session string.
 */
public abstract class PushPublishHTTPCloudStorageHandler
{
	public static final String CLOUD_STORAGE_PREFIX = "cloudstorage.";

	protected WMSLogger logger = WMSLoggerFactory.getLogger(getClass());
	protected IApplicationInstance appInstance = null;
	protected PushPublishCloudStorageControllerBase cloudStorageController = null;
	protected String sessionStr = null;
	private String dstStreamName = null;
	private IMediaStream stream = null;
	private Map<String, String> propMap = null;
	private IPushPublisher publisher = null;
	private String adaptiveGroupName = null;
	private boolean relativePlaylists = false;
	private boolean logDebugManifest = false;

	public PushPublishHTTPCloudStorageHandler() throws LicensingException
	{
	}

	public void init(IApplicationInstance appInstance, String dstStreamName, IMediaStream stream, Map<String, String> propMap, Map<String, String> paramMap, IPushPublisher publisher, boolean validate)
	{
		this.appInstance = appInstance;
		this.dstStreamName = dstStreamName;
		this.stream = stream;
		this.propMap = propMap;
		this.publisher = publisher;
		load(new HashMap<String, String>(paramMap));
	}

	/**
	 * Reads the group and the playlist settings, then creates the controller named by
	 * cloudStorageController and inits it with the cloudstorage.* settings, prefix removed.
	 */
	public void load(HashMap<String, String> paramMap)
	{
		adaptiveGroupName = PushPublishUtils.removeMapString(paramMap, "adaptiveGroup");
		relativePlaylists = Boolean.parseBoolean(PushPublishUtils.removeMapString(paramMap, "relativePlaylists"));
		logDebugManifest = Boolean.parseBoolean(PushPublishUtils.removeMapString(paramMap, "logDebugManifest"));
		String controllerClass = PushPublishUtils.removeMapString(paramMap, "cloudStorageController");
		WMSProperties props = new WMSProperties();
		for (Map.Entry<String, String> setting : paramMap.entrySet())
		{
			if (setting.getKey().startsWith(CLOUD_STORAGE_PREFIX))
				props.setProperty(setting.getKey().substring(CLOUD_STORAGE_PREFIX.length()), setting.getValue());
		}
		try
		{
			cloudStorageController = (PushPublishCloudStorageControllerBase)Class.forName(controllerClass).getDeclaredConstructor().newInstance();
			cloudStorageController.init(props, logDebugManifest);
		}
		catch (Exception e)
		{
			logger.error("load: cannot create the cloud storage controller " + controllerClass, e);
		}
	}

	// an uploaded segment of this rendition, then its playlist
	public abstract void addSegment(byte[] data, float duration) throws Exception;

	// the group's master playlist, where the protocol has one
	public void sendGroupMaster(List<PushPublishHTTPCloudStorageHandler> renditions) throws Exception
	{
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getDstStreamName()
	{
		return dstStreamName;
	}

	protected String getDestinationStreamName()
	{
		return dstStreamName;
	}

	public String getAdaptiveGroupName()
	{
		return adaptiveGroupName;
	}

	public boolean isInAdaptiveGroup()
	{
		return adaptiveGroupName != null;
	}

	public boolean isRelativePlaylists()
	{
		return relativePlaylists;
	}

	public boolean isLogDebugManifest()
	{
		return logDebugManifest;
	}

	public String getRandomSessionStr()
	{
		return UUID.randomUUID().toString().substring(0, 8);
	}

	public void connect()
	{
		sessionStr = getRandomSessionStr();
		logger.info("connect: " + dstStreamName + " session " + sessionStr);
	}

	public void disconnect(boolean force)
	{
		logger.info("disconnect: " + dstStreamName);
	}
}
