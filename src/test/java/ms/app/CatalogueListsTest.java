/*
 * Drives the artist, album and track screens in Robolectric against a local catalogue server
 * reached through the HTTP proxy settings. Each test starts a screen and polls the main looper
 * with waitFor until the adapter's row count shows that the background fetch has been delivered.
 * It then inspects rows through getView. Paging, search, cover loading, opening a track list and
 * the retry-then-dialog path are each checked from the list's visible rows.
 */
package ms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The artist, album and track lists against the stand-in catalogue (jobs 2 to 8).
 */
public class CatalogueListsTest extends ShopTestBase
{
	/** 150 artists, each with an album of one track, to page through. */
	private Path bigCatalogue() throws Exception
	{
		// The first line gives the SMS number; each i then adds one artist, album and track line,
		// zero-padded so that i = 7 gives "Artist 007" and the names sort in number order.
		StringBuilder lines = new StringBuilder("sms|4460\n");
		for(int i = 1; i <= 150; ++i)
			lines.append(String.format("artist|%1$d|Artist %1$03d%nalbum|%1$d|Album %1$03d|Pop|%1$d%n"
					+ "track|%1$d|Track %1$03d|%1$d|60|100%n", i));
		return catalogueOf(lines.toString());
	}

	/** The text that the list's row shows in the given view. */
	private static String row(ListView list, int position, int view)
	{
		// getView builds a fresh row view, so this reads what the adapter would show even for rows
		// that are off screen.
		TextView text = (TextView) list.getAdapter().getView(position, null, list).findViewById(view);
		return text == null ? "" : text.getText().toString();
	}

	private static void search(Activity screen, String text)
	{
		((EditText) screen.findViewById(R.id.edit)).setText(text);
		screen.findViewById(R.id.searchBTN).performClick();
	}

	/** The track list that the screen opened, with its title, once it holds this many rows. */
	private ListView openedTracks(Activity from, String title, int rows) throws Exception
	{
		TracksList tracks = next(from, TracksList.class);
		assertEquals(title, ((TextView) tracks.findViewById(R.id.titleText)).getText().toString());
		ListView list = tracks.getListView();
		// The track list fills on its own thread, so its title is checked right away and its rows
		// only once they have arrived.
		waitFor(() -> list.getAdapter().getCount() == rows);
		return list;
	}

	private static int imageWidth(ListView list, int position)
	{
		ImageView image = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.image);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void artistsComeInPagesOf100UntilAShortPage() throws Exception
	{
		serve(bigCatalogue());
		ListView list = start(ArtistsList.class, new Intent()).getListView();
		waitFor(() -> list.getAdapter().getCount() == 101);
		assertEquals("Artist 001", row(list, 0, R.id.item_name));
		assertEquals("Loading…", row(list, 100, R.id.item_name));
		// Selecting the loading row asks for the next page; 150 artists leaves a short page of 50,
		// after which the count stays at 150 with no loading row.
		list.setSelection(100);
		waitFor(() -> list.getAdapter().getCount() == 150);
		assertEquals("Artist 150", row(list, 149, R.id.item_name));
	}

