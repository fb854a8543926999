// Stand-in for the streaming engine's transport provider and for the storage server behind it, not
// the real ones: each object is the file <storageDir>/<bucketName>/<object name> on this machine.
package com.lanteza.wms.transport.media;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.cloudstorage.MediaTransportProviderListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaTransportProvider implements IMediaTransportProvider
{
	private String transportProviderName = null;
	private MediaTransportProviderConfiguration config = null;
	private boolean debug = false;
	private boolean ready = false;
	private int transportProcessType = 0;
	private List<MediaTransportProviderListener> listeners = new CopyOnWriteArrayList<MediaTransportProviderListener>();

	public void setTransportProviderName(String transportProviderName)
	{
		this.transportProviderName = transportProviderName;
	}

	public MediaTransportProviderConfiguration getTransportProviderConfiguration()
	{
		return config;
	}

	public void setTransportProviderConfiguration(MediaTransportProviderConfiguration config)
	{
		this.config = config;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void setTransportProcessType(int transportProcessType)
	{
		this.transportProcessType = transportProcessType;
	}

	public void addProviderListener(MediaTransportProviderListener listener)
	{
		listeners.add(listener);
	}

	public boolean isReady()
	{
		return ready;
	}

	public void setIsReady(boolean ready)
	{
		this.ready = ready;
	}

	public void init()
	{
		initJSON();
	}

	public void initJSON()
	{
		setIsReady(config.getAttributeString("bucketName") != null && config.getAttributeString("storageDir") != null);
	}

	public void transportObject(IMediaTransportObject thisObject)
	{
		IMediaTransportResponse response = transportObjectJSON(thisObject);
		for (MediaTransportProviderListener listener : listeners)
			listener.onTransportObjectStatus(response);
	}

	// PUT, GET and DELETE on the object's file; GET of a missing object answers NOTFOUND
	public IMediaTransportResponse transportObjectJSON(IMediaTransportObject thisObject)
	{
		MediaTransportDataObject dataObject = thisObject.getDataObject();
		IMediaTransportResponse response = new MediaTransportResponse();
		response.setUUID(dataObject.getUUID());
		response.setSuccess(false);
		if (!isReady())
		{
			response.setbasicMessage(transportProviderName + " has not been initialized.");
			return response;
		}
		Path file = Paths.get(config.getAttributeString("storageDir"), config.getAttributeString("bucketName"), dataObject.getPath());
		try
		{
			String command = dataObject.getCommand();
			if ("PUT".equals(command))
			{
				Files.createDirectories(file.getParent());
				Files.write(file, dataObject.getData());
			}
			else if ("DELETE".equals(command))
				Files.deleteIfExists(file);
			else if ("GET".equals(command) && Files.isRegularFile(file))
				response.addSuccessData("responseData", Files.readAllBytes(file));
			else
			{
				response.setbasicMessage("GET".equals(command) ? "NOTFOUND" : "unknown command " + command);
				return response;
			}
			response.setbasicMessage("SUCCESS");
			response.setSuccess(true);
		}
		catch (Exception e)
		{
			response.setbasicMessage(e.toString());
		}
		if (debug)
			WMSLoggerFactory.getLogger(getClass()).debug(transportProviderName + ":" + dataObject.getCommand() + " " + file + ": " + response.getBasicMessage());
		return response;
	}
}
