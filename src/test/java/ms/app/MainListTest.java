package ms.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

import ms.app.basket.BasketList;

public class MainListTest extends ShopTestBase
{
	@Test
	public void launcherListsTheScreensAndOpensEach()
	{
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
}
