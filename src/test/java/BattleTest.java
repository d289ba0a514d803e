/*
 * Plays battles key by key through Game. battle() starts a fresh game, sets the party size, pins
 * the random numbers and calls startBattle directly. Each test then presses keys and reads or
 * writes the shared stats array and other RpgCanvas fields by reflection. awaitTurn polls until a
 * given member may act again, because turns move on after the key presses have returned.
 */
import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Battles with one member and with two. */
public class BattleTest {
  @Test
  public void attackHurtsTheEnemyThenItsTurnHurtsThePlayer() throws Exception {
    // stats 22 is the enemy's life, which winBattle also sets, and stats 2 is the first member's.
    // The bounds leave the exact damage open.
    short[] stats = battle(1, 1, 1015);
    Game.press(FIRE);
    awaitTurn(0);
    assertTrue(stats[22] < 40);
    assertTrue(stats[2] < 80);
  }

  @Test
  public void fleeIsReachedWithLeftAndRightAndLeadsBackToTheMap() throws Exception {
    battle(1, 1, 1015);
    // The command cursor has four places. Three RIGHT presses reach 逃跑 at 3, a fourth wraps to 0,
    // and LEFT wraps back to 3 before FIRE flees to screen 1, the map.
    Game.press(RIGHT);
    Game.press(RIGHT);
    Game.press(RIGHT);
    assertEquals("逃跑", 3, Game.num("cursorPos"));
    Game.press(RIGHT);
    assertEquals(0, Game.num("cursorPos"));
    Game.press(LEFT);
    Game.press(FIRE);
    assertEquals(1, Game.num("screen"));
  }

  @Test
  public void skillCostsPowerAndIsRefusedWhenPowerIsShort() throws Exception {
    short[] stats = battle(1, 1, 1015);
    // The enemy gets 200 life so it survives both skill attempts.
    stats[22] = 200;
    // Two RIGHT presses and two FIREs choose and use a skill that takes 5 of the 60 power in stats
    // 4.
    Game.press(RIGHT);
    Game.press(RIGHT);
    Game.press(FIRE);
    Game.press(FIRE);
    assertEquals(60 - 5, stats[4]);
    awaitTurn(0);
    // With only 2 power the same choice is refused. showNoPower stays up until the next FIRE
    // clears it.
    stats[4] = 2;
    Game.press(RIGHT);
    Game.press(RIGHT);
    Game.press(FIRE);
    Game.press(FIRE);
    assertTrue("霸气不足", ((Boolean) Game.get("showNoPower")).booleanValue());
    Game.press(FIRE);
    assertFalse(((Boolean) Game.get("showNoPower")).booleanValue());
  }

  @Test
  public void itemGoesToTheChosenMemberAndTheSecondMemberHealsWithASkill() throws Exception {
    short[] stats = battle(1, 2, 1015);
    // Gives one of item 20 and sets skill flag 10 for the second member's heal. Both members are
    // then hurt, so the item and the heal have life to restore.
    stats[22] = 200;
    ((byte[]) Game.get("itemCounts"))[20] = 1;
    ((byte[]) Game.get("skillFlags"))[10] = 1;
    stats[2] = 30;
    stats[12] = 10;
    // RIGHT, FIRE, FIRE picks item 20. battlePhase 3 asks for a target, and RIGHT moves it to the
    // second member, whose life in stats 12 goes from 10 to 20.
    Game.press(RIGHT);
    Game.press(FIRE);
    Game.press(FIRE);
    assertEquals("choose a member", 3, Game.num("battlePhase"));
    Game.press(RIGHT);
    Game.press(FIRE);
    assertEquals(20, stats[12]);
    assertEquals(0, ((byte[]) Game.get("itemCounts"))[20]);
    awaitTurn(1);
    // On the second member's turn the same path plus LEFT aims the heal at the first member. 80 /
    // 5 = 16 is added to its 30 life, giving 46, and stats 14 ends 5 below stats 13.
    Game.press(RIGHT);
    Game.press(RIGHT);
    Game.press(FIRE);
    Game.press(FIRE);
    Game.press(LEFT);
    Game.press(FIRE);
    assertEquals(30 + 80 / 5, stats[2]);
    assertEquals(stats[13] - 5, stats[14]);
    awaitTurn(0);
  }

