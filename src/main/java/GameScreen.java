/*
 * Runs the board game screen for four players on a 50 by 50 isometric tile map. The constructor
 * loads map cells and tile scores from resources, then the images. render draws the ground and
 * upper tile layers, then board items, then players, then the ranking bars, all around the view
 * tile tileX, tileY. handleInput and movePlayer move the current player and report landing events,
 * while advanceTurn rotates players and settles ownership income at the end of each round. The
 * cell bits in map and the per-tile values in tileState are shared by drawing, movement, scoring
 * and saveState/loadState.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
	/**
	 * 记录当前主角
	 */
	public int currentPlayer;
	/**
	 * 还有几步走
	 */
	public int stepsLeft;
	/**
	 * 界面上的基准x
	 */
	public int tileOffsetX;
	
	/**
	 * 界面上的基准y
	 */
	public int tileOffsetY;
	
	/**
	 * 背景的地图矩形的基准点的x(也就是玩家所在方格的x)
	 */
	public int tileX;
	
	/**
	 * 背景的地图矩形的基准点的y(也就是玩家所在方格的y)
	 */
	public int tileY;
	/**
	 * 医院所在的x
	 */
	public int hospitalX;
	/**
	 * 医院所在的y
	 */
	public int hospitalY;
	/**
	 * 监狱所在的x
	 */
	public int prisonX;
	/**
	 * 监狱所在的y
	 */
	public int prisonY;
	/**
	 * 当前关卡
	 */
	public int level;
	/**
	 * 统计轮数，满15轮后游戏结束
	 */
	public int turnCount;
	/**
	 * 排序背景图
	 */
	public Image rankBackground;
	/**
	 * type=0 1m菱形砖块，type=1 2m挑战砖块，type=2 6m梯子砖块
	 * 需要显示的砖块
	 */
	public Image[] tileImages = new Image[3];
	/**
	 * 角色头像
	 */
	public Image headImage;
	/**
	 * 菜单，当前玩家动的时候显示的投筛子地
	 */
	public Image menuImage;
	/**
	 * 标题背景
	 */
	public Image titleImage;
	/**
	 * 地图上的格子信息，每个int表示一个格子
	 * 低8位表示地面砖块类型，8-15位表示上层砖块类型
	 * 最高8位表示该格子在tileState中的下标
	 */
	public int[][] map = new int[50][50];
	/**
	 * 方格的对应的分值
	 */
	public int [] tileScores = new int[54];
	/**
	 * 动态格子状态：低4位为占据该格的玩家序号+1，4-7位为宝物等级，8-11位为每轮递减的计数
	 * 55-59直接存放玩家序号+1
	 */
	public int tileState[] = new int[60];
	
	/**
	 * Set only by getTileEvent, to the tileState index read from the top byte of the landed cell
	 * or of its neighbour above or to the left.
	 */
	public int tileData;
	/**
	 * Target of every drawing call in this class; supplied by the constructor and not replaced by
	 * reset.
	 */
	public Graphics graphics = null;
	/**
	 * 显示地图半径（方格）
	 */
	public int viewRadiusX = 11;

	/**
	 * With a radius of 11, drawMap visits 23 columns and 23 rows around the view tile and skips
	 * any that fall outside the 50 by 50 map.
	 */
	public int viewRadiusY = 11;
	/**
	 * 可视矩形宽度
	 */
	public int viewWidth = 132;
	
	/**
	 * viewWidth and viewHeight are the right and bottom limits of drawMap's culling test on a
	 * tile's draw origin.
	 */
	public int viewHeight = 124;
	
	/**
	 * scrollX and scrollY shift the left and top culling limits: with scrollY 26, a tile is drawn
	 * only when its origin y is at least -17 + 26 = 9.
	 */
	public int scrollX = 0;
	
	public int scrollY = 26;
	
	/**
	 * reset runs first so the cleared tileState and default offsets are in place before map data
	 * and images load; hospital and prison coordinates stay 0 until findHospitalAndPrison runs.
	 */
	public GameScreen(Graphics graphics) {
		this.graphics = graphics;
		reset();
		loadMapData();
		loadImages();
	}

	/**
	 * Builds a big-endian int from the first four bytes, masking each with 0xFF so negative bytes
	 * do not sign-extend; {0, 0, 1, 2} gives 258.
	 */
	private static int bytesToInt(byte[] mapData) {
		int mapNumber = 0;
		for (int i = 0; i < 4; i++) {
			mapNumber = (mapNumber << 8) | (mapData[i] & 0xFF);
		}
		return mapNumber;
	}

	public final void loadMapData() {
		int length = 0;
		int mapNumber = 0;
		int i = 0;
		InputStream mapStream = null;
		// Sized for 2500 cells of four bytes each, plus four more bytes.
		byte[] bytes = new byte[50 * 50 * 4 + 4];
		byte[] tileScoreBytes = new byte[60];
		try {
			mapStream = this.getClass().getResourceAsStream("/res/map/map.dat");
		} catch (Exception e) {
		}
		// Reads up to 4 bytes per pass, advancing by what was read, until read returns -1 at end
		// of stream or fails.
		while (length >= 0) {
			try {
				length = mapStream.read(bytes, mapNumber, 4);
			} catch (IOException e) {
				length = -1;
			}
			// On the final -1 the offset drops by one, but the loop then ends and the offset is
			// not used again.
			mapNumber += length;
		}
		try {
			mapStream.close();
		} catch (IOException e) {
		}
		// 文件中每个格子按小端序存放
		byte[] cellBytes = new byte[4];
		for (int row = 0; row < 50; row++) {
			for (int col = 0; col < 50; col++) {
				for (int b = 0; b < 4; b++) {
					// Cell (row 1, col 2) starts at byte 4 * (2 + 50) = 208; reversing the four
					// bytes lets bytesToInt read them as little-endian, so 01 00 00 00 becomes 1.
					cellBytes[3 - b] = bytes[4 * (col + 50 * row) + b];
				}
				map[row][col] = bytesToInt(cellBytes);
			}
		}
		// Resets the read result so the second loop starts; i counts the bytes stored into
		// tileScoreBytes.
		length = 0;
		try {
			mapStream = this.getClass().getResourceAsStream("/res/map/map.hos");
		} catch (Exception e) {
		}
		while (length >= 0) {
			try {
				length = mapStream.read(tileScoreBytes, i, 1);
			} catch (IOException e) {
				length = -1;
			}
			i++;
		}
		try {
			mapStream.close();
		} catch (IOException e) {
		}
		for (int index = 0; index < 54; index++) {
			// Copies the first 54 bytes, each widened as a signed byte, so scores range from -128
			// to 127.
			tileScores[index] = tileScoreBytes[index];
		}
	}

	private void loadImages() {
		// An exception from any load skips the remaining loads and leaves those fields null;
		// drawMap returns early when any tile image is null, and drawRanking when rankBackground
		// is null.
		try {
			rankBackground = Image.createImage("/res/pics/buttom_bg.png");
			titleImage = Image.createImage("/res/pics/buttom_title.png");
			headImage = Image.createImage("/res/character/head.png");
			tileImages[0] = Image.createImage("/res/map/1.png");
			tileImages[1] = Image.createImage("/res/map/2.png");
			tileImages[2] = Image.createImage("/res/map/3.png");
			menuImage = Image.createImage("/res/pics/buttom_menu.png");
		} catch (Exception e) {
		}
	}
