/*
 * Builds the player screen for one station and drives its playback. onCreateView looks up the
 * station by the "id" argument, then adds to the cover container, in order, the optional image, a
 * weighted panel with a centered play button, and a visualizer. Clicking the button runs
 * togglePlayback: it either stops the player returned by getAudioPlayer or starts playback,
 * reusing that player or creating and preparing a new one through the playback manager. The button
 * state and visualizer activity are switched together on every transition, so pause and
 * startPlayback need onCreateView to have set both fields first.
 */
package app.reader;

import app.audio.AudioPlayer;
import app.audio.PlaybackState;
import app.main.IdRes;
import app.main.LayoutIds;
import app.items.RadioStation;
import app.navigation.PlaylistSection;
import audio.download.PlaybackManager;
import app.util.StringUtils;
import app.model2.PlayButtonSize;
import app.model2.PlayButtonStyle;
import visual.Visualizer;
import widget.PlayButton;
import widget.ScaledImageView;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Plays the stream of a single radio station, showing its image,
 * a play button and a visualizer.
 */
public class RadioPlayerFragment extends BaseEditorFragment {

    private LinearLayout contentLayout;
    private LinearLayout listLayout;
    private RadioStation station;
    private PlayButton playButton;
    private Visualizer visualizer;

    /**
     * Returns null when the station name is empty, the loader returns no drawable, or loading
     * throws IOException or OutOfMemoryError; each failure leaves imageView null, so the caller
     * adds no image.
     */
    private ScaledImageView createImageView() {
        String stationName = getStationName();
        ScaledImageView imageView = null;
        if (StringUtils.isNotEmpty(stationName)) {
            try {
                Drawable drawable = getImageLoader().load(stationName);
                if (drawable != null) {
                    imageView = new ScaledImageView(getActivity(), null);
                    // Layout params are set from the drawable's intrinsic size before the drawable
                    // itself is attached.
                    configureImageView(imageView, drawable);
                    imageView.setAdjustViewBounds(true);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setImageDrawable(drawable);
                    imageView.requestLayout();
                    return imageView;
                }
            } catch (IOException ex) {
                Log.e("AB-Radio", "Failed to load image: " + ex.getMessage());
            } catch (OutOfMemoryError error) {
                Log.e("AB-Radio", "Out of memory error loading image '" + stationName + "'");
            }
        }
        return imageView;
    }

