/*
 * Shows a paged, searchable list of albums from a catalogue web service, and opens the track list
 * for an album when a row is tapped. Pages of 100 are requested through HttpAccessor, with an
 * offset equal to the number of items already held. The IDataReceiver callbacks then append
 * results to a static list, retry up to a limit, or show a failure dialog. A request starts when
 * the list is scrolled to its last row, when search is pressed, or when the activity starts with
 * an empty list; the request_in_process and no_more_data flags stop duplicate or useless requests.
 * The adapter adds one extra loading or empty row, and fetches missing covers on a single
 * background thread, redrawing the list after each one. The list and flags are static, so they
 * survive a recreated activity and are reset only when it finishes.
 */
package ms.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.util.Vector;

import ms.app.basket.BasketList;
import ms.app.communication.HttpAccessor;
import ms.app.communication.IDataReceiver;
import ms.app.communication.RequestData;
import ms.app.data.MediaData;
import ms.app.data.Parser;

public class AlbumsList extends ListActivity implements AbsListView.OnScrollListener,
		IDataReceiver, Constants
{

	/**
	 * Set when a page comes back null or with fewer than 100 items; it removes the trailing
	 * loading row and stops scroll-triggered requests.
	 */
	private static boolean no_more_data;
	/**
	 * Counts requests since the last successful page; onRetry compares it with 10.
	 */
	private static int request_attempts;
	/**
	 * True from getNextPortion until a page, retry or failure is handled; onScroll starts no
	 * request while it is set.
	 */
	private static volatile boolean request_in_process;
	private static String responseMessage;

	private AlbumsAdapter adapter;
	/**
	 * Parser of the current connection, handed over in onConnected and cancelled before a new
	 * request or on finish.
	 */
	private Parser parser;
	
	/**
	 * Created during activity construction, so posted runnables run on the thread that owns the
	 * activity's views.
	 */
	final Handler mHandler = new Handler();
	// Create runnable for posting
	final Runnable mDataWasReceived = new Runnable()
	{
		public void run()
		{
			// Resetting the attempt counter here makes the limit of 10 apply to consecutive
			// failures only.
			adapter.notifyDataSetChanged();
			
			request_attempts = 0;
			request_in_process = false;

			parser = null;
		}
	};
	final Runnable mCoverWasReceived = new Runnable()
	{
		public void run()
		{
			adapter.notifyDataSetChanged();
		}
	};
	final Runnable mRetry = new Runnable()
	{
		public void run()
		{
			// The flag must be cleared first, otherwise getNextPortion would still run but
			// scrolling could not start a request afterwards.
			request_in_process = false;
			parser = null;
			getNextPortion();
		}
	};
	final Runnable mFailed = new Runnable()
	{
		public void run()
		{
			// Closing this dialog finishes the activity, so a lost connection always ends the
			// screen.
			new AlertDialog.Builder(AlbumsList.this)
					.setMessage(getResources().getText(R.string.NETWORK_UNAVAILABLE))
					.setNeutralButton(getResources().getText(R.string.CLOSE),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									finish();
								}
							}).show();
			request_in_process = false;
			parser = null;
		}
	};
	final Runnable mDebugInfo = new Runnable()
	{
		public void run()
		{
			Toast.makeText(AlbumsList.this, debug_info, Toast.LENGTH_SHORT).show();
		}
	};
	final Runnable mAlertMessage = new Runnable()
	{
		public void run()
		{
			new AlertDialog.Builder(AlbumsList.this)
					.setMessage(alert_info)
					.setNeutralButton(getResources().getText(R.string.CLOSE),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
								}
							}).show();
		}
	};
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_list_view);

		TextView title = (TextView) findViewById(R.id.titleText);
		// A caller such as a filtered list can supply its own title; otherwise the generic albums
		// title is used.
		String intent_title = getIntent().getStringExtra("TITLE");
		if(intent_title != null)
			title.setText(intent_title);
		else
			title.setText(getResources().getString(R.string.ALBUMS));

		ListView view = (ListView) findViewById(android.R.id.list);
		adapter = new AlbumsAdapter(this);
		view.setAdapter(adapter);
		
		ImageButton search = (ImageButton) findViewById(R.id.searchBTN);
		searchField = (EditText) findViewById(R.id.edit);
		searchField.setHint(getResources().getText(R.string.SEARCH));
		
		// Extra query text from the caller, appended unchanged to every album request of this
		// screen.
		intentCondition = getIntent().getStringExtra("FILTER");
		
		search.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// Clearing the list makes the next request start at offset 0 with the new
					// search text.
					data.clear();
					adapter.notifyDataSetChanged();
					no_more_data = false;
					getNextPortion();
				}
			}
		);

		getListView().setOnScrollListener(this);

		// Because data is static, a recreated activity reuses the albums already loaded instead of
		// fetching again.
		if(data.size() == 0)
			getNextPortion();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// While more data is expected, the row at data.size() is the loading row and is ignored;
		// once no_more_data is set with items present, getCount equals data.size(), so every
		// position is a real album.
		if(data.size() > 0 && (no_more_data || (!no_more_data && position < data.size())))
		{
			Intent intent = new Intent(this, TracksList.class);
			// The album id becomes the FILTER for TracksList, and its name becomes the TITLE.
			intent.putExtra("FILTER", "&album=" + data.elementAt(position).id);
		    intent.putExtra("TITLE", data.elementAt(position).album);
			startActivity(intent);
		}
	}

	private void getNextPortion()
	{
		// Set before anything else, so scroll events during request setup cannot start a second
		// request.
		request_in_process = true;
		// Cleared so that no response can match until the new request's URL is stored.
		url = null;
		try
		{
			// Only one connection is kept; a pending one is cancelled before a new one starts.
			if(parser != null)
			{
				parser.cancel();
				parser = null;
			}
			String search_query = searchField.getText().toString();
			if(search_query != null && !search_query.equals(""))
				search_query = "&album=" + HttpAccessor.encodeURI(HttpAccessor.toUpcase(search_query));
			else
				search_query = "";
			// For example, with empty search text, no filter and 100 albums loaded, the query ends
			// in type=album&offset=100&limit=100.
			RequestData request = new RequestData(new URL("http://catalogue.example/metainfo.ashx?" +
				"type=album" + search_query + (intentCondition == null ? "" : intentCondition) +
				"&offset=" + data.size() + "&limit=" + 100));
			request_attempts++;
			url = request.url;
			HttpAccessor.request(this, request);
		}
		catch(Exception ex)
		{
			// Any error while building or sending the request is shown as its exception text, and
			// the flag is cleared so scrolling can try again.
			new AlertDialog.Builder(this)
			.setMessage(ex.toString())
			.setNeutralButton(getResources().getText(R.string.CLOSE),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
								}
							}).show();
			request_in_process = false;
		}
	}
	
	
	// Implements IDataReceiver:
	
	public boolean isAlive()
	{
		return !isFinishing();
	}
	
	public void onConnected(Parser _parser)
	{
		// Kept so that getNextPortion and onDestroy can cancel the connection.
		parser = _parser;
	}
	
	public void onDataReceive(RequestData response)
	{
		// URLs are compared by reference, so only the response to the most recent getNextPortion
		// call is accepted; replies to cancelled or earlier requests are dropped.
		if(response.url == url)
		{
			if(response.data == null)
			{
				no_more_data = true;
			}
			else
			{
				Vector<MediaData> received = (Vector<MediaData>) response.data;
				// A short page marks the end: receiving 37 items sets no_more_data, while exactly
				// 100 items keeps paging.
				no_more_data = (received.size() < 100);
				data.addAll(received);
			}
			// Run directly on the calling thread, not posted through mHandler.
			mDataWasReceived.run();
		}
	}

	public void onRetry()
	{
		// Each retry calls getNextPortion, which increments the count. After the tenth consecutive
		// failed request the count is 10, so the failure dialog is shown instead.
		if(request_attempts < 10)
			mHandler.post(mRetry);
		else
			onConnectionFailed("Attemps limit was reached.");
	}

	public void onConnectionFailed(String _responseMessage)
	{
		responseMessage = _responseMessage;
		// The dialog is posted to the handler's thread, so this callback may be called from any
		// thread.
		mHandler.post(mFailed);
	}
	
	// Implements on abstract list scrolling routines (catch up 'the finish'): 
	
	public synchronized void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
									  int totalItemCount)
	{
		// Fires when the last item is visible. For example, with 101 rows (100 albums plus the
		// loading row), first visible 95 and 6 visible, 101 < 102, so the next page is requested.
		if(	!request_in_process &&
			!no_more_data &&
			totalItemCount < firstVisibleItem + visibleItemCount + 1	)
		{
			getNextPortion();
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		mMenu = menu;
		mMenu.add(getResources().getString(R.string.SHOPPING_CART));
		mMenu.add(getResources().getString(R.string.HELP));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{	
		Intent intent = null;
		String title = item.getTitle().toString();
		// Menu items carry no ids, so they are matched by their localized titles.
		if(title.equals(getResources().getString(R.string.SHOPPING_CART)))
		{
			intent = new Intent(this, BasketList.class);
		}
		if(title.equals(getResources().getString(R.string.HELP)))
		{
			intent = new Intent(this, Help.class);
		}
		
		if(intent != null)
			startActivity(intent);
		
		// Returning false in every case, even after starting an activity.
		return false;
	}
	
	@Override
	protected void onDestroy()	
	{
		// Static state is reset only when the activity is really ending; on a recreation the list
		// is kept for the next instance.
		if(isFinishing())
		{
			if(parser != null)
			{
				parser.cancel();
				parser = null;
			}
			data.clear();
			no_more_data = false;
			request_in_process = false;
			request_attempts = 0;
		}
		super.onDestroy();
	}
	
	
	private static Vector<MediaData> data = new Vector<MediaData>();
	private volatile static Thread image_loader = null;
	private static String debug_info="";
	private static String alert_info="";
	private EditText searchField;
	private Menu mMenu;
	private static String intentCondition;
	private static URL url;
	
	private class AlbumsAdapter extends BaseAdapter
    {
		private final static int TYPE_EMPTY = 0;
		private final static int TYPE_LOADING = 1;
		private final static int TYPE_ORDINAL = 2;
		
		private LayoutInflater mInflater;
		/**
		 * Placeholder cover decoded once and shared by every row still without a cover.
		 */
		private Bitmap album_image;

        public AlbumsAdapter(Context context)
        {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
        }
        
        /** The number of items in the list. */
        public int getCount()
        {
            // One extra row is added for loading, or for the empty message. For example, 0 albums
            // with no_more_data gives 1 (empty row); 100 albums still paging gives 101, with the
            // loading row at position 100.
            return data.size() +(no_more_data && data.size() > 0 ? 0 : 1); 
        }
        
        /** Since the data comes from an array, just returning the index is sufficient to get at the data */
        public Object getItem(int position)
        {
            // The position itself is returned; getView and the click handler read data directly.
            return position;
        }
        
        /** Use the array index as a unique id. */
        public long getItemId(int position)
        {
            return position;
        }

        /** Make a view to hold each row. */
        public View getView(final int position, View convertView, ViewGroup parent)
        {        	
        	int type = TYPE_ORDINAL;
        	
        	// The empty row appears only when paging is done and nothing was found; the loading
        	// row appears only at position data.size() while paging continues.
        	if(no_more_data)
        	{
        		if(data.size() == 0)
        			type = TYPE_EMPTY;
        	}
        	else if(position == data.size())
        		type = TYPE_LOADING;

        	switch(type)
        	{
        		// Empty and loading rows are always inflated anew, ignoring convertView.
        		case TYPE_EMPTY:
    	            // A ViewHolder keeps references to children views to avoid unnecessary calls
    	            // to findViewById() on each row.
    	            convertView = mInflater.inflate(R.layout.empty_list_item, null);

    	            // Creates a ViewHolder and store references to the children views
    	            // we want to bind data to.
    	            holder = new ViewHolder();
    	            holder.text = (TextView) convertView.findViewById(R.id.item_name);

    	            convertView.setTag(holder);

    	            holder.type = TYPE_EMPTY;
            		break;
        		case TYPE_LOADING:
    	            // A ViewHolder keeps references to children views to avoid unnecessary calls
    	            // to findViewById() on each row.
    	            convertView = mInflater.inflate(R.layout.loading_list_item, null);

    	            // Creates a ViewHolder and store references to the two children views
    	            // we want to bind data to.
    	            holder = new ViewHolder();
    	            holder.progress = (ProgressBar)convertView.findViewById(R.id.progress_small_title);
    	            holder.text = (TextView)convertView.findViewById(R.id.item_name);

    	            convertView.setTag(holder);
    	            
    	            holder.type = TYPE_LOADING;
            		break;
        		case TYPE_ORDINAL:
	                // When convertView is not null, we can reuse it directly, there is no need
	                // to re-inflate it. We only inflate a new View when the view supplied by ListView is null.
	                if (convertView == null || (((ViewHolder) convertView.getTag()).type == TYPE_LOADING) ||
					   (((ViewHolder) convertView.getTag()).type == TYPE_EMPTY))
	                {
	                    // A recycled empty or loading row has a different layout, so only views
	                    // tagged as ordinal rows are reused.
	                    convertView = mInflater.inflate(R.layout.album_list_item, null);

	                    // Creates a ViewHolder and store references to the children views
	                    // we want to bind data to.
	                    holder = new ViewHolder();
	                    holder.image = (ImageView) convertView.findViewById(R.id.image);
	                    holder.text = (TextView) convertView.findViewById(R.id.artist_name);
	                    holder.text_album = (TextView) convertView.findViewById(R.id.album_name);

	                    convertView.setTag(holder);
	                    
	                    holder.type = TYPE_ORDINAL;
	                }
	                else
	                {
	                    // Get the ViewHolder back to get fast access to the TextViews.
	                    holder = (ViewHolder) convertView.getTag();
	                }
	
	                // Bind the data efficiently with the holder.
	                final MediaData current_item =  data.elementAt(position);
					// Until its cover arrives, a row shows the placeholder, and a cover download
					// may be started.
					if(current_item.cover == null)
					{
						if(album_image == null)
						{
							BitmapFactory.Options options = new BitmapFactory.Options();
							// On a screen 240 pixels wide, the placeholder is scaled from density
							// 140 to 125 while decoding.
							if(getResources().getDisplayMetrics().widthPixels == 240)
							{
								options.inScaled = true;
								options.inTargetDensity = 125;
								options.inDensity = 140;
								options.outWidth = 60;
								options.outHeight = 60;
							}
							album_image = BitmapFactory.decodeResource(getResources(), R.drawable.album_big, options);
						}
						holder.image.setImageBitmap(album_image);
						// Only one download runs at a time. When it ends, the posted redraw calls
						// getView again, which starts the next download for any visible row still
						// without a cover.
						if( image_loader == null || !image_loader.isAlive())
						{
							image_loader = new Thread()
							{
								public void run()
								{
									try
									{
										// position is the one captured from the getView call that
										// started this thread. A new search may have emptied the list.
										MediaData item = data.elementAt(position);
										URL cover_url = new URL(
												"http://catalogue.example/metainfo.ashx?type=cover&album=" + item.id);
										// Counted per album, so each item gets its own limit of 10
										// tries.
										item.cover_loading_attempts++;
										item.cover = (Bitmap) HttpAccessor.
										getCoverAccessor(new RequestData(cover_url)).getCover().data;
										// After 10 failed attempts keep the placeholder image
										if(item.cover == null && item.cover_loading_attempts == 10)
											item.cover = album_image;
									}
									catch(Exception e)
									{
										return;
									}
									finally
									{
										// The finally block also runs after the return in catch,
										// so the loader slot is always freed and the list redrawn,
										// even on failure.
										image_loader = null;
										mHandler.post(mCoverWasReceived);
									}
								}
							};
							image_loader.start();
						}
					}
					else
					{
						holder.image.setImageBitmap(current_item.cover);
					}
			
					holder.text.setText(current_item.artist);
					holder.text_album.setText(current_item.album);
			}
			
			return convertView;
        }

        class ViewHolder
        {
        	int type;
            ImageView image;
            TextView text;
            TextView text_album;
            ProgressBar progress;
        }
        
        /**
         * Shared by every getView call; it only holds the holder of the row being built, not
         * per-row state.
         */
        private ViewHolder holder;
    }
}
