// Stand-in for the streaming engine's start, not the real engine: it does the engine's part of a
// push-publish session and no more.
package com.lanteza.wms.stubs;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.pushpublish.protocol.PushPublishHTTPCloudStorageHandler;
import com.lanteza.wms.vhost.IVHost;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Start SETTINGS FILE[:DURATION]... [-- FILE[:DURATION]...]
 *
 * Reads the settings (handler, renditions, streamStorageDir, and the push-publish profile's
 * settings), creates a handler for each rendition by class name and connects it, pushes each
 * segment file to every rendition at a live pace (its duration, at least MIN_PACE ms), sending the group master after each, and
 * disconnects. "--" ends the stream's session and starts a new one on the same vhost.
 */
public class Start
{
	public static final long MIN_PACE = 100;

	public static void main(String[] args) throws Exception
	{
		Properties settings = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(args[0])))
		{
			settings.load(reader);
		}
		IApplicationInstance appInstance = newApplicationInstance(settings.getProperty("streamStorageDir"));
		List<PushPublishHTTPCloudStorageHandler> handlers = connect(settings, appInstance);
		for (int i = 1; i < args.length; i++)
		{
			if ("--".equals(args[i]))
			{
				disconnect(handlers);
				handlers = connect(settings, appInstance);
				continue;
			}
			int colon = args[i].lastIndexOf(':');
			byte[] data = Files.readAllBytes(Paths.get(colon < 0 ? args[i] : args[i].substring(0, colon)));
			float duration = colon < 0 ? 2.0F : Float.parseFloat(args[i].substring(colon + 1));
			for (PushPublishHTTPCloudStorageHandler handler : handlers)
				handler.addSegment(data, duration);
			for (PushPublishHTTPCloudStorageHandler handler : handlers)
				handler.sendGroupMaster(handlers);
			// live pace: the segment's duration, and at least MIN_PACE
			Thread.sleep(Math.max((long)(duration * 1000), MIN_PACE));
		}
		disconnect(handlers);
	}

	public static IApplicationInstance newApplicationInstance(String streamStorageDir) throws Exception
	{
		Files.createDirectories(Paths.get(streamStorageDir));
		WMSProperties vhostProperties = new WMSProperties();
		IVHost vhost = () -> vhostProperties;
		return new IApplicationInstance()
		{
			public IVHost getVHost()
			{
				return vhost;
			}

			public String getStreamStorageDir()
			{
				return streamStorageDir;
			}
		};
	}

	public static List<PushPublishHTTPCloudStorageHandler> connect(Properties settings, IApplicationInstance appInstance) throws Exception
	{
		Map<String, String> paramMap = new HashMap<String, String>();
		for (String name : settings.stringPropertyNames())
			paramMap.put(name, settings.getProperty(name));
		List<PushPublishHTTPCloudStorageHandler> handlers = new ArrayList<PushPublishHTTPCloudStorageHandler>();
		for (String rendition : settings.getProperty("renditions").split(","))
		{
			PushPublishHTTPCloudStorageHandler handler = (PushPublishHTTPCloudStorageHandler)Class.forName(settings.getProperty("handler")).getDeclaredConstructor().newInstance();
			handler.init(appInstance, rendition.trim(), null, paramMap, paramMap, null, false);
			handler.connect();
			handlers.add(handler);
		}
		return handlers;
	}

	public static void disconnect(List<PushPublishHTTPCloudStorageHandler> handlers)
	{
		for (PushPublishHTTPCloudStorageHandler handler : handlers)
			handler.disconnect(false);
	}
}
