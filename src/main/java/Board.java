/*
 * Tracks up to 17 board pieces (DirectionalSprite), each with a small kind number, and plays two
 * short strip animations. populate fills every slot at the start. Later, collect and resetKind
 * hide pieces, and relocateRandom, moveTo and refill show hidden ones again, so outside clear no
 * piece is ever removed. Slots fill front to back with no gaps, which lets most scans stop at the
 * first null. Three counters, mineCount, dogCount and roadblockCount, are raised by nextBonus (and
 * refill for dogs), lowered by collect and releaseBonus, and saved with the slots.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board
{

	/**
	 * populate sets this to 1 for the visible kind-3 piece. refill raises it only while below 5,
	 * nextBonus never raises it from 5, and collect lowers it but never below zero.
	 */
	public  int dogCount;

	/**
	 * Shared count for kinds 4 and 5. nextBonus raises it on tier 22, and collect or releaseBonus
	 * lower it.
	 */
	public  int roadblockCount;

	/**
	 * One animation step counter used by both stepBoom and stepFog. Each resets it to 0 when its
	 * own run ends, so running both in the same ticks advances this one shared counter.
	 */
	public  int frame;

	public  Image fogImage;

	/**
	 * Raised by nextBonus on tier 20 and lowered when a kind-2 piece is collected.
	 */
	public  int mineCount;
	/**
	 * Handed whole to each sprite's paint. loadImages fills entries 0 to 4.
	 */
	public  Image[] npcImages = new Image[5];

	/**
	 * Drawing target given at construction, passed to every new sprite and used by drawFrame.
	 */
	public  Graphics graphics;

	public  Image boomImage;

	public  DirectionalSprite[] slots = new DirectionalSprite[17];

	public Board(Graphics graphic)
	{
		graphics = graphic;
		// Images load once here. If a load throws, the error is swallowed, and that image and all
		// later ones stay null.
		loadImages();
	}

	private void loadImages()
	{
		try
		{
			npcImages[0] = Image.createImage("/res/npc/caishen.png");
			npcImages[1] = Image.createImage("/res/npc/qiongshen.png");
			npcImages[2] = Image.createImage("/res/npc/dilei.png");
			npcImages[3] = Image.createImage("/res/npc/gou.png");
			npcImages[4] = Image.createImage("/res/npc/luzhang.png");
			boomImage = Image.createImage("/res/npc/boom.png");
			fogImage = Image.createImage("/res/npc/fog.png");
		}
		catch (Exception e)
		{
		}
	}

	private void spawn(int posX, int posY, int kind, boolean visible)
	{
		DirectionalSprite piece = new DirectionalSprite(this.graphics, kind);
		// A hidden piece gets no showAt call here and is positioned later by relocateRandom or
		// moveTo.
		if (visible)
		{
			piece.showAt(posX, posY);
		}
		// The piece goes into the first empty slot. If all 17 are taken, the new piece is dropped.
		for (int i = 0; i < 17; i++)
		{
			if (slots[i] == null)
			{
				slots[i] = piece;
				return;
			}
		}
	}

	/**
	 * Picks one of 17 fixed cells at random and retries until no character and no visible piece
	 * stands there. Cells 4 and 5, cells 15 and 16, and cells 7, 11 and 12 repeat the same
	 * coordinates, so only 13 cells are distinct and the repeated ones are picked more often.
	 */
	private void placeRandom(Character[] characters, int kind, boolean visible)
	{
		// fixed candidate cells a piece may be placed on
		int[] xArr = new int[17];
		int[] yArr = new int[17];

		xArr[0] = 37;
		xArr[1] = 27;
		xArr[2] = 12;
		xArr[3] = 21;
		xArr[4] = 15;
		xArr[5] = 15;
		xArr[6] = 29;
		xArr[7] = 11;
		xArr[8] = 27;
		xArr[9] = 40;
		xArr[10] = 33;
		xArr[11] = 11;
		xArr[12] = 11;
		xArr[13] = 27;
		xArr[14] = 25;
		xArr[15] = 21;
		xArr[16] = 21;

		yArr[0] = 20;
		yArr[1] = 30;
		yArr[2] = 14;
		yArr[3] = 24;
		yArr[4] = 17;
		yArr[5] = 17;
		yArr[6] = 26;
		yArr[7] = 14;
		yArr[8] = 29;
		yArr[9] = 11;
		yArr[10] = 16;
		yArr[11] = 14;
		yArr[12] = 14;
		yArr[13] = 10;
		yArr[14] = 8;
		yArr[15] = 18;
		yArr[16] = 18;

		int randIdx = 0, remainder = 0;
		int spawnX, spawnY;
		do
		{
			// One index feeds both tables, so x and y always come from the same pair.
			randIdx = RandomUtil.nextRandom(17);
			spawnX = xArr[randIdx];

			spawnY = yArr[randIdx];
		}
		while (isOccupied(spawnX, spawnY, characters) || isPieceAt(spawnX, spawnY));
		spawn(spawnX, spawnY, kind, visible);
	}

	/**
	 * Moves the first hidden piece of the given kind to a random cell of a 50x50 map indexed as
	 * map[y][x], then stops.
	 */
	public final void relocateRandom(int[][] map, Character[] characters, int kind)
	{
		for (int i = 0; i < 17; i++)
		{
			// The scan stops at the end of the filled slots, so if no hidden piece of this kind
			// exists, nothing moves.
			if (slots[i] == null)
			{
				return;
			}
			if (!slots[i].visible && slots[i].kind == kind)
			{
				int spawnX, spawnY;
				do
				{
					spawnX = RandomUtil.nextRandom(50);
					spawnY = RandomUtil.nextRandom(50);
				}
				// A cell is rejected if a character or a visible piece is on it. It is also
				// rejected when bits 8 to 15 are 9 or more, unless its low byte is 1 and the cell
				// above has low byte 6, or its low byte is 2 and the cell to the left has low byte
				// 6. For example, 0x0A01 passes only if the cell above has low byte 6.
				while (isOccupied(spawnX, spawnY, characters)
						|| isPieceAt(spawnX, spawnY)
						|| (((map[spawnY][spawnX] & 0xFF00) >> 8) >= 9
								&& !((map[spawnY][spawnX] & 0xFF) == 1 && (map[spawnY - 1][spawnX] & 0xFF) == 6)
								&& !((map[spawnY][spawnX] & 0xFF) == 2 && (map[spawnY][spawnX - 1] & 0xFF) == 6))
				);
				slots[i].showAt(spawnX, spawnY);
				return;
			}
		}
	}

	/**
	 * Kinds below 4 must match exactly. Kinds 4 and 5 share slots, and setVariant gives the
	 * reused piece the requested kind.
	 */
	public final void moveTo(int kind, int posX, int posY)
	{
		for (int i = 0; i < 17; i++)
		{
			if (slots[i] == null)
			{
				break;
			}

			// Only hidden pieces are reused. If none of a matching kind is hidden, the call does
			// nothing.
			if (slots[i].visible)
			{
				continue;
			}

			if (kind < 4 && slots[i].kind == kind)
			{
				slots[i].showAt(posX, posY);
				break;
			}
			else if (kind >= 4 && (slots[i].kind == 4 || slots[i].kind == 5))
			{
				slots[i].showAt(posX, posY);
				slots[i].setVariant(kind);
				break;
			}
		}
	}

	public final void clear()
	{
		// Zeroes the counters and empties every slot. populate must run again before anything that
		// reads all 17 slots directly, such as hasActive or saveState.
		roadblockCount = (dogCount = mineCount = 0);
		for (int i = 0; i < 17; i++)
		{
			if (slots[i] != null)
			{
				slots[i] = null;
			}
		}
	}

	/**
	 * Only the first four characters are counted. Kind-0 and kind-1 pieces come back only when
	 * no character has the matching effectKind and none is already shown. dogCount caps
	 * kind-3 respawns at 5.
	 */
	public final void refill(int[][] map, Character[] characters)
	{
		int wealthGodCount = 0;
		int povertyGodCount = 0;

		for (int i = 0; i < 4; i++)
		{
			if (characters[i].effectKind == 1)
			{
				wealthGodCount++;
			}
			else if (characters[i].effectKind == 2)
			{
				povertyGodCount++;
			}
		}

		if (wealthGodCount == 0 && !hasActive(0))
		{
			relocateRandom(map, characters, 0);
		}
		if (povertyGodCount == 0 && !hasActive(1))
		{
			relocateRandom(map, characters, 1);
		}
		if (dogCount < 5 && !hasActive(3))
		{
			// The count rises before relocateRandom runs, even if no hidden kind-3 piece is left
			// to show.
			dogCount++;
			relocateRandom(map, characters, 3);
		}
	}

	/**
	 * Places 3 visible pieces and then 5+4+5 hidden ones, 17 in all, which fills every slot.
	 * dogCount starts at 1 for the visible kind-3 piece.
	 */
	public final void populate(int[][] map, Character[] characters)
	{
		dogCount = 1;
		// Visible pieces go first so their cells are already checked by isPieceAt for everything
		// placed after them.
		placeRandom(characters, 0, true);
		placeRandom(characters, 1, true);
		placeRandom(characters, 3, true);

		for (int i = 0; i < 5; i++)
		{
			placeRandom(characters, 2, false);
		}
		for (int i = 0; i < 4; i++)
		{
			placeRandom(characters, 3, false);
		}
		for (int i = 0; i < 5; i++)
		{
			placeRandom(characters, 4, false);
		}
	}

	/**
	 * The four bounds are passed through unchanged to each filled slot's paint.
	 */
	public final void drawAll(int leftBound, int topBound, int areaWidth, int areaHeight)
	{
		if (npcImages == null)
		{
			return;
		}
		for (int i = 0; i < 17; i++)
		{
			if (slots[i] != null)
			{
				slots[i].paint(npcImages, leftBound, topBound, areaWidth, areaHeight);
			}
		}
	}

	/**
	 * Returns the kind of the piece collected at the character's cell, or -1. When flag is
	 * nonzero, only kinds 4 and 5 can be collected. Counters are never taken below zero here.
	 */
	public final int collect(Character character, int flag)
	{
		int offsetX = 0, offsetY = 0;
		int matchType = -1;
		int charX = character.getGrid(1);
		int charY = character.getGrid(2);
		for (int i = 0; i < 17; i++)
		{
			if (slots[i] == null)
			{
				break;
			}
			offsetX = slots[i].getCoord(1);
			offsetY = slots[i].getCoord(2);
			// A piece counts only if it is visible and on the character's grid cell. The first
			// match ends the scan, so at most one piece is collected per call.
			if ((offsetX == charX)
					&& (offsetY == charY)
					&& slots[i].visible
					&& ((slots[i].kind == 4) || (slots[i].kind == 5) || flag == 0))
			{
				matchType = slots[i].kind;
				// Collected pieces are hidden rather than removed, so relocateRandom, moveTo or
				// refill can show them again.
				slots[i].hide();
				if (matchType == 2)
				{
					if (mineCount > 0)
					{
						mineCount--;
					}
				}
				else if (matchType == 3)
				{
					if (dogCount > 0)
					{
						dogCount--;
					}
				}
				else if ((matchType == 4) || (matchType == 5))
				{
					if (roadblockCount > 0)
					{
						roadblockCount--;
					}
				}
				break;
			}
		}
		return matchType;
	}

	/**
	 * Hides every visible piece of the kind. Already hidden ones are left as they are.
	 */
	public final void resetKind(int kind)
	{
		for (int i = 0; i < 17; i++)
		{
			if (slots[i] == null)
			{
				break;
			}
			if (slots[i].kind == kind)
			{
				if (slots[i].visible)
				{
					slots[i].hide();
				}
			}
		}
	}

	/**
	 * Only the first visible piece of this kind is tested. Near means within 3 on each axis,
	 * e.g. (10,10) and (13,7) are near.
	 */
	public final boolean isNear(int posX, int posY, int kind)
	{
		for (int i = 0; i < 17; i++)
		{
			if (slots[i] == null)
			{
				return false;
			}
			if (slots[i].kind == kind && slots[i].visible)
			{
				int px = slots[i].getCoord(1);
				int py = slots[i].getCoord(2);
				if (Math.abs(px - posX) <= 3 && Math.abs(py - posY) <= 3)
				{
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * X of the first visible piece of this kind, or -1 when there is none. getPieceY scans in the
	 * same order, so the two refer to the same piece while nothing changes between calls.
	 */
	public final int getPieceX(int kind)
	{
		for (int i = 0; i < 17; i++)
		{
			if (slots[i] == null)
			{
				return -1;
			}
			if (slots[i].kind == kind && slots[i].visible)
			{
				return slots[i].getCoord(1);
			}
		}
		return -1;
	}

	public final int getPieceY(int kind)
	{
		for (int i = 0; i < 17; i++)
		{
			if (slots[i] == null)
			{
				return -1;
			}
			if (slots[i].kind == kind && slots[i].visible)
			{
				return slots[i].getCoord(2);
			}
		}
		return -1;
	}

	/**
	 * Tiers come from nextRandom(23). A draw of 20, 21 or 22 is redrawn while mineCount, dogCount
	 * or roadblockCount respectively equals 5, and otherwise raises that counter. For example,
	 * with mineCount at 5, a draw of 20 is discarded and drawn again.
	 */
	public final int nextBonus()
	{
		int tier;
		do
		{
			tier = RandomUtil.nextRandom(23);
		}
		while ((tier == 20 && mineCount == 5) || (tier == 21 && dogCount == 5) || (tier == 22 && roadblockCount == 5));
		if (tier == 20)
		{
			mineCount++;
		}
		else if (tier == 21)
		{
			dogCount++;
		}
		else if (tier == 22)
		{
			roadblockCount++;
		}
		return tier;
	}

	/**
	 * Undoes the counter rise that nextBonus made for tiers 20 to 22. Any other value changes
	 * nothing.
	 */
	public final void releaseBonus(int kind)
	{
		if (kind == 20)
		{
			mineCount--;
		}
		else if (kind == 21)
		{
			dogCount--;
		}
		else if (kind == 22)
		{
			roadblockCount--;
		}
	}

	/**
	 * True when some visible piece has this kind. It reads all 17 slots without a null check, so
	 * every slot must be filled, as populate leaves them.
	 */
	private boolean hasActive(int kind)
	{
		for (int i = 0; i < 17; i++)
		{
			if (slots[i].kind == kind && slots[i].visible)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws one 25x25 cell of the boom strip at (48,51) per call for frames 0 to 7. The ninth call
	 * draws nothing, resets frame to 0 and returns true.
	 */
	public final boolean stepBoom()
	{
		if (frame < 8)
		{
			drawFrame(boomImage, frame, 48, 51, 25, 25);
			frame++;
			return false;
		}
		frame = 0;
		return true;
	}

	/**
	 * The clip is narrowed to one cell and the whole strip is drawn shifted left by index cells,
	 * so only that cell shows. For example, index 3 with width 25 draws the image at destX - 75.
	 * Anchor 20 is TOP | LEFT, and the old clip is restored so later drawing is unaffected.
	 */
	private void drawFrame(Image source, int index, int destX, int destY, int slotWidth, int slotHeight)
	{
		int origX = graphics.getClipX();
		int origY = graphics.getClipY();
		int origWidth = graphics.getClipWidth();
		int origHeight = graphics.getClipHeight();
		graphics.setClip(destX, destY, slotWidth, slotHeight);
		graphics.drawImage(source, destX - index * slotWidth, destY, 20);
		graphics.setClip(origX, origY, origWidth, origHeight);
	}

	/**
	 * One run is ten calls: nine draw a 32x32 fog cell at (44,44), and the tenth resets frame and
	 * returns true. Even frames 0, 2, 4, 6 and 8 use cells 0, 2, 1, 0 and 2 via frame % 3, while
	 * odd frames always use cell 1.
	 */
	public final boolean stepFog()
	{
		if (frame < 9)
		{
			if (frame % 2 == 0)
			{
				drawFrame(fogImage, frame % 3, 44, 44, 32, 32);
			}
			else
			{
				drawFrame(fogImage, 1, 44, 44, 32, 32);
			}
			frame++;
			return false;
		}
		frame = 0;
		return true;
	}

	/**
	 * Compares grid cells of characters 0 to 3 only, so the array needs at least four non-null
	 * entries.
	 */
	public static boolean isOccupied(int x, int y, Character[] characters)
	{
		for (int i = 0; i < 4; i++)
		{
			int px = characters[i].getGrid(1);
			int py = characters[i].getGrid(2);
			if (x == px && y == py)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Hidden pieces never count here, whatever coordinates they hold.
	 */
	public final boolean isPieceAt(int x, int y)
	{
		for (int i = 0; i < 17; i++)
		{
			if (slots[i] == null)
			{
				return false;
			}
			int px = slots[i].getCoord(1);
			int py = slots[i].getCoord(2);
			if (x == px && y == py && slots[i].visible)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Packs 6 ints per slot into indexes 0 to 101, then the three counters into 102 to 104. Every
	 * slot must be filled.
	 */
	public final int[] saveState()
	{
		int[] result = new int[105];
		for (int i = 0; i < 17; i++)
		{
			int[] snapshot = slots[i].saveState();
			for (int j = 0; j < 6; j++)
			{
				result[i * 6 + j] = snapshot[j];
			}
		}
		result[102] = mineCount;
		result[103] = dogCount;
		result[104] = roadblockCount;
		return result;
	}

	public final void restoreState(int[] snapshot)
	{
		for (int i = 0; i < 17; i++)
		{
			slots[i].loadState(snapshot, i);
		}
		mineCount = snapshot[264];
		dogCount = snapshot[265];
		roadblockCount = snapshot[266];
	}
}
