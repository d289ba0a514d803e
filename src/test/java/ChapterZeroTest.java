/*
 * Plays chapter 0 from a new game and checks that the event scripts loaded into Stage run as keys
 * are pressed. It covers the opening dialogue's paging, the elder's gift event and its repeat, a
 * region event, a party join, the shop, the monster battle with the chapter's end, and random
 * forest battles. openGate and toForest replay the walks that later tests build on. Game.walk
 * resets stepCounter before each step, so only the last test, which presses keys directly, meets
 * random battles.
 */
import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Chapter 0's event scripts, played through the village and the forest. */
public class ChapterZeroTest {
  @Test
  public void openingDialogueIsShownPageByPageThenSetsTheQuest() throws Exception {
    Game.newGame();
    assertEquals(0, Game.canvas.activeEvent);
    // The y is the top that Stage.drawDialogue computes for its panel, drawn from x 2, so this
    // pixel is the panel's top-left corner.
    assertEquals("dialogue box", 7406351, Game.pixel(Game.screenshot(), 2, 320 - 2 * RpgCanvas.fontHeight - 18));
    Stage village = Game.stage();
    // The first command of event 0 holds speaker 1, whom drawDialogue prefixes with "布雷兹: ", and a
    // text index whose start and end are both inclusive.
    int text = village.cmdArg2[village.eventCmds[0][0]];
    assertEquals("speaker 1", 1, village.cmdArg1[village.eventCmds[0][0]]);
    int length = "布雷兹: ".length() + village.textEnd[text] + 1 - village.textStart[text];
    // two lines of charScale characters a page; charScale follows the machine's font
    int pages = (length - 1) / (RpgCanvas.charScale * 2) + 1;
    // With a charScale of 10, for example, a 45-character line gives 44 / 20 + 1 = 3 pages. Each
    // FIRE moves lineIndex on by one, and the event stays active until after the last page.
    for (int page = 0; page < pages; page++) {
      assertEquals(page, RpgCanvas.lineIndex);
      assertEquals(0, Game.canvas.activeEvent);
      Game.press(FIRE);
    }
    // After the last page the event ends and sets the quest title. The corner pixel is then the
    // map's 0 fill.
    assertEquals(-1, Game.canvas.activeEvent);
    assertEquals("去找村长", Game.get("stageTitle"));
    assertEquals("no dialogue box", 0, Game.pixel(Game.screenshot(), 2, 320 - 2 * RpgCanvas.fontHeight - 18));
  }

  @Test
  public void elderOpensTheGateGivesGiftsAndSaysSomethingElseTheSecondTime() throws Exception {
    Game.newGame();
    Game.dismiss();
    // Two steps right put the elder in reach. FIRE starts event 1, and the next FIRE moves its
    // dialogue on toward the gate.
    Game.walk(RIGHT, 2);
    Game.press(FIRE);
    assertEquals(1, Game.canvas.activeEvent);
    Game.press(FIRE);
    // Waits for the event to end, or for the key queue to be empty with the gate cell at x 9, y 4
    // changed from the blocked 7 to 1. In the second case the script has stopped on the opened
    // gate.
    Game.waitFor("the gate", new Game.Check() {
      public boolean ok() {
        return Game.canvas.activeEvent < 0 || Game.num("lastKey") == -1000 && Game.stage().tiles[4][9] == 1;
      }
    });
    Game.idle();
    Stage village = Game.stage();
    // While the script waits, the view sits on the gate cell and the elder shows frame 11. The
    // next FIRE returns the view to the player at (4, 2).
    assertEquals("view on the gate", 9, village.viewX);
    assertEquals(4, village.viewY);
    assertEquals("elder turned", 11, village.npcSprites[0]);
    Game.press(FIRE);
    assertEquals("view back on the player", 4, village.viewX);
    assertEquals(2, village.viewY);
    Game.dismiss();
    // The gifts are gold from 100 to 150, one each of items 1 and 20, a new quest title and flag
    // 11.
    assertEquals(150, ((Short) Game.get("gold")).intValue());
    assertEquals(1, ((byte[]) Game.get("itemCounts"))[1]);
    assertEquals(1, ((byte[]) Game.get("itemCounts"))[20]);
    assertEquals("消灭树林里的妖怪", Game.get("stageTitle"));
    assertTrue(((boolean[]) Game.get("flags"))[11]);
    // Once the gifts are given, talking to the elder runs event 2 instead of event 1, on every
    // later talk.
    Game.press(FIRE);
    assertEquals("the second talk", 2, Game.canvas.activeEvent);
    Game.dismiss();
    Game.press(FIRE);
    assertEquals("and again", 2, Game.canvas.activeEvent);
  }

