// Stand-in for the streaming engine's Google Cloud transport provider, not the real one: PUT and
// DELETE go to the folder storage of MediaTransportProvider; like the engine's, it answers no GET.
package com.lanteza.wms.transport.media;

public class MediaTransportProviderGoogleCloud extends MediaTransportProvider
{
	public MediaTransportProviderGoogleCloud()
	{
		setTransportProviderName("GoogleCloud");
	}

	public IMediaTransportResponse transportObjectJSON(IMediaTransportObject thisObject)
	{
		if (!"GET".equals(thisObject.getDataObject().getCommand()))
			return super.transportObjectJSON(thisObject);
		IMediaTransportResponse response = new MediaTransportResponse();
		response.setUUID(thisObject.getDataObject().getUUID());
		response.setSuccess(false);
		response.setbasicMessage("GET is not supported");
		return response;
	}
}
