/*
 * Plays one video full screen with ExoPlayer, using the launch extras for the address, stream
 * kind, title, start position and an optional subtitle. onCreate builds the player and one of
 * three sources (HLS for "tv", progressive merged with a subtitle track, or plain progressive),
 * seeks to the start position and wires the overlay buttons. When the account state isn't "T" and
 * a free-time limit applies, a one-second polling loop compares the play position with that limit.
 * Once the limit is reached, it shows a login or buy-account popup and releases the player. Shared
 * AppConfig strings are written to the saved instance state and read back when the activity is
 * recreated. Back press hands the current position to activity_show_learn before closing.
 */
package com.quavonex.bourseamuz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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
import com.quavonex.bourseamuz.Other.PersianNumbers;
import com.google.android.exoplayer2.ui.PlayerView;

public class activity_video_player extends AppCompatActivity {

    PlayerView playerView;
    String videoUrl;
    /**
     * Built in onCreate and set to null by releasePlayer, which is why every handler and lifecycle
     * method checks it for null first.
     */
    SimpleExoPlayer player;
    private ImageView playPauseImage;

    private RelativeLayout topLayout,playPauseLayout,next15Layout,back15Layout;
    RelativeLayout progressLayout;
    private ProgressBar progressBar;
    private TextView errorText;

    /**
     * Gates the polling in scheduleFreePlayCheck. It is set true only when all free-time
     * conditions hold, and cleared when the limit is reached or on back press, which makes the
     * next scheduled call return without rescheduling.
     */
    private boolean freeTimeActive;
    RelativeLayout mediaContainer,backLayout;

    /**
     * Bundle keys under which onSaveInstanceState stores the AppConfig fields; onCreate reads them
     * back with the same keys, so both places must stay in step.
     */
    private String keyAgreement,keyUserName,keyTosal,keyAccountState,keyLoginState,keyToken,keyUserState,keyBody,keyShowAccount,keySecret;
    String streamType = "";

    /**
     * Holds the source for the "tv" and plain progressive paths only; preparePlayer builds its own
     * local sources, so this field stays unset on the subtitle path.
     */
    MediaSource mediaSource;

