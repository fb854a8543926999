// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.logging;

/**
 * Writes each line to the console as "LEVEL name: message".
 */
public class WMSLogger
{
	private String name;

	public WMSLogger(String name)
	{
		this.name = name;
	}

	private void log(String level, String message)
	{
		System.out.println(level + " " + name + ": " + message);
	}

	public void debug(String message)
	{
		log("DEBUG", message);
	}

	public void info(String message)
	{
		log("INFO", message);
	}

	public void warn(String message)
	{
		log("WARN", message);
	}

	public void error(String message)
	{
		log("ERROR", message);
	}

	public void error(String message, Throwable t)
	{
		log("ERROR", message + ": " + t);
	}
}
