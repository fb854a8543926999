// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.util;

import java.util.Map;

public class PushPublishUtils
{
	public static String removeMapString(Map<String, String> map, String key)
	{
		return map.remove(key);
	}
}