    private String catId,catDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_player);

        freeTimeActive = false;

        //keys forBundle
        keyAgreement = "ag_Config";
        keyUserName = "user_name_Config";
        keyTosal = "tosal_Config";
        keyAccountState = "StateAcc_Config";
        keyLoginState = "LoginState";
        keyToken = "token_Config";
        keyUserState = "state_user_Config";
        keyBody = "Body";
        keyShowAccount = "StateShowAcc";
        keySecret = "Au47ds54fc2z3q";

        // Runs only on recreation; on a first launch AppConfig keeps whatever values it already
        // holds.
        if (savedInstanceState != null){
            AppConfig.agConfig = savedInstanceState.getString(keyAgreement);
            AppConfig.userName = savedInstanceState.getString(keyUserName);
            AppConfig.tosal = savedInstanceState.getString(keyTosal);
            AppConfig.accountState = savedInstanceState.getString(keyAccountState);
            AppConfig.loginState = savedInstanceState.getString(keyLoginState);
            AppConfig.token = savedInstanceState.getString(keyToken);
            AppConfig.userState = savedInstanceState.getString(keyUserState);
            AppConfig.body = savedInstanceState.getString(keyBody);
            AppConfig.showAccount = savedInstanceState.getString(keyShowAccount);
            AppConfig.secret = savedInstanceState.getString(keySecret);
        }

        // These flags hide the status and navigation bars in sticky immersive mode;
        // IMMERSIVE_STICKY exists from API 19, hence the KITKAT check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        playPauseImage = findViewById(R.id.ImgRelPuse_ActVideoPlayer);
        topLayout = findViewById(R.id.RelTop_ActVideoPlayer);
        playPauseLayout = findViewById(R.id.RelPuse_ActVideoPlayer);
        back15Layout = findViewById(R.id.Rel15SecAfter_ActVideoPlayer);
        next15Layout = findViewById(R.id.Rel15SecNext_ActVideoPlayer);

        TextView txtTitleFilm = findViewById(R.id.FilmTitle_ActPlayer);

        progressLayout = findViewById(R.id.RelProg_ActVideoPlayer);

        progressBar = findViewById(R.id.ProsRelProg_ActVideoPlayer);

        errorText = findViewById(R.id.TxtMsgError_ActActVideoPlayer);

        // The player, its sources and every click and player listener are set up only inside this
        // block, so without extras the layout shows but nothing plays.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            videoUrl = bundle.getString("url");
            streamType = bundle.getString("stream");
            String title = bundle.getString("title");
            // Used later as the resume position in milliseconds and parsed with Integer.parseInt,
            // so it has to be a decimal string within int range; for example "90000" starts
            // playback 90 seconds in.
            String startPosition = bundle.getString("duration");
            String FreeTimePlay = bundle.getString("FreeTimePlay");
            String need_acc = bundle.getString("need_acc");

            catId = bundle.getString("cat_id");
            catDesc = bundle.getString("cat_des");

            String sub_title = "";
            if (bundle.getString("sub_title") != null)
                sub_title = bundle.getString("sub_title");

            // Skipped entirely when accountState is "T" or FreeTimePlay is empty. The limit is
            // compared with the player position in milliseconds, so "120000" allows two minutes of
            // play.
            if (!AppConfig.accountState.equals("T") && !FreeTimePlay.equals("")){
                long freeTime = Long.parseLong(FreeTimePlay);
                // All three must hold: a limit above zero, need_acc "T" and showAccount "T".
                // A limit of 0 or less leaves playback unrestricted.
                if (freeTime > 0 && need_acc.equals("T") && AppConfig.showAccount.equals("T")){
                    freeTimeActive = true;

                    // The loop starts before the player is built, but its first check runs one
                    // second later on the same thread, after onCreate has finished assigning
                    // player.
                    scheduleFreePlayCheck(activity_video_player.this, freeTime);
                }
            }

            mediaContainer = findViewById(R.id.RelMediaPlayer_ActVideoPlayer);
            backLayout = findViewById(R.id.RelImgBack_ActVideoPlayer);
            playerView = findViewById(R.id.exo_playerview);

            txtTitleFilm.setText(PersianNumbers.toPersianDigits(title));

            ViewGroup.LayoutParams layoutParams = mediaContainer.getLayoutParams();
            int videoHeight = layoutParams.height;

            // Any exception while building the player or its source is printed and swallowed, and
            // onCreate carries on to the click and player listener setup below.
            try {
                AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
                DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
                player = new SimpleExoPlayer.Builder(activity_video_player.this).setTrackSelector(trackSelector).build();

                final Uri uri = Uri.parse(videoUrl);

                // Picks the source: "tv" uses HLS with a bandwidth meter, a non-empty subtitle
                // goes through preparePlayer, and anything else uses a plain progressive source.
                if (streamType.equals("tv")) {
                    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(activity_video_player.this, Util.getUserAgent(activity_video_player.this, "oxoo"), bandwidthMeter);
                    HlsMediaSource.Factory mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory);

                    mediaSource = mediaSourceFactory.createMediaSource(uri);
                    player.prepare(mediaSource);

                }else {
                    if (!sub_title.equals("")){
                        preparePlayer(uri, sub_title);
                    }else {
                        // DefaultHttpDataSourceFactory reads only HTTP(S) addresses, so on this
                        // path videoUrl has to be a network URL.
                        ProgressiveMediaSource.Factory extractorFactory = new ProgressiveMediaSource.Factory(new DefaultHttpDataSourceFactory("exoplayer"));
                        mediaSource = extractorFactory.createMediaSource(uri);
                        player.prepare(mediaSource);
                    }
                }

                playerView.setPlayer(player);
                // With playWhenReady true, playback starts as soon as the player reaches
                // STATE_READY, which the listener below also uses to hide the progress layout.
                player.setPlayWhenReady(true);

                // Seeking comes after prepare so the start position applies to the source just
                // set.
                long currentPosition = Integer.parseInt(startPosition);
                player.seekTo(currentPosition);

                // Keeps the custom overlay layouts in step with the built-in controller, showing
                // and hiding them as it does.
                playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
                    @Override
                    public void onVisibilityChange(int visibility) {
                        Log.e("Visibil",String.valueOf(visibility));
                        // Any other value hides all four overlay layouts together.
                        if (visibility == View.VISIBLE){
                            topLayout.setVisibility(View.VISIBLE);
                            next15Layout.setVisibility(View.VISIBLE);
                            playPauseLayout.setVisibility(View.VISIBLE);
                            back15Layout.setVisibility(View.VISIBLE);
                        }else {
                            topLayout.setVisibility(View.GONE);
                            next15Layout.setVisibility(View.GONE);
                            playPauseLayout.setVisibility(View.GONE);
                            back15Layout.setVisibility(View.GONE);
                        }
                    }
                });

                // Keeps the display awake while this window is visible, so the screen doesn't time
                // out during playback.
                try {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }catch (Exception e){
                    e.printStackTrace();
                }

            } catch (Exception e){
                e.printStackTrace();
            }

            next15Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (player != null) {
                        // When the duration is unknown, getDuration returns C.TIME_UNSET, a large
                        // negative value, so the test fails and the button does nothing; at 50,000
                        // ms of a 60,000 ms video it seeks to 65,000 ms.
                        if (player.getCurrentPosition() < player.getDuration()) { // checking position is before the end
                            player.seekTo(player.getCurrentPosition() + 15000L); // forwarding current position of player by 15 seconds
                        }
                    }
                }
            });

            back15Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (player != null) { //checking exoplayer not null
                        // For example, at 40,000 ms it seeks to 25,000 ms, while at 10,000 ms it
                        // goes to 0.
                        if (player.getCurrentPosition() > 15000L) { //checking current position is greater than length or not which we want to reduce
                            player.seekTo(player.getCurrentPosition() - 15000L); //Seeking current position by subtracting it by 15 seconds
                        } else {
                            player.seekTo(0L); //otherwise rounding it to 0 minimum, we don't want any negative or glitchy value
                        }
                    }
                }
            });

            playPauseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (player != null) {
                        // getPlayWhenReady reports the requested state, not whether frames are
                        // moving, so this toggles correctly even while buffering;
                        // onPlayerStateChanged sets the same icons again.
                        if (player.getPlayWhenReady()) { //checking if the current state of player is playing then making it paused
                            player.setPlayWhenReady(false);
                            playPauseImage.setImageDrawable(getResources().getDrawable(R.drawable.replay_play));
                        } else{ // if the player is already paused then make it playing
                            player.setPlayWhenReady(true);
                            playPauseImage.setImageDrawable(getResources().getDrawable(R.drawable.replay_puse));
                        }
                    }
                }
            });

            backLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            txtTitleFilm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            // This listener drives both the loading indicator and the error message for the whole
            // session.
            player.addListener(new Player.EventListener() {

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // Only the progress bar is hidden; progressLayout itself stays visible,
                    // because it is hidden only on reaching STATE_READY.
                    errorText.setText("متاسفانه مشکلی در پخش وجود دارد");
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // progressLayout is hidden the first time playback is both requested and
                    // ready; nothing in this class shows it again.
                    if (playWhenReady && playbackState == Player.STATE_READY){
                        progressLayout.setVisibility(View.GONE);
                    }

                    // Runs on every state change, so the icon also follows the pauses and resumes
                    // made in onPause, onStop and onResume.
                    if (playWhenReady){
                        playPauseImage.setImageDrawable(getResources().getDrawable(R.drawable.replay_puse));
                    }else {
                        playPauseImage.setImageDrawable(getResources().getDrawable(R.drawable.replay_play));
                    }
                }
            });
        }

    }

    /**
     * Polls by reposting itself: each run checks the position and, while it is below the limit,
     * schedules another run one second later. The loop stops when freeTimeActive is false on
     * entry, when player is null (no repost), or once the limit is reached. With a 30000 limit,
     * checks happen about every second until the position reaches 30,000 ms.
     */
    private void scheduleFreePlayCheck(final Context context, final long freeTimePlay) {
        if (!freeTimeActive) return; // Stop if flag is false

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (player != null) {
                        long currentPosition = player.getCurrentPosition();
                        // This compares media position, not elapsed time, so pausing or seeking
                        // back delays the popup, and seeking past the limit triggers it at the
                        // next check.
                        if (currentPosition < freeTimePlay) {
                            // Continue scheduling
                            scheduleFreePlayCheck(context, freeTimePlay);
                        } else {
                            // Free time exceeded, release player and show popup
                            if (AppConfig.loginState.equals("T")) {
                                // A logged-in user is offered the buy-account popup; otherwise the
                                // login popup is anchored on errorText.
                                showBuyAccountPopup(context);
                            } else {
                                showLoginPopup("play", activity_video_player.this, errorText);
                            }
                            // The player is released after the popup is shown, and the flag is
                            // cleared so no further check is scheduled.
                            releasePlayer();
                            freeTimeActive = false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000); // check every 1 second
    }

    /**
     * type chooses the message: "play" reuses the string resource from the buy popup, "fav" and
     * "comment" get their own text, and any other value falls back to the download message. Only
     * "play" is passed from this class.
     */
    private void showLoginPopup(String type, Context context, View parentView) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_buy_account, null);

        final PopupWindow popup = new PopupWindow(layout,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setFocusable(true);
        popup.update();

        Button btnOk = layout.findViewById(R.id.PopupBuyAcc_BtnOk);
        Button btnNo = layout.findViewById(R.id.PopupBuyAcc_BtnNo);
        TextView txtMsg = layout.findViewById(R.id.PopupBuyAcc_TxtMsg);

        if (type.equals("play"))
            txtMsg.setText(context.getResources().getString(R.string.PleaseByAcc));
        else if (type.equals("fav"))
            txtMsg.setText("جهت افزودن به لیست علاقه مندی ابتدا وارد حساب کاربری خود شوید");
        else if (type.equals("comment"))
            txtMsg.setText("جهت ارسال نظر ابتدا وارد حساب کاربری خود شوید");
        else
            txtMsg.setText("جهت دانلود ابتدا وارد حساب کاربری خود شوید");

        // The OK button is relabelled for login here, while the buy popup keeps the layout's own
        // label.
        btnOk.setText("ورود");

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the category id and description and the original need_acc extra on to
                // activity_login, then dismisses the popup and finishes this activity.
                Intent i = new Intent(context,activity_login.class);
                i.putExtra("refrens","ActDetialsVideo");
                i.putExtra("id",catId);
                i.putExtra("des",catDesc);
                i.putExtra("need_acc",getIntent().getStringExtra("need_acc"));
                context.startActivity(i);
                popup.dismiss();
                ((Activity)context).finish();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the popup; the activity stays open, with its player already released
                // by the caller.
                popup.dismiss();
            }
        });

        popup.showAtLocation(parentView, Gravity.CENTER, 0, 0);
    }


    /**
     * Uses the same layout as the login popup but with a fixed message, anchored on
     * progressLayout. Both buttons end the activity: OK opens activity_account_list first, and No
     * just finishes.
     */
    private void showBuyAccountPopup(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_buy_account, null);

        final PopupWindow popup = new PopupWindow(layout,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setFocusable(true);
        popup.update();

        Button btnOk = layout.findViewById(R.id.PopupBuyAcc_BtnOk);
        Button btnNo = layout.findViewById(R.id.PopupBuyAcc_BtnNo);
        TextView txtMsg = layout.findViewById(R.id.PopupBuyAcc_TxtMsg);

        txtMsg.setText(context.getResources().getString(R.string.PleaseByAcc));

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context,activity_account_list.class);
                context.startActivity(i);
                popup.dismiss();
                ((Activity)context).finish();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                finish();
            }
        });

        popup.showAtLocation(progressLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * stop comes before release, and the field is set to null so later null checks treat the
     * player as gone; a second call does nothing.
     */
    private void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * subtitleUrl is the subtitle address, not the video. player must already be assigned, so this
     * is only called from onCreate after the player is built.
     */
    public void preparePlayer(Uri uri , String subtitleUrl) {
        // The same DefaultDataSourceFactory reads both the video and the subtitle, so both
        // addresses must be reachable through it.
        Uri subtitleUri = Uri.parse(subtitleUrl);

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // The second argument to Util.getUserAgent comes from R.string.app_name here, while the
        // "tv" path passes "oxoo".
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)), bandwidthMeter);

        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

        // The subtitle track is declared as "application/x-subrip" with language "en", so the file
        // at subtitleUrl has to be in that format.
        Format subtitle = new Format.Builder().setSampleMimeType("application/x-subrip").setLanguage("en").build();

        // C.TIME_UNSET means the subtitle's duration isn't given up front.
        SingleSampleMediaSource subtitleSource = new SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(subtitleUri, subtitle, C.TIME_UNSET);

        // Merging plays the video and the subtitle as one source, so the text track follows the
        // video's timeline.
        MergingMediaSource mergedSource = new MergingMediaSource(mediaSource, subtitleSource);

        // Prepare the player with the source.
        player.prepare(mergedSource);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Skipped when player is null, for example after the free-time limit released it;
        // savedPosition then keeps its previous value and resumePlayback is not called.
        if (player != null) {
            player.setPlayWhenReady(false);
            // The position is read after pausing, so activity_show_learn gets the exact point
            // where this screen stopped.
            activity_show_learn.savedPosition = player.getCurrentPosition();
            // Clearing the flag makes any pending check return without rescheduling.
            freeTimeActive = false;
            activity_show_learn.resumePlayback(this);
        }

        finish();  // Close the activity
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause and onStop both only pause the player and keep it alive, so returning can
        // continue from the same position.
        Log.e("ACTIVITY:::" , "PAUSE");
        if (player != null)
            player.setPlayWhenReady(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("ACTIVITY:::" , "STOP");
        if (player != null)
            player.setPlayWhenReady(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("ACTIVITY:::" , "RESUME");
        // Sets playWhenReady true whenever a player exists, whatever its state was before onPause.
        if (player != null) {
            Log.e("PLAY:::", "RESUME");
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("ACTIVITY:::" , "DESTROY");

        // Releases the player when the activity is destroyed, including after a back press, which
        // only paused it.
        releasePlayer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores each AppConfig string under its key so onCreate can restore them if the activity
        // is recreated.
        super.onSaveInstanceState(outState);

        outState.putString(keyAgreement,AppConfig.agConfig);
        outState.putString(keyUserName,AppConfig.userName);
        outState.putString(keyTosal,AppConfig.tosal);
        outState.putString(keyAccountState,AppConfig.accountState);
        outState.putString(keyLoginState,AppConfig.loginState);
        outState.putString(keyToken,AppConfig.token);
        outState.putString(keyUserState,AppConfig.userState);
        outState.putString(keyBody,AppConfig.body);
        outState.putString(keyShowAccount,AppConfig.showAccount);
        outState.putString(keySecret,AppConfig.secret);
    }

}
