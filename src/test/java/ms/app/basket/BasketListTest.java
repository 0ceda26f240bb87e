/*
 * Tests the basket against orders written straight through OrderInfo.add, the same call TrackInfo
 * makes after a sent SMS. Each order's download goes through the local server, whose switches
 * (sendLength, disposition, breakNextDownloadAfter, goOn) shape the reply. The saved file is
 * compared byte for byte with a fresh fetch of the same URL, and resume state is read from the
 * PROGRESS preference. Removal is checked both on screen and across a reopened basket.
 */
package ms.app.basket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ms.app.R;
import ms.app.ShopTestBase;

/**
 * The basket: its orders, their download with resume, and their removal (jobs 12 to 14).
 */
public class BasketListTest extends ShopTestBase
{
	/**
	 * All orders share this URL, and its id query matches the 201 and the hex string given to
	 * OrderInfo.add.
	 */
	private static final String CUCKOO = "http://downloads.example/sfc-fisher/index.html?id=201_0123456789abcdef";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The expected file joins the transliterated artist and track of Кино's Кукушка with two
	 * underscores under Music.
	 */
	private final File saved = new File(Environment.getExternalStorageDirectory(), "Music/kino__kukushka.mp3");

	/** Removals still waiting in this static map from an earlier test would erase this test's orders. */
	@Before
	public void forgetEarlierRemovals()
	{
		// OrderInfo's removed map is static and outlives a test, so it is emptied before each one.
		OrderInfo.getRemoved().clear();
	}

	/** Stores an order as TrackInfo does once its SMS is reported sent. */
	private void order(String track, String artist, String url)
	{
		// 3192000 is the size recorded with every order here.
		OrderInfo.add(track, artist, url, "201", "0123456789abcdef", 3192000, context);
	}

