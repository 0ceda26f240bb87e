package ms.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.URL;
import java.util.Vector;

import ms.app.basket.BasketList;
import ms.app.communication.HttpAccessor;
import ms.app.communication.IDataReceiver;
import ms.app.communication.RequestData;
import ms.app.data.MediaData;
import ms.app.data.Parser;

/**
 * List of artists fetched in pages of 100 from the catalogue service, with a search field. Picking
 * an artist opens its tracks.
 */
public class ArtistsList extends ListActivity implements Constants, IDataReceiver,
	 AbsListView.OnScrollListener
{
	/**
	 * Static, like the list data below, so state survives a new activity instance. It is reset
	 * only in onDestroy when the activity is finishing.
	 */
	private static boolean no_more_data;
	private static int request_attempts;
	private static volatile boolean request_in_process;
	private static String responseMessage;

	private ArtistsAdapter adapter;
	private Parser parser;
	
	/**
	 * IDataReceiver callbacks post here, so list updates and flag changes run on the thread that
	 * created the activity.
	 */
	final Handler mHandler = new Handler();
	// Create runnable for posting
	final Runnable mDataWasReceived = new Runnable()
	{
		// A received page resets the attempt counter, so the limit in onRetry counts only
		// consecutive failures.
		public void run()
		{
			adapter.notifyDataSetChanged();
			
			request_attempts = 0;
			request_in_process = false;
			
			parser = null;
		}
	};
	final Runnable mRetry = new Runnable()
	{
		public void run()
		{
			// Retrying asks for the same offset, because no rows were added.
			request_in_process = false;
			parser = null;
			getNextPortion();
		}
	};
	final Runnable mFailed = new Runnable()
	{
		public void run()
		{
			// Closing the dialog finishes the activity.
			new AlertDialog.Builder(ArtistsList.this)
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

	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_list_view);

		TextView title = (TextView) findViewById(R.id.titleText);
		title.setText(getResources().getString(R.string.ARTISTS));

		ListView view = (ListView) findViewById(android.R.id.list);
		adapter = new ArtistsAdapter(this);
		view.setAdapter(adapter);
		
		ImageButton search = (ImageButton) findViewById(R.id.searchBTN);
		searchField = (EditText) findViewById(R.id.edit);
		searchField.setHint(getResources().getText(R.string.SEARCH));

		search.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// A new search discards the loaded rows and restarts from offset 0.
					data.clear();
					adapter.notifyDataSetChanged();
					no_more_data = false;
					getNextPortion();
				}
			}
		);

		getListView().setOnScrollListener(this);

		// A list kept from an earlier instance is shown without refetching.
		if(data.size() == 0)
			getNextPortion();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// The trailing loading row is ignored. The artist id becomes the track list filter.
		if(data.size() > 0 && (no_more_data || (!no_more_data && position < data.size())))
		{
			Intent intent = new Intent(this, TracksList.class);
			intent.putExtra("FILTER", "&artist=" + data.elementAt(position).id);
		    intent.putExtra("TITLE", data.elementAt(position).artist);
			startActivity(intent);
		}
	}

	private void getNextPortion()
	{
		request_in_process = true;
		// Cleared before the new URL is set, so a late reply to an earlier request fails the check
		// in onDataReceive.
		url = null;
		try
		{
			if(parser != null)
			{
				parser.cancel();
				parser = null;
			}
			String search_query = searchField.getText().toString();
			if(search_query != null && !search_query.equals(""))
				search_query = "&artist=" + HttpAccessor.encodeURI(HttpAccessor.toUpcase(search_query));
			else
				search_query = "";
			RequestData request = new RequestData(new URL("http://catalogue.example/metainfo.ashx?" +
				"type=artist" + search_query + "&offset=" + data.size() + "&limit=100"));
			// Counted before sending. Only a received page resets this count.
			request_attempts++;
			url = request.url;
			HttpAccessor.request(this, request);
		}
		catch(Exception ex)
		{
			new AlertDialog.Builder(this)
			.setMessage(ex.toString())
			.setNeutralButton(getResources().getText(R.string.CLOSE),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
								}
							}).show();
			// Clear the busy flag so scrolling can trigger another attempt.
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
		parser = _parser;
	}
	
	public void onDataReceive(RequestData response)
	{
		// Reference comparison: only the reply to the latest request is used.
		if(response.url == url)
		{
			if(response.data == null)
			{
				no_more_data = true;
			}
			else
			{
				Vector<MediaData> received = (Vector<MediaData>) response.data;
				// Fewer than the requested 100 rows marks the last page. Example: 40 rows ends
				// paging.
				no_more_data = (received.size() < 100);
				data.addAll(received);
			}
			mDataWasReceived.run();
		}
	}

	public void onRetry()
	{
		// Up to ten attempts since the last successful page, then the failure dialog.
		if(request_attempts < 10)
			mHandler.post(mRetry);
		else
			onConnectionFailed("Attemps limit was reached.");
	}

	public void onConnectionFailed(String _responseMessage)
	{
		responseMessage = _responseMessage;
		mHandler.post(mFailed);
	}
	
	// Implements on abstract list scrolling routines (catch up 'the finish'): 
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
	                     int totalItemCount)
	{
		// True once the last row, usually the loading row, is visible. Example: 101 rows, first
		// visible 92, 9 visible gives 101 < 102.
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
	protected void onDestroy()
	{
		// Only a real finish clears the shared list; a configuration change keeps it.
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
		
		return false;
	}

	
	private EditText searchField;
    private static Vector<MediaData> data = new Vector<MediaData>();
    private static URL url;
    private Menu mMenu;

    private class ArtistsAdapter extends BaseAdapter
    {
		private final static int TYPE_EMPTY = 0;
		private final static int TYPE_LOADING = 1;
		private final static int TYPE_ORDINAL = 2;
		
        private LayoutInflater mInflater;

        public ArtistsAdapter(Context context)
        {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
        }

        /** The number of items in the list. */
        public int getCount()
        {
            // One row is added for the loading or empty indicator unless the last page is in and
            // the list is non-empty. Example: 0 rows after the end gives 1.
            return data.size() + (no_more_data && data.size() > 0 ? 0 : 1); 
        }

        /** Since the data comes from an array, just returning the index is sufficient to get at the data */
        public Object getItem(int position)
        {
            return position;
        }

        /** Use the array index as a unique id. */
        public long getItemId(int position)
        {
            return position;
        }

        /** Make a view to hold each row. */
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	int type = TYPE_ORDINAL;
        	
        	// An empty finished list shows the empty message. While paging, position data.size()
        	// is the loading row.
        	if(no_more_data)
        	{
        		if(data.size() == 0)
        			type = TYPE_EMPTY;
        	}
        	else if(position == data.size())
        		type = TYPE_LOADING;

        	switch(type)
        	{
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
        		// Views from the empty or loading layouts are inflated anew rather than reused for
        		// artist rows.
        		case TYPE_ORDINAL:
	                // When convertView is not null, we can reuse it directly, there is no need
	                // to re-inflate it. We only inflate a new View when the view supplied by ListView is null.
	                if (convertView == null || (((ViewHolder) convertView.getTag()).type == TYPE_LOADING) ||
                        (((ViewHolder) convertView.getTag()).type == TYPE_EMPTY))
	                {
	                    convertView = mInflater.inflate(R.layout.artist_list_item, null);

	                    // Creates a ViewHolder and store references to the children views
	                    // we want to bind data to.
	                    holder = new ViewHolder();
	                    holder.text = (TextView) convertView.findViewById(R.id.item_name);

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
	                holder.text.setText(current_item.artist);
            }
            return convertView;
        }

        class ViewHolder
        {
        	/**
        	 * The layout this view came from, checked before the view is reused.
        	 */
        	int type;
            TextView text;
            ProgressBar progress;
        }
        
        private ViewHolder holder;
    }
}
