/*
 * Sizes and draws a labelled button on a BorderPanel: setLabel stores the text and recomputes the
 * bounds, and paintButton paints the panel in the button font, then the label inset by half a '中'
 * width.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Button extends BorderPanel {
   public String label;

   public int textColor;

   public Font font;

   public Button() {
      this.label = "按钮";
      this.textColor = 0;
      this.font = Font.getFont(0, 0, 8);
   }

   public final void setLabel(String label) {
      this.label = label;
      this.layout();
   }

   private void layout() {
      this.setBounds(this.left, this.top, this.left + this.font.stringWidth("中" + this.label), this.top + (3 * this.font.getHeight()) / 2);
   }

   /**
    * Moves the origin only, without calling layout.
    */
   public final void setX(int x) {
      this.left = x;
   }

   public final void setY(int y) {
      this.top = y;
   }

   public final void paintButton(Graphics g) {
      g.setFont(this.font);
      this.paint(g);
      g.setColor(this.textColor);
      g.drawString(this.label, this.left + g.getFont().stringWidth("中") / 2, this.top + g.getFont().getHeight() / 4, 20);
   }
}
