/*
 * Loads GameScreen on its own, outside the running MIDlet, and reads its 50x50 map, where each
 * cell packs a ground code in bits 0-7, an upper code in bits 8-15 and an index in bits 24-31. One
 * test walks a player from every cell whose upper code is below 9, in all four directions, by the
 * game's own handleInput. The other counts lots, landmarks and tiles over the whole map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The board map as GameScreen loads it, and walks over it by the game's own movement. */
public class MapTest extends GameHarness {

	private static GameScreen screen;

	@BeforeClass
	public static void load() throws Exception {
		screen = new GameScreen(Image.createImage(132, 176).getGraphics());
	}

	private static int ground(int x, int y) {
		return screen.map[y][x] & 0xFF;
	}

	private static int upper(int x, int y) {
		return (screen.map[y][x] & 0xFF00) >> 8;
	}

	private static int index(int x, int y) {
		return (screen.map[y][x] & 0xFF000000) >> 24;
	}

	/** A cell a walker stops on: a road cell, or a road cell beside a lot. */
	private static boolean road(int x, int y) {
		// A stop is a cell with an upper code below 9, or ground 1 under a lot (ground 6), or
		// ground 2 right of a lot, matching the roads the lot test below requires next to each
		// lot.
		return upper(x, y) < 9 || ground(x, y) == 1 && ground(x, y - 1) == 6 || ground(x, y) == 2 && ground(x - 1, y) == 6;
	}

	@Test
	public void walksFromEveryRoadCellStayOnTheRoadsAndOnTheBoard() throws Exception {
		Board board = new Board(screen.graphics);
		Character[] players = new Character[4];
		for (int i = 0; i < 4; i++) {
			players[i] = new Character(screen.graphics);
		}
		Image dice = Image.createImage(114, 19);
		// The fixed seed makes every run walk the same path; the dice image is a blank one given
		// to handleInput.
		RandomUtil.random = new Random(7);
		for (int y = 0; y < 50; y++) {
			for (int x = 0; x < 50; x++) {
				if (upper(x, y) >= 9) {
					continue;
				}
				for (int direction = 0; direction < 4; direction++) {
					players[0].setGrid(x, y);
					players[0].direction = direction;
					players[0].state = Character.STATE_WALK;
					// The walker's screen position is synced before each walk of 40 steps; 400
					// frames must be enough to use up every step, or the final assert fails.
					screen.currentPlayer = 0;
					screen.syncPosition(players);
					screen.stepsLeft = 40;
					for (int frame = 0; frame < 400 && screen.stepsLeft > 0; frame++) {
						screen.handleInput(dice, players, board);
						assertTrue("left the road at " + players[0].gridX + "," + players[0].gridY + " from " + x + "," + y,
								road(players[0].gridX, players[0].gridY));
					}
					assertEquals(0, screen.stepsLeft);
				}
			}
		}
	}

	@Test
	public void theBoardHoldsEveryLotLandmarkAndTileTheGameNames() throws Exception {
		// Each of the 54 lot indices must appear exactly once, with a price from 1 to 127.
		int[] lots = new int[54];
		int[] landmarks = new int[5];
		int[] tiles = new int[9];
		for (int y = 0; y < 50; y++) {
			for (int x = 0; x < 50; x++) {
				if (ground(x, y) == 6) {
					lots[index(x, y)]++;
					assertTrue("lot " + index(x, y) + " beside a road", ground(x + 1, y) == 2 || ground(x, y + 1) == 1);
				}
				if (upper(x, y) < 9) {
					tiles[upper(x, y)]++;
				}
				if (upper(x, y) == 7) {
					// Landmark cells have upper code 7 and indices 60 to 64, counted from 0 here.
					landmarks[index(x, y) - 60]++;
				}
			}
		}
		for (int i = 0; i < 54; i++) {
			assertEquals("lot " + i, 1, lots[i]);
			assertTrue(screen.tileScores[i] >= 1 && screen.tileScores[i] <= 127);
		}
		for (int i = 0; i < 5; i++) {
			assertEquals("landmark " + i, 1, landmarks[i]);
		}
		// Tiles 0 and 1 appear once each; tiles 3 to 6 appear at least once.
		assertEquals(1, tiles[0]);
		assertEquals(1, tiles[1]);
		for (int event = 3; event <= 6; event++) {
			assertTrue("tile " + event, tiles[event] > 0);
		}
		// The first four cells are the players' start cells; each named cell must be a stop.
		int[][] named = { { 41, 18 }, { 27, 8 }, { 33, 14 }, { 15, 36 }, { 37, 20 }, { 27, 30 }, { 12, 14 }, { 21, 24 }, { 15, 17 },
				{ 29, 26 }, { 11, 14 }, { 27, 29 }, { 40, 11 }, { 33, 16 }, { 27, 10 }, { 25, 8 }, { 21, 18 } };
		for (int i = 0; i < named.length; i++) {
			assertTrue(upper(named[i][0], named[i][1]) < 9);
		}
	}
}
