/*
 * A started service plays either a live radio stream or a podcast episode in the background. It
 * can be controlled through start intents, a MediaSession and a media-style notification.
 * onStartCommand and the session callbacks both route into the same start, resume, pause, seek and
 * stop methods. Radio first tries MediaPlayer and falls back to ExoPlayer on an error or an 8 s
 * timeout; ExoPlayer errors hand back to MediaPlayer after 2.5 s. Shared fields hold the current
 * mode, track and position. state() publishes them as a package-only broadcast and to the session,
 * and notifyNow() redraws the notification.
 */
package com.selnelor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import okhttp3.OkHttpClient;

/**
 * The service passes itself to requestFocus as the focus listener, and release() later abandons
 * that same registration.
 */
public class AudioService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * CH is the channel that channel() creates. ID is shared by startForeground and notifyNow, so
     * updates replace the foreground notification instead of posting a second one.
     */
    static final String CH="hdt_audio"; static final int ID=2013;
    /**
     * These are the actions read by onStartCommand. Their extras are "title" and "artist" for
     * PLAY_RADIO and META, "url" for PLAY_PODCAST, "position" for SEEK and "delta" for SEEK_BY.
     * STATE is the action of the outgoing broadcast sent by state().
     */
    public static final String PLAY_RADIO="hdt.radio", PLAY_PODCAST="hdt.podcast", TOGGLE="hdt.toggle", STOP="hdt.stop", META="hdt.meta", STATE="hdt.state", SEEK="hdt.seek", SEEK_BY="hdt.seekby", ENSURE_RADIO="hdt.ensure_radio";
    /**
     * Every radio start and every retry, on either player, uses this URL.
     */
    public static final String STREAM="https://radio.stream.example/streams/live";
    public static final String STREAM_FALLBACK="https://stream.radio.example/radio/STREAM_KEY_PLACEHOLDER";
    /**
     * All timers run on the main looper: the ticker, the 8 s prepare timeout and the retry delays.
     * The timeout is posted with its player as the token, so removeCallbacksAndMessages(mp) in the
     * prepared listener cancels only that player's timer.
     */
    MediaPlayer mediaPlayer; MediaSession session; AudioManager audioManager; AudioFocusRequest focusRequest; Handler handler=new Handler(Looper.getMainLooper());
    /**
     * Each start path calls releasePlayer first, so mediaPlayer and exoPlayer are not kept alive
     * together. resumeOnGain is set by a transient focus loss. retryingRadio marks that the first
     * radio failure has already jumped straight to ExoPlayer. The savedPodcast fields are filled
     * when TOGGLE switches from a podcast to radio.
     */
    ExoPlayer exoPlayer; boolean radio=false, playing=false, resumeOnGain=false, retryingRadio=false, usingExo=false; long savedPodcastPos=0; String savedPodcastUrl="", savedPodcastTitle="", savedPodcastArtist="";
    /**
     * title and artist feed the notification, the session and the broadcast. pos and dur are in
     * milliseconds and stay 0 for radio.
     */
    String title="A Hora do Tédio", artist="AO VIVO", url=""; long pos=0,dur=0;
    /**
     * Session buttons reuse the intent handlers. Skip next and previous move a podcast by 15 s:
     * with pos 40000, next calls seek(55000), which is then clamped to the duration. The ticker
     * started here keeps running until onDestroy clears the handler.
     */
    @Override public void onCreate(){super.onCreate(); audioManager=(AudioManager)getSystemService(AUDIO_SERVICE); session=new MediaSession(this,"A Hora do Tédio"); session.setCallback(new MediaSession.Callback(){ public void onPlay(){resume();} public void onPause(){pause(false);} public void onStop(){stopAll();} public void onSeekTo(long p){seek(p);} public void onCustomAction(String a, Bundle e){ if("hdt.close".equals(a))stopAll(); }  public void onSkipToNext(){ if(!radio) seek(pos+15000);} public void onSkipToPrevious(){ if(!radio) seek(pos-15000);} }); session.setActive(true); channel(); handler.post(ticker);} 
    /**
     * A null intent (a sticky restart) starts nothing. ENSURE_RADIO starts radio only when there
     * is no MediaPlayer and nothing is playing. TOGGLE on a playing podcast does not pause; it
     * saves the position and switches to radio. PLAY_PODCAST resumes only the same URL: if url X
     * was saved at 120000, PLAY_PODCAST for X starts at 120000, and any other URL starts at 0.
     * META is ignored unless radio is active. SEEK_BY adds its delta to the last known pos.
     */
    @Override public int onStartCommand(Intent i,int f,int s){if(i==null)return START_STICKY; String a=i.getAction(); if(PLAY_RADIO.equals(a)) startRadio(i.getStringExtra("title"),i.getStringExtra("artist")); else if(ENSURE_RADIO.equals(a)){ if(mediaPlayer==null && !playing) startRadio("A Hora do Tédio","AO VIVO"); else state(); } else if(PLAY_PODCAST.equals(a)){ String u=i.getStringExtra("url"); long sp = u!=null && u.equals(savedPodcastUrl) ? savedPodcastPos : 0; start(u,false,i.getStringExtra("title"),i.getStringExtra("artist"),sp);} else if(TOGGLE.equals(a)){ if(!playing)resume(); else if(radio)pause(false); else {savePodcastPosition(); startRadio("A Hora do Tédio","AO VIVO");} } else if(STOP.equals(a))stopAll(); else if(META.equals(a) && radio){String nt=i.getStringExtra("title"); String na=i.getStringExtra("artist"); if(nt!=null)title=nt; if(na!=null)artist=na; notifyNow(); state();} else if(SEEK.equals(a)){ seek(i.getLongExtra("position",0)); } else if(SEEK_BY.equals(a)){ seek(pos+i.getLongExtra("delta",0)); } return START_STICKY;}
    /**
     * The ticker polls position and duration only for a MediaPlayer podcast, broadcasting once a
     * second. If a query throws, the old values are still broadcast. It reposts itself even when
     * idle.
     */
    Runnable ticker=new Runnable(){public void run(){if(mediaPlayer!=null&&!radio){try{pos=mediaPlayer.getCurrentPosition();dur=mediaPlayer.getDuration();}catch(Exception ignored){}state();}handler.postDelayed(this,1000);}};
    /**
     * The 8 s timer checks the captured player, so a later start() is never reset by an older
     * timer, and a player that prepares cancels its timer. If the stream never started playing,
     * a first radio failure switches to ExoPlayer at once, and later ones retry after 1.8 s.
     * Returning true from the error listener keeps MediaPlayer from also calling the completion
     * listener.
     */
    void start(String u,boolean r,String t,String a){start(u,r,t,a,0);} void start(String u,boolean r,String t,String a,long startAt){if(u==null||u.isEmpty())return; releasePlayer(); url=u; radio=r; title=t==null||t.isEmpty()?(r?"A Hora do Tédio":"Podcast"):t; artist=a==null||a.isEmpty()?(r?"AO VIVO":"A Hora do Tédio"):a; requestFocus(); mediaPlayer=new MediaPlayer(); try{mediaPlayer.setWakeMode(getApplicationContext(),PowerManager.PARTIAL_WAKE_LOCK); mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(r?AudioAttributes.CONTENT_TYPE_MUSIC:AudioAttributes.CONTENT_TYPE_SPEECH).build()); mediaPlayer.setDataSource(u); mediaPlayer.setOnPreparedListener(mp->{handler.removeCallbacksAndMessages(mp); if(!r&&startAt>0){try{mp.seekTo((int)Math.min(startAt,mp.getDuration()));}catch(Exception ignored){}} mp.start(); playing=true; pos=r?0:(startAt>0?startAt:0); dur=r?0:mp.getDuration(); retryingRadio=false; state(); notifyNow();}); mediaPlayer.setOnCompletionListener(mp->{if(!radio){savedPodcastPos=0;savedPodcastUrl="";startRadio("A Hora do Tédio","AO VIVO");} else {playing=false;pos=dur;state();notifyNow();}}); mediaPlayer.setOnErrorListener((mp,w,e)->{playing=false;state(); if(r&&!retryingRadio){retryingRadio=true; handler.postDelayed(()->startRadioExo(STREAM,title,artist),500);} else if(r){handler.postDelayed(()->startRadioExo(STREAM,title,artist),1800);} return true;}); startForeground(ID,note("CONECTANDO…")); mediaPlayer.prepareAsync(); final MediaPlayer preparing=mediaPlayer; handler.postAtTime(()->{if(mediaPlayer==preparing&&!playing){try{mediaPlayer.reset();}catch(Exception ignored){} if(r&&!retryingRadio){retryingRadio=true; startRadioExo(STREAM,title,artist);} else if(r){ handler.postDelayed(()->startRadioExo(STREAM,title,artist),1800); } }},preparing,SystemClock.uptimeMillis()+8000);}catch(Exception ex){releasePlayer();}}
    /**
     * This is the ExoPlayer fallback for radio. Reaching READY calls play and clears
     * retryingRadio, so a later MediaPlayer failure again gets the immediate ExoPlayer switch. A
     * player error schedules a MediaPlayer start after 2.5 s, so the two players alternate until
     * one plays.
     */
    void startRadioExo(String u,String t,String a){releasePlayer(); url=u; radio=true; usingExo=true; title=t==null||t.isEmpty()?"A Hora do Tédio":t; artist=a==null||a.isEmpty()?"AO VIVO":a; requestFocus(); try{ exoPlayer=new ExoPlayer.Builder(this).build(); exoPlayer.setAudioAttributes(new androidx.media3.common.AudioAttributes.Builder().setUsage(androidx.media3.common.C.USAGE_MEDIA).setContentType(androidx.media3.common.C.AUDIO_CONTENT_TYPE_MUSIC).build(), false); exoPlayer.setWakeMode(androidx.media3.common.C.WAKE_MODE_NETWORK); exoPlayer.addListener(new Player.Listener(){ @Override public void onPlaybackStateChanged(int st){ if(st==Player.STATE_READY&&exoPlayer!=null){ exoPlayer.play(); playing=true; retryingRadio=false; state(); notifyNow(); } else if(st==Player.STATE_ENDED){ playing=false; state(); notifyNow(); } } @Override public void onPlayerError(PlaybackException error){ playing=false; state(); handler.postDelayed(()->start(STREAM,true,title,artist,0),2500); } });
    // The data source goes through OkHttp, following redirects (including across http and https),
    // with a fixed user agent, and is fed as a progressive (non-adaptive) source. If building the
    // player throws, the code also returns to MediaPlayer after 2.5 s.
    OkHttpClient okClient=new OkHttpClient.Builder().followRedirects(true).followSslRedirects(true).build(); OkHttpDataSource.Factory ds=new OkHttpDataSource.Factory(okClient).setUserAgent("Mozilla/5.0 (Android) SelneLor/3.5.12.2"); MediaItem item=MediaItem.fromUri(u); exoPlayer.setMediaSource(new ProgressiveMediaSource.Factory(ds).createMediaSource(item)); startForeground(ID,note("CONECTANDO…")); exoPlayer.prepare(); exoPlayer.play(); }catch(Exception ex){ usingExo=false; releasePlayer(); handler.postDelayed(()->start(STREAM,true,title,artist,0),2500); } }
    /**
     * startRadio clears retryingRadio so each radio start it makes gets the quick ExoPlayer
     * fallback again, and empty arguments keep the current title and artist. savePodcastPosition
     * records only a podcast playing on MediaPlayer.
     */
    void startRadio(String t,String a){retryingRadio=false; start(STREAM,true,t==null||t.isEmpty()?title:t,a==null||a.isEmpty()?artist:a,0);} void savePodcastPosition(){ if(mediaPlayer!=null&&!radio){try{savedPodcastPos=mediaPlayer.getCurrentPosition();}catch(Exception ignored){} savedPodcastUrl=url; savedPodcastTitle=title; savedPodcastArtist=artist; } }
    /**
     * ExoPlayer radio simply unpauses. Radio on MediaPlayer reconnects to the live stream instead
     * of resuming a stale buffer. A podcast resumes its MediaPlayer; if that throws or no player
     * exists, the stored url is restarted from 0.
     */
    void resume(){ if(radio&&exoPlayer!=null){ requestFocus(); exoPlayer.play(); playing=true; state(); notifyNow(); return; } if(radio){startRadio(title,artist);return;} if(mediaPlayer!=null){requestFocus(); try{mediaPlayer.start(); playing=true; state(); notifyNow(); return;}catch(Exception ignored){}} if(!url.isEmpty())start(url,false,title,artist);} 
    /**
     * resumeOnGain becomes true only for a transient loss while playing. A call interrupting
     * playback sets it, while a user pause clears it.
     */
    void pause(boolean transientLoss){ if(mediaPlayer!=null){try{mediaPlayer.pause();}catch(Exception ignored){}} if(exoPlayer!=null){try{exoPlayer.pause();}catch(Exception ignored){}} resumeOnGain=transientLoss&&playing; playing=false; state(); notifyNow(); }
    /**
     * Only podcasts can seek, and the target is clamped to the range 0 to duration: p = -5000
     * becomes 0, and anything past the end becomes the duration. pos is updated at once so the
     * next SEEK_BY builds on it.
     */
    void seek(long p){ if(radio||mediaPlayer==null)return; try{long max=mediaPlayer.getDuration(); long np=Math.max(0,Math.min(p,max)); mediaPlayer.seekTo((int)np); pos=np; state();}catch(Exception ignored){} }
    /**
     * On API 26 and later the request is kept in focusRequest so release() can abandon that exact
     * request. The content type follows radio, which the start methods set before calling this.
     */
    void requestFocus(){ if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){ focusRequest=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(radio?AudioAttributes.CONTENT_TYPE_MUSIC:AudioAttributes.CONTENT_TYPE_SPEECH).build()).setOnAudioFocusChangeListener(this).setWillPauseWhenDucked(false).build(); audioManager.requestAudioFocus(focusRequest);} else audioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN); }
    /**
     * Permanent loss pauses a podcast for good. For radio it is handled like a transient loss, so
     * radio comes back on gain. Ducking lowers any playing player to 22% volume. Gain restores
     * full volume and, if resumeOnGain was set, either reconnects the radio stream or resumes the
     * podcast.
     */
    @Override public void onAudioFocusChange(int change){ if(change==AudioManager.AUDIOFOCUS_LOSS&&!radio){ resumeOnGain=false; pause(false); } else if(change==AudioManager.AUDIOFOCUS_LOSS||change==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){ pause(true); } else if(change==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK){ if(mediaPlayer!=null&&playing)mediaPlayer.setVolume(.22f,.22f); if(exoPlayer!=null&&playing)exoPlayer.setVolume(.22f); } else if(change==AudioManager.AUDIOFOCUS_GAIN){ if(mediaPlayer!=null)mediaPlayer.setVolume(1,1); if(exoPlayer!=null)exoPlayer.setVolume(1); if(resumeOnGain){resumeOnGain=false; if(radio) start(STREAM,true,title,artist); else resume();}} }
    /**
     * This resets playback state (playing, pos, dur, usingExo) but keeps url, radio, title and
     * artist, which the caller then overwrites or reuses.
     */
    void releasePlayer(){ if(mediaPlayer!=null){try{mediaPlayer.stop();}catch(Exception ignored){} try{mediaPlayer.release();}catch(Exception ignored){} mediaPlayer=null;} if(exoPlayer!=null){try{exoPlayer.release();}catch(Exception ignored){} exoPlayer=null;} usingExo=false; playing=false; dur=0; pos=0; }
    /**
     * release also gives up audio focus. stopAll also removes the foreground notification and
     * ends the service.
     */
    void release(){releasePlayer(); url=""; resumeOnGain=false; if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){if(focusRequest!=null)audioManager.abandonAudioFocusRequest(focusRequest);} else audioManager.abandonAudioFocus(this); state();} void stopAll(){release(); try{stopForeground(STOP_FOREGROUND_REMOVE);}catch(Exception ignored){} stopSelf();}
    /**
     * setPackage limits the STATE broadcast to this app's own receivers. The same call refreshes
     * the session, so both always carry the same values.
     */
    void state(){ sendBroadcast(new Intent(STATE).setPackage(getPackageName()).putExtra("playing",playing).putExtra("radio",radio).putExtra("title",title).putExtra("artist",artist).putExtra("position",pos).putExtra("duration",dur)); updateSession(); }
    /**
     * The drawable is decoded again on every call, which means once per state() and once per
     * notification build.
     */
    Bitmap art(){ return BitmapFactory.decodeResource(getResources(), R.drawable.hdt_media_art); }
    /**
     * Radio exposes no seek or skip actions, reports duration 0 and an unknown position. The
     * playback speed is 1 while playing and 0 otherwise. The "hdt.close" custom action is handled
     * in onCustomAction.
     */
    void updateSession(){ session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE,title).putString(MediaMetadata.METADATA_KEY_ARTIST,artist).putLong(MediaMetadata.METADATA_KEY_DURATION,radio?0:dur).putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art()).build()); long act = radio ? (PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP) : (PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS); PlaybackState.Builder b=new PlaybackState.Builder().setActions(act).setState(playing?PlaybackState.STATE_PLAYING:PlaybackState.STATE_PAUSED,radio?PlaybackState.PLAYBACK_POSITION_UNKNOWN:pos,playing?1f:0f); b.addCustomAction(new PlaybackState.CustomAction.Builder("hdt.close","Fechar",R.drawable.ic_close_media).build()); session.setPlaybackState(b.build()); }
    /**
     * Request codes 1 to 5 keep the PendingIntents apart: prev and next carry identical SEEK_BY
     * intents that differ only in extras, so sharing a code would make FLAG_UPDATE_CURRENT merge
     * them. Swiping the notification away sends STOP. In the compact view, indices 0 and 1 are
     * toggle and close for radio, and 0, 1 and 2 are -15s, toggle and +15s for a podcast.
     */
    Notification note(String status){ PendingIntent toggle=PendingIntent.getService(this,1,new Intent(this,AudioService.class).setAction(TOGGLE),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT); PendingIntent closeAct=PendingIntent.getService(this,5,new Intent(this,AudioService.class).setAction(STOP),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT); PendingIntent prev=PendingIntent.getService(this,3,new Intent(this,AudioService.class).setAction(SEEK_BY).putExtra("delta",-15000L),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT); PendingIntent next=PendingIntent.getService(this,4,new Intent(this,AudioService.class).setAction(SEEK_BY).putExtra("delta",15000L),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT); PendingIntent open=PendingIntent.getActivity(this,2,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT); Notification.Builder b=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(this,CH):new Notification.Builder(this); b.setSmallIcon(android.R.drawable.ic_media_play).setLargeIcon(art()).setContentTitle(title).setContentText(artist+" • "+status).setContentIntent(open).setVisibility(Notification.VISIBILITY_PUBLIC).setOnlyAlertOnce(true).setDeleteIntent(closeAct); if(!radio){b.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous,"-15s",prev).build());} b.addAction(new Notification.Action.Builder(playing?android.R.drawable.ic_media_pause:android.R.drawable.ic_media_play,playing?"Pausar":"Play",toggle).build()); if(!radio){b.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next,"+15s",next).build());} b.addAction(new Notification.Action.Builder(R.drawable.ic_close_media,"Fechar",closeAct).build()); Notification.MediaStyle m=new Notification.MediaStyle().setMediaSession(session.getSessionToken()); if(radio) m.setShowActionsInCompactView(0,1); else m.setShowActionsInCompactView(0,1,2); b.setStyle(m); return b.build(); }
    /**
     * The status text is derived from the current mode. The channel is created in onCreate with
     * low importance, before any startForeground call.
     */
    void notifyNow(){((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(ID,note(radio?"AO VIVO":"PODCAST"));} void channel(){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CH,"Áudio A Hora do Tédio",NotificationManager.IMPORTANCE_LOW));}
    /**
     * The service is started only, never bound. onDestroy drops every pending callback, including
     * the ticker and queued retries, before releasing the players.
     */
    @Override public IBinder onBind(Intent i){return null;} @Override public void onDestroy(){handler.removeCallbacksAndMessages(null);releasePlayer(); if(session!=null)session.release(); super.onDestroy();}
}