  @Test
  public void regionEventWalksToTheGateWhichLeadsToTheForestAndBack() throws Exception {
    openGate();
    // Stepping into the region starts event 6, spoken by speaker 2. Its script moves the player to
    // (8, 4), facing 4, beside the gate at (9, 4).
    Game.walk(DOWN, 2);
    Game.walk(RIGHT, 2);
    assertEquals(6, Game.canvas.activeEvent);
    Stage village = Game.stage();
    assertEquals("speaker 2", 2, village.cmdArg1[village.eventCmds[6][0]]);
    Game.dismiss();
    assertEquals(8, Game.canvas.playerX);
    assertEquals(4, Game.canvas.playerY);
    assertEquals(4, RpgCanvas.facing);
    // Stepping onto the open gate loads stage 1 with the player at (1, 5) and starts its entry
    // event 0. Stepping back left returns to stage 0 at x 8 with no event.
    Game.walk(RIGHT, 1);
    assertEquals(1, Game.num("currentStage"));
    assertEquals(1, Game.canvas.playerX);
    assertEquals(5, Game.canvas.playerY);
    assertEquals("entering the forest", 0, Game.canvas.activeEvent);
    Game.dismiss();
    Game.walk(LEFT, 1);
    assertEquals(0, Game.num("currentStage"));
    assertEquals(8, Game.canvas.playerX);
    assertEquals(-1, Game.canvas.activeEvent);
  }

  @Test
  public void jiluJoinsCatchesUpLearnsHealingAndLeavesTheMap() throws Exception {
    Game.newGame();
    Game.dismiss();
    // This route ends beside 吉鲁, who is NPC 2 of the village.
    Game.walk(DOWN, 3);
    Game.walk(RIGHT, 1);
    Game.walk(DOWN, 3);
    Game.walk(RIGHT, 4);
    Game.walk(UP, 1);
    short[] stats = (short[]) Game.get("stats");
    // Raises 布雷兹 to level 5 before the talk. The joining member is brought to the same level in
    // stats 10, and its experience in stats 31 is set to 207.
    stats[0] = 5;
    Game.press(FIRE);
    Game.dismiss();
    assertEquals(2, Game.num("partySize"));
    assertEquals("caught up", 5, stats[10]);
    assertEquals(207, stats[31]);
    byte[] skills = (byte[]) Game.get("skillFlags");
    assertEquals(1, skills[10]);
    assertEquals(1, skills[12]);
    // Joining sets NPC 2's state to 0, which canMoveTo skips, so the player can step into that
    // cell.
    assertEquals(0, Game.stage().npcStates[2]);
    Game.walk(UP, 1);
    assertEquals("jilu's cell is free", 7, Game.canvas.playerY);
  }

