// Stand-in for the streaming engine's S3 transport provider and its storage server, not the real
// ones: it keeps the objects in a folder of this machine (MediaTransportProvider).
package com.lanteza.wms.transport.media;

public class MediaTransportProviderS3 extends MediaTransportProvider
{
	public MediaTransportProviderS3()
	{
		setTransportProviderName("S3");
	}
}
