// Stand-in for the streaming engine's OracleCloud transport provider and its storage server, not the real
// ones: it keeps the objects in a folder of this machine (MediaTransportProvider).
package com.lanteza.wms.transport.media;

public class MediaTransportProviderOracleCloud extends MediaTransportProvider
{
	public MediaTransportProviderOracleCloud()
	{
		setTransportProviderName("OracleCloud");
	}
}
