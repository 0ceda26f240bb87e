/*
 * Mutable record for one catalog item. Parser sets id_type to 1 for artists, 2 for genres, 3 for
 * albums and 4 for tracks, and fills only that kind's fields.
 */
package ms.app.data;

import android.graphics.Bitmap;

public class MediaData
{
	public int tracks;
	public String genre;
	public String name;
	public String file_name;
	public String artist;
	public String album;
	public String play_list;
	public int id;
	public int album_id;
	public int singer_id;
	public int id_type;
	public int offset;
	public int track_size;
	public int track_duration;
	public int file_id;
	public int price;
	public Bitmap cover = null;
	public int cover_loading_attempts;
	public boolean ordered;
	public boolean filtered;
	public boolean price_loaded;
	
	public MediaData()
	{
		
	}	
}
