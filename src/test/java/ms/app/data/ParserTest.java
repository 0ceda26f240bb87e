/*
 * Builds byte messages by hand, hands them to Parser through the parse helper and checks the
 * records it returns: a 4-byte little-endian length counting the 5 header bytes, then a type byte,
 * then records whose strings are a length byte followed by the text.
 */
package ms.app.data;

import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.Test;

/**
 * The message rules that every catalogue list rests on.
 */
public class ParserTest
{
	private static Vector<MediaData> parse(int... message)
	{
		byte[] bytes = new byte[message.length];
		for(int i = 0; i < message.length; ++i)
			bytes[i] = (byte) message[i];
		return new Parser().parse(new BufferedInputStream(new ByteArrayInputStream(bytes)));
	}

	@Test
	public void theDeclaredLengthEndsTheMessageAndUnreadableRecordsAreDropped()
	{
		// artists "A" (id 1) and "B" (id 2): 5 header bytes and 6 bytes a record
		assertEquals(2, parse(17, 0, 0, 0, 1, 1, 'A', 1, 0, 0, 0, 1, 'B', 2, 0, 0, 0).size());
		// Length 11 covers only the header and record A, so record B is left unread even though
		// its bytes follow.
		Vector<MediaData> first = parse(11, 0, 0, 0, 1, 1, 'A', 1, 0, 0, 0, 1, 'B', 2, 0, 0, 0);
		assertEquals(1, first.size());
		assertEquals("A", first.get(0).artist);
		assertEquals(1, first.get(0).id);
		// the second record is cut short
		assertEquals(1, parse(17, 0, 0, 0, 1, 1, 'A', 1, 0, 0, 0, 1, 'B', 2, 0).size());
		// a type that no parser knows
		assertEquals(0, parse(11, 0, 0, 0, 9, 1, 'A', 1, 0, 0, 0).size());
	}

	@Test
	public void aTrackIsReadWholeEvenWithAnEmptyGenre()
	{
		// Duration 245, size 0x0F4240 = 1000000, id 101, price 0x0BAE = 2990, genre "Rock", artist
		// id 2 and album id 21; the total length, 38, goes in track[0].
		int[] track = { 0, 0, 0, 0, 4, 1, 'T', 1, 'A', 1, 'L', 245, 0, 0x40, 0x42, 0x0F, 0, 101, 0, 0, 0,
				0xAE, 0x0B, 0, 0, 4, 'R', 'o', 'c', 'k', 2, 0, 0, 0, 21, 0, 0, 0 };
		track[0] = track.length;
		MediaData parsed = parse(track).get(0);
		assertEquals("T", parsed.name);
		assertEquals(245, parsed.track_duration);
		assertEquals(1000000, parsed.track_size);
		assertEquals(2990, parsed.price);
		assertEquals(21, parsed.album_id);
		// the same track with an empty genre, then the track with its genre
		int[] two = new int[track.length + 29];
		System.arraycopy(track, 0, two, 0, 25);
		System.arraycopy(track, 30, two, 26, 8);
		System.arraycopy(track, 5, two, 34, 33);
		two[0] = two.length;
		Vector<MediaData> both = parse(two);
		assertEquals(2, both.size());
		assertEquals("", both.get(0).genre);
		assertEquals(21, both.get(0).album_id);
		assertEquals("Rock", both.get(1).genre);
		assertEquals(21, both.get(1).album_id);
	}
}
