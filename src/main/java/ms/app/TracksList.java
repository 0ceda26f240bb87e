/*
 * Shows a paged list of tracks fetched from a web service, with a search box and one extra row at
 * the end that shows loading or an empty result. getNextPortion builds a request for the next 100
 * items, starting at the current item count, and hands it to HttpAccessor. The reply comes back
 * through the IDataReceiver callbacks, which append the page, retry up to a limit, or report
 * failure. Scrolling to the final row asks for the next page while no request is running and more
 * data may exist. The item list and paging flags are static, so they outlive a recreated activity
 * and are reset only when a finishing activity is destroyed.
 */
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
import android.widget.ImageView;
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

public class TracksList
    extends ListActivity
    implements Constants, IDataReceiver, AbsListView.OnScrollListener
{
    /**
     * Bound once in onCreate and notified whenever data changes, so its row count follows data and
     * no_more_data.
     */
    private TracksAdapter adapter;

    /**
     * Set when a reply has no data or a page shorter than 100. This stops scroll-driven loading
     * and drops the trailing loading row once items exist.
     */
    private static boolean no_more_data = false;
    /**
     * Static, so loaded pages survive a recreated activity. onCreate fetches only when this is
     * empty, and only a finishing onDestroy or a new search clears it.
     */
    private static Vector<MediaData> data = new Vector<MediaData>();
    /**
     * Connection of the request in flight, given by onConnected. It is cancelled before each new
     * request and when a finishing activity is destroyed.
     */
    private Parser parser;
    private Menu mMenu;
    private EditText searchField;
    /**
     * Extra query text from the FILTER extra. It is appended unchanged to every request URL after
     * the track parameter.
     */
    private static String intentCondition;
    
    /**
     * Created during construction on the thread that builds the activity, so runnables posted to
     * it run there.
     */
    final Handler mHandler = new Handler();
    
    /**
     * Runs on the UI thread right after a page is appended. Apart from a finishing onDestroy,
     * this is the only place the attempt counter is reset.
     */
    final Runnable mDataWasReceived = new Runnable() {
        public void run()
        {
            // Makes the adapter re-read its count, which also changes the trailing row from
            // loading to hidden or empty.
            adapter.notifyDataSetChanged();
            request_attempts = 0;
            request_in_process = false;
            parser = null;
        }
    };

    /**
     * Clears the busy flag because getNextPortion sets it again. Nothing was appended, so the new
     * request uses the same offset.
     */
    final Runnable mRetry = new Runnable() {
        public void run()
        {
            request_in_process = false;
            parser = null;
            getNextPortion();
        }
    };
    
    /**
     * True from the start of getNextPortion until success, retry, failure or a request error.
     * onScroll checks it so the same page is not requested twice.
     */
    private static volatile boolean request_in_process = false;
    private static String responseMessage;
    final Runnable mFailed = new Runnable() {
        
        public void run()
        {
            // Closing this dialog finishes the whole activity.
            new AlertDialog.Builder(TracksList.this)
            .setMessage(getResources().getText(R.string.NETWORK_UNAVAILABLE))
            .setNeutralButton(getResources().getText(R.string.CLOSE), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    TracksList.this.finish();
                }
            })
            .show();
            // Clearing the busy flag lets a later scroll start a new request while the dialog is
            // up.
            request_in_process = false;
            parser = null;
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_list_view);

        TextView title = (TextView) findViewById(R.id.titleText);
        // A TITLE extra replaces the default SEARCH heading.
        String intent_title = getIntent().getStringExtra("TITLE");
        if (intent_title != null)
            title.setText(intent_title);
        else
            title.setText(getResources().getString(R.string.SEARCH));
        
        ListView view = (ListView)findViewById(android.R.id.list);

        adapter = new TracksAdapter(this);
        view.setAdapter(adapter);

        ImageButton search = (ImageButton)findViewById(R.id.searchBTN);
        searchField = (EditText)findViewById(R.id.edit);
        searchField.setHint(getResources().getText(R.string.SEARCH));
        intentCondition = getIntent().getStringExtra("FILTER");
        search.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // A new search empties the list, so the adapter shows only the loading row. It
                // also resets no_more_data so paging restarts at offset 0.
                data.clear();
                adapter.notifyDataSetChanged();
                no_more_data = false;
                getNextPortion();
            }
        });

        getListView().setOnScrollListener(this);
        // After a recreation the cached pages are shown without a new request.
        if (data.size() == 0)
            getNextPortion();
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // This reduces to: the list is not empty, and either everything is loaded or the row lies
        // before the loading row. For example, with 100 items still paging, position 100 is the
        // loading row and is ignored.
        if (data.size() > 0 && (no_more_data || !no_more_data && position < data.size()))
        {
            Intent intent = new Intent(this, TrackInfo.class);
            MediaData item = data.elementAt(position);
            intent.putExtra("TRACK ID", item.id);
            intent.putExtra("TRACK NAME", item.name);
            intent.putExtra("ARTIST NAME", item.artist);
            intent.putExtra("TRACK FILE SIZE", item.track_size);

            // Bytes to megabytes. For example, 3623878 bytes gives 3.456....
            float track_size = item.track_size / 1048576.0f;
            String str_track_size = String.valueOf(track_size);

            // Keeps four characters: 3.456... becomes "3.45" and 12.5 stays "12.5". Strings of
            // three characters or fewer, such as "0.5", are kept whole.
            if (str_track_size.length() > 3)
                str_track_size = str_track_size.substring(0, 4);

            // Seconds split into minutes and a zero-padded remainder. For example, 185 gives 3 and
            // 5, shown as "3:05".
            int track_dur_min = item.track_duration / 60;
            int track_dur_sek = item.track_duration - track_dur_min * 60;
            StringBuilder sb = new StringBuilder();

            sb
            .append(getResources().getString(R.string.SIZE))
            .append(' ')
            .append(str_track_size)
            .append(getResources().getString(R.string.MB));
            intent.putExtra("TRACK SIZE", sb.toString());

            sb.setLength(0);
            sb
            .append(getResources().getString(R.string.DURATION))
            .append(' ')
            .append(track_dur_min)
            .append(':')
            .append(track_dur_sek > 9 ? "" : "0")
            .append(track_dur_sek);
            intent.putExtra("TRACK DURATION", sb.toString());

            startActivity(intent);
        }
    }
    
    /**
     * The URL object of the latest request. onDataReceive accepts only a response carrying this
     * very object.
     */
    private static URL url = null;

    private void getNextPortion()
    {
        // Set before the try so scroll events cannot start a second request. The catch clears it
        // again.
        request_in_process = true;
        url = null;
        try
        {
            // A request already in flight is cancelled before its replacement starts.
            if (parser != null)
            {
                parser.cancel();
                parser = null;
            }
            String search_query = searchField.getText().toString();
            // An empty query sends no track parameter. Otherwise the text is upper-cased,
            // URI-encoded and sent as "&track=".
            if (search_query == null || search_query.equals(""))
                search_query = "";
            else
                search_query = "&track=" + HttpAccessor.encodeURI(HttpAccessor.toUpcase(search_query));
            // The offset is the number of items already held and the limit is 100. For example,
            // after two full pages the offset is 200.
            RequestData request = new RequestData(
                new URL(
                    "http://metainfo.example/metainfo.ashx?type=track"
                    + search_query
                    + ((intentCondition == null) ? "" : intentCondition)
                    + "&offset="
                    + data.size()
                    + "&limit="
                    + 100
            ));
            // Counts every request, retries included. Only a successful reply or a finishing
            // onDestroy resets the count.
            request_attempts++;
            url = request.url;
            HttpAccessor.request(this, request);
        }
        catch (Exception ex)
        {
            // Any error while building or sending the request is shown as its exception text, with
            // a close button that does nothing more.
            new AlertDialog.Builder(this)
            .setMessage(ex.toString())
            .setNeutralButton(getResources().getText(R.string.CLOSE), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                }
            })
            .show();
            request_in_process = false;
        }
    }
    
    /**
     * Requests since the last success. onRetry stops retrying once this reaches 10.
     */
    private static int request_attempts = 0;
    
    public boolean isAlive()
    {
        return !isFinishing();
    }

    /**
     * Kept so getNextPortion or onDestroy can cancel the connection.
     */
    public void onConnected(Parser _parser)
    {
        parser = _parser;
    }

    @SuppressWarnings("unchecked")
    public void onDataReceive(RequestData response)
    {
        // Compares by reference, so replies to requests that a newer search or retry replaced are
        // dropped without touching the list.
        if (response.url == url)
        {
            if (response.data == null)
            {
                // A null payload is treated as the end of the results.
                no_more_data = true;
            }
            else
            {
                Vector<MediaData> received = (Vector<MediaData>)response.data;
                // A short page means the last page. For example, 37 received items set
                // no_more_data, while exactly 100 allow another request.
                no_more_data = received.size() < 100;
                data.addAll(received);
            }
            // Run directly on the thread that delivered the reply, not posted through mHandler.
            mDataWasReceived.run();
        }
    }

    public void onRetry()
    {
        // The count includes the request that just failed. The first request makes it 1, and the
        // tenth failure finds 10 and reports failure, so ten requests are tried in all.
        if (request_attempts < 10)
            mHandler.post(mRetry);
        else
            onConnectionFailed("Attemps limit was reached.");
    }

    public void onConnectionFailed(String _responseMessage)
    {
        // Stored and then handed to the UI thread through mHandler.
        responseMessage = _responseMessage;
        mHandler.post(mFailed);
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        if (!request_in_process && !no_more_data)
        {
            // Fires when the final row is on screen. For example, with 101 rows (100 items plus
            // the loading row), 91 first and 10 visible gives 102, which is more than 101, so the
            // next page is requested.
            int lastItemInScreen = firstVisibleItem + visibleItemCount + 1;
            if (totalItemCount < lastItemInScreen)
                getNextPortion();
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {}


    @Override
    protected void onDestroy()
    {
        // Only a finishing activity resets the shared static state. A recreation, such as a
        // rotation, keeps the loaded pages.
        if (isFinishing())
        {
            if (parser != null)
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

    /**
     * Reads the outer static data and no_more_data directly, so it needs no copy of the items.
     */
    private class TracksAdapter
        extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private static final int TYPE_EMPTY = 0;
        private static final int TYPE_LOADING = 1;
        private static final int TYPE_ORDINAL = 2;
        
        public TracksAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount()
        {
            // Adds one row for loading, or for the empty message, except when paging is done and
            // items exist. No results therefore gives one empty row.
            return data.size() + ((no_more_data && data.size() > 0) ? 0 : 1);
        }

        public Object getItem(int position)
        {
            // Hands back the position itself; rows read their item from data.
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            int type;
            
            // Once paging is done, any row is ordinal unless there are no items at all. Otherwise
            // the row just past the last item is the loading row.
            if (no_more_data)
            {
                if (data.size() == 0)
                    type = TYPE_EMPTY;
                else
                    type = TYPE_ORDINAL;
            }
            else if (position == data.size())
                type = TYPE_LOADING;
            else
                type = TYPE_ORDINAL;
            
            ViewHolder holder;
            
            switch (type)
            {
                case TYPE_LOADING:
                    // Loading and empty rows are inflated fresh on each call rather than reused.
                    convertView = mInflater.inflate(R.layout.loading_list_item, null);
                    holder = new ViewHolder();
                    holder.progress = (ProgressBar)convertView.findViewById(R.id.progress_small_title);
                    holder.text = (TextView)convertView.findViewById(R.id.item_name);

                    convertView.setTag(holder);
                    holder.type = TYPE_LOADING;
                    break;
                case TYPE_EMPTY:
                    convertView = mInflater.inflate(R.layout.empty_list_item, null);
                    holder = new ViewHolder();
                    holder.text = (TextView)convertView.findViewById(R.id.item_name);

                    convertView.setTag(holder);
                    holder.type = TYPE_EMPTY;
                    break;
                case TYPE_ORDINAL:
                    // No view-type count is declared, so a recycled view may be a loading or empty
                    // row. Only a view tagged as ordinal is reused.
                    if (convertView == null || (
                            ((ViewHolder)convertView.getTag()).type == TYPE_LOADING
                            || ((ViewHolder)convertView.getTag()).type == TYPE_EMPTY))
                    {
                        convertView = mInflater.inflate(R.layout.track_list_item, null);
                        holder = new ViewHolder();
                        holder.image = (ImageView)convertView.findViewById(R.id.image);
                        holder.text = (TextView)convertView.findViewById(R.id.artist_name);
                        holder.track_name = (TextView)convertView.findViewById(R.id.track_name);

                        convertView.setTag(holder);
                        holder.type = TYPE_ORDINAL;
                    }
                    else
                        holder = (ViewHolder)convertView.getTag();
    
                    // Here position is always below data.size(), because the loading row was
                    // handled above.
                    MediaData current_item = data.elementAt(position);
    
                    holder.text.setText(current_item.artist);
                    holder.track_name.setText(current_item.name);
                    break;
            }

            return convertView;
        }
    }

    private static class ViewHolder {
        ImageView image;
        TextView text;
        TextView track_name;
        ProgressBar progress;
        int type;
    }

    /**
     * Items get no IDs, so onOptionsItemSelected matches them by their title text.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        mMenu = menu;
        mMenu.add(getResources().getString(R.string.SHOPPING_CART));
        mMenu.add(getResources().getString(R.string.HELP));
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        String title = item.getTitle().toString();
        Intent intent = null;
        if (title.equals(getResources().getString(R.string.SHOPPING_CART)))
        {
            intent = new Intent(this, BasketList.class);
        }
        if (title.equals(getResources().getString(R.string.HELP)))
        {
            intent = new Intent(this, Help.class);
        }
        if (intent != null)
            startActivity(intent);
        // Returns false for every item, even one that was handled.
        return false;
    }
}
