// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.pushpublish.cloudstorage;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.media.IMediaTransportProvider;
import com.lanteza.wms.transport.media.IMediaTransportResponse;
import com.lanteza.wms.transport.media.MediaTransport;
import com.lanteza.wms.transport.media.MediaTransportDataObject;
import com.lanteza.wms.transport.media.MediaTransportProviderConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine's cloud storage controller: sends and deletes objects in one bucket through the
 * cloud's transport provider. Its settings (bucketName, bucketRootPath, region, storageDir and the
 * cloud's own) are the cloudstorage.* settings of the push-publish profile.
 */
public abstract class PushPublishCloudStorageControllerBase
{
	protected WMSLogger logger = WMSLoggerFactory.getLogger(getClass());
	protected WMSProperties props = null;
	protected String bucketRootPath = null;
	protected String region = null;
	protected Map<String, String> transportObjHeaders = new HashMap<String, String>();
	protected Object apiLock = new Object();
	protected IMediaTransportResponse responseObject = null;
	protected MediaTransportProviderConfiguration mediaTransportProviderConfig = null;
	protected MediaTransport mediaTransport = null;
	protected IMediaTransportProvider mediaTransportProvider = null;

	protected abstract IMediaTransportProvider createTransportProvider();

	public boolean init(WMSProperties props, boolean debugLog)
	{
		this.props = props;
		bucketRootPath = props.getPropertyStr("bucketRootPath");
		region = props.getPropertyStr("region");
		mediaTransportProviderConfig = new MediaTransportProviderConfiguration(props);
		mediaTransport = new MediaTransport();
		mediaTransportProvider = createTransportProvider();
		mediaTransportProvider.setTransportProviderConfiguration(mediaTransportProviderConfig);
		mediaTransportProvider.setDebug(debugLog);
		mediaTransportProvider.init();
		mediaTransportProvider.setTransportProcessType(1);
		mediaTransportProvider.addProviderListener(new MediaTransportProviderListener(this));
		mediaTransport.addTransportProvider(mediaTransportProvider);
		return mediaTransportProvider.isReady();
	}

	public String getBucketPlaybackURL()
	{
		return "https://" + props.getPropertyStr("bucketName") + "/";
	}

	// the object's name under bucketRootPath
	protected String getFileFullPath(String filename)
	{
		return bucketRootPath == null ? filename : bucketRootPath + "/" + filename;
	}

	public PushPublishCloudStorageControllerResponse sendFile(String filename, byte[] data, String contentType)
	{
		Map<String, String> headers = new HashMap<String, String>(transportObjHeaders);
		headers.put("Content-Type", contentType);
		return transport("PUT", getFileFullPath(filename), data, headers, new HashMap<String, String>());
	}

	public PushPublishCloudStorageControllerResponse deleteFile(String filename)
	{
		return deleteFile(filename, new HashMap<String, String>(transportObjHeaders), new HashMap<String, String>());
	}

	protected PushPublishCloudStorageControllerResponse deleteFile(String filename, Map<String, String> headers, Map<String, String> options)
	{
		return transport("DELETE", getFileFullPath(filename), null, headers, options);
	}

	private PushPublishCloudStorageControllerResponse transport(String command, String path, byte[] data, Map<String, String> headers, Map<String, String> options)
	{
		PushPublishCloudStorageControllerResponse resp = new PushPublishCloudStorageControllerResponse();
		MediaTransportDataObject transportDataObject = new MediaTransportDataObject();
		for (Map.Entry<String, String> header : headers.entrySet())
			transportDataObject.setHeader(header.getKey(), header.getValue());
		for (Map.Entry<String, String> option : options.entrySet())
			transportDataObject.setOption(option.getKey(), option.getValue());
		if (region != null)
			transportDataObject.setOption("region", region);
		transportDataObject.setPath(path);
		transportDataObject.setCommand(command);
		transportDataObject.setData(data);
		synchronized (apiLock)
		{
			responseObject = null;
			mediaTransport.addTransportDataObject(transportDataObject);
			if (responseObject != null)
			{
				resp.success = responseObject.getSuccess();
				resp.message = responseObject.getBasicMessage();
			}
		}
		resp.status = resp.success ? 200 : 500;
		if (!resp.success)
			logWarn(command, path + ": " + resp.message);
		return resp;
	}

	public void logInfo(String method, String message)
	{
		logger.info(getClass().getSimpleName() + "." + method + ": " + message);
	}

	public void logDebug(String method, String message)
	{
		logger.debug(getClass().getSimpleName() + "." + method + ": " + message);
	}

	public void logWarn(String method, String message)
	{
		logger.warn(getClass().getSimpleName() + "." + method + ": " + message);
	}

	public void logError(String method, String message)
	{
		logger.error(getClass().getSimpleName() + "." + method + ": " + message);
	}

	public void logError(String method, String message, Throwable t)
	{
		logger.error(getClass().getSimpleName() + "." + method + ": " + message, t);
	}
}
