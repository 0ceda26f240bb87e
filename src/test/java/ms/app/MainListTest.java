/*
 * Checks that the launcher lists five titles in order and that each tap starts the screen at the
 * same index. It then checks that every screen's options menu opens only Help or the shopping
 * cart, and that Help shows the help string. Started intents are read back from the activity
 * shadow rather than followed, so no target screen has to load.
 */
package ms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import ms.app.basket.BasketList;

/**
 * The launcher and the menus that join the screens (jobs 1 and 15).
 */
public class MainListTest extends ShopTestBase
{
	@Test
	public void launcherListsTheScreensAndOpensEach()
	{
		// ACTION_MAIN matches how the launcher opens this screen.
		MainList main = start(MainList.class, new Intent(Intent.ACTION_MAIN));
		ListView list = main.getListView();
		String[] titles = { "Artists", "Albums", "Search", "Shopping cart", "Help" };
		Class<?>[] screens = { ArtistsList.class, AlbumsList.class, TracksList.class, BasketList.class, Help.class };
		assertEquals(titles.length, list.getAdapter().getCount());
		for(int i = 0; i < titles.length; ++i)
		{
			assertEquals(titles[i], list.getAdapter().getItem(i));
			shadowOf(list).performItemClick(i);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void everyScreensMenuOpensHelpAndTheShoppingCart()
	{
		Activity[] screens = {
			start(ArtistsList.class, new Intent()), start(AlbumsList.class, new Intent()),
			start(TracksList.class, new Intent()), start(TrackInfo.class, new Intent().putExtra("TRACK ID", 101)),
			start(BasketList.class, new Intent()) };
		for(Activity screen : screens)
		{
			// RoboMenu is an in-memory Menu, so onCreateOptionsMenu can be called directly and its
			// items read back by index.
			Menu menu = new RoboMenu(screen);
			screen.onCreateOptionsMenu(menu);
			for(int i = 0; i < menu.size(); ++i)
			{
				String title = menu.getItem(i).getTitle().toString();
				screen.onOptionsItemSelected(menu.getItem(i));
				Intent opened = shadowOf(screen).getNextStartedActivity();
				if(title.equals("Help"))
					assertEquals(Help.class.getName(), opened.getComponent().getClassName());
				else if(title.equals("Shopping cart"))
					assertEquals(BasketList.class.getName(), opened.getComponent().getClassName());
				else
					assertNull(opened);
			}
		}
		Help help = start(Help.class, new Intent());
		// Help sets a bare TextView as its content, so it is the first child of the content frame.
		TextView text = (TextView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(help.getString(R.string.HELP_TEXT), text.getText().toString());
	}
}
