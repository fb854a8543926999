/*
 * Runs the HLS cloud-storage handler end to end through Start, with the S3 controller writing to a
 * local folder, and then inspects the uploaded objects. Start.main takes a settings file followed
 * by segment files written as FILE:DURATION, and "--" separates two publishing sessions. The tests
 * cover old segments dropping out of the live window and the group master being sent only when it
 * changes. They also cover the VOD chunklist carrying on across a reconnect and being trimmed to
 * its chunk count, and the session number leading each segment name.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import static com.lanteza.wms.stubs.StartFixture.HLS;
import static com.lanteza.wms.stubs.StartFixture.S3;
import static com.lanteza.wms.stubs.StartFixture.object;
import static com.lanteza.wms.stubs.StartFixture.segment;
import static com.lanteza.wms.stubs.StartFixture.settings;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.pushpublish.protocol.PushPublishHTTPCloudStorageHandler;
import com.lanteza.wms.stubs.Start;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PushPublishHTTPCupertinoCloudStorageHandler2Test
{
	@TempDir
	Path dir;

	String read(String name) throws Exception
	{
		return Files.readString(object(dir, name));
	}

	/**
	 * Lists only the .ts names in a folder, sorted, so they can be compared with a chunklist's URI
	 * lines; playlists and key files in the same folder are skipped.
	 */
	List<String> segments(String folder) throws Exception
	{
		try (Stream<Path> files = Files.list(object(dir, folder)))
		{
			return files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".ts")).sorted().collect(Collectors.toList());
		}
	}

	/**
	 * Every line that does not start with '#' counts as a URI, so a segment line and a variant
	 * line both count.
	 */
	static List<String> uris(String playlist)
	{
		return playlist.lines().filter(line -> !line.startsWith("#")).collect(Collectors.toList());
	}

	@Test
	void liveSegmentsChunklistsAndGroupMaster() throws Exception
	{
		String settings = settings(dir, HLS, S3, true, "cloudstorage.uptimeId=u1");
		Start.main(new String[] {settings, segment(dir, "s0", 500, "0.1"), segment(dir, "s1", 500, "0.1"), segment(dir, "s2", 500, "0.1"), segment(dir, "s3", 500, "0.1")});
		for (String rendition : new String[] {"360p", "720p"})
		{
			// the first segment left the live window and was deleted
			List<String> segments = segments("g/hls/u1/" + rendition);
			// Four segments were sent and three remain, so the oldest one left must be segment 1,
			// whose name ends in _1.ts.
			assertEquals(3, segments.size());
			assertTrue(segments.get(0).endsWith("_1.ts"));
			// The live chunklist must name exactly the stored segments, in the same sorted order.
			assertEquals(segments, uris(read("g/hls/u1/" + rendition + "/chunklist.m3u8")));
		}
		// The group master sits under live/ but points at the chunklists under uptimeId u1 through
		// relative paths, because relativePlaylists is true here.
		assertEquals(List.of("../u1/360p/chunklist.m3u8", "../u1/720p/chunklist.m3u8"), uris(read("g/hls/live/playlist.m3u8")));
	}

	@Test
	void groupMasterSentWhenChangedAndNotWhileDisconnecting() throws Exception
	{
		Properties settings = new Properties();
		settings.load(new FileReader(settings(dir, HLS, S3, true, "cloudstorage.uptimeId=u1", "cloudstorage.enableVOD=true", "cloudstorage.aes128Key=0a1b2c", "cloudstorage.aes128KeyFileName=k.key")));
		// Start.connect gives one handler per rendition without feeding any segments, so this test
		// drives addSegment and sendGroupMaster itself.
		List<PushPublishHTTPCloudStorageHandler> handlers = Start.connect(settings, Start.newApplicationInstance(dir.resolve("content").toString()));
		Path master = object(dir, "g/hls/live/playlist.m3u8");
		for (PushPublishHTTPCloudStorageHandler handler : handlers)
			handler.addSegment(new byte[100], 1);
		// The first send of the group master also uploads the AES-128 key, which the test expects
		// as the three bytes of 0a1b2c, stored under u1/k.key.
		handlers.get(0).sendGroupMaster(handlers);
		assertArrayEquals(new byte[] {0x0a, 0x1b, 0x2c}, Files.readAllBytes(object(dir, "g/hls/u1/k.key")));
		assertTrue(Files.exists(master));

		// The master is deleted so the next check can tell whether it was sent again; since
		// nothing changed, no new master may appear.
		Files.delete(master);
		handlers.get(0).sendGroupMaster(handlers);
		assertFalse(Files.exists(master));

		// A 1000-byte, 1-second segment on the second rendition changes the master, and its
		// BANDWIDTH becomes 1000 × 8 = 8000.
		handlers.get(1).addSegment(new byte[1000], 1);
		handlers.get(0).sendGroupMaster(handlers);
		assertTrue(read("g/hls/live/playlist.m3u8").contains("BANDWIDTH=8000\n"));

		Files.delete(master);
		// The bandwidth changes again, but the rendition disconnects before the send, so no master
		// may be written.
		handlers.get(1).addSegment(new byte[2000], 1);
		handlers.get(1).disconnect(false);
		handlers.get(0).sendGroupMaster(handlers);
		assertFalse(Files.exists(master));
		Start.disconnect(handlers);
	}

	@Test
	void vodChunklistResumesAfterReconnect() throws Exception
	{
		// vodPlaylistChunkCount=5 caps chunklist_vod.m3u8 at its last five segments.
		String settings = settings(dir, HLS, S3, true, "cloudstorage.uptimeId=u1", "cloudstorage.enableVOD=true", "cloudstorage.vodPlaylistChunkCount=5");
		// s2 has duration -1, which the VOD list must show as #EXTINF:0.0. Each segment has its
		// own size, so its #SEGMENT-SIZE line identifies it.
		Start.main(new String[] {settings, segment(dir, "s0", 1000, "0.1"), segment(dir, "s1", 1001, "0.1"), segment(dir, "s2", 1002, "-1"),
			segment(dir, "s3", 1003, "0.1"), segment(dir, "s4", 1004, "0.1"), "--", segment(dir, "t0", 2000, "0.1")});
		for (String rendition : new String[] {"360p", "720p"})
		{
			String vod = read("g/hls/u1/" + rendition + "/chunklist_vod.m3u8");
			List<String> uris = uris(vod);
			// s1 to s4, then t0 of the second session; s0 is trimmed by the count of 5
			assertEquals(5, uris.size());
			assertTrue(uris.get(0).endsWith("_1.ts") && uris.get(4).endsWith("_0.ts"), vod);
			assertTrue(vod.startsWith("#EXTM3U\n#EXT-X-PLAYLIST-TYPE:VOD\n") && vod.endsWith("\n#EXT-X-ENDLIST\n"), vod);
			assertTrue(vod.contains("#EXTINF:0.0,\n#SEGMENT-SIZE:1002\n" + uris.get(1) + "\n"), vod);
			// The discontinuity and a #CUR-TIME comment must follow the last segment of the first
			// session, ahead of t0.
			assertTrue(vod.contains("#SEGMENT-SIZE:1004\n" + uris.get(3) + "\n#EXT-X-DISCONTINUITY\n#CUR-TIME:"), vod);
			assertTrue(vod.contains("#SEGMENT-SIZE:2000\n" + uris.get(4) + "\n"), vod);

			// segments that left the live window stay; the one trimmed from the VOD list is deleted
			for (int wait = 0; wait < 50 && segments("g/hls/u1/" + rendition).size() > 5; wait++)
				Thread.sleep(100);
			// Segments out of the live window stay while the VOD list names them, and only s0 is
			// deleted. That deletion may come after Start.main returns, so the loop above waits up
			// to 50 × 100 ms for it.
			assertEquals(uris.stream().sorted().collect(Collectors.toList()), segments("g/hls/u1/" + rendition));
		}
		// With VOD on, the master under u1 points at the VOD chunklists, while the live master
		// keeps pointing at the live ones.
		assertEquals(List.of("../u1/360p/chunklist_vod.m3u8", "../u1/720p/chunklist_vod.m3u8"), uris(read("g/hls/u1/playlist.m3u8")));
		assertEquals(List.of("../u1/360p/chunklist.m3u8", "../u1/720p/chunklist.m3u8"), uris(read("g/hls/live/playlist.m3u8")));
	}

	@Test
	void sessionPrefixCountsSessions() throws Exception
	{
		String settings = settings(dir, HLS, S3, true, "cloudstorage.uptimeId=u1");
		Start.main(new String[] {settings, segment(dir, "s0", 500, "0.1"), "--", segment(dir, "t0", 500, "0.1")});
		List<String> segments = segments("g/hls/u1/360p");
		assertEquals(2, segments.size());
		// Segment names start with a four-digit session count: 0001 for the first session and 0002
		// after the "--" reconnect.
		assertTrue(segments.get(0).startsWith("0001") && segments.get(1).startsWith("0002"), segments.toString());
	}
}
