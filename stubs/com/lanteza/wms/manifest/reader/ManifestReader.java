// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.reader;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ManifestReader
{
	protected boolean debugLog = false;
	protected boolean useSystemOut = false;
	private WMSLogger logger = WMSLoggerFactory.getLogger(getClass());

	public boolean getDebugLog()
	{
		return debugLog;
	}

	public boolean usingSystemOut()
	{
		return useSystemOut;
	}

	public void logDebug(String method, String message)
	{
		if (debugLog)
			logger.debug(method + ": " + message);
	}

	public void logWarn(String method, String message)
	{
		logger.warn(method + ": " + message);
	}

	public void logError(String method, String message, Throwable t)
	{
		logger.error(method + ": " + message, t);
	}
}
