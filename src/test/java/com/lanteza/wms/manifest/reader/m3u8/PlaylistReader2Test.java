/*
 * Checks that PlaylistReader2 turns m3u8 text into a PlaylistModel whose toString() gives the same
 * text back, and that it returns null for a playlist it cannot read. Each case builds a fresh
 * reader through read(), which calls init() before parsePlaylist. The second argument to
 * parsePlaylist decides whether comment lines such as #CUR-TIME are kept.
 */
package com.lanteza.wms.manifest.reader.m3u8;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelStreamInf;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class PlaylistReader2Test
{
	/**
	 * A VOD media playlist that mixes typed tags, an EXTINF with a title, a discontinuity, a
	 * comment line (#CUR-TIME) and an unknown EXT tag, so the round trip covers both rebuilt tags
	 * and tags kept as their line.
	 */
	static final String MEDIA = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:7\n#EXT-X-PLAYLIST-TYPE:VOD\n"
		+ "#EXTINF:5.005,\na_7.ts\n#EXTINF:6.0,title\na_8.ts\n#EXT-X-DISCONTINUITY\n#CUR-TIME:2026-01-01T00:00:00.000Z\n#EXT-X-FOO:1\n"
		+ "#EXTINF:4,\nb_0.ts\n#EXT-X-ENDLIST\n";

	static PlaylistModel read(String text, boolean parseComments) throws Exception
	{
		PlaylistReader2 reader = new PlaylistReader2();
		reader.init();
		return reader.parsePlaylist(new BufferedReader(new StringReader(text)), parseComments);
	}

	@Test
	void readsAndWritesBackEveryLine() throws Exception
	{
		// The text must come back character for character, so "#EXTINF:4," stays "4" rather than
		// "4.0", and both the empty and the non-empty titles keep their commas.
		assertEquals(MEDIA, read(MEDIA, true).toString());
		// Without parseComments only the #CUR-TIME comment line is dropped; #EXT-X-FOO is still
		// written back.
		assertEquals(MEDIA.replace("#CUR-TIME:2026-01-01T00:00:00.000Z\n", ""), read(MEDIA, false).toString());

		PlaylistModel master = read("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/chunklist.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2000000\nhigh/chunklist.m3u8\n", false);
		// Each STREAM-INF and the URI line after it become one TagModelStreamInf, so the two
		// variants sit at tags 1 and 2, after #EXTM3U at index 0.
		assertEquals("low/chunklist.m3u8", ((TagModelStreamInf)master.tags.get(1)).getUri().toString());
		assertEquals("high/chunklist.m3u8", ((TagModelStreamInf)master.tags.get(2)).getUri().toString());
	}

	@Test
	void unreadablePlaylistsGiveNull() throws Exception
	{
		// A space in a segment URI, a non-numeric EXTINF duration and a missing #EXTM3U header
		// each make the whole read return null rather than a partial model.
		assertNull(read(MEDIA.replace("a_8.ts", "a 8.ts"), true));
		assertNull(read(MEDIA.replace("#EXTINF:4,", "#EXTINF:abc,"), true));
		assertNull(read(MEDIA.replace("#EXTM3U\n", ""), true));
	}
}
