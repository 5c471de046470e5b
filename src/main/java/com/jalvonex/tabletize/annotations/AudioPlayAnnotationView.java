/*
 * Plays one audio source named by the annotation's params through one of three routes: a
 * per-annotation player from TabletizeAudioManager, that manager's shared background player, or
 * the activity's MusicService when the activity reports isPlayAudioIfBackground. setUpAnnotation
 * reads the params and may build a controller (play/pause image, seek bar, time labels) and a
 * full-size toggle button. onAnnotationAppear then decides whether to start, reuse, pause or stop
 * audio, and onAnnotationDisappear stops the per-annotation player and the refresh timer. Clicks
 * and notifications ("datas", "play", "pause", service connection) all lead into the same play and
 * pause branches. If the service is not bound yet, requestPlay is set and the activity is asked to
 * bind, and a later connected notification finishes the play.
 */
package com.jalvonex.tabletize.annotations;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.commons.SafeAsyncTask;
import com.jalvonex.tabletize.commons.TabletizeAudioManager;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.logger.TabletizeLog;
import com.jalvonex.tabletize.musicservicebackgroud.MusicService;
import com.jalvonex.tabletize.musicservicebackgroud.ServiceConnectionMusic;
import com.jalvonex.tabletize.utils.AudioUtils;
import com.jalvonex.tabletize.utils.BitmapUtils;
import com.jalvonex.tabletize.utils.FileUtils;
import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.utils.RemoteUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.views.AutoResizeTextView;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class AudioPlayAnnotationView extends AnnotationView implements View.OnClickListener {
    /**
     * Service reference taken from TabletizeActivity.getMusicService at several points; it stays
     * null until the service is connected and is reset to null on a disconnect notification.
     */
    MusicService musicService;
    public static final String NAME_ANNOTATION = "AudioPlayAnnotationView";
    /**
     * True when the "playFromPress" param parses to a nonzero integer; it creates the toggle
     * button and stops onAnnotationAppear from starting playback on its own.
     */
    private boolean mPlayFromPress;
    /**
     * mSource is the source actually handed to players; it starts as the "source" param but can be
     * replaced by an m3u parse result or by a "datas" notification. mfileaudio keeps the raw
     * param, which is used for m3u parsing, the existence check and the download.
     */
    private String mSource, mfileaudio;
    /**
     * mIfAppBackground chooses the MusicService route over the TabletizeAudioManager route and is
     * re-read from the activity on every setUpAnnotation call; the other flags come from integer
     * params where nonzero means true.
     */
    private boolean loop, mIsBackground, mIsMute,mDefController,mIfAppBackground;
    private ToggleButton mButton;
    private TabletizeAudioManager.TabletizeAudioPlayer player;
    /**
     * Key of the per-annotation player in TabletizeAudioManager; -1 means none is held, and
     * onClick relies on that sentinel to decide between starting and toggling.
     */
    private int mplayerkey = -1;
    /**
     * Only one Timer is kept; StartTimerRefreshController cancels the old one before making a new
     * one.
     */
    private Timer timerRefresh;
    private AutoResizeTextView timeNow, timeTotal;
    private ImageView playbutton;
    private View.OnClickListener onclickController;
    private SeekBar seekBarAudio;
    private String TimeZero = "00:00";
    public static final String BROADCASTAUDIOSERVICE="broadcastAudioService";
    //richiesta play a service non partito
    private boolean requestPlay;

    /**
     * Periodic task that copies position and duration into the controller views. It reads from
     * MusicService on the service route and from the local player otherwise.
     */
    class UpdateStateControllerTask extends TimerTask {
        @Override
        public void run() {
            // Timer callbacks run on a background thread, so the view updates are posted to the UI
            // thread of the hosting Activity; this cast assumes the view lives in an Activity.
            Activity activity = (Activity) AudioPlayAnnotationView.this.getContext();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mIfAppBackground) {
                        // isAccessible is checked so that the service is not queried while it
                        // reports it cannot be used; in that case the views keep their last
                        // values.
                        if(musicService!=null && musicService.isAccessible())
                        {
                            timeNow.setText(millisecondToMinSec(musicService.getCurrentPosition()));
                            timeTotal.setText(millisecondToMinSec(musicService.getDuration()));
                            // The max is set before the progress because SeekBar clamps progress
                            // to the current max, so a position beyond the old max would be cut.
                            seekBarAudio.setMax(musicService.getDuration());
                            seekBarAudio.setProgress(musicService.getCurrentPosition());
                        }

                    } else {
                        // Any exception from the local player is swallowed, so that tick leaves
                        // the views unchanged and the timer keeps running.
                        try {
                            if (player != null) {
                                int current = player.getCurrentPosition();
                                timeNow.setText(millisecondToMinSec(current));
                                timeTotal.setText(millisecondToMinSec(player.getDuration()));
                                seekBarAudio.setMax(player.getDuration());
                                seekBarAudio.setProgress(player.getCurrentPosition());
                            }
                        } catch (Exception e) {
                        }
                    }
                }

            });

        }
    }


    /**
     * Params are read once here and read again in onAnnotationAppear; the null checks on
     * playbutton and mButton in setUpAnnotation keep the second call from inflating the controller
     * or adding the button twice.
     */
    public AudioPlayAnnotationView(Context context, AttributeSet attrs, Annotation model, TabletizePageView parent) {
        super(context, attrs, model, parent);
        setUpAnnotation();
    }

    /**
     * Param keys read from getParams(). The flag values are parsed as integers, where "0" means
     * false and any other number means true.
     */
    private static class Costanti {

        private static final String KEY_PARAM_PLAYPRESS = "playFromPress";
        private static final String KEY_PARAM_BUTTONIMAGE = "immaginePulsante";
        private static final String KEY_PARAM_BUTTONIMAGEUP = "immaginePulsanteUp";
        private static final String KEY_DATA_SOURCE = "source";
        private static final String KEY_PARAM_AUDIOBACK = "isBackground";
        private static final String KEY_PARAM_AUDIOMUTE = "isMute";
        private static final String KEY_PARAM_DEFCONTROLL = "defaultPlayerControl";
        private static final String KEY_PARAM_LOOP = "loop";


    }

    /**
     * Each flag is changed only when its key is present, so a missing key keeps the value from an
     * earlier call, or false at first. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException. Example: loop="1" sets loop to true, and loop="0" sets it to false.
     */
    private void setUpAnnotation() {
        if (getParams().containsKey(Costanti.KEY_PARAM_PLAYPRESS)) {
            String field = getParams().get(Costanti.KEY_PARAM_PLAYPRESS);
            mPlayFromPress = Integer.parseInt(field)!=0;
        }

        if (getParams().containsKey(Costanti.KEY_DATA_SOURCE)) {
            mSource = getParams().get(Costanti.KEY_DATA_SOURCE);
        }

        if (getParams().containsKey(Costanti.KEY_PARAM_LOOP)) {
            String field = getParams().get(Costanti.KEY_PARAM_LOOP);
            loop = Integer.parseInt(field) != 0;
        }
        if (getParams().containsKey(Costanti.KEY_PARAM_AUDIOBACK)) {
            String field = getParams().get(Costanti.KEY_PARAM_AUDIOBACK);
            mIsBackground = Integer.parseInt(field) !=0;
        }

        if (getParams().containsKey(Costanti.KEY_PARAM_AUDIOMUTE)) {
            String field = getParams().get(Costanti.KEY_PARAM_AUDIOMUTE);
            mIsMute = Integer.parseInt(field) != 0;
        }

        if (getParams().containsKey(Costanti.KEY_PARAM_DEFCONTROLL)) {
            String field = getParams().get(Costanti.KEY_PARAM_DEFCONTROLL);
            mDefController= Integer.parseInt(field) != 0;
        }

        // The context must be a TabletizeActivity. Its isPlayAudioIfBackground result decides
        // which route every later play or pause takes.
        TabletizeActivity activity=(TabletizeActivity)getContext();
        mIfAppBackground = activity.isPlayAudioIfBackground();

        if (mDefController && playbutton == null) {
            // The controller layout is inflated straight into this view, so the findViewById calls
            // below look up its children.
            LayoutInflater.from(getContext()).inflate(R.layout.mediacontroller_layout, this);
            timeNow = (AutoResizeTextView) findViewById(R.id.now);
            timeTotal = (AutoResizeTextView) findViewById(R.id.total);
            playbutton = (ImageView) findViewById(R.id.playpause);
            onclickController = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickFunction();
                }
            };
            playbutton.setOnClickListener(onclickController);

            seekBarAudio=(SeekBar) findViewById(R.id.seek);
            // A user drag on the seek bar is sent to whichever target exists, the local player,
            // the service, or both when both are non-null.
            seekBarAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek. Progress set by UpdateStateControllerTask arrives with
                    // fromUser false, so the timer's own updates never cause a seek.
                    if(fromUser)
                    {
                        if(player!=null)
                        {
                            try {
                                // The local player is paused before the seek and is not resumed
                                // here, so playback stays paused after a drag until the next play
                                // request.
                                if(player.isPlaying())
                                {
                                    player.pause();
                                }
                                player.seekTo(progress);
                            }
                            catch (Exception e)
                            {
                            }
                        }



                        if(musicService!=null)
                        {
                            musicService.seekMusicTo(progress);

                        }

                    }
                }
            });
        }
        // The toggle button fills the whole annotation, so a tap anywhere on it reaches onClick.
        if (mPlayFromPress && mButton == null) {

            mButton = new ToggleButton(getContext());
            mButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            addView(mButton);

            Drawable d =null;

            if (getParams().containsKey(Costanti.KEY_PARAM_BUTTONIMAGE)) {
                String buttonImageName = getParams().get(Costanti.KEY_PARAM_BUTTONIMAGE);
                // getWidth and getHeight are read at the moment of this call and passed to
                // BitmapUtils as the target size.
                d = BitmapUtils.getBitmapDrawableFromResourceString(buttonImageName, getWidth(), getHeight());
            }
            Drawable d1=null;
            if (getParams().containsKey(Costanti.KEY_PARAM_BUTTONIMAGEUP)) {
                String buttonImageUpName = getParams().get(Costanti.KEY_PARAM_BUTTONIMAGEUP);
                d1 = BitmapUtils.getBitmapDrawableFromResourceString(buttonImageUpName, getWidth(), getHeight());
            }


            // The unchecked state shows immaginePulsante and the checked state shows
            // immaginePulsanteUp. If only immaginePulsante is given, the same image is used for
            // both states.
            StateListDrawable states = new StateListDrawable();
            if(d!=null)
            states.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, d);
            if(d1!=null)
            states.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, d1);
            else
            states.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, d);
            mButton.setButtonDrawable(states);

            mButton.setBackgroundColor(Color.TRANSPARENT);
            // The colour is set first and then the background is removed, so no background is
            // drawn behind the button image.
            mButton.setBackgroundDrawable(null);


            // All texts are cleared so the ToggleButton shows only its drawable and no ON/OFF
            // label.
            mButton.setText(null);
            mButton.setTextOff(null);
            mButton.setTextOn(null);
            mButton.setGravity(Gravity.CENTER);

            // Taps on the toggle button go to this view's onClick, which manages playback through
            // mplayerkey rather than through the player field.
            mButton.setOnClickListener(AudioPlayAnnotationView.this);
        }

    }

    /**
     * Click handler for the controller's play/pause image. On the service route it starts mSource
     * when the service is idle, or pauses whatever the service is playing. On the local route it
     * toggles the existing player, or creates one on the first press.
     */
    private void onClickFunction() {

        if (mIfAppBackground) {

            // audio in background

            if (musicService != null) {
                try {
                    if (!musicService.isPlaying()) {
                        // A local resource file is preferred: if the resolved path exists, the
                        // path and its resource name are used; otherwise a valid URL in mSource is
                        // used with a name taken from the URL. If neither applies, setSong
                        // receives null url and title. songPicUrl is always null.
                        String pathFile = ResourceUtils.getResourcePath(mSource);
                        String songUrl = null;
                        String songTitle = null;
                        String songPicUrl = null;
                        File f = new File(pathFile);
                        if (f.exists()) {
                            songUrl = pathFile;
                            songTitle = ResourceUtils.getResourceNameFromPath(pathFile);

                        } else if (URLUtil.isValidUrl(mSource)) {
                            songUrl = mSource;
                            songTitle = ResourceUtils.getNameFromUrl(songUrl);
                        }

                        musicService.setSong(songUrl, songTitle, songPicUrl);
                        if (mDefController) {
                            playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.pause_audio));
                            StartTimerRefreshController();
                        }
                    } else {
                        musicService.pauseMusic();
                        if (mDefController) {
                            playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.play_audio));
                            StopTimerRefreshController();
                        }
                    }
                }
                catch (Exception e)
                {
                }

            } else if (musicService == null) {
                // The service is not bound yet, so the play is only recorded.
                // processNotificationObject calls setSong once a connected notification arrives
                // and requestPlay is still set.
                requestPlay = true;
                TabletizeActivity tableActivity=(TabletizeActivity)getContext();
                tableActivity.setAudioService();
            }
        } else {
            if (player != null) {
                try {
                    // The icon and refresh timer follow the new state, with the pause icon while
                    // playing and the play icon while stopped, only when the controller exists.
                    if (player.isPlaying()) {
                        player.pause();
                        if (mDefController) {
                            playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.play_audio));
                            StopTimerRefreshController();
                        }
                    } else {
                        player.start();
                        if (mDefController) {
                            playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.pause_audio));
                            StartTimerRefreshController();
                        }
                    }
                }
                catch (Exception e)
                {
                }
            } else {
                // A non-background annotation gets its own player through startPlay, and the key
                // is kept in mplayerkey. A background annotation starts the shared background
                // audio for this page and borrows that player.
                if (!mIsBackground) {
                    mplayerkey = startPlay();
                    player = TabletizeAudioManager.getInstance().getPlayerByKey(mplayerkey);
                } else {
                    TabletizeAudioManager.getInstance().playBackgroundAudio(getContext(), mSource, getModelOriginal().getPage().getPageId());
                    player = TabletizeAudioManager.getInstance().getBackgroundAudioAudioPlayer();
                }
                try {
                    // The icon and timer switch only if the player already reports that it is
                    // playing right after the start request; otherwise the controller stays as it
                    // is.
                    if (player != null && player.isPlaying() && mDefController)

                    {
                        playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.pause_audio));
                        StartTimerRefreshController();

                    }
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Used when the source may have changed, such as from a "datas" notification or from
     * onAnnotationAppear. On the service route it re-fetches the service and then starts mSource
     * when idle, switches to mSource when another source is playing, or pauses when mSource itself
     * is playing. The local route toggles the same way as onClickFunction.
     */
    private void playMusicByBroadCast() {
        if (mIfAppBackground) {

            // audio in background
            TabletizeActivity activity=(TabletizeActivity)getContext();
            musicService = activity.getMusicService();
            if (musicService != null) {


                if (!musicService.isPlaying()) {
                    String pathFile = ResourceUtils.getResourcePath(mSource);
                    String songUrl = null;
                    String songTitle = null;
                    String songPicUrl = null;
                    File f = new File(pathFile);
                    if (f.exists()) {
                        songUrl = pathFile;
                        songTitle = ResourceUtils.getResourceNameFromPath(pathFile);

                    } else if (URLUtil.isValidUrl(mSource)) {
                        songUrl = mSource;
                        songTitle = ResourceUtils.getNameFromUrl(songUrl);
                    }

                    musicService.setSong(songUrl, songTitle, songPicUrl);
                    if (mDefController) {
                        playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.pause_audio));
                        StartTimerRefreshController();
                    }

                } else if (!musicService.isPlayingDataSource(getPathOrUrl(mSource))) {
                    // The old song is paused and the new one is set at once. Audio is already
                    // playing, so the pause icon and the running timer are left as they are.
                    musicService.pauseMusic();

                    String pathFile = ResourceUtils.getResourcePath(mSource);
                    String songUrl = null;
                    String songTitle = null;
                    String songPicUrl = null;
                    File f = new File(pathFile);
                    if (f.exists()) {
                        songUrl = pathFile;
                        songTitle = ResourceUtils.getResourceNameFromPath(pathFile);

                    } else if (URLUtil.isValidUrl(mSource)) {
                        songUrl = mSource;
                        songTitle = ResourceUtils.getNameFromUrl(songUrl);
                    }


                    musicService.setSong(songUrl, songTitle, songPicUrl);

                } else {

                    // mSource is the song already playing, so this call acts as a toggle and
                    // pauses it.
                    musicService.pauseMusic();


                    if (mDefController) {
                        playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.play_audio));
                        StopTimerRefreshController();
                    }
                }


            } else if (musicService == null) {
                // The same deferred-play step as in onClickFunction: the service is not connected
                // yet, so the activity is asked to bind it.
                requestPlay = true;
                TabletizeActivity tableActivity=(TabletizeActivity)getContext();
                tableActivity.setAudioService();
            }
        } else {

            if (player != null) {

                if (player.isPlaying()) {
                    player.pause();
                    if (mDefController) {
                        playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.play_audio));
                        StopTimerRefreshController();
                    }
                } else {
                    player.start();
                    if (mDefController) {
                        playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.pause_audio));
                        StartTimerRefreshController();
                    }
                }
            } else {
                if (!mIsBackground) {
                    mplayerkey = startPlay();
                    player = TabletizeAudioManager.getInstance().getPlayerByKey(mplayerkey);
                } else {
                    TabletizeAudioManager.getInstance().playBackgroundAudio(getContext(), mSource, getModelOriginal().getPage().getPageId());
                    player = TabletizeAudioManager.getInstance().getBackgroundAudioAudioPlayer();
                }
                if (player != null && player.isPlaying() && mDefController)

                {
                    playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.pause_audio));
                    StartTimerRefreshController();

                }

            }
        }
    }

    /**
     * Unlike the toggles, this acts only when the action differs from the current state. "play"
     * starts playback only when nothing is playing, and "pause" pauses only when something is
     * playing. Example: "play" while the service is playing changes nothing, and any other action
     * string changes nothing at all.
     */
    private void playOrPauseMusicByBroadCast(String action) {
        if (mIfAppBackground) {

            // audio in background
            TabletizeActivity activity=(TabletizeActivity)getContext();
            musicService = activity.getMusicService();
            if (musicService != null) {

                if (!musicService.isPlaying()) {
                    if (action.equals("play")) {
                        String pathFile = ResourceUtils.getResourcePath(mSource);
                        String songUrl = null;
                        String songTitle = null;
                        String songPicUrl = null;
                        File f = new File(pathFile);
                        if (f.exists()) {
                            songUrl = pathFile;
                            songTitle = ResourceUtils.getResourceNameFromPath(pathFile);

                        } else if (URLUtil.isValidUrl(mSource)) {
                            songUrl = mSource;
                            songTitle = ResourceUtils.getNameFromUrl(songUrl);
                        }

                        musicService.setSong(songUrl, songTitle, songPicUrl);
                        if (mDefController) {
                            playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.pause_audio));
                            StartTimerRefreshController();
                        }
                    }


                } else {
                    if (action.equals("pause")) {

                        musicService.pauseMusic();


                        if (mDefController) {
                            playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.play_audio));
                            StopTimerRefreshController();
                        }

                    }
                }


            } else if (musicService == null) {
                // Only a "play" action asks for the service to be bound; a "pause" with no service
                // does nothing.
                if (action.equals("play")) {
                    requestPlay = true;
                    TabletizeActivity tableActivity=(TabletizeActivity)getContext();
                    tableActivity.setAudioService();
                }
            }

        } else {

            if (player != null) {

                try {
                    if (player.isPlaying()) {
                        if (action.equals("pause")) {
                            player.pause();
                            if (mDefController) {
                                playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.play_audio));
                                StopTimerRefreshController();
                            }
                        }

                    } else {
                        if (action.equals("play")) {
                            player.start();
                            if (mDefController) {
                                playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.pause_audio));
                                StartTimerRefreshController();
                            }
                        }

                    }
                }
                catch (Exception e)
                {
                }
            } else {
                // With no player, only "play" creates one. After "pause" the player stays null,
                // and the check below then does nothing.
                if (action.equals("play")) {
                    if (!mIsBackground) {
                        mplayerkey = startPlay();
                        player = TabletizeAudioManager.getInstance().getPlayerByKey(mplayerkey);
                    } else {
                        TabletizeAudioManager.getInstance().playBackgroundAudio(getContext(), mSource, getModelOriginal().getPage().getPageId());
                        player = TabletizeAudioManager.getInstance().getBackgroundAudioAudioPlayer();
                    }
                }
                try {
                    if (player != null && player.isPlaying() && mDefController)

                    {
                        playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.pause_audio));
                        StartTimerRefreshController();

                    }
                }
                catch (Exception e)
                {
                }

            }
        }
    }

    /**
     * Starts mSource as a new per-annotation player with the loop flag and returns the key
     * TabletizeAudioManager assigns to it.
     */
    private int startPlay() {
        return TabletizeAudioManager.getInstance().playAudio(mSource, loop, getContext());
    }

    /**
     * Plays the local resource path of mfileaudio, which is the file that downloadFileAsync
     * writes, rather than the remote source.
     */
    private int startPlayFile() {
        return TabletizeAudioManager.getInstance().playFileAudio(ResourceUtils.getResourcePath(mfileaudio), loop, getContext());
    }

    /**
     * Clears the key after stopping so that onClick and the other paths treat this view as having
     * no player. It is called with whatever key is current, including -1.
     */
    private void stopPlay(int key) {
        TabletizeAudioManager.getInstance().stop(key);
        mplayerkey = -1;
    }

    /**
     * Handler for the toggle button. With no key it starts mSource, and it keeps the player
     * reference only when a controller exists to display it. With a key it stops the player if the
     * manager reports it playing and clears the key; otherwise it starts again under a new key.
     * The checked state is set to match the stop or restart, whatever toggle the click itself
     * produced.
     */
    @Override
    public void onClick(View v) {
        if (mplayerkey == -1) {
            mplayerkey = TabletizeAudioManager.getInstance().playAudio(mSource, loop, getContext());
            if (mDefController) {
                player = TabletizeAudioManager.getInstance().getPlayerByKey(mplayerkey);
            }
        } else {
            if (TabletizeAudioManager.getInstance().isPlaying(mplayerkey)) {
                TabletizeAudioManager.getInstance().stop(mplayerkey);
                mplayerkey = -1;
                if (mPlayFromPress) {
                    mButton.setChecked(false);
                }
            } else {
                mplayerkey = TabletizeAudioManager.getInstance().playAudio(mSource, loop, getContext());
                if (mPlayFromPress) {
                    mButton.setChecked(true);
                }
            }
        }
    }

    /**
     * The existing timer is stopped first, so repeated start calls never leave two timers updating
     * the same views. The first tick runs at once and the rest every 600 ms.
     */
    private void StartTimerRefreshController() {
        StopTimerRefreshController();
        timerRefresh = new Timer();
        TimerTask updateController = new UpdateStateControllerTask();
        timerRefresh.schedule(updateController, 0, 600);

    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so the field is cleared and
     * StartTimerRefreshController always builds a new one.
     */
    private void StopTimerRefreshController() {
        if (timerRefresh != null) {
            timerRefresh.cancel();
        }
        timerRefresh = null;

    }

    /**
     * Whole minutes come first, and the seconds are the remainder after removing them. Example:
     * 125000 ms gives 2 minutes and 125 − 120 = 5 seconds, which is "02:05". Minutes are not
     * capped at an hour, so 3725000 ms gives "62:05".
     */
    private String millisecondToMinSec(int milli) {

        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milli), TimeUnit.MILLISECONDS.toSeconds(milli) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milli)));
    }
    /**
     * Only a per-annotation player on the local route is stopped when the annotation leaves.
     * Background audio and service playback keep going, and only the controller timer is stopped
     * for them.
     */
    @Override
    public void onAnnotationDisappear() {
        super.onAnnotationDisappear();
        if(!mIfAppBackground && !mIsBackground) {
            stopPlay(mplayerkey);
        }
        if (mDefController) {
            if (timerRefresh != null)
                StopTimerRefreshController();
        }
    }

    /**
     * Both labels are reset to "00:00" after layout so the controller starts from zero until the
     * first timer tick.
     */
    @Override
    protected void onAnnotationLayoutComplete() {
        super.onAnnotationLayoutComplete();

        if (mDefController) {
            timeNow.setText(TimeZero);
            timeTotal.setText(TimeZero);
        }

    }

    /**
     * Re-reads the params, sets mSource and mfileaudio from "source", and takes its file
     * extension. It then handles four cases: no controller and no service, controller without
     * service, service bound, and service not yet bound. An "m3u" extension is parsed with
     * AudioUtils.parseM3u in doInBackground, and the result is used in onPostExecute on the UI
     * thread.
     */
    @Override
    public void onAnnotationAppear() {
        super.onAnnotationAppear();

        setUpAnnotation();

        // Stays null when there is no "source" param, so every m3u check below is false and the
        // source is played as it is.
        String extension=null;

        if (getParams().containsKey(Costanti.KEY_DATA_SOURCE)) {
            mfileaudio = getParams().get(Costanti.KEY_DATA_SOURCE);

            extension = ResourceUtils.getFileExtension(mfileaudio);

            mSource=mfileaudio;

        }
        // With no controller and no service: unmuted background audio is started, or started from
        // its m3u result; muted background audio stops the shared background player. Anything else
        // autoplays unless playFromPress is set.
        if (!mDefController && !mIfAppBackground) {
            if (mIsBackground && !mIsMute) {

                if(extension!=null && extension.equals("m3u")){
                    AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... voids) {
                            return AudioUtils.parseM3u(mfileaudio);
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            // On this path the parsed m3u result is passed straight to
                            // playBackgroundAudio, and mSource keeps the raw param value.
                            TabletizeAudioManager.getInstance().playBackgroundAudio(getContext(), s, getModelOriginal().getPage().getPageId());
                        }
                    };
                    task.execute();
                }else{
                    TabletizeAudioManager.getInstance().playBackgroundAudio(getContext(), mSource, getModelOriginal().getPage().getPageId());
                }

            } else if (mIsMute && mIsBackground) {
                TabletizeAudioManager.getInstance().stopBackgroundAudio();

            } else {
                if (!mPlayFromPress && !mIsBackground) {
                    if (mfileaudio != null) {

                        // When FileUtils reports that the source file is missing, it is downloaded
                        // first and played from its local path in the download's onPostExecute.
                        // Otherwise it is played at once through startPlay.
                        if (!FileUtils.fileExist(mfileaudio))
                        {
                            downloadFileAsync();
                        } else {
                            mplayerkey = startPlay();
                        }
                    }
                }
            }
        } else {
            // With a controller but without the service, a background annotation reuses the shared
            // background player. A
            // different source still playing is stopped, so the controller only reflects this
            // annotation.
            if (!mIfAppBackground) {

                // Only a background annotation borrows the shared player; otherwise player stays
                // null, and nothing below runs for a non-background annotation.
                player = mIsBackground ? TabletizeAudioManager.getInstance().getBackgroundAudioAudioPlayer() : null;
                if (player != null) {
                    if (mIsBackground && !mIsMute) {
                        try {
                            if (player.isPlaying()) {
                                // getUriFromString returns null when the source is neither an
                                // existing file nor a valid URL.
                                Uri uri = getUriFromString(mSource);
                                if (player.isPlayingDataSource(uri)) {
                                    playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.pause_audio));
                                } else {
                                    // The timer is stopped before the shared audio is stopped, and
                                    // player is cleared, so a later press goes through the player
                                    // == null branch of onClickFunction and starts this
                                    // annotation's source.
                                    StopTimerRefreshController();
                                    TabletizeAudioManager.getInstance().stopBackgroundAudio();
                                    player = null;
                                    playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.play_audio));
                                }
                            }
                        } catch (Exception e) {
                        }

                    } else if (mIsMute && mIsBackground) {
                        // A muted background annotation stops the borrowed player if it is playing
                        // and resets the controller to its idle look.
                        try {
                            if (player.isPlaying()) {
                                player.stop();
                                playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.play_audio));
                                StopTimerRefreshController();
                                player = null;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            } else {

                // audio in background
                TabletizeActivity activity=(TabletizeActivity)getContext();
                // Service route. The service is re-fetched because it may have connected or
                // disconnected since the last call.
                musicService = activity.getMusicService();
                if (musicService != null) {
                    if (mIsBackground && !mIsMute) {
                        if (musicService.isPlaying()) {
                            // For a playlist, the m3u is parsed first and mSource becomes the
                            // result; playMusicByBroadCast is called only if the service is not
                            // already playing that result, so it switches sources rather than
                            // toggling.
                            if(extension!=null && extension.equals("m3u")){
                                AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                                    @Override
                                    protected String doInBackground(Void... voids) {
                                        return AudioUtils.parseM3u(mfileaudio);
                                    }

                                    @Override
                                    protected void onPostExecute(String s) {
                                        mSource = s;
                                        if (!musicService.isPlayingDataSource(getPathOrUrl(mSource))) {
                                            playMusicByBroadCast();
                                        }
                                    }
                                };
                                task.execute();
                            }else {
                                // If the service already plays this source, the controller only
                                // shows that state. If it plays another source, that source is
                                // paused and, unless playFromPress is set, this one is started.
                                if (musicService.isPlayingDataSource(getPathOrUrl(mSource))) {
                                    if (mDefController) {
                                        playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.pause_audio));

                                        StartTimerRefreshController();
                                    }

                                } else {

                                    if (mDefController) {
                                        StopTimerRefreshController();
                                        playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.play_audio));
                                    }

                                    // Pausing first leaves the service not playing, so
                                    // playMusicByBroadCast takes its idle branch and calls setSong
                                    // for mSource instead of pausing.
                                    musicService.pauseMusic();


                                    if (!mPlayFromPress) {
                                        if(extension!=null && extension.equals("m3u")) {
                                            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                                                @Override
                                                protected String doInBackground(Void... voids) {
                                                    return AudioUtils.parseM3u(mfileaudio);
                                                }

                                                @Override
                                                protected void onPostExecute(String s) {
                                                    mSource = s;
                                                    playMusicByBroadCast();
                                                }
                                            };
                                            task.execute();
                                        }else {
                                            playMusicByBroadCast();
                                        }
                                    }
                                }
                            }



                        } else {

                            // The service is idle, so this source autoplays unless playback is
                            // meant to wait for a press.
                            if (!mPlayFromPress) {
                                if(extension!=null && extension.equals("m3u")) {
                                    AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                                        @Override
                                        protected String doInBackground(Void... voids) {
                                            return AudioUtils.parseM3u(mfileaudio);
                                        }

                                        @Override
                                        protected void onPostExecute(String s) {
                                            mSource = s;
                                            playMusicByBroadCast();
                                        }
                                    };
                                    task.execute();
                                }else {
                                    playMusicByBroadCast();
                                }
                            }
                        }
                    } else if (mIsMute && mIsBackground) {

                        // A muted background annotation pauses whatever the service is playing,
                        // whichever source it is.
                        if (musicService.isPlaying()) {
                            StopTimerRefreshController();
                            musicService.pauseMusic();
                            if (mDefController)
                                playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.play_audio));
                        }
                    }
                } else if (musicService == null) {
                    // The service is not bound. requestPlay is set and playMusicByBroadCast is
                    // called; if the activity still has no service, it asks the activity to bind,
                    // and the connected notification starts the song.
                    if (!mPlayFromPress) {
                        requestPlay = true;
                        if(extension!=null && extension.equals("m3u")) {
                            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                                @Override
                                protected String doInBackground(Void... voids) {
                                    // The playlist is parsed only when RemoteUtils reports a
                                    // connection. Otherwise null is returned and onPostExecute
                                    // plays nothing and does not ask to bind the service.
                                    if(RemoteUtils.isConnected()) {
                                        return AudioUtils.parseM3u(mfileaudio);
                                    }else{
                                        return null;
                                    }
                                }

                                @Override
                                protected void onPostExecute(String s) {
                                    if(s!=null) {
                                        mSource = s;
                                        playMusicByBroadCast();
                                    }
                                }
                            };
                            task.execute();
                        }else {
                            playMusicByBroadCast();
                        }
                    }
                }

            }

        }

    }

    /**
     * Resolves the source in the same order as the setSong paths: a file Uri when the resource
     * path exists, a parsed Uri when the source is a valid URL, otherwise null.
     */
    private Uri getUriFromString(String source) {
        String pathFile = ResourceUtils.getResourcePath(source);
        File f = new File(pathFile);
        Uri uri = null;
        if (f.exists()) {
            uri = Uri.fromFile(f);

        } else if (URLUtil.isValidUrl(source)) {
            uri = Uri.parse(source);
        }
        return uri;
    }

    /**
     * String form of getUriFromString: the existing resource path, the source itself when it is a
     * valid URL, or null. isPlayingDataSource checks depend on it matching the songUrl passed to
     * setSong.
     */
    private String getPathOrUrl(String source) {
        String pathFile = ResourceUtils.getResourcePath(source);
        File f = new File(pathFile);
        if (!f.exists()) {
            if (URLUtil.isValidUrl(source)) {
                pathFile = source;
            } else {
                pathFile = null;
            }
        }
        return pathFile;

    }

    /**
     * Downloads mfileaudio into its resource path in the background and then plays that local
     * file. args[0] is the URL and args[1] is the target path, so the order in execute matters.
     */
    private void downloadFileAsync() {


        SafeAsyncTask<String, Void, Void> task = new SafeAsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... args) {

                String url = args[0];
                String downloadPath = args[1];

                // Each read fills at most 8192 bytes; the whole response is gathered in memory
                // before anything is written.
                byte[] buffer = new byte[1024 * 8];
                int current;
                ByteArrayOutputStream read = new ByteArrayOutputStream();
                InputStream inputStream = null;
                try {
                    URL myurl = new URL(url);

                    URLConnection urlConnection = myurl.openConnection();

                    inputStream = urlConnection.getInputStream();

                    // read returns -1 at end of stream, which ends the loop; any other count is
                    // copied as it is.
                    while ((current = inputStream.read(buffer)) != -1) {
                        read.write(buffer, 0, current);
                    }

                    inputStream.close();
                } catch (IOException e) {
                    // A failed connection or read returns before the write, so no file is created
                    // on this path.
                    TabletizeLog.LogError("Tabletize/download", "Error During Input Stream close; " + e.getMessage());
                    return null;
                } finally {
                    ResourceUtils.closeQuietly(inputStream);
                }

                // The write runs only after the read has completed.
                try {
                    File gpxfile = new File(downloadPath);
                    // FileOutputStream creates the file or truncates an existing one before
                    // writing the whole buffer.
                    FileOutputStream writer = new FileOutputStream(gpxfile);
                    writer.write(read.toByteArray());
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    TabletizeLog.LogError("EXCEPTION WHILE WRITING", e.getMessage());
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread after the background work and stores the new player key.
                // It plays the resource path, which now holds the downloaded file if the write
                // succeeded.
                mplayerkey = startPlayFile();
            }
        };

        String pathFile = ResourceUtils.getResourcePath(mfileaudio);

        // The remote value and its local resource path are passed in the order doInBackground
        // reads them.
        task.execute(mfileaudio, pathFile);
    }

    /**
     * A payload is handled by up to three independent checks in a fixed order: service connection
     * state, a "datas" source change, and a "play" or "pause" action. One notification can trigger
     * more than one of them.
     */
    @Override
    protected void processNotificationObject(String action, Serializable object) {
        if (object != null) {
            // The payload is assumed to be a HashMap of strings; another Serializable type makes
            // this cast throw ClassCastException.
            HashMap<String, String> payload = (HashMap<String, String>) object;
            if (payload != null) {
                if (payload.containsKey(ServiceConnectionMusic.CONNECTED)) {

                    // Boolean.parseBoolean is true only for "true", ignoring case; any other
                    // value, including null, counts as a disconnect.
                    boolean stateConnection = Boolean.parseBoolean(payload.get(ServiceConnectionMusic.CONNECTED));
                    if (stateConnection) {
                        TabletizeActivity activity=(TabletizeActivity)getContext();
                        musicService = activity.getMusicService();
                        if(musicService!=null && requestPlay) {
                            // requestPlay is cleared before playing, so the deferred play runs
                            // once and a later reconnect does not restart it.
                            requestPlay=false;


                            String pathFile = ResourceUtils.getResourcePath(mSource);
                            String songUrl = null;
                            String songTitle = null;
                            String songPicUrl = null;
                            File f = new File(pathFile);
                            if (f.exists()) {
                                songUrl = pathFile;
                                songTitle = ResourceUtils.getResourceNameFromPath(pathFile);

                            } else if (URLUtil.isValidUrl(mSource)) {
                                songUrl = mSource;
                                songTitle = ResourceUtils.getNameFromUrl(songUrl);
                            }

                            try {
                                musicService.setSong(songUrl, songTitle, songPicUrl);

                                if (mDefController) {
                                    playbutton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.pause_audio));
                                    StartTimerRefreshController();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                        }

                    } else {
                        // On disconnect the service reference is dropped and the refresh timer is
                        // stopped so the task no longer reads the service.
                        musicService = null;
                        StopTimerRefreshController();
                    }

                }
                // A "datas" entry carries JSON whose "source" replaces mSource.
                // playMusicByBroadCast then switches to it, or toggles it if it is already
                // playing; a null result from parsing is ignored.
                if (payload.containsKey("datas")) {
                    String newsource = getSourceFromDatas(payload.get("datas"));
                    if (newsource != null) {
                        mSource = newsource;
                        playMusicByBroadCast();
                    }

                }

                // action must be non-null here, because equals is called on it directly.
                if (action.equals("play") || action.equals("pause")) {

                    playOrPauseMusicByBroadCast(action);


                }


            }
        }
    }

    /**
     * Parses the JSON object into a map and returns its "source" entry. Example:
     * {"source":"a.mp3"} gives "a.mp3". A missing key gives null, and a parse failure or a
     * non-string value is caught and also gives null.
     */
    private String getSourceFromDatas(String jsonstring) {
        String s;
        try {
            Map<String, ?> mapJSON = JSONUtils.jsonObjectStringToMap(jsonstring);
            s = (String) mapJSON.get("source");

        } catch (Exception e) {
            e.printStackTrace();
            s = null;
        }

        return s;
    }
}
