/*
 * Drives the map's status menu with simulated key presses and checks the outcome through Game's
 * by-name readers and writers. The tests cover moving between submenus, equipping items on either
 * member, using medicine, and casting healing skills. Each test first calls start, then writes
 * directly into arrays returned by Game.get before pressing keys. It reads the same arrays back
 * afterwards, so it relies on them being the game's own storage.
 */
import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The status menu that the right soft key opens on the map. */
public class StatusMenuTest {
  @Test
  public void rightSoftKeyOpensAndClosesItAndItShowsTheQuest() throws Exception {
    // A one-member party, so DOWN on the member choice below leaves subMode at 0.
    start(1);
    Game.press(Game.RIGHT_SOFT);
    assertEquals(2, Game.num("mode"));
    Game.press(FIRE);
    assertEquals("属性", 3, Game.num("mode"));
    Game.press(DOWN);
    assertEquals("one member only", 0, Game.num("subMode"));
    Game.press(Game.RIGHT_SOFT);
    // UP from the first entry wraps to the last one, subMode 4; the later UP-UP reaching skills
    // and DOWN-DOWN reaching equipment fit a five-entry list.
    Game.press(UP);
    assertEquals(4, Game.num("subMode"));
    Game.press(FIRE);
    assertEquals("任务", 8, Game.num("mode"));
    Game.press(FIRE);
    assertEquals(2, Game.num("mode"));
    Game.press(Game.RIGHT_SOFT);
    assertEquals(0, Game.num("mode"));
  }

  @Test
  public void itemsEquipForEitherMemberAndMedicineStopsAtTheMaximum() throws Exception {
    start(2);
    byte[] counts = (byte[]) Game.get("itemCounts");
    short[] stats = (short[]) Game.get("stats");
    byte[] equipped = (byte[]) Game.get("equipped");
    // Stocks items 1, 2 and 9 once each and item 20 twice; other counts are left as newGame set
    // them.
    counts[1] = 1;
    counts[2] = 1;
    counts[9] = 1;
    counts[20] = 2;
    Game.press(Game.RIGHT_SOFT);
    Game.press(DOWN);
    Game.press(FIRE);
    assertEquals(4, Game.num("mode"));
    Game.press(DOWN);
    Game.press(FIRE);
    assertEquals(2, Game.num("selectedItem"));
    Game.press(FIRE);
    assertEquals(2, equipped[0]);
    assertEquals("the list is back", 4, Game.num("mode"));
    // Stat 5 follows slot 0: 35 with item 2 and 32 after switching back to item 1, so item 2 gives
    // 3 more.
    assertEquals(35, ((Short) Game.call("getStat", Integer.valueOf(5))).intValue());
    Game.press(FIRE);
    Game.press(FIRE);
    assertEquals(1, equipped[0]);
    assertEquals("the old sword is back in the bag", 1, counts[2]);
    assertEquals(32, ((Short) Game.call("getStat", Integer.valueOf(5))).intValue());

    Game.press(RIGHT);
    // Two LEFT presses from tab 1 land on tab 3, so tabs wrap from 0 to 3.
    assertEquals(1, Menu.tab);
    Game.press(FIRE);
    Game.press(DOWN);
    Game.press(FIRE);
    assertEquals("clothes on the second member", 9, equipped[4]);
    assertEquals(96, ((Short) Game.call("getStat", Integer.valueOf(16))).intValue());

    Game.press(LEFT);
    Game.press(LEFT);
    assertEquals(3, Menu.tab);
    // First medicine use lifts stats[2] from 75 only to 80. With one left, mode 5 stays open for
    // the second use on the other member.
    stats[2] = 75;
    stats[12] = 10;
    Game.press(FIRE);
    Game.press(FIRE);
    assertEquals(80, stats[2]);
    assertEquals(5, Game.num("mode"));
    Game.press(DOWN);
    Game.press(FIRE);
    assertEquals(20, stats[12]);
    assertEquals("none left: the list again", 4, Game.num("mode"));
    assertEquals(0, counts[20]);
    Game.press(Game.RIGHT_SOFT);
    assertEquals(2, Game.num("mode"));

    Game.press(DOWN);
    Game.press(FIRE);
    assertEquals("装备", 11, Game.num("mode"));
    Game.press(DOWN);
    assertEquals(1, Game.num("subMode"));
    Game.press(Game.RIGHT_SOFT);
    assertEquals(2, Game.num("mode"));
  }

  @Test
  public void skillsOfEachMemberAndHealingOneOrBoth() throws Exception {
    start(2);
    byte[] skills = (byte[]) Game.get("skillFlags");
    short[] stats = (short[]) Game.get("stats");
    skills[10] = 1;
    skills[12] = 1;
    stats[2] = 20;
    stats[12] = 20;
    Game.press(Game.RIGHT_SOFT);
    Game.press(UP);
    Game.press(UP);
    Game.press(FIRE);
    assertEquals("技能", 6, Game.num("mode"));
    assertArrayEquals(new byte[] {4}, (byte[]) Game.get("filteredItems"));
    // RIGHT switches to the second member, listing only flagged skills 10 and 12 in id order.
    Game.press(RIGHT);
    assertArrayEquals(new byte[] {10, 12}, (byte[]) Game.get("filteredItems"));
    Game.press(FIRE);
    assertEquals(7, Game.num("mode"));
    Game.press(DOWN);
    Game.press(FIRE);
    assertEquals("one healed", 20, stats[2]);
    assertEquals(20 + stats[11] * 4 / 20, stats[12]);
    // The single heal costs 5 from stats[14] and adds stats[11]*4/20 to the second member only.
    assertEquals(stats[13] - 5, stats[14]);
    Game.press(DOWN);
    Game.press(FIRE);
    Game.press(FIRE);
    // The heal on both adds 80*7/20 = 28 to stats[2], giving 48.
    assertEquals("both healed", 20 + 80 * 7 / 20, stats[2]);
    stats[14] = 0;
    // With stats[14] at 0, the cast does not go through and the skill list stays open.
    Game.press(FIRE);
    assertEquals("power short", 6, Game.num("mode"));
  }

  /**
   * Each test calls this first so state from an earlier test does not carry over.
   */
  private static void start(int members) throws Exception {
    Game.newGame();
    Game.dismiss();
    Game.set("partySize", Byte.valueOf((byte) members));
  }
}
