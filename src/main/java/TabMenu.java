/*
 * Draws a tabbed options panel over the inherited panel: a title bar, a row of named tabs, and,
 * under the chosen tab, on/off items with check boxes plus an OK button. tabs is a Vector of
 * Vectors. Element 0 of each tab is its name, and every later element is an item Vector holding a
 * label and a value string, "1" or "0". Callers build the panel with addTab, setTabName and then
 * addItem, move focus with select, flip the focused item with toggleItem and read results with
 * getItemValue.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TabMenu extends BorderPanel
{

	public String title;

	/**
	 * Index of the tab whose items are shown.
	 */
	public int selectedTab;

	public Vector tabs;

	public Button okButton;

	public Font tabFont;

	/**
	 * Index within the selected tab. Element 0 is the tab's name, so 0 puts focus on the tab row
	 * and items start at 1.
	 */
	public int selectedItem;

	public TabMenu()
	{
		title = "\u6807\u7b7e\u9875\u6846";
		tabs = new Vector();
		// System face, plain style, small size. All layout in paintMenu is scaled from this font.
		tabFont = Font.getFont(0, 0, 8);
		selectedTab = 0;
		selectedItem = 0;
		// The constructor leaves one named tab holding one item whose value is "0".
		Vector vector = makeItem("\u793a\u4f8b\u9009\u98791", "0");
		addTab();
		setTabName(0, "\u7b2c1\u9875");
		addItem(0, vector);
		okButton = new Button();
		okButton.setLabel("\u786e\u5b9a");
	}

	/**
	 * Removes every tab, names included. paintMenu reads the selected tab, so at least one named
	 * tab must be added back before painting.
	 */
	public final void clearTabs()
	{
		tabs.removeAllElements();
	}

	public final void select(int tabId, int itemId)
	{
		selectedTab = tabId;
		selectedItem = itemId;
	}

	private String getTabName(int tabId)
	{
		return (String) ((Vector) tabs.elementAt(tabId)).firstElement();
	}

	/**
	 * Adds the name only when the tab is empty and otherwise overwrites element 0. Set the name
	 * before adding any item, or the first item is replaced.
	 */
	public final void setTabName(int tabId, String tabName)
	{
		if (((Vector) tabs.elementAt(tabId)).size() == 0)
		{
			((Vector) tabs.elementAt(tabId)).addElement(tabName);
		}
		else
		{
			((Vector) tabs.elementAt(tabId)).setElementAt(tabName, 0);
		}
	}

	public final void addItem(int tabId, Vector item)
	{
		((Vector) tabs.elementAt(tabId)).addElement(item);
	}

	/**
	 * Builds the label and value pair that addItem expects. A value of "1" is drawn as checked.
	 */
	public static Vector makeItem(String name, String value)
	{
		Vector item;
		(item = new Vector()).addElement(name);
		item.addElement(value);
		return item;
	}

	public final void addTab()
	{
		Vector tab = new Vector();
		tabs.addElement(tab);
	}

	/**
	 * Any value other than "1" becomes "1". selectedItem must be 1 or more, since element 0 of a
	 * tab is its name string.
	 */
	public final void toggleItem()
	{
		if (((String) ((Vector) ((Vector) tabs.elementAt(selectedTab)).elementAt(selectedItem)).elementAt(1))
				.equals("1"))
		{
			((Vector) ((Vector) tabs.elementAt(selectedTab)).elementAt(selectedItem)).setElementAt("0", 1);
		}
		else
		{
			((Vector) ((Vector) tabs.elementAt(selectedTab)).elementAt(selectedItem)).setElementAt("1", 1);
		}
	}

	public final String getItemValue(int tabId, int itemId)
	{
		return (String) ((Vector) ((Vector) tabs.elementAt(tabId)).elementAt(itemId)).elementAt(1);
	}

	public final void paintMenu(Graphics graphics)
	{
		graphics.setFont(tabFont);
		// The font is set and the inherited panel painted first, so everything below draws over
		// it.
		paint(graphics);
		graphics.setColor(255);
		// Title bar: a blue (0x0000FF) strip 1.5 font heights tall, with the title drawn in white.
		graphics.fillRect(left + 4, top + 4, width - 8, 3 * tabFont.getHeight() / 2);
		graphics.setColor(16777215);
		graphics.drawString(title, left + 4 + tabFont.stringWidth("\u4e2d"), top + 4 + tabFont.getHeight() / 4, 20);
		// Let h be the font height and w the width of one wide character. Each tab is 4w wide,
		// starting at left + w on a row at top + 4 + 1.75h. For example, with h and w both 12, tab
		// 1 spans left + 60 to left + 108 from y = top + 25.
		int tabX = left + tabFont.stringWidth("\u4e2d");
		int tabY = top + 4 + 7 * tabFont.getHeight() / 4;
		for (int i = 0; i < tabs.size(); i++)
		{
			if (i == selectedTab)
			{
				// The selected tab is filled lighter (0xF0F0F0) while the tab row has focus and
				// darker (0xD4D0C8) while an item has focus.
				if (selectedItem == 0)
				{
					graphics.setColor(15790320);
				}
				else
				{
					graphics.setColor(13947080);
				}
				graphics.fillRect(tabX + i * 4 * tabFont.stringWidth("\u4e2d"), tabY, 4 * tabFont.stringWidth("\u4e2d"),
						3 * tabFont.getHeight() / 2);
				graphics.setColor(10526880);
				graphics.drawRect(tabX + i * 4 * tabFont.stringWidth("\u4e2d"), tabY, 4 * tabFont.stringWidth("\u4e2d"),
						3 * tabFont.getHeight() / 2);
				graphics.setColor(255);
				graphics.drawString(getTabName(i), tabX + i * 4 * tabFont.stringWidth("\u4e2d")
						+ tabFont.stringWidth("\u4e2d"), tabY + tabFont.getHeight() / 4, 20);
			}
			else
			{
				// Unselected tabs get only their name and a divider at their right edge.
				graphics.setColor(10526880);
				graphics.drawString(getTabName(i), tabX + i * 4 * tabFont.stringWidth("\u4e2d")
						+ tabFont.stringWidth("\u4e2d"), tabY + tabFont.getHeight() / 4, 20);
				graphics.drawLine(tabX + (i + 1) * 4 * tabFont.stringWidth("\u4e2d"), tabY + 1, tabX + (i + 1) * 4
						* tabFont.stringWidth("\u4e2d"), tabY + 3 * tabFont.getHeight() / 2 - 1);
			}
		}
		graphics.setColor(10526880);
		// The item box starts 3.5h below top + 4 and ends 1.5 button heights above the bottom,
		// leaving room for the OK button.
		graphics.drawRect(left + tabFont.stringWidth("\u4e2d"), top + 4 + 7 * tabFont.getHeight() / 2, width - 2
				* tabFont.stringWidth("\u4e2d"), height - 4 - 7 * tabFont.getHeight() / 2 - 3 * okButton.height / 2);
		graphics.setColor(10526880);
		graphics.drawString("\u5de6\u53f3\u952e\u6539\u53d8\u9009\u9879", left + 2 * tabFont.stringWidth("\u4e2d"), top + 9
				* tabFont.getHeight() / 2, 20);
		int itemX = left + 2 * tabFont.stringWidth("\u4e2d");
		int itemY = top + 4 + 9 * tabFont.getHeight() / 2;
		// j starts at 1 to skip the tab name. Each row sits 1.5h below the previous one, with a w
		// by w box that gets a filled half-size square when the value is "1".
		for (int j = 1; j < ((Vector) tabs.elementAt(selectedTab)).size(); j++)
		{
			graphics.setColor(10526880);
			graphics.drawRect(itemX + tabFont.stringWidth("\u4e2d") / 4, itemY + tabFont.getHeight() / 2 + j * 3
					* tabFont.getHeight() / 2, tabFont.stringWidth("\u4e2d"), tabFont.stringWidth("\u4e2d"));
			if (((String) ((Vector) ((Vector) tabs.elementAt(selectedTab)).elementAt(j)).elementAt(1)).equals("1"))
			{
				graphics.setColor(0);
				graphics.fillRect(itemX + tabFont.stringWidth("\u4e2d") / 2, itemY + 3 * tabFont.getHeight() / 4
						+ j * 3 * tabFont.getHeight() / 2, tabFont.stringWidth("\u4e2d") / 2, tabFont.stringWidth("\u4e2d") / 2);
			}
			// The focused item is outlined and drawn in blue; the others are drawn in black.
			if (j == selectedItem)
			{
				graphics.setColor(255);
				graphics.drawRect(itemX + 3 * tabFont.stringWidth("\u4e2d") / 2, itemY + tabFont.getHeight() / 2 + j * 3
						* tabFont.getHeight() / 2 - 2, tabFont.stringWidth("\u4e2d")
						+ tabFont.stringWidth((String) ((Vector) ((Vector) tabs.elementAt(selectedTab)).elementAt(j))
								.firstElement()), tabFont.getHeight() + 2);
				graphics.setColor(255);
				graphics.drawString(
						(String) ((Vector) ((Vector) tabs.elementAt(selectedTab)).elementAt(j)).firstElement(), itemX
								+ 2 * tabFont.stringWidth("\u4e2d"), itemY + tabFont.getHeight() / 2 + j * 3
								* tabFont.getHeight() / 2, 20);

			}
			else
			{
				graphics.setColor(0);
				graphics.drawString(
						(String) ((Vector) ((Vector) tabs.elementAt(selectedTab)).elementAt(j)).firstElement(), itemX
								+ 2 * tabFont.stringWidth("\u4e2d"), itemY + tabFont.getHeight() / 2 + j * 3
								* tabFont.getHeight() / 2, 20);
			}
		}
		// The OK button is centred horizontally, with its top 1.3 button heights above the panel
		// bottom.
		okButton.setX(left + (width - okButton.width) / 2);
		okButton.setY(top + height - 13 * okButton.height / 10);
		okButton.paintButton(graphics);
	}
}
