import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The tab bar of the inventory: a panel with one labelled tab per item kind.
public class Menu {
  public static int tab;
  private static String[] labels;
  private static int tabWidth;

  public static void open(int firstTab, String[] tabLabels, int[] tabIds, int width) {
    tab = firstTab;
    labels = tabLabels;
    tabWidth = width;
  }

  // LEFT and RIGHT move to the previous or next tab, round the ends.
  public static boolean handleKey(int action) {
    if (action == Canvas.LEFT) {
      tab = (tab + labels.length - 1) % labels.length;
      return true;
    }
    if (action == Canvas.RIGHT) {
      tab = (tab + 1) % labels.length;
      return true;
    }
    return false;
  }

  public static void draw(Graphics g, boolean border) {
    RpgCanvas.drawPanel(g, 0, 0, RpgCanvas.panelWidth, RpgCanvas.panelHeight, border);
    for (int i = 0; i < labels.length; i++) {
      int x = 8 + i * tabWidth;
      g.setColor(i == tab ? 5526612 : 8355711);
      g.fillRect(x, 6, tabWidth - 4, RpgCanvas.fontHeight + 4);
      g.setColor(i == tab ? 13882065 : 16720896);
      g.drawString(labels[i], x + (tabWidth - 4) / 2, 8, Graphics.HCENTER | Graphics.TOP);
    }
  }
}