	private static String[] rows(BasketList basket)
	{
		ListView list = basket.getListView();
		String[] rows = new String[list.getAdapter().getCount()];
		for(int i = 0; i < rows.length; ++i)
			rows[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.track_name)).getText().toString();
		return rows;
	}

	/** Taps the order and picks Download (0) or Remove (1) in its dialog. */
	private static void pick(BasketList basket, int position, int action)
	{
		basket.getListView().performItemClick(null, position, position);
		// Item 0 of the order's dialog is Download and item 1 is Remove.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(ProgressDialog dialog)
	{
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private String progress()
	{
		return context.getSharedPreferences("SI0", 0).getString("PROGRESS", null);
	}

	private byte[] served() throws Exception
	{
		// The bytes are fetched through the same proxy, so they are what the server sends for this
		// URL.
		return new URL(CUCKOO).openStream().readAllBytes();
	}

	@Test
	public void theBasketListsOrdersNewestFirstOrTheEmptyRow()
	{
		// An empty basket still shows one row, the empty-list message.
		assertEquals("The list is empty", rows(start(BasketList.class, new Intent()))[0]);
		order("Aurora", "Northern Lights", CUCKOO);
		order("Кукушка", "Кино", CUCKOO);
		// Кукушка was stored last, so it is listed first.
		assertEquals("Кукушка,Aurora", String.join(",", rows(start(BasketList.class, new Intent()))));
	}

	@Test
	public void anOrderDownloadsUnderMusicWithATransliteratedName() throws Exception
	{
		order("Кукушка", "Кино", CUCKOO);
		BasketList basket = start(BasketList.class, new Intent());
		pick(basket, 0, 0);
		alert("Saved in the phone: track 'Кукушка' as " + saved.getPath()).dismiss();
		assertTrue(Arrays.equals(served(), Files.readAllBytes(saved.toPath())));
		// A finished download leaves the progress at "0", so a later download starts from the
		// beginning.
		assertEquals("0", progress());
		// downloaded again, sent without its length: the file is written anew
		server.sendLength = false;
		pick(basket, 0, 0);
		alert("Saved in the phone").dismiss();
		assertTrue(Arrays.equals(served(), Files.readAllBytes(saved.toPath())));
		// a file name without an extension
		server.disposition = "attachment; filename=%d";
		pick(basket, 0, 0);
		// A served name with no extension makes the app save as .mp4 under the same base name.
		alert("Saved in the phone: track 'Кукушка' as " + saved.getPath().replace(".mp3", ".mp4"));
	}

	@Test
	public void aBrokenDownloadKeepsItsProgressAndResumesOnRepeat() throws Exception
	{
		order("Кукушка", "Кино", CUCKOO);
		order("Aurora", "Northern Lights", CUCKOO);
		BasketList basket = start(BasketList.class, new Intent());
		// Кукушка's dialog is built first, Aurora's last
		for(int position = 1; position >= 0; --position)
		{
			basket.getListView().performItemClick(null, position, position);
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		// The server cuts the next download after 100000 bytes, and that count is what gets stored
		// as PROGRESS.
		server.breakNextDownloadAfter = 100000;
		pick(basket, 1, 0);
		AlertDialog broken = alert("The network is unavailable.");
		assertEquals("100000", progress());
		// The positive button retries, and the download resumes from the stored 100000 bytes to
		// give the complete file.
		broken.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		alert("Saved in the phone: track 'Кукушка'").dismiss();
		assertTrue(Arrays.equals(served(), Files.readAllBytes(saved.toPath())));

		// a saved progress beyond the served file
		context.getSharedPreferences("SI0", 0).edit().putString("PROGRESS", "4000000").commit();
		pick(start(BasketList.class, new Intent()), 1, 0);
		alert("The network is unavailable.");
	}

	@Test
	public void aCancelledDownloadClosesTheBasketAndResumesNextTime() throws Exception
	{
		order("Кукушка", "Кино", CUCKOO);
		BasketList basket = start(BasketList.class, new Intent());
		server.breakNextDownloadAfter = 100000;
		server.goOn = new CountDownLatch(1);
		pick(basket, 0, 0);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// 97 is 100000 / 1024 rounded down, the amount sent before the break.
		waitFor(() -> message(progress).startsWith("Loaded:\n97/"));
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling the progress dialog also finishes the basket.
		assertTrue(basket.isFinishing());
		server.goOn.countDown();
		// The download thread still saves the 100000 bytes as progress after the screen has gone.
		waitFor(() -> "100000".equals(progress()));

		// A new basket resumes from that progress and ends with the complete file.
		pick(start(BasketList.class, new Intent()), 0, 0);
		alert("Saved in the phone");
		assertTrue(Arrays.equals(served(), Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void removedOrdersDoNotComeBack() throws Exception
	{
		order("Aurora", "Northern Lights", CUCKOO);
		order("Ice Road", "Northern Lights", CUCKOO);
		order("Кукушка", "Кино", CUCKOO);
		BasketList basket = start(BasketList.class, new Intent());
		// Position 1 is Ice Road, the middle order, so the orders before and after it keep their
		// order.
		pick(basket, 1, 1);
		assertEquals("Кукушка,Aurora", String.join(",", rows(basket)));
		basket = start(BasketList.class, new Intent());
		// A freshly opened basket does not bring Ice Road back.
		assertEquals("Кукушка,Aurora", String.join(",", rows(basket)));

		Menu menu = new RoboMenu(basket);
		basket.onCreateOptionsMenu(menu);
		// The basket menu's first item removes every order.
		basket.onOptionsItemSelected(menu.getItem(0));
		assertEquals("The list is empty", String.join(",", rows(basket)));
		assertEquals("The list is empty", String.join(",", rows(start(BasketList.class, new Intent()))));

		// Remove all starts the ids again; the new order reuses id 0, which a removal flagged
		// before its file was erased.
		waitFor(() -> OrderInfo.getRemoved().isEmpty());
		// The REMOVED flag is set by hand to stand for a removal that was recorded for id 0 before
		// its file was erased.
		context.getSharedPreferences("SI0", 0).edit().putBoolean("REMOVED", true).commit();
		order("Ручей", "Соловьи", CUCKOO);
		// The new order with the reused id 0 still shows, so the leftover flag does not hide it.
		assertEquals("Ручей", String.join(",", rows(start(BasketList.class, new Intent()))));
	}
}
