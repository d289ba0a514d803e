import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A pack of frames: a count byte, then each frame as a 2-byte length and
// the bytes of a PNG image. A tile sheet (kind 0) makes its images only when
// a frame is loaded; the player (kind 1) makes them all at once.
public class Sprite {
  private byte[][] frameData;
  private Image[] frames;

  public Sprite(int kind, InputStream in, int width, int height) throws IOException {
    DataInputStream data = new DataInputStream(in);
    int count = data.readUnsignedByte();
    frameData = new byte[count][];
    frames = new Image[count];
    for (int i = 0; i < count; i++) {
      frameData[i] = new byte[data.readUnsignedShort()];
      data.readFully(frameData[i]);
      if (kind == 1) {
        loadFrame((byte) i);
      }
    }
  }

  public int frameCount() {
    return frames.length;
  }

  public void releaseFrame(byte frame) {
    frames[frame] = null;
  }

  public void loadFrame(byte frame) {
    if (frames[frame] == null) {
      frames[frame] = Image.createImage(frameData[frame], 0, frameData[frame].length);
    }
  }

  // Draws a frame with its top left corner at (x, y), loading it if needed.
  public void drawFrame(Graphics g, int frame, int x, int y) {
    loadFrame((byte) frame);
    g.drawImage(frames[frame], x, y, Graphics.LEFT | Graphics.TOP);
  }
}
