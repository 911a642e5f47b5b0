/*
 * Wraps one MIDP media Player for one sound at a time. play replaces any current player with one
 * built from a resource, realized and prefetched but not started. resume starts it, stop halts it,
 * and release closes and drops it. Errors are caught and either printed or ignored.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {
   private Player player;

   public final void stop() {
      try {
         if(this.player != null) {
            this.player.stop();
         }
      } catch (Exception e) {
         ;
      }

   }

   public final void setLoopCount(int value) {
      // A Player takes a loop count only in the states between CLOSED and STARTED.
      if(this.player != null && this.player.getState() != Player.CLOSED && this.player.getState() != Player.STARTED) {
         this.player.setLoopCount(value);
         return;
      }

   }

   public final boolean isPlaying() {
      return this.player != null && this.player.getState() == Player.STARTED;
   }

   public final void resume() {
      try {
         if(this.player != null && this.player.getState() != Player.STARTED) {
            this.player.start();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void release() {
      try {
         if(this.player != null) {
            if(this.player.getState() == Player.STARTED) {
               this.player.stop();
            }

            // The reference is nulled so later calls do nothing until play runs again.
            this.player.close();
            this.player.deallocate();
            this.player = null;
         }
      } catch (Exception e) {
         ;
      }

   }

   public final void play(String path) {
      // A player from an earlier call is stopped and closed before the new one takes its place.
      this.release();
      try {
         InputStream stream = this.getClass().getResourceAsStream(path);
         String contentType = null;
         // The type comes from an extension found anywhere in the path: .mid or .MID gives MIDI,
         // .wav gives WAV, and .mp3 or .MP3 gives MPEG. Any other path leaves it null.
         if(path.indexOf(".mid") == -1 && path.indexOf(".MID") == -1) {
            if(path.indexOf(".wav") != -1) {
               contentType = "audio/x-wav";
            } else if(path.indexOf(".mp3") != -1 || path.indexOf(".MP3") != -1) {
               contentType = "audio/mpeg";
            }
         } else {
            contentType = "audio/midi";
         }

         this.player = Manager.createPlayer(stream, contentType);
         this.player.realize();
         this.player.prefetch();
         // Ending in PREFETCHED lets setLoopCount take effect before resume starts playback.
         return;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
