/*
 * Exercises TrackInfo after a tap in TracksList: the shown facts and cover, prelistening through
 * the shadow MediaPlayer, and buying through the shadow SmsManager. A purchase is completed by
 * pressing the dialog's Buy button and then firing the captured sent PendingIntent with a chosen
 * result code, which plays the part of the radio's report. The checks then read what the app
 * stored in shared preferences and which screen it started next.
 */
package ms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;

import ms.app.basket.BasketList;

/**
 * Track info, prelisten and purchase by SMS, each started by tapping a track in TracksList (jobs
 * 9 to 11).
 */
public class TrackInfoTest extends ShopTestBase
{
	/** Opens the track list, waits for its rows and taps the one at position. */
	private TracksList tapTrack(int rows, int position) throws Exception
	{
		TracksList tracks = start(TracksList.class, new Intent());
		ListView list = tracks.getListView();
		waitFor(() -> list.getAdapter().getCount() == rows);
		// With the default catalogue, position 0 is Ice Road by Northern Lights, and position 5 is
		// a track offered at no price.
		list.performItemClick(null, position, position);
		return tracks;
	}

	private static String text(Activity screen, int view)
	{
		return ((TextView) screen.findViewById(view)).getText().toString();
	}

	/** The cover that TrackInfo shows, once it shows one. */
	private static Bitmap cover(TrackInfo info) throws Exception
	{
		LinearLayout cover = (LinearLayout) info.findViewById(R.id.coverImage);
		// The cover is added as a child view once it is fetched, so one child means it has
		// arrived.
		waitFor(() -> cover.getChildCount() == 1);
		return ((BitmapDrawable) ((ImageView) cover.getChildAt(0)).getDrawable()).getBitmap();
	}

	/** The drawable of the prelisten button, or 0 while the fragment loads. */
	private static int playerButton(TrackInfo info)
	{
		View button = ((LinearLayout) info.findViewById(R.id.playerNavigation)).getChildAt(0);
		// getCreatedFromResId tells play from stop1 by the drawable resource the background was
		// made from.
		return button.getBackground() == null ? 0 : shadowOf(button.getBackground()).getCreatedFromResId();
	}

	private static void clickPlayer(TrackInfo info)
	{
		((LinearLayout) info.findViewById(R.id.playerNavigation)).getChildAt(0).performClick();
	}

	/** Presses the purchase button and waits for the alert that answers it. */
	private static AlertDialog purchase(TrackInfo info, String message) throws Exception
	{
		info.findViewById(R.id.purchaseBTN).performClick();
		return alert(message);
	}

	/** Presses Buy and reports the order SMS to the app with this result code. */
	private static ShadowSmsManager.TextSmsParams buy(AlertDialog confirmation, int result) throws Exception
	{
		confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// Firing the sent intent with a result code stands for the SMS service reporting back;
		// RESULT_OK means sent.
		sms.getSentIntent().send(result);
		// Runs the app's receiver for that report, which may store the order and start the basket.
		shadowOf(Looper.getMainLooper()).idle();
		return sms;
	}

	@Test
	public void trackInfoShowsTheTracksFactsAndCover() throws Exception
	{
		TrackInfo info = next(tapTrack(8, 0), TrackInfo.class);
		assertEquals("Northern Lights", text(info, R.id.artistName));
		assertEquals("Ice Road", text(info, R.id.trackName));
		// Duration 4:05 is 245 seconds shown as minutes and zero-padded seconds.
		assertEquals("Duration 4:05", text(info, R.id.durationInfo));
		assertEquals("Size 1.86MB", text(info, R.id.sizeInfo));
		assertEquals(100, cover(info).getWidth());
	}

	@Test
	public void aTrackTheStandInDoesNotKnowGetsNoCoverNorFragmentNorPrice() throws Exception
	{
		serve(catalogueOf("sms|4460\nartist|1|The Long Named Orchestra of the Northern Harbour Lights\n"
				+ "album|1|Harbour|Pop|1\ntrack|1|Fog|1|60|100\n"));
		TracksList tracks = tapTrack(1, 0);
		// The catalogue is swapped after the tap, so TrackInfo's own requests for cover, fragment
		// and price find nothing.
		serve(catalogueOf("sms|4460\n"));
		TrackInfo info = next(tracks, TrackInfo.class);
		// The name is cut to its first 50 characters, "The Long Named Orchestra of the Northern
		// Harbour L", and "..." is added.
		assertEquals("The Long Named Orchestra of the Northern Harbour L...", text(info, R.id.artistName));
		assertEquals(R.drawable.no_cover, shadowOf(cover(info)).getCreatedFromResId());
		clickPlayer(info);
		// After the unavailable alert the button goes back to play instead of staying in its
		// loading state.
		alert("This track is unavailable.").dismiss();
		waitFor(() -> playerButton(info) == R.drawable.play);
		purchase(info, "This track is unavailable.");
	}

