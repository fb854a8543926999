// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.logging;

import com.lanteza.wms.application.IApplicationInstance;

public class WMSLoggerFactory
{
	public static WMSLogger getLogger(Class<?> cls)
	{
		return new WMSLogger(cls.getSimpleName());
	}

	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
		return new WMSLogger("application");
	}
}