  @Test
  public void enemyUsesItsSkill() throws Exception {
    // With k 0 the enemy's draws choose 叶舞术, which is expected to cost 25 of its 50 power in stats
    // 24 and take 35 of the member's 80 life.
    short[] stats = battle(10, 1, 0);
    Game.press(FIRE);
    awaitTurn(0);
    assertEquals("its power paid for 叶舞术", 50 - 25, stats[24]);
    assertEquals(80 - 35, stats[2]);
  }

  @Test
  public void victoryGivesExperienceGoldAnItemAndLevelsBothMembers() throws Exception {
    short[] stats = battle(1, 2, 1013);
    // Both members' experience, in stats 30 and 31, is set close enough to a level that the 4
    // points won raise both. Gold goes from 100 to 102, and item 20 is the 创可贴 reward.
    stats[30] = 20;
    stats[31] = 122;
    Game.winBattle();
    String[] lines = (String[]) Game.get("rewardLines");
    assertEquals("获得4点经验值", lines[0]);
    assertEquals("布雷兹提升", lines[1]);
    assertEquals("吉鲁升级", lines[2]);
    assertEquals("获得2金币", lines[3]);
    assertEquals("获得创可贴", lines[4]);
    assertEquals(2, stats[0]);
    assertEquals(4, stats[10]);
    assertEquals(102, ((Short) Game.get("gold")).intValue());
    assertEquals(1, ((byte[]) Game.get("itemCounts"))[20]);
    Game.press(FIRE);
    assertEquals(1, Game.num("screen"));
  }

  @Test
  public void memberAtNoLifeLeavesTheFightAndIsBackAfterVictory() throws Exception {
    short[] stats = battle(1, 2, 1015);
    // The second member starts at level 1 with 1 life. By the time member 0's turn returns, stats
    // 12 is 0 and that member has left the party. After the victory panel is dismissed, it is back
    // with some life.
    stats[22] = 200;
    stats[10] = 1;
    stats[12] = 1;
    Game.press(FIRE);
    awaitTurn(1);
    Game.press(FIRE);
    awaitTurn(0);
    assertEquals(0, stats[12]);
    assertEquals(1, Game.num("partySize"));
    Game.winBattle();
    Game.press(FIRE);
    assertEquals(2, Game.num("partySize"));
    assertTrue(stats[12] > 0);
  }

  @Test
  public void defeatShowsItsMessageThenTheTitle() throws Exception {
    // With the only member at 1 life and the enemy at 200, the enemy's reply defeats the party.
    // The loss message shows first, then screen 11, the title.
    short[] stats = battle(1, 1, 1015);
    stats[22] = 200;
    stats[2] = 1;
    Game.press(FIRE);
    Game.waitFor("饮恨...", new Game.Check() {
      public boolean ok() {
        return ((Boolean) Game.get("showDefeat")).booleanValue();
      }
    });
    Game.waitFor("the title", new Game.Check() {
      public boolean ok() {
        return Game.num("screen") == 11;
      }
    });
  }

  /** A battle against enemy, where every random number the game draws is k modulo its bound. */
  private static short[] battle(int enemy, int members, int k) throws Exception {
    Game.newGame();
    Game.dismiss();
    // The party size and the pinned random are set before startBattle, so the battle starts with
    // them.
    Game.set("partySize", Byte.valueOf((byte) members));
    Game.pinRandom(k);
    Game.call("startBattle", Byte.valueOf((byte) enemy), Byte.valueOf((byte) 0));
    assertEquals(2, Game.num("screen"));
    return (short[]) Game.get("stats");
  }

  private static void awaitTurn(final int side) throws Exception {
    Game.waitFor("member " + side + "'s turn", new Game.Check() {
      public boolean ok() {
        return Game.num("battleSide") == side && Game.num("battlePhase") == 0;
      }
    });
  }
}
