/*
 * Wraps a text into a Vector of lines and shows them in a bordered box with a centred title, a
 * separator, an optional scroll bar with page counter and an optional centred button. setText
 * clears the lines and runs layoutText, nextPage and prevPage move the first visible line one at a
 * time, and paintMessage draws from that line. Layout needs width and height already set, as the
 * constructor does before its first setText.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageBox extends BorderPanel {
   public Vector lines;
   public String text;

   public Font font;
   public int textColor;
   public String title;
   public boolean showButton;
   public Button button;
   public boolean scrollable;
   /**
    * 1-based index of the first visible line, not a page number.
    */
   public int pageIndex;
   public int linesPerPage;
   /**
    * Counts only completed lines; lines holds one more entry, the trailing remainder.
    */
   public int lineCount;

   public MessageBox() {
      this.lines = new Vector();
      this.font = Font.getFont(0, 0, 8);
      this.textColor = 0;
      this.title = "消息框";
      this.showButton = true;
      this.scrollable = false;
      this.pageIndex = 1;
      this.linesPerPage = 1;
      this.lineCount = 1;

      // The box is sized in font units before any text is laid out, because layoutText reads width
      // and height.
      this.setBounds(0, 0, 10 * this.font.stringWidth("中"), 10 * this.font.getHeight());
      this.button = new Button();
      this.button.setLabel("确定");
      this.setText("示例显示消息");
   }

   public final void setText(String text) {
      this.text = text;
      this.layoutText();
   }

   private void layoutText() {
      int lastBreak = 0;
      StringBuffer buffer = new StringBuffer();
      this.lines.removeAllElements();
      this.lineCount = 0;
      this.pageIndex = 1;
      // Lines that fit after reserving six font heights; a box ten font heights tall gives 4.
      // paintMessage divides by this value, so it must not be 0.
      this.linesPerPage = (this.height - 6 * this.font.getHeight()) / this.font.getHeight();

      for(int index = 0; index < this.text.length(); ++index) {
         String ch;
         if ((ch = this.text.substring(index, index + 1)).equals("\n")) {
            this.lines.addElement(buffer.toString());
            ++this.lineCount;
            buffer.delete(0, buffer.length());
         } else {
            buffer.append(ch);
            // wrap once the line gets wider than the box minus its margins
            if (this.font.stringWidth(buffer.toString()) > this.width - 4 * this.font.stringWidth("中")) {
               // The character that overflowed stays on the finished line, so a line can run one
               // character past the limit.
               this.lines.addElement(buffer.toString());
               ++this.lineCount;
               lastBreak = index - 1;
               buffer.delete(0, buffer.length());
            }
         }
      }

      // lastBreak never exceeds the text length, so the remainder is always appended, even when
      // empty; for ab, newline, cd the lines are ab and cd with lineCount 1.
      if (lastBreak <= this.text.length()) {
         this.lines.addElement(buffer.toString());
      }

      if (this.lineCount > this.linesPerPage) {
         this.scrollable = true;
      } else {
         this.scrollable = false;
      }
   }

   public final void nextPage() {
      if (!this.scrollable) {
         return;
      } else {
         // Stops once pageIndex + linesPerPage passes lineCount: with 6 lines and 4 per page
         // pageIndex goes no higher than 3.
         if (this.pageIndex + this.linesPerPage <= this.lineCount) {
            ++this.pageIndex;
         }

      }
   }

   public final void prevPage() {
      if (!this.scrollable) {
         return;
      } else {
         if (this.pageIndex > 1) {
            --this.pageIndex;
         }

      }
   }

   public final void paintMessage(Graphics g) {
      g.setFont(this.font);
      this.paint(g);
      g.setColor(0);
      g.drawString(this.title, this.left + (this.width - this.font.stringWidth(this.title)) / 2, this.top + 4 + this.font.getHeight() / 4, 20);
      g.setColor(10526880);
      g.drawLine(this.left + 4 + this.font.stringWidth("中"), this.top + 6 + 5 * this.font.getHeight() / 4, this.left + this.width - 4 - this.font.stringWidth("中"), this.top + 6 + 5 * this.font.getHeight() / 4);
      g.setColor(15856113);
      g.drawLine(this.left + 4 + this.font.stringWidth("中"), this.top + 6 + 5 * this.font.getHeight() / 4 + 1, this.left + this.width - 4 - this.font.stringWidth("中"), this.top + 6 + 5 * this.font.getHeight() / 4 + 1);
      g.setColor(this.textColor);
      int visibleLines = 0;
      // totalPages rounds down and currentPage rounds up: 6 lines at 4 per page with pageIndex 3
      // show page 1 of 1.
      int totalPages = this.lineCount / this.linesPerPage;
      int currentPage = this.pageIndex / this.linesPerPage;
      if (this.pageIndex % this.linesPerPage != 0) {
         ++currentPage;
      }

      // The loop below is inclusive, so it draws visibleLines + 1 rows; this stays within lines
      // only because lines holds lineCount + 1 entries.
      visibleLines = this.linesPerPage + this.pageIndex <= this.lineCount ? this.linesPerPage : this.lineCount - this.pageIndex + 1;

      for(int row = 0; row <= visibleLines; ++row) {
         g.drawString((String)this.lines.elementAt(row + this.pageIndex - 1), this.left + this.font.stringWidth("中"), this.top + 2 * this.font.getHeight() + this.font.getHeight() / 2 + row * 11 * this.font.getHeight() / 10, 20);
      }

      // The bar runs down the right edge, with a fixed mark at linesPerPage / lineCount of the
      // track and a square at the share of lines shown so far.
      if (this.scrollable) {
         g.setColor(15856113);
         g.drawLine(this.left + this.width - 8, this.top + 2 * this.font.getHeight() + this.font.getHeight() / 2, this.left + this.width - 8, this.top + this.height - 3 * this.font.getHeight() / 2);
         g.setColor(10526880);
         g.drawLine(this.left + this.width - 8 + 1, this.top + 2 * this.font.getHeight() + this.font.getHeight() / 2, this.left + this.width - 8 + 1, this.top + this.height - 3 * this.font.getHeight() / 2);
         g.setColor(10526880);
         g.drawLine(this.left + this.width - 8 - 1, this.top + 2 * this.font.getHeight() + this.font.getHeight() / 2 + 2 + this.linesPerPage * (this.height - 4 * this.font.getHeight() - 4) / this.lineCount - 6, this.left + this.width - 8 - 1 + 3, this.top + 2 * this.font.getHeight() + this.font.getHeight() / 2 + 2 + this.linesPerPage * (this.height - 4 * this.font.getHeight() - 4) / this.lineCount - 6);
         g.setColor(15856113);
         g.drawLine(this.left + this.width - 8 - 1, this.top + 2 * this.font.getHeight() + this.font.getHeight() / 2 + 2 + this.linesPerPage * (this.height - 4 * this.font.getHeight() - 4) / this.lineCount - 5, this.left + this.width - 8 - 1 + 3, this.top + 2 * this.font.getHeight() + this.font.getHeight() / 2 + 2 + this.linesPerPage * (this.height - 4 * this.font.getHeight() - 4) / this.lineCount - 5);
         g.setColor(255);
         g.fillRect(this.left + this.width - 8 - 1, this.top + 2 * this.font.getHeight() + this.font.getHeight() / 2 + 2 + (visibleLines + this.pageIndex - 1) * (this.height - 4 * this.font.getHeight() - 4) / this.lineCount - 4, 4, 4);
         g.setColor(0);
         g.drawString(Integer.toString(currentPage), this.left + this.width - (Integer.toString(currentPage).length() + 1 + Integer.toString(totalPages).length()) * this.font.stringWidth("0") - 2, this.top + this.height - 2 * this.font.getHeight() / 2, 20);
         g.drawString("/", this.left + this.width - (1 + Integer.toString(totalPages).length()) * this.font.stringWidth("0") - 2, this.top + this.height - 2 * this.font.getHeight() / 2, 20);
         g.drawString(Integer.toString(totalPages), this.left + this.width - Integer.toString(totalPages).length() * this.font.stringWidth("0") - 2, this.top + this.height - 2 * this.font.getHeight() / 2, 20);
      }

      if (this.showButton) {
         // Centres the button and places its top 1.3 button heights above the box bottom before
         // painting.
         this.button.setX(this.left + (this.width - this.button.width) / 2);
         this.button.setY(this.top + this.height - 13 * this.button.height / 10);
         this.button.paintButton(g);
      }
   }
}
