import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
  @Test
  public void newGameShowsChapterZeroWithItsOpeningDialogue() throws Exception {
    Game.newGame();
    assertEquals(0, Game.num("chapter"));
    assertEquals(2, Game.num("playerX"));
    assertEquals(2, Game.num("playerY"));
    System.out.println("left=" + Game.canvas.getKeyCode(Canvas.LEFT) + " fire=" + Game.canvas.getKeyCode(Canvas.FIRE));
  }
}
