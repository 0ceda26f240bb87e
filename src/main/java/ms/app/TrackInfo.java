/*
 * Shows one track's details screen: text taken from the launching intent, a cover image fetched on
 * a background thread with retries, a short prelisten player, and a purchase flow that fetches a
 * short number and price, asks the user to confirm, then sends an SMS and records the order once
 * the send result comes back. Most state is static and shared between the activity instance and
 * worker threads. Background threads write those fields and then post Runnables to the static
 * Handler, so every view change happens on the main thread. The static state field decides which
 * control setNewState draws, and onPause, onCompletion and the purchase button release the player
 * and return state to waiting.
 */
package ms.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.net.URL;

import ms.app.basket.BasketList;
import ms.app.basket.OrderInfo;
import ms.app.communication.HttpAccessor;
import ms.app.communication.RequestData;
import ms.app.communication.Tools;

/**
 * Implements the completion listener so the prelisten player reports the end of its fragment back
 * to this activity.
 */
public class TrackInfo extends Activity implements Constants, MediaPlayer.OnCompletionListener {

    private Menu mMenu;

    /**
     * The three looks of the player area: a play button while waiting, a spinner while the
     * fragment loads, and a stop button while playing.
     */
    private static final int STATE_WAIT = 0;
    private static final int STATE_LOADING_PRELISTEN = 1;
    private static final int STATE_PLAY = 2;

    /**
     * Static, so it outlives a recreated activity; worker threads set it and then post
     * mSetNewState to redraw.
     */
    static int state = STATE_WAIT;

    /**
     * These track fields are filled when the user confirms a purchase and are read later by the
     * SMS result receiver, which runs after the dialog is gone.
     */
    static int track_id;
    static String track_name;
    static String artist_name;
    static String track_url;
    static String track_unique_key;
    static int track_size;
    /**
     * The SMS destination and the price in hundredths, both parsed from the price response; a
     * price of -1 marks a free track.
     */
    static String number;
    static int price;

    /**
     * Counts cover requests since the last finishing destroy; the tenth failed result switches to
     * the placeholder image.
     */
    private static int cover_loading_attempts = 0;

    static String purchase_info;
    /**
     * The most recent activity, set in onCreate; the static listeners and Runnables reach
     * resources, dialogs and the intent through it.
     */
    static TrackInfo instance;
    static ProgressDialog progress_dialog;
    static MediaPlayer player;
    /**
     * The message text for mAlertMessage; it must be assigned before that Runnable is posted.
     */
    static String alert_info;

    static AlertDialog alert_dialog;
    static final Handler mHandler = new Handler();

    /**
     * Dismisses any alert still showing first, so repeated failures leave only one dialog on
     * screen.
     */
    static final Runnable mAlertMessage = new Runnable() {
        public void run() {
            if (alert_dialog != null && alert_dialog.isShowing()) {
                alert_dialog.dismiss();
            }
            alert_dialog = new AlertDialog.Builder(instance).setMessage(alert_info)
                    .setNeutralButton(instance.getResources().getText(R.string.CLOSE), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }
    };


    private static LayoutInflater mInflater;

    private static ViewGroup view;

    private static TableLayout loading_view;
    private static ProgressBar progress_bar;

    private ImageButton btn;
    private ProgressBar bar;

    private static Button purchase_btn;

    /**
     * Cached statically, so a recreated activity shows the cover again without another network
     * request.
     */
    private static Bitmap cover;

    /**
     * cover_url is the address of the latest request. mCoverWasReceived compares it with the URL
     * stored in the response, so a result that belongs to another request is ignored.
     */
    private static URL cover_url;
    private RequestData cover_request_data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.track_info_form);

        setExtraToView("ARTIST NAME", R.id.artistName);
        setExtraToView("TRACK NAME", R.id.trackName);
        setExtraToView("TRACK DURATION", R.id.durationInfo);
        setExtraToView("TRACK SIZE", R.id.sizeInfo);

        Intent intent = getIntent();
        // Defaults to -1 when the extra is absent; every request URL below is built from this id.
        track_id = intent.getIntExtra("TRACK ID", -1);


        mInflater = LayoutInflater.from(this);

        view = (ViewGroup) findViewById(R.id.playerNavigation);


