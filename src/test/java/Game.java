import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Runs the game once in headless MicroEmulator and plays it key by key, as a user does. */
public class Game {
  public static final int LEFT_SOFT = -6;
  public static final int RIGHT_SOFT = -7;
  public static RpgCanvas canvas;

  public interface Check {
    boolean ok() throws Exception;
  }

  public static synchronized void start() throws Exception {
    if (canvas == null) {
      Thread host = new Thread() {
        public void run() {
          Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
              "--resizableDevice", "240", "320", "RPGMIDlet"});
        }
      };
      host.setDaemon(true);
      host.start();
      waitFor("the title", new Check() {
        public boolean ok() {
          return RPGMIDlet.instance != null && RpgCanvas.instance != null && num("screen") == 11;
        }
      });
      canvas = RpgCanvas.instance;
    }
  }

  /** From wherever the game is, back to the title, then a new game up to its first dialogue. */
  public static void newGame() throws Exception {
    toTitle();
    press(Canvas.FIRE);
    waitFor("chapter 0's map", new Check() {
      public boolean ok() {
        return num("screen") == 1 && canvas.activeEvent >= 0;
      }
    });
  }

  public static void toTitle() throws Exception {
    start();
    idle();
    call("showTitle");
    idle();
  }

  /** Presses and releases a key: a game action, or a raw code (soft keys, digits). */
  public static void press(int key) throws Exception {
    int code = key > 0 && key < 49 ? canvas.getKeyCode(key) : key;
    idle();
    canvas.keyPressed(code);
    Thread.sleep(20);
    canvas.keyReleased(code);
    idle();
  }

  /** Presses FIRE through the running event's dialogues until it ends. */
  public static void dismiss() throws Exception {
    for (int i = 0; i < 20 && canvas.activeEvent >= 0; i++) {
      press(8);
    }
    if (canvas.activeEvent >= 0) {
      throw new AssertionError("the event did not end");
    }
  }

  /** Leaves the enemy one life point and attacks until the victory panel shows. */
  public static void winBattle() throws Exception {
    for (int i = 0; i < 10 && num("battlePhase") != 4; i++) {
      waitFor("the player's turn", new Check() {
        public boolean ok() {
          return num("battlePhase") == 0 && num("battleSide") < 2 || num("battlePhase") == 4;
        }
      });
      ((short[]) get("stats"))[22] = 1;
      if (num("battlePhase") == 0) {
        press(8);
      }
    }
    waitFor("the victory", new Check() {
      public boolean ok() {
        return num("battlePhase") == 4;
      }
    });
  }

  /** From now on every random number the game draws is k modulo its bound. */
  public static void pinRandom(final int k) throws Exception {
    set("random", new Random() {
      public int nextInt() {
        return k * 2;
      }
    });
  }

  /** Takes steps, with no random battle on the way. */
  public static void walk(int key, int steps) throws Exception {
    for (int i = 0; i < steps; i++) {
      set("stepCounter", Byte.valueOf((byte) -5));
      press(key);
    }
  }

  /** Waits until the game thread has handled every key and ended what they started. */
  public static void idle() throws Exception {
    Check ready = new Check() {
      public boolean ok() {
        return num("lastKey") == -1000 && !((Boolean) get("justEntered")).booleanValue() && !handlingKey();
      }
    };
    waitFor("the game to take keys", ready);
    Thread.sleep(30);
    waitFor("the game to take keys", ready);
  }

  private static boolean handlingKey() {
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement element : stack) {
        if (element.getMethodName().equals("processKey")) {
          return true;
        }
      }
    }
    return false;
  }

  public static void waitFor(String what, Check check) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (!check.ok()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  /** What the screen shows now, drawn by the game's own paint. */
  public static Image screenshot() {
    Image image = Image.createImage(240, 320);
    canvas.paint(image.getGraphics());
    return image;
  }

  public static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  public static void deleteSave() {
    try {
      RecordStore.deleteRecordStore("YangJianRMS");
    } catch (Exception e) {
    }
  }

  public static Object get(String name) {
    try {
      Field field = field(name);
      return field.get(canvas == null ? RpgCanvas.instance : canvas);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static int num(String name) {
    return ((Number) get(name)).intValue();
  }

  public static void set(String name, Object value) throws Exception {
    field(name).set(canvas, value);
  }

  public static Stage stage() {
    return ((Stage[]) get("stages"))[num("currentStage")];
  }

  public static Object call(String name, Object... args) throws Exception {
    for (Method method : RpgCanvas.class.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
        method.setAccessible(true);
        return method.invoke(canvas, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static Field field(String name) throws Exception {
    Field field = RpgCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }
}