	@Test
	public void artistSearchShowsOnlyMatchesOrTheEmptyRow() throws Exception
	{
		ArtistsList artists = start(ArtistsList.class, new Intent());
		ListView list = artists.getListView();
		// The default catalogue holds four artists; waiting for them keeps the search below from
		// racing the first load.
		waitFor(() -> list.getAdapter().getCount() == 4);
		search(artists, "кин");
		// The lower-case "кин" still finds "Кино", because the search text is upper-cased before
		// it is compared.
		waitFor(() -> list.getAdapter().getCount() == 1 && row(list, 0, R.id.item_name).equals("Кино"));
		search(artists, "nobody");
		// A search with no match still leaves one row, the empty-list message, so the count is
		// checked to be exactly 1.
		waitFor(() -> row(list, 0, R.id.item_name).equals("The list is empty"));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void anArtistOpensItsTracks() throws Exception
	{
		ArtistsList artists = start(ArtistsList.class, new Intent());
		ListView list = artists.getListView();
		waitFor(() -> list.getAdapter().getCount() == 4);
		// Position 1 is the second artist; the null view is enough for the list's item-click
		// listener.
		list.performItemClick(null, 1, 1);
		ListView trackList = openedTracks(artists, "Кино", 2);
		assertEquals("Кукушка", row(trackList, 0, R.id.track_name));
		assertEquals("Группа крови", row(trackList, 1, R.id.track_name));
		assertEquals("Кино", row(trackList, 1, R.id.artist_name));
	}

	@Test
	public void albumsShowThePlaceholderThenTheirCovers() throws Exception
	{
		server.coversGoOn = new CountDownLatch(1);
		ListView list = start(AlbumsList.class, new Intent()).getListView();
		waitFor(() -> list.getAdapter().getCount() == 5);
		assertEquals("Cold Coast", row(list, 0, R.id.album_name));
		assertEquals("Northern Lights", row(list, 0, R.id.artist_name));
		// Width 64 is the placeholder's, checked while the covers are held; the served covers are
		// 100 wide.
		assertEquals(64, imageWidth(list, 4));
		server.coversGoOn.countDown();
		// All five rows must switch, showing that each row picks up its own cover and not only the
		// visible ones.
		waitFor(() -> {
			for(int i = 0; i < 5; ++i)
				if(imageWidth(list, i) != 100)
					return false;
			return true;
		});
	}

	@Test
	public void albumSearchOpensTheAlbumsTracks() throws Exception
	{
		AlbumsList albums = start(AlbumsList.class, new Intent());
		ListView list = albums.getListView();
		waitFor(() -> list.getAdapter().getCount() == 5);
		search(albums, "крови");
		waitFor(() -> list.getAdapter().getCount() == 1 && row(list, 0, R.id.album_name).equals("Группа крови"));
		list.performItemClick(null, 0, 0);
		ListView trackList = openedTracks(albums, "Группа крови", 2);
		assertEquals("Кукушка", row(trackList, 0, R.id.track_name));
	}

	@Test
	public void tracksArePagedAndSearchedByName() throws Exception
	{
		serve(bigCatalogue());
		TracksList tracks = start(TracksList.class, new Intent());
		ListView list = tracks.getListView();
		waitFor(() -> list.getAdapter().getCount() == 101);
		assertEquals("Track 001", row(list, 0, R.id.track_name));
		assertEquals("Artist 001", row(list, 0, R.id.artist_name));
		// Same paging as artists: the 101st row loads the remaining 50 tracks.
		list.setSelection(100);
		waitFor(() -> list.getAdapter().getCount() == 150);
		search(tracks, "track 07");
		// "track 07" is compared upper-cased, and only Track 070 to Track 079 match it: 10 rows,
		// the last of them Track 079.
		waitFor(() -> list.getAdapter().getCount() == 10 && row(list, 9, R.id.track_name).equals("Track 079"));
	}

	@Test
	public void withTheServerDownTheRetriesEndInTheNetworkDialog() throws Exception
	{
		// With nothing listening, every fetch fails and calls onRetry until the screen shows the
		// network dialog.
		server.stop();
		ArtistsList artists = start(ArtistsList.class, new Intent());
		alert("The network is unavailable.").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The click's finish() is processed by running the main looper before isFinishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(artists.isFinishing());
	}

	@Test
	public void aTrackListOpenedAgainAfterTheNetworkDialogRetriesAsOften() throws Exception
	{
		// A server that takes each connection and drops it, counting them.
		AtomicInteger connections = new AtomicInteger();
		// Port 0 lets the system choose a free port; accepting a socket and closing it at once
		// makes every HTTP request fail after connecting.
		ServerSocket dropping = new ServerSocket(0);
		new Thread(() -> {
			try
			{
				while(true)
					try(Socket socket = dropping.accept())
					{
						connections.incrementAndGet();
					}
			}
			catch(IOException ex)
			{
			}
		}).start();
		System.setProperty("http.proxyPort", String.valueOf(dropping.getLocalPort()));
		ActivityController<TracksList> first = Robolectric.buildActivity(TracksList.class, new Intent()).setup();
		alert("The network is unavailable.").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The first screen is destroyed by hand, because it was built outside start() and closeAll
		// does not know it.
		first.destroy();
		int firstTime = connections.get();
		start(TracksList.class, new Intent());
		alert("The network is unavailable.");
		// The second screen's connections (total minus firstTime) must equal the first screen's,
		// so the retry count starts again for each new screen.
		assertEquals(firstTime, connections.get() - firstTime);
		// Closing the socket makes accept throw, which ends the counting thread.
		dropping.close();
	}
}
