/*
 * Runs a tile-map role-playing game on a MIDP Canvas. A worker thread polls the last key code,
 * hands it to the map, battle, title or menu handler chosen by the screen code, and paces frames
 * with synchronous repaints. Threads started later by enterChapter only animate the loading
 * screen. Nearly all state is static and shared, chiefly the stats array of ten values per
 * combatant. Map scripts from each Stage run through triggerEvents and runEvent, which can pause
 * for keys, start battles or change chapter. Battle timers and turn changes advance inside
 * paintBattle, and saves, the music choice and a counter persist in record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RpgCanvas extends Canvas implements Runnable {
  /**
   * Chooses the helpTexts entry and the menuItems title that the help screen shows; the -6 key on
   * that screen flips it between 0 and 1.
   */
  public int menuIndex;
  /**
   * Counter loaded from record 1 of the "pay" store in the constructor, or 0 when the store or
   * record is missing; confirming the screen-102 prompt increments it and rewrites the store.
   */
  private static byte payCount;
  private boolean showDefeat = false;
  private byte defeatTimer = 0;
  private byte idleFrame;
  private boolean showNoPower = false;
  /**
   * Dialogue characters per line, set by the constructor as 210 divided by the width of one CJK
   * glyph; handleStageKey counts two such lines as one page.
   */
  public static byte charScale;
  private static String[] menuItems = {
    "游戏背景", "按键指导", "关于此游戏"};
  /**
   * Entries 0 and 1 are the two help pages and entry 2 the about text; wrapText splits each on
   * '\n' into menuLines.
   */
  private static String[] helpTexts = {
    "几千年来，恶魔与天使都在争夺这么人间的统治权，人间成为死神与上帝战斗的舞台。在人间上帝让牧师为上帝代言，而恶魔则要选择他心目中的死灵骑士。无限的诱惑放在有潜质的人面前，你将何去何从。150年前死神选择了一位骑警，这么死神的微笑又会出现在什么人的面前。\n",
    "不同视角控制移动方向\n 1,4键作用相同\n2,3键作用相同\n 6,9键作用相同\n7,8键作用相同\n确认键：触发剧情\n左软键：调出菜单\n",
    "公司名称:示例工作室\n客服电话:000-00000000\n客服邮件:service@mail.example\n\n",
    "只需2元,体验下章精彩:\n",
    "死神会降临,和契约有关系吗?你将何去何从?\n",
    "一系列的案情,扑朔迷离,到底谁才是真正的凶手,那飞过去的黑影又是什么?\n",
    "上一任恶灵骑士的出现,是巧合还是有什么寓意.又会带来怎样的腥风血雨.\n",
    "魔王的野心在扩张,人间的生灵被涂炭.是逃避还是坚强的去面对?\n ",
    "游戏共五关,无需重复付费.感谢您支持国产游戏产业.\n"};
  private int splashTimer;
  private String[] menuLines;
  private String[] errorLines;
  private Image netImage;
  /**
   * Enemy frames for the current chapter, loaded by loadBattleImages. paintBattle draws
   * enemyImages[enemyImage] normally and enemyImages[enemyImage + actionStates[2]] for a pose, so
   * pose frames follow the base frame.
   */
  private static Image[] enemyImages;
  private static Image[] spriteImages;
  private static Image[] effectImages;
  private static Image[] cursorImages;
  private static Image cursorImage;
  private static boolean cursorFlip;
  private static Image[] flashImages;
  /**
   * Pixel offsets filled by loadBattleImages. offsetX/offsetY shift the party pose frames, indexed
   * 1 + actionStates[0] (index 3 for the spell pose). hitOffsetX/hitOffsetY shift the enemy pose
   * frames, indexed by actionStates[2].
   */
  private static int[] offsetX;
  private static int[] offsetY;
  private static int[] hitOffsetX;
  private static int[] hitOffsetY;
  private static Image[] hpImages;
  private static Image iconImage;
  private static final int[] menuX = { 31, 6, 31, 56
    };
  private static final int[] menuY = { 13, 24, 38, 24
    };
  private Image titleImage;
  private Image[] loadingImages;
  private Image titleCursorImage;
  private int introOffset;
  public int frameCount = 0;
  /**
   * Sub-maps of the current chapter, built by enterChapter from the chapter stream; currentStage
   * indexes it, and saveGame and loadGame walk all stageCount entries in the same order.
   */
  private static Stage[] stages;
  private static byte currentStage;
  public static Sprite sprite;
  /**
   * Player tile column and row on the current stage. lastX/lastY are copied from them once a
   * step's frame wait ends, and checkEvent only tests events while both pairs agree.
   */
  public byte playerX;
  public byte playerY;
  public int scrollY = -20;
  public static byte lastX;
  public static byte lastY;
  /**
   * Player direction frame: 0 and 1 left (standing, stepping), 4 and 5 right, 2 and 3 up, 6 and 7
   * down. The FIRE handler and the walk command both depend on these numbers.
   */
  public static byte facing;
  private static byte stageCount;
  /**
   * Tile in front of the player at the last FIRE press, or -1 after an event starts; condition
   * type 3 compares it with the condition's coordinates.
   */
  private static byte targetX;
  private static byte targetY;
  /**
   * Id of the enemy whose victory screen was just closed, read by condition type 5 so a script can
   * react to a specific battle; reset to -1 when an event starts.
   */
  private static byte triggerValue;
  private static String stageTitle;
  public static byte selectedEnemy;
  public static byte lastEnemy;
  public static byte dirtyFlag;
  /**
   * True right after a stage or chapter is entered. It lets processKey run one pass without a key
   * so entry events (condition type 1) get checked, and it is cleared after that check.
   */
  private static boolean justEntered;
  /**
   * Sub-state of the map screen: 0 walking or running an event, 1 system menu, 2 main menu, 3
   * status, 4 inventory, 5 choosing who uses or equips an item, 6 skill list, 7 heal target, 8
   * quest text, 9 shop, 10 item info, 11 equipment.
   */
  private static byte mode;
  /**
   * Index of the event whose commands are running, or -1; while it is set, map keys only advance
   * the current command instead of moving the player.
   */
  public byte activeEvent;
  public static byte eventStep;
  /**
   * Number of members, 1 or 2. Member 0 uses stats 0-9 and equipped slots 0-2; member 1 uses stats
   * 10-19 and slots 3-5.
   */
  private static byte partySize;
  public static byte lineIndex;
  /**
   * Ten shorts per combatant at base 0 (member 0), 10 (member 1) and 20 (the current enemy): +0
   * level, +1 max life, +2 life, +3 max pool, +4 pool that skills spend, +5 attack, +6 defence, +7
   * magic attack, +8 magic defence, +9 agility, matching drawCharStats' labels. Entries 30 and 31
   * hold the two members' experience.
   */
  private static short[] stats = new short[32];
  /**
   * Steps since the last reset, counted only on successful moves. It starts at -1 on chapter entry
   * and is set to -5 after an encounter roll, a teleport or a chapter change, which delays the
   * next encounter chance.
   */
  private static byte stepCounter = 0;
  /**
   * Starting values for stats 0-19 in the stats layout, copied by resetState; member 1 starts at
   * level 3.
   */
  private static byte[] initialStats = {
    1, 80, 80, 60, 60, 30, 40, 30, 20, 30,
    3, 42, 42, 42, 42, 42, 93, 45, 98, 25};
  /**
   * Cursor inside the current mode. In modes 3, 6 and 11 it picks the member, in mode 9 it holds
   * the shop kind, and in mode 1 the values -1 and -2 mark saving and saved.
   */
  private static byte subMode;
  private static byte cursor;
  /**
   * Current chapter number; a manual save uses it as the slot byte, and event command 1 moves it
   * on by one.
   */
  public static byte chapter;
  public static byte shopTotal = 0;
  private static byte selectedItem;
  private static byte healTarget;
  /**
   * Set to 1 around the chapter-end autosave so that paintGame draws the saving message during the
   * frameWait before saveGame.
   */
  private static byte autoSaveFlag;
  /**
   * Where closing the item info screen (mode 10) goes: 1 back to the shop, 0 back to the battle
   * screen.
   */
  private static byte infoSource;
  private static byte infoItem;
  private static byte titleChoice;
  private static byte fadeStep = 0;
  /**
   * Story switches written by event command 2 and tested by condition type 4. resetState clears
   * 0-9 and enterChapter clears 10-63, so only 0-9 survive a chapter change.
   */
  private static boolean[] flags = new boolean[64];
  /**
   * Owned count per item id; buying, pickups and battle drops stop at 99. Index 0 stands for the
   * empty equipment slot.
   */
  private static byte[] itemCounts = new byte[32];
  /**
   * Item id per equipment slot, at member * 3 plus the Menu tab (0 weapon, 1 body, 2 accessory); 0
   * means empty.
   */
  private static byte[] equipped = new byte[6];
  public static boolean initialized = true;
  /**
   * Money, held within 9999 by selling and battle rewards; saveGame stores it as gold / 100 and
   * gold % 100.
   */
  private static short gold;
  /**
   * Ids shown by the inventory or shop list. drawShop rebuilds it on every shop paint, so mode 9
   * keys act on the list from the last paint.
   */
  private static byte[] itemList;
  /**
   * 1 marks a learned skill id. Ids 1-6 appear under member 0 and 7-13 under member 1, and
   * resetState leaves only id 4 learned.
   */
  private static byte[] skillFlags = new byte[14];
  /**
   * Growth table for levelUp. Gains scale with fibonacci[level - 1] / fibonacci[level], which is
   * 1/2 at level 2 and 2/3 at level 3, and tends toward about 0.618.
   */
  private static final short[] fibonacci = {
    1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584,
    4181, 6765, 10946, 17711};
  /**
   * Item id ranges per Menu tab or shop kind, starting here and ending in equipEnd: 0 weapons 1-8,
   * 1 body 9-14, 2 accessories 15-19, 3 medicine 20-29, 4 the sell list 1-30.
   */
  private byte[] equipStart = { 1, 9, 15, 20, 1
    };
  private byte[] equipEnd = { 8, 14, 19, 29, 30
    };
  private String[] shopTitles = {"购买武器", "购买衣服", "购买饰品", "购买药草", "出售物品"
};
  private static String[] itemNames = {"无", "钝剑", "绿铜剑", "伏虎刃", "降龙斧", "骏剑", "真武剑", "朱雀刃", "惊天斧", "布衣", "铁浮甲", "重铜甲", "钢炼衣", "金缕服", "幕月袍", "草环结", "清神环", "火云靴", "神风符", "神龙佩", "创可贴", "止痛药", "阿斯匹林", "吗啡", "啤酒", "白兰地", "威士忌", "伏特加", "兴奋剂", "酒精"};
  /**
   * Buy price per item id; a sale pays half, and the sell list shows price >> 1.
   */
  private static short[] itemPrices = {
    0, 35, 60, 150, 200, 600, 800, 1000, 3000, 50, 150, 240, 360, 800, 1200, 45,
    90, 150, 400, 900, 20, 70, 200, 600, 30, 120, 250, 500, 300, 1600};
  /**
   * Item effects packed into bit fields that itemStat reads: bits 26-31 attack, 21-25 defence, bit
   * 20 magic attack, 16-19 magic defence, 12-15 agility, 6-11 life restored and 0-5 pool restored.
   */
  private static int[] itemPacked = {
    0, 134217728, 335544320, 671088640, 1006632960, 1677721600, 2013270016,
      1342197760, -1140850688, 6291456, 14680064, 27262976, 46137344, 63242240,
      53452800, 4206592, 40960, 19267584, 1097728, 1765376, 640, 1280, 3200,
      4032, 10, 20, 40, 63, 1950, 4095};
  private static String[] itemDescs = {
    "",
      "生铁所铸之剑，一般为打铁学徒练习所铸。攻击力+2",
      "绿铜打造，已可称之为剑，但硬度一般。攻击力+5",
      "剑身轻盈却具有很大杀伤力。攻击力+10",
      "舞此剑时有高山流水之声，对武林人士来说已是上品。攻击力+15",
      "将领战场上所用之剑，硬度和攻击力不同一般。攻击力+25",
      "王者才配拥有之剑。攻击力+30，敏捷-3",
      "仙境朱雀神所赐。攻击力+20，敏捷+5",
      "由神奇的锟铁冶炼而成。攻击力+47",
      "一般麻布所制，实用和美观性都一般。防御力+3",
      "相比其防御效果，防寒效果更佳。防御力+7",
      "将士出征时所穿之护甲，防御效果甚佳。防御力+13",
      "罕见金属千锤百炼而成，属防御中极品。防御力+22",
      "皇室所传之防身宝甲，一般人见都难得一见。防御力+30，魔防+5",
      "用白狐皮所做之披风人间难得一见。防御力+25，魔防+15， 敏捷+10",
      "普通饰品，价格便宜。敏捷+3，防御力+2",
      "由得道高僧所制的耳环，带上之后神清气爽。敏捷+10",
      "罕见金属锻造，属防御中极品。防御力+9，魔防+6",
      "宫廷名匠所制，皇室宝物之一。具有神力。敏捷+12，魔攻+6",
      "世间极品首饰。敏捷+15，魔攻+10，魔防+10",
      "居家旅行必备良药。单人生命值+10",
      "有止痛的作用，常用药。单人生命+20",
      "有止血镇痛作用，效果明显。单人生命+50",
      "从植物中提炼的天然药剂，效果神速。单人生命全满",
      "各大超市便利店有售。单人法力值+10",
      "纯粮食传统工艺酿造。单人法力值+20",
      "烈性酒，口感纯厚。单人法力值+40",
      "极北地区人们酿造，提神醒脑。单人法力值全满",
      "具有神奇的效果，只有用了才知道。单人生命值+30，法力值+30",
      "万物之精华，原汁提炼，法力值全满"
};
  /**
   * Loading bar value from 0 to 360; drawLoading draws loadProgress / 3 pixels, so 360 fills the
   * 120-pixel bar.
   */
  private int loadProgress;
  private boolean blink;
  private boolean needRepaint = true;
  private int[] colorValues = {
    3276960, 3276986, 1704106, 4849834};
  private String[] battleMenu = {"攻击", "物品", "技能", "逃跑"};
  public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static int fontHeight = font.getHeight();
  /**
   * Size of the shared centred panel. The list and detail drawers translate by ((240 - panelWidth)
   * >> 1, (320 - panelHeight) >> 1), which is (10, 60) for 220 by 200.
   */
  public static int panelWidth = 220;
  public static int panelHeight = 200;
  public static boolean soundOn;
  /**
   * Looping MIDI player. Each path that starts music closes the previous player before creating a
   * new one from 1.mid.
   */
  public static Player bgm;
  public static Image bufferA;
  public static Image bufferB;
  /**
   * Set by the first run() call; threads started later by enterChapter see it set and only animate
   * the loading screen.
   */
  private boolean threadStarted;
  private boolean exitRequested;
  public static RpgCanvas instance ;
  public Image backImage;
  private byte[] filteredItems;
  /**
   * Names indexed by skill id, shared by party skills 1-13 and the higher ids that enemies use
   * through enemySkill.
   */
  private static String[] skillNames = {"", "剑法雷霆击", "武仙剑", "伏魔剑",
    "地狱天雷", "地呼啸", "乾坤一击", "致命地裂", "轮回神气", "飞玉漫天", "圆光附体", "强化",
    "金光护体", "玄天真气", "无根水", "寒冰诀", "叶舞术", "日月无光", "水淹七军", "三昧真火",
    "残金碎玉", "铁树开花", "天冰", "铁树开花", "金光刃", "三昧真火", "土灵爪", "狂浪袭",
    "魔焰气"};
  /**
   * Multiplier on magic attack for each skill id in performAction's spell branch; ids handled by
   * other branches hold 0.
   */
  private static final byte[] damageMultiplier = {
    0, 0, 0, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2,
    2, 2, 3};
  /**
   * Pool cost per skill id. performAction subtracts it for any non-negative action, and id 0, the
   * plain attack, costs nothing.
   */
  private static final byte[] skillCost = {
    0, 15, 25, 45, 5, 20, 40, 10, 30, 50, 5, 25, 30, 50, 20, 25, 25, 30, 40, 60,
    50, 80, 90, 70, 40, 50, 40, 45, 100};
  /**
   * Skill each enemy id may use; enemyTurn picks it on about half of the turns, and 0 means a
   * plain attack.
   */
  private static final byte[] enemySkill = {
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26, 28, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0};
  /**
   * Enemy stats packed a byte at a time. startBattle puts bytes 3 to 0 of this value into stats
   * 20, 21 (copied to 22), 23 (copied to 24) and 25, and the bytes of enemyStatsLow into 26 to 29.
   */
  private static final int[] enemyStatsHigh = {
    0, 19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269,
      125318992, 143863128, 159330902, 175975779, 194392676, 225323119,
      244724347, 246037621, 245775495, 245064312, 264001683, 262822540,
      264335234, 281573536, 280776881, 299003557, 299799466, 317367996,
      127285052, 179587920, 248008851, 264786067, 351782844};
  private static final int[] enemyStatsLow = {
    0, 252316175, 336531225, 672736030, 672736035, 840510765, 1008285480,
      1360612407, 1479365421, 1478710086, 1512265026, 1478710101, 1510954325,
      1847814495, 2001433168, 1847814497, 2066576996, -2107671212,
      -2022931878, -1939568796, -1770614417, -1820357021, -2022735249,
      -1517510536, -1432967856, -1501060741, 1294813229, 1682005820,
      -1941862581, -79612085, -37160760};
  /**
   * Experience per enemy id, added on victory and capped at 28000 per member.
   */
  private static final short[] expGain = {
    0, 4, 3, 4, 5, 6, 6, 8, 6, 10, 10, 12, 14, 14, 15, 15, 22, 28, 47, 30, 35,
    73, 39, 121, 50, 222, 18, 28, 33, 40, 385};
  /**
   * Per enemy id: divided by 320 it gives the gold reward, and taken modulo 32 (the itemCounts
   * length) it gives the id of the item that may drop.
   */
  private static final short[] goldGain = {
    0, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200, 4800,
      4800, 5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229,
      21312, 32029, 6403, 12811, 19218, 25606, 32013};
  /**
   * Total experience for each level; checkLevelUp raises a member when its experience reaches
   * levelExp[level + 1].
   */
  private static final short[] levelExp = {
    0, 0, 21, 62, 124, 207, 312, 440, 593, 774, 988, 1243, 1552, 1936, 2429,
    3086, 3996, 5303, 7240, 10184, 14745, 21910, 30000};
  private static byte enemyId;
  private static byte lastMember;
  private static byte enemyImage;
  /**
   * Battle sub-state: 0 command choice, 1 skill list, 2 item list, 3 choosing the ally target, 4
   * result screen, -1 an action animating.
   */
  private static byte battlePhase;
  /**
   * Command cursor: 0 attack, 1 item, 2 skill, 3 flee; LEFT and RIGHT cycle it.
   */
  private static byte cursorPos;
  private static byte lastActionId;
  private static byte pendingTarget;
  private static byte subCursor;
  private static byte selectedSkill;
  /**
   * Whose turn it is: 0 or 1 a party member, 2 the enemy; endTurn moves it on.
   */
  private static byte battleSide;
  /**
   * Outcome from endBattle: 0 victory, 1 defeat, 2 fled; it also picks the text of the result
   * banner.
   */
  private static byte endKind;
  /**
   * Set by a physical attack: -1 against block 0, 1 against block 1. At 1, paintBattle draws the
   * enemy 33 pixels right and 63 up.
   */
  private static byte shiftDir;
  private static byte listCursor;
  private static byte targetSide;
  private static byte flashId;