	@Test
	public void prelistenPlaysTheFragmentUntilStopOrItsEnd() throws Exception
	{
		// Every media source reports a 3000 ms duration, so the fragment ends 3 seconds after
		// playback starts.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		TrackInfo info = next(tapTrack(8, 0), TrackInfo.class);
		ProgressBar progress = (ProgressBar) info.findViewById(R.id.progress_horizontal);
		assertEquals(R.drawable.play, playerButton(info));
		clickPlayer(info);
		waitFor(() -> playerButton(info) == R.drawable.stop1);
		byte[] fragment = Files.readAllBytes(new File(info.getFilesDir(), "modp_p").toPath());
		// The fragment is read straight from the app's private file, proving it was saved as
		// "modp_p" before playing.
		assertEquals("RIFF", new String(fragment, 0, 4, "US-ASCII"));
		// Advancing the looper's clock by one second moves playback forward so the progress bar
		// rises above 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> progress.getProgress() > 0);
		clickPlayer(info);
		// Stopping resets both the button and the progress bar.
		waitFor(() -> playerButton(info) == R.drawable.play && progress.getProgress() == 0);
		clickPlayer(info);
		waitFor(() -> playerButton(info) == R.drawable.stop1);
		// Four seconds pass the 3-second end, so playback completes by itself and the button
		// returns to play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		waitFor(() -> playerButton(info) == R.drawable.play);
	}

	@Test
	public void aPurchaseReportedSentIsStoredAndOpensTheBasket() throws Exception
	{
		TrackInfo info = next(tapTrack(8, 0), TrackInfo.class);
		// The price from the server is shown with MainList.currency: "29.9" becomes "29.9 rub.".
		ShadowSmsManager.TextSmsParams sms = buy(purchase(info, "The track costs 29.9 rub."), Activity.RESULT_OK);
		assertEquals("4460", sms.getDestinationAddress());
		// The last word is Device.getSmsName(), the model with spaces removed, which under
		// Robolectric is "robolectric"; 101 is Ice Road's id.
		assertTrue(sms.getText(), sms.getText().matches("xmlyotapilot3 0 101 [0-9a-f]{16} robolectric"));
		BasketList basket = next(info, BasketList.class);
		ListView orders = basket.getListView();
		assertEquals(1, orders.getAdapter().getCount());
		assertEquals("Ice Road", ((TextView) orders.getChildAt(0).findViewById(R.id.track_name)).getText());
		// The sent order's size is stored under SIZE in the "SI0" preferences as a decimal string.
		assertEquals("1960000", info.getSharedPreferences("SI0", 0).getString("SIZE", null));
	}

	@Test
	public void aFreeTrackOrAFailedSmsShowItsAlert() throws Exception
	{
		TracksList tracks = tapTrack(8, 5);
		TrackInfo free = next(tracks, TrackInfo.class);
		assertEquals("Harbour Lights", text(free, R.id.trackName));
		purchase(free, "This track is unavailable.").dismiss();

		tracks.getListView().performItemClick(null, 6, 6);
		TrackInfo priced = next(tracks, TrackInfo.class);
		// The report fails with no service, so the app must show the not-sent alert and leave the
		// basket unopened.
		buy(purchase(priced, "The track costs 15.0 rub."), SmsManager.RESULT_ERROR_NO_SERVICE);
		alert("The SMS was not sent.").dismiss();
		assertEquals(null, shadowOf(priced).getNextStartedActivity());

		// The failed report's receiver is gone: a second Buy reported sent stores one order.
		buy(purchase(priced, "The track costs 15.0 rub."), Activity.RESULT_OK);
		// NEXT_ID 1 means exactly one order was stored across both Buys.
		assertEquals(1, priced.getSharedPreferences("SG", 0).getInt("NEXT_ID", 0));
		next(priced, BasketList.class);
		// Only one basket intent was started, so the failed report's receiver did not also answer
		// the second report.
		assertEquals(null, shadowOf(priced).getNextStartedActivity());
	}
}
