// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.transport.media;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaTransport
{
	private List<IMediaTransportProvider> providers = new CopyOnWriteArrayList<IMediaTransportProvider>();

	public void addTransportProvider(IMediaTransportProvider provider)
	{
		providers.add(provider);
	}

	public void removeTransportProvider(IMediaTransportProvider provider)
	{
		providers.remove(provider);
	}

	// hands the object to the providers at once: their listeners have the response when this returns
	public void addTransportDataObject(MediaTransportDataObject dataObject)
	{
		for (IMediaTransportProvider provider : providers)
			provider.transportObject(dataObject);
	}
}
