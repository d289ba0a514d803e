/*
 * Checks that the title's exit choice stops the game. UP wraps the title cursor to choice 5, the
 * thread running RpgCanvas.run is found by its stack, and after a raw FIRE that thread must end
 * within ten seconds.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest {
  @Test
  public void exitChoiceEndsTheMidlet() throws Exception {
    Game.toTitle();
    Game.press(Canvas.UP);
    assertEquals(5, Game.num("titleChoice"));
    final Thread[] game = new Thread[1];
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      for (StackTraceElement element : thread.getStackTrace()) {
        if (element.getMethodName().equals("run") && element.getClassName().equals("RpgCanvas")) {
          game[0] = thread;
        }
      }
    }
    Game.canvas.keyPressed(Game.canvas.getKeyCode(Canvas.FIRE));
    Game.canvas.keyReleased(Game.canvas.getKeyCode(Canvas.FIRE));
    game[0].join(10000);
    assertFalse("the game's thread ended", game[0].isAlive());
  }
}
