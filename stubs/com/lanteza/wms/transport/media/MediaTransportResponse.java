// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.transport.media;

import java.util.HashMap;
import java.util.Map;

public class MediaTransportResponse implements IMediaTransportResponse
{
	private String uuid = null;
	private boolean success = false;
	private String basicMessage = null;
	private Map<String, byte[]> successData = new HashMap<String, byte[]>();

	public void setUUID(String uuid)
	{
		this.uuid = uuid;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public boolean getSuccess()
	{
		return success;
	}

	public void setbasicMessage(String message)
	{
		this.basicMessage = message;
	}

	public String getBasicMessage()
	{
		return basicMessage;
	}

	public void addSuccessData(String name, byte[] data)
	{
		successData.put(name, data);
	}

	public byte[] getSuccessData(String name)
	{
		return successData.get(name);
	}
}
