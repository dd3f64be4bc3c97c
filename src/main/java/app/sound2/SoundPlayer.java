/*
 * Plays the app's sounds through three MediaPlayer instances: a main player shared by one-shot
 * sounds and resource playlists, a forced player that runs regardless of playlist state, and a
 * looping player. resolveSoundUri turns a sound name into a URI from app preferences or the
 * DefaultSounds table, and playWithOptions sends it to the forced or main player. A playlist
 * advances by chaining completion listeners through playResource and playNextInPlaylist, and while
 * it runs the playlistActive flag makes one-shot requests return early. A phone-state listener
 * registered in the constructor lowers playing sounds during calls and restores them when the line
 * goes idle, and players created during a call start lowered.
 */
package app.sound2;

import app.speech.AmountSpeaker;
import app.speech.ArmenianSpeaker;
import app.speech.EnglishSpeaker;
import app.speech.GeorgianSpeaker;
import app.speech.HindiSpeaker;
import app.speech.SpeechPhrases;
import app.speech.UkrainianSpeaker;
import app.speech.UzbekSpeaker;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.resources.DefaultSounds;
import app.support.AppLog;
import app.support.LocaleManager;
import app.support.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;

public class SoundPlayer {

  /**
   * Default preferences, read only in the constructor to pick the speech locale; sound paths are
   * read from App.getAppPreferences in resolveSoundUri instead.
   */
  private final SharedPreferences prefs;

  // Контекст, который является хранителем всех ресурсов
  private final Context context;
  /**
   * Chosen once in the constructor from the locale setting; each speaker receives this player as a
   * constructor argument.
   */
  public SpeechPhrases speaker;

  // Список с названиями предопределённых звуков в виде строк для использования при воспроизведении
  public static final List<String> soundNames = new ArrayList<String>() {{
    // The double-brace initializer makes the list an anonymous ArrayList subclass filled when the
    // class loads; entries are sound names of the kind passed to resolveSoundUri.
    add("orderSound");
    add("foSound");
    add("roSound");
    add("newRoSound");
    add("disconnectSound");
  }};

  // Текущий плей-лист (асинхронное воспроизведение списка)
  private List<Integer> playlist;

  // Текущая позиция в плей-листе (0...size-1)
  private int playlistIndex = 0;

  // Воспроизводится ли список
  private boolean playlistActive = false;

  // Основной плеер, через который происходит воспроизведение большинства звуков
  private MediaPlayer mainPlayer;

  // Принудительный плеер, который используется для сообщений, которые не должны обрываться в любом случае
  private MediaPlayer forcedPlayer;

  // Плеер для воспроизведения бесконечного звука
  private MediaPlayer loopPlayer;

  /**
   * Holds a reference back to this player so call-state changes can reach duckAll and restoreAll;
   * it is registered in the constructor.
   */
  private final PhoneStateListener phoneListener = new PhoneCallListener(this);

  public SoundPlayer(Context context) {
    this.context = context;
    this.prefs = App.getDefaultPreferences();
    // Codes en, hi, uz, hy, ka and uk get their own speaker; any other stored or default language
    // falls back to AmountSpeaker.
    switch (prefs.getString("locale", LocaleManager.getDefaultLanguage(context))) {
      case "en" -> this.speaker = new EnglishSpeaker(context, this);
      case "hi" -> this.speaker = new HindiSpeaker(context, this);
      case "uz" -> this.speaker = new UzbekSpeaker(context, this);
      case "hy" -> this.speaker = new ArmenianSpeaker(context, this);
      case "ka" -> this.speaker = new GeorgianSpeaker(context, this);
      case "uk" -> this.speaker = new UkrainianSpeaker(context, this);
      default -> this.speaker = new AmountSpeaker(context, this);
    }
    // Call state is reported to phoneListener from here on; until then no ducking or restoring
    // happens.
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
  }

