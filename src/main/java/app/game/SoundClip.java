/*
 * Reads the resource "/name.b", whose first byte selects one of four MIME types and whose
 * remaining bytes are the audio, and wraps those bytes in an MMAPI Player. Callers call start to
 * realize and prefetch the player before they set its volume and start it. Any failure while
 * loading escapes unchecked through rethrow.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundClip {

  public Player player;
  private byte[] data;
  
  public SoundClip(String name) {
    try {
      InputStream in = "".getClass().getResourceAsStream("/" + name + ".b");
      // The first byte of the resource selects the audio format.
      int format = in.read();
      // The format byte has already been read, so the bytes that follow are the audio.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      for (int b = in.read(); b >= 0; b = in.read()) {
        bytes.write(b);
      }
      this.data = bytes.toByteArray();
      in.close();
      ByteArrayInputStream stream = new ByteArrayInputStream(this.data);

      switch(format) {
      case 0:
        this.player = Manager.createPlayer(stream, "audio/x-wav");
        return;
      case 1:
        this.player = Manager.createPlayer(stream, "audio/midi");
        return;
      case 2:
        this.player = Manager.createPlayer(stream, "audio/amr");
        return;
      case 3:
        this.player = Manager.createPlayer(stream, "audio/mpeg");
        break;
      // Any other format byte leaves player null, so start returns false.
      default:
        break;
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  public final boolean start() throws MediaException {
    if (this.player == null) {
      return false;
    }
    this.player.realize();
    this.player.prefetch();
    return true;
  }

  // Passes checked exceptions on without declaring them.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable leaves unchanged, and the
    // RuntimeException return type lets the constructor write throw rethrow(...).
    throw (T) thrown;
  }
}