/**
 * 画图
 * @param image
 * @param x
 * @param y
 */
	private void drawImageAt(Image image, int x, int y) {
		graphics.drawImage(image, x, y, 20);
	}

	private void drawRanking(Character[] characterArr) {
		if (rankBackground == null) {
			return;
		}
		
		// Tiles the top bar across the 132-pixel width, with one extra copy so a partial tile
		// reaches the edge; a 40-pixel image gives 4 copies covering 160 pixels.
		for (int i = 0; i < 132 / rankBackground.getWidth() + 1; i++) {
			drawImageAt(rankBackground, i * rankBackground.getWidth(), 0);
		}
		// The second row starts half a tile left of 0 and adds one more copy, giving a staggered
		// brick pattern under the first row.
		for (int i = 0; i < 132 / rankBackground.getWidth() + 2; i++) {
			drawImageAt(rankBackground, (2 * i - 1) * rankBackground.getWidth() / 2, rankBackground.getHeight());
		}
		graphics.setColor(0);
		graphics.drawString("排名", 2, rankBackground.getHeight() / 2, 20);
		// Sorts player indices by assets, highest first; ties keep their earlier order.
		int[] sortRank = new int[4];
		// Slot 0 keeps its default of 0, so the order starts as 0, 1, 2, 3; order refers to this
		// same array.
		sortRank[1] = 1;
		sortRank[2] = 2;
		sortRank[3] = 3;
		int[] order = sortRank;
		for (int i = 0; i < 4; i++) {
			for (int j = i + 1; j < 4; j++) {
				if (characterArr[order[j]].assets > characterArr[order[i]].assets) {
					int tmp = order[i];
					order[i] = order[j];
					order[j] = tmp;
				}
			}
		}
		// Fill colour for the highlight box drawn behind the current player's head below.
		switch (currentPlayer) {
		case 0:
			graphics.setColor(177, 92, 252);
			break;
		case 1:
			graphics.setColor(58, 237, 50);
			break;
		case 2:
			graphics.setColor(203, 140, 7);
			break;
		case 3:
			graphics.setColor(255, 104, 51);
			break;
		}
		for (int i = 0; i < 4; i++) {
			// An eliminated player leaves its slot blank; slot i sits at x = 30 + 24 * i, and the
			// head frame is read at 22 * (kind - 1), so kind 2 reads from x 22.
			if (!characterArr[order[i]].eliminated) {
				if (order[i] == currentPlayer) {
					graphics.fillRect(30 + (24 * i), 2, 22, 21);
				}
				drawImageClipped(headImage, 22 * (characterArr[order[i]].kind - 1), 0, 30 + (i * 24), 2, 22, 21);
			}
		}
		// Four bottom rows are stacked upward from y 176, with odd rows staggered by half a tile;
		// a 20-pixel image puts them at y 156, 136, 116 and 96.
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < (132 / rankBackground.getWidth()) + 1 + (row % 2); col++) {
				if (row % 2 == 0) {
					drawImageAt(rankBackground, col * rankBackground.getWidth(), 176 - ((row + 1) * rankBackground.getHeight()));
				} else {
					drawImageAt(rankBackground, (2 * col - 1) * rankBackground.getWidth() / 2, 176 - ((row + 1) * rankBackground.getHeight()));
				}
			}
		}
		// Two 26 by 13 labels are cut side by side from the title strip and placed at x 4 on the
		// bottom bars.
		drawImageClipped(titleImage, 0, 0, 4, 156, 26, 13);
		drawImageClipped(titleImage, 26, 0, 4, 140, 26, 13);
		characterArr[currentPlayer].drawScore();
		characterArr[currentPlayer].drawLotCount();
	}

	private void drawPlayers(Character[] characterArr) {
		// Walks from the player after the current one round to the current one, so the current
		// player is painted last and on top; with current 2 the order is 3, 0, 1, 2.
		for (int index = currentPlayer + 1; index < currentPlayer + 5; index++) {
			int grid = characterArr[index % 4].getGrid(1);
			int grid2 = characterArr[index % 4].getGrid(2);
			if (index % 4 == currentPlayer) {
				// The current player stays at the fixed anchor 44, 65; the others are placed from
				// tileOffsetX, tileOffsetY by their grid distance from the view tile.
				characterArr[index % 4].paint(44, 65, grid - tileX, grid2 - tileY);
			} else {
				characterArr[index % 4].paint(tileOffsetX, tileOffsetY, grid - tileX, grid2 - tileY);
			}
		}
	}

	private void centerView(Board board) {
		// Board items are drawn with the same offset and view tile as drawMap so they line up with
		// the tiles.
		board.drawAll(tileOffsetX, tileOffsetY, tileX, tileY);
	}