  public static String resolveSoundUri(Context ctx, String name) {
    if (name == null) {
      return null;
    }

    SharedPreferences appPrefs = App.getAppPreferences(ctx);
    // A missing key falls back to "default", so unset sounds and sounds explicitly set to default
    // take the same path.
    String realPath = appPrefs.getString(name, "default");

    // An empty stored value yields null, so callers play nothing for this name.
    if (StringUtils.isEmpty(realPath)) {
      AppLog.logWarning("SoundPlayer", String.format(Locale.US, "Value for sound '%s' is set to empty", name));
      return null;
    }

    if (!realPath.equals("default")) {
      AppLog.logDebug("SoundPlayer", String.format(Locale.US, "Value for sound '%s' from settings is '%s'", name, realPath));
      return realPath;
    }

    // Эти ресурсы имеют 1 на 1 связь имени со звуком, воспроизводимым по умолчанию
    Integer resId = DefaultSounds.getDefaultSounds().get(name);
    if (resId != null) {
      AppLog.logDebug("SoundPlayer", String.format(Locale.US, "Value for sound '%s' is default", name));
      return "android.resource://" + ctx.getPackageName() + "/" + resId;
    }

    AppLog.logWarning("SoundPlayer", String.format(Locale.US, "Value for sound '%s' is not set", name));
    return null;
  }

  // Проверяет, идёт ли сейчас звонок
  private boolean isInCall() {
    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    return audio != null && audio.getMode() == AudioManager.MODE_IN_CALL;
  }

  // Снижает громкость плеера на время звонка
  private void duckVolume(MediaPlayer player) {
    if (player == null) return;
    // 1 - ln 90 / ln 100 is about 1 - 0.9771 = 0.0229, so a ducked player plays at roughly 2.3%
    // amplitude in both channels.
    float mp = (float) (1 - (Math.log(90) / Math.log(100)));
    player.setVolume(mp, mp);
  }

  // Просчитывает следующий звук в playlist
  // и воспроизводит его, если он существует
  // В противном случае останавливает воспроизведение
  private synchronized void playNextInPlaylist() {
    // The index is advanced before the bounds check: with three items, finishing index 2 moves it
    // to 3, which ends the list and resets the index to 0.
    playlistIndex++;

    // Если текущий индекс не меньше размера списка, то список закончился
    if (playlistIndex >= playlist.size()) {
      AppLog.logDebug("taxiclient", "Плейлист воспроизведения закончен, снимаем блокировку");
      playlistActive = false;
      playlistIndex = 0;
      return;
    }

    // Продолжаем воспроизводить список
    AppLog.logDebug("taxiclient", "Проигрываем следующий звук в списке, позиция: " + playlistIndex);
    Integer next = playlist.get(playlistIndex);
    // A null entry ends the playlist early and leaves the index where it is; playPlaylist sets it
    // back to 0 on the next run.
    if (next == null) {
      AppLog.logDebug("taxiclient", "Список воспроизведения закончился");
      playlistActive = false;
      return;
    }
    playResource(next);
  }

