// Stand-in for the streaming engine's class of this name, written from the module's calls: not the real engine.
package com.lanteza.util;

/**
 * A segment's media data.
 */
public class PacketFragmentList
{
	private byte[] data;

	public PacketFragmentList(byte[] data)
	{
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	// the byte count of the segment
	public int size()
	{
		return data.length;
	}
}
