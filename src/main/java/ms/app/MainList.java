/*
 * Starts the shop as a list of localized titles. Each row's position indexes a parallel array of
 * screen classes, so a tap opens the matching screen through an explicit intent. The currency
 * suffix is a public static that any screen appends after a price.
 */
package ms.app;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ms.app.basket.BasketList;

/**
 * The launcher: a list of the shop's screens, each opened by picking its row.
 */
public class MainList extends ListActivity implements Constants
{
	/**
	 * Follows a price wherever one is shown, e.g. " 29.9" + currency.
	 */
	public static String currency = " rub.";

	/**
	 * The screens in the order of their rows.
	 */
	private static final Class<?>[] screens = {
		ArtistsList.class, AlbumsList.class, TracksList.class, BasketList.class, Help.class };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// These titles must match screens in order and in number, because onListItemClick maps a
		// row to screens[position] by index alone.
		String[] titles = {
			getString(R.string.ARTISTS), getString(R.string.ALBUMS), getString(R.string.SEARCH),
			getString(R.string.SHOPPING_CART), getString(R.string.HELP) };
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		startActivity(new Intent(this, screens[position]));
	}
}