        progress_bar = (ProgressBar) findViewById(R.id.progress_horizontal);
        purchase_btn = (Button) findViewById(R.id.purchaseBTN);
        purchase_btn.setOnClickListener(PurchaseButtonAction);

        view.removeView(loading_view);

        // Even a cached cover is applied through a posted Runnable, so it runs after onCreate has
        // finished building the layout.
        if (cover == null)
            loadCover();
        else
            mHandler.post(mCoverWasReceived);

        setNewState();

    }

    /**
     * Rebuilds the player area from the current state. The isFinishing check matters because
     * worker threads post this after the activity may already be closing. One ImageButton is
     * inflated once and reused for both play and stop, and only its background is swapped.
     */
    final void setNewState() {
        if (!isFinishing()) {
            LinearLayout group_view = (LinearLayout) findViewById(R.id.playerNavigation);
            group_view.removeAllViews();

            switch (state) {
                case STATE_WAIT:
                    if (btn == null) {
                        btn = (ImageButton) mInflater.inflate(R.layout.image_button, null);
                        btn.setOnClickListener(ListenButtonAction);
                    }
                    btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.play));
                    group_view.addView(btn);
                    break;
                case STATE_LOADING_PRELISTEN:
                    if (bar == null)
                        bar = (ProgressBar) mInflater.inflate(R.layout.loading_progress, null);
                    group_view.addView(bar);
                    break;
                case STATE_PLAY:
                    if (btn == null) {
                        btn = (ImageButton) mInflater.inflate(R.layout.image_button, null);
                        btn.setOnClickListener(ListenButtonAction);
                    }
                    btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.stop1));
                    group_view.addView(btn);
                    break;

            }

            // Tells the activity its view hierarchy changed after the child views were swapped.
            onContentChanged();
        }
    }

    /**
     * Works as a toggle. While playing, it stops the player on a worker thread and shows the play
     * button. Otherwise it shows the spinner, then a worker thread downloads the fragment if
     * needed, starts playback and starts the progress poller.
     */
    private static View.OnClickListener ListenButtonAction = new View.OnClickListener() {
        public void onClick(View v) {
            if (player != null && player.isPlaying()) {
                // stop and reset run off the main thread; only the progress bar reset is posted
                // back.
                new Thread() {
                    public void run() {
                        player.stop();
                        player.reset();
                        mHandler.post(mResetProgressBar);
                    }
                }.start();
                state = STATE_WAIT;
                instance.setNewState();
            } else {

                state = STATE_LOADING_PRELISTEN;
                instance.setNewState();

                // Captures the activity seen at click time, so the finishing checks below test
                // that screen even if instance is later reassigned.
                final TrackInfo screen = instance;

                new Thread() {
                    public void run() {
                        try{
                            String prelisten_url = "http://moreproxy.example/metainfo.ashx?type=prelisten&track=" + track_id;
                            URL url = new URL(prelisten_url);
                            SharedPreferences sp = instance.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
                            // Holds the URL of the last fragment downloaded. When it matches, the
                            // download is skipped and the stored file is played again. The empty
                            // default means the first click always downloads.
                            String stored = sp.getString("PRELISTEN URL", "");
                            alert_info = "";
                            if (!stored.equals(prelisten_url)) {
                                // A non-empty return is treated as failure, and any such text is
                                // replaced below by the generic unavailable message.
                                alert_info = HttpAccessor.getTrackPrelisten(url, instance);
                            }
                            if (!alert_info.equals("")) {
                                alert_info = instance.getResources().getString(R.string.TRACK_UNAVAILABLE);
                                mHandler.post(mAlertMessage);
                                state = STATE_WAIT;
                                mHandler.post(instance.mSetNewState);
                            } else {
                                if (screen != null && !screen.isFinishing()) {
                                    // The URL is saved only after a successful fetch, so a later
                                    // click on the same track reuses the file instead of
                                    // downloading it again.
                                    SharedPreferences.Editor ed = sp.edit();
                                    ed.putString("PRELISTEN URL", prelisten_url);
                                    ed.commit();
                                    if (player == null)
                                        player = new MediaPlayer();
                                    player.setOnCompletionListener(instance);
                                    // the prelisten fragment is stored by HttpAccessor in this private file
                                    FileInputStream fragment = instance.openFileInput("modp_p");
                                    // Plays from the file's descriptor. Closing the stream right
                                    // after setDataSource returns is allowed by MediaPlayer.
                                    player.setDataSource(fragment.getFD());
                                    fragment.close();
                                    player.prepare();
                                    player.start();

                                    // Polls while the player is playing and posts a progress
                                    // update each pass. Once another thread releases the player,
                                    // the loop ends or the exception stops it.
                                    new Thread() {
                                        public void run() {
                                            try {
                                                while (player != null && player.isPlaying()) {
                                                    mHandler.post(mUpdateProgressBar);
                                                    Thread.yield();
                                                }
                                            } catch (Exception ex) {
                                                // the main thread released the player on completion or pause
                                            }
                                        }
                                    }.start();
                                    state = STATE_PLAY;
                                }
                            }
                            // Posted on both the success path and the declined-screen path, so the
                            // spinner is always replaced.
                            if (screen != null && !screen.isFinishing())
                                mHandler.post(instance.mSetNewState);
                        }catch(Exception ex){
                            // Any failure, such as a bad URL, a missing file or a failed prepare,
                            // lands here: an unavailable message and a return to waiting.
                            alert_info = instance.getResources().getString(R.string.TRACK_UNAVAILABLE);
                            mHandler.post(mAlertMessage);
                            state = STATE_WAIT;
                            mHandler.post(instance.mSetNewState);
                        }
                    }
                }.start();
            }
        }
    };

    /**
     * Converts the position to percent, for example 15000 ms of a 30000 ms fragment gives
     * 15000*100/30000 = 50.
     */
    static final Runnable mUpdateProgressBar = new Runnable() {
        public void run() {
            if (player != null && player.isPlaying()) {
                int cur_pos = player.getCurrentPosition();
                int max_pos = player.getDuration();
                progress_bar.setProgress(cur_pos * 100 / max_pos);
            }
        }
    };

    static final Runnable mResetProgressBar = new Runnable() {
        public void run() {
            progress_bar.setProgress(0);
        }
    };

    /**
     * An instance Runnable, so background posts redraw this particular activity rather than
     * whatever instance holds.
     */
    final Runnable mSetNewState = new Runnable() {
        public void run() {
            TrackInfo.this.setNewState();
        }
    };

    /**
     * Accepts a result only while the activity is open and the response URL equals the latest
     * request. With no bitmap, it retries through loadCover until the tenth attempt, where the
     * bundled placeholder is used, for example attempts 1 to 9 return null and the tenth shows
     * no_cover.
     */
    final Runnable mCoverWasReceived = new Runnable() {
        public void run() {
            if (!TrackInfo.this.isFinishing() && cover_url != null && cover_request_data != null && cover_request_data.url != null) {
                if (cover_url.equals(cover_request_data.url)) {
                    cover = (Bitmap) cover_request_data.data;
                    if (cover == null) {
                        if (cover_loading_attempts == 10) {
                            cover = BitmapFactory.decodeResource(getResources(), R.drawable.no_cover);
                        }
                    }
                    if (cover != null) {

                        LinearLayout group_view = (LinearLayout) TrackInfo.this.findViewById(R.id.coverImage);

                        group_view.removeAllViews();
                        ImageView cover_view = new ImageView(TrackInfo.this);

                        cover_view.setImageBitmap(cover);

                        // Displays wider than 400 pixels stretch the cover into at least 142 by
                        // 142; narrower ones center it at its own pixel size.
                        if (getWindowManager().getDefaultDisplay().getWidth() > 400) {
                            cover_view.setScaleType(ImageView.ScaleType.FIT_XY);
                            cover_view.setMinimumWidth(142);
                            cover_view.setMinimumHeight(142);
                        } else {
                            cover_view.setScaleType(ImageView.ScaleType.CENTER);
                            cover_view.setMinimumWidth(cover.getWidth());
                            cover_view.setMinimumHeight(cover.getHeight());
                        }

                        group_view.addView(cover_view);
                        TrackInfo.this.onContentChanged();
                    } else {
                        // A null cover here schedules one more request, whose result comes back
                        // through this same Runnable.
                        loadCover();
                    }
                }
            }
        }
    };


    /**
     * The counter is increased before each request. The result is posted in finally, so every
     * attempt, even one that throws, reaches the retry logic in mCoverWasReceived.
     */
    private void loadCover() {
        new Thread() {
            public void run() {
                try {
                    cover_url = new URL("http://moreproxy.example/metainfo.ashx?type=cover&track=" + track_id);
                    cover_loading_attempts++;
                    cover_request_data = HttpAccessor.getCoverAccessor(new RequestData(cover_url)).getCover();
                } catch (Exception e) {
                } finally {
                    mHandler.post(mCoverWasReceived);
                }

            }
        }.start();
    }

    /**
     * A missing extra makes the view INVISIBLE, which keeps its space in the layout. Artist names
     * longer than 50 characters are cut to 50, trimmed, and given an ellipsis.
     */
    private void setExtraToView(String name, int id) {
        Intent intent = getIntent();
        TextView text_view = (TextView) this.findViewById(id);

        String text = intent.getStringExtra(name);
        if (text == null)
            text_view.setVisibility(View.INVISIBLE);
        else{
            if(name.equals("ARTIST NAME") && text.length() > 50)
                text = text.substring(0, 50).trim() + "...";
            text_view.setText(text);
        }

    }

    /**
     * Stops and releases any prelisten player first, then shows a cancelable progress dialog and
     * fetches the price on a worker thread.
     */
    private static View.OnClickListener PurchaseButtonAction = new View.OnClickListener() {
        public void onClick(View v) {

            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                    state = STATE_WAIT;
                    mHandler.post(mResetProgressBar);
                }
                player.release();
                player = null;
                mHandler.post(instance.mSetNewState);
            }


            progress_dialog = ProgressDialog.show(instance, "",
                    instance.getResources().getText(R.string.LOAD_COST_INFO), true, true, null);

            new Thread() {
                public void run() {
                    try {

                        String res = null;
                        // Tries at most nine times: count starts at 1, grows after each attempt,
                        // and the loop stops when a response arrives or count reaches 10.
                        int count = 1;
                        URL url = new URL("http://moreproxy.example/info.ashx?price="+track_id);
                        do{
                            res = HttpAccessor.getPrice(url);
                            count++;
                        }while(res == null && count < 10);
                        if(res != null){
                            // response format: number|price|...
                            int boundOne = res.indexOf("|");
                            int boundTwo = -1;
                            if(boundOne > 0)
                                boundTwo = res.indexOf("|", boundOne+1);

                            if(boundTwo > 0){
                                number = res.substring(0, boundOne);
                                price = 0;
                                try{
                                    if(res.substring(boundOne+1, boundTwo).equals("free"))
                                        price = -1;
                                    else
                                        price = Integer.parseInt(res.substring(boundOne+1, boundTwo));

                                }catch(Exception ex){}
                            }

                            // A free (-1), zero or unparseable price is shown as unavailable, the
                            // same as an empty number.
                            if(number.equals("") || price <= 0){
                               alert_info = ((String) instance.getResources().getText(R.string.TRACK_UNAVAILABLE));
                               mHandler.post(mAlertMessage);
                            }
                            else{
                                // The price is in hundredths, so 150 is shown as 1.5 followed by
                                // the currency text.
                                purchase_info = " "+((price/100F))+MainList.currency;
                                mHandler.post(mPurchase);
                            }
                        }else{
                            alert_info = instance.getResources().getString(R.string.TRACK_UNAVAILABLE);
                            mHandler.post(mAlertMessage);
                        }
                    } catch (Exception ex) {

                    }finally{
                        // Runs on every path, so the dialog closes whether the price was found,
                        // rejected or the request threw.
                        if(progress_dialog != null)
                        {
                          progress_dialog.dismiss();
                          progress_dialog = null;
                        }
                    }                    
                }
            }.start();
        }
    };

    /**
     * Asks the user to confirm the shown price. On confirmation it copies the track details from
     * the intent into the static fields, makes a new key with Tools.generateHexString, builds the
     * download URL and SMS text from the track id and that key, and sends the SMS. Refusing does
     * nothing.
     */
    static final Runnable mPurchase = new Runnable() {
        public void run() {
            new AlertDialog.Builder(instance).setMessage((instance.getResources().getText(R.string.PURCHASE_CONFIRMATION)+purchase_info))
                    .setPositiveButton(instance.getResources().getText(R.string.BUY_DIALOG), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                          Intent intent = instance.getIntent();
                          track_size = intent.getIntExtra("TRACK FILE SIZE", -1);
                          track_name = intent.getStringExtra("TRACK NAME");
                          artist_name = intent.getStringExtra("ARTIST NAME");
                          track_unique_key = Tools.generateHexString(16);
                          // The same key goes into both the download URL and the SMS, so the order
                          // stored later refers to the same key that was sent.
                          track_url = "http://downloads.example/sfc-fisher/index.html?id="+track_id+"_"+track_unique_key;
                          String smsData = "xmlyotapilot3 0 " + track_id + " " + track_unique_key + " "+Device.getSmsName();
                          sendSMS(smsData);      
                        }
                    }).setNegativeButton(instance.getResources().getText(R.string.REFUSE), null).show();
        }
    };

    /**
     * Playback never continues behind another screen; state returns to waiting only if the player
     * was actually playing.
     */
    @Override
    protected void onPause() {

        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
                state = STATE_WAIT;
                mHandler.post(mResetProgressBar);
            }
            player.release();
            player = null;
            mHandler.post(instance.mSetNewState);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Static caches are cleared only when the activity is really finishing, so a configuration
        // change keeps the cover and the attempt count.
        if (isFinishing()) {
            cover = null;
            cover_loading_attempts = 0;

            if (player != null) {
                if (player.isPlaying())
                    player.stop();
                player.release();
                player = null;
            }
            state = STATE_WAIT;
        }
        super.onDestroy();
    }

    /**
     * Shows a progress dialog whose cancel closes the screen. A one-shot receiver for the sent
     * broadcast is registered before sending, so the result cannot arrive unheard. The receiver
     * unregisters itself on its first call.
     */
    static void sendSMS(String message) {

        try {
            progress_dialog = ProgressDialog.show(instance, "",
                    instance.getResources().getText(R.string.ORDER_PROCESSING), true, true,
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            instance.finish();
                        }
                    });

            String SENT = "SMS_SENT";
            // SmsManager fires this broadcast with a result code once sending completes.
            PendingIntent sentPI = PendingIntent.getBroadcast(instance, 0, new Intent(SENT), 0);

            instance.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    arg0.unregisterReceiver(this);
                    if (progress_dialog != null) {
                        progress_dialog.dismiss();
                        progress_dialog = null;
                    }
                    switch (getResultCode()) {

                        // On success the order is recorded through OrderInfo.add, and the basket
                        // opens if the screen is still open.
                        case Activity.RESULT_OK:
                            OrderInfo.add(track_name, artist_name, track_url, String.valueOf(track_id), track_unique_key, track_size, instance);
                            if (!instance.isFinishing()) {
                                Intent intent = new Intent(instance, BasketList.class);
                                instance.startActivity(intent);
                            }
                            break;
                        // These failure codes show a not-sent message; any other code just closes
                        // the dialog.
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            alert_info = instance.getResources().getString(R.string.SMS_WAS_NOT_SENT);
                            mHandler.post(mAlertMessage);
                            break;
                    }
                }
            }, new IntentFilter(SENT));

            SmsManager sms = SmsManager.getDefault();
            // Sent to the number parsed from the price response, with no service-center address
            // and no delivery report.
            sms.sendTextMessage(TrackInfo.number, null, message, sentPI, null);
        } catch (Throwable e) {}

    }

    //Коллбэк на создание меню
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are added without ids, so onOptionsItemSelected tells them apart by their title
        // text.
        this.mMenu = menu;
        mMenu.add(getResources().getString(R.string.SHOPPING_CART));
        mMenu.add(getResources().getString(R.string.HELP));
        return true;
    }

    //Коллбэк на нажатие элемента меню
    public boolean onOptionsItemSelected(MenuItem item) {
        String title = item.getTitle().toString();
        Intent intent = null;
        // Compared against the same resource strings used when the menu was built, so a title
        // change in one place must match the other.
        if (title.equals(getResources().getString(R.string.SHOPPING_CART))) {
            intent = new Intent(this, BasketList.class);
        }
        if (title.equals(getResources().getString(R.string.HELP))) {
            intent = new Intent(this, Help.class);
        }
        if (intent != null)
            startActivity(intent);
        return false;
    }


    /**
     * Called when the fragment ends. It resets the bar and state and releases the player, so the
     * next play click creates a new one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mHandler.post(mResetProgressBar);
        state = STATE_WAIT;
        mHandler.post(mSetNewState);
        if (player != null) {
            player.release();
            player = null;
        }
    }

}
