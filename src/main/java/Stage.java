import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// One map of a chapter with its people, random battles and event scripts.
public class Stage {
  public static Sprite tileSheet;
  public byte rows;
  public byte cols;
  public byte[][] tiles;
  public byte viewX;
  public byte viewY;
  public byte npcCount;
  public byte[] npcX;
  public byte[] npcY;
  public byte[] npcSprites;
  public byte[] npcStates;
  public byte encounterCount;
  public byte[] encounterEnemies;
  public byte[] encounterImages;
  public byte[] condType;
  public byte[] condMinX;
  public byte[] condMaxX;
  public byte[] condMinY;
  public byte[] condMaxY;
  public byte[] cmdType;
  public byte[] cmdArg1;
  public byte[] cmdArg2;
  public byte[] cmdArg3;
  public byte[] cmdArg4;
  public byte eventCount;
  public byte[][] eventConds;
  public byte[][] eventCmds;
  public byte[] eventState;
  public String text;
  public short[] textStart;
  public short[] textEnd;

  // A stage is stored as: rows, cols and the tiles row by row; the NPC count
  // and their x, y, frame and state arrays; the encounter count and its enemy
  // and image arrays; the condition count and its type, minX, maxX, minY,
  // maxY arrays; the command count and its type and four argument arrays;
  // the event count, their states, then each event's condition list and
  // command list, each a count and indices; the text as UTF; the text count
  // and each text's first and last index as shorts.
  public void load(InputStream in, byte index) throws IOException {
    DataInputStream data = new DataInputStream(in);
    rows = data.readByte();
    cols = data.readByte();
    tiles = new byte[rows][cols];
    for (int y = 0; y < rows; y++) {
      data.readFully(tiles[y]);
    }
    npcCount = data.readByte();
    npcX = read(data, npcCount);
    npcY = read(data, npcCount);
    npcSprites = read(data, npcCount);
    npcStates = read(data, npcCount);
    encounterCount = data.readByte();
    encounterEnemies = read(data, encounterCount);
    encounterImages = read(data, encounterCount);
    int count = data.readByte();
    condType = read(data, count);
    condMinX = read(data, count);
    condMaxX = read(data, count);
    condMinY = read(data, count);
    condMaxY = read(data, count);
    count = data.readByte();
    cmdType = read(data, count);
    cmdArg1 = read(data, count);
    cmdArg2 = read(data, count);
    cmdArg3 = read(data, count);
    cmdArg4 = read(data, count);
    eventCount = data.readByte();
    eventState = read(data, eventCount);
    eventConds = new byte[eventCount][];
    eventCmds = new byte[eventCount][];
    for (int e = 0; e < eventCount; e++) {
      eventConds[e] = read(data, data.readByte());
      eventCmds[e] = read(data, data.readByte());
    }
    text = data.readUTF();
    count = data.readByte();
    textStart = new short[count];
    textEnd = new short[count];
    for (int i = 0; i < count; i++) {
      textStart[i] = data.readShort();
      textEnd[i] = data.readShort();
    }
  }

  private static byte[] read(DataInputStream data, int count) throws IOException {
    byte[] values = new byte[count];
    data.readFully(values);
    return values;
  }

  public boolean canMoveTo(int x, int y) {
    if (x < 0 || y < 0 || x >= cols || y >= rows || (tiles[y][x] & 7) == 7) {
      return false;
    }
    for (int i = 0; i < npcCount; i++) {
      if (npcStates[i] != 0 && npcX[i] == x && npcY[i] == y) {
        return false;
      }
    }
    return true;
  }

  // Cells are 32x16 diamonds: +x runs down to the right, +y down to the left,
  // and the cell (viewX, viewY) sits at the centre of the screen. Each cell's
  // tile, then whoever stands on it, is drawn from the back to the front.
  public void draw(Graphics g, byte facing, byte playerX, byte playerY) {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    for (int depth = 0; depth < rows + cols - 1; depth++) {
      for (int y = 0; y < rows; y++) {
        int x = depth - y;
        if (x < 0 || x >= cols) {
          continue;
        }
        int sx = 120 + (x - viewX - y + viewY) * 16;
        int sy = 160 + (x - viewX + y - viewY) * 8;
        if ((tiles[y][x] & 7) != 7) {
          tileSheet.drawFrame(g, tiles[y][x] & 7, sx - 16, sy - 8);
        }
        for (int i = 0; i < npcCount; i++) {
          if (npcStates[i] != 0 && npcX[i] == x && npcY[i] == y) {
            tileSheet.drawFrame(g, npcSprites[i], sx - 10, sy - 32);
          }
        }
        if (x == playerX && y == playerY) {
          RpgCanvas.sprite.drawFrame(g, facing, sx - 10, sy - 32);
        }
      }
    }
    drawDialogue(g);
  }

  // The page RpgCanvas.lineIndex of the running dialogue command: two lines
  // of RpgCanvas.charScale characters, after the speaker's name.
  private void drawDialogue(Graphics g) {
    int event = RpgCanvas.instance.activeEvent;
    int step = RpgCanvas.eventStep;
    if (event < 0 || event >= eventCount || step < 0 || step >= eventCmds[event].length
        || cmdType[eventCmds[event][step]] != 6) {
      return;
    }
    int cmd = eventCmds[event][step];
    String line = text.substring(textStart[cmdArg2[cmd]], textEnd[cmdArg2[cmd]] + 1);
    if (cmdArg1[cmd] == 1) {
      line = "布雷兹: " + line;
    }
    if (cmdArg1[cmd] == 2) {
      line = "墨菲斯特: " + line;
    }
    int top = 320 - (RpgCanvas.fontHeight << 1) - 18;
    RpgCanvas.drawPanel(g, 2, top, 237, 317, true);
    g.setColor(16720896);
    int start = RpgCanvas.lineIndex * (RpgCanvas.charScale << 1);
    for (int i = 0; i < 2 && start >= 0 && start < line.length(); i++) {
      g.drawString(line.substring(start, Math.min(start + RpgCanvas.charScale, line.length())),
                   10, top + 8 + i * (RpgCanvas.fontHeight + 1), Graphics.LEFT | Graphics.TOP);
      start += RpgCanvas.charScale;
    }
  }
}
