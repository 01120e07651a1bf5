/*
 * Sprites sit on a tile grid and are painted by isometric projection relative to a base tile,
 * either as a whole image or as one 10x10 frame from a strip. showAt and hide set the position and
 * visibility that paint checks. saveState packs the six fields in the same order that loadState
 * reads them back from a larger shared array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite placed on a tile grid and drawn by isometric projection; kinds 0-3 use their own image,
 * 4 and above share one strip of 10x10 frames.
 */
public final class DirectionalSprite {
	public int tileX;
	public int tileY;
	public int kind;
	public boolean visible;
	public int offsetX;
	public int offsetY;
	public Graphics graphics;

	/**
	 * Any kind outside 0-5 leaves both offsets at zero.
	 */
	public DirectionalSprite(Graphics graphics, int kind) {
		this.graphics = graphics;
		this.kind = kind;
		switch (this.kind) {
			case 0:
				offsetX = 24;
				offsetY = 28;
				break;
			case 1:
				offsetX = 25;
				offsetY = 27;
				break;
			case 2:
				offsetX = 14;
				offsetY = 14;
				break;
			case 3:
				offsetX = 18;
				offsetY = 21;
				break;
			case 4:
			case 5:
				offsetX = 15;
				offsetY = 13;
		}
	}

	public final void paint(Image[] images, int panelX, int panelY, int baseX, int baseY) {
		if (!visible)
			return;

		int dx = tileX - baseX;
		int dy = tileY - baseY;
		if (kind < 4) {
			// Screen x is panelX + (32 - offsetX)/2 + (dx - dy)*16, and y is panelY + 11 - offsetY
			// + (dx + dy)*8; for kind 2 with dx=1, dy=0 that gives panelX+25, panelY+5.
			drawImage(images[kind], panelX + (32 - offsetX) / 2 + dx * 16 - dy * 16 + 0, panelY + 15 - 4 - offsetY + dy * 8 + dx * 8);
		} else {
			// Kind 4 selects frame 0 of images[4], kind 5 frame 1, so images must hold at
			// least five entries.
			drawClipped(images[4], kind - 4, panelX + (32 - offsetX) / 2 + dx * 16 - dy * 16 + 0, panelY + 15 - 4 - offsetY + dy * 8 + dx * 8);
		}
	}

	private void drawImage(Image image, int x, int y) {
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private void drawClipped(Image image, int frame, int x, int y) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();
		// The image is shifted left by frame*10 under a 10x10 clip so only that frame shows; the
		// old clip is then restored so later drawing is not cut off.
		graphics.setClip(x, y, 10, 10);
		graphics.drawImage(image, x - frame * 10, y, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * 1 selects tileX, 2 selects tileY, and any other id gives -1.
	 */
	public final int getCoord(int coordId) {
		if (coordId == 1) {
			return tileX;
		} else if (coordId == 2) {
			return tileY;
		}
		return -1;
	}

	public final void hide() {
		visible = false;
	}

	public final void showAt(int x, int y) {
		tileX = x;
		tileY = y;
		visible = true;
	}

	public final void setVariant(int variant) {
		// Only sprites already using the strip can switch frames, and only to another strip
		// kind.
		if (variant >= 4 && kind >= 4) {
			kind = variant;
		}
	}

	public final int[] saveState() {
		int[] state = new int[6];
		state[0] = tileX;
		state[1] = tileY;
		state[2] = kind;
		if (visible) {
			state[3] = 1;
		} else {
			state[3] = 0;
		}
		state[4] = offsetX;
		state[5] = offsetY;
		return state;
	}

	public final void loadState(int[] state, int index) {
		// Record index starts at 162 + index*6, so index 2 reads entries 174 to 179.
		tileX = state[162 + index * 6];
		tileY = state[162 + index * 6 + 1];
		kind = state[162 + index * 6 + 2];
		if (state[162 + index * 6 + 3] == 1) {
			visible = true;
		} else {
			visible = false;
		}
		offsetX = state[162 + index * 6 + 4];
		offsetY = state[162 + index * 6 + 5];
	}
}