    private PlayButton createPlayButton() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            int padding = dp(20);
            int vPadding = dp(20);
            PlayButton playButton = new PlayButton(activity);
            playButton.setButtonStyle(PlayButtonStyle.FILLED_CIRCLE);
            playButton.setButtonSize(PlayButtonSize.LARGE);
            playButton.setColor(Color.GRAY);
            playButton.setOuterCircle(true);
            int size = playButton.getButtonSizeInPixels();
            // The button's box is the drawn button plus padding on both sides; for example, if
            // dp(20) were 40 px and the button 200 px, the box would be 280 by 280.
            int width = padding * 2 + size;
            int height = vPadding * 2 + size;
            configurePlayButton(playButton, width, height);
            playButton.setPadding(padding, vPadding, padding, vPadding);
            return playButton;
        }
        // With no attached activity no button can be built.
        return null;
    }

    private Visualizer createVisualizer() {
        Visualizer visualizer = new Visualizer(getActivity());
        int height = dp(120);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                height);
        visualizer.setLayoutParams(layoutParams);
        return visualizer;
    }

    private String getStationName() {
        if (station != null) {
            return station.getName();
        }
        return "";
    }

    // The image may take at most 45% of the screen height; otherwise it fills the width.
    private Rect computeImageBounds(Drawable drawable) {
        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();
        int maxHeight = (int) (screenHeight * 45 / 100.0);
        int width = MATCH_PARENT;
        int height = WRAP_CONTENT;

        // Example: a 1080x1920 screen gives maxHeight 864; an 800x1000 drawable gives rateY 1.25
        // and computedHeight 1350, which is over the limit, so the bounds become 691 by 864 (864 /
        // 1.25).
        double rateY = (double) drawable.getIntrinsicHeight() /
                (double) drawable.getIntrinsicWidth();
        int computedHeight = (int) (screenWidth * rateY);
        if (computedHeight > maxHeight) {
            int computedWidth = (int) (maxHeight / rateY);
            width = computedWidth;
            height = maxHeight;
        }
        // Rect keeps the raw values, so width() returns MATCH_PARENT (-1) unchanged when the image
        // was not limited, which configureImageView checks for.
        return new Rect(0, 0, width, height);
    }

    private String getStreamUrl() {
        if (station != null) {
            return station.getUrl();
        }
        return "";
    }

    public static RadioPlayerFragment newInstance(String id) {
        final RadioPlayerFragment fragment = new RadioPlayerFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("id", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void togglePlayback() {
        AudioPlayer audioPlayer = getAudioPlayer();
        // A null player counts as not playing and falls through to startPlayback.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            pause();
            return;
        }
        startPlayback();
    }

    private void startPlayback() {
        String url = getStreamUrl();
        // An existing player is resumed directly and the button goes straight to PLAYING.
        if (getAudioPlayer() != null) {
            playButton.setState(PlaybackState.PLAYING);
            visualizer.setActive(true);
            getAudioPlayer().play();
        } else {
            // A new player shows PREPARING until onPrepared switches the button to PLAYING and
            // calls play.
            playButton.setState(PlaybackState.PREPARING);

            AudioPlayer audioPlayer = getPlayerFactory().createPlayer(getContext());
            audioPlayer.setUserAgent(getApp().getUserAgent());
            // Requires station to be set; getStreamUrl tolerates a null station but this call does
            // not.
            audioPlayer.setStationId(station.getId());
            audioPlayer.setStreamUrl(url);

            getApp().getPlaybackManager().setAudioPlayer(audioPlayer);

            // The listener is attached before start so preparation results are not missed.
            audioPlayer.setListener(new AudioPlayer.Listener() {
                @Override
                public void onPrepared(AudioPlayer player) {
                    playButton.setState(PlaybackState.PLAYING);
                    visualizer.setActive(true);
                    player.play();
                }

                @Override
                public void onError(AudioPlayer player, int errorCode, String errorMessage) {
                    // On error, pause stops the player and resets the button and visualizer before
                    // the message is shown.
                    pause();
                    showError(errorMessage);
                }
            });
            audioPlayer.start();
        }
    }

    /** Makes the players of the streams (the app's playback manager). */
    private PlaybackManager getPlayerFactory() {
        return getApp().getPlaybackManager();
    }

    private void configurePlayButton(final AppCompatImageButton button, int width, int height) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        button.setLayoutParams(layoutParams);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    private void configureImageView(ImageView imageView, Drawable drawable) {
        Rect rect = computeImageBounds(drawable);
        // Full-width images get a small fixed margin; narrowed images are centered. With the
        // example above, (1080 - 691) / 2 gives 194 on each side.
        int hMargin = rect.width() == MATCH_PARENT ? 4 : (getScreenWidth() - rect.width()) / 2;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(rect.width(), rect.height());
        layoutParams.setMargins(hMargin, dp(16), hMargin, 8);
        imageView.setLayoutParams(layoutParams);
    }

    @Override
    protected LinearLayout getListContainer() {
        return listLayout;
    }

    @Override
    protected LinearLayout getContentContainer() {
        return contentLayout;
    }

    @Override
    public int getNavigationId() {
        return 90;
    }

    public void pause() {
        if (getAudioPlayer() != null) {
            getAudioPlayer().stop();
        }
        // The UI is reset to paused even when there is no player to stop.
        playButton.setState(PlaybackState.PAUSED);
        visualizer.setActive(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String id = bundle.getString("id");
            // If there are no arguments or the lookup fails, station stays null, and the name and
            // URL fall back to empty strings.
            station = getLibrary().getRadioStations().find(id);
        }

        contentLayout = (LinearLayout) inflater.inflate(LayoutIds.RADIO_PLAYER, container, false);
        setRootView(contentLayout);

        LinearLayout basePanel = contentLayout.findViewById(IdRes.COVER_CONTAINER);
        listLayout = contentLayout.findViewById(IdRes.LIST_CONTAINER);

        ScaledImageView imageView = createImageView();
        if (imageView != null) {
            basePanel.addView(imageView);
        }

        LinearLayout centerPanel = new LinearLayout(getActivity());
        // Zero height with weight 1 makes this panel take the space left between the image and the
        // visualizer.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
        centerPanel.setLayoutParams(layoutParams);
        basePanel.addView(centerPanel);

        RelativeLayout centerFrame = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        centerFrame.setLayoutParams(frameParams);
        centerPanel.addView(centerFrame);

        playButton = createPlayButton();
        centerFrame.addView(playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        visualizer = createVisualizer();
        basePanel.addView(visualizer);

        setSection(PlaylistSection.DEFAULT);
        return contentLayout;
    }
}
