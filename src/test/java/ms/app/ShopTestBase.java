/*
 * Gives every test a fresh catalogue server and routes all of the app's HTTP through it by setting
 * the JVM proxy properties, so URLs keep their real hosts. Screens are started through start(),
 * which records each controller so that closeAll can finish and close them in reverse order after
 * the test. The static helpers poll the main looper: waitFor idles it until a condition holds, and
 * alert waits on it for a matching dialog, while the app's own threads run outside it.
 */
package ms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.CatalogueServer;

/**
 * Starts the stand-in server, points the app's hosts at it and closes the screens a test opened,
 * so that their shared lists start empty in the next test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase
{
	protected CatalogueServer server;
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void startServer() throws Exception
	{
		// The default catalogue is read from a relative path, so tests must run from a directory
		// that contains stubs/catalogue.txt.
		serve(Paths.get("stubs", "catalogue.txt"));
	}

	/** A catalogue file of these lines, in the stand-in's format. */
	protected static Path catalogueOf(String lines) throws Exception
	{
		Path file = Files.createTempFile("catalogue", ".txt");
		Files.writeString(file, lines);
		// Removed when the JVM exits, not after the test, so each catalogue stays readable while
		// the server uses it.
		file.toFile().deleteOnExit();
		return file;
	}

	/** Has the stand-in serve this catalogue, in place of the one it served. */
	protected void serve(Path catalogue) throws Exception
	{
		// A test may call serve again in the middle, as TrackInfoTest does to swap catalogues
		// between two screens.
		if(server != null)
			server.stop();
		server = new CatalogueServer(0, catalogue);
		// These JVM proxy properties apply to every later HttpURLConnection, which is how the
		// app's absolute URLs reach the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@After
	public void closeAll()
	{
		// Screens are closed newest first, the reverse of the order start() recorded them in.
		for(int i = opened.size() - 1; i >= 0; --i)
		{
			// finish() runs before close(), so each screen goes through its finishing path before
			// it is destroyed.
			opened.get(i).get().finish();
			opened.get(i).close();
		}
		server.stop();
	}

	protected <T extends Activity> T start(Class<T> screen, Intent intent)
	{
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	/** Opens the screen that the given one started last, as Android would. */
	protected <T extends Activity> T next(Activity from, Class<T> screen)
	{
		// Robolectric's getNextStartedActivity removes the intent it returns, so a second call for
		// the same start gets null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return start(screen, intent);
	}

	/** Waits for an alert whose message starts with this text. */
	protected static AlertDialog alert(String message) throws Exception
	{
		waitFor(() -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			return alert != null && alert.isShowing()
					&& ((TextView) alert.findViewById(android.R.id.message)).getText().toString().startsWith(message);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Runs the main thread until the condition holds, while the app's threads do their work. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Twenty seconds allow for server round trips, and the assertion fails the test with
		// "timed out" rather than hanging it.
		long end = System.currentTimeMillis() + 20000;
		while(!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs whatever the app's threads have posted to the main looper, such as
			// onDataReceive.
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep gives worker and server threads time to run between checks.
			Thread.sleep(5);
		}
	}
}