/**
 * Pose frame per combatant (index 2 is the enemy) that paintBattle's timers step through during an
 * action.
 */
private static byte[] actionStates = { 0, 0, 0
    };
/**
 * Last damage or healing amount shown over the target; 0 is drawn as "miss".
 */
private static short lastDamage;
  private static int animTimer;
  private static int animTimer2;
  private static String[] rewardLines;
  private static byte rewardCount;
private static final int[] colorTable = { 13369344, 52224, 204
    };
private byte activeSlot;
  private boolean healPending;
/**
 * Last key code from keyPressed or keyRepeated, or -1000 for none. The worker thread reads it each
 * loop and resets it once keyReleased is set.
 */
private static int lastKey = -1000;
  private static boolean keyReleased;
/**
 * Which screen paint and processKey serve: 1 map, 2 battle, 11 title, 12 network notice, 13 help,
 * 14 loading, 15 error, 16 music setting, 17 about, 18 intro, 101 waiting for a key after music
 * starts, 102 a confirm prompt that moves to the next chapter.
 */
private static byte screen;
  private static byte introTimer;
private static Random random = new Random();

  /**
   * Sets up full-screen mode, the text scale, the network notice, the stored counter and the music
   * choice, then starts the worker thread.
   */
  public RpgCanvas() {
    setFullScreenMode(true);
    soundOn = true;
    instance = this;
    bufferA = Image.createImage(240, 320);
    bufferB = Image.createImage(240, 320);

    // Guards against a font that reports zero width for the CJK glyph. For example, a 15-pixel
    // glyph gives 210 / 15 = 14 characters per line.
    if (font.charWidth('中') != 0) {
      charScale = (byte) (210 / font.charWidth('中'));
    }
    else {
      charScale = 12;
    }
    // Screen 12 shows the network notice image until run()'s intro loop or a key moves on.
    screen = 12;
    errorLines = wrapText(
    "本游戏需要通过GPRS网络下载资源。如果资源下载失败，则可能是由于您的网络忙造成的。您可以重新尝试或在网络通畅时再试",
      216, font, '\n');
    netImage = loadImageSafe("/net.png");
    introOffset = -60;

       try {
        RecordStore rs = RecordStore.openRecordStore("pay", false);
        payCount = rs.getRecord(1)[0];
        rs.closeRecordStore();
       } catch (RecordStoreException re) {
       payCount = 0;
       }
       System.out.println("RMS = " + payCount);
    readSoundSetting();

    // threadStarted is still false here, so this thread becomes the main game loop rather than a
    // loading animator.
    new Thread(this).start();
  }

  /**
   * Puts the party into its new-game state: one member, only skill 4 learned, flags 0-9 cleared,
   * no items or equipment, 100 gold, and base stats from initialStats.
   */
  private void resetState() {
    partySize = 1;
    for (int i = skillFlags.length - 1; i >= 0; --i) {
      skillFlags[i] = 0;
    }
    skillFlags[4] = 1;
    for (int i = 9; i >= 0; --i) {
      flags[i] = false;
    }
    for (int i = itemCounts.length - 1; i >= 0; --i) {
      itemCounts[i] = 0;
    }
    for (int i = equipped.length - 1; i >= 0; --i) {
      equipped[i] = 0;
    }
    gold = 100;
    for (int i = 19; i >= 0; --i) {
      stats[i] = initialStats[i];
    }
    stats[30] = 0;
    // 62 equals levelExp[3], the threshold for member 1's starting level 3 in initialStats, so
    // member 1 starts exactly at that level's experience.
    stats[31] = 62;
  }

  private void loadPlayerSprite() {
    try {
      sprite = new Sprite(1, this.getClass().getResourceAsStream("/man.png"), 240, 320);
    } catch (IOException e) {
    }
  }

  /**
   * Drops the old chapter's battle art and calls System.gc() before loading, so two chapters'
   * images are not held at once. It then loads the background and enemy frames from /b<chapter>/
   * (3, 9, 6, 9 and 9 frames for chapters 0 to 4), plus the shared party, cursor, bar and effect
   * images.
   */
  private void loadBattleImages(byte chapterId) {
    backImage = null;
    enemyImages = null;
    System.gc();

    int i;
    switch (chapterId) {
      case 0:
        backImage = loadImage("/b" + chapterId + "/back.png");
        enemyImages = new Image[3];
        for (i = 0; i < enemyImages.length; i++) {
          enemyImages[i] = loadImage("/b" + chapterId + "/" + i + ".png");
        }
        break;
      case 1:
        backImage = loadImage("/b" + chapterId + "/back.png");
        enemyImages = new Image[9];
        for (i = 0; i < enemyImages.length; i++) {
          enemyImages[i] = loadImage("/b" + chapterId + "/" + i + ".png");
        }
        break;
      case 2:
        backImage = loadImage("/b" + chapterId + "/back.png");
        enemyImages = new Image[6];
        for (i = 0; i < enemyImages.length; i++) {
          enemyImages[i] = loadImage("/b" + chapterId + "/" + i + ".png");
        }
        break;
      case 3:
        backImage = loadImage("/b" + chapterId + "/back.png");
        enemyImages = new Image[9];
        for (i = 0; i < enemyImages.length; i++) {
          enemyImages[i] = loadImage("/b" + chapterId + "/" + i + ".png");
        }
        break;
      case 4:
        backImage = loadImage("/b" + chapterId + "/back.png");
        enemyImages = new Image[9];
        for (i = 0; i < enemyImages.length; i++) {
          enemyImages[i] = loadImage("/b" + chapterId + "/" + i + ".png");
        }
        break;
      default:
        break;
    }

    spriteImages = new Image[5];
    for (i = 0; i < spriteImages.length; i++) {
      spriteImages[i] = loadImage("/bm/r" + i + ".png");
    }
    cursorImages = new Image[2];
    for (i = 0; i < cursorImages.length; i++) {
      cursorImages[i] = loadImage("/bm/z" + i + ".png");
    }
    cursorImage = loadImage("/bm/z3.png");
    effectImages = new Image[4];
    hpImages = new Image[2];
    for (i = 0; i < hpImages.length; i++) {
      hpImages[i] = loadImage("/bm/hp" + i + ".png");
    }
    flashImages = new Image[4];
    for (i = 0; i < flashImages.length; i++) {
      flashImages[i] = loadImage("/bm/mf" + i + ".png");
    }
    iconImage = loadImage("/icon.png");
    hitOffsetX = new int[] {
      0, 34, 31, 0, 34, 31};
    hitOffsetY = new int[] {
        0, 39, 44, 0, 25, 25};
    offsetX = new int[] {
      0, -13, -44, -10};
    offsetY = new int[] {
      0, -31, -36, -10};
  }

  /**
   * Loads a chapter: battle art, the loading images, the stage list from the map stream, the tile
   * sheet and the frames of stage 0. It then resets map and event state so play starts in mode 0
   * on stage 0. It runs on the worker thread and returns only when loading is done.
   */
  private void enterChapter(byte chapterId) throws IOException {
    chapter = chapterId;
    Stage.tileSheet = null;
    loadBattleImages(chapter);
    loadingImages = new Image[2];
    for (int i = 0; i < loadingImages.length; i++) {
      loadingImages[i] = loadImageSafe("/loading" + i + ".png");
    }
    // screen must already be 14 when the next thread starts, because that thread repaints only
    // while screen == 14 and returns at once otherwise.
    screen = 14;
    loadProgress = 0;
    repaint();
    serviceRepaints();
    new Thread(this).start();
    autoSaveFlag = 0;
    InputStream stream;
    // Chapter ids above 5 come from openResourceStream over HTTP; lower ids read the bundled
    // m<id>.png resource.
    if (chapterId > 5) {
      stream = openResourceStream("m" + chapterId + ".png");
    }
    else {
      stream = this.getClass().getResourceAsStream("/m" + chapterId + ".png");
    }
    loadProgress = 40;
    // Stream layout: two skipped bytes, a stage count byte, each stage's data read by Stage.load,
    // then the player's start column and row bytes.
    stream.skip(2);
    stageCount = (byte) stream.read();
    loadProgress = 50;
    targetX = -1;
    targetY = -1;
    triggerValue = -1;
    stageTitle = "找到绿林好汉";

    stages = new Stage[stageCount];
    for (byte i = 0; i < stageCount; i++) {
      stages[i] = new Stage();
      stages[i].load(stream, i);
    }
    loadProgress = 110;
    playerX = (byte) stream.read();
    lastX = playerX;
    playerY = (byte) stream.read();
    lastY = playerY;
    stages[0].viewX = playerX;
    stages[0].viewY = playerY;
    facing = 0;
    stream.close();
    loadProgress = 120;

    InputStream sheetStream = this.getClass().getResourceAsStream("/p" + chapterId + ".png");
    loadProgress = 160;

    currentStage = 0;
    Stage.tileSheet = new Sprite(0, sheetStream, 240,
                         320);

    // Flags 0-9 carry over between chapters; the rest belong to one chapter.
    for (int i = 10; i < flags.length; i++) {
      flags[i] = false;
    }

    sheetStream.close();
    loadProgress = 360;
    prepareStage(0);
    // Leaving screen 14 ends the loading thread's loop.
    screen = 1;
    loadingImages = null;
    System.gc();
    subMode = 0;
    cursor = 0;
    mode = 0;
    activeEvent = -1;
    eventStep = -1;
    lineIndex = -1;
    selectedEnemy = -1;
    lastEnemy = -1;
    dirtyFlag = -1;
    // With -1, the first encounter chance comes on the second successful step.
    stepCounter = -1;
    // Makes the next processKey pass run even without a key, so stage 0's entry events fire.
    justEntered = true;
  }

  // Keeps only the tile sheet frames the stage's map and NPCs actually use.
  private void prepareStage(int stageIndex) {
    Stage stage = stages[stageIndex];
    int cellCount = Stage.tileSheet.frameCount();
    byte[] counts = new byte[cellCount];
    byte[] ids = new byte[cellCount];
    // Every frame is released first. Frames are then loaded only for the low three bits (0-6) of
    // tiles in use and for NPC sprite ids below the frame count; for example, tile byte 11 uses
    // frame 11 & 7 = 3.
    for (byte i = 0; i < counts.length; ++i) {
      ids[i] = i;
      Stage.tileSheet.releaseFrame(i);
    }
    boolean[] seen = new boolean[8];
    for ( byte y = 0; y < stage.rows; ++y) {
      for ( byte x = 0; x < stage.cols; ++x) {
        seen[stage.tiles[y][x] & 7] = true;
      }
    }

    for ( byte i = 0; i < 7; ++i) {
      if (seen[i]) {
        Stage.tileSheet.loadFrame(i);
      }
    }

    for ( byte i = 0; i < stage.npcCount; ++i) {
      if (stage.npcSprites[i] < counts.length) {
        counts[stage.npcSprites[i]]++;
      }
    }

    for ( byte i = 0; i < counts.length; ++i) {
      if (counts[i] > 0) {
        Stage.tileSheet.loadFrame(ids[i]);
      }
    }
  }

  /**
   * Handles one key for the map screen according to mode. In mode 0 with an active event, FIRE or
   * -6 only advances the current command (dialogue pages for type 6, confirmation for 7 and 8).
   * Without an event, keys walk, probe the tile ahead or open menus, and a step can start a random
   * battle before events are checked.
   */
  private void handleStageKey(int key) {
    switch (mode) {
      case 0:
        {
          if (activeEvent >= 0) {
            switch (stages[currentStage].cmdType[stages[currentStage]
                    .eventCmds[activeEvent][eventStep]]) {
              case 6:
                {
                  if (key == FIRE || key == -6) {
                    byte textIndex = stages[currentStage].cmdArg2[
                            stages[currentStage].eventCmds[activeEvent][eventStep]];
                    String text = stages[currentStage].text.substring(
                            stages[currentStage].textStart[textIndex],
                            stages[currentStage].textEnd[textIndex] + 1);
                    if (stages[currentStage].cmdArg1[
                            stages[currentStage].eventCmds[activeEvent][eventStep]] ==
                            1) {
                      text = "布雷兹: " + text;
                    }
                    if (stages[currentStage].cmdArg1[
                            stages[currentStage].eventCmds[activeEvent][eventStep]] ==
                        2) {
                      text = "墨菲斯特: " + text;
                    }
                    // Pages beyond the first. With charScale 14, a 60-character text gives (60 -
                    // 1) / 28 = 2, so lineIndex steps through 0, 1 and 2 before the next key
                    // resumes the event. The speaker prefix added above counts toward the length.
                    byte pages = (byte) ( (text.length() - 1) /
                                         (charScale << 1));
                    if (lineIndex < pages) {
                      ++lineIndex;
                    }
                    else {
                      runEvent(currentStage, true);
                    }
                  }
                  break;
                }
              case 7:
                {
                  if (key == FIRE || key == -6) {
                    runEvent(currentStage, true);
                  }
                  break;
                }
              case 8:
                {
                  if (key == FIRE || key == -6) {
                    runEvent(currentStage, true);
                  }
                  break;
                }
              default:
                break;
            }
          }
          else {
            boolean moved = false;

            // -6 opens the system menu (mode 1) and -7 the main menu (mode 2), both with the
            // cursor on the first entry.
            switch (key) {
              case -6:
                mode = 1;
                subMode = 0;
                break;
              case -7:
                mode = 2;
                subMode = 0;
                break;
              // The stepping frame is painted during the 200 ms wait and then replaced by the
              // standing frame. A blocked move still turns the player and costs one frame wait,
              // and the camera follows the player each time.
              case LEFT:
                if (stages[currentStage].canMoveTo(playerX - 1,
                                           playerY)) {
                  --playerX;
                  stepCounter++;
                  moved = true;
                }
                facing = 1;
                  stages[currentStage].viewX = playerX;
                  stages[currentStage].viewY = playerY;
                  frameWait(200);
                facing = 0;
                lastX = playerX;
                break;
              case RIGHT:
                if (stages[currentStage].canMoveTo(playerX + 1,
                                              playerY)) {
                  ++playerX;
                  stepCounter++;
                  moved = true;
                }
                facing = 5;
                  stages[currentStage].viewX = playerX;
                  stages[currentStage].viewY = playerY;
                  frameWait(200);
                facing = 4;
                lastX = playerX;
                break;
              // Probes the tile the player faces: facing 0 subtracts 1 from the column, 4 adds 1,
              // 2 subtracts 1 from the row, and 6 adds 1. For example, facing 4 at (5, 3) gives
              // (6, 3).
              case FIRE:
                targetX = (byte) (playerX +
                                   ( (facing != 0) ? 0 : -1) +
                                   ( (facing != 4) ? 0 : 1));
                targetY = (byte) (playerY +
                                   ( (facing != 2) ? 0 : -1) +
                                   ( (facing != 6) ? 0 : 1));
                break;
              case UP:
                if (stages[currentStage].canMoveTo(playerX,
                                           playerY - 1)) {
                  --playerY;
                  stepCounter++;
                  moved = true;
                }
                facing = 3;
                stages[currentStage].viewX = playerX;
                stages[currentStage].viewY = playerY;
                frameWait(200);
                facing = 2;
                lastY = playerY;
                break;
              case DOWN:
                if (stages[currentStage].canMoveTo(playerX,
                                           playerY + 1)) {
                  ++playerY;
                  stepCounter++;
                  moved = true;
                }
                facing = 7;
                stages[currentStage].viewX = playerX;
                stages[currentStage].viewY = playerY;
                frameWait(200);
                facing = 6;
                lastY = playerY;
                break;
              default:
                break;
            }
            // Random encounter once enough steps have been taken.
            if (randomInt(6) < stepCounter && moved) {
              // With stepCounter 3, rolls 0-2 of 0-5 trigger, a 50% chance, and 6 or more triggers
              // on any roll. After the reset to -5, six more successful steps pass before a roll
              // can succeed. Stages with no encounter list still reset the counter.
              stepCounter = -5;
              if (stages[currentStage].encounterCount > 0) {
                int enemyRoll = randomInt(stages[currentStage].encounterCount);
                startBattle(stages[currentStage].encounterEnemies[enemyRoll],
                            stages[currentStage].encounterImages[enemyRoll]);
                return;
              }
            }
            // Events are checked after each mode 0 key that does not start a battle, including
            // non-moves such as FIRE, which is how condition type 3 sees the new target tile.
            // justEntered is cleared after the first check.
            if (justEntered) {
              triggerEvents();
              justEntered = false;
            }
            else {
              triggerEvents();
            }
          }
          break;
        }
      case 1:
        switch (key) {
          case UP:
            if (--subMode == -1) {
              subMode = 3;
            }
            break;
          case -6:
          case FIRE:
            // System menu entries: 0 continue, 1 save, 2 toggle music, 3 back to title.
            if (subMode == 0) {
              mode = 0;
            }
            else if (subMode == 1) {
              // -1 and -2 make paintGame show the saving and saved messages during the waits.
              // saveGame(chapter) uses a slot below 100, so the map record is written as well.
              subMode = -1;
              frameWait(100);
              saveGame(chapter);
              subMode = -2;
              frameWait(200);
              mode = 0;
            }
            else if (subMode == 2) {
              // The "sound" store is deleted and recreated so that the single byte becomes record
              // 1, the id readSoundSetting reads.
              soundOn = !soundOn;
              try {
                RecordStore.deleteRecordStore("sound");
              }
              catch (RecordStoreException e) {}
              RecordStore store = null;
              try {
                store = RecordStore.openRecordStore("sound", true);
                byte[] soundBytes = new byte[1];
                soundBytes[0] = soundOn ? (byte)1 : (byte)0;
                store.addRecord(soundBytes, 0, soundBytes.length);
              }
              catch (RecordStoreException e) {}
              finally {
                try {
                  if (store != null) {
                    store.closeRecordStore();
                  }
                }
                catch (RecordStoreException e) {}
              }
              try {
                if (soundOn) {
                  InputStream midi = this.getClass().
                      getResourceAsStream("1.mid");
                  try {
                    if (bgm != null) {
                      bgm.close();
                      bgm = null;
                    }
                    bgm = Manager.createPlayer(midi, "audio/midi");
                    bgm.setLoopCount( -1);
                    bgm.start();
                  }
                  catch (Exception exception) {
                  }
                }
                else {
                  if (bgm != null) {
                    bgm.close();
                    bgm = null;
                    System.gc();
                  }
                }
              }
              catch (Exception exception1) {
              }
            }
            else if (subMode == 3) {
              showTitle();
            }
            break;
          case DOWN:
            if (++subMode == 4) {
              subMode = 0;
            }
            break;
          case -7:
            // Closing is refused while subMode is -1 or -2, the saving states.
            if (subMode >= 0) {
              mode = 0;
            }
            break;
          default:
            break;
        }
        break;
      case 2:
        switch (key) {
          case -7:
            mode = 0;
            break;
          case FIRE:
          case -6:
            // Main menu entries: 0 status, 1 inventory, 2 equipment, 3 skills, 4 quest text.
            if (subMode == 0) {
              mode = 3;
              subMode = 0;
            }
            else if (subMode == 3) {
              mode = 6;
              subMode = 0;
              buildItemFilter();
            }
            else if (subMode == 1) {
              openShop(0);
            }
            else if (subMode == 2) {
              mode = 11;
              subMode = 0;
            }
            else if (subMode == 4) {
              mode = 8;
            }
            break;
          case UP:
            subMode--;
            if (subMode == -1) {
              subMode = 4;
            }
            break;
          case DOWN:
            subMode++;
            if (subMode == 5) {
              subMode = 0;
            }
            break;
          default:
            break;
        }
        break;
      case 3:
      case 11:
        switch (key) {
          case -7:
            // Returning from status (mode 3) or equipment (mode 11) puts the main-menu cursor back
            // on the entry that opened it.
            subMode = (mode == 3 ? (byte)0 : (byte)2);
            mode = 2;
            break;
          case UP:
            subMode = 0;
            break;
          case DOWN:
            if (partySize == 2) subMode = 1;
            break;
          default:
            break;
        }
        break;
      case 4:
        switch (key) {
          case -7:
            mode = 2;
            subMode = 1;
            break;
          case FIRE:
          case -6:
            // Opens the use/equip chooser for member 0 (lineIndex 0) on the item under the cursor;
            // an empty list ignores the key.
            if (itemList.length > 0) {
              mode = 5;
              lineIndex = 0;
              selectedItem = itemList[cursor];
            }
            break;
          case UP:
            if (cursor > 0) {
              cursor--;
            }
            break;
          case DOWN:
            if (cursor < itemList.length - 1) cursor++;
            break;
          default:
            // Other keys go to Menu.handleKey; when it returns true, the list is rebuilt for the
            // new Menu.tab and the cursor resets.
            if (Menu.handleKey(key)) {
              itemList = filterItems(equipStart[Menu.tab],
                                          equipEnd[Menu.tab], false);
              cursor = 0;
            }
            break;
        }
        break;
      case 5:
        switch (key) {
          case -7:
            mode = 4;
            break;
          case -6:
          case FIRE:
            // Medicine (tab 3) adds the item's life and pool restore to the chosen member and
            // clips both to the maximum. Other tabs swap equipment and return the old item to the
            // inventory. Either way one unit is consumed, and running out reopens the inventory on
            // the same tab.
            if (Menu.tab == 3) {
              stats[2 + 10 * lineIndex] = (short) (stats[2 + 10 * lineIndex] +
                  itemStat(selectedItem, 1));
              stats[4 + 10 * lineIndex] = (short) (stats[4 + 10 * lineIndex] +
                  itemStat(selectedItem, 3));
              if (stats[2 + 10 * lineIndex] >
                  stats[1 + 10 * lineIndex]) {
                stats[2 + 10 * lineIndex] = stats[1 + 10 * lineIndex];
              }
              if (stats[4 + 10 * lineIndex] >
                  stats[3 + 10 * lineIndex]) {
                stats[4 + 10 * lineIndex] = stats[3 + 10 * lineIndex];
              }
            }
            else {
              // For example, a body item (tab 1) for member 1 goes to slot 1 + 3 = 4.
              byte slot = (byte) (Menu.tab +
                                   (3 * lineIndex));
              itemCounts[equipped[slot]]++;
              equipped[slot] = selectedItem;
            }
            itemCounts[selectedItem]--;
            if (itemCounts[selectedItem] == 0) {
              openShop(Menu.tab);
            }
            break;
          case UP:
            lineIndex = 0;
            break;
          case DOWN:
            if (partySize == 2) {
              lineIndex = 1;
            }
            break;
          default:
            break;
        }
        break;
      case 6:
        switch (key) {
          case -7:
            mode = 2;
            subMode = 3;
            break;
          case UP:
            if (cursor > 0) {
              cursor--;
              selectedItem = filteredItems[cursor];
            }
            break;
          case LEFT:
            if (subMode > 0) {
              subMode = 0;
              buildItemFilter();
            }
            break;
          case RIGHT:
            if (partySize == 2 && subMode == 0) {
              subMode = 1;
              buildItemFilter();
            }
            break;
          case DOWN:
            if (cursor < filteredItems.length - 1) {
              cursor++;
              selectedItem = filteredItems[cursor];
            }
            break;
          // Only ids 10-13, the healing skills, can be used outside battle, and only when the
          // member's pool covers skillCost.
          case FIRE:
            if (selectedItem >= 10 && selectedItem <= 13 &&
                skillCost[selectedItem] <= stats[4 + subMode * 10]) {
              mode = 7;
              healTarget = 0;
            }
            break;
          default:
            break;
        }
        break;
      case 7:
        switch (key) {
          case -7:
            mode = 6;
            break;
          case UP:
            healTarget = 0;
            break;
          case DOWN:
            healTarget = 1;
            break;
          case FIRE:
            {
              // Each skill heals healRate twentieths of max life: id 10 heals 4/20, id 11 16/20,
              // id 12 7/20 and id 13 12/20. For example, max life 80 with id 10 heals 80 * 4 / 20
              // = 16. Ids 10 and 11 heal the chosen member only, 12 and 13 heal both, and the cost
              // comes out of stats[14], member 1's pool.
              int healRate = 0;
              if (selectedItem == 10) {
                healRate = 4;
              }
              if (selectedItem == 11) {
                healRate = 16;
              }
              if (selectedItem == 12) {
                healRate = 7;
              }
              if (selectedItem == 13) {
                healRate = 12;
              }
              short newHp1 = (short) (stats[2] +
                                       (stats[1] * healRate) /
                                       20);
              short newHp2 = (short) (stats[12] +
                                       (stats[11] * healRate) /
                                       20);
              if (newHp1 > stats[1]) {
                newHp1 = stats[1];
              }
              if (newHp2 > stats[11]) {
                newHp2 = stats[11];
              }
              if (selectedItem <= 11) {
                if (healTarget == 0) {
                  stats[2] = newHp1;
                }
                else {
                  stats[12] = newHp2;
                }
              }
              else {
                stats[2] = newHp1;
                stats[12] = newHp2;
              }
              stats[14] = (short) (stats[14] -
                                   skillCost[selectedItem]);
              mode = 6;
              break;
            }
          default:
            break;
        }
        break;
      case 8:
        switch (key) {
          case -7:
          case FIRE:
            mode = 2;
            subMode = 4;
            break;
          default:
            break;
        }
        break;
      case 9:
        switch (key) {
          case -7:
            mode = 0;
            runEvent(currentStage, true);
            break;
          case -6:
          case FIRE:
            // In shop mode, subMode is the shop kind set by event command 14, and -7 leaves the
            // shop and resumes that event at its next command.
            if (itemList.length == 0) {
              break;
            }
            selectedItem = itemList[cursor];
            // Selling pays half the price, rounded down: an item priced 35 returns 17 gold.
            if (subMode == 4) {
              gold = (short) (gold + (itemPrices[selectedItem] / 2));
              if (gold > 9999) {
                gold = 9999;
              }
              itemCounts[selectedItem]--;
              // Selling the last unit of the bottom row moves the cursor up, since the next paint
              // drops that row from the owned-items list.
              if (itemCounts[selectedItem] == 0 && cursor > 0 && cursor == itemList.length - 1) {
                cursor--;
              }
              break;
            }
            // Buying needs enough gold and stops at 99 units.
            if (itemPrices[selectedItem] <= gold && itemCounts[selectedItem] < 99) {
              gold = (short) (gold - itemPrices[selectedItem]);
              itemCounts[selectedItem]++;
            }
            break;
          case UP:
            if (cursor > 0) {
              cursor--;
            }
            break;
          // RIGHT shows the selected item's details; infoSource 1 makes closing return to the
          // shop.
          case RIGHT:
            if (itemList.length > 0) {
              mode = 10;
              infoSource = 1;
              infoItem = itemList[cursor];
            }
            break;
          case DOWN:
            if (cursor < itemList.length - 1) {
              cursor++;
            }
            break;
          default:
            break;
        }
        break;
      case 10:
        switch (key) {
          case -7:
          case -6:
          case FIRE:
            // From the shop, closing returns to mode 9; from battle, it restores screen 2 and
            // clears the map mode.
            if (infoSource == 1) {
              mode = 9;
            } else {
              screen = 2;
              mode = 0;
            }
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Lists the learned skills of the member in subMode, ids 1-6 for member 0 and 7-13 for member 1,
   * counting first to size the array. The cursor resets, and selectedItem keeps its old value when
   * nothing is learned.
   */
  private void buildItemFilter() {
    byte count = 0;
    byte idx;
    if (subMode == 0) {
      for (byte i = 1; i <= 6; i++) {
        if (skillFlags[i] == 1) count++;
      }
      filteredItems = new byte[count];
      idx = 0;
      for (byte i = 1; i <= 6; i++) {
        if (skillFlags[i] == 1) {
          filteredItems[idx++] = i;
        }
      }
    } else {
      for (byte i = 7; i <= 13; i++) {
        if (skillFlags[i] == 1) count++;
      }
      filteredItems = new byte[count];
      idx = 0;
      for (byte i = 7; i <= 13; i++) {
        if (skillFlags[i] == 1) {
          filteredItems[idx++] = i;
        }
      }
    }
    cursor = 0;
    if (filteredItems.length > 0) {
      selectedItem = filteredItems[cursor];
    }
  }

  /**
   * Switches to inventory mode 4 with Menu set up for the four item categories, opens the given
   * category, and lists the owned items in its id range.
   */
  private void openShop(int shopKind) {
    mode = 4;
    cursor = 0;
    Menu.open(0, new String[] {"武器", "身体", "饰品", "药品"},
           new int[] {22, 23, 24, 25}, panelWidth / 5);
    Menu.tab = shopKind;
    itemList = filterItems(equipStart[Menu.tab],
                  equipEnd[Menu.tab], false);
  }

  /**
   * Raises one member's level by one, grows its stats with the fibonacci ratio, then refills life
   * and pool to the new maximums. For life and pool, member 0 uses factors 13/10 and 3/2, and
   * member 1 uses 3/2 and 6/5.
   */
  private void levelUp(byte slot) {
    // Level 20 is the cap, which keeps fibonacci[level] and levelExp[level + 1] inside their
    // tables.
    if (stats[slot * 10] >= 20) {
      return;
    }
    stats[slot * 10] = (short) (stats[slot * 10] + 1);
    // Example for member 0 going from level 1 to 2 with attack 30 and defence 40: max life grows
    // by 1 * 40 * 13 / (2 * 2 * 10) = 13, from 80 to 93.
    if (slot == 0) {
      stats[slot * 10 + 1] = (short) (stats[slot * 10 + 1] +
                                      (fibonacci[stats[slot * 10] - 1] *
                                      ( (stats[slot * 10 + 5] >
                                         stats[slot * 10 + 6]) ?
                                       stats[slot * 10 + 5] :
                                       stats[slot * 10 + 6]) * 13) /
                                      (fibonacci[stats[slot * 10]] *
                                       stats[slot * 10] * 10));
      stats[slot * 10 + 3] = (short) (stats[slot * 10 + 3] +
                                      (fibonacci[stats[slot * 10] - 1] *
                                       ( (stats[slot * 10 + 7] >
                                          stats[slot * 10 + 8]) ?
                                        stats[slot * 10 + 7] :
                                        stats[slot * 10 + 8]) * 3) /
                                      (fibonacci[stats[slot * 10]] *
                                       stats[slot * 10] * 2));
    }
    else {
      stats[slot * 10 + 1] = (short) (stats[slot * 10 + 1] +
                                      (fibonacci[stats[slot * 10] - 1] *
                                      ( (stats[slot * 10 + 5] >
                                         stats[slot * 10 + 6]) ?
                                       stats[slot * 10 + 5] :
                                       stats[slot * 10 + 6]) * 3) /
                                      (fibonacci[stats[slot * 10]] *
                                       stats[slot * 10] * 2));
      stats[slot * 10 + 3] = (short) (stats[slot * 10 + 3] +
                                      (fibonacci[stats[slot * 10] - 1] *
                                       ( (stats[slot * 10 + 7] >
                                          stats[slot * 10 + 8]) ?
                                        stats[slot * 10 + 7] :
                                        stats[slot * 10 + 8]) * 6) /
                                      (fibonacci[stats[slot * 10]] *
                                       stats[slot * 10] * 5));
    }
    // Life and pool refill to their new maximums.
    stats[slot * 10 + 2] = stats[slot * 10 + 1];
    stats[slot * 10 + 4] = stats[slot * 10 + 3];
    // Attack and defence grow from the new max life. Continuing the example, each grows by 93 * 1
    // * 4 / (2 * 2 * 3) = 31.
    stats[slot * 10 + 5] = (short) (stats[slot * 10 + 5] +
                                    (stats[slot * 10 + 1] *
                                     fibonacci[stats[slot * 10] - 1] * 4) /
                                    (fibonacci[stats[slot * 10]] *
                                     stats[slot * 10] * 3));
    stats[slot * 10 + 6] = (short) (stats[slot * 10 + 6] +
                                    (stats[slot * 10 + 1] *
                                     fibonacci[stats[slot * 10] - 1] * 4) /
                                    (fibonacci[stats[slot * 10]] *
                                     stats[slot * 10] * 3));
    // Magic attack and magic defence grow by max pool divided by level, and agility by the new
    // level.
    stats[slot * 10 + 7] = (short) (stats[slot * 10 + 7] +
                                    (stats[slot * 10 + 3] / stats[slot * 10]));
    stats[slot * 10 + 8] = (short) (stats[slot * 10 + 8] +
                                    (stats[slot * 10 + 3] / stats[slot * 10]));
    stats[slot * 10 + 9] = (short) (stats[slot * 10 + 9] + stats[slot * 10]);
  }

  /**
   * Returns item ids from..to inclusive. With all true it returns every id; otherwise it returns
   * only owned ids in ascending order, counted first so the array fits exactly. Nothing owned
   * gives an empty array.
   */
  private byte[] filterItems(int from, int to, boolean all) {
    byte[] result;
    if (all) {
      result = new byte[to - from + 1];
      for (int i = result.length - 1; i >= 0; --i) {
        result[i] = (byte) (i + from);
      }
      return result;
    }
    byte count = 0;
    for (int i = from; i <= to; i++) {
      if (itemCounts[i] > 0) count++;
    }
    result = new byte[count];
    byte idx = 0;
    for (int i = from; i <= to; i++) {
      if (itemCounts[i] > 0) {
        result[idx++] = (byte) i;
      }
    }
    return result;
  }

  /**
   * Reads one effect of an item from itemPacked, with statKind following the stats layout: 1-2
   * life restore, 3-4 pool restore, 5 attack, 6 defence, 7 magic attack, 8 magic defence, 9
   * agility; other kinds give 0. Masking after each shift makes the sign of the packed int
   * irrelevant.
   */
  private short itemStat(byte itemId, int statKind) {
    short value = 0;
    switch (statKind) {
      case 1:
      case 2:
        // A field value of 63 becomes 300 before the callers clip life or pool to the maximum. A
        // packed value with 10 in bits 6-11 restores 10 life.
        value = (short) ((itemPacked[itemId] >> 6) & 63);
        if (value == 63) {
          value = 300;
        }
        break;
      case 3:
      case 4:
        value = (short) (itemPacked[itemId] & 63);
        if (value == 63) {
          value = 300;
        }
        break;
      case 5:
        value = (short) ((itemPacked[itemId] >> 26) & 63);
        break;
      case 6:
        value = (short) ((itemPacked[itemId] >> 21) & 31);
        break;
      case 7:
        // Bit 20 adds 6, and item 19 gets another 4.
        value = (short) ( ( (itemPacked[itemId] >> 20) & 1) * 6 +
                         ( (itemId == 19) ? 4 : 0));
        break;
      case 8:
        value = (short) ((itemPacked[itemId] >> 16) & 15);
        break;
      case 9:
        value = (short) ((itemPacked[itemId] >> 12) & 15);
        // An agility nibble of 1 stands for -3.
        if (value == 1) {
          value = -3;
        }
        break;
      default:
        break;
    }
    return value;
  }

  /**
   * Returns a stat with equipment included for the two members. For index 15 (member 1's attack),
   * it adds itemStat of slots 3, 4 and 5 with kind 5 to stats[15]. Indexes above 19, the enemy and
   * experience, come back unchanged.
   */
  private short getStat(int index) {
    if (index > 19) {
      return stats[index];
    }
    return (short) (stats[index] +
                    itemStat(equipped[0 + ( (index >=
                        10) ? 3 : 0)], index % 10) +
                    itemStat(equipped[1 + ( (index >=
                        10) ? 3 : 0)], index % 10) +
                    itemStat(equipped[2 + ( (index >=
                        10) ? 3 : 0)], index % 10));
  }

  /**
   * Draws the current stage under everything, then the overlay for the current map mode.
   */
  private void paintGame(Graphics g) {
    stages[currentStage].draw(g, facing, playerX, playerY);

    switch (mode) {
      case 0:
        if (autoSaveFlag == 1) {
          drawMessage(g, "自动存盘中...");
        }
        break;
      case 1:
        if (subMode == -1) {
          drawMessage(g, "存盘中请稍候");
        }
        else {
          if (subMode == -2) {
            drawMessage(g, "存盘完毕");
          }
          else {
            drawMenu(g,
                     new String[] {
                     "继续游戏", "保存进度",
                     soundOn ? "关闭音乐" : "开启音乐",
                     "返回主菜单"},
                     subMode, 120, 160, true);
          }
        }
        break;
      case 2:
      {
        drawMenu(g, new String[] {"属性", "物品", "装备", "技能", "任务"}, subMode, 120, 160, true);
        String goldLabel = "金钱";
        String goldText = Integer.toString(gold);
        // Right-aligns the amount by digit width: with gold 100 and 6-pixel digits it starts at
        // 240 - 18 = 222, with the label three CJK widths to its left. Both are then drawn 5
        // pixels further left.
        int goldX = 240 - (goldText.length() * font.charWidth('0'));
        int labelX = goldX - (3 * font.charWidth('中'));

              // Draws each string four times in grey, offset one pixel up, down, left and right,
              // before the coloured copy on top, giving an outline.
              g.setColor(192, 192, 192);
              g.drawString(goldText, goldX - 1 - 5, 2, Graphics.LEFT | Graphics.TOP);
              g.drawString(goldText, goldX + 1 - 5, 2, Graphics.LEFT | Graphics.TOP);
              g.drawString(goldText, goldX - 5, 1, Graphics.LEFT | Graphics.TOP);
              g.drawString(goldText, goldX - 5, 3, Graphics.LEFT | Graphics.TOP);
              g.drawString(goldLabel, labelX - 1 - 5, 2, Graphics.LEFT | Graphics.TOP);
              g.drawString(goldLabel, labelX + 1 - 5, 2, Graphics.LEFT | Graphics.TOP);
              g.drawString(goldLabel, labelX - 5, 1, Graphics.LEFT | Graphics.TOP);
              g.drawString(goldLabel, labelX - 5, 3, Graphics.LEFT | Graphics.TOP);
              g.setColor(0xFFFFFF);
              g.drawString(goldText, goldX - 5, 2, Graphics.LEFT | Graphics.TOP);
              g.setColor(0x00FF00);
              g.drawString(goldLabel, labelX - 5, 2, Graphics.LEFT | Graphics.TOP);
      }break;
      case 3:
        drawCharStats(g, subMode);
        break;
      case 4:
        drawShop(g, -1);
        break;
      case 5:
        drawItemInfo(g, true, selectedItem, Menu.tab);
        break;
      case 6:
        drawSkillList(g);
        break;
      case 7:
        drawSkillDetail(g);
        break;
      case 8:
        drawMessage(g, stageTitle);
        break;
      case 9:
        stages[currentStage].draw(g, facing, playerX, playerY);
        drawShop(g, subMode);
        break;
      case 10:
        drawItemInfo(g, false, infoItem,
                     (infoSource == 1) ? -1 : 3);
        break;
      case 11:
        drawEquipPanel(g, subMode);
        break;
      default:
        break;
    }
  }

  /**
   * Grants at most one level to each member per call. It returns 1 if member 0 rose, plus 2 if
   * member 1 did, so endBattle can tell 1, 2 and 3 apart. Skill unlocks are checked only on the
   * call that raises the level.
   */
  private byte checkLevelUp() {
    byte levels = 0;
    if (stats[30] >= levelExp[stats[0] + 1]) {
      levelUp( (byte) 0);
      levels++;
      if (stats[0] >= 2) {
        skillFlags[1] = 1;
      }
      if (stats[0] >= 4) {
        skillFlags[5] = 1;
      }
      if (stats[0] >= 11) {
        skillFlags[2] = 1;
      }
    }
    if (stats[31] >= levelExp[stats[10] + 1]) {
      levelUp( (byte) 1);
      levels = (byte) (levels + 2);
      if (stats[10] >= 8) {
        skillFlags[8] = 1;
      }
      if (stats[10] >= 15) {
        skillFlags[9] = 1;
      }
      if (stats[10] >= 16) {
        skillFlags[13] = 1;
      }
    }
    return levels;
  }

  /**
   * Plays the four-step fade (100 ms per step) and unpacks the enemy's stats into slots 20-29. It
   * then switches to the battle screen with member 0 to act and the command cursor on attack.
   */
  private void startBattle(byte enemy, byte image) {
    fadeStep = 1;
    while (fadeStep <= 4) {
      frameWait(100);
      fadeStep++;
    }
    fadeStep = 0;
    lastMember = (byte) (partySize - 1);
    enemyId = enemy;
    enemyImage = image;
    // With a hypothetical packed value 0x01503C0A this gives level 1, life 0x50 = 80, pool 0x3C =
    // 60 and attack 10.
    stats[20] = (short) ( (enemyStatsHigh[enemy] >> 24) & 255);
    stats[21] = (short) ( (enemyStatsHigh[enemy] >> 16) & 255);
    stats[22] = stats[21];
    stats[23] = (short) ( (enemyStatsHigh[enemy] >> 8) & 255);
    stats[24] = stats[23];
    stats[25] = (short) (enemyStatsHigh[enemy] & 255);
    stats[26] = (short) ( (enemyStatsLow[enemy] >> 24) & 255);
    stats[27] = (short) ( (enemyStatsLow[enemy] >> 16) & 255);
    stats[28] = (short) ( (enemyStatsLow[enemy] >> 8) & 255);
    stats[29] = (short) (enemyStatsLow[enemy] & 255);
    dirtyFlag = -1;
    // Screen 2 makes the worker thread call processKey on every pass, which battle input and
    // animation need.
    screen = 2;
    battlePhase = 0;
    cursorPos = 0;
    flashId = 0;
    battleSide = 0;
    subCursor = 0;
    System.gc();
  }

  /**
   * Copies a w by h window of image, whose top-left source pixel is (srcX, srcY), to (x, y) by
   * clipping, then restores the full-screen clip.
   */
  private void drawBox(int x, int y, int srcX, int srcY, int w, int h, Image image, Graphics g) {
    g.setClip(x, y, w, h);
    g.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Draws the battle and also runs its clock: paint calls advance the turn timers, so battle
   * pacing follows the worker's 100 ms repaint loop.
   */
  private void paintBattle(Graphics g) {
    int bx = 37;
    int by = 130;
    // For a party action, selectAction sets animTimer to -1 and each paint lowers it: -5 raises
    // the pose frame and -15 ends the turn. On the enemy turn, animTimer2 first counts up past 10
    // as a pause. enemyTurn then runs, and the timer counts down from -1, with pose steps at -5
    // and -10 and the turn ending at -15.
    switch (battleSide) {
      case 0:
      case 1:
        if (battlePhase < 0) {
          if (animTimer < 0) {
            animTimer--;
          }
          if (animTimer == -15) {
            battlePhase = 0;
            actionStates[battleSide] = 0;
            selectedSkill = 0;
            endTurn();
            animTimer = 0;
          }
          if (animTimer == -5) {
            actionStates[battleSide]++;
          }
        }
        break;
      case 2:
        if (battlePhase == 0) {
          animTimer2++;
          if (animTimer2 > 10) {
            animTimer2 = -1;
            enemyTurn();
            battlePhase = -1;
          }
          break;
        }
        if (battlePhase < 0) {
          if (animTimer2 < 0) {
            animTimer2--;
          }
          if (animTimer2 == -15) {
            battlePhase = 0;
            actionStates[2] = 0;
            endTurn();
            animTimer2 = 0;
          }
          if (animTimer2 == -5 || animTimer2 == -10) {
            actionStates[2]++;
          }
        }
        break;
      default:
        break;
    }
    lastMember = (byte) (partySize - 1);
    // After an attack on block 1, the enemy drawing position moves to (70, 67).
    if (shiftDir == 1) {
      bx += 33;
      by -= 63;
    }
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.drawImage(backImage, 0, 84, 0);
    // Result screen: a bottom strip names the outcome, and after a victory a panel sized to
    // rewardCount lines lists the rewards. Nothing else is drawn.
    if (battlePhase == 4) {
      g.setColor(0);
      g.fillRect(0, 320 - font.getHeight() - 6, 240, font.getHeight() + 6);
      g.setColor(8355711);
      g.drawLine(0, 320 - font.getHeight() - 6, 240 - 1,
                 320 - font.getHeight() - 6);
      g.drawLine(240 - 1, 320 - 1, 240 - 1, 320 - font.getHeight() - 6);
      g.drawLine(0, 320 - font.getHeight() - 6, 0, 320 - 1);
      g.drawLine(0, 320 - 1, 240 - 1, 320 - 1);
      g.setColor(13882065);
      g.drawString(endKind == 0 ? "搞定!" : endKind == 1 ? "意外!" : "稍事休整",
                   120, 320 - font.getHeight() - 3, Graphics.HCENTER |
                   Graphics.TOP);
      if (endKind == 0) {
        drawPanel(g,
                    45,
                    160 - ( (font.getHeight() + 2) * rewardCount / 2) - 10,
                    195,
                    160 + ( (font.getHeight() + 2) * rewardCount / 2) + 10, true);
        g.setColor(16720896);
        for (byte i = 0; i < rewardCount; ++i) {
          g.drawString(rewardLines[i], 120, 160 - ( (font.getHeight() + 2) * rewardCount / 2) - 10 +
                         i * (font.getHeight() + 2) + 13, Graphics.HCENTER | Graphics.TOP);
        }
      }
      return;
    }

    // The enemy's base frame shows while it is not posing, both while alive and, after its life
    // reaches 0, until animTimer passes -25.
    if ( (stats[22] > 0 &&
          actionStates[2] == 0) ||
        (stats[22] <= 0 &&
          actionStates[2] == 0 &&
          animTimer >= -25)) {
      g.drawImage(enemyImages[enemyImage], bx, by, 0);
    }
    // For spells, a full-screen flash alternates white and black for the first frames, effect
    // frames follow for flashId 16 and 15, and the party spell pose replaces the idle frames.
    if (flashId > 0) {
      if (animTimer > -7) {
        if (blink) {
          g.setColor(0xFFFFFF);
        }
        else {
          g.setColor(0);
        }
        g.fillRect(0, 0, 240, 320);
      }
      if (flashId == 16) {
        if (animTimer > -5) {
          g.drawImage(flashImages[0], bx, by, 0);
        }
        else if (animTimer > -9) {
          g.drawImage(flashImages[1], bx, by, 0);
        }
        else if (animTimer > -13) {
          g.drawImage(flashImages[0], bx, by, 0);
        }
        if (animTimer > -7) {
          g.drawImage(flashImages[1], bx + 30, by - 30, 0);
        }
        else if (animTimer > -11) {
          g.drawImage(flashImages[0], bx + 30, by - 30, 0);
        }
        else if (animTimer > -12) {
          g.drawImage(flashImages[1], bx + 30, by - 30, 0);
        }
      }
      else if (flashId == 15) {
        if (animTimer > -5) {
          g.drawImage(flashImages[2], bx, by - 46, 0);
        }
        else if (animTimer > -9) {
          g.drawImage(flashImages[3], bx, by - 6, 0);
        }
        else if (animTimer > -13) {
          g.drawImage(flashImages[2], bx, by - 46, 0);
        }
        if (animTimer > -7) {
          g.drawImage(flashImages[3], bx, by - 6, 0);
        }
        else if (animTimer > -11) {
          g.drawImage(flashImages[2], bx, by - 40, 0);
        }
        else if (animTimer > -12) {
          g.drawImage(flashImages[3], bx, by - 6, 0);
        }
      }
      g.drawImage(spriteImages[4], 88 - offsetX[3], 174 - offsetY[3], 0);
    }
    else if (battleSide != 2) {
      if (battlePhase < 0 &&
          selectedSkill >= 0) {
        g.drawImage(spriteImages[2 + actionStates[0]],
                    88 + offsetX[1 + actionStates[0]],
                    174 + offsetY[1 + actionStates[0]],
                    0);
      }
      else {
        // Idle animation: idleFrame counts paints, showing frame 0 for the first four, then frame
        // 1 one pixel higher until 10, then wrapping.
        if (++idleFrame < 5) {
          g.drawImage(spriteImages[0], 88, 175, 0);
        }
        else if (idleFrame < 10) {
          g.drawImage(spriteImages[1], 88, 174, 0);
        }
        else {
          g.drawImage(spriteImages[0], 88, 175, 0);
          idleFrame = 0;
        }
      }
    }
    else {
      if (++idleFrame < 5) {
        g.drawImage(spriteImages[0], 88, 175, 0);
      }
      else if (idleFrame < 10) {
        g.drawImage(spriteImages[1], 88, 174, 0);
      }
      else {
        g.drawImage(spriteImages[0], 88, 175, 0);
        idleFrame = 0;
      }
    }
    if (lastMember == 1) {
      sprite.drawFrame(g,
                (battlePhase >= 0 ? (byte) 0 : actionStates[1]) + 12, 121, 111);
    }
    if (stats[22] > 0 &&
        actionStates[2] > 0) {
      g.drawImage(enemyImages[enemyImage + actionStates[2]],
                  bx + hitOffsetX[actionStates[2]],
                  by + hitOffsetY[actionStates[2]], 0);
    }
    // After LEFT or RIGHT, cursorFlip shows the alternate cursor art for one paint. Otherwise the
    // highlight strip for cursorPos is cut from a 9-pixel row of cursorImage.
    if (!cursorFlip) {
      g.drawImage(cursorImages[0], 112, 87, 0);
      for (int i = 0; i < 4; ++i) {
        if (i == cursorPos) {
          drawBox(123, 100, 0, i * 9, cursorImage.getWidth(), 9,
                       cursorImage, g);
        }
      }
    }
    else {
      g.drawImage(cursorImages[1], 112, 87, 0);
      cursorFlip = false;
    }
    blink = !blink;
    int hpX = 141;
    int hpY = 169;
    g.setColor(8082259);
    g.drawString(battleMenu[cursorPos], 3, 3, 0);
    g.drawImage(iconImage, 84, 10, 0);
    g.drawImage(hpImages[0], hpX, hpY, 0);
    // Bar widths scale current to maximum: pool 30 of 60 clips to 12 of 25 pixels, and life 40 of
    // 80 to 12 of 24. activeSlot picks the member shown.
    g.setClip(hpX + 12,
              hpY,
              (stats[activeSlot * 10 + 4] * 25) /
              stats[activeSlot * 10 + 3],
              1);
    g.drawImage(hpImages[1], hpX, hpY, 0);
    g.setClip(hpX + 5,
              hpY + 4,
              (stats[activeSlot * 10 + 2] * 24) /
              stats[activeSlot * 10 + 1],
              1);
    g.drawImage(hpImages[1], hpX, hpY, 0);
    g.setClip(0, 0, 240, 320);
    // The skill list (phase 1) and item list (phase 2) are rebuilt on each paint: the current
    // member's learned skills with their costs, or owned medicine ids 20-29 with their counts.
    if (battlePhase == 1 ||
        battlePhase == 2) {
      byte count = 0;
      byte[] entries;
      byte listCount;
      String[] names;
      byte[] values;
      if (battlePhase == 1) {
        if (battleSide == 0) {
          for (byte i = 1; i <= 6; ++i) {
            if (skillFlags[i] == 1) {
              ++count;
            }
          }
          entries = new byte[count];
          listCount = 0;
          for (byte i = 1; i <= 6; ++i) {
            if (skillFlags[i] == 1) {
              entries[listCount] = i;
              ++listCount;
            }
          }
        }
        else {
          for (byte i = 7; i <= 13; ++i) {
            if (skillFlags[i] == 1) {
              ++count;
            }
          }
          entries = new byte[count];
          listCount = 0;
          for (byte i = 7; i <= 13; ++i) {
            if (skillFlags[i] == 1) {
              entries[listCount] = i;
              ++listCount;
            }
          }
        }
        names = new String[listCount];
        values = new byte[listCount];
        for (byte i = 0; i < listCount; ++i) {
          names[i] = skillNames[entries[i]];
          values[i] = skillCost[entries[i]];
        }
      }
      else {
        entries = filterItems(20, 29, false);
        listCount = (byte) entries.length;
        names = new String[listCount];
        values = new byte[listCount];
        for (byte i = 0; i < listCount; ++i) {
          names[i] = itemNames[entries[i]];
          values[i] = itemCounts[entries[i]];
        }
      }
      drawPanel(g, (240 - panelWidth) >> 1,
                   (320 - panelHeight) >> 1,
                   ( (240 - panelWidth) >> 1) +
                   panelWidth,
                   ( (320 - panelHeight) >> 1) +
                   panelHeight, true);
      // The cursor is clamped and selectedSkill is chosen here, so handleBattleKey acts on the
      // entry the last paint highlighted. Items are stored as negative ids so that performAction
      // can tell them apart from skills.
      if (listCount != 0) {
        if (listCursor < 0) {
          listCursor = 0;
        }
        if (listCursor >= listCount) {
          listCursor = (byte) (listCount - 1);
        }
        selectedSkill = entries[listCursor];
        if (battlePhase == 2) {
          selectedSkill = (byte) -selectedSkill;
        }
        // For example, a 16-pixel font fits (200 - 8) / 18 = 10 rows. The top row keeps the cursor
        // on the second visible row where possible.
        int visibleRows = (panelHeight - 8) / (font.getHeight() + 2);
        byte topRow = (byte) (listCursor - 1);
        if (topRow > listCount -
            visibleRows) {
          topRow = (byte) (listCount -
                            visibleRows);
        }
        if (topRow < 0) {
          topRow = 0;
        }
        fillBox(g,
                     ( (240 - panelWidth) >>
                      1) + 5,
                     (listCursor - topRow) *
                     (font.getHeight() + 2) +
                     ( (320 - panelHeight) >>
                      1) + 6,
                     ( (240 - panelWidth) >>
                      1) + panelWidth - 10,
                     (listCursor - topRow) *
                     (font.getHeight() + 2) +
                     ( (320 - panelHeight) >>
                      1) + 4 + font.getHeight());
        for (byte row = 0; row < visibleRows &&
             topRow + row < listCount;
             ++row) {
          g.setColor(topRow + row ==
                      listCursor ? 13882065 :
                      16720896);
          // Skills whose cost exceeds the member's pool are drawn in the warning colour.
          if (battlePhase == 1 &&
              skillCost[entries[topRow + row]] >
              stats[4 + battleSide * 10]) {
            g.setColor(16275456);
          }
          g.drawString(names[topRow + row],
                        ( (240 - panelWidth) >>
                         1) + 9,
                        row *
                        (font.getHeight() + 2) +
                        ( (320 - panelHeight) >>
                         1) + 7, Graphics.LEFT | Graphics.TOP);
          g.drawString(String.valueOf(values[topRow + row]),
                        ( (240 - panelWidth) >>
                         1) + panelWidth - 20,
                        row *
                        (font.getHeight() + 2) +
                        ( (320 - panelHeight) >>
                         1) + 7, Graphics.RIGHT | Graphics.TOP);
          // A small right-pointing mark beside the highlighted item signals that RIGHT opens its
          // details.
          if (battlePhase == 2 &&
              topRow + row == listCursor) {
            g.drawLine( ( (240 - panelWidth) >>
                         1) + panelWidth - 50,
                       row *
                       (font.getHeight() + 2) +
                       ( (320 - panelHeight) >>
                        1) + (font.getHeight() >>
                              1) - 1 + 4,
                       ( (240 - panelWidth) >>
                        1) + panelWidth - 50,
                       row *
                       (font.getHeight() + 2) +
                       ( (320 - panelHeight) >>
                        1) + (font.getHeight() >>
                              1) - 1 + 8);
            g.drawLine( ( (240 - panelWidth) >>
                         1) + panelWidth - 49,
                       row *
                       (font.getHeight() + 2) +
                       ( (320 - panelHeight) >>
                        1) + (font.getHeight() >>
                              1) - 1 + 5,
                       ( (240 - panelWidth) >>
                        1) + panelWidth - 49,
                       row *
                       (font.getHeight() + 2) +
                       ( (320 - panelHeight) >>
                        1) + (font.getHeight() >>
                              1) - 1 + 7);
            g.drawLine( ( (240 - panelWidth) >>
                         1) + panelWidth - 48,
                       row *
                       (font.getHeight() + 2) +
                       ( (320 - panelHeight) >>
                        1) + (font.getHeight() >>
                              1) - 1 + 6,
                       ( (240 - panelWidth) >>
                        1) + panelWidth - 48,
                       row *
                       (font.getHeight() + 2) +
                       ( (320 - panelHeight) >>
                        1) + (font.getHeight() >>
                              1) - 1 + 6);
          }
        }
        if (listCount > visibleRows) {
          drawScrollBar(g,
                        ( (240 - panelWidth) >>
                         1) + panelWidth - 10,
                        34, 3,
                        (font.getHeight() + 2) * visibleRows,
                        topRow,
                        listCount - topRow - visibleRows,
                        visibleRows);
        }
      }
      else {
        g.setColor(16720896);
        g.drawString("空", ( (240 - panelWidth) >>
                       1) + (panelWidth >> 1), ( (320 - panelHeight) >>
                      1) + (panelHeight >> 1),
                      Graphics.HCENTER | Graphics.TOP);
      }
    }
    // Damage text appears once a timer passes -10. An enemy's physical hit is subtracted from the
    // target's life here, at exactly animTimer2 == -11, because performAction leaves enemy
    // physical damage unapplied.
    if (battlePhase < 0 &&
        pendingTarget >= 0 &&
        (animTimer2 < -10 ||
         animTimer < -10)) {
      if (battleSide == 2 &&
          animTimer2 == -11 && lastActionId <= 3) {
        stats[2 + targetSide * 10] = (short) (stats[2 + targetSide * 10] - lastDamage);
        if (stats[2 + targetSide * 10] < 0) {
          stats[2 + targetSide * 10] = 0;
        }
      }
      int dmgX;
      int dmgY;
      // Position by pendingTarget: 0-2 member 0, 3-5 member 1, 6 and up the enemy. Within a group,
      // +1 marks a life gain and +2 a pool gain.
      if (pendingTarget < 3) {
        dmgX = 102;
        dmgY = 165;
      }
      else if (pendingTarget < 6) {
        dmgX = 135;
        dmgY = 106;
      }
      else {
        dmgX = 51;
        dmgY = 125;
      }
      g.setColor(255, 255, 255);
      String dmgText = lastDamage == 0 ? "miss" :
          String.valueOf(lastDamage);
      // Uses the same outline technique as the gold display: white copies one pixel off each side,
      // then the coloured text.
      g.drawString(dmgText, dmgX - 1, dmgY, Graphics.HCENTER | Graphics.TOP);
      g.drawString(dmgText, dmgX, dmgY - 1,
                   Graphics.HCENTER | Graphics.TOP);
      g.drawString(dmgText, dmgX + 1, dmgY,
                   Graphics.HCENTER | Graphics.TOP);
      g.drawString(dmgText, dmgX, dmgY + 1,
                   Graphics.HCENTER | Graphics.TOP);
      g.setColor(colorTable[1]);
      g.drawString(dmgText, dmgX, dmgY,
                   Graphics.HCENTER | Graphics.TOP);
    }
    if (showNoPower) {
      drawMessage(g, "霸气不足");
    }
  }

  /**
   * Returns null after logging when the image cannot be created.
   */
  public static Image loadImage(String path) {
    try {
      return Image.createImage(path);
    }
    catch (Exception e) {
      System.out.println("Not find Image "+path);
      return null;
    }
  }

  /**
   * Handles battle keys by phase; pending messages consume the key first.
   */
  private void handleBattleKey(int key) {
    // Any key sets the defeat counter to 30, so the next battle paint ends the message and returns
    // to the title.
    if (showDefeat) {
      defeatTimer = 30;
      repaint();
      return;
    }
    // Any key only dismisses the not-enough-pool message.
    if (showNoPower) {
      showNoPower =
          false;
      return;
      }
    // Keys are ignored while the enemy's pre-turn pause is counting up.
    if (animTimer2 > 0) {
      return;
    }
    switch (battlePhase) {
      case 0:
        switch (key) {
          case FIRE:
          case -6:
            switch (cursorPos) {
              case 0: //攻击
                // Plain attack: target 2 is the enemy block, action 0.
                selectAction(battleSide, (byte) 2, (byte) 0);
                break;
              case 1: //物品
                battlePhase = 2;
                listCursor = 0;
                break;
              case 2: //技能
                battlePhase = 1;
                listCursor = 0;
                break;
              case 3: //逃跑
                // Fleeing goes straight to endBattle(2) with no roll.
                endBattle(2);
                break;
              default:
                break;
            }
            break;
          case LEFT:
            // cursorFlip triggers the one-paint alternate cursor drawing.
            cursorFlip = true;
            if (cursorPos == 0) {
              cursorPos = 3;
            }
            else if (cursorPos == 3) {
              cursorPos = 2;
            }
            else if (cursorPos == 2) {
              cursorPos = 1;
            }
            else if (cursorPos == 1) {
              cursorPos = 0;
            }
            break;
          case RIGHT:
            cursorFlip = true;
            if (cursorPos == 0) {
              cursorPos = 1;
            }
            else if (cursorPos == 1) {
              cursorPos = 2;
            }
            else if (cursorPos == 2) {
              cursorPos = 3;
            }
            else if (cursorPos == 3) {
              cursorPos = 0;
            }
            break;
          default:
            break;
        }
        break;
      case 1:
        switch (key) {
          case -7: //返回
            battlePhase = 0;
            break;
          case -6:
          case FIRE:
            // Too little pool shows the warning; healing skills 10-13 go to target choice, and
            // other skills hit the enemy.
            if (skillCost[selectedSkill] >
                stats[4 + battleSide * 10]) {
              showNoPower = true;
            }
            else if (selectedSkill >= 10 &&
                selectedSkill <= 13) {
              battlePhase = 3;
              subCursor = 0;
            }
            else {
              selectAction(battleSide, (byte) 2, selectedSkill);
            }
            break;
          case UP: // 上
            listCursor--;
            break;
          case DOWN: // 下
            listCursor++;
            break;
          default:
            break;
        }
        break;
      case 2:
        switch (key) {
          case -7:
            selectedSkill = 0;
            battlePhase = 0;
            break;
          case -6: //确认
          case FIRE: //确认
            // Nothing happens with no medicine. With two members the target is chosen next;
            // otherwise member 0 receives the item.
            if (filterItems(20, 29, false).length == 0) {
              break;
            }
            if (lastMember == 1) {
              battlePhase = 3;
              subCursor = 0;
            }
            else {
              selectAction(battleSide, (byte) 0, selectedSkill);
            }
            break;
          case UP: // 上
            listCursor--;
            break;
          case RIGHT: // 右
            if (filterItems(20, 29, false).length >
                0) {
              // Opens the map screen's item info (mode 10) for the highlighted medicine;
              // infoSource 0 brings the player back to this battle when it closes.
              screen = 1;
              mode = 10;
              infoSource = 0;
              infoItem = (byte) -selectedSkill;
            }
            break;
          case DOWN: // 下
            listCursor++;
            break;
          default:
            break;
        }
        break;
      case 3:
        switch (key) {
          // Returns to the list the selection came from: positive ids are skills, negative ids
          // items.
          case -7:
            if (selectedSkill > 0) {
              battlePhase = 1;
            }
            else {
              battlePhase = 2;
            }
            break;
          case FIRE:
          case -6:
            selectAction(battleSide, subCursor, selectedSkill);
            break;
          case UP:
          case RIGHT:
            // UP or RIGHT targets member 1 only in a two-member party; activeSlot makes the bars
            // show the target.
            if (lastMember == 1) {
              subCursor = 1;
              activeSlot = 1;
            }
            break;
          case LEFT:
          case DOWN:
            subCursor = 0;
            activeSlot = 0;
            break;
          default:
            break;
        }
        break;
      case 4:
        if (key != FIRE && key != -6) {
          break;
        }
        // Closing the result: a member who fell rejoins with at least 1 life, the map screen
        // returns, and triggerValue lets condition type 5 scripts react to this enemy.
        if (healPending) {
          healPending = false;
          partySize = 2;
          if (stats[12] == 0) {
            stats[12] = 1;
          }
        }
        screen = 1;
        triggerValue = enemyId;
        triggerEvents();
        break;
      default:
        break;
    }
  }

  /**
   * Finishes a turn. After a member acts, an enemy at 0 life means victory; otherwise the next
   * member or the enemy goes next. After the enemy acts, member 0 at 0 life means defeat, and
   * member 1 at 0 life leaves the party until the result screen closes.
   */
  private void endTurn() {
    switch (battleSide) {
      case 0:
      case 1:
        if (stats[22] <= 0) {
          endBattle(0);
        }
        else {
          battleSide++;
          if (battleSide > lastMember) {
            battleSide = 2;
          } else {
            subCursor = battleSide;
          }
        }
        cursorPos = 0;
        shiftDir = 0;
        pendingTarget = -1;
        lastActionId = 0;
        flashId = 0;
        break;
      case 2:
        if (stats[2] <= 0) {
          endBattle(1);
          return;
        }
        if (stats[12] <= 0) {
          partySize = 1;
          healPending = true;
        }
        battleSide = 0;
        subCursor = 0;
        activeSlot = 0;
        shiftDir = 0;
        pendingTarget = -1;
        lastActionId = 0;
        break;
      default:
        break;
    }
  }

  /**
   * Starts the animation and resolves the action at once, but only on a party member's turn.
   */
  private void selectAction(byte side, byte target, byte action) {
    if (battleSide < 2) {
      animTimer = -1;
      battlePhase =  -1;
      performAction(side, target, action);
    }
  }

  /**
   * Picks a random party member as target and uses the enemy's skill on about half of its turns.
   */
  private void enemyTurn() {
    if (battleSide == 2) {
      performAction(2, randomInt(lastMember + 1),
                    randomInt(2) == 0 ? enemySkill[enemyId] : 0);
    }
  }

  /**
   * Resolves one action by actor (0, 1, or 2 for the enemy) on target, which uses the same
   * numbering. Negative actions use item -action, 0-3 are physical, 10-13 heal, and the rest are
   * spells. It writes lastDamage and pendingTarget for paintBattle.
   */
  private void performAction(int actor, int target, int action) {
    targetSide = (byte)target;
    lastActionId = (byte) action;
    shiftDir = 0;
    pendingTarget = -1;
    // Items skip the cost; non-negative actions pay skillCost, which is 0 for a plain attack.
    if (action >= 0) {
      stats[4 + actor * 10] =
          (short) (stats[4 + actor * 10] - skillCost[action]);
    }
    // Items consume one unit and add their life and pool restore, clipped to the maximums. The
    // shown number is the pool gain if there was one, otherwise the life gain.
    if (action < 0) {
      actionStates[actor] = 0;
      itemCounts[ -action]--;
      short oldHp = stats[2 + target * 10];
      short oldMp = stats[4 + target * 10];
      stats[2 + 10 * target] = (short) (stats[2 + 10 * target] +
                                         itemStat( (byte) -action, 1));
      stats[4 + 10 * target] = (short) (stats[4 + 10 * target] +
                                         itemStat( (byte) -action, 3));
      if (stats[2 + 10 * target] > stats[1 + 10 * target]) {
        stats[2 + 10 * target] = stats[1 + 10 * target];
      }
      if (stats[4 + 10 * target] > stats[3 + 10 * target]) {
        stats[4 + 10 * target] = stats[3 + 10 * target];
      }
      short hpGain = (short) (stats[2 + 10 * target] - oldHp);
      short mpGain = (short) (stats[4 + 10 * target] - oldMp);
      if (hpGain > 0) {
        lastDamage = hpGain;
        pendingTarget = (byte) (1 + target * 3);
      }
      if (mpGain > 0) {
        lastDamage = mpGain;
        pendingTarget = (byte) (2 + target * 3);
      }
    }
    else if (action <= 3) {
      if (target == 0) {
        shiftDir =  -1;
      }
      if (target == 1) {
        shiftDir = 1;
      }
      actionStates[actor] = 1;
      pendingTarget = (byte) (target * 3);
      int dmgCalc;
      // Miss test. Actor agility 30 at level 1 against a level-1 target with agility 20 rolls 0 to
      // 59 and misses below 20 / 2 = 10, about a 17% chance.
      if (randomInt(getStat(9 + actor * 10) *
                           (stats[actor * 10] + 1) /
                           stats[target * 10]) <
          getStat(9 + target * 10) /
          (stats[actor * 10] + 1)) {
        dmgCalc = 0;
      }
      else {
        // If attack leads defence by less than 10, damage is attack² / (defence * 3); otherwise
        // (level + 2) * (attack - defence) / (target level + 2). Both add up to twice the level at
        // random. For example, attack 30 against defence 30 gives 900 / 90 = 10, plus 0 or 1 at
        // level 1.
        if (getStat(5 + actor * 10) -
            getStat(6 + target * 10) < 10) {
          dmgCalc = getStat(5 + actor * 10) *
                    getStat(5 + actor * 10) /
                    (getStat(6 + target * 10) * 3) +
                    randomInt(stats[actor * 10] * 2);
        }
        else {
          dmgCalc = (stats[actor * 10] + 2) *
                    (getStat(5 + actor * 10) -
                     getStat(6 + target * 10)) /
                    (stats[target * 10] + 2) +
                    randomInt(stats[actor * 10] * 2);
        }
        // Weapon skills scale the damage: id 1 by 4/3, id 2 by 8/5, id 3 by 23/10.
        if (action == 1) {
          dmgCalc = (dmgCalc * 4) / 3;
        }
        if (action == 2) {
          dmgCalc = (dmgCalc * 8) / 5;
        }
        if (action == 3) {
          dmgCalc = (dmgCalc * 23) / 10;
        }
        // Plain attacks double with chance agility / 999.
        if (action == 0 &&
            randomInt(999) < getStat(9 + actor * 10)) {
          dmgCalc *= 2;
        }
        // Damage is at least 1, and a defence above 250 limits it to 1. Whenever the current enemy
        // id is above 26, physical damage is divided by 3 in both directions.
        if (dmgCalc < 1) {
          dmgCalc = 1;
        }
        if (getStat(6 + target * 10) > 250) {
          dmgCalc = 1;
        }
        if (enemyId > 26) {
          dmgCalc /= 3;
        }
      }
      lastDamage = (short) dmgCalc;
      // Enemy physical damage waits for paintBattle to apply it when the number appears.
      if (actor != 2) {
        stats[2 + 10 * target] = (short) (stats[2 + 10 * target] -
                                           lastDamage);
        if (stats[2 + 10 * target] < 0) {
          stats[2 + 10 * target] = 0;
        }
      }
    }
    else if (action > 9 && action <= 13) {
      actionStates[actor] = 2;

      short oldHp = stats[2];
      short oldHp2 = stats[12];
      if (action <= 11) {
        stats[2 + 10 * target] += (stats[1 + 10 * target] *
                                    (1 + (action - 10) * 4)) / 5;
      }
      else {
        stats[2] += (stats[1] *
                         (7 + (action - 12) * 5)) / 20;
        stats[12] += (stats[11] *
                          (7 + (action - 12) * 5)) / 20;
      }
      if (stats[2] > stats[1]) {
        stats[2] = stats[1];
      }
      if (stats[12] > stats[11]) {
        stats[12] = stats[11];
      }
      short gainA = (short) (stats[2] - oldHp);
      short gainB = (short) (stats[12] - oldHp2);
      if (gainA > 0) {
        lastDamage = gainA;
        pendingTarget = 1;
      }
      if (gainB > 0) {
        lastDamage = gainB;
        pendingTarget = 4;
      }
    }
    else {
      // Spells 4-9 set flashId, which makes paintBattle flash the screen; higher ids, used by
      // enemies, leave it at 0.
      if (action > 13) {
        shiftDir = 0;
      }
      if (action <= 13) {
        switch (action) {
          case 4:
            flashId = 15;
            break;
          case 5:
            flashId = 16;
            break;
          case 6:
          case 7:
            flashId = 17;
            break;
          case 8:
            flashId = 18;
            break;
          case 9:
            flashId = 19;
            break;
          default:
            break;
        }
      }

      actionStates[actor]++;
      int skillDmg;
      // Spell damage compares magic attack times the skill multiplier with magic defence. With
      // magic attack 30, multiplier 1 and magic defence 20 the gap is 10, so the damage is 30 * 10
      // * 2 / (20 * 5) = 6, plus up to twice the level.
      if (getStat(7 + actor * 10) *
                       damageMultiplier[action] -
                       getStat(8 + target * 10) < 10) {
        skillDmg = getStat(7 + actor * 10) *
                     damageMultiplier[action] *
                     getStat(7 + actor * 10) /
                     (getStat(8 + target * 10) * 3) +
                     randomInt(stats[actor * 10] * 2);
      }
      else {
        skillDmg = getStat(7 + actor * 10) *
                     (getStat(7 + actor * 10) *
                      damageMultiplier[action] -
                      getStat(8 + target * 10)) * 2 /
                     (getStat(8 + target * 10) * 5) +
                     randomInt(stats[actor * 10] * 2);
      }
      // While the current enemy is id 30, spell damage is divided by 3 in both directions.
      if (enemyId == 30) {
        skillDmg /= 3;
      }
      lastDamage = (short) skillDmg;
      pendingTarget = (byte) (target * 3);
      stats[2 + 10 * target] = (short) (stats[2 + 10 * target] -
                                         lastDamage);
      if (stats[2 + 10 * target] < 0) {
        stats[2 + 10 * target] = 0;
      }
      // Skills above 22 also hit the other party member.
      if (action > 22) {
        pendingTarget = (byte) ( (1 - target) * 3);
        int dmgAlt;
        if (getStat(7 + actor * 10) *
            damageMultiplier[action] -
            getStat(8 + (1 - target) * 10) < 10) {
          dmgAlt = getStat(7 + actor * 10) *
                    damageMultiplier[action] *
                    getStat(7 + actor * 10) /
                    (getStat(8 + (1 - target) *
                                  10) * 3) +
                    randomInt(stats[actor * 10] * 2);
        }
        else {
          dmgAlt = getStat(7 + actor * 10) *
                   (getStat(7 + actor * 10) *
                    damageMultiplier[action] -
                    getStat(8 + (1 - target) *
                                 10)) * 2 /
                   (getStat(8 + (1 - target) *
                                 10) * 5) +
                   randomInt(stats[actor * 10] * 2);
        }
        if (enemyId == 30) {
          dmgAlt /= 3;
        }
        // The displayed number becomes the second hit.
        lastDamage = (short) dmgAlt;
        stats[2 + 10 * (1 - target)] =
                (short) (stats[2 + 10 * (1 - target)] - lastDamage);
        if (stats[2 + 10 * (1 - target)] < 0) {
          stats[2 + 10 * (1 - target)] = 0;
        }
      }
    }
    // Clears the actor's pose; paintBattle's timer raises it again.
    actionStates[actor] = 0;
  }

  /**
   * Ends a battle with result 0 victory, 1 defeat or 2 flight, switching to the result phase.
   */
  private void endBattle(int result) {
    if (result == -1) {
      partySize = 2;
    }
    endKind = (byte)result;
    battlePhase = 4;
    // Flight returns to the map at once and revives fallen members to 1 life.
    if (result == 2) {
      screen = 1;
      if (stats[2] == 0) {
        stats[2] = 1;
      }
      if (stats[12] == 0) {
        stats[12] = 1;
      }
    }
    else if (result == 1) {
      // Defeat shows its message for up to 30 battle paints, after which paint returns to the
      // title.
      showDefeat = true;
      this.repaint();
    }
    else {
      battleSide = 0;
      subCursor = 0;
      activeSlot = 0;
      // rewardLines[0] is the experience line. Each later line pre-increments rewardCount, and the
      // final increment turns the last index into a count; for example, no level-up and a drop
      // fills indexes 0, 1 and 2 and leaves rewardCount 3.
      rewardLines = new String[10];
      rewardCount = 0;
      rewardLines[0] = "获得" + expGain[enemyId] + "点经验值";
      stats[30] = (short) (stats[30] + expGain[enemyId]);
      if (stats[30] > 28000) {
        stats[30] = 28000;
      }
      if (lastMember == 1) {
        stats[31] = (short) (stats[31] +
                             expGain[enemyId]);
      }
      if (stats[31] > 28000) {
        stats[31] = 28000;
      }
      // An odd result means member 0 rose; 2 or more means member 1 did.
      byte levelUps = checkLevelUp();
      if (levelUps % 2 == 1) {
        rewardCount++;
        rewardLines[rewardCount] = "布雷兹提升";
      }
      if (levelUps >= 2) {
        rewardCount++;
        rewardLines[rewardCount] = "吉鲁升级";
      }

      // For example, goldGain 660 gives 660 / 320 = 2 gold.
      gold = (short) (gold +
                      (goldGain[enemyId] / 320));
      if (gold > 9999) {
        gold = 9999;
      }

      rewardCount++;
      rewardLines[rewardCount] = "获得" + (goldGain[enemyId] / 320) + "金币";
      // Continuing the example, 660 % 32 = 20, so item 20 may drop. Enemies above id 18 drop it on
      // each victory, others on rolls 0-3 of 10, and a remainder of 0 drops nothing.
      int dropId = goldGain[enemyId] % itemCounts.length;
      if (dropId > 0 &&
          (enemyId > 18 || randomInt(10) < 4)) {
        itemCounts[dropId]++;
        if (itemCounts[dropId] > 99) {
          itemCounts[dropId] = 99;
        }
        rewardCount++;
        rewardLines[rewardCount] = "获得" + itemNames[dropId];
      }
      rewardCount++;
    }
  }

  /**
   * Thumb length is the visible share of the track, and its position is the scrolled share of the
   * rest. For example, h 100 with 5 visible, 2 above and 3 below gives a thumb of 100 * 5 / 10 =
   * 50 at offset 50 * 2 / 5 = 20; top + below must not be 0.
   */
  private static void drawScrollBar(Graphics g, int x, int y, int w, int h,
                                    int top, int below, int visible) {
    int thumbH = (h * visible) / (top + below + visible);
    g.setColor(10608633);
    g.drawLine(x + (w >> 1), y, x + (w >> 1), y + h);
    int thumbY = ( (h - thumbH) * top) / (top + below);
    g.setColor(8355711);
    g.fillRect(x, y + thumbY, w, thumbH);
  }

  /**
   * Draws a framed box from (x1, y1) to (x2, y2). With border set it first fills black one pixel
   * wider, then draws a grey frame, a black interior inset by 3, and two outlines.
   */
  public static void drawPanel(Graphics g, int x1, int y1, int x2, int y2,
                                  boolean border) {
    if (border) {
      g.setColor(0);
      g.fillRect(x1, y1, x2 - x1 + 1, y2 - y1);
    }
    g.setColor(8355711);
    g.fillRect(x1, y1, x2 - x1, y2 - y1);
    g.setColor(0);
    g.fillRect(x1 + 3, y1 + 3, x2 - x1 - 6, y2 - y1 - 6);
    g.setColor(7406351);
    g.drawRect(x1, y1, x2 - x1, y2 - y1);
    g.drawRect(x1 + 3, y1 + 3, x2 - x1 - 6, y2 - y1 - 6);
  }

  /**
   * Fills the highlight strip from (x1, y1) up to but not including (x2, y2).
   */
  private static void fillBox(Graphics g, int x1, int y1, int x2, int y2) {
    g.setColor(5526612);
    g.fillRect(x1, y1, x2 - x1, y2 - y1);
  }

  /**
   * Draws a vertical menu centred on (cx, cy), sized to the longest entry in CJK glyph widths,
   * with the selected row highlighted and its text offset by one pixel. For example, four entries
   * with a 16-pixel font give 20-pixel rows and a panel from cy - 50 to cy + 50.
   */
  public static void drawMenu(Graphics g,
      String[] items, int selected, int cx, int cy, boolean border) {
    int lineH = fontHeight + 4;
    int maxLen = 0;
    for (byte i = 0; i < items.length; ++i) {
      if (items[i].length() > maxLen) {
        maxLen = items[i].length();
      }
    }
    int textW = maxLen * font.charWidth('勇');
    if (border) {
      drawPanel(g,
              cx - (textW >> 1) - 11,
              cy - ((lineH * items.length) >> 1) - 10,
              cx + (textW >> 1) + 10,
              cy + ((lineH * items.length) >> 1) + 10, true);
    }
    int selY = cy - ((lineH * items.length) >> 1) - 10 +
        selected * lineH + 10;
    fillBox(g,
            cx - (textW >> 1) - 6, selY,
            cx + (textW >> 1) + 5, selY + lineH + 1);
    for (byte i = 0; i < items.length; ++i) {
      int rowY = cy - ((lineH * items.length) >> 1) - 10 +
          i * lineH + 13;
      if (i == selected) {
        g.setColor(13882065);
        g.drawString(items[i], cx - 1, rowY - 1,
                      Graphics.HCENTER | Graphics.TOP);
      }
      else {
        g.setColor(16720896);
        g.drawString(items[i], cx, rowY,
                      Graphics.HCENTER | Graphics.TOP);
      }
    }
  }

  /**
   * Skill list of the member in subMode, with pool and costs. Unaffordable skills use the warning
   * colour, and the list scrolls to keep the cursor near the top.
   */
  private void drawSkillList(Graphics g) {
    g.translate((240 - panelWidth) >> 1, (320 - panelHeight) >> 1);
    drawPanel(g, -10, 0, panelWidth - 1 + 10, panelHeight - 1, true);
    g.drawImage(iconImage, 5, 8, 0);
    g.setColor(16720896);
    g.drawString("霸气:" + stats[subMode * 10 + 4] + '/' + stats[subMode * 10 + 3],
                 82, 26, Graphics.LEFT | Graphics.TOP);
    g.setColor(13882065);
    g.drawString(subMode == 0 ? "布雷兹" : "墨菲斯特", 82, 6, Graphics.LEFT | Graphics.TOP);
    int length = filteredItems.length;
    int top = cursor - 1;
    int areaH = panelHeight - 60;
    // For example, areaH 140 with a 14-pixel font fits 10 rows exactly, so one row is dropped and
    // rows become 140 / 9 = 15 pixels.
    int rows = areaH / fontHeight;
    if (areaH % fontHeight == 0) {
      rows--;
    }
    int rowH = areaH / rows;
    if (top > length - rows) {
      top = length - rows;
    }
    if (top < 0) {
      top = 0;
    }
    int selY = (cursor - top) * rowH + 53;
    fillBox(g, 10, selY, panelWidth - 14, selY + rowH + 1);
    for (byte row = 0; row < rows && top + row < length; row++) {
      if (skillCost[filteredItems[top + row]] > stats[4 + subMode * 10]) {
        g.setColor(16275456);
      }
      else if (top + row == cursor) {
        g.setColor(13882065);
      }
      else {
        g.setColor(16720896);
      }
      g.drawString(skillNames[filteredItems[top + row]], 14, row * rowH + 56,
                   Graphics.LEFT | Graphics.TOP);
      g.drawString(Integer.toString(skillCost[filteredItems[top + row]]), panelWidth - 20,
                   row * rowH + 56, Graphics.RIGHT | Graphics.TOP);
    }
    if (length > rows) {
      drawScrollBar(g, panelWidth - 10, 54, 3, areaH, cursor, length - top - rows, rows);
    }
  }

  /**
   * Preview for the healing skill in selectedItem, using the same twentieths as the mode 7
   * handler, showing each member's life before and after. Ids 10 and 11 highlight the chosen
   * target, 12 and 13 both.
   */
  private void drawSkillDetail(Graphics g) {
    g.translate((240 - panelWidth) >> 1, (320 - panelHeight) >> 1);
    drawPanel(g, -7, 30, panelWidth + 7, panelHeight - 30, true);
    g.setColor(16720896);
    g.drawString("技能", 15, 40, Graphics.LEFT | Graphics.TOP);
    g.setColor(13882065);
    g.drawString(skillNames[selectedItem], 60, 40, Graphics.LEFT | Graphics.TOP);
    int healRate = 0;
    if (selectedItem == 10) {
      healRate = 4;
    }
    if (selectedItem == 11) {
      healRate = 16;
    }
    if (selectedItem == 12) {
      healRate = 7;
    }
    if (selectedItem == 13) {
      healRate = 12;
    }
    short newHp1 = (short) (stats[2] + stats[1] * healRate / 20);
    short newHp2 = (short) (stats[12] + stats[11] * healRate / 20);
    if (newHp1 > stats[1]) {
      newHp1 = stats[1];
    }
    if (newHp2 > stats[11]) {
      newHp2 = stats[11];
    }
    int lineH = fontHeight + 4;
    if (selectedItem <= 11) {
      int selY = 57 + healTarget * lineH;
      fillBox(g, -2, selY, panelWidth + 2, selY + fontHeight + 5);
      g.setColor(healTarget == 0 ? 13882065 : 16720896);
      g.drawString("布雷兹 命: " + stats[2] + "->" + newHp1, 2, 60,
                   Graphics.LEFT | Graphics.TOP);
      g.setColor(healTarget == 1 ? 13882065 : 16720896);
      g.drawString("吉鲁 命: " + stats[12] + "->" + newHp2, 2, 60 + lineH,
                   Graphics.LEFT | Graphics.TOP);
    }
    else {
      fillBox(g, -2, 57, panelWidth + 2, 72 + lineH);
      g.setColor(13882065);
      g.drawString("布雷兹 命:" + stats[2] + "->" + newHp1, 2, 60,
                   Graphics.LEFT | Graphics.TOP);
      g.drawString("哮天犬 命:" + stats[12] + "->" + newHp2, 2, 60 + lineH,
                   Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Error screen with the wrapped network message; -7 leads back to the title.
   */
  private void drawError(Graphics g) {
    drawPanel(g, 0, 0, 238, 318, true);
    g.setColor(16720896);
    g.drawString("出错了", 120, 9, Graphics.HCENTER | Graphics.TOP);
    for (int i = 0; i < errorLines.length; i++) {
      g.drawString(errorLines[i], 9, 26 + i * fontHeight, Graphics.LEFT | Graphics.TOP);
    }
    g.setColor(13882065);
    g.drawString("返回", 237, 317, Graphics.RIGHT | Graphics.BOTTOM);
  }

  // Horizontal blinds effect; more lines per 8-pixel band as fadeStep grows.
  private void drawFade(Graphics g) {
    g.setColor(0);
    // 41 bands of 8 pixels cover 328 rows. fadeStep n blackens the first 2n lines of each band, so
    // step 4 covers all 8.
    for (byte band = 0; band < 41; band++) {
      for (byte line = 0; line <= (fadeStep << 1) - 1; line++) {
        int y = (band << 3) + line;
        g.drawLine(0, y, 240, y);
      }
    }
  }

  /**
   * Loading screen with its image and progress bar.
   */
  private void drawLoading(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.setColor(16777215);
    g.drawImage(loadingImages[0], 120, 160, Graphics.HCENTER | Graphics.TOP);
    g.setColor(0);
    g.fillRect(60, 230, 120, 3);
    g.setColor(8355711);
    g.fillRect(60, 231, loadProgress / 3, 3);
  }

  /**
   * Centres a one-line message in a panel 12 pixels wider than the text: a 100-pixel text spans x
   * 64 to 176.
   */
  public static void drawMessage(Graphics g, String text) {
    drawPanel(g, (240 - font.stringWidth(text) - 12) >> 1, (320 - fontHeight - 10) >> 1,
              (240 + font.stringWidth(text) + 12) >> 1, (320 + fontHeight + 10) >> 1, false);
    g.setColor(16720896);
    g.drawString(text, 120, (320 - fontHeight) >> 1, Graphics.HCENTER | Graphics.TOP);
  }

  /**
   * Lists the member's three equipped item names, one per slot.
   */
  private void drawEquipPanel(Graphics g, int member) {
    drawCharHeader(g, member);
    g.translate((240 - panelWidth) >> 1, (320 - panelHeight) >> 1);
    int left = 15;
    int top = 20;
    g.setColor(16720896);
    g.drawString("武器：", left + 20, top + 9, Graphics.LEFT | Graphics.TOP);
    g.drawString("身体：", left + 20, top + 35, Graphics.LEFT | Graphics.TOP);
    g.drawString("饰品：", left + 20, top + 60, Graphics.LEFT | Graphics.TOP);
    g.setColor(13882065);
    int labelW = font.stringWidth("武器：") + 3;
    g.drawString(itemNames[equipped[0 + member * 3]], left + 9 + labelW, top + 9,
                 Graphics.LEFT | Graphics.TOP);
    g.drawString(itemNames[equipped[1 + member * 3]], left + 9 + labelW, top + 35,
                 Graphics.LEFT | Graphics.TOP);
    g.drawString(itemNames[equipped[2 + member * 3]], left + 9 + labelW, top + 60,
                 Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Moves the origin to the shared panel and draws its frame, the portrait, and each member's name
   * and level, highlighting member.
   */
  private void drawCharHeader(Graphics g, int member) {
    g.translate((240 - panelWidth) >> 1, (320 - panelHeight) >> 1);
    drawPanel(g, 0, 0, panelWidth, panelHeight, true);
    g.drawImage(iconImage, 5, 8, 0);
    g.setColor(member == 0 ? 13882065 : 16720896);
    g.drawString("布雷兹", 50, 5, Graphics.LEFT | Graphics.TOP);
    g.drawString(stats[0] + "级", panelWidth - 12, 5, Graphics.RIGHT | Graphics.TOP);
    if (partySize == 2) {
      g.setColor(member == 1 ? 13882065 : 16720896);
      g.drawString("吉鲁", 50, 5 + fontHeight + 1, Graphics.LEFT | Graphics.TOP);
      g.drawString(stats[10] + "级", panelWidth - 12, 5 + fontHeight + 1,
                   Graphics.RIGHT | Graphics.TOP);
    }
  }

  /**
   * Shows life and pool as current/max, and the five combat stats with the equipment bonuses from
   * getStat.
   */
  private void drawCharStats(Graphics g, int member) {
    drawCharHeader(g, member);
    int col1 = 7;
    int col2 = 82;
    int top = 42;
    int step = 19;
    g.setColor(16720896);
    g.drawString("生命: " + stats[member * 10 + 2] + '/' + stats[member * 10 + 1],
                 col1, top + step, Graphics.LEFT | Graphics.TOP);
    g.drawString("霸气: " + stats[member * 10 + 4] + '/' + stats[member * 10 + 3],
                 col1, top + step * 2, Graphics.LEFT | Graphics.TOP);
    g.drawString("攻击: " + getStat(member * 10 + 5), col1, top + step * 3,
                 Graphics.LEFT | Graphics.TOP);
    g.drawString("防御: " + getStat(member * 10 + 6), col1, top + step * 4,
                 Graphics.LEFT | Graphics.TOP);
    g.drawString("魔攻: " + getStat(member * 10 + 7), col2, top + step,
                 Graphics.LEFT | Graphics.TOP);
    g.drawString("魔防: " + getStat(member * 10 + 8), col2, top + step * 2,
                 Graphics.LEFT | Graphics.TOP);
    g.drawString("敏捷: " + getStat(member * 10 + 9), col2, top + step * 3,
                 Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Item detail. Kind -1 derives the category from the id (below 9 weapons, below 15 body, below
   * 20 accessories, otherwise medicine), so id 12 gives kind 1. equipMode adds the use/equip box
   * with the chosen member; then come the name, count, price and wrapped description.
   */
  private void drawItemInfo(Graphics g, boolean equipMode, byte itemId, int kind) {
    g.translate((240 - panelWidth) >> 1, (320 - panelHeight) >> 1);
    if (kind == -1) {
      if (itemId < 9) {
        kind = 0;
      }
      else if (itemId < 15) {
        kind = 1;
      }
      else if (itemId < 20) {
        kind = 2;
      }
      else {
        kind = 3;
      }
    }
    drawPanel(g, 0, 0, panelWidth, panelHeight, false);
    int lineH = fontHeight + 1;
    int charWidth = font.charWidth('勇');
    int boxX = 74;
    int boxY = 6;
    int boxW = charWidth * 3 + 10;
    if (equipMode) {
      g.setColor(8355711);
      g.drawRect(boxX, boxY, boxW, (fontHeight << 1) + 7);
      g.drawRect(boxX, boxY, boxW, fontHeight + 3);
      g.drawString(kind == 3 ? "使 用" : "装 备", boxX + (boxW >> 1), 8,
                   Graphics.HCENTER | Graphics.TOP);
      int selY = boxY + fontHeight + 3;
      fillBox(g, boxX + 2, selY, boxX + boxW - 3, selY + fontHeight + 1);
      g.setColor(13882065);
      g.drawString(lineIndex == 0 ? "布雷兹" : "吉鲁", boxX + (boxW >> 1), boxY + fontHeight + 5,
                   Graphics.HCENTER | Graphics.TOP);
    }
    int textY = 5;
    g.setColor(13882065);
    if (charWidth < 14) {
      g.drawString(itemNames[itemId], 30, textY, Graphics.LEFT | Graphics.TOP);
    }
    else {
      g.drawString(itemNames[itemId], 15, textY, Graphics.LEFT | Graphics.TOP);
    }
    g.setColor(16720896);
    g.drawString((equipMode ? "数量:" : "拥有数量:") + String.valueOf(itemCounts[itemId]),
                 5, textY + lineH + 10, Graphics.LEFT | Graphics.TOP);
    g.drawString((equipMode ? "价格:" : "购买价格:") + String.valueOf(itemPrices[itemId]),
                 5, textY + (lineH << 1) + 10, Graphics.LEFT | Graphics.TOP);
    String[] lines = wrapText(itemDescs[itemId], panelWidth - 8, font, '\n');
    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], 4, i * fontHeight + 90, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Help page: the title from menuItems, then the wrapped lines centred.
   */
  private void drawHelp(Graphics g) {
    int titleY = 5;
    int lineH = fontHeight + 3;
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.setColor(8355711);
    g.fillRect(4, 4, 232, 312);
    g.setColor(16777215);
    g.drawString(menuItems[menuIndex], 120, titleY, Graphics.HCENTER | Graphics.TOP);
    for (int i = 0; i < menuLines.length; i++) {
      g.drawString(menuLines[i], 120, 26 + i * fontHeight,
                   Graphics.HCENTER | Graphics.TOP);
    }
    g.drawString("翻页", 5, 320 - lineH - 3, 0);
    g.drawString("返回", 198, 320 - lineH - 3, 0);
  }

  /**
   * A kind below 0 draws the inventory through Menu; kinds 0-4 draw a shop titled from shopTitles,
   * with the current gold.
   */
  private void drawShop(Graphics g, int kind) {
    g.translate((240 - panelWidth) >> 1, (320 - panelHeight) >> 1);
    if (kind < 0) {
      Menu.draw(g, false);
    }
    else {
      // Rebuilt on every paint: shop kinds 0-3 list every id from the start up to one below
      // equipEnd, and kind 4 lists owned ids 1-29.
      itemList = filterItems(equipStart[kind], equipEnd[kind] - 1, kind < 4);
      drawPanel(g, 0, 0, panelWidth - 1, panelWidth - 1, false);
      g.setColor(8355711);
      g.drawLine(1, fontHeight + 8, panelWidth - 1, fontHeight + 8);
      g.setColor(16720896);
      g.drawString(shopTitles[kind], 3, 6, Graphics.LEFT | Graphics.TOP);
      String goldText = Integer.toString(gold);
      int goldWidth = font.stringWidth(goldText);
      g.drawString(goldText, panelWidth - goldWidth - 5, 6, Graphics.LEFT | Graphics.TOP);
    }
    // For example, areaH 162 with an 18-pixel font fits 9 rows exactly, so 8 rows of 20 pixels are
    // used; the cursor stays on the second row where possible.
    int top = cursor - 1;
    int areaH = panelHeight - 38;
    int rows = areaH / fontHeight;
    if (areaH % fontHeight == 0) {
      rows--;
    }
    int rowH = areaH / rows;
    if (itemList.length != 0) {
      if (top + rows > itemList.length) {
        top = itemList.length - rows;
      }
      if (top < 0) {
        top = 0;
      }
      for (int row = 0; row < rows; row++) {
        int y = 32 + row * rowH;
        if (top + row >= itemList.length) {
          break;
        }
        if (top + row == cursor) {
          fillBox(g, 7, 29 + row * rowH, panelWidth - 5, 29 + row * rowH + fontHeight + 5);
        }
        g.setColor(top + row == cursor ? 13882065 : 16720896);
        if (top + row == cursor && kind >= 0) {
          g.drawLine(panelWidth - 19, y + 4, panelWidth - 19, y + 8);
          g.drawLine(panelWidth - 18, y + 5, panelWidth - 18, y + 7);
          g.drawLine(panelWidth - 17, y + 6, panelWidth - 17, y + 6);
        }
        // Items the player cannot afford use the warning colour.
        if (kind >= 0 && kind < 4 && itemPrices[itemList[top + row]] > gold) {
          g.setColor(16275456);
        }
        if (kind < 0) {
          g.drawString(itemNames[itemList[top + row]], 8, y, Graphics.LEFT | Graphics.TOP);
          g.drawString(Integer.toString(itemCounts[itemList[top + row]]), panelWidth - 22, y,
                       Graphics.LEFT | Graphics.TOP);
        }
        else {
          g.drawString(itemNames[itemList[top + row]] + " (" + itemCounts[itemList[top + row]] + ")",
                       8, y, Graphics.LEFT | Graphics.TOP);
          g.drawString(Integer.toString(kind == 4 ? itemPrices[itemList[top + row]] >> 1
                                        : itemPrices[itemList[top + row]]),
                       panelWidth - 22, y, Graphics.RIGHT | Graphics.TOP);
        }
      }
    }
    else {
      g.setColor(16720896);
      g.drawString("空", panelWidth >> 1, 50, Graphics.HCENTER | Graphics.TOP);
    }
    if (itemList.length > rows) {
      drawScrollBar(g, panelWidth - 7, 32, 3, areaH, top, itemList.length - top - 5, 5);
    }
  }

  /**
   * Title screen, with the cursor image 15 pixels lower for each choice.
   */
  private void drawTitle(Graphics g) {
    g.drawImage(titleImage, 0, 0, 0);
    g.drawImage(titleCursorImage, 140, titleChoice * 15 + 166, 0);
    blink = !blink;
    g.setClip(0, 0, 240, 320);
  }

  private void drawAbout(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.setColor(8355711);
    g.fillRect(4, 4, 232, 312);
    g.setColor(16777215);
    for (int i = 0; i < menuLines.length; i++) {
      g.drawString(menuLines[i], 120, 26 + i * fontHeight,
                   Graphics.HCENTER | Graphics.TOP);
    }
    g.drawString("返回", 198, 320 - fontHeight - 4, 0);
  }

  public void drawIntro(Graphics g) {}

  /**
   * Runs, in index order, each event whose state is not negative and whose conditions hold. A
   * paused event stops the scan, while a finished one lets later events run in the same pass;
   * nothing runs while an event is active.
   */
  private void triggerEvents() {
    if (activeEvent >= 0) {
      return;
    }
    byte stageIndex = currentStage;
    byte count = stages[stageIndex].eventCount;
    for (byte e = 0; e < count; e++) {
      if (stages[stageIndex].eventState[e] >= 0 && checkEvent(stageIndex, e)) {
        activeEvent = e;
        eventStep = 0;
        targetX = -1;
        targetY = -1;
        triggerValue = -1;
        if (!runEvent(stageIndex, false)) {
          return;
        }
      }
    }
  }

  /**
   * All of an event's conditions must hold, and nothing matches unless lastX/lastY equal
   * playerX/playerY. Types: 1 only on the first check after entering, 2 position inside a box, 3
   * the probed tile, 4 a flag equal to condMinY > 0, 5 the last won battle's enemy; other types
   * pass.
   */
  private boolean checkEvent(int stageIndex, byte event) {
    if (lastX == playerX && lastY == playerY) {
      for (byte c = 0; c < stages[stageIndex].eventConds[event].length; c++) {
        byte cond = stages[stageIndex].eventConds[event][c];
        switch (stages[stageIndex].condType[cond]) {
          case 1:
            if (!justEntered) {
              return false;
            }
            break;
          case 2:
            if (playerX <= stages[stageIndex].condMaxX[cond] && playerX >= stages[stageIndex].condMinX[cond]
                && playerY <= stages[stageIndex].condMaxY[cond] && playerY >= stages[stageIndex].condMinY[cond]) {
              break;
            }
            return false;
          case 3:
            if (targetX != stages[stageIndex].condMinX[cond]) {
              return false;
            }
            if (targetY != stages[stageIndex].condMinY[cond]) {
              return false;
            }
            break;
          case 4:
            if (flags[stages[stageIndex].condMinX[cond]] != stages[stageIndex].condMinY[cond] > 0) {
              return false;
            }
            break;
          case 5:
            if (triggerValue != stages[stageIndex].condMinX[cond]) {
              return false;
            }
            break;
          default:
            break;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Runs event commands from eventStep (one past it when advance is set). It returns false when a
   * command waits for input or a screen change, true when a teleport ends the event or the list
   * runs out. Many commands end with frameWait, so scripted moves animate on the worker thread.
   */
  private boolean runEvent(int stageIndex, boolean advance) {
    if (advance) {
      eventStep++;
    }
    while (eventStep < stages[stageIndex].eventCmds[activeEvent].length) {
      byte cmd = stages[stageIndex].eventCmds[activeEvent][eventStep];
      lineIndex = 0;
      switch (stages[stageIndex].cmdType[cmd]) {
        // Next chapter, or the title after chapter 4. It swaps the player sprite for chapters 1
        // and 2 and autosaves with slot chapter + 101, so a later load opens the new chapter. It
        // then fades out, shows the loading screen and enters the chapter.
        case 1:
          if (chapter == 4) {
            showTitle();
            return false;
          }
          if (chapter == 1) {
            sprite = null;
            try {
              sprite = new Sprite(1, this.getClass().getResourceAsStream("/man1.png"), 240, 320);
            } catch (IOException e) {}
          } else if (chapter == 2) {
            sprite = null;
            try {
              sprite = new Sprite(1, this.getClass().getResourceAsStream("/man2.png"), 240, 320);
            } catch (IOException e) {}
          }
          stepCounter = -5;
          autoSaveFlag = 1;
          frameWait(300);
          saveGame((byte) (chapter + 101));
          autoSaveFlag = 0;
          fadeStep = 1;
          while (fadeStep <= 4) {
            frameWait(100);
            fadeStep++;
          }
          fadeStep = 0;
          loadingImages = new Image[2];
          for (int i = 0; i < loadingImages.length; i++) {
            loadingImages[i] = loadImageSafe("/loading" + i + ".png");
          }
          screen = 14;
          Stage.tileSheet = null;
          fadeStep = 4;
          while (fadeStep >= 0) {
            frameWait(100);
            fadeStep--;
          }
          try {
            enterChapter((byte) (chapter + 1));
          } catch (IOException e) {
            screen = 15;
          }
          repaint();
          return false;
        case 2:
          // Sets flag cmdArg1 to whether cmdArg2 is non-zero.
          flags[stages[stageIndex].cmdArg1[cmd]] = stages[stageIndex].cmdArg2[cmd] != 0;
          break;
        case 3:
          {
            stepCounter = -5;
            byte fromStage = currentStage;
            // Teleports to stage cmdArg1 at column cmdArg2, row cmdArg3, facing cmdArg4, and
            // reloads that stage's frames. With a non-negative column the camera moves to the
            // player; otherwise only stages 1 and 2 get fixed camera spots. The event stops with
            // activeEvent cleared, so its one-shot marking below is not reached. Moving to a
            // different stage checks that stage's events at once.
            currentStage = stages[fromStage].cmdArg1[cmd];
            playerX = stages[fromStage].cmdArg2[cmd];
            playerY = stages[fromStage].cmdArg3[cmd];
            lastX = playerX;
            lastY = playerY;
            facing = stages[fromStage].cmdArg4[cmd];
            justEntered = true;
            prepareStage(currentStage);
            if (playerX >= 0) {
              stages[currentStage].viewX = playerX;
              stages[currentStage].viewY = playerY;
            } else if (currentStage == 1) {
              stages[1].viewX = 3;
              stages[1].viewY = 4;
            } else if (currentStage == 2) {
              stages[2].viewY = 5;
              stages[2].viewX = 5;
            }
            activeEvent = -1;
            if (fromStage != currentStage) {
              triggerEvents();
            }
            frameWait(200);
            justEntered = false;
            return true;
          }
        case 4:
          {
            // Walks the player to (destX, destY), columns first, one tile per two 200 ms frames,
            // showing the stepping frame and then the standing frame.
            byte destX = stages[stageIndex].cmdArg1[cmd];
            byte destY = stages[stageIndex].cmdArg2[cmd];
            frameWait(200);
            while (playerX != destX) {
              facing = playerX > destX ? (byte) 1 : (byte) 5;
              // (dest - pos) / |dest - pos| is +1 or -1, one tile toward the goal.
              playerX += (destX - playerX) / Math.abs(destX - playerX);
              stages[stageIndex].viewX = playerX;
              stages[stageIndex].viewY = playerY;
              frameWait(200);
              facing = facing == 1 ? (byte) 0 : (byte) 4;
              lastX = playerX;
              frameWait(200);
            }
            while (playerY != destY) {
              facing = playerY > destY ? (byte) 3 : (byte) 7;
              playerY += (destY - playerY) / Math.abs(destY - playerY);
              stages[stageIndex].viewX = playerX;
              stages[stageIndex].viewY = playerY;
              frameWait(200);
              facing = facing == 3 ? (byte) 2 : (byte) 6;
              lastY = playerY;
              frameWait(200);
            }
            break;
          }
        case 5:
          {
            // Scroll the view to a point, an NPC or back to the player.
            byte destX = stages[stageIndex].cmdArg1[cmd];
            byte destY = stages[stageIndex].cmdArg2[cmd];
            // A destX of -1 targets NPC destY, or the player when destY is also -1. The camera
            // then moves one tile per 200 ms, columns first.
            if (destX == -1) {
              if (destY != -1) {
                destX = stages[stageIndex].npcX[destY];
                destY = stages[stageIndex].npcY[destY];
              } else {
                destX = playerX;
                destY = playerY;
              }
            }
            while (stages[stageIndex].viewX > destX) {
              stages[stageIndex].viewX--;
              frameWait(200);
            }
            while (stages[stageIndex].viewX < destX) {
              stages[stageIndex].viewX++;
              frameWait(200);
            }
            while (stages[stageIndex].viewY > destY) {
              stages[stageIndex].viewY--;
              frameWait(200);
            }
            while (stages[stageIndex].viewY < destY) {
              stages[stageIndex].viewY++;
              frameWait(200);
            }
            break;
          }
        // Dialogue (6) and confirmation (7, 8) commands pause here; handleStageKey resumes them
        // with runEvent(..., true).
        case 6:
          lineIndex = 0;
          frameWait(200);
          return false;
        case 7:
          lineIndex = 0;
          frameWait(200);
          return false;
        case 8:
          lineIndex = 0;
          frameWait(200);
          return false;
        case 9:
          // Replaces the tile at row cmdArg1, column cmdArg2 with cmdArg3; saveGame keeps such
          // changes in record 3.
          stages[stageIndex].tiles[stages[stageIndex].cmdArg1[cmd]][stages[stageIndex].cmdArg2[cmd]] =
              stages[stageIndex].cmdArg3[cmd];
          frameWait(200);
          break;
        case 10:
          stages[stageIndex].npcSprites[stages[stageIndex].cmdArg1[cmd]] = stages[stageIndex].cmdArg2[cmd];
          dirtyFlag = -1;
          frameWait(200);
          break;
        case 11:
          stages[stageIndex].npcStates[stages[stageIndex].cmdArg1[cmd]] = stages[stageIndex].cmdArg2[cmd];
          dirtyFlag = -1;
          frameWait(200);
          break;
        case 12:
          // Values of 40 or more give money, so 45 gives (45 - 40) * 10 = 50 gold. Smaller values
          // give one of that item, up to 99.
          if (stages[stageIndex].cmdArg1[cmd] >= 40) {
            gold += (stages[stageIndex].cmdArg1[cmd] - 40) * 10;
            break;
          }
          if (itemCounts[stages[stageIndex].cmdArg1[cmd]] < 99) {
            itemCounts[stages[stageIndex].cmdArg1[cmd]]++;
          }
          break;
        case 13:
          // Starts a battle with enemy cmdArg1 and image cmdArg2, then carries on with the
          // following commands.
          startBattle(stages[stageIndex].cmdArg1[cmd], stages[stageIndex].cmdArg2[cmd]);
          break;
        case 14:
          // Opens shop kind cmdArg1 and pauses until -7 leaves it.
          mode = 9;
          subMode = stages[stageIndex].cmdArg1[cmd];
          cursor = 0;
          return false;
        case 15:
          return false;
        case 17:
          // 99 brings member 1 up to member 0's level and sets its experience to that level's
          // threshold; other values add cmdArg2 to stats[cmdArg1].
          if (stages[stageIndex].cmdArg1[cmd] == 99) {
            while (stats[10] < stats[0]) {
              levelUp((byte) 1);
            }
            stats[31] = levelExp[stats[10]];
            break;
          }
          stats[stages[stageIndex].cmdArg1[cmd]] += stages[stageIndex].cmdArg2[cmd];
          break;
        case 18:
          facing = stages[stageIndex].cmdArg1[cmd];
          break;
        case 19:
          stageTitle = stages[stageIndex].text.substring(
              stages[stageIndex].textStart[stages[stageIndex].cmdArg1[cmd]],
              stages[stageIndex].textEnd[stages[stageIndex].cmdArg1[cmd]] + 1);
          break;
        case 20:
          skillFlags[stages[stageIndex].cmdArg1[cmd]] = 1;
          break;
        case 21:
          partySize = stages[stageIndex].cmdArg1[cmd];
          break;
        default:
          break;
      }
      eventStep++;
    }
    // State 0 marks a one-shot event, which is retired to -1 after it finishes; other values let
    // the event run again.
    if (stages[stageIndex].eventState[activeEvent] == 0) {
      stages[stageIndex].eventState[activeEvent] = -1;
    }
    activeEvent = -1;
    return true;
  }

  // Record 1 is a fixed 176-byte block, record 2 the quest text,
  // record 3 (normal saves only) the changed map and NPC data.
  private void saveGame(byte slot) {
    try {
      // Deleting first means the new store's records get ids 1, 2 and 3, the ids loadGame reads.
      RecordStore.deleteRecordStore("YangJianRMS");
    } catch (RecordStoreException e) {}
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("YangJianRMS", true);
      byte[] data = new byte[176];
      // A slot below 100 is a manual save (the chapter number); chapter + 101 is the chapter-end
      // autosave. Offsets: 1-4 stage, column, row, party size; 6-7 gold; 8-47 stats 0-19; 48-51
      // experience; 52-82 item counts 1-31; 83-88 equipment; 89-102 skills; 103-166 flags; 167-174
      // current life and pool; 175 facing.
      data[0] = slot;
      data[1] = currentStage;
      data[2] = playerX;
      data[3] = playerY;
      data[4] = partySize;
      data[5] = (byte) stageTitle.getBytes().length;
      // Two-byte decimal split: 1234 is stored as 12 and 34. The quotient must fit a signed byte,
      // so values up to 12799 round-trip.
      data[6] = (byte) (gold / 100);
      data[7] = (byte) (gold % 100);
      for (int i = 0; i < 20; i++) {
        data[8 + i * 2] = (byte) (stats[i] / 100);
        data[8 + i * 2 + 1] = (byte) (stats[i] % 100);
      }
      // Experience is stored as a high byte then a low byte.
      data[48] = (byte) (stats[30] >> 8);
      data[49] = (byte) stats[30];
      data[50] = (byte) (stats[31] >> 8);
      data[51] = (byte) stats[31];
      for (int i = 1; i < 32; i++) {
        data[51 + i] = itemCounts[i];
      }
      for (int i = 0; i < 6; i++) {
        data[83 + i] = equipped[i];
      }
      for (int i = 0; i < 14; i++) {
        data[89 + i] = skillFlags[i];
      }
      for (int i = 0; i < 64; i++) {
        data[103 + i] = flags[i] ? (byte) 1 : (byte) 0;
      }
      data[167] = (byte) (stats[2] / 100);
      data[168] = (byte) (stats[2] % 100);
      data[169] = (byte) (stats[4] / 100);
      data[170] = (byte) (stats[4] % 100);
      data[171] = (byte) (stats[12] / 100);
      data[172] = (byte) (stats[12] % 100);
      data[173] = (byte) (stats[14] / 100);
      data[174] = (byte) (stats[14] % 100);
      data[175] = facing;
      store.addRecord(data, 0, data.length);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(out);
      // The quest text is written with writeUTF so that it round-trips through readUTF in
      // loadGame.
      dataOut.writeUTF(stageTitle);
      byte[] titleData = out.toByteArray();
      store.addRecord(titleData, 0, titleData.length);
      // Only manual saves store each stage's tiles, NPC sprites, NPC states and event states, in
      // stage order. Autosaves leave them out, and the next chapter starts from its own map data.
      if (slot < 100) {
        out.reset();
        for (int s = 0; s < stageCount; s++) {
          for (byte row = 0; row < stages[s].rows; row++) {
            for (byte col = 0; col < stages[s].cols; col++) {
              dataOut.writeByte(stages[s].tiles[row][col]);
            }
          }
          dataOut.write(stages[s].npcSprites);
          dataOut.write(stages[s].npcStates);
          dataOut.write(stages[s].eventState);
        }
        byte[] mapData = out.toByteArray();
        store.addRecord(mapData, 0, mapData.length);
      }
    } catch (RecordStoreException e) {
    } catch (IOException e) {
    } finally {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (RecordStoreException e) {}
    }
  }

  /**
   * Restores a save by re-entering its chapter through enterChapter, then overwriting party,
   * inventory and flags, plus position and map state for manual saves. Failures show the error
   * screen, and the music setting is applied afterwards in every case.
   */
  private void loadGame() {
    if (recordStoreExists("YangJianRMS")) {
      RecordStore store = null;
      try {
        store = RecordStore.openRecordStore("YangJianRMS", false);
        byte[] record = store.getRecord(1);
        // slot % 100 picks the chapter: a manual save in chapter 1 reloads chapter 1, and autosave
        // 102 from the end of chapter 1 loads chapter 2.
        enterChapter((byte) (record[0] % 100));
        // Only manual saves restore stage, position and all 64 flags; autosaves restore flags 0-8
        // and keep enterChapter's start position.
        if (record[0] < 100) {
          currentStage = record[1];
          playerX = record[2];
          playerY = record[3];
          for (int i = 0; i < 64; i++) {
            flags[i] = record[103 + i] == 1;
          }
        } else {
          for (int i = 0; i < 9; i++) {
            flags[i] = record[103 + i] == 1;
          }
        }
        partySize = record[4];
        gold = (short) (record[6] * 100 + record[7]);
        for (int i = 0; i < 20; i++) {
          stats[i] = (short) (record[8 + i * 2] * 100 + record[8 + i * 2 + 1]);
        }
        // The low byte is masked with 255 because bytes are signed: 500 is saved as 1 and -12 and
        // reads back as 256 + 244.
        stats[30] = (short) ((record[48] << 8) | (record[49] & 255));
        stats[31] = (short) ((record[50] << 8) | (record[51] & 255));
        stats[2] = (short) (record[167] * 100 + record[168]);
        stats[4] = (short) (record[169] * 100 + record[170]);
        stats[12] = (short) (record[171] * 100 + record[172]);
        stats[14] = (short) (record[173] * 100 + record[174]);
        facing = record[175];
        for (int i = 1; i < 32; i++) {
          itemCounts[i] = record[51 + i];
        }
        for (int i = 0; i < 6; i++) {
          equipped[i] = record[83 + i];
        }
        for (int i = 0; i < 14; i++) {
          skillFlags[i] = record[89 + i];
        }
        byte[] titleRecord = store.getRecord(2);
        stageTitle = new DataInputStream(new ByteArrayInputStream(titleRecord)).readUTF();
        // Record 3 must be read in the order saveGame wrote it, with stageCount and each stage's
        // size taken from the enterChapter call above.
        if (record[0] < 100) {
          byte[] mapRecord = store.getRecord(3);
          DataInputStream in = new DataInputStream(new ByteArrayInputStream(mapRecord));
          for (int s = 0; s < stageCount; s++) {
            for (byte row = 0; row < stages[s].rows; row++) {
              for (byte col = 0; col < stages[s].cols; col++) {
                stages[s].tiles[row][col] = in.readByte();
              }
            }
            in.read(stages[s].npcSprites);
            in.read(stages[s].npcStates);
            in.read(stages[s].eventState);
          }
        }
        lastX = playerX;
        lastY = playerY;
        stages[currentStage].viewX = playerX;
        stages[currentStage].viewY = playerY;
        // Stage frames are reloaded because enterChapter prepared stage 0, and the save may be on
        // another stage.
        prepareStage(currentStage);
      } catch (IOException e) {
        screen = 15;
        repaint();
        if (keyReleased) {
          lastKey = -1000;
        }
      } catch (RecordStoreException e) {
        screen = 15;
        repaint();
      } finally {
        try {
          if (store != null) {
            store.closeRecordStore();
          }
        } catch (RecordStoreException e) {}
      }
    }
    // Re-reads the music choice and restarts or stops the existing player to match.
    readSoundSetting();
    try {
      if (soundOn) {
        bgm.setMediaTime(0);
        bgm.start();
      } else {
        bgm.stop();
      }
    } catch (Exception e) {}
  }

  /**
   * Reads the music choice from record 1 of "sound"; a missing store or record means music on.
   */
  private void readSoundSetting() {
    try {
      RecordStore store = RecordStore.openRecordStore("sound", false);
      soundOn = store.getRecord(1)[0] == 1;
      store.closeRecordStore();
    } catch (RecordStoreException e) {
      soundOn = true;
    }
  }

  /**
   * Opens name over HTTP and closes the connection object once the stream is open. Any failure,
   * including a SecurityException when network access is refused, becomes an IOException so that
   * callers can show the error screen.
   */
  private static InputStream openResourceStream(String name) throws IOException {
    HttpConnection connection = null;
    InputStream stream = null;
    try {
      connection = (HttpConnection) Connector.open("http://res.example/rpg/" + name);
      stream = connection.openInputStream();
    } catch (IOException e) {
    } catch (SecurityException e) {
    }
    if (connection != null) {
      try {
        connection.close();
      } catch (IOException e) {}
    }
    if (stream == null) {
      throw new IOException();
    }
    return stream;
  }

  /**
   * Draws the current screen with the shared font, then draws the fade blinds over it when
   * fadeStep is positive.
   */
  protected void paint(Graphics g) {
    g.setFont(font);
    switch (screen) {
      case 1:
        paintGame(g);
        break;
      case 2:
        paintBattle(g);
        // The defeat message counts battle paints up to 30, then returns to the title.
        if (showDefeat) {
          if (defeatTimer < 30) {
            defeatTimer++;
            drawMessage(g, "饮恨...");
          }
          if (defeatTimer == 30) {
            showDefeat = false;
            defeatTimer = 0;
            showTitle();
          }
        }
        break;
      case 11:
        drawTitle(g);
        break;
      case 12:
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(netImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 13:
        drawHelp(g);
        break;
      case 14:
        drawLoading(g);
        break;
      case 15:
        drawError(g);
        break;
      case 16:
        drawSoundSettings(g);
        break;
      case 17:
        drawAbout(g);
        break;
      case 18:
        if (splashTimer <= 120) {
          drawIntro(g);
          break;
        }
        splashTimer = 0;
        screen = 11;
        break;
      case 102:
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(8355711);
        g.fillRect(4, 4, 232, 312);
        g.setColor(16777215);
        for (int i = 0; i < menuLines.length; i++) {
          // Lines are spaced by the height of the small proportional plain font; -6 confirms and
          // -7 returns.
          g.drawString(menuLines[i], 120, 6 + i * Font.getFont(64, 0, 8).getHeight(),
                       Graphics.HCENTER | Graphics.TOP);
        }
        g.drawString("确定", 5, 320 - fontHeight - 3, 0);
        g.drawString("返回", 205, 320 - fontHeight - 3, 0);
        break;
      default:
        break;
    }
    // The fade is drawn last so it covers every screen.
    if (fadeStep > 0) {
      drawFade(g);
    }
  }

  /**
   * Music setting screen, with soft-key labels for toggling and returning.
   */
  private void drawSoundSettings(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.setColor(8355711);
    g.fillRect(4, 4, 232, 312);
    g.setColor(16777215);
    g.drawString("音乐:    " + (soundOn ? "开" : "关"), 120, 150, Graphics.HCENTER | Graphics.TOP);
    g.drawString("设置", 5, 320 - fontHeight - 4, 0);
    g.drawString("返回", 198, 320 - fontHeight - 4, 0);
  }

  /**
   * Held keys report the same code as presses, so held movement repeats each loop.
   */
  protected void keyRepeated(int keyCode) {
    lastKey = keyCode;
    keyReleased = false;
  }

  protected void keyPressed(int keyCode) {
    lastKey = keyCode;
    keyReleased = false;
    // On screen 101, any key goes to the title straight from the key callback.
    if (screen == 101) {
      enterTitle();
    }
  }

  /**
   * Only records the release; processKey clears lastKey at the end of its pass.
   */
  protected void keyReleased(int keyCode) {
    keyReleased = true;
  }

  /**
   * Handles lastKey once per worker-loop pass: it turns the key code into an action, dispatches by
   * screen, waits one 200 ms frame and clears the key if it was released. It returns false and
   * does nothing when there is no key and no pending stage entry.
   */
  private boolean processKey(int key) {
    if (key == -1000 && !justEntered) {
      return false;
    }
    needRepaint = true;
    int action = 0;
    // Soft keys -6 and -7 and the no-key value pass through unchanged; other codes go through
    // getGameAction.
    if (key != -1000 && key != -6 && key != -7) {
      try {
        action = getGameAction(key);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Number keys 3/1/9/7 act as the four diagonal-view directions.
      if (key == KEY_NUM3) {
        action = UP;
      } else if (key == KEY_NUM1) {
        action = LEFT;
      } else if (key == KEY_NUM9) {
        action = RIGHT;
      } else if (key == KEY_NUM7) {
        action = DOWN;
      }
    } else {
      action = key;
    }
    // Keys other than map movement in mode 0 count as released at once, so they act only once;
    // held movement keys keep acting on each pass.
    if (screen != 1 || mode != 0 || action != LEFT && action != RIGHT && action != UP && action != DOWN) {
      keyReleased = true;
    }
    switch (screen) {
      case 1:
        handleStageKey(action);
        break;
      case 2:
        handleBattleKey(action);
        break;
      case 11:
        switch (action) {
          case -6:
          case FIRE:
            // Title choices: 0 new game, 1 continue, 2 help, 3 music, 4 about, 5 exit. The title
            // images are released before a game starts.
            switch (titleChoice) {
              case 0:
                titleImage = null;
                titleCursorImage = null;
                System.gc();
                newGame();
                break;
              case 1:
                titleImage = null;
                titleCursorImage = null;
                System.gc();
                loadGame();
                break;
              case 2:
                screen = 13;
                menuIndex = 0;
                menuLines = wrapText(helpTexts[menuIndex], 230, font, '\n');
                break;
              case 3:
                screen = 16;
                break;
              case 4:
                screen = 17;
                menuLines = wrapText(helpTexts[2], 230, font, '\n');
                break;
              case 5:
                exitRequested = true;
                break;
              default:
                break;
            }
            break;
          case UP:
            titleChoice--;
            // Continue is skipped when no save store exists.
            if (titleChoice == 1 && !recordStoreExists("YangJianRMS")) {
              titleChoice--;
            }
            if (titleChoice == -1) {
              titleChoice = 5;
            }
            break;
          case DOWN:
            titleChoice++;
            if (titleChoice == 1 && !recordStoreExists("YangJianRMS")) {
              titleChoice++;
            }
            if (titleChoice == 6) {
              titleChoice = 0;
            }
            break;
          default:
            break;
        }
        break;
      // A key on the network notice starts music and waits on screen 101 for another key.
      case 12:
        startMusic();
        break;
      case 13:
        switch (action) {
          case -7:
            screen = 11;
            splashTimer = 0;
            break;
          case -6:
            // -6 flips between help pages 0 and 1.
            menuIndex = 1 - menuIndex;
            menuLines = wrapText(helpTexts[menuIndex], 230, font, '\n');
            break;
          default:
            break;
        }
        break;
      case 15:
        if (action == -7) {
          showTitle();
        }
        break;
      case 16:
        switch (action) {
          case -7:
            screen = 11;
            splashTimer = 0;
            break;
          case -6:
          case FIRE:
            // Same toggle as in the system menu: the store is rewritten, then the player is
            // recreated or closed.
            soundOn = !soundOn;
            try {
              RecordStore.deleteRecordStore("sound");
            } catch (RecordStoreException e) {}
            RecordStore store = null;
            try {
              store = RecordStore.openRecordStore("sound", true);
              byte[] soundBytes = new byte[1];
              soundBytes[0] = soundOn ? (byte) 1 : (byte) 0;
              store.addRecord(soundBytes, 0, soundBytes.length);
            } catch (RecordStoreException e) {
            } finally {
              try {
                if (store != null) {
                  store.closeRecordStore();
                }
              } catch (RecordStoreException e) {}
            }
            try {
              if (soundOn) {
                InputStream midi = this.getClass().getResourceAsStream("1.mid");
                try {
                  if (bgm != null) {
                    bgm.close();
                    bgm = null;
                  }
                  bgm = Manager.createPlayer(midi, "audio/midi");
                  bgm.setLoopCount(-1);
                  bgm.start();
                } catch (Exception e) {
                }
              } else if (bgm != null) {
                bgm.close();
                bgm = null;
                System.gc();
              }
            } catch (Exception e) {
            }
            break;
          default:
            break;
        }
        break;
      case 17:
        if (action == -7) {
          splashTimer = 0;
          screen = 11;
        }
        break;
      case 102:
        switch (action) {
          case -7:
            showTitle();
            break;
          case -6:
          // 8 is Canvas.FIRE. Confirming increments and stores payCount, then advances to the next
          // chapter as event command 1 does: sprite swap, autosave with slot chapter + 101, and
          // enterChapter.
          case 8:
            payCount++;
            try {
              RecordStore.deleteRecordStore("pay");
            } catch (RecordStoreException e) {}
            try {
              RecordStore store = RecordStore.openRecordStore("pay", true);
              byte[] payBytes = new byte[1];
              payBytes[0] = payCount;
              store.addRecord(payBytes, 0, payBytes.length);
              store.closeRecordStore();
            } catch (RecordStoreException e) {}
            if (chapter == 1) {
              sprite = null;
              try {
                sprite = new Sprite(1, this.getClass().getResourceAsStream("/man1.png"), 240, 320);
              } catch (IOException e) {}
            } else if (chapter == 2) {
              sprite = null;
              try {
                sprite = new Sprite(1, this.getClass().getResourceAsStream("/man2.png"), 240, 320);
              } catch (IOException e) {}
            }
            stepCounter = -5;
            autoSaveFlag = 1;
            saveGame((byte) (chapter + 101));
            autoSaveFlag = 0;
            fadeStep = 1;
            while (fadeStep <= 4) {
              fadeStep++;
            }
            fadeStep = 0;
            Stage.tileSheet = null;
            fadeStep = 4;
            while (fadeStep >= 0) {
              fadeStep--;
            }
            try {
              enterChapter((byte) (chapter + 1));
            } catch (IOException e) {
              screen = 15;
            }
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    // One frame wait per handled key sets the pace of input and map movement.
    frameWait(200);
    if (keyReleased) {
      lastKey = -1000;
    }
    return true;
  }

  /**
   * Loads the title images and resets the cursor to the first choice.
   */
  private void showTitle() {
    titleCursorImage = loadImageSafe("/bi.png");
    titleImage = loadImageSafe("/title.png");
    screen = 11;
    titleChoice = 0;
  }

  /**
   * Starts music if enabled, drops the notice image and waits for a key on screen 101.
   */
  private void startMusic() {
    if (soundOn) {
      InputStream midi = this.getClass().getResourceAsStream("1.mid");
      try {
        if (bgm != null) {
          bgm.close();
          bgm = null;
        }
        bgm = Manager.createPlayer(midi, "audio/midi");
        bgm.setLoopCount(-1);
        bgm.start();
      } catch (Exception e) {}
    }
    netImage = null;
    System.gc();
    screen = 101;
  }

  /**
   * Drops the notice image, starts music if enabled and shows the title.
   */
  private void enterTitle() {
    netImage = null;
    System.gc();
    if (soundOn) {
      InputStream midi = this.getClass().getResourceAsStream("1.mid");
      try {
        if (bgm != null) {
          bgm.close();
          bgm = null;
        }
        bgm = Manager.createPlayer(midi, "audio/midi");
        bgm.setLoopCount(-1);
        bgm.start();
      } catch (Exception e) {}
    }
    showTitle();
  }

  /**
   * Resets the party with resetState, then enters chapter 0; a load failure shows the error
   * screen.
   */
  private void newGame() {
    resetState();
    try {
      enterChapter((byte) 0);
    } catch (IOException e) {
      screen = 15;
      repaint();
    }
  }

  /**
   * On the first call it loads the player sprite, runs the intro, then loops handling keys until
   * exit is requested, stops the music and asks the MIDlet to close. Later calls only animate the
   * loading screen.
   */
  public void run() {
    try {
      // A second thread only animates the loading screen.
      if (threadStarted) {
        while (screen == 14) {
          repaint();
          blink = !blink;
          Thread.sleep(100);
        }
        return;
      }
      threadStarted = true;
      loadPlayerSprite();
      // Intro: up to 40 ticks of 100 ms while no key arrives. The splash image replaces the notice
      // after tick 10, and tick 30 forces the title.
      while (lastKey == -1000 && introTimer < 40) {
        introTimer++;
        if (introTimer > 10) {
          netImage = loadImageSafe("/sp.png");
        }
        repaint();
        Thread.sleep(100);
        // Setting lastKey ends the intro loop.
        if (introTimer == 30) {
          lastKey = KEY_NUM1;
          netImage = null;
          System.gc();
          enterTitle();
        }
      }
      // Off the battle screen, a pass without a key waits 300, 100 or 30 ms depending on the
      // screen. The battle screen processes keys on every pass and waits 100 ms, which also drives
      // paintBattle's timers.
      while (!exitRequested) {
        if (screen != 2) {
          if (!processKey(lastKey)) {
            if (screen == 1) {
              frameWait(300);
              needRepaint = false;
              continue;
            }
            if (screen != 11 && screen != 101) {
              if (screen != 13 && screen != 16 && screen != 17) {
                Thread.sleep(100);
                continue;
              }
              frameWait(30);
              needRepaint = false;
              continue;
            }
            frameWait(100);
            needRepaint = false;
          }
          continue;
        }
        processKey(lastKey);
        frameWait(100);
      }
      if (soundOn) {
        try {
          bgm.stop();
        } catch (Exception e) {}
        bgm = null;
        System.gc();
      }
      RPGMIDlet.instance.destroyApp(true);
    } catch (InterruptedException e) {}
  }

  /**
   * Repaints synchronously (serviceRepaints waits for paint to finish) and sleeps whatever is left
   * of millis. For example, a 30 ms paint with millis 200 sleeps 170 ms; callers on the worker
   * thread block for the whole frame.
   */
  private void frameWait(int millis) {
    long start = System.currentTimeMillis();
    repaint();
    serviceRepaints();
    long elapsed = System.currentTimeMillis() - start;
    if (elapsed < millis) {
      try {
        Thread.sleep(millis - elapsed);
      } catch (InterruptedException e) {}
    }
  }

  /**
   * Returns 0 to bound - 1: the unsigned shift makes nextInt non-negative before the remainder.
   * bound must be positive, since 0 makes % throw ArithmeticException.
   */
  private static int randomInt(int bound) {
    return (random.nextInt() >>> 1) % bound;
  }

  /**
   * True when a record store called name exists; listRecordStores returns null when the suite has
   * none.
   */
  private static boolean recordStoreExists(String name) {
    String[] names = RecordStore.listRecordStores();
    if (names != null) {
      for (byte i = 0; i < names.length; i++) {
        if (names[i].equals(name)) {
          return true;
        }
      }
      return false;
    }
    return false;
  }

  /**
   * Like loadImage, but catches only IOException; it returns null after logging.
   */
  public Image loadImageSafe(String path) {
    try {
      return Image.createImage(path);
    } catch (IOException e) {
      System.out.println(path + "Not Found");
      return null;
    }
  }

  /**
   * Splits text into lines no wider than width, breaking at breakChar or before the first
   * character that would overflow. A breakChar at the start of a line gives an empty line, and the
   * rest is added as the last line. For example, width 216 with 12-pixel glyphs gives 18-character
   * lines, since 19 glyphs measure 228.
   */
  private static String[] wrapText(String text, int width, Font textFont, char breakChar) {
    Vector lines = new Vector();
    int pos = 0;
    int length = text.length();
    while (pos < length) {
      if (text.charAt(pos) == breakChar) {
        lines.addElement("");
        pos++;
        continue;
      }
      boolean split = false;
      for (int n = 1; pos + n < length; n++) {
        if (text.charAt(pos + n) == breakChar) {
          lines.addElement(text.substring(pos, pos + n));
          pos += n + 1;
          split = true;
          break;
        }
        // charsWidth measures n + 1 characters from pos, so a line of n characters is cut when the
        // next character would exceed width.
        if (textFont.charsWidth(text.toCharArray(), pos, n + 1) > width) {
          lines.addElement(text.substring(pos, pos + n));
          pos += n;
          split = true;
          break;
        }
      }
      if (!split) {
        lines.addElement(text.substring(pos));
        break;
      }
    }
    int size = lines.size();
    String[] result = new String[size];
    for (int i = 0; i < size; i++) {
      result[i] = (String) lines.elementAt(i);
    }
    return result;
  }

  /**
   * Stops music while hidden and marks the key released, so a key held when the canvas was hidden
   * stops repeating.
   */
  protected void hideNotify() {
    if (bgm != null && soundOn) {
      try {
        bgm.stop();
      } catch (Exception e) {}
    }
    keyReleased = true;
  }

  /**
   * Restarts music from the beginning and repaints the whole screen.
   */
  protected void showNotify() {
    if (bgm != null && soundOn) {
      try {
        bgm.setMediaTime(0);
        bgm.start();
      } catch (Exception e) {}
    }
    needRepaint = true;
    repaint();
  }
}
