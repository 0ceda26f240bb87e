/*
 * Lists the basket's saved orders and downloads a chosen track to the Music folder on external
 * storage, resuming from the stored byte count. Tapping a row opens a dialog, with the row
 * position as its id, offering download or removal. startDownload shows a cancelable progress
 * dialog and runs download on a worker thread, which posts progress and result runnables back
 * through mHandler. Orders are string maps in a static list loaded from OrderInfo, keyed by URL,
 * ARTIST NAME, TRACK NAME, SIZE, PROGRESS and ID. An empty basket shows one placeholder row that
 * holds only TRACK NAME. A second thread erases orders queued in OrderInfo's removed map while
 * this instance is the current one.
 */
package ms.app.basket;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ms.app.Constants;
import ms.app.Help;
import ms.app.R;

public class BasketList
    extends ListActivity
    implements DialogInterface.OnCancelListener, Constants
{
    private Menu mMenu;
    /**
     * Backs the list adapter directly, so edits here change the rows shown.
     */
    private static List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    private ProgressDialog download_dialog;
    /**
     * Set by startDownload and cleared by onCancel and at the end of download. The copy loop
     * checks it before each chunk, so a cancel stops the copy after the current chunk.
     */
    private static boolean downloading_in_process;
    /**
     * The most recently created basket. The remove thread of an older instance stops once this
     * points elsewhere.
     */
    private static BasketList instance;
    /**
     * Message text written by the worker thread before each post and read by the posted runnables.
     */
    private String progress;
    /**
     * The position of the last download started, reused by the REPEAT buttons.
     */
    int downloadPosition = -1;

    final Handler mHandler = new Handler();
    /**
     * Posted after download returns, whatever the outcome. It dismisses the progress dialog if it
     * is still shown.
     */
    final Runnable mDownloadComplete = new Runnable()
    {
        public void run()
        {
            if (download_dialog != null)
            {
                if (download_dialog.isShowing())
                    download_dialog.dismiss();
                download_dialog = null;
            }
        }
    };
    final Runnable mProgressUpdate = new Runnable()
    {
        public void run()
        {
            if (download_dialog != null)
                download_dialog.setMessage(progress);
        }
    };
    final Runnable mProcessEnd = new Runnable()
    {
        public void run()
        {
            try
            {
                // No dialog is shown once the activity is finishing. Any exception while showing
                // it is logged.
                if (!isFinishing())
                {
                    new AlertDialog.Builder(BasketList.this)
                    .setMessage(progress)
                    .setNegativeButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        })
                        .show();
                }
            }
            catch (Exception e)
            {
                 Log.e("!EXC", "exception", e);
            }
        }
    };
    final Runnable mProcessError = new Runnable()
    {
        public void run()
        {
            try
            {
                if (!isFinishing())
                {
                    new AlertDialog.Builder(BasketList.this)
                    .setMessage(progress)
                    .setPositiveButton(getResources().getString(R.string.REPEAT), new DialogInterface.OnClickListener()
                    {

                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Retries the last started position, which resumes from the stored
                            // PROGRESS.
                            startDownload(downloadPosition);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.CLOSE), new DialogInterface.OnClickListener()
                    {

                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        }
                    })
                    .show();
                }
            }
            catch (Exception e)
            {
                 Log.e("!EXC", "exception", e);
            }
        }
    };

    final Runnable mProcessErrorDownloading = new Runnable()
    {
        public void run()
        {
            try
            {
                // Unlike mProcessError, this dialog is built without an isFinishing check. Any
                // exception it throws is logged.
                new AlertDialog.Builder(BasketList.this)
                .setMessage(progress)
                .setPositiveButton(getResources().getString(R.string.REPEAT), new DialogInterface.OnClickListener()
                {

                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        startDownload(downloadPosition);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.CLOSE), new DialogInterface.OnClickListener()
                {

                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                })
                .show();
            }
            catch (Exception e)
            {
                 Log.e("!EXC", "exception", e);
            }
        }
    };
    private String toast_text = "";
    /**
     * Shows toast_text briefly, so toast_text must be set before this is posted.
     */
    final Runnable mShowToast = new Runnable()
    {
        public void run()
        {
        Toast.makeText(BasketList.this, toast_text, Toast.LENGTH_SHORT).show();
        }
    };


    /**
     * Transliteration table indexed by a letter's offset from lowercase 'а', with 32 entries.
     */
    String[] transcript = {"a","b","v","g","d","e","j","z","i","y","k","l",
            "m","n","o","p","r","s","t","u","f","h","c","ch","sh","sch","y","y","'","ye","yu","ya"};
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before startRemoveManager, whose loop runs only while this instance is current.
        instance = this;
        setContentView(R.layout.basket_list);
        
        // Clears the previous list object, then replaces it with the loaded orders.
        data.clear();
        data = OrderInfo.loadOrders();
        SimpleAdapter adapter = new SimpleAdapter(this,
            data,
            R.layout.basket_list_item,
            new String[] { "ARTIST NAME", "TRACK NAME" },
            new int[] { R.id.artist_name, R.id.track_name });
        setListAdapter(adapter);
        // The placeholder is added after binding, into the same list object, so the adapter still
        // shows it.
        if (data.size() == 0)
        {
            Map<String, String> map = new HashMap<String, String>();
            map.put("TRACK NAME", getResources().getString(R.string.EMPTY_LIST));
            data.add(map);
        }
        // Starts the worker that erases removed orders until the activity finishes or is replaced.
        startRemoveManager();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        mMenu = menu;
        mMenu.add(getResources().getString(R.string.REMOVE_ALL));
        mMenu.add(getResources().getString(R.string.HELP));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent = null;
        String title = item.getTitle().toString();
        if (title.equals(getResources().getString(R.string.REMOVE_ALL)))
        {
            // Asks OrderInfo to remove every order, then replaces the rows with the placeholder.
            OrderInfo.removeAll();
            data.clear();
            Map<String, String> map = new HashMap<String, String>();
            map.put("TRACK NAME", getResources().getString(R.string.EMPTY_LIST));
            data.add(map);
            onContentChanged();
        }
        else if (title.equals(getResources().getString(R.string.HELP)))
        {
            intent = new Intent(this, Help.class);
        }
        if (intent != null)
            startActivity(intent);
        return false;
    }
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Clearing the flag ends the copy loop, and the activity finishes as well.
        downloading_in_process = false;
        download_dialog = null;
        finish();
    }
    
    public void download(int position)
    {
        InputStream is = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        URLConnection conn = null;
        // saved counts bytes written, including any resumed part. totalSize is the expected file
        // length.
        int len, totalSize = 0, saved = 0;
        String filename;
        try
        {
            StringBuilder debug = new StringBuilder();
            String url = data.get(position).get("URL");
            // Also serves as the base for the saved file name.
            filename = data.get(position).get("ARTIST NAME") + " - " + data.get(position).get("TRACK NAME");
            conn = new URL(url).openConnection();
            conn.connect();

            // The order's stored size when the header is missing.
            totalSize = conn.getHeaderFieldInt("Content-Length", Integer.parseInt(data.get(position).get("SIZE")));
            String content_disposition = conn.getHeaderField("Content-Disposition");
            is = conn.getInputStream();
            bis = new BufferedInputStream(is);
            File f;
            // The result of mkdir is ignored, so an existing Music folder is fine.
            new File(Environment.getExternalStorageDirectory().getPath() + "/Music").mkdir();
            String extension = ".mp4";
            if (content_disposition != null && !content_disposition.equals(""))
            {
                // Takes 4 characters from the last '.' after "filename=". For example, `attachment;
                // filename=song.mp3` gives ".mp3". Without a usable header or a '.' in the file
                // name the extension stays ".mp4".
                int index = content_disposition.indexOf("filename=");
                int dot = content_disposition.lastIndexOf(".");
                if (index > 0 && dot > index)
                    extension = content_disposition.substring(dot, dot + 4);
            }
            // For example, "Artist - Song" with ".mp3" becomes "Music/Artist__Song.mp3" under
            // external storage.
            f = new File(Environment.getExternalStorageDirectory().getPath()
                    + "/Music/" + getFilename(filename) + extension);

            // Resume a partial download by skipping the bytes already saved
            saved = Integer.parseInt(data.get(position).get("PROGRESS"));
            // A resume skips the saved bytes of the incoming stream. A fresh download creates the
            // file instead.
            if (saved > 0)
            {
                int skipped = 0;
                while (skipped < saved)
                {
                    // skip may return fewer bytes than asked, so it loops until the saved count is
                    // passed. It returns 0 at the end of a stream shorter than the saved count.
                    long skip = bis.skip(saved - skipped);
                    if (skip == 0)
                        break;
                    skipped += skip;
                }
            }
            else
                f.createNewFile();
                
            // Append mode only for a resumed download, which continues the existing file.
            bos = new BufferedOutputStream(new FileOutputStream(f, saved > 0));

            byte buf[] = new byte[16384];
            // Checked before each chunk, so a cancel ends the copy with saved below totalSize.
            while (downloading_in_process)
            {
                // Sizes are shown in kilobytes. For example, 524288 of 3145728 bytes shows
                // "512/3072".
                progress = debug.toString()
                        + getResources().getString(R.string.WAS_LOADED)
                        + "\n"
                        + (saved / 1024)
                        + '/'
                        + (totalSize / 1024)
                        + ' '
                        + getResources().getString(R.string.KB);
                mHandler.post(mProgressUpdate);
                    Log.e("pro", saved + "b");
                len = bis.read(buf, 0, buf.length);
                // read returns -1 at the end of the stream, which ends the loop.
                if (len < 1)
                    break;
                bos.write(buf, 0, len);
                // Flushed every chunk, so the file length stays close to the count kept in saved.
                bos.flush();
                saved += len;
            }
            bos.close();
            bis.close();
            is.close();
            // Only an exact byte match counts as complete. A cancel or a short stream leaves saved
            // below totalSize and offers REPEAT.
            if (saved == totalSize)
            {
                progress = 
                    getResources().getString(R.string.SAVED_IN_PHONE)
                    + ' '
                    + getResources().getString(R.string.SAVED_TRACK_NAME)
                    + " '"
                    + data.get(position).get("TRACK NAME")
                    + "' "
                    + getResources().getString(R.string.SAVED_PATH)
                    + ' '
                    + f.getPath();
                mHandler.post(mProcessEnd);
            }
            else
            {
                progress = getResources().getString(R.string.NETWORK_UNAVAILABLE);
                mHandler.post(mProcessErrorDownloading);
            }
        }
        catch (Exception e)
        {
            // Any exception, such as a bad URL or a storage error, ends in the retryable error
            // dialog.
            progress = getResources().getString(R.string.NETWORK_UNAVAILABLE);
            mHandler.post(mProcessError);
        }
        finally
        {
            // A finished file resets PROGRESS to 0, so a later download starts over. Otherwise the
            // partial count is stored for REPEAT to resume. For example, an interruption at
            // 1048576 bytes stores "1048576".
            if (saved > 0 && saved == totalSize)
                data.get(position).put("PROGRESS", "0");
            else
                data.get(position).put("PROGRESS", saved + "");
            // Only orders carrying an ID are saved back through OrderInfo.
            if (data.get(position).containsKey("ID"))
                OrderInfo.saveOrder(Integer.parseInt(data.get(position).get("ID")));
        }
        // Cleared after the finally block, whether the download succeeded or failed.
        downloading_in_process = false;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The dialog id is the row position, and the builder's listener captures it as pos.
        downloadPosition = id;
        final int pos = downloadPosition;
        return new AlertDialog.Builder(this).setItems(
            new String[] {getResources().getString(R.string.DOWNLOAD_START), getResources().getString(R.string.REMOVE)},
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (which == 0)
                        startDownload(pos);
                    else if (which == 1)
                    {
                        Log.e("remove", pos + "");
                        // Removes the row from the shown list and passes the removed map to
                        // OrderInfo. The cast relies on the rows being HashMaps.
                        HashMap<String, String> to_remove = (HashMap<String, String>)data.remove(pos);
                        OrderInfo.remove(to_remove);
                        if (data.size() == 0)
                        {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("TRACK NAME", getResources().getString(R.string.EMPTY_LIST));
                            data.add(map);
                        }
                        onContentChanged();
                    }
                }
                }).create();
    }
    
    private void startDownload(final int pos)
    {
        // Indeterminate and cancelable, with this activity as the cancel listener, so a cancel
        // goes to onCancel.
        download_dialog = ProgressDialog.show(BasketList.this,
            "",
            getResources().getString(R.string.LOADING),
            true,
            true,
            BasketList.this);
        downloading_in_process = true;
        downloadPosition = pos;
        // Runs the download off the UI thread. The completion runnable is posted after download
        // returns.
        new Thread()
        {
            public void run()
            {
                download(pos);
                mHandler.post(mDownloadComplete);
            }
        }.start();
    }
    
    /**
     * Polls OrderInfo's removed-orders map until the activity finishes or a newer basket, such as
     * the one recreated after a rotation, takes over, yielding while the map is empty. The "ALL
     * REMOVED" key erases everything. Otherwise one order is erased per pass, under key "ID" + id.
     */
    private void startRemoveManager()
    {
        new Thread()
        {
            public void run()
            {
                int index;
                HashMap<String, HashMap<String, String>> removed_orders = OrderInfo.getRemoved();
                // Stops once a newer basket is created or this one finishes. Until then it spins,
                // yielding while nothing is queued.
                while (instance == BasketList.this && !BasketList.this.isFinishing())
                {
                    if (removed_orders.size() > 0)
                    {
                        // The "ALL REMOVED" marker erases every order in one pass and is removed
                        // before other entries are handled.
                        if (removed_orders.containsKey("ALL REMOVED"))
                        {
                            OrderInfo.eraseAll();
                            removed_orders.remove("ALL REMOVED");
                        }
                        else
                        {
                            // Takes the ID of whichever entry the values view lists first. The
                            // entry is then removed by the key "ID" plus that id, which relies on
                            // entries being stored under that key.
                            index = Integer.parseInt(
                                removed_orders.values()
                                .toArray((HashMap<String, String>[])new HashMap<?, ?>[0])[0].get("ID"));
                            OrderInfo.erase(index);
                            removed_orders.remove("ID" + index);
                        }
                    }
                    else
                        Thread.yield();
                }
            }
        }
        .start();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        if (!data.get(position).get("TRACK NAME").equals(getResources().getString(R.string.EMPTY_LIST)))
        {
            showDialog(position);
        }
    }
    
    // Transliterates Cyrillic letters, keeps Latin letters and digits, turns spaces into underscores
    private String getFilename(String name)
    {
        String fname = "";
        for (int i = 0; i < name.length(); i++)
        {
            char ch = name.charAt(i);
            // Lowercase 'б' is 1073, giving index 1, "b". Uppercase 'Т' is 1058, giving 1058 -
            // 1072 + 32 = 18, "t", so both cases give lowercase output.
            if (ch >= 'а' && ch <= 'я')
                fname += transcript[ch - 1072];
            else if (ch >= 'А' && ch <= 'Я')
                fname += transcript[ch - 1072 + 32];
            else if (ch >= 'a' && ch <= 'z'
                    || ch >= 'A' && ch <= 'Z'
                    || ch >= '0' && ch <= '9')
                fname += ch;
            // Other characters, such as '-' or '.', are dropped. For example, "Artist - Song 2"
            // becomes "Artist__Song_2".
            if (ch == ' ')
                fname += "_";
        }
        return fname;
    }

    /**
     * Returns the latest created basket, or null if none has been created.
     */
    public static BasketList getInstance()
    {
        return instance;
    }
}