  @Test
  public void shopSellsWhatGoldAffordsAndBuysBackAtHalfPrice() throws Exception {
    Game.newGame();
    Game.dismiss();
    // Four steps down and two FIREs open the shop: mode 9, where subMode 3 is buying and 4 is
    // selling.
    Game.walk(DOWN, 4);
    Game.press(FIRE);
    Game.press(FIRE);
    assertEquals(9, Game.num("mode"));
    assertEquals(3, Game.num("subMode"));
    // FIRE buys the first entry, item 20, for 20 of the 100 gold.
    Game.press(FIRE);
    assertEquals(80, ((Short) Game.get("gold")).intValue());
    assertEquals(1, ((byte[]) Game.get("itemCounts"))[20]);
    // Eight DOWN presses reach 兴奋剂, item 28. Its price of 300 is more than the 80 gold, so FIRE
    // buys nothing.
    for (int i = 0; i < 8; i++) {
      Game.press(DOWN);
    }
    Game.press(FIRE);
    assertEquals("兴奋剂 costs 300", 80, ((Short) Game.get("gold")).intValue());
    assertEquals(0, ((byte[]) Game.get("itemCounts"))[28]);
    // RIGHT shows the highlighted item's page in mode 10, and FIRE returns to the shop.
    Game.press(RIGHT);
    assertEquals("item page", 10, Game.num("mode"));
    assertEquals(28, Game.num("infoItem"));
    Game.press(FIRE);
    assertEquals(9, Game.num("mode"));
    ((byte[]) Game.get("itemCounts"))[21] = 1;
    Game.press(Game.RIGHT_SOFT);
    assertEquals("sell", 4, Game.num("subMode"));
    Game.press(DOWN);
    Game.press(FIRE);
    assertEquals("止痛药 sells for 35", 115, ((Short) Game.get("gold")).intValue());
    assertEquals(0, ((byte[]) Game.get("itemCounts"))[21]);
    Game.press(FIRE);
    assertEquals("the cursor is back on the last item left", 125, ((Short) Game.get("gold")).intValue());
    assertEquals(0, ((byte[]) Game.get("itemCounts"))[20]);
    // The right soft key leaves the shop, ending the event and returning to mode 0.
    Game.press(Game.RIGHT_SOFT);
    assertEquals(-1, Game.canvas.activeEvent);
    assertEquals(0, Game.num("mode"));
  }

  @Test
  public void monsterBattleIsWonThenItsEventRunsAndTheChapterEnds() throws Exception {
    toForest();
    // This route leads to the forest's monster, NPC 0. Random numbers are pinned before the FIRE
    // that starts the battle with enemy 3.
    Game.walk(UP, 2);
    Game.walk(RIGHT, 5);
    Game.walk(DOWN, 2);
    Game.walk(RIGHT, 1);
    Game.press(FIRE);
    Game.pinRandom(1015);
    Game.press(FIRE);
    assertEquals("battle", 2, Game.num("screen"));
    assertEquals(3, Game.num("enemyId"));
    Game.winBattle();
    // After the victory the map returns and event 2 runs. It hides the monster, sets flag 12 and
    // gives a new quest.
    Game.press(FIRE);
    assertEquals(1, Game.num("screen"));
    assertEquals("the after-battle event", 2, Game.canvas.activeEvent);
    Game.dismiss();
    assertEquals(0, Game.stage().npcStates[0]);
    assertTrue(((boolean[]) Game.get("flags"))[12]);
    assertEquals("向东走出树林", Game.get("stageTitle"));
    // Three steps right reach event 3. Its FIRE ends the chapter, and chapter 1 opens with the
    // player at (1, 1).
    Game.walk(RIGHT, 3);
    assertEquals(3, Game.canvas.activeEvent);
    Game.press(FIRE);
    Game.waitFor("chapter 1", new Game.Check() {
      public boolean ok() {
        return RpgCanvas.chapter == 1 && Game.num("screen") == 1;
      }
    });
    Game.idle();
    assertEquals(1, Game.canvas.playerX);
    assertEquals(1, Game.canvas.playerY);
  }

  @Test
  public void forestHasRandomBattlesWithItsOwnEnemies() throws Exception {
    toForest();
    // Pressing DOWN and UP in turn, without Game.walk, lets the step counter run, so a random
    // battle comes within 40 presses. Its enemy is one of the forest's kinds, 1 or 2.
    for (int i = 0; i < 40 && Game.num("screen") == 1; i++) {
      Game.press(i % 2 == 0 ? DOWN : UP);
    }
    assertEquals("a random battle", 2, Game.num("screen"));
    int enemy = Game.num("enemyId");
    assertTrue("enemy " + enemy, enemy == 1 || enemy == 2);
  }

  /**
   * Opens the gate, plays the region event, then enters the forest and clears its entry event.
   */
  private static void toForest() throws Exception {
    openGate();
    Game.walk(DOWN, 2);
    Game.walk(RIGHT, 2);
    Game.dismiss();
    Game.walk(RIGHT, 1);
    Game.dismiss();
  }

  /**
   * A new game, then the elder's talk with all its dialogue dismissed, leaves the player at (4, 2)
   * with the gate open.
   */
  private static void openGate() throws Exception {
    Game.newGame();
    Game.dismiss();
    Game.walk(RIGHT, 2);
    Game.press(FIRE);
    Game.dismiss();
  }
}
