/*
 * Runs real playback through the service with a registered decoder that records every compressed
 * frame the player queues and outputs silence. This lets the tests check the frame order, the
 * loop, the timer, the sound options and audio focus. Every test starts from a launched
 * MainActivity, and tearDown ends any playback left running and resets the default time zone.
 * Waits go through AppHost.waitFor because the player works on its own threads.
 */
package com.jallania.nonstoplullaby;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallania.nonstoplullaby.f.AudioHeaderReader;
import com.jallania.nonstoplullaby.f.AudioTrackPlayer;
import com.jallania.nonstoplullaby.f.NoiseGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.IntStream;

import static com.jallania.nonstoplullaby.AppHost.click;
import static com.jallania.nonstoplullaby.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<byte[]> frames = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void setUp() {
        // A fixed zone, so the end time in the notification is formatted the same way here in the
        // test.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        // The host's decoder: it keeps each frame that the player queues and gives silence.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4608,
                (in, out) -> {
                    byte[] frame = new byte[in.remaining()];
                    in.get(frame);
                    // The codec callback adds to the list while the test thread counts it, so both
                    // sides lock it.
                    synchronized (frames) {
                        frames.add(frame);
                    }
                    // Zeros fill the whole output buffer, so the player gets silence of the full
                    // size.
                    out.put(new byte[out.remaining()]);
                }));
        activity = AppHost.launch().get();
    }

    @After
    public void tearDown() {
        AppHost.stopPlayback();
        TimeZone.setDefault(null);
    }

    private int frameCount() {
        synchronized (frames) {
            return frames.size();
        }
    }

    private String playText() {
        return ((TextView) activity.findViewById(R.id.btnPlay)).getText().toString();
    }

    private String notificationText() {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification notification = notifications.getNotification(1);
        // Returns null when notification 1 is not posted, which is how a stop is checked.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private AudioTrackPlayer player() {
        return AppHost.service.getPlayback();
    }

    @Test
    public void playLoopsTheLullabyUntilPlayIsPressedAgain() throws Exception {
        click(activity, R.id.btnPlay);
        // More than three frames shows that the decode loop is running, not merely started.
        waitFor(() -> frameCount() > 3 && playText().equals("Stop"));

        assertTrue(AppHost.service.isPlaying());
        assertEquals("Unlimited play", notificationText());
        assertTrue(shadowOf(AppHost.service).isLastForegroundNotificationAttached());
        // Frames are stored byte-reversed; the codec gets them in order, from an MP3 sync word.
        assertEquals(0xff, frames.get(0)[0] & 0xff);
        // & 0xff turns the signed first byte into 0 to 255. & 0xe0 keeps the top three bits of the
        // second byte, which a sync word has all set.
        assertEquals(0xe0, frames.get(0)[1] & 0xe0);

        click(activity, R.id.btnPlay);
        waitFor(() -> !AppHost.service.isPlaying() && playText().equals("Play"));
        assertEquals(null, notificationText());

        // A stop called on an interrupted thread still returns once the player has stopped.
        click(activity, R.id.btnPlay);
        waitFor(() -> playText().equals("Stop"));
        // stop runs on a thread whose interrupt flag is already set, and runInterrupted fails if
        // it has not returned within ten seconds.
        AppHost.runInterrupted(player()::stop);
        assertFalse(AppHost.service.isPlaying());
    }

    @Test
    public void theLoopGoesBackToTheFirstFrameAfterTheLast() throws Exception {
        AudioHeaderReader header = new AudioHeaderReader();
        header.openAsset(app);

        click(activity, R.id.btnPlay);
        // Index endFrame is the first frame queued after the wrap, so more than endFrame frames
        // must have arrived.
        waitFor(() -> frameCount() > header.endFrame);

        // The wrapped frame equals frame 0 while the frame before it differs, so the wrap came
        // neither early nor late.
        assertArrayEquals(frames.get(0), frames.get(header.endFrame));
        assertFalse(Arrays.equals(frames.get(0), frames.get(header.endFrame - 1)));
    }

    @Test
    public void theShippedAssetHasTheHeaderThePlayerReads() throws Exception {
        AudioHeaderReader header = new AudioHeaderReader();
        int size = app.getAssets().open("data.obb").available();

        // openAsset returns the stream positioned past the 20-byte header. For example, a
        // 20,920-byte asset gives (20,920 - 20) / 209 = 100 frames.
        assertEquals(20, size - header.openAsset(app).available());
        assertEquals("audio/mpeg", header.mimeType);
        assertEquals(44100, header.sampleRate);
        assertEquals(2, header.channelCount);
        assertEquals(209, header.sampleSize);
        assertEquals((size - 20) / 209, header.endFrame);
    }

    @Test
    public void aSoundOptionReachesThePlayerAndChangesTheSamples() throws Exception {
        click(activity, R.id.btnPlay);
        waitFor(() -> frameCount() > 0);

        for (int option = 0; option < 6; option++) {
            click(activity, new int[]{R.id.radioSoundOption0, R.id.radioSoundOption1, R.id.radioSoundOption2,
                    R.id.radioSoundOption3, R.id.radioSoundOption4, R.id.radioSoundOption5}[option]);
            // Checked right after the click and its looper idle, with the option index as the
            // mode.
            assertEquals(option, (int) ReflectionHelpers.getField(player(), "effectMode"));
        }

        // A fresh generator, outside the player: each routine must change a silent buffer.
        NoiseGenerator noise = new NoiseGenerator();
        short[][] buffers = new short[5][4096];
        noise.addCrackleNoise(buffers[0]);
        noise.addWhiteNoise(buffers[1]);
        noise.mixFilteredNoise(buffers[2]);
        noise.applySweepA(buffers[3]);
        noise.applySweepB(buffers[4]);
        for (short[] buffer : buffers)
            assertFalse(Arrays.equals(new short[4096], buffer));

        // Both sweeps still move after ten minutes of playback.
        short[] sweepA = new short[4096];
        short[] sweepB = new short[4096];
        // 10 x 60 x 44,100 / 2,048 = 12,919 passes. Each 4,096-value buffer counts as 2,048
        // two-channel frames, so the loop covers about ten minutes of audio.
        for (int pass = 0; pass < 10 * 60 * 44100 / 2048; pass++) {
            Arrays.fill(sweepA, (short) 0);
            Arrays.fill(sweepB, (short) 0);
            noise.applySweepA(sweepA);
            noise.applySweepB(sweepB);
        }
        // Not all values being equal after that long means each sweep still varies.
        assertTrue(IntStream.range(0, 4096).anyMatch(i -> sweepA[i] != sweepA[0]));
        assertTrue(IntStream.range(0, 4096).anyMatch(i -> sweepB[i] != sweepB[0]));
    }

    @Test
    public void theTimerEndStopsPlaybackAndClosesVisualMode() throws Exception {
        click(activity, R.id.switchTimer);
        // Item 2 of the row is 90 minutes, which is the 1 h 30 min in the toast.
        TimerPickerHorizontal picker = activity.findViewById(R.id.timerPicker);
        ((ViewGroup) picker.getChildAt(0)).getChildAt(2).performClick();
        long start = System.currentTimeMillis();
        // The visual button starts playback too, as the wait for Stop shows.
        click(activity, R.id.btnVisual);
        waitFor(() -> playText().equals("Stop"));

        assertEquals("1 h 30 min", ShadowToast.getTextOfLatestToast());
        // The end time in the user's own zone, here nine hours from GMT.
        SimpleDateFormat clock = new SimpleDateFormat("hh:mm a");
        long end = start + 90 * 60000;
        // Either minute is accepted, because the clock may pass a minute between start and the
        // notification.
        assertTrue(Arrays.asList("Plays until " + clock.format(new Date(end)), "Plays until " + clock.format(new Date(end + 60000)))
                .contains(notificationText()));

        // The end time has passed: the timer, restarted, fades the volume out and ends playback.
        player().setEndTime(System.currentTimeMillis() - 1);
        player().play();
        // Also waits for the activity to finish, since the timer's end closes visual mode.
        waitFor(() -> !AppHost.service.isPlaying() && activity.isFinishing());

        assertEquals("The sleep timer has completed", notificationText());
        // The fade leaves the player's volume at 0, within 0.01.
        assertEquals(0.0f, (float) ReflectionHelpers.getField(player(), "volume"), 0.01f);
    }

    @Test
    public void autoVolumeTurnsTheSlowFadeOnAndOff() {
        click(activity, R.id.swAutoVolume);
        // The switch sets fadeOut on the player straight away and shows the note toast.
        assertTrue(ReflectionHelpers.getField(player(), "fadeOut"));
        assertEquals(activity.getString(R.string.autovolumenote), ShadowToast.getTextOfLatestToast());

        click(activity, R.id.swAutoVolume);
        assertFalse(ReflectionHelpers.getField(player(), "fadeOut"));
    }

    @Test
    public void audioFocusPausesResumesAndStops() throws Exception {
        click(activity, R.id.btnPlay);
        waitFor(() -> playText().equals("Stop"));
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;

        // A transient loss only pauses; a gain clears paused and frames flow again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(ReflectionHelpers.getField(player(), "paused"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(ReflectionHelpers.getField(player(), "paused"));
        int resumed = frameCount();
        waitFor(() -> frameCount() > resumed);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A full loss after a transient one stops playback and says so in the notification.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        waitFor(() -> !AppHost.service.isPlaying() && playText().equals("Play"));
        assertEquals(activity.getString(R.string.audiofocus_less), notificationText());

        // Stopped while paused, the next Play plays again.
        int stopped = frameCount();
        click(activity, R.id.btnPlay);
        // More frames than at the stop show that playback really restarted.
        waitFor(() -> frameCount() > stopped);
    }
}
