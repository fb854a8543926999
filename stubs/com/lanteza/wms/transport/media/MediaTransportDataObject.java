// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.transport.media;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One request to the storage: a command (GET, PUT or DELETE), the object's path, its data, headers
 * and options.
 */
public class MediaTransportDataObject implements IMediaTransportObject
{
	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> options = new HashMap<String, String>();
	private String path = null;
	private String command = null;
	private byte[] data = null;
	private String uuid = UUID.randomUUID().toString();

	public MediaTransportDataObject getDataObject()
	{
		return this;
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public void setOption(String name, String value)
	{
		options.put(name, value);
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		this.command = command;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public String getUUID()
	{
		return uuid;
	}
}
