import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BorderPanel extends Bounds {
	public int style;
	public boolean tiled;
	public int[] colors;
	public Image borderImage;

	/**
	 * When the border image fails to load, borderImage stays null and is only used when tiled is
	 * set.
	 */
	public BorderPanel() {
		tiled = false;
		colors = new int[5];
		style = 3;
		if (borderImage == null) {
			try {
				borderImage = Image.createImage("/bg_border.png");
			} catch (Exception e) {}
		}
	}

	/**
	 * Styles 3 and 4 set tiled and it is never cleared, so a panel stays tiled after switching
	 * back to 1 or 2. Unknown styles fall back to 1.
	 */
	public final void setStyle(int style) {
		switch (style) {
			case 1:
				colors[0] = 0xD4D0C8; // Background
				colors[1] = 0xD4D0C8; // Outer top/left
				colors[2] = 0xFFFFFF; // Inner top/left
				colors[3] = 0x808080; // Inner right/bottom
				colors[4] = 0x404040; // Outer right/bottom
				break;
			case 2:
				colors[0] = 0xD4D0C8; // Background
				colors[1] = 0x404040; // Outer top/left
				colors[2] = 0x808080; // Inner top/left
				colors[3] = 0xFFFFFF; // Inner right/bottom
				colors[4] = 0xD4D0C8; // Outer right/bottom
				break;
			case 3:
				tiled = true;
				colors[0] = 0x66CCFF; // Background
				colors[1] = 0xD4D0C8; // Outer top/left
				colors[2] = 0xFFFFFF; // Inner top/left
				colors[3] = 0x808080; // Inner right/bottom
				colors[4] = 0x404040; // Outer right/bottom
				break;
			case 4:
				tiled = true;
				colors[0] = 0xE7FF5A; // Background
				colors[1] = 0xD4D0C8; // Outer top/left
				colors[2] = 0xFFFFFF; // Inner top/left
				colors[3] = 0x808080; // Inner right/bottom
				colors[4] = 0x404040; // Outer right/bottom
				break;
			default:
				setStyle(1);
				break;
		}
	}

	public static void drawTile(Graphics graphics, Image image, int tile, int x, int y, int tileWidth, int tileHeight) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();
		graphics.setClip(x, y, tileWidth, tileHeight);
		graphics.drawImage(image, x - tile * tileWidth, y, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Colours are reapplied on every paint, so changing style takes effect on the next paint.
	 */
	public final void paint(Graphics graphics) {
		setStyle(style);
		if (tiled) {
			graphics.setColor(colors[0]);
			graphics.fillRect(left, top, width, height);
			drawTile(graphics, borderImage, 0, left, top, 8, 8); // Top-left corner
			drawTile(graphics, borderImage, 1, left + width - 8, top, 8, 8); // Top-right corner
			drawTile(graphics, borderImage, 2, left, top + height - 8, 8, 8); // Bottom-left corner
			drawTile(graphics, borderImage, 3, left + width - 8, top + height - 8, 8, 8); // Bottom-right corner
			// Edge segments start after the 8-pixel corner; for width 36 the loop covers i=1..2
			// (x+8, x+16), and the remainder 4 adds one tile at x+20 that ends at the right
			// corner.
			for (int i = 1; i < width / 8 - 1; i++) {
				drawTile(graphics, borderImage, 4, left + i * 8, top, 8, 8); // Top edge segments
			}
			drawTile(graphics, borderImage, 4, left + 8, top, 8, 8);
			// This extra tile fills the gap a width that is not a multiple of 8 leaves before the
			// right corner.
			if (width % 8 != 0) {
				drawTile(graphics, borderImage, 4, left + width - 16, top, 8, 8);
			}
			for (int i = 1; i < width / 8 - 1; i++) {
				drawTile(graphics, borderImage, 5, left + i * 8, top + height - 8, 8, 8); // Bottom edge segments
			}
			drawTile(graphics, borderImage, 5, left + 8, top + height - 8, 8, 8);
			if (width % 8 != 0) {
				drawTile(graphics, borderImage, 5, left + width - 16, top + height - 8, 8, 8);
			}
			for (int i = 1; i < height / 8 - 1; i++) {
				drawTile(graphics, borderImage, 6, left, top + i * 8, 8, 8); // Left edge segments
			}
			drawTile(graphics, borderImage, 6, left, top + 8, 8, 8);
			if (height % 8 != 0) {
				drawTile(graphics, borderImage, 6, left, top + height - 16, 8, 8);
			}
			for (int i = 1; i < height / 8 - 1; i++) {
				drawTile(graphics, borderImage, 7, left + width - 8, top + i * 8, 8, 8); // Right edge segments
			}
			drawTile(graphics, borderImage, 7, left + width - 8, top + 8, 8, 8);
			if (height % 8 != 0) {
				drawTile(graphics, borderImage, 7, left + width - 8, top + height - 16, 8, 8);
			}
			// Leave the colour black for whatever draws next.
			graphics.setColor(0);
		} else {
			graphics.setColor(colors[0]);
			graphics.fillRect(left, top, width, height);
			graphics.setColor(colors[1]);
			graphics.drawLine(left, top, left + width - 1, top); // Top line
			graphics.drawLine(left, top, left, top + height - 1); // Left line
			graphics.setColor(colors[2]);
			graphics.drawLine(left + 1, top + 1, left + width - 2, top + 1); // Inner top line
			graphics.drawLine(left + 1, top + 1, left + 1, top + height - 2); // Inner left line
			graphics.setColor(colors[3]);
			// The inner right line starts at y so it covers the top light lines at that column,
			// giving the raised or sunken bevel.
			graphics.drawLine(left + width - 2, top, left + width - 2, top + height - 2); // Inner right line
			graphics.drawLine(left + 2, top + height - 2, left + width - 4, top + height - 2); // Inner bottom line
			graphics.setColor(colors[4]);
			graphics.drawLine(left + width - 1, top, left + width - 1, top + height - 1); // Outer right line
			graphics.drawLine(left + 1, top + height - 1, left + width - 2, top + height - 1); // Outer bottom line
		}
	}
}
