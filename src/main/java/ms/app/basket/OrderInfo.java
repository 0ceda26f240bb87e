/*
 * Keeps basket orders in static in-memory maps and persists them through Android
 * SharedPreferences. A global "SG" file holds the next-id counter and an all-removed flag, and
 * each order has its own file named "SI" plus its id. add allocates an id and writes both the file
 * and orders_map. loadOrders rebuilds the maps by scanning every id below the counter, and
 * saveOrder writes an in-memory order back to its file. Every method that reaches storage, except
 * add, goes through BasketList.getInstance(), which must exist when it runs.
 */
package ms.app.basket;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderInfo {
	public static final String STORAGE_GLOBAL = "SG";
	public static final String STORAGE_ITEM = "SI";
	
	public static final String ORDER_REMOVED = "REMOVED";
	public static final String ORDER_PROGRESS = "PROGRESS";
	public static final String ORDER_TRACK_NAME = "TRACK NAME";
	public static final String ORDER_UNIQUE_ID = "UID";
	public static final String ORDER_TRACK_ID = "TID";
	public static final String ORDER_URL = "URL";
	public static final String ORDER_ID = "ID";
	public static final String ORDER_ARTIST_NAME = "ARTIST NAME";
	public static final String ORDER_READY_2_DOWNLOAD = "R2D";
	public static final String ORDER_FILE_SIZE = "SIZE";
	
	public static final String ORDER_NEXT_ID = "NEXT_ID";
	public static final String ALL_ORDERS_REMOVED = "ALL REMOVED";

	public static final String ORDER_NOT_EXISTS = "NOT EXISTS";
	
	/**
	 * Active orders keyed by ORDER_ID plus the id, e.g. "ID7". Each value maps ORDER_* keys to
	 * string values; add and loadOrders fill it and saveOrder reads it.
	 */
	private static HashMap<String, HashMap<String, String>> orders_map = new HashMap<String, HashMap<String, String>>();
	/**
	 * Removed orders, keyed the same way. After removeAll, or after loadOrders sees the global
	 * flag, it also holds the ALL_ORDERS_REMOVED key mapped to remove_all as a marker.
	 */
	private static HashMap<String, HashMap<String, String>> removed_orders_map = new HashMap<String, HashMap<String, String>>();
	/**
	 * Marker value for the ALL_ORDERS_REMOVED entry; this class never puts anything into it.
	 */
	private static HashMap<String, String> remove_all = new HashMap<String, String>();
	
	/**
	 * Returns the live static map, not a copy.
	 */
	public static HashMap<String, HashMap<String, String>> getRemoved()
	{
		return removed_orders_map;
	}
	
	/**
	 * With the counter at 3, the order goes to file "SI3" and key "ID3", and the counter becomes
	 * 4. Numbers are stored as decimal strings, with progress starting at "0" and the ready flag
	 * at "false". The returned map is the object held in orders_map, so edits to it are what
	 * saveOrder(3) later writes.
	 */
	public static HashMap<String, String> add(String track_name, 
			                                  String artist_name, 
			                                  String url, 
			                                  String track_id, 
			                                  String unique_id,
			                                  int totalSize, Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(STORAGE_GLOBAL, Context.MODE_PRIVATE);
		
		int next_id = preferences.getInt(ORDER_NEXT_ID, 0);
		SharedPreferences.Editor pref_ed = preferences.edit();
		pref_ed.putInt(ORDER_NEXT_ID, next_id + 1);
		pref_ed.commit();
		// ::: создаем пустой файл
		SharedPreferences shpref = context.getSharedPreferences(STORAGE_ITEM + String.valueOf(next_id), Context.MODE_PRIVATE);
		// ::: сохраняем информацию в файле
		SharedPreferences.Editor ed = shpref.edit();
		// An id used again after eraseAll may still have a file, with its removed flag.
		ed.clear();
		ed.putString(ORDER_TRACK_NAME, track_name);
		ed.putString(ORDER_ARTIST_NAME, artist_name);
		ed.putString(ORDER_UNIQUE_ID, unique_id );
		ed.putString(ORDER_TRACK_ID, track_id);
		ed.putString(ORDER_URL, url);
		ed.putString(ORDER_READY_2_DOWNLOAD, "false");
		ed.putString(ORDER_FILE_SIZE, String.valueOf(totalSize));
		ed.putString(ORDER_PROGRESS, "0");
		ed.commit();
		
		HashMap<String,String> new_order = new HashMap<String, String>();
		// Only the in-memory copy carries ORDER_ID; on disk the id is part of the file name.
		new_order.put(ORDER_ID, String.valueOf(next_id));
		new_order.put(ORDER_TRACK_NAME, track_name);
		new_order.put(ORDER_ARTIST_NAME, artist_name);
		new_order.put(ORDER_UNIQUE_ID, unique_id );
		new_order.put(ORDER_TRACK_ID, track_id);
		new_order.put(ORDER_URL, url);
		new_order.put(ORDER_READY_2_DOWNLOAD, "false");
		new_order.put(ORDER_FILE_SIZE, String.valueOf(totalSize));
		new_order.put(ORDER_PROGRESS, "0");
		
		orders_map.put(ORDER_ID + String.valueOf(next_id), new_order);
		
		return new_order;
	}

	/**
	 * Scans ids 0 to counter-1 and skips any file with no track name, such as one cleared by
	 * erase. Unflagged orders are inserted at the front of the list, so ids 0, 1, 2 come back as
	 * 2, 1, 0. Neither map is cleared first, so entries under other keys survive a repeated call.
	 */
	public static List loadOrders()
	{
		List<Map<String, String>> data2send = new ArrayList<Map<String, String>>();
		SharedPreferences preferences = BasketList.getInstance().getSharedPreferences(STORAGE_GLOBAL, Context.MODE_PRIVATE);
		int next_id = preferences.getInt(ORDER_NEXT_ID, 0);
		// Once removeAll has set the global flag, no order file is read and the returned list is
		// empty.
		if(!preferences.getBoolean(ALL_ORDERS_REMOVED, false)) 
		{
			for(int i = 0; i < next_id; ++i)
			{
				SharedPreferences shpref = BasketList.getInstance().getSharedPreferences(STORAGE_ITEM + String.valueOf(i), Context.MODE_PRIVATE);
				String track_name = shpref.getString(ORDER_TRACK_NAME, ORDER_NOT_EXISTS);
				if(!track_name.equals(ORDER_NOT_EXISTS))
				{
					HashMap<String, String> order_info = new HashMap<String, String>();
					order_info.put(ORDER_ID, String.valueOf(i));
					order_info.put(ORDER_TRACK_NAME, 
							       track_name);
					order_info.put(ORDER_ARTIST_NAME, 
								   shpref.getString(ORDER_ARTIST_NAME, ""));
					order_info.put(ORDER_UNIQUE_ID, 
								   shpref.getString(ORDER_UNIQUE_ID, "0"));
					order_info.put(ORDER_TRACK_ID, 
								   shpref.getString(ORDER_TRACK_ID, "0"));
					order_info.put(ORDER_URL, 
								   shpref.getString(ORDER_URL, ""));	
					order_info.put(ORDER_READY_2_DOWNLOAD, 
							       shpref.getString(ORDER_READY_2_DOWNLOAD, "false"));
					order_info.put(ORDER_FILE_SIZE, 
							       shpref.getString(ORDER_FILE_SIZE, "0"));
					order_info.put(ORDER_PROGRESS, 
						           shpref.getString(ORDER_PROGRESS, "0"));					
					if(shpref.getBoolean(ORDER_REMOVED, false))
					{
						removed_orders_map.put(ORDER_ID + String.valueOf(i), order_info);
					}
					else
					{
						orders_map.put(ORDER_ID + String.valueOf(i), order_info);
						data2send.add(0, order_info);		
					}
				}
			}
		}
		else
		{
			removed_orders_map.put(ALL_ORDERS_REMOVED, remove_all);
		}
		return data2send;	
	}
	

	/**
	 * The order must already be in orders_map, from add or loadOrders. Only the listed keys are
	 * written, so a removed flag already in the file stays as it is.
	 */
	public static void saveOrder(int id)
	{
		SharedPreferences.Editor ed = BasketList.getInstance().getSharedPreferences(STORAGE_ITEM + 
		                                          String.valueOf(id), Context.MODE_PRIVATE).edit();
		HashMap<String,String> map_order2store = orders_map.get(ORDER_ID + String.valueOf(id));
		//::: сохраняем информацию о заказе
		ed.putString(ORDER_TRACK_NAME, map_order2store.get(ORDER_TRACK_NAME));
		ed.putString(ORDER_ARTIST_NAME, map_order2store.get(ORDER_ARTIST_NAME));
		ed.putString(ORDER_UNIQUE_ID, map_order2store.get(ORDER_UNIQUE_ID));
		ed.putString(ORDER_TRACK_ID, map_order2store.get(ORDER_TRACK_ID));
		ed.putString(ORDER_URL, map_order2store.get(ORDER_URL));
		ed.putString(ORDER_READY_2_DOWNLOAD, map_order2store.get(ORDER_READY_2_DOWNLOAD));
		ed.putString(ORDER_FILE_SIZE, map_order2store.get(ORDER_FILE_SIZE));
		ed.putString(ORDER_PROGRESS, map_order2store.get(ORDER_PROGRESS));
		ed.commit();		
	}
	
	/**
	 * Sets only the global flag and resets removed_orders_map to the single marker entry. Order
	 * files and orders_map are left unchanged.
	 */
	public static void removeAll()
	{
		SharedPreferences preferences = BasketList.getInstance().getSharedPreferences(STORAGE_GLOBAL, Context.MODE_PRIVATE);
		SharedPreferences.Editor	ed = preferences.edit();
		ed.putBoolean(ALL_ORDERS_REMOVED, true);
		ed.commit();
		removed_orders_map.clear();
		removed_orders_map.put(ALL_ORDERS_REMOVED, remove_all);
	}
	
	/**
	 * Clears the whole global file, dropping both the all-removed flag and the id counter. The
	 * next add then starts again at id 0 and reuses file "SI0".
	 */
	public static void eraseAll()
	{
		SharedPreferences preferences = BasketList.getInstance().getSharedPreferences(STORAGE_GLOBAL, Context.MODE_PRIVATE);
		SharedPreferences.Editor ped = preferences.edit();
		ped.clear();
		ped.commit();
	}
	
	/**
	 * The map must hold ORDER_ID. The order is put in removed_orders_map and flagged in its file,
	 * but it stays in orders_map. A later loadOrders places it only in removed_orders_map.
	 */
	public static void remove(HashMap<String, String> removed_order)
	{
		String order_id = removed_order.get(ORDER_ID);
		removed_orders_map.put(ORDER_ID + order_id, removed_order);
		SharedPreferences shpref = BasketList.getInstance().getSharedPreferences(STORAGE_ITEM + order_id, Context.MODE_PRIVATE);
		SharedPreferences.Editor ped = shpref.edit();
		ped.putBoolean(ORDER_REMOVED, true);
		ped.commit();
	}
	
	/**
	 * Clears every key of the order file, so loadOrders finds no track name and skips this id. The
	 * in-memory maps are not touched.
	 */
	public static void erase(int id)
	{		
		SharedPreferences shpref = BasketList.getInstance().getSharedPreferences(STORAGE_ITEM + String.valueOf(id), Context.MODE_PRIVATE);
		SharedPreferences.Editor	ped = shpref.edit();
		ped.clear();
		ped.commit();
	}	
}
