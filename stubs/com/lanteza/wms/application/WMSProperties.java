// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.application;

import java.util.concurrent.ConcurrentHashMap;

public class WMSProperties extends ConcurrentHashMap<String, Object>
{
	public String getPropertyStr(String key)
	{
		return getPropertyStr(key, null);
	}

	public String getPropertyStr(String key, String defaultValue)
	{
		Object value = get(key);
		return value == null ? defaultValue : value.toString();
	}

	public boolean getPropertyBoolean(String key, boolean defaultValue)
	{
		String value = getPropertyStr(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public int getPropertyInt(String key, int defaultValue)
	{
		String value = getPropertyStr(key);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public void setProperty(String key, String value)
	{
		put(key, value);
	}

	public void setProperty(String key, int value)
	{
		put(key, value);
	}
}