  // Воспроизводит конкретный ресурс, ставит обработчик событий на его завершение
  private synchronized void playResource(int resource) {
    AppLog.logDebug("taxiclient", "Воспроизводим звук " + resource);

    // Whatever is in mainPlayer, a one-shot sound or the previous item, is released first so only
    // one main player exists at a time.
    if (mainPlayer != null) {
      AppLog.logDebug("taxiclient", "Убиваем старый плеер");
      try {
        mainPlayer.release();
      } catch (Exception e) {
        AppLog.logDebug("taxiclient", e.getLocalizedMessage());
      }
      mainPlayer = null;
    }

    mainPlayer = MediaPlayer.create(context, resource);
    if (mainPlayer == null) {
      AppLog.logDebug("taxiclient", "Ошибка создания плеера для " + resource);

      // Снимаем блокировку плей-листа
      playlistActive = false;
      return;
    }

    // The phone listener only lowers players already playing, so a player created mid-call is
    // lowered here before it starts.
    if (isInCall()) {
      duckVolume(mainPlayer);
    }

    // This listener drives the playlist: it releases the finished player, clears the field and
    // plays the next item; an exception clears playlistActive so one-shot sounds do not stay
    // blocked.
    mainPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        try {
          if (mainPlayer != null) {
            try {
              mainPlayer.release();
            } catch (Exception e) {
              AppLog.logDebug("taxiclient", e.getLocalizedMessage());
            }
          }
          mainPlayer = null;
          playNextInPlaylist();
        } catch (Exception e) {
          AppLog.logError("taxiclient", "Проблемы при воспроизведении звука");

          // При сбое снимаем блокировку плей-листа
          playlistActive = false;
        }
      }
    });

    mainPlayer.start();
  }

  /**
   * Uses forcedPlayer, which ignores playlistActive and leaves mainPlayer alone, so it can sound
   * alongside a running playlist; the callback runs after release on completion and is not run if
   * the player can't be created.
   */
  private synchronized void playForcedUri(String uri, final Runnable callback) {
    AppLog.logDebug("taxiclient", "Воспроизводим звук (принудительно) " + uri);

    forcedPlayer = MediaPlayer.create(context, Uri.parse(uri));
    // Ducking before the null check is harmless because duckVolume returns on a null player.
    if (isInCall()) {
      duckVolume(forcedPlayer);
    }
    if (forcedPlayer == null) {
      AppLog.logDebug("taxiclient", "Ошибка созднаия плеера");
      return;
    }

    forcedPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        try {
          if (mp != null) {
            mp.release();
          }
        } catch (Exception e) {
          e.printStackTrace();
          AppLog.logError("taxiclient", "Ошибка при удалении плеера");
        }

        if (callback != null) {
          callback.run();
        }
      }
    });

    forcedPlayer.start();
  }

  // Приглушает все воспроизводимые в данный момент звуки
  public void duckAll() {
    // isPlaying can throw IllegalStateException on a player in a bad state, so each player is
    // checked in its own try and one failure does not skip the others; only players playing at
    // this moment are lowered.
    try {
      if (mainPlayer != null && mainPlayer.isPlaying()) {
        duckVolume(mainPlayer);
      }
    } catch (IllegalStateException e) {
      // mainPlayer не готов, мы можем проигнорировать это исключение
    }

    try {
      if (forcedPlayer != null && forcedPlayer.isPlaying()) {
        duckVolume(forcedPlayer);
      }
    } catch (IllegalStateException e) {
      // forcedPlayer не готов, мы можем проигнорировать это исключение
    }

    try {
      if (loopPlayer != null && loopPlayer.isPlaying()) {
        duckVolume(loopPlayer);
      }
    } catch (IllegalStateException e) {
      // loopPlayer не готов, мы можем проигнорировать это исключение
    }
  }

  public void playSound(String name) {
    playSoundThen(name, null);
  }

  public void playSoundThen(String name, final Runnable callback) {
    playWithOptions(name, false, callback);
  }

  public void playSoundMode(String name, boolean forced) {
    playWithOptions(name, forced, null);
  }

  // Воспроизводит звук по параметрам
  public void playWithOptions(String name, boolean forced, final Runnable callback) {
    // If the name doesn't resolve to a URI nothing plays and the callback is not run; the same
    // holds when the main player ignores the request because a playlist is active.
    AppLog.logDebug("SoundPlayer", "Play sound " + name + (forced ? " force" : ""));
    String uri = resolveSoundUri(context, name);

    if (uri != null) {
      if (forced) {
        playForcedUri(uri, callback);
      } else {
        playOneShotUri(uri, callback);
      }
    }
  }

  public synchronized void playLoop(String name) {
    AppLog.logDebug("SoundPlayer", "Play infinite sound " + name);
    // Stopping the previous loop first keeps at most one looping sound; the new one repeats until
    // stopLoop is called.
    stopLoop();
    String uri = resolveSoundUri(context, name);
    if (uri == null) {
      return;
    }
    loopPlayer = MediaPlayer.create(context, Uri.parse(uri));
    if (loopPlayer == null) {
      AppLog.logWarning("SoundPlayer", "Infinite player is not created");
      return;
    }
    loopPlayer.setLooping(true);
    if (isInCall()) {
      duckVolume(loopPlayer);
    }
    loopPlayer.start();
  }

  public synchronized void playPlaylist(List<Integer> list) {
    // Блокируем воспроизведение одиночных звуков внутри списка
    playlistActive = true;
    playlist = list;

    // Отработка нулевой длины
    if (list.size() == 0) {
      playlistActive = false;
      return;
    }

    // Starts at index 0 because playNextInPlaylist increments before reading, so the first
    // completion plays index 1.
    playlistIndex = 0;
    AppLog.logDebug("taxiclient", "Воспроизводим список длиной в " + list.size());
    playResource(list.get(0));
  }

  public synchronized void playOneShotResource(int resId) {
    AppLog.logDebug("taxiclient", "Воспроизводим одиночный звук " + resId);

    // One-shot sounds never interrupt a playlist; they are dropped, not queued.
    if (playlistActive) {
      AppLog.logDebug("taxiclient", "игнорируем воспроизведение, проигрывается список");
      return;
    }

    if (mainPlayer != null) {
      AppLog.logDebug("taxiclient", "Убиваем старый плеер");
      try {
        mainPlayer.release();
      } catch (Exception e) {
        AppLog.logDebug("taxiclient", e.getLocalizedMessage());
      }
      mainPlayer = null;
    }

    mainPlayer = MediaPlayer.create(context, resId);
    if (mainPlayer == null) {
      return;
    }
    if (isInCall()) {
      duckVolume(mainPlayer);
    }
    // Unlike playResource, completion here only releases the player and does not advance any
    // playlist.
    mainPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        if (mp != null) {
          try {
            mp.release();
          } catch (Exception e) {
            AppLog.logError("taxiclient", "Проблемы при воспроизведении одиночного звука");
          }
        }
      }
    });

    // start is wrapped so a player in a bad state logs an error instead of throwing to the caller.
    try {
      mainPlayer.start();
    } catch (Exception e) {
      AppLog.logError("taxiclient", "Проблемы при началом воспроизведении одиночного звука");
    }
  }

  // Воспроизводит звук по uri в основном плеере.
  // После окончания звука вызовет переданный колбэк.
  public synchronized void playOneShotUri(String uri, final Runnable callback) {
    AppLog.logDebug("taxiclient", "Воспроизводим одиночный звук " + uri);

    if (playlistActive) {
      AppLog.logDebug("taxiclient", "игнорируем воспроизведение, проигрывается список");
      return;
    }

    if (mainPlayer != null) {
      AppLog.logDebug("taxiclient", "Убиваем старый плеер");
      try {
        mainPlayer.release();
      } catch (Exception e) {
        AppLog.logDebug("taxiclient", e.getLocalizedMessage());
      }
      mainPlayer = null;
    }

    // Only IllegalStateException is caught around create; when creation fails mainPlayer stays
    // null and the method returns below without running the callback.
    try {
      mainPlayer = MediaPlayer.create(context, Uri.parse(uri));
    } catch (IllegalStateException e) {
      AppLog.logWarning("SoundPlayer", "Проблемы при воспроизведении одиночного звука: " + e.toString());
    }

    if (mainPlayer == null) {
      return;
    }
    if (isInCall()) {
      duckVolume(mainPlayer);
    }

    mainPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        if (mp != null) {
          try {
            mp.release();
          } catch (Exception e) {
            AppLog.logError("taxiclient", "Проблемы при воспроизведении одиночного звука");
          }
        }

        // The callback runs after the player is released, so it may start another sound on the
        // main player.
        if (callback != null) {
          callback.run();
        }
      }
    });

    try {
      mainPlayer.start();
    } catch (Exception e) {
      AppLog.logError("taxiclient", "Проблемы при началом воспроизведении одиночного звука");
    }
  }

  /**
   * The argument is parsed directly as a URI, without the preference lookup that playSound
   * performs through resolveSoundUri.
   */
  public void playOneShotSound(String name) {
    playOneShotUri(name, null);
  }

  // Воспроизводит звук в принудительном плеере
  public synchronized void playForcedResource(int resource) {
    AppLog.logDebug("taxiclient", "Воспроизводим звук (принудительно) " + resource);

    // Replaces forcedPlayer without checking playlistActive or touching mainPlayer; unlike
    // playForcedUri there is no completion callback.
    forcedPlayer = MediaPlayer.create(context, resource);
    if (forcedPlayer == null) {
      AppLog.logDebug("taxiclient", "Ошибка созднаия плеера");
      return;
    }

    forcedPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        if (mp != null) {
          try {
            mp.release();
          } catch (Exception e) {
            e.printStackTrace();
            AppLog.logError("taxiclient", "Ошибка при удалении плеера");
          }
        }
      }
    });

    if (isInCall()) {
      duckVolume(forcedPlayer);
    }
    forcedPlayer.start();
  }

  // останавливает текущий звук
  public synchronized void stopPrimary() {
    // Остановка основного плеера прерывает и плей-лист
    playlistActive = false;
    // The flag is cleared before the null check, so the playlist block is released even when no
    // main player exists.
    if (mainPlayer == null) {
      return;
    }
    try {
      // stop does not fire the completion listener, so a stopped playlist does not advance; an
      // IllegalStateException from isPlaying or stop is caught below and release still runs.
      if (mainPlayer.isPlaying()) {
        mainPlayer.stop();
        try {
          // The sleep happens while this object's lock is held, so other synchronized calls wait
          // at least 50 ms.
          Thread.sleep(50);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    } catch (IllegalStateException e) {
      // mainPlayer не готов, мы можем проигнорировать это исключение
    }

    try {
      mainPlayer.release();
    } catch (Exception e) {
      AppLog.logDebug("SoundPlayer", e.getLocalizedMessage());
    }
    mainPlayer = null;
  }

  public synchronized void stopLoop() {
    if (loopPlayer == null) {
      return;
    }
    // Only a playing loop is stopped first; release and clearing the field follow in every case,
    // so playLoop always starts from a new player.
    if (loopPlayer.isPlaying()) {
      loopPlayer.stop();
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    loopPlayer.release();
    loopPlayer = null;
  }

  // Восстанавливает основной уровень звука всем приглушённым звукам
  public void restoreAll() {
    // Mirrors duckAll for the idle state: only players playing at this moment return to full
    // volume, each in its own try.
    try {
      if (mainPlayer != null && mainPlayer.isPlaying()) {
        setFullVolume(mainPlayer);
      }
    } catch (IllegalStateException e) {
      // mainPlayer не готов, мы можем проигнорировать это исключение
    }

    try {
      if (forcedPlayer != null && forcedPlayer.isPlaying()) {
        setFullVolume(forcedPlayer);
      }
    } catch (IllegalStateException e) {
      // forcedPlayer не готов, мы можем проигнорировать это исключение
    }

    try {
      if (loopPlayer != null && loopPlayer.isPlaying()) {
        setFullVolume(loopPlayer);
      }
    } catch (IllegalStateException e) {
      // loopPlayer не готов, мы можем проигнорировать это исключение
    }
  }

  private void setFullVolume(MediaPlayer player) {
    if (player == null) {
      return;
    }
    player.setVolume(1.0f, 1.0f);
  }

  // Слушатель звонков для понижения громкости всех звуков
  private static class PhoneCallListener extends PhoneStateListener {
    SoundPlayer soundPlayer;

    public PhoneCallListener(SoundPlayer soundPlayer) {
      this.soundPlayer = soundPlayer;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      // Only CALL_STATE_IDLE restores volume; ringing, off-hook and any other state lower every
      // playing sound.
      switch (state) {
        case TelephonyManager.CALL_STATE_IDLE -> soundPlayer.restoreAll();
        default -> soundPlayer.duckAll();
      }
    }
  }
}