/**
 * 设置玩家所在方格的位置信息
 * @param gridX
 * @param gridY
 */
	public final void setPosition(int gridX, int gridY) {
		this.tileX = gridX;
		tileY = gridY;
	}
/**
 * 把当前玩家所在的方格信息同步到数据
 * @param characterArr
 */
	public final void syncPosition(Character[] characterArr) {
		this.tileX = characterArr[currentPlayer].getGrid(1);
		tileY = characterArr[currentPlayer].getGrid(2);
	}
/**
 * 更新当前玩家的位置，砖块，背景等的显示
 * @param characterArr
 * @param board
 */
	public final void render(Character[] characterArr, Board board) {
		// The call order sets the layering: map, then board items, then players, with the ranking
		// bars drawn over everything.
		drawMap(tileX, tileY);
		centerView(board);
		drawPlayers(characterArr);
		drawRanking(characterArr);
	}

/**
 * 游戏画面输入处理
 * @param menuImage
 * @param characterArr
 * @param board
 * @return 返回-1表示直接忽略此次输入，其余值表示要处理的事件
 */
	public final int handleInput(Image menuImage, Character[] characterArr, Board board) {
		// Returns 1-7 from movePlayer or the detention timer; -1 means nothing to act on.
		if (menuImage == null) {
			return -1;
		}

		// While rolling, the dice face for stepsLeft is drawn and nothing else happens; the
		// menuImage parameter, not the field, is the one checked and passed here.
		if (characterArr[currentPlayer].state == Character.STATE_ROLL) {
			characterArr[currentPlayer].drawDice(menuImage, stepsLeft);
			return -1;
		}

		// While walking, each call advances through movePlayer until stepsLeft reaches 0.
		if (characterArr[currentPlayer].state == Character.STATE_WALK && stepsLeft > 0) {
			return movePlayer(characterArr, board);
		}

		if (characterArr[currentPlayer].state == Character.STATE_DETAINED) {
			int timerKind;
			// Detention timer kind 0 ends the turn with event 6 and kind 1 with event 7; any other
			// kind keeps the player waiting.
			if ((timerKind = characterArr[currentPlayer].getTimerKind()) == 0) {
				characterArr[currentPlayer].enterEnd();
				return 6;
			}
			if (timerKind == 1) {
				characterArr[currentPlayer].enterEnd();
				return 7;
			}
			return -1;
		}
		return -1;
	}
