/*
 * Shows one learning category: an inline ExoPlayer preview at the top, an HTML description in a
 * WebView, and a list of lessons fetched from the server, with favorite and comment buttons. The
 * player, its overlay views and the current video settings live in static fields, so the static
 * methods can act on whatever views the last onCreate bound while being given only a Context.
 * playVideo releases any previous player and builds a new one; when a preview limit applies,
 * seekWhenReady polls the position each second and, at the limit, shows a login or buy popup and
 * releases the player. Tapping the top overlay hands the URL, position and limit to
 * activity_video_player. The lesson list and favorite toggle are Volley POSTs that send the
 * AppConfig session fields and update the adapter and star icon from JSON replies.
 */
package com.quavonex.bourseamuz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import com.quavonex.bourseamuz.Other.AppConfig;
import com.quavonex.bourseamuz.Other.PopupHelper;
import com.quavonex.bourseamuz.adapter.LearnListAdapter;
import com.quavonex.bourseamuz.fragment.FavoritesFragment;
import com.quavonex.bourseamuz.model.LearnItem;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class activity_show_learn extends AppCompatActivity {

    /**
     * Static so the static methods can reach it; each onCreate rebinds it, and showBuyPopup uses
     * it as the popup anchor.
     */
    private static RelativeLayout mediaPlayerLayout;
    /**
     * Current player, or null after releasePlayer; onCreate relies on playVideo having just built
     * one, and attachSubtitle runs only inside playVideo after the player exists.
     */
    private static SimpleExoPlayer player;
    private static PlayerView playerView;
    /**
     * The forward, rewind and pause overlays are shown and hidden together with the built-in
     * controller.
     */
    private static RelativeLayout forwardLayout;
    private static RelativeLayout rewindLayout;
    private static RelativeLayout pauseLayout;
    /**
     * Loading overlay, shown when a non-empty movie URL starts and hidden once playback is ready.
     */
    private static RelativeLayout progressLayout;
    /**
     * Tappable strip that opens full-screen playback; the tap only acts when videoUrl is
     * non-empty.
     */
    private static RelativeLayout topLayout;
    private static ImageView playPauseIcon;
    private static ProgressBar loadingProgress;
    private static TextView errorText;
    /**
     * Holds the source for a plain movie or an HLS stream; the subtitle path prepares its own
     * local merged source instead.
     */
    private static MediaSource mediaSource;
    /**
     * Set only from a non-empty movie URL; onCreate starts it as an empty string, which disables
     * the full-screen tap.
     */
    private static String videoUrl;
    /**
     * Keeps the one-second free-time poll going; cleared when the limit is reached, when a new
     * video starts and on back.
     */
    private static boolean pendingSeek;
    /**
     * Preview limit in player milliseconds, recorded when the gate is applied so it can be passed
     * on to full-screen playback and resumePlayback; 0 means no limit was recorded.
     */
    private static long freeTimeLimit;

    /**
     * Category id and HTML description from the launching intent; static so the login popup can
     * pass them to the login screen.
     */
    public static String catId;
    public static String catDesc;
    /**
     * Read from the need_acc extra and compared with "T" when deciding whether the free-time gate
     * applies.
     */
    private static String needAcc;
    /**
     * Millisecond position that resumePlayback restarts from; reset to 0 on each onCreate, and
     * resumePlayback does nothing while it is 0.
     */
    public static long savedPosition;
    /**
     * Backing list of the adapter; the list reply adds one LearnItem per entry that has every
     * expected key.
     */
    private List<LearnItem> items;
    private LearnListAdapter adapter;
    private FrameLayout loadingLayout;
    private RecyclerView recyclerView;
    private LinearLayout mainLayout;
    RelativeLayout favLayout;
    private ImageView favIcon;
    /**
     * "T" or "F" once the list reply has been parsed, empty before; decides whether a tap sends
     * fav_new or fav_del.
     */
    private String favState;
    private ProgressBar favProgress;
    /**
     * Set on any favorite tap by a user with a name; on back it triggers the favorites refresh.
     */
    private boolean favChanged;

    private RelativeLayout adsCloseLayout;

    /**
     * Retry counter for loadLearnList; see its error listener.
     */
    private int loadAttempts;

    /**
     * Bundle keys used by onSaveInstanceState to store the AppConfig session values and by
     * onCreate to read them back; both methods must use the same key for each value.
     */
    private String keyAg, keyUserName, keyTosal, keyStateAcc, keyLoginState, keyToken, keyStateUser, keyBody, keyStateShowAcc, keySecret, keyDesimal;

    /**
     * Restores session values after recreation, resets per-screen state, builds an empty player so
     * listeners can be attached, wires every control, and starts the lesson request when the
     * intent has extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_learn);

        adsCloseLayout = findViewById(R.id.RelClosAds);
        RelativeLayout closeAdsButton = findViewById(R.id.RelClosAdsBtn);

        keyAg = "ag_Config";
        keyUserName = "user_name_Config";
        keyTosal = "tosal_Config";
        keyStateAcc = "StateAcc_Config";
        keyLoginState = "LoginState";
        keyToken = "token_Config";
        keyStateUser = "state_user_Config";
        keyBody = "Body";
        keyStateShowAcc = "StateShowAcc";
        keySecret = "Au47ds54fc2z3q";
        keyDesimal = "Desimental54444";

        // Only after recreation: the static AppConfig fields may have been lost with the process,
        // so they are read back from the bundle that onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            AppConfig.agConfig = savedInstanceState.getString(keyAg);
            AppConfig.userName = savedInstanceState.getString(keyUserName);
            AppConfig.tosal = savedInstanceState.getString(keyTosal);
            AppConfig.accountState = savedInstanceState.getString(keyStateAcc);
            AppConfig.loginState = savedInstanceState.getString(keyLoginState);
            AppConfig.token = savedInstanceState.getString(keyToken);
            AppConfig.userState = savedInstanceState.getString(keyStateUser);
            AppConfig.body = savedInstanceState.getString(keyBody);
            AppConfig.showAccount = savedInstanceState.getString(keyStateShowAcc);
            AppConfig.secret = savedInstanceState.getString(keySecret);
            activity_main.catsUrl = savedInstanceState.getString(keyDesimal);
        }

        // These defaults keep the later equals calls on userName and loginState from failing on
        // null; an empty name and "F" make the click handlers treat the user as not logged in.
        if (AppConfig.userName == null) {
            AppConfig.userName = "";
        }
        if (AppConfig.loginState == null) {
            AppConfig.loginState = "F";
        }
        // Static fields outlive a single instance of this screen, so each onCreate clears whatever
        // an earlier instance left.
        savedPosition = 0;
        pendingSeek = false;
        freeTimeLimit = 0;
        favChanged = false;
        favState = "";
        catId = "";
        catDesc = "";
        needAcc = "";

        playPauseIcon = findViewById(R.id.ImgRelPuse_ActVideoPlayer);
        pauseLayout = findViewById(R.id.RelPuse_ActVideoPlayer);
        rewindLayout = findViewById(R.id.Rel15SecAfter_ActVideoPlayer);
        forwardLayout = findViewById(R.id.Rel15SecNext_ActVideoPlayer);
        progressLayout = findViewById(R.id.RelProg_ActVideoPlayer);
        topLayout = findViewById(R.id.RelTop_ActVideoPlayer);
        loadingProgress = findViewById(R.id.ProsRelProg_ActVideoPlayer);
        errorText = findViewById(R.id.TxtMsgError_ActActVideoPlayer);
        mediaPlayerLayout = findViewById(R.id.RelMediaPlayer_ActVideoPlayer);
        playerView = findViewById(R.id.exo_playerview);

        videoUrl = "";
        // Must run before player.addListener below: with an empty URL, playVideo still builds a
        // player, so player is non-null, but it hides the progress and top overlays and does not
        // attach the player to the view.
        playVideo(this, videoUrl, "movie", "", 0, 0);

        // Jumps 15 s ahead while the position is before the end, so 30000 ms becomes 45000 ms.
        forwardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player != null) {
                    if (player.getCurrentPosition() < player.getDuration()) {
                        player.seekTo(player.getCurrentPosition() + 15000);
                    }
                }
            }
        });

        // Goes back 15 s, clamped at 0: at 40000 ms it seeks to 25000 ms, and at 10000 ms it seeks
        // to 0.
        rewindLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player != null) {
                    if (player.getCurrentPosition() > 15000) {
                        player.seekTo(player.getCurrentPosition() - 15000);
                    } else {
                        player.seekTo(0L);
                    }
                }
            }
        });

        // Toggles playWhenReady and the icon directly; the player listener sets the same icon
        // again when the state change arrives.
        pauseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player != null) {
                    if (player.getPlayWhenReady()) {
                        player.setPlayWhenReady(false);
                        playPauseIcon.setImageDrawable(getResources().getDrawable(R.drawable.replay_play));
                    } else {
                        player.setPlayWhenReady(true);
                        playPauseIcon.setImageDrawable(getResources().getDrawable(R.drawable.replay_puse));
                    }
                }
            }
        });

        // This listener is attached to the empty player built above; the next playVideo call
        // releases that player, and after that only the listener added inside playVideo is active.
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                errorText.setText("متاسفانه مشکلی در پخش وجود دارد");
                loadingProgress.setVisibility(View.GONE);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playWhenReady && playbackState == Player.STATE_READY) {
                    progressLayout.setVisibility(View.GONE);
                }
                if (playWhenReady) {
                    playPauseIcon.setImageDrawable(getResources().getDrawable(R.drawable.replay_puse));
                } else {
                    playPauseIcon.setImageDrawable(getResources().getDrawable(R.drawable.replay_play));
                }
            }
        });

        // Hands playback to the full-screen activity with position, free-time limit and category
        // as string extras. The inline player is released first, so onResume later finds no player
        // to restart.
        topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!videoUrl.equals("")) {
                    Intent intent = new Intent(activity_show_learn.this, activity_video_player.class);
                    intent.putExtra("url", videoUrl);
                    intent.putExtra("stream", "movie");
                    intent.putExtra("title", "video");
                    // The position falls back to "0" when the player is already gone, for example
                    // after the free-time limit released it.
                    intent.putExtra("duration", player != null ? "" + player.getCurrentPosition() : "0");
                    intent.putExtra("FreeTimePlay", "" + freeTimeLimit);
                    intent.putExtra("need_acc", "" + needAcc);
                    intent.putExtra("cat_id", "" + catId);
                    intent.putExtra("cat_des", "" + catDesc);
                    releasePlayer();
                    startActivity(intent);
                }
            }
        });

        loadingLayout = findViewById(R.id.FrmLoading_ActShowLearn);
        recyclerView = findViewById(R.id.Recycler_ActShowLearn);
        RelativeLayout comment = findViewById(R.id.RelComment_ActShowLearn);
        RelativeLayout backBtn = findViewById(R.id.RelIcBack_ToolBarActShowLearn);
        favLayout = findViewById(R.id.RelIcFav_ToolBarActShowLearn);
        mainLayout = findViewById(R.id.LinMain_ActShowLearn);
        WebView webViewDes = findViewById(R.id.WebView_ActShowLearn);

        favIcon = findViewById(R.id.IcFav_ToolBarActShowLearn);
        favProgress = findViewById(R.id.Progress_ToolBarActShowLearn);

        // Makes the list scroll together with the surrounding layout instead of on its own.
        recyclerView.setNestedScrollingEnabled(false);
        // Hidden until the list reply arrives, which is also when favState is set.
        favLayout.setVisibility(View.GONE);
        loadAttempts = 0;

        items = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LearnListAdapter(items, this, recyclerView);
        recyclerView.setAdapter(adapter);

        // Without extras, catId stays empty, no list is requested and the favorite button stays
        // hidden.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            catId = bundle.getString("id");
            catDesc = bundle.getString("des");
            needAcc = bundle.getString("need_acc");
            // The description is HTML; it is wrapped by PopupHelper and loaded with the asset
            // folder as base URL, so relative references resolve against the app assets.
            String htmlData = PopupHelper.wrapHtml(catDesc);
            webViewDes.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html; charset=UTF-8", null, "about:blank");
            loadLearnList(this, catId);
        }

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        favLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs a user name and a category, otherwise the login popup is shown; the star
                // is swapped for a spinner until toggleFavorite's reply or error puts it back.
                if (!AppConfig.userName.equals("") && !catId.equals("")) {
                    favChanged = true;
                    favProgress.setVisibility(View.VISIBLE);
                    favIcon.setVisibility(View.GONE);
                    // "F" means not yet a favorite, so the tap adds it; "T", or the empty value
                    // before the first reply, sends a delete.
                    if (favState.equals("F")) {
                        toggleFavorite("fav_new", catId);
                    } else {
                        toggleFavorite("fav_del", catId);
                    }
                } else {
                    showLoginPopup("fav", activity_show_learn.this, favLayout);
                }
            }
        });

        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Comments need both a user name and loginState "T", whereas favorites check only
                // the name.
                if (!AppConfig.userName.equals("") && AppConfig.loginState.equals("T")) {
                    Intent intent = new Intent(activity_show_learn.this, activity_comments.class);
                    intent.putExtra("cat_id", catId);
                    startActivity(intent);
                } else {
                    showLoginPopup("comment", activity_show_learn.this, comment);
                }
            }
        });

        closeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adsCloseLayout.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Stops and frees the current player and clears the static reference; does nothing when there
     * is no player, so lifecycle and click paths can all call it.
     */
    private static void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Rebuilds the player for the last movie URL at savedPosition, with the recorded free-time
     * limit and no subtitles; does nothing while savedPosition is 0.
     */
    public static void resumePlayback(Context context) {
        if (savedPosition > 0) {
            playVideo(context, videoUrl, "movie", "", savedPosition, freeTimeLimit);
        }
    }

    /**
     * stream "tv" plays url as HLS, and any other value plays it as a progressive file, with
     * subtitleUrl merged in when non-empty. startPosition and freeTimePlay are in milliseconds and
     * take effect only when above 0. onCreate must have bound the static views first, since this
     * method reads them.
     */
    public static void playVideo(final Context context, String url, String stream, String subtitleUrl, long startPosition, long freeTimePlay) {
        // The old player is released here; a new player replaces the static reference below.
        releasePlayer();
        pendingSeek = false;
        ViewGroup.LayoutParams layoutParams = mediaPlayerLayout.getLayoutParams();
        int height = layoutParams.height;

        try {
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
            // A fresh player for each call, so listeners added to an earlier player do not carry
            // over.
            player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
            Uri urlUri = Uri.parse(url);

            // The HLS path does not record videoUrl, does not show the overlays and never applies
            // the free-time gate.
            if (stream.equals("tv")) {
                DefaultBandwidthMeter hlsBandwidthMeter = new DefaultBandwidthMeter();
                DefaultDataSourceFactory factory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "oxoo"), hlsBandwidthMeter);
                mediaSource = new HlsMediaSource.Factory(factory).createMediaSource(urlUri);
                player.prepare(mediaSource);
            } else {
                // An empty URL, as passed from onCreate, leaves the new player unprepared and
                // hides the progress and top overlays.
                if (!url.equals("")) {
                    videoUrl = url;
                    progressLayout.setVisibility(View.VISIBLE);
                    topLayout.setVisibility(View.VISIBLE);
                    if (!subtitleUrl.equals("")) {
                        attachSubtitle(context, urlUri, subtitleUrl);
                    } else {
                        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(new DefaultHttpDataSourceFactory("exoplayer"));
                        mediaSource = factory.createMediaSource(urlUri);
                        player.prepare(mediaSource);
                    }
                    // The gate applies only when the account flag is not "T", a positive limit was
                    // given, the category needs an account and account display is "T"; a limit of
                    // 60000 then stops playback once the position reaches 60 s.
                    if (!AppConfig.accountState.equals("T") && freeTimePlay > 0 && needAcc .equals("T") && AppConfig .showAccount .equals("T")) {
                        pendingSeek = true;
                        freeTimeLimit = freeTimePlay;
                        seekWhenReady(context, freeTimePlay);
                    }
                } else {
                    progressLayout.setVisibility(View.GONE);
                    topLayout.setVisibility(View.GONE);
                }
            }
            // The player is attached to the view and started only for a real URL.
            if (!url.equals("")) {
                playerView.setPlayer(player);
                player.setPlayWhenReady(true);
            }
            // A saved position is applied after prepare, for example 90000 to resume at 1:30.
            if (startPosition > 0) {
                player.seekTo(startPosition);
            }

            // Keeps the custom overlay buttons in step with the built-in controller: all four
            // appear when it shows and disappear when it hides.
            playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
                @Override
                public void onVisibilityChange(int visibility) {
                    Log.e("Visibil", String.valueOf(visibility));
                    topLayout.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
                    forwardLayout.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
                    pauseLayout.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
                    rewindLayout.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
                }
            });

            // On error, shows the message and removes the spinner and the top strip; once playback
            // is wanted and ready, the loading and top overlays are hidden.
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    errorText.setText("متاسفانه مشکلی در پخش وجود دارد");
                    loadingProgress.setVisibility(View.GONE);
                    topLayout.setVisibility(View.GONE);
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (playWhenReady && playbackState == Player.STATE_READY) {
                        progressLayout.setVisibility(View.GONE);
                        topLayout.setVisibility(View.GONE);
                    }
                    if (playWhenReady) {
                        playPauseIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.replay_puse));
                    } else {
                        playPauseIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.replay_play));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Checks the position every second; once the free preview time is reached,
    // asks the user to buy an account or log in and stops the player.
    private static void seekWhenReady(final Context context, final long freeTimePlay) {
        // Each tick schedules the next through this method, so the poll continues only while
        // pendingSeek is true and a player exists; once player is null, the chain ends without any
        // popup.
        if (pendingSeek) {
            // new Handler() binds to the calling thread's looper, so the poll must be started from
            // a thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (player != null) {
                            if (player.getCurrentPosition() < freeTimePlay) {
                                Log.d("fdsjfksj", "" + player.getCurrentPosition());
                                seekWhenReady(context, freeTimePlay);
                            } else {
                                // Logged-in users get the buy popup; everyone else gets the login
                                // popup, anchored to the forward button.
                                if (AppConfig.loginState.equals("T")) {
                                    showBuyPopup(context);
                                } else {
                                    showLoginPopup("play", context, forwardLayout);
                                }
                                // The player is released after the popup is shown, and pendingSeek
                                // is cleared so no further tick is scheduled.
                                releasePlayer();
                                pendingSeek = false;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Prepares the shared player with the video merged with a SubRip text track tagged English, so
     * both play on one timeline. It is called only from playVideo after the player is built, and
     * C.TIME_UNSET leaves the subtitle duration unknown.
     */
    private static void attachSubtitle(final Context context, Uri videoUri, String subtitleUrl) {
        Uri subtitleUri = Uri.parse(subtitleUrl);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory factory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getResources().getString(R.string.app_name)), bandwidthMeter);

        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(factory)
                .createMediaSource(videoUri);

        Format textFormat = new Format.Builder().setSampleMimeType("application/x-subrip")
                .setLanguage("en").build();

        SingleSampleMediaSource subtitleSource = new SingleSampleMediaSource.Factory(factory)
                .createMediaSource(subtitleUri, textFormat, C.TIME_UNSET);

        MergingMediaSource mergedSource = new MergingMediaSource(mediaSource, subtitleSource);

        player.prepare(mergedSource);
    }

    /**
     * POSTs the session fields to the select_learn action for catId, then fills the adapter and
     * the star from the reply. The reply must be a JSON object whose list1 and favs values are
     * themselves JSON text.
     */
    private void loadLearnList(final Context context, final String catId) {
        try {
            String url = activity_main.catsUrl + AppConfig.apiPath + "select_learn&id=" + catId;
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Marks a successful load; any later error then gets only two more
                            // retries, from 1 up to 3.
                            loadAttempts = 1;
                            try {
                                // Volley decodes a body as ISO-8859-1 when the response names no
                                // charset; re-encoding with that charset recovers the raw bytes,
                                // which are then read as UTF-8 so non-Latin text comes through
                                // intact.
                                byte[] b = response.getBytes("ISO-8859-1");
                                String str = new String(b, "UTF-8");
                                JSONObject jsonObject = new JSONObject(str);
                                String fetchInformation = jsonObject.getString("list1");
                                String fav = jsonObject.getString("favs");

                                JSONArray jsonArray = new JSONArray(fetchInformation);
                                int leng = jsonArray.length();
                                if (leng > 0) {
                                    // An item with a missing key is skipped, so it never keeps
                                    // values read for the previous item.
                                    String id = "";
                                    String title = "";
                                    String des = "";
                                    String video = "";
                                    String time = "";
                                    String size = "";
                                    String need_time = "";
                                    String teacher = "";
                                    for (int i = 0; i < leng; i++) {
                                        JSONObject object = jsonArray.getJSONObject(i);
                                        try {
                                            id = object.getString("id");
                                            title = object.getString("title");
                                            des = object.getString("des");
                                            video = object.getString("video_url");
                                            time = object.getString("video_time");
                                            size = object.getString("video_size");
                                            need_time = object.getString("play_free_time");
                                            teacher = object.getString("teacher");

                                            items.add(new LearnItem(id, title, des, video, time, size, need_time, teacher, needAcc));
                                            // The adapter is refreshed after each added item, so
                                            // rows appear as they are parsed.
                                            adapter.notifyDataSetChanged();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // favs holds an object whose fav field is "T" for a favorite; any
                                // other value counts as not a favorite.
                                JSONObject jsonObject_2 = new JSONObject(fav);
                                if (jsonObject_2.getString("fav").equals("T")) {
                                    favState = "T";
                                    favIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
                                } else {
                                    favState = "F";
                                    favIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_star));
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Runs whether or not parsing succeeded, so a malformed reply still
                            // reveals the screen and the favorite button, showing whatever items
                            // were parsed.
                            loadingLayout.setVisibility(View.GONE);
                            mainLayout.setVisibility(View.VISIBLE);
                            favLayout.setVisibility(View.VISIBLE);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // Retries the same request while fewer than three retries have been
                            // made: starting from 0, that is up to four requests in all before the
                            // error toast.
                            if (loadAttempts < 3) {
                                loadAttempts++;
                                loadLearnList(context, catId);
                            } else {
                                // After the last failure the screen is shown without items, and
                                // the favorite button stays hidden.
                                loadingLayout.setVisibility(View.GONE);
                                Toast.makeText(context, context.getResources().getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
                                loadingLayout.setVisibility(View.GONE);
                                mainLayout.setVisibility(View.VISIBLE);
                            }

                        }
                    }) {
                // Session values sent as form fields; toggleFavorite sends the same four plus the
                // category id.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("user_name", AppConfig.userName);
                    params.put("token", AppConfig.token);
                    params.put("body", AppConfig.body);
                    params.put("ag", AppConfig.agConfig);
                    return params;
                }
            };

            AppConfig.queue(context).add(stringRequest);
            // Called right after the request is queued, not when the reply arrives.
            adapter.setLoading(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Full-screen popup asking the user to log in, worded by state: "play" uses the PleaseByAcc
     * string, "fav" and "comment" have their own texts, and any other value gets the download
     * text. Login opens activity_login with the category extras and finishes the host, so context
     * must be an Activity.
     */
    public static void showLoginPopup(final String state, final Context context, View view) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.popup_buy_account, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable, so the popup takes key input while it is shown.
        popupWindow.setFocusable(true);
        popupWindow.update();

        Button buyBtn = (Button) popupView.findViewById(R.id.PopupBuyAcc_BtnOk);
        Button closeBtn = (Button) popupView.findViewById(R.id.PopupBuyAcc_BtnNo);
        TextView msg = (TextView) popupView.findViewById(R.id.PopupBuyAcc_TxtMsg);

        msg.setText(state.equals("play") ?
                context.getResources().getString(R.string.PleaseByAcc) :
                state.equals("fav") ?
                        "جهت افزودن به لیست علاقه مندی ابتدا وارد حساب کاربری خود شوید" :
                        state.equals("comment") ?
                                "جهت ارسال نظر ابتدا وارد حساب کاربری خود شوید" :
                                "جهت دانلود ابتدا وارد حساب کاربری خود شوید");
        // The shared buy-account layout is reused, so the confirm button is relabelled for login.
        buyBtn.setText("ورود");

        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, activity_login.class);
                intent.putExtra("refrens", "ActDetialsVideo");
                intent.putExtra("id", catId);
                intent.putExtra("des", catDesc);
                intent.putExtra("need_acc", needAcc);
                context.startActivity(intent);
                popupWindow.dismiss();
                ((Activity) context).finish();
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // Centered in the window that holds the given anchor view.
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * action is the API action appended to the path, either "fav_new" or "fav_del" from the click
     * handler.
     */
    private void toggleFavorite(String action, final String categoryId) {
        // POSTs the action with the category id; the reply is a JSON array whose first object
        // carries msg and state.
        String url = activity_main.catsUrl + AppConfig.apiPath + action;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            byte[] b = response.getBytes("ISO-8859-1");
                            String str = new String(b, "UTF-8");
                            JSONArray rootJsonArray = new JSONArray(str);
                            JSONObject jsonObject = rootJsonArray.getJSONObject(0);
                            String msg = jsonObject.getString("msg");
                            String state = jsonObject.getString("state");
                            // state "T" marks the category as added and "Del" as removed; any
                            // other state leaves the icon and favState unchanged, while msg is
                            // still shown.
                            if (state.equals("T")) {
                                favIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
                                favState = "T";
                            } else if (state.equals("Del")) {
                                favIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_star));
                                favState = "F";
                            }
                            Toast.makeText(activity_show_learn.this, msg, Toast.LENGTH_LONG).show();
                            // The spinner is swapped back for the star on success, on a parse
                            // failure and on a network error alike.
                            favProgress.setVisibility(View.GONE);
                            favIcon.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(activity_show_learn.this, getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
                            favProgress.setVisibility(View.GONE);
                            favIcon.setVisibility(View.VISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(activity_show_learn.this, getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
                        favProgress.setVisibility(View.GONE);
                        favIcon.setVisibility(View.VISIBLE);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", AppConfig.userName);
                params.put("token", AppConfig.token);
                params.put("body", AppConfig.body);
                params.put("ag", AppConfig.agConfig);
                params.put("id", categoryId);

                return params;
            }
        };
        AppConfig.queue(this).add(stringRequest);
    }

    /**
     * Popup offering to buy an account; confirming opens activity_account_list and finishes the
     * host, so context must be an Activity. It is anchored to the static player layout, so a
     * screen bound by onCreate is needed.
     */
    private static void showBuyPopup(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.popup_buy_account, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.update();

        Button buyBtn = (Button) popupView.findViewById(R.id.PopupBuyAcc_BtnOk);
        Button closeBtn = (Button) popupView.findViewById(R.id.PopupBuyAcc_BtnNo);
        TextView msg = (TextView) popupView.findViewById(R.id.PopupBuyAcc_TxtMsg);

        msg.setText(context.getResources().getString(R.string.PleaseByAcc));

        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, activity_account_list.class);
                context.startActivity(intent);
                popupWindow.dismiss();
                ((Activity) context).finish();
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        popupWindow.showAtLocation(mediaPlayerLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Pauses playback and stops the free-time poll before leaving.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        pendingSeek = false;
        // The favorites list is refetched only when a favorite was toggled here and
        // activity_main.favoritesAdded is set.
        if (favChanged) {
            if (activity_main.favoritesAdded) {
                FavoritesFragment.clearFavorites();
                FavoritesFragment.fetchFavorites(activity_show_learn.this);
            }
        }
        finish();
    }

    /**
     * Releases the shared static player when this screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("ACTIVITY:::", "DESTROY");
        releasePlayer();
    }

    /**
     * Only pauses, keeping the player and its position so onResume can continue.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.e("ACTIVITY:::", "STOP");
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Pauses without releasing, as onStop does.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.e("ACTIVITY:::", "PAUSE");
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Resumes only a player that still exists; after releasePlayer, such as after the full-screen
     * hand-off or the free-time limit, nothing restarts here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("ACTIVITY:::", "RESUME");
        if (player != null) {
            Log.e("PLAY:::", "RESUME");
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Writes the AppConfig session values and catsUrl under the same keys that onCreate reads
     * after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(keyAg, AppConfig.agConfig);
        outState.putString(keyUserName, AppConfig.userName);
        outState.putString(keyTosal, AppConfig.tosal);
        outState.putString(keyStateAcc, AppConfig.accountState);
        outState.putString(keyLoginState, AppConfig.loginState);
        outState.putString(keyToken, AppConfig.token);
        outState.putString(keyStateUser, AppConfig.userState);
        outState.putString(keyBody, AppConfig.body);
        outState.putString(keyStateShowAcc, AppConfig.showAccount);
        outState.putString(keySecret, AppConfig.secret);
        outState.putString(keyDesimal, activity_main.catsUrl);
    }
}
