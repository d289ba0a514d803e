/*
 * Checks the title screen and the start of a new game. It covers the cursor with no save, the
 * help, about and music screens, the music flag kept in the record store "sound", and movement on
 * chapter 0's first map with arrow and digit keys.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
  @Test
  public void titleCursorSkipsContinueUntilASaveExists() throws Exception {
    // With no save, DOWN from choice 0 skips continue, 1, and lands on 2. UP from 0 wraps to the
    // last choice, 5.
    Game.deleteSave();
    Game.toTitle();
    Game.press(Canvas.DOWN);
    assertEquals(2, Game.num("titleChoice"));
    Game.press(Canvas.UP);
    assertEquals(0, Game.num("titleChoice"));
    Game.press(Canvas.UP);
    assertEquals(5, Game.num("titleChoice"));
    Game.press(Canvas.DOWN);
    assertEquals(0, Game.num("titleChoice"));
  }

  @Test
  public void helpTurnsItsPageAndAboutReturns() throws Exception {
    Game.toTitle();
    Game.press(Canvas.DOWN);
    // Choice 2 opens help, screen 13, whose left soft key turns to page 1. Back on the title the
    // cursor stays on help, so two DOWN presses reach screen 17.
    Game.press(Canvas.FIRE);
    assertEquals(13, Game.num("screen"));
    assertEquals(0, Game.canvas.menuIndex);
    Game.press(Game.LEFT_SOFT);
    assertEquals(1, Game.canvas.menuIndex);
    Game.press(Game.RIGHT_SOFT);
    assertEquals(11, Game.num("screen"));
    Game.press(Canvas.DOWN);
    Game.press(Canvas.DOWN);
    Game.press(Canvas.FIRE);
    assertEquals(17, Game.num("screen"));
    Game.press(Game.RIGHT_SOFT);
    assertEquals(11, Game.num("screen"));
  }

  @Test
  public void musicSettingIsKeptInTheSoundStore() throws Exception {
    Game.toTitle();
    Game.press(Canvas.DOWN);
    Game.press(Canvas.DOWN);
    Game.press(Canvas.FIRE);
    assertEquals(16, Game.num("screen"));
    boolean before = RpgCanvas.soundOn;
    // FIRE flips soundOn and writes its new value to record 1: 1 for on, 0 for off.
    Game.press(Canvas.FIRE);
    assertEquals(!before, RpgCanvas.soundOn);
    RecordStore store = RecordStore.openRecordStore("sound", false);
    assertEquals(before ? 0 : 1, store.getRecord(1)[0]);
    store.closeRecordStore();
    Game.press(Game.RIGHT_SOFT);
    assertEquals(11, Game.num("screen"));
  }

  @Test
  public void newGameWalksInFourDirectionsStoppedByEdgesHolesAndPeople() throws Exception {
    Game.newGame();
    assertEquals(0, Game.num("chapter"));
    assertPlayer(2, 2);
    Game.dismiss();
    Game.walk(Canvas.LEFT, 1);
    assertPlayer(1, 2);
    // Codes 49 to 57 are the digit keys '1' to '9', passed raw by Game.press. Here 49 steps like
    // LEFT, 55 like DOWN, 57 like RIGHT and 51 like UP. The edge, the DOWN at (2, 5) and the RIGHT
    // at (3, 6) are each refused by canMoveTo.
    Game.walk(49, 2);
    assertPlayer(0, 2);
    Game.walk(Canvas.DOWN, 1);
    Game.walk(55, 2);
    assertPlayer(0, 5);
    Game.walk(57, 1);
    Game.walk(Canvas.RIGHT, 1);
    assertPlayer(2, 5);
    Game.walk(Canvas.DOWN, 1);
    assertPlayer(2, 5);
    Game.walk(Canvas.RIGHT, 1);
    Game.walk(Canvas.DOWN, 1);
    Game.walk(Canvas.RIGHT, 1);
    assertPlayer(3, 6);
    Game.walk(51, 1);
    Game.walk(Canvas.UP, 1);
    assertPlayer(3, 4);
    // The view follows the player and ends on its cell (3, 4).
    assertEquals(3, Game.stage().viewX);
    assertEquals(4, Game.stage().viewY);
  }

  private static void assertPlayer(int x, int y) {
    assertEquals("x", x, Game.canvas.playerX);
    assertEquals("y", y, Game.canvas.playerY);
  }
}