/**
 * 重置界面状态
 */
	public final void reset() {
		currentPlayer = 0;
		stepsLeft = 0;
		// 44, 65 is the screen anchor of the view tile; movePlayer and drawPlayers use the same
		// pair.
		tileOffsetX = 44;
		tileOffsetY = 65;
		tileX = 0;
		tileY = 0;
		hospitalX = 0;
		hospitalY = 0;
		prisonX = 0;
		prisonY = 0;
		level = 1;
		turnCount = 0;
		currentTime();
		// Only the dynamic tile state is cleared; map cells and tileScores keep their loaded
		// values.
		clearArray(tileState);
	}

	private static void clearArray(int[] array) {
		for (int i = array.length - 1; i >= 0; i--) {
			array[i] = 0;
		}
	}

	/**
	 * Columns are scanned by x, rows by y; when several cells match, the last one scanned wins.
	 * Upper layer 0 marks the hospital and 1 marks the prison.
	 */
	public final void findHospitalAndPrison() {
		for (int i = 0; i < 50; i++) {
			for (int j = 0; j < 50; j++) {
				int layer;
				// 65280 masks bits 8-15, the upper layer; j indexes rows, so the Y fields receive
				// the row.
				if ((layer = (map[j][i] & 65280) >> 8) == 0) {
					hospitalX = i;
					hospitalY = j;
				} else if (layer == 1) {
					prisonX = i;
					prisonY = j;
				}
			}
		}
	}

	private int movePlayer(Character[] characterArr, Board board) {
		if (((map[tileY][tileX] & 65280) >> 8) < 9 && tileOffsetX == 44) {
			// Directions that differ by 2 (0 and 2, 1 and 3) are opposites, so the loop re-chooses
			// until the new direction is not a reversal. A new direction is picked only at the
			// anchor and only on cells whose upper layer is below 9.
			int previousDirection = characterArr[currentPlayer].direction;
			characterArr[currentPlayer].chooseDirection(map);
			// 不允许原路返回
			while (Math.abs(characterArr[currentPlayer].direction - previousDirection) == 2) {
				characterArr[currentPlayer].chooseDirection(map);
			}
		}
		switch (characterArr[currentPlayer].direction) {
		case 0:
			tileOffsetX += 16;
			tileOffsetY -= 8;
			break;
		case 1:
			tileOffsetX -= 16;
			tileOffsetY -= 8;
			break;
		case 2:
			tileOffsetX -= 16;
			tileOffsetY += 8;
			break;
		case 3:
			tileOffsetX += 16;
			tileOffsetY += 8;
			break;
		}
		// Starting from 44, a step of 16 either way leaves tileOffsetX - 44 at 16 or -16, both 0
		// mod 16, so the call snaps back to the anchor and completes a whole cell move.
		if ((tileOffsetX - 44) % 16 == 0) {
			tileOffsetX = 44;
			tileOffsetY = 65;
			// Direction 0 moves +y, 1 moves +x, 2 moves -y and 3 moves -x on the map grid.
			switch (characterArr[currentPlayer].direction) {
			case 0:
				tileY++;
				break;
			case 1:
				tileX++;
				break;
			case 2:
				tileY--;
				break;
			case 3:
				tileX--;
				break;
			}
			characterArr[currentPlayer].setGrid(tileX, tileY);
			// A step is spent on cells whose upper layer is below 9, on ground 1 with ground 6
			// directly above it (y - 1), or on ground 2 with ground 6 to its left (x - 1); other
			// cells are crossed without spending a step.
			if ((((map[tileY][tileX] & 65280) >> 8) < 9)
					|| (((map[tileY][tileX] & 255) == 1) && ((map[tileY - 1][tileX] & 255) == 6))
					|| (((map[tileY][tileX] & 255) == 2) && ((map[tileY][tileX - 1] & 255) == 6))) {
				stepsLeft--;
				int collected;
				// A collect result of 4 or more ends the walk at once with event 5. Otherwise, on
				// the last step, results 0 to 3 become events 1 to 4 (2 gives 3), and a negative
				// result gives 0.
				if ((collected = board.collect(characterArr[currentPlayer], stepsLeft)) >= 4) {
					stepsLeft = 0;
					characterArr[currentPlayer].stopAnimation();
					return 5;
				}
				if (stepsLeft == 0) {
					characterArr[currentPlayer].stopAnimation();
					if (collected >= 0 && collected < 4) {
						return collected + 1;
					}
					if (collected >= 4) {
						return 5;
					}
					return 0;
				}
			}
		}
		return -1;
	}

	private static long currentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * 显示指定位置、指定截取的图片
	 * 
	 * @param mapx
	 *            源图的X坐标
	 * @param mapy
	 *            源图的Y坐标
	 * @param destx
	 *            目的图的X坐标
	 * @param desty
	 *            目的图的Y坐标
	 * @param w
	 *            图片的宽
	 * @param h
	 *            图片的高
	 */
	private void drawImageClipped(Image image, int mapx, int mapy, int destx, int desty, int w, int h) {
		// Saves the current clip, clips to the destination rectangle and draws the whole image
		// shifted so that source point (mapx, mapy) lands on (destx, desty), then restores the
		// clip. For example, mapx 64 with destx 10 draws the image at x -54 and shows only source
		// x 64 to 64 + w.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setClip(destx, desty, w, h);
		graphics.drawImage(image, destx - mapx, desty - mapy, 20);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private void drawMap(int tileStartX, int tileStartY) {
		if (tileImages[0] == null || tileImages[1] == null || tileImages[2] == null) {
			return;
		}
		
		// The ground pass projects each cell isometrically: x moves 16 per unit of (dx - dy) and y
		// moves 8 per unit of (dx + dy), so dx 1, dy 0 lands at 60, 73 from the anchor. All ground
		// is drawn before the upper pass so raised tiles overlap the ground around them.
		for (int dx = 0 - viewRadiusX; dx <= viewRadiusX; dx++) {
			if ((tileStartX + dx) < 0 || (tileStartX + dx) >= 50) {
				continue;
			}
			for (int dy = 0 - viewRadiusY; dy <= viewRadiusY; dy++) {
				if ((tileStartY + dy) < 0 || (tileStartY + dy) >= 50) {
					continue;
				}
				
				int tile = map[tileStartY + dy][tileStartX + dx] & 255;
				int drawX = tileOffsetX + (dx - dy) * 32 / 2 + 0;
				int drawY = tileOffsetY + (dx + dy) * 16 / 2;
				if ((drawX >= -33 + scrollX) && (drawY >= -17 + scrollY) && (drawX <= viewWidth) && (drawY <= viewHeight)) {
					// Ground 6 uses frame 6 plus the owner held in the low 4 bits of its tileState
					// slot, which is indexed by the cell's top byte: unowned shows frame 6 and
					// player 0 shows frame 7. Ground 255 draws nothing.
					if (tile == 6) {//动态宝物砖块
						int owner = tileState[(map[tileStartY + dy][tileStartX + dx] & (-16777216)) >> 24]
								& 15;

						// 1m菱形砖块
						drawImageClipped(tileImages[0], 32 * (tile + owner), 0,
								tileOffsetX + (dx - dy) * 32 / 2 + 0,
								tileOffsetY + (dx + dy) * 16 / 2, 32, 15);
					} else if ((tile != 255)) {// 1m菱形砖块
						drawImageClipped(tileImages[0], 32 * tile, 0, tileOffsetX + (dx - dy) * 32 / 2 + 0, tileOffsetY + (dx + dy) * 16 / 2, 32, 15);
					}
				}
			}
		}
		// 2m砖块
		for (int dx = 0 - viewRadiusX; dx <= viewRadiusX; dx++) {
			if ((tileStartX + dx) < 0 || (tileStartX + dx) >= 50) {
				continue;
			}
			for (int dy = 0 - viewRadiusY; dy <= viewRadiusY; dy++) {
				if ((tileStartY + dy) < 0 || (tileStartY + dy) >= 50) {
					continue;
				}
				int layerX = tileOffsetX + (dx - dy) * 32 / 2 - 7 + 0;
				int layerY = tileOffsetY + (dy + dx) * 16 / 2 - 1;
				if ((layerX >= -33 + scrollX) && (layerY >= -17 + scrollY)
						&& (layerX <= viewWidth) && (layerY <= viewHeight)) {
					int layer;
					// Upper layers 0 to 49 come from the 46 by 19 strip, shifted 7 left and 1 up;
					// layers 50 to 254 use frame layer - 50 of the 32 by 38 strip, raised 22
					// pixels; 255 draws nothing.
					if ((layer = (map[tileStartY + dy][tileStartX + dx] & 65280) >> 8) < 50) {// 2m现不加宝物砖块
						drawImageClipped(tileImages[1], 46 * layer, 0, tileOffsetX
								+ (dx - dy) * 32 / 2 - 7 + 0, tileOffsetY + (dy + dx)
								* 16 / 2 - 1, 46, 19);
					} else if ((layer != 255)) {
						// 2m加宝物砖块
						drawImageClipped(tileImages[2], 32 * (layer - 50), 0,
								tileOffsetX + (dx - dy) * 32 / 2 - 0 + 0,
								tileOffsetY + (dx + dy) * 16 / 2 - 22, 32, 38);
					}
					// 动态宝物
					int tile = map[tileStartY + dy][tileStartX + dx] & 255;
					int drawX = tileOffsetX + (dx - dy) * 32 / 2 - 0 + 0;
					int drawY = tileOffsetY + (dx + dy) * 16 / 2 - 22;
					if ((drawX >= -33 + this.scrollX)
							&& (drawY >= -17 + this.scrollY)
							&& (drawX <= viewWidth) && (drawY <= viewHeight)) {
						if (tile == 6) {// 6m动态宝物
							int state;
							if (((state = tileState[(map[tileStartY + dy][tileStartX
									+ dx] & (-16777216)) >> 24])
									& 240) != 0) {
								// The gem level in bits 4-7 selects frame 5 - level of the tall
								// strip, so level 2 reads from x 96; level 0 draws no gem.
								int gemLevel = (state & 240) >> 4;
								drawImageClipped(tileImages[2], 32 * (5 - gemLevel), 0,
										tileOffsetX + (dx - dy) * 32 / 2 - 0 + 0,
										tileOffsetY + (dx + dy) * 16 / 2 - 22, 32,
										38);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 获取方格信息
	 * 
	 * @return 如果返回 -1 表示什么都不做，否则返回要处理的方格事件类型
	 */
	public final int getTileEvent() {
		// An upper layer of 0 to 8 is returned as the event itself, except 7, which returns 11 and
		// stores the cell's index in tileData. Ground 1 and 2 return 10 with the index from the
		// cell above or to the left, the same neighbours movePlayer checks.
		if (((map[tileY][tileX] & 65280) >> 8) < 9) {
			int i;
			if ((i = (map[tileY][tileX] & 65280) >> 8) == 7) {
				tileData = (map[tileY][tileX] & (-16777216)) >> 24;
				return 11;
			}
			return i;
		}
		if ((map[tileY][tileX] & 255) == 1) {
			tileData = (map[tileY - 1][tileX] & (-16777216)) >> 24;
			return 10;
		}
		if ((map[tileY][tileX] & 255) == 2) {
			tileData = (map[tileY][tileX - 1] & (-16777216)) >> 24;
			return 10;
		}
		return -1;
	}

	private void clearOccupiedTiles(Character[] characterArr) {
		int owner;
		for (int i = 0; i < 60; i++) {
			// Clears the owner bits of tiles held by eliminated players; the 65520 mask keeps bits
			// 4-15, which hold the gem level and the countdown.
			if ((owner = tileState[i] & 15) != 0) {
				if (characterArr[owner - 1].eliminated) {
					tileState[i] &= 65520;
				}
			}
		}
	}

	private void updateEntities(Character[] characterArr, Scoreboard scoreboard) {
		// Lots and assets are rebuilt from zero each round; for players still in the game,
		// holdings of kinds 0 and 1 are valued through scoreboard.payout.
		for (int i = 0; i < 4; i++) {
			characterArr[i].resetLots();
			characterArr[i].resetAssets();
			if (!characterArr[i].eliminated) {
				if (characterArr[i].getCount(0) != 0) {
					characterArr[i].addAssets(scoreboard.payout(0, characterArr[i].getCount(0)));
				}
				if (characterArr[i].getCount(1) != 0) {
					characterArr[i].addAssets(scoreboard.payout(1, characterArr[i].getCount(1)));
				}
			}
		}
		for (int i = 0; i < 60; i++) {
			// Slots 55-59 hold a player number plus one. Each gives that player a lot, a fifth of
			// scoreboard.total as score and 10000 assets, or is freed when that player is
			// eliminated.
			if (i >= 55 && tileState[i] > 0) {
				int player = tileState[i] - 1;
				if (!characterArr[player].eliminated) {
					int bonus = scoreboard.total / 5;
					characterArr[player].addLot();
					characterArr[player].addScore(bonus);
					characterArr[player].addAssets(10000);
				} else {
					tileState[i] = 0;
				}
			} else {
				int owner = tileState[i] & 15;
				// Bits 8-11 count down by one per round (256 is 1 << 8) and stop at 0.
				if ((tileState[i] & 3840) != 0) {
					tileState[i] -= 256;
				}
				if (owner != 0) {
					if (!characterArr[owner - 1].eliminated) {
						characterArr[owner - 1].addLot();
						// An owned tile yields a lot plus tileScores[i] * 500 plus the gem level *
						// 100; a score of 3 with level 2 gives 1700.
						characterArr[owner - 1].addAssets(tileScores[i] * 500);
						characterArr[owner - 1].addAssets(((tileState[i] & 240) >> 4)
								* 100);
					} else {
						tileState[i] &= 65520;
					}
				}
			}
		}
	}
/**
 * 根据当前玩家的state值，来确定游戏的流程
 * @param characterArr
 * @param scoreboard
 * @param board
 * @return 满15轮时返回true，否则返回false
 */
	public final boolean advanceTurn(Character[] characterArr, Scoreboard scoreboard, Board board) {
		boolean finished = false;

		// Nothing changes until the current player reaches STATE_DONE.
		if (characterArr[currentPlayer].state == Character.STATE_DONE) {
			clearOccupiedTiles(characterArr);
			// Skips eliminated players; wrapping to player 0 closes a round and runs settlement,
			// refill and scoring in that order.
			do {
				currentPlayer++;
				currentPlayer %= 4;
				if (currentPlayer == 0) {
					turnCount++;
					// On the 15th round the counter resets and true is returned, but settlement
					// still runs for that round.
					if (turnCount >= 15) {
						turnCount = 0;
						finished = true;
					}
					scoreboard.settle(characterArr);
					board.refill(map, characterArr);
					updateEntities(characterArr, scoreboard);
					for (int i = 0; i < 4; i++) {
						// Each player can raise level by one per round once score / 100000 reaches
						// it: two players at 250000 take level from 1 to 3 in one round.
						if ((characterArr[i].score / 100000) >= level) {
							level++;
						}
						if (!characterArr[i].eliminated) {
							characterArr[i].tick();
						}
					}
				}
				// endTurn is called on every player the loop lands on, including eliminated ones
				// it then skips.
				characterArr[currentPlayer].endTurn();
			} while (characterArr[currentPlayer].eliminated);
		}
		return finished;
	}

	/**
	 * 画菜单条
	 * characterArr 玩家数组
	 * selected   当前选中的按钮
	 */
	public final void drawMenuButtons(Character[] characterArr, int selected) {
		// The bar is drawn only in the idle state: frames 5-9 of the menu strip become five 18 by
		// 18 buttons, two at y 136 starting from x 88 and three at y 156 starting from x 75.
		if (characterArr[currentPlayer].state == Character.STATE_IDLE) {
			int index;
			for (index = 0; index < 5; index++) {
				if (index < 2) {
					drawImageClipped(menuImage, (5 + index) * 18, 0,
							88 + index * 18 + 0, 136, 18, 18);
				} else {
					drawImageClipped(menuImage, (5 + index) * 18, 0,
							75 + (index - 2) * 18 + 0, 156, 18, 18);
				}
			}
			if (characterArr[currentPlayer].computer) {
				return;
			}
			// For human players, the selected button is redrawn with its highlight frame, the same
			// index within frames 0-4; for example, selected 3 is drawn at x 93, y 156.
			if (selected < 2) {
				drawImageClipped(menuImage, selected * 18, 0,
						88 + selected * 18 + 0, 136, 18, 18);
			} else {
				drawImageClipped(menuImage, selected * 18, 0,
						75 + (selected - 2) * 18 + 0, 156, 18, 18);
			}
		}
	}

	public final int[] saveState() {
		// Holds 125 ints: five header values, then, for each of the 60 slots, bits 8-15 followed
		// by bits 0-7; higher bits are not kept.
		int[] state = new int[125];
		state[0] = currentPlayer;
		state[1] = tileX;
		state[2] = tileY;
		state[3] = level;
		state[4] = turnCount;
		for (int i = 0; i < 60; i++) {
			state[5 + i * 2] = (tileState[i] & 65280) >> 8;
			state[6 + i * 2] = tileState[i] & 255;
		}
		return state;
	}

	 public final void loadState(int[] stateValues, Character[] characterArr) {
		// Reads from offset 267, not 0, so the saved block must sit there; slot 3's pair is at 278
		// and 279. Lots are added on top of each character's current count.
		currentPlayer = stateValues[267];
		tileX = stateValues[268];
		tileY = stateValues[269];
		level = stateValues[270];
		turnCount = stateValues[271];
		for (int i = 0; i < 60; i++) {
			// Rebuilds each tileState from a high byte and a low byte, and adds a lot for each
			// owner found.
			tileState[i] = (stateValues[272 + i * 2] << 8)
					+ stateValues[272 + i * 2 + 1];
			int owner;
			if ((owner = tileState[i] & 15) != 0) {
				characterArr[owner - 1].addLot();
			}
		}
	}
	
	 
	 public final void scrollLeft(){
		 // Moves the view tile without moving any player; when x starts inside the range 4 to 40,
		 // it stays inside it.
		 if(tileX > 4){
		 tileX--;
		 }
	 }
	 
	 public final void scrollRight(){
		 if(tileX < 40){
		 tileX++;
		 }
	 }
	 
	 
     /**
      * Applies the same 4 to 40 limits to y.
      */
     public final void scrollUp(){
    	 if(tileY > 4){
    	 tileY--;
    	 }

     }
 
     public final void scrollDown(){
    	 if(tileY < 40){
    	 tileY++;
    	 }
     }


	 public final int getHospitalCoord(int side) {
		 // Side 1 gives x, side 2 gives y, and any other value gives -1; both coordinates are 0
		 // until findHospitalAndPrison runs.
		 if(side == 1){
		 return hospitalX;
		 }
		 if(side == 2){
		 return hospitalY;
		 }
		 return -1;
	 }

	 public final int getPrisonCoord(int side) {
		 // Uses the same side values as getHospitalCoord, for the prison cell.
		 if(side == 1){
		 return prisonX;
		 }
		 if(side == 2){
		 return prisonY;
		 }
		 return -1;
	 }
}
