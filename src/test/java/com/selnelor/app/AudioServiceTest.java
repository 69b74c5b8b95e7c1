/*
 * Robolectric tests of AudioService's commands, fallback between players, audio focus, media
 * session and notification. ShadowMediaPlayer's registered media info acts as the network. setUp
 * creates the service and replaces its media session's system binder with a proxy that keeps the
 * last metadata. The helpers call onStartCommand directly and advance the main looper by hand.
 * Checks read the service's package-visible fields, the notification posted under ID, the last
 * broadcast, and private MediaSession fields through reflection.
 */
package com.selnelor.app;

import static com.selnelor.app.AudioService.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.PlaybackState;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String POD = "https://pod.example/ep1.mp3", POD2 = "https://pod.example/ep2.mp3";
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioService> ctl; AudioService s;
    MediaMetadata metadata;

    @Before public void setUp() {
        // The phone's network: a live stream that never ends, and two one-minute episodes.
        media(STREAM, Integer.MAX_VALUE, 100); media(POD, 60000, 100); media(POD2, 60000, 100);
        // Only create() runs; commands reach the service later through cmd, not through the
        // controller.
        ctl = Robolectric.buildService(AudioService.class).create(); s = ctl.get();
        // The system's side of the media session, which keeps the metadata that it is given.
        ReflectionHelpers.setField(s.session, "mBinder", Proxy.newProxyInstance(ISession.class.getClassLoader(), new Class<?>[]{ISession.class},
                (p, m, a) -> { if (m.getName().equals("setMetadata")) metadata = (MediaMetadata) a[0]; return null; }));
    }

    @After public void tearDown() { ctl.destroy(); }

    static void media(String url, int duration, int preparationDelay) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, preparationDelay));
    }
    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, MILLISECONDS); }
    /**
     * Calls onStartCommand directly with flags 0 and start id 1; no looper time passes.
     */
    void cmd(Intent i) { s.onStartCommand(i, 0, 1); }
    /** Starts a command and lets the player prepare. */
    void play(Intent i) { cmd(i); idle(200); }
    Intent podcast(String url) { return new Intent(PLAY_PODCAST).putExtra("url", url).putExtra("title", "Ep").putExtra("artist", "Host"); }
    ShadowMediaPlayer player() { return shadowOf(s.mediaPlayer); }
    /**
     * Returns null when nothing is posted under ID, which the stop tests rely on.
     */
    Notification note() { return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(ID); }
    static String text(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }
    static List<String> actions(Notification n) { return Arrays.stream(n.actions).map(a -> a.title.toString()).toList(); }
    /**
     * Takes the newest broadcast; an empty list makes get(-1) throw IndexOutOfBoundsException.
     */
    Intent lastState() { List<Intent> b = shadowOf(app).getBroadcastIntents(); return b.get(b.size() - 1); }
    /**
     * Reads MediaSession's private fields: mPlaybackState holds the last state set, and mCbStub is
     * the callback binder that the system would call.
     */
    PlaybackState sessionState() { return ReflectionHelpers.getField(s.session, "mPlaybackState"); }
    ISessionCallback session() { return ReflectionHelpers.getField(s.session, "mCbStub"); }
    /**
     * Feeds the change to the listener of the most recent focus request, then idles 200 ms so any
     * restarted player can prepare.
     */
    void focus(int change) { shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener.onAudioFocusChange(change); idle(200); }
    /** Sends a notification's PendingIntent and hands the service intent it starts to the service. */
    void fire(PendingIntent pi) throws Exception { pi.send(); play(shadowOf(app).getNextStartedService()); }

    @Test public void playRadioConnectsThenPlaysAndEmptyExtrasKeepTitle() {
        cmd(new Intent(PLAY_RADIO).putExtra("title", "Show").putExtra("artist", "Host"));
        // Before any idling the player is still preparing, so the foreground notification reads
        // "CONECTANDO…".
        assertEquals("Host • CONECTANDO…", text(shadowOf(s).getLastForegroundNotification()));
        idle(200);
        assertTrue(s.playing && s.radio && player().isReallyPlaying());
        assertEquals(STREAM, s.url);
        assertEquals("Host • AO VIVO", text(note()));
        // An empty title extra keeps "Show", and a missing artist keeps "Host".
        play(new Intent(PLAY_RADIO).putExtra("title", ""));
        assertEquals("Show", s.title); assertEquals("Host", s.artist);
    }

    @Test public void podcastResumesOnlyItsOwnSavedPositionAndToggleSwitchesToRadio() {
        play(podcast(POD));
        assertFalse(s.radio); assertTrue(s.playing);
        idle(20000);
        // TOGGLE on a playing podcast switches to radio and is expected to save the podcast's url
        // and its roughly 20000 ms position, within 300 ms.
        cmd(new Intent(TOGGLE));
        long saved = s.savedPodcastPos;
        assertTrue(s.radio); assertEquals(POD, s.savedPodcastUrl); assertEquals(20000, saved, 300);
        play(podcast(POD));
        // The same url resumes within 200 ms of the saved position, while POD2 starts near zero.
        assertEquals(saved, s.mediaPlayer.getCurrentPosition(), 200);
        play(podcast(POD2));
        assertTrue(s.mediaPlayer.getCurrentPosition() < 200);
        Object before = s.mediaPlayer;
        // An empty url changes nothing: the same player instance stays and the url stays POD2.
        play(podcast(""));
        assertSame(before, s.mediaPlayer); assertEquals(POD2, s.url);
    }

    @Test public void togglePausesRadioAndResumesIt() {
        play(new Intent(PLAY_RADIO));
        ShadowMediaPlayer radio = player();
        play(new Intent(TOGGLE));
        assertFalse(s.playing); assertEquals(ShadowMediaPlayer.State.PAUSED, radio.getState());
        // While paused, the notification offers only "Play" and "Fechar".
        assertEquals(List.of("Play", "Fechar"), actions(note()));
        play(new Intent(TOGGLE));
        assertTrue(s.playing && s.radio && player().isReallyPlaying());
    }

    @Test public void stopReleasesRemovesNotificationAndStopsService() {
        play(new Intent(PLAY_RADIO));
        play(new Intent(STOP));
        assertNull(s.mediaPlayer); assertNull(note()); assertTrue(shadowOf(s).isStoppedBySelf());
        // Focus is abandoned with the same request object that the service holds.
        assertSame(s.focusRequest, shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusRequest());
    }

    @Test public void metaChangesRadioOnly() {
        play(podcast(POD));
        // META is ignored while a podcast plays.
        play(new Intent(META).putExtra("title", "Song"));
        assertEquals("Ep", s.title);
        play(new Intent(PLAY_RADIO));
        play(new Intent(META).putExtra("title", "Song").putExtra("artist", "Band"));
        assertEquals("Song", note().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Band", lastState().getStringExtra("artist"));
    }

    @Test public void seekIsClampedAndIgnoredForRadio() {
        play(podcast(POD));
        // 90000 is clamped to the 60000 ms duration; then 60000 − 15000 = 45000; then 45000 −
        // 90000 is clamped to 0.
        cmd(new Intent(SEEK).putExtra("position", 90000L));
        assertEquals(60000, s.pos); assertFalse(s.radio);
        cmd(new Intent(SEEK_BY).putExtra("delta", -15000L));
        assertEquals(45000, s.pos);
        cmd(new Intent(SEEK_BY).putExtra("delta", -90000L));
        assertEquals(0, s.pos);
        play(new Intent(PLAY_RADIO));
        cmd(new Intent(SEEK).putExtra("position", 5000L));
        // On radio a seek leaves pos at 0 and the player does not jump.
        assertEquals(0, s.pos); assertTrue(s.mediaPlayer.getCurrentPosition() < 5000);
    }

    @Test public void ensureRadioStartsRadioOnlyWhenNothingPlays() {
        play(new Intent(ENSURE_RADIO));
        assertTrue(s.playing && s.radio);
        play(podcast(POD));
        // Clearing the broadcasts first makes lastState the reply to ENSURE_RADIO, which still
        // reports the podcast.
        shadowOf(app).clearBroadcastIntents();
        cmd(new Intent(ENSURE_RADIO));
        assertFalse(s.radio);
        assertFalse(lastState().getBooleanExtra("radio", true));
    }

    /** The stream's host can't be reached here, so ExoPlayer's own load fails; this waits for it. */
    void awaitExoError() throws InterruptedException {
        // Polls for up to 60 s of real time; each 5 ms sleep lets ExoPlayer's background threads
        // report while 100 ms of looper time is advanced.
        long deadline = System.currentTimeMillis() + 60000;
        while (s.exoPlayer.getPlayerError() == null && System.currentTimeMillis() < deadline) { idle(100); Thread.sleep(5); }
        assertNotNull(s.exoPlayer.getPlayerError());
        assertFalse(s.playing);
    }

    @Test public void radioFailsOverBetweenMediaPlayerAndExoPlayer() throws Exception {
        play(new Intent(PLAY_RADIO));
        // After a MediaPlayer error, idling 499 ms and then 1 ms pins the switch to ExoPlayer at
        // 500 ms.
        player().invokeErrorListener(1, 0);
        idle(499);
        assertNull(s.exoPlayer);
        idle(1);
        assertNotNull(s.exoPlayer); assertNull(s.mediaPlayer); assertTrue(s.radio);
        awaitExoError();
        // After ExoPlayer's error is seen, ExoPlayer is still in use at 2300 ms and has been
        // replaced by MediaPlayer by 2500 ms.
        idle(2300);
        assertNotNull(s.exoPlayer);
        idle(200);
        assertNull(s.exoPlayer); assertNotNull(s.mediaPlayer);
    }

    @Test public void radioMovesToExoPlayerOnlyWithoutPlaybackWithin8s() {
        play(new Intent(PLAY_RADIO));
        play(new Intent(TOGGLE));
        // A paused radio does not move to ExoPlayer, even after 8 s.
        idle(8000);
        assertNull(s.exoPlayer); assertFalse(s.playing);
        // With a 20 s preparation, playback cannot start; idling 7990 ms and then 10 ms pins the
        // move to ExoPlayer at 8000 ms.
        media(STREAM, Integer.MAX_VALUE, 20000);
        cmd(new Intent(PLAY_RADIO));
        idle(7990);
        assertNull(s.exoPlayer);
        idle(10);
        assertNotNull(s.exoPlayer); assertNull(s.mediaPlayer);
    }

    @Test public void endedPodcastClearsItsPositionAndSwitchesToRadioAndEndedRadioShowsStopped() {
        play(podcast(POD));
        idle(5000);
        cmd(new Intent(TOGGLE));
        play(podcast(POD));
        // The resume starts at 5000 ms, and 5000 + 56000 passes the 60000 ms end, so the finished
        // podcast clears its saved position and radio plays.
        idle(56000);
        assertTrue(s.radio && s.playing);
        assertEquals("", s.savedPodcastUrl); assertEquals(0, s.savedPodcastPos);
        // A completed radio stream shows as stopped: the broadcast says not playing, and the
        // notification offers Play and Fechar.
        player().invokeCompletionListener();
        assertFalse(s.playing); assertFalse(lastState().getBooleanExtra("playing", true));
        assertEquals(List.of("Play", "Fechar"), actions(note()));
    }

    @Test public void audioFocus() {
        play(podcast(POD));
        // Ducking sets the volume to 0.22. A transient loss pauses, and a later gain resumes at
        // full volume. A permanent loss followed by a gain leaves a podcast paused but resumes
        // radio.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(.22f, player().getLeftVolume(), 1e-6);
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(s.playing);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(s.playing); assertEquals(1f, player().getLeftVolume(), 1e-6);
        focus(AudioManager.AUDIOFOCUS_LOSS);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(s.playing);
        play(new Intent(PLAY_RADIO));
        focus(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(s.playing);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(s.playing && s.radio);
    }

    @Test public void mediaSessionControls() throws Exception {
        String pkg = app.getPackageName();
        play(podcast(POD));
        // idle(0) runs the callback that the session posted to the main looper.
        session().onPause(pkg, 0, 0); idle(0);
        assertFalse(s.playing);
        session().onPlay(pkg, 0, 0); idle(0);
        assertTrue(s.playing);
        // seekTo goes to 30000; next adds 15000 to reach 45000, and previous returns to 30000; on
        // radio, next leaves pos at 0.
        session().onSeekTo(pkg, 0, 0, 30000); idle(0);
        assertEquals(30000, s.pos);
        session().onNext(pkg, 0, 0); idle(0);
        assertEquals(45000, s.pos);
        session().onPrevious(pkg, 0, 0); idle(0);
        assertEquals(30000, s.pos);
        play(new Intent(PLAY_RADIO));
        session().onNext(pkg, 0, 0); idle(0);
        assertEquals(0, s.pos);
        // The custom "hdt.close" action stops the service just as STOP does.
        session().onCustomAction(pkg, 0, 0, "hdt.close", null); idle(0);
        assertNull(s.mediaPlayer); assertTrue(shadowOf(s).isStoppedBySelf());
        play(new Intent(PLAY_RADIO));
        session().onStop(pkg, 0, 0); idle(0);
        assertNull(s.mediaPlayer);
    }

    @Test public void notificationStateAndSessionFollowTheMode() throws Exception {
        play(new Intent(PLAY_RADIO));
        Notification n = note();
        assertEquals(List.of("Pausar", "Fechar"), actions(n));
        // Radio's compact view shows actions 0 and 1 (Pausar, Fechar); for a podcast it shows 0, 1
        // and 2 (-15s, Pausar, +15s).
        assertArrayEquals(new int[]{0, 1}, n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Radio reports an unknown position and only play, pause and stop actions.
        assertEquals(PlaybackState.PLAYBACK_POSITION_UNKNOWN, sessionState().getPosition());
        assertEquals(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP, sessionState().getActions());
        assertEquals("hdt.close", sessionState().getCustomActions().get(0).getAction());

        play(podcast(POD));
        n = note();
        assertEquals(List.of("-15s", "Pausar", "+15s", "Fechar"), actions(n));
        assertArrayEquals(new int[]{0, 1, 2}, n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        assertEquals("Host • PODCAST", text(n));
        assertEquals(PlaybackState.STATE_PLAYING, sessionState().getState());
        assertEquals("Ep", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(60000, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        idle(20000);
        Intent state = lastState();
        // During playback the state broadcast carries a position within 1 s of the elapsed 20000
        // ms.
        assertEquals(20000, state.getLongExtra("position", -1), 1000);
        assertEquals(60000, state.getLongExtra("duration", -1));
        assertTrue(state.getBooleanExtra("playing", false)); assertFalse(state.getBooleanExtra("radio", true));
        assertEquals("Ep", state.getStringExtra("title")); assertEquals("Host", state.getStringExtra("artist"));
        long at = s.pos;
        // Uses the podcast notification captured earlier: action 0 goes back 15 s and action 2
        // goes forward 15 s.
        fire(n.actions[0].actionIntent);
        assertEquals(at - 15000, s.pos, 300);
        fire(n.actions[2].actionIntent);
        assertEquals(at, s.pos, 500);
        // The delete intent, sent when the notification is dismissed, stops playback, removes the
        // notification and stops the service.
        fire(n.deleteIntent);
        assertNull(s.mediaPlayer); assertNull(note()); assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
