// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.wms.manifest.model.m3u8.tag;

/**
 * One line of an m3u8 file (two for a STREAM-INF and its URI). A tag with no typed model is kept as
 * the line it was read from and written back unchanged.
 */
public class TagModel implements Cloneable
{
	protected String line = null;

	public TagModel()
	{
	}

	public TagModel(String line)
	{
		this.line = line;
	}

	// the tag as it is written in the file
	public String toString()
	{
		return line;
	}

	public boolean equals(Object other)
	{
		return other != null && other.getClass() == getClass() && toString().equals(other.toString());
	}

	public int hashCode()
	{
		return toString().hashCode();
	}

	public TagModel clone()
	{
		try
		{
			return (TagModel)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
