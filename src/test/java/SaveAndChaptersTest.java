/*
 * Exercises the in-game menu and saving, then chapters 1 to 4. The first test builds up progress,
 * saves through the menu opened by the left soft key, toggles music and leaves to the title. It
 * then starts a fresh game to show nothing carried over, and continues to check each saved value.
 * The second test jumps into chapter 1 with enterChapter and walks each chapter's route to its
 * exit event.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The game menu, saving and continuing, and chapters 1 to 4. */
public class SaveAndChaptersTest {
  @Test
  public void gameMenuSavesAndContinueRestoresWhereTheGameWas() throws Exception {
    Game.newGame();
    Game.dismiss();
    Game.walk(Canvas.RIGHT, 2);
    Game.press(Canvas.FIRE);
    Game.dismiss();
    Game.walk(Canvas.DOWN, 1);
    short[] stats = (short[]) Game.get("stats");
    // Experience values near the short limit check that both members' full values come back after
    // continuing.
    stats[30] = 28000;
    stats[31] = 12862;
    Game.press(Game.LEFT_SOFT);
    assertEquals(1, Game.num("mode"));
    // The second menu entry saves and returns to mode 0.
    Game.press(Canvas.DOWN);
    Game.press(Canvas.FIRE);
    assertEquals(0, Game.num("mode"));
    boolean music = RpgCanvas.soundOn;
    // The third entry flips soundOn, the right soft key closes the menu, and UP wraps to the entry
    // that goes to the title.
    Game.press(Game.LEFT_SOFT);
    Game.press(Canvas.DOWN);
    Game.press(Canvas.DOWN);
    Game.press(Canvas.FIRE);
    assertEquals(!music, RpgCanvas.soundOn);
    Game.press(Game.RIGHT_SOFT);
    assertEquals(0, Game.num("mode"));
    Game.press(Game.LEFT_SOFT);
    Game.press(Canvas.UP);
    Game.press(Canvas.FIRE);
    assertEquals("title", 11, Game.num("screen"));

    // A new game from the title starts with 100 gold and the gate cell blocked at 7.
    Game.press(Canvas.FIRE);
    Game.dismiss();
    assertEquals("a new game starts afresh", 100, gold());
    assertEquals(7, Game.stage().tiles[4][9]);
    Game.toTitle();
    // With a save present, DOWN stops on continue, choice 1. Continuing restores the chapter, the
    // position at (4, 3), gold, experience, items, the open gate, the elder's frame and the quest,
    // with no event running.
    Game.press(Canvas.DOWN);
    assertEquals("continue", 1, Game.num("titleChoice"));
    Game.press(Canvas.FIRE);
    assertEquals(1, Game.num("screen"));
    assertEquals(0, RpgCanvas.chapter);
    assertEquals(4, Game.canvas.playerX);
    assertEquals(3, Game.canvas.playerY);
    assertEquals(150, gold());
    assertEquals("both members' experience", 28000, stats[30]);
    assertEquals(12862, stats[31]);
    assertEquals(1, ((byte[]) Game.get("itemCounts"))[1]);
    assertEquals(1, Game.stage().tiles[4][9]);
    assertEquals(11, Game.stage().npcSprites[0]);
    assertEquals("消灭树林里的妖怪", Game.get("stageTitle"));
    assertEquals(-1, Game.canvas.activeEvent);
  }

  @Test
  public void chaptersOneToFourEndOneAfterAnotherThenTheTitle() throws Exception {
    Game.newGame();
    Game.dismiss();
    // enterChapter jumps straight to chapter 1. Each chapter starts with the player at x 1.
    Game.call("enterChapter", Byte.valueOf((byte) 1));
    for (int chapter = 1; chapter <= 4; chapter++) {
      Game.idle();
      assertEquals(chapter, RpgCanvas.chapter);
      assertEquals(1, Game.canvas.playerX);
      Game.dismiss();
      Stage stage = Game.stage();
      // Each encounter's enemy id lies in 1 to 30, and its image, found at its image index plus 2
      // in enemyImages, is loaded.
      Image[] images = (Image[]) Game.get("enemyImages");
      for (int i = 0; i < stage.encounterCount; i++) {
        assertTrue(stage.encounterEnemies[i] >= 1 && stage.encounterEnemies[i] <= 30);
        assertNotNull(images[stage.encounterImages[i] + 2]);
      }
      Sprite before = RpgCanvas.sprite;
      // The same walk in each chapter reaches event 2, the way out. Its FIRE starts the next
      // chapter, and after chapter 4 the game goes to the title.
      Game.walk(Canvas.UP, 1);
      Game.walk(Canvas.RIGHT, 7);
      Game.walk(Canvas.DOWN, 8);
      assertEquals("the way out", 2, Game.canvas.activeEvent);
      Game.press(Canvas.FIRE);
      if (chapter < 4) {
        final int next = chapter + 1;
        Game.waitFor("the next chapter", new Game.Check() {
          public boolean ok() {
            return RpgCanvas.chapter == next && Game.num("screen") == 1;
          }
        });
      }
      // The player sprite is a new object after chapters 1 and 2 end, but not after 3 or 4.
      assertEquals("a new player sprite after chapters 1 and 2", chapter <= 2, before != RpgCanvas.sprite);
      if (chapter == 2) {
        // Continuing after chapter 2 ends starts chapter 3, so ending a chapter saves. The loop
        // then plays chapter 3 from that continue.
        Game.toTitle();
        Game.press(Canvas.DOWN);
        Game.press(Canvas.FIRE);
        assertEquals("the chapter end's save continues at chapter 3", 3, RpgCanvas.chapter);
      }
    }
    assertEquals("title", 11, Game.num("screen"));
  }

  private static int gold() {
    return ((Short) Game.get("gold")).intValue();
  }
}
