// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.transport.media;

public interface IMediaTransportResponse
{
	public void setUUID(String uuid);
	public void setSuccess(boolean success);
	public boolean getSuccess();
	public void setbasicMessage(String message);
	public String getBasicMessage();
	public void addSuccessData(String name, byte[] data);
	public byte[] getSuccessData(String name);
}
