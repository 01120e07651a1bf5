/*
 * Runs a four-player property and share trading board game on a MIDP screen as a state machine
 * driven by the integer mode and the busy flag. update is called once per frame. It lets computer
 * players use cards and roll, has board (a GameScreen) move and render the pieces, and turns a
 * finished move into a tile, card or encounter sequence through handleResult and settleTurn. While
 * busy it calls drawFrame, which paints the current mode and, after a delay or an animation,
 * starts the next mode or returns to mode 1, the turn menu. startAction is the usual way into a
 * mode: it restarts the timer, builds message and often completes a computer player's decision at
 * once, while human keys go through dispatchKey to one handler per mode and the whole game can be
 * written to and read from a record store as one record of 392 ints.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Methods that take a Character[] loop over indices 0 to 3 and index it with board.currentPlayer,
 * so callers must pass the same four-entry array to startRound, update, dispatchKey and loadGame.
 * Drawing goes to the single Graphics given to the constructor, and most fixed screen positions
 * below assume a 132 by 176 pixel area.
 */
public final class RichManGame
{
    /**
     * Current state of the turn: 1 is the idle turn menu, and each other value picks one branch in
     * drawFrame and, for values that take keys, one handler in dispatchKey. startAction sets it
     * together with its message and timer, but some handlers assign 880, 1110, 6661, 6662 or 9990
     * directly, which keeps startMillis from the earlier mode.
     */
    public int mode;
    /**
     * When false, update skips drawFrame, so only the board is drawn with no dialog on top; paths
     * that return to mode 1 clear it. handleTurnMenu sets it directly when opening the card list,
     * because that path bypasses startAction.
     */
    public boolean busy;
    /**
     * Time read once at the start of each drawFrame; the timed modes compare it with startMillis,
     * so a dialog stays up for at least 1555 ms before its follow-up runs.
     */
    public long nowMillis;
    /**
     * Set by startAction to the moment a mode begins. Modes entered by assigning mode directly,
     * such as 990 going back to 880, keep the older value.
     */
    public long startMillis;
    public int eventCode;
    /**
     * Operand of the current mode, read by later frames and key handlers: a tile index in modes 2,
     * 3, 20 and 30, a company index 0 or 1 in the market modes, a player index in 40, 110 and 220,
     * the speaker's character kind in 4440, and the encounter choice 0 or 1 in 70 and 80.
     */
    public int targetIndex;
    /**
     * Second operand: a price, rent or build cost in the purchase modes, the share rate in mode 7,
     * the card id in 3330 and the dialogue line in 4440. In mode 2220 for item 14 it is either a
     * rent above 3000 or the code 1 or 2, which handleTargetKey and handleConfirmKey turn into a
     * hospital or prison sequence.
     */
    public int amount;
    /**
     * Text painted by showNotice in most timed modes; startAction builds it, and chooseEvent puts
     * a city name in it first for events 22, 23 and 26.
     */
    public String message;
    /**
     * Cursor shared by every menu: 0 or 1 on yes/no prompts and the market, 0 to 4 on the turn
     * menu, 0 to 5 on the dice card grid and 0 to 2 in the side menu. handleConfirmKey leaves it
     * at 3 or 4 after saving or loading so the turn menu cursor returns to that item.
     */
    public int choice;
    /**
     * Pixel offset of a sliding picture: the loser banner of mode 40 moves 4 pixels a frame and
     * the cars of modes 110 and 220 move 12. startAction resets it, and mode 40 resets it again
     * when its banner finishes.
     */
    public int animOffset;
    /**
     * Set when the market dialog is on its sell side; the up key then caps shareCount at the lots
     * the player holds, and select sells shareCount lots.
     */
    public boolean sellMode;
    /**
     * Set when the market dialog is on its buy side, which is the default when mode 7 starts; the
     * up key then caps shareCount at the lots left in the market and at what the player can pay.
     */
    public boolean buyMode;
    /**
     * Lots chosen in the market dialog. Each lot is shown as 500 shares, so 2 lots display as
     * 1000.
     */
    public int shareCount;
    /**
     * Index of the highlighted card in the current player's item list while mode 880 runs; the up
     * key stops at 0 and the down key at itemCount - 1.
     */
    public int selection;
    /**
     * Set while the camera is parked on a cursor, a target or a board piece: update then skips
     * board.syncPosition so the view stays there. The hospital, prison and piece animations also
     * read it to know that a card-driven or scripted sequence is running and must end on a
     * dialogue line instead of the plain turn end.
     */
    public boolean pendingCardAction;
    /**
     * Card id picked in the card list or offered by a prompt; handleTargetKey, drawMoveCursor and
     * handleConfirmKey switch on it to decide what the cursor shows and what select does.
     */
    public int cardType;
    /**
     * Grid column of the aiming cursor, also passed to board.setPosition to move the camera there.
     */
    public int cursorX;
    /**
     * Grid row of the aiming cursor, paired with cursorX.
     */
    public int cursorY;
    public boolean turnEndPending;
    /**
     * Player chosen as a card target, or the bankrupt player shown in mode 40. handleResult also
     * stores 5 or 6 here to mean board piece 0 or 1, and mode 330 tests for values below 4 before
     * treating it as a player index.
     */
    public int targetPlayer;
    public boolean fromPoorGod;
    /**
     * Set once the win or loss banner has shown for 4000 ms; update then returns true.
     */
    public boolean finished;
    /**
     * Movable board pieces and the card supply: nextBonus hands out a card id, where the code
     * treats a negative id as no card, releaseBonus takes one back, and moveTo, stepBoom and
     * stepFog drive the pieces.
     */
    public Board pieces;
    /**
     * Board view and rule data: map cells, tileState per lot, tileScores, the current player, the
     * level multiplier, movement and input.
     */
    public GameScreen board;
    /**
     * Share market for companies 0 and 1: rates, lots left, each company's leading holder
     * (1-based, 0 for none) and payouts.
     */
    public Scoreboard stockMarket;
    /**
     * Strip of 19 by 15 button frames: frames 0 to 3 form the yes/no pair and frames 4 to 7 the
     * buy/sell pair of the market screen.
     */
    public Image yesNoImage;
    /**
     * Arrow picture drawn beside the share count on the market screen.
     */
    public Image upDownImage;
    /**
     * Picture that slides across the screen during the hospital sequence, mode 110.
     */
    public Image carTwoImage;
    /**
     * Picture that slides across the screen during the prison sequence, mode 220.
     */
    public Image carOneImage;
    /**
     * Strip of six 19 by 19 dice faces, used by the dice card grid and passed to
     * board.handleInput.
     */
    public Image diceImage;
    /**
     * Strip of 22 by 21 portraits, one frame per character kind minus one.
     */
    public Image headImage;
    /**
     * Strip of 27 by 21 frames drawn by drawFace for dialogue lines of character kinds 4 and
     * above, and for the two special lines of kinds 0 and 1.
     */
    public Image faceImage;
    /**
     * Index 0 marks a cell or player that cannot be chosen and index 1 one that can;
     * drawMoveCursor picks between them.
     */
    public Image[] choiceImages = new Image[2];
    /**
     * Banner centred on screen in mode 60.
     */
    public Image winnerImage;
    /**
     * Banner that slides down in mode 40 and is centred in mode 50.
     */
    public Image loserImage;
    /**
     * Strip of 37 by 13 side-menu labels, two frames per item, plus two more for the third item
     * while the toggle is off.
     */
    public Image menuImage;
    /**
     * Corner pieces (index 0, four frames) and a centre mark (index 1) drawn over the scrolling
     * map view of mode 6662.
     */
    public Image[] borderImages = new Image[2];
    /**
     * Target of every draw call; set once in the constructor and also handed to GameScreen and
     * Board.
     */
    public Graphics graphics = null;
    /**
     * Last roll for a computer player, passed to checkRoll on every frame.
     */
    public int diceRolls = 1;
    /**
     * Keeps a computer player from rolling again on each frame; cleared when board.handleInput
     * reports the end of a move.
     */
    public boolean diceRolled = false;
    /**
     * Full-screen box reused by the market screen and the asset ranking; each of them sets its own
     * title before painting.
     */
    public MessageBox rankDialog;
    /**
     * One name per group of three city lots, indexed by tile / 3: tiles 0, 1 and 2 share entry 0,
     * and chooseEvent picks among the 18 groups.
     */
    private static final String[] cityNames = {"\u54c8\u5c14\u6ee8", "\u6c88\u9633", "\u5317\u4eac", "\u5170\u5dde",
            "\u897f\u5b89", "\u5929\u6d25", "\u5357\u4eac", "\u4e0a\u6d77", "\u957f\u6c99", "\u6210\u90fd",
            "\u5927\u7406", "\u62c9\u8428", "\u6606\u660e", "\u676d\u5dde", "\u798f\u5dde", "\u5e7f\u5dde",
            "\u9999\u6e2f", "\u53f0\u5317"};
    /**
     * Card names indexed by card id 0 to 22, the same ids used by hasItem, removeItem and itemAt.
     */
    private static final String[] cardNames = {"\u9677\u5bb3\u5361", "\u8f6c\u5411\u5361", "\u62c6\u9664\u5361",
            "\u514d\u8d39\u5361", "\u5929\u4f7f\u5361", "\u6076\u9b54\u5361", "\u514d\u7f6a\u5361",
            "\u5747\u5bcc\u5361", "\u602a\u517d\u5361", "\u67e5\u7a0e\u5361", "\u7ea2\u5361", "\u9ed1\u5361",
            "\u505c\u7559\u5361", "\u6362\u5730\u5361", "\u5ac1\u7978\u5361", "\u62a2\u593a\u5361",
            "\u6da8\u4ef7\u5361", "\u964d\u4ef7\u5361", "\u8d2d\u5730\u5361", "\u6447\u63a7\u5361",
            "\u5730\u96f7\u5361", "\u72d7\u72d7\u5361", "\u8def\u969c\u5361"};
    /**
     * One hint per card id, parallel to cardNames, shown under the card list in mode 880.
     */
    private static final String[] cardHints = {"\u65e9\u5c31\u770b\u4f60\u4e0d\u987a\u773c\u4e86\uff01\uff01",
            "\u6362\u4e2a\u65b9\u5411\uff0c\u6362\u4e2a\u65b9\u5411\uff01", "\u62c6\u5c4b\u4e86\uff5e",
            "\u54fc\uff01\u5c31\u4e0d\u7ed9\u4f60\uff01",
            "\u53ef\u4ee5\u76d6\u6574\u6761\u8857\u7684\u623f\u5b50\u54e6\uff01",
            "\u6211\u8981\u628a\u8fd9\u6761\u8857\u7684\u623f\u5b50\u90fd\u62c6\u4e86\uff01",
            "\u60f3\u9677\u5bb3\u6211\uff1f\u6ca1\u90a3\u4e48\u5bb9\u6613\uff01\uff01",
            "\u6211\u4eec\u63d0\u524d\u5b9e\u73b0\u5171\u4ea7\u4e3b\u4e49\u5427\uff01",
            "\u5927\u62c6\u8fc1\u4e86\uff01", "\u8981\u4f9d\u6cd5\u7eb3\u7a0e\uff01",
            "\u6211\u559c\u6b22\u725b\u5e02\uff01", "\u6211\u559c\u6b22\u718a\u5e02\uff01",
            "\u6211\u8fd8\u4e0d\u60f3\u8d70\uff01",
            "\u6211\u770b\u4e2d\u8fd9\u5757\u5730\u4e86\uff0c\u6362\u4e00\u4e0b\u5982\u4f55\uff1f",
            "\u60f3\u5751\u6211\uff1f\u6ca1\u95e8\uff01", "\u6211\u62a2\uff01",
            "\u4e70\u8def\u94b1\u6da8\u4ef7\u55bd\uff01", "\u4e70\u8def\u94b1\u964d\u4ef7\u55bd\uff01",
            "\u8fd9\u5757\u5730\u6211\u8981\u5b9a\u4e86\uff01",
            "\u7ec8\u4e8e\u53ef\u4ee5\u53bb\u60f3\u53bb\u7684\u5730\u65b9\u4e86",
            "\u6ce8\u610f\uff0c\u5730\u96f7\u53ef\u4e0d\u8ba4\u4e3b\u4eba\u54e6\u3002",
            "\u5c0f\u5fc3\u4e0d\u8981\u88ab\u81ea\u5df1\u7684\u72d7\u72d7\u54ac\u4e86\u54e6\u3002",
            "\u7981\u6b62\u901a\u884c\uff01"};
    /**
     * Chance event texts indexed by eventCode 0 to 26.
     */
    private static final String[] eventTexts = {"\u5728\u8def\u8fb9\u6361\u5230\u4e861000\u5143",
            "\u5f69\u7968\u4e2d\u5956\u5f97 \u4e861000\u5143", "\u62fe\u91d1\u4e0d\u6627\u5956\u52b11000\u5143",
            "\u751f\u65e5\u5411\u6bcf\u4eba\u6536\u4e86500\u5143", "\u9886\u53d6\u4e86\u4fdd\u9669\u91d13000\u5143",
            "\u5f97\u5230\u4e86\u9057\u4ea75000\u5143", "\u8868\u5f70\u4e86\u5730\u4ea7\u5927\u62375000\u5143",
            "\u5728\u8def\u8fb9\u6361\u5230\u5361\u7247\u4e00\u5f20",
            "\u751f\u65e5\u5411\u6bcf\u4eba\u6536\u5361\u7247\u4e00\u5f20",
            "\u968f\u5730\u5410\u75f0\u7f5a\u6b3e1000\u5143", "\u4e22\u5931\u94b1\u5305\u9057\u59311000\u5143",
            "\u4ed8\u51fa\u4e86\u4fdd\u9669\u91d13000\u5143", "\u5f00\u8f66\u95ef\u7ea2\u706f\u7f5a\u6b3e3000\u5143",
            "\u5f00\u5e97\u5931\u8d25\u4e8f\u635f5000\u5143", "\u5012\u4e70\u5012\u5356\u7f5a\u6b3e5000\u5143",
            "\u60a3\u6d41\u611f\u4f4f\u9662\u4e863\u5929", "\u51fa\u8f66\u7978\u4f4f\u9662\u4e863\u5929",
            "\u5f97\u4f20\u67d3\u75c5\u5f3a\u5236\u9694\u79bb3\u5929", "\u9152\u540e\u9a7e\u8f66\u5165\u72f13\u5929",
            "\u8650\u5f85\u52a8\u7269\u5165\u72f13\u5929", "\u643a\u5e26\u6447\u5934\u4e38\u5165\u72f13\u5929",
            "\u4e22\u5931\u5361\u7247\u4e00\u5f20", "\u5730\u4ef7\u88ab\u7206\u7092\u4ef7\u683c\u4e0a\u6da8",
            "\u65e0\u4eba\u95ee\u6d25,\u4ef7\u683c\u4e0b\u8dcc",
            "\u8d44\u91d1\u77ed\u7f3a\u53d8\u5356\u6240\u6709\u80a1\u7968",
            "\u8d44\u91d1\u77ed\u7f3a\u53d8\u5356\u6240\u6709\u5361\u7247", "\u8c6a\u96e8\u571f\u5730\u6d41\u5931"};
    /**
     * Indexed by the landlord's timer kind, 0 or 1, when rent is waived in mode 660.
     */
    private static final String[] detentionLabels = {"\u4f4f\u9662\u4e2d", "\u5165\u72f1\u4e2d"};
    /**
     * Names of companies 0 and 1, indexed like the stockMarket methods.
     */
    private static final String[] utilityNames = {"\u6c34\u529b", "\u7535\u529b"};
    /**
     * Indexed by character kind minus one, 0 to 4.
     */
    private static final String[] characterNames = {"\u821e", "\u4e56\u4e56", "\u5510\u50e7", "\u5c0f\u65b0", "\u5c0f\u8d1d"};
    /**
     * Indexed by landmark tile minus 55.
     */
    private static final String[] landmarkNames = {"\u957f\u57ce", "\u897f\u6e56", "\u79e6\u7687\u9675", "\u6566\u714c",
            "\u5e03\u8fbe\u62c9\u5bab"};
    /**
     * Dialogue lines for character kinds 0 to 3, one row per kind. Mode 4440 shows
     * dialogues[targetIndex][amount] only while amount is below 27, and the line number also
     * decides which follow-up drawFrame runs after the delay.
     */
    private static final String[][] dialogues = {{"\u9662\u957f\uff01\u6211\u8981\u6362\u533b\u751f\uff01",
            "\u7b49\u51fa\u6765\u4e86\u770b\u6211\u600e\u4e48\u6536\u62fe\u4f60\uff01",
            "\u51ed\u4ec0\u4e48\u662f\u6211\u554a\uff01",
            "\u8fd9\u662f\u8bec\u9677\uff0c\u6211\u8981\u4e0a\u8bc9\uff01",
            "\u544a\u8bc9\u4f60\uff01\u6211\u53ef\u4e0d\u662f\u597d\u60f9\u7684\uff01",
            "\u54fc\u54fc\uff0c\u77e5\u9053\u6211\u7684\u5389\u5bb3\u4e86\u5427\uff1f\uff01",
            "\u544a\u8bc9\u4f60\uff01\u6211\u706b\u5927\u4e86\uff01",
            "\u563b\u563b\uff0c\u8fd9\u662f\u6211\u7684\uff01", "\u54fc\uff0c\u6211\u8bf4\u4e86\u7b97\uff01",
            "\u54c8\u54c8\uff0c\u770b\u8c01\u6700\u5012\u9709\uff01",
            "\u54fc\uff0c\u53eb\u4f60\u6562\u6b3a\u8d1f\u6211\uff01",
            "\u5bf9\u4ed8\u6211\uff1f\u4f60\u8fd8\u5ae9\u70b9\u513f\uff01",
            "\u8bf4\u8fc7\u4e86\uff1a\u4e0d\u8981\u60f9\u6211\uff01",
            "\u4e07\u4e08\u9ad8\u697c\u5e73\u5730\u8d77\uff0c\u54c8\u54c8",
            "\u8ba9\u4f60\u5c1d\u5c1d\u6211\u7684\u5389\u5bb3\uff01", "\u6362\u65b9\u5411\u4e86\uff01",
            "\u6211\u8bf4\u6da8\u5c31\u5f97\u6da8\uff01", "\u6211\u8bf4\u964d\u5c31\u5f97\u964d\uff01",
            "\u5e72\u561b\u4e0d\u65e9\u70b9\u6765\uff1f", "\u54a6\uff1f\u8fd9\u662f\u4ec0\u4e48\u4e1c\u897f\uff1f",
            "\u79bb\u6211\u8fdc\u70b9\uff01", "\u8c01\u653e\u7684\u554a\uff01\u54fc\uff01\u4f60\u7b49\u7740",
            "\u5509\uff0c\u771f\u662f\u90c1\u95f7\uff01", "\u522b\u62e6\u6211\uff01", "\u8fd9\u4e0d\u53ef\u80fd\uff01",
            "\u600e\u4e48\u6837\uff1f\u670d\u4e86\u5427\uff1f", "\u4f60\u60f3\u6b7b\u5440\uff01",
            "\u771f\u662f\u89c1\u9b3c\uff01"},
            {"\u533b\u751f\u54e5\u54e5\u773c\u795e\u597d\u6e29\u67d4\u54e6\uff01",
            "\u771f\u662f\u65e0\u804a\u54e6\uff5e\uff5e", "\u4eba\u5bb6\u5bb3\u6015\u6253\u9488\u5566\uff01",
            "\u545c\u545c\uff5e\u51a4\u6789\u554a\uff01\uff01", "\u4e3a\u4ec0\u4e48\u662f\u6211\u554a\uff1f",
            "\u8fd9\u4e48\u8d70\u8fd0\uff0c\u597d\u5f00\u5fc3\u54e6\uff01", "\u597d\u5fc3\u75db\uff01",
            "\u597d\u559c\u6b22\u8fd9\u4e2a\u5730\u65b9\uff5e", "\u8ba9\u6211\u591a\u8d5a\u70b9\u513f\u561b\uff01",
            "\u4e0d\u662f\u6545\u610f\u7684\u5566\u3002", "\u5509\uff0c\u6211\u4e5f\u4e0d\u60f3\u7684\uff01",
            "\u4eba\u5bb6\u4e5f\u662f\u4e0d\u5f97\u5df2\u561b\uff01",
            "\u4e0d\u597d\u610f\u601d\uff0c\u5c31\u8fd9\u4e00\u6b21\u54e6", "\u771f\u662f\u65b9\u4fbf\u3002",
            "\u4f60\u5efa\u7684\u623f\u5b50\u597d\u96be\u770b\uff5e", "\u6211\u60f3\u6362\u4e2a\u65b9\u5411\uff01",
            "\u73b0\u5728\u4ec0\u4e48\u90fd\u6da8\u4ef7\uff01", "\u8fd9\u91cc\u592a\u8d35\u4e86\u5566\uff01",
            "\u55ef\uff5e\u6211\u597d\u5f00\u5fc3\u54e6\uff01", "\u545c\uff5e\u597d\u5012\u9709\u54e6\uff01",
            "\u603b\u7b97\u8d70\u4e86\u3002",
            "\u8ba8\u538c\uff0c\u628a\u4eba\u5bb6\u7684\u978b\u5b50\u5f04\u810f\u4e86\u3002",
            "\u522b\u8fc7\u6765\uff0c\u597d\u6015\u6015\uff5e",
            "\u554a\uff1f\u4eba\u5bb6\u7684\u8863\u670d\u7834\u4e86\uff5e",
            "\u4eba\u751f\u6700\u96be\u9884\u6599\u4e86\uff01",
            "\u4eba\u5bb6\u672c\u6765\u5c31\u5f88\u884c\u7684\u561b\uff01",
            "\u662f\u8d22\u795e\u5417\uff1f\u6211\u597d\u4ef0\u6155\u4f60\u5440\uff01",
            "\u771f\u662f\u89c1\u9b3c\uff01"},
            {"\u5973\u65bd\u4e3b\u4f60\u957f\u5f97\u597d\u6f02\u4eae\u5440",
            "\u4f60\u6709\u591a\u5c11\u5144\u5f1f\u59d0\u59b9\uff1f\u4f60\u7236\u6bcd\u5728\u5417",
            "\u522b\u62c9\u6211\uff01\u5c0f\u50e7\u8fd8\u6709\u996d\u5c40\u3002",
            "\u609f\u7a7a\uff0c\u6551\u547d\u554a\uff01", "\u89c2\u97f3\u59d0\u59d0\u6551\u547d\u554a\uff5e\uff5e",
            "\u5584\u54c9\u5584\u54c9\uff01", "\u6b64\u4e43\u5929\u610f\uff0c\u963f\u5f25\u9640\u4f5b\u3002",
            "\u83ab\u6c14\uff0c\u5c0f\u50e7\u53ea\u662f\u5316\u7f18\u800c\u5df2",
            "\u51fa\u5bb6\u4eba\u8981\u4e50\u5584\u597d\u65bd\u3002",
            "\u4e0e\u5404\u4f4d\u65bd\u4e3b\u7ed3\u4e2a\u5584\u7f18\u3002",
            "\u963f\u5f25\u9640\u4f5b\uff0c\u6211\u4f5b\u6148\u60b2\u3002", "\u4f60\u53c8\u5413\u6211\uff01",
            "\u963f\u5f25\u9640\u4f5b\u3002", "\u4e0e\u4eba\u65b9\u4fbf\uff0c\u81ea\u5df1\u65b9\u4fbf\u3002",
            "\u8272\u65e2\u662f\u7a7a\uff0c\u5c4b\u4e5f\u662f\u7a7a\u3002",
            "\u82e6\u6d77\u65e0\u8fb9\uff0c\u56de\u5934\u662f\u5cb8\u3002",
            "\u6211\u4f5b\u6148\u60b2\uff0c\u666e\u6e21\u4f17\u751f\u3002",
            "\u597d\uff01\u5c31\u8fd9\u4e48\u51b3\u5b9a\uff01",
            "\u8fd9\u4e0b\u8d2b\u50e7\u7684\u9999\u706b\u94b1\u53ef\u6709\u7740\u843d\u4e86\u3002",
            "\u5c0f\u8872\u56db\u5927\u7686\u7a7a\uff0c\u522b\u6765\u627e\u6211\uff01",
            "\u591a\u8c22\u4f5b\u7956\uff01\u963f\u5f25\u9640\u4f5b\u3002",
            "\u89c2\u97f3\u59d0\u59d0\u6551\u547d\u554a\uff01",
            "\u591a\u53ef\u7231\u7684\u72d7\u72d7\u554a\uff01\u4f60\u7684\u5bb6\u4eba\u5462\uff5e",
            "\u609f\u7a7a\uff0c\u4f60\u53c8\u4e71\u6254\u4e1c\u897f\u4e86\u2026\u2026",
            "\u51fa\u5bb6\u4eba\u56db\u5927\u7686\u7a7a\u3002\u963f\u5f25\u9640\u4f5b\u3002",
            "\u6211\u4f5b\u6148\u60b2\uff0c\u666e\u6e21\u4f17\u751f\u3002",
            "\u559c\u6b22\u5417\uff1f\u9001\u7ed9\u4f60\uff01", "\u53eb\u4f60\u4e0d\u8981\u73a9\u706b\u7684\uff01"},
            {"\u5988\u5988\uff0c\u751f\u75c5\u4e86\u53ef\u4ee5\u5403\u4ec0\u4e48\uff1f",
            "\u8fd9\u4e2a\u76d1\u72f1\u597d\u58ee\u89c2\u554a\uff01",
            "\u62a5\u544a\uff0c\u6709\u8f86\u8f66\u8fdd\u53cd\u4ea4\u901a\u89c4\u5219\u3002",
            "\u5165\u72f1\uff1f\u4ec0\u4e48\u662f\u5165\u72f1\uff1f",
            "\u5509\uff0c\u5c0f\u9898\u5927\u505a\u4f24\u8111\u7b4b\uff01",
            "\u771f\u60f3\u4e0d\u5230\uff01\u771f\u662f\u592a\u7a81\u7136\u4e86",
            "\u554a\uff1f\u4f60\u4eec\u592a\u5978\u8bc8\u4e86\uff01", "\u53ea\u662f\u4e2a\u5c0f\u73a9\u7b11\u3002",
            "\u55ef\uff0c\u5c0f\u65b0\u559c\u6b22\u3002",
            "\u6211\u4ec0\u4e48\u90fd\u6ca1\u505a\uff0c\u4f60\u4eec\u7ee7\u7eed\u3002",
            "\u522b\u9a82\u6211\uff0c\u4ed6\u4eec\u90fd\u8fd9\u6837\u505a\u7684\u554a\uff01",
            "\u771f\u662f\u5929\u771f\uff0c\u8fd9\u79cd\u4e8b\u4e5f\u6765\u627e\u6211\u3002",
            "\u8fd9\u662f\u6700\u65b0\u7684\u73a9\u5177\u5417\uff1f",
            "\u542c\u8bf4\u5929\u4f7f\u7684\u8eab\u6750\u90fd\u5f88\u96be\u770b\u3002",
            "\u4e0d\u5173\u5c0f\u65b0\u7684\u4e8b\uff0c\u662f\u5c0f\u767d\u5e72\u7684\u3002",
            "\u56de\u4e2a\u5934\uff0c\u770b\u770b\u55bd\u3002",
            "\u6da8\u4ef7\uff0c\u6211\u559c\u6b22\u6211\u559c\u6b22\uff01",
            "\u597d\uff01\u5c31\u8fd9\u4e48\u51b3\u5b9a\uff01",
            "\u554a\uff0c\u4f60\u662f\u4e0d\u662f\u8981\u9001\u793c\u7269\u7ed9\u5c0f\u65b0\uff1f",
            "\u8fd9\u4e48\u8001\u4e86\u8fd8\u505a\u8fd9\u79cd\u4e8b\uff0c\u5f88\u597d\u73a9\u54e6\uff1f",
            "\u4e0d\u8981\u8d70\u5440\uff0c\u518d\u73a9\u4f1a\u513f\u3002",
            "\u54e6\uff5e\u771f\u62ff\u5b83\u6ca1\u529e\u6cd5\uff01",
            "\u72d7\u72d7\uff1f\u4f60\u4f1a\u54ac\u6211\u5417\uff1f",
            "\u54e6\uff0c\u4ec0\u4e48\u65f6\u5019\u7792\u7740\u6211\u88c5\u7684\uff1f",
            "\u4e0d\u662f\u8bf4\u8c01\u7684\u94b1\u6700\u5c11\u8c01\u8d62\u5417\uff1f",
            "\u54e6\u54e6\u54e6\uff0c\u5feb\u770b\u6211\u7684\u5c41\u5c41\u821e\u3002",
            "\u6211\u53ef\u662f\u4ec0\u4e48\u90fd\u4e0d\u77e5\u9053\u7684\u54e6\u3002",
            "\u5c0f\u65b0\u4f7f\u7528\u4e86\u8d56\u5e10\u5fc5\u6740\u6280",
            "\u6709\u8c01\u8bf4\u6211\u505a\u5f97\u4e0d\u5bf9\u5417\uff1f"}};
    /**
     * Box shared by showNotice, handleInfoKey and showStockInfo, created lazily by whichever runs
     * first; its title is set only when it is created.
     */
    public MessageBox noticeDialog;
    /**
     * Open only between openStore and closeStore; closeStore sets it back to null.
     */
    public RecordStore recordStore;
    // player indices sorted by total assets, for the ranking screen
    public int[] rankOrder;

    // draws one frame of a horizontal strip image, clipped to the frame size
    private void drawClippedImage(Image image, int frame, int x, int y, int width, int height) {
        // The caller's clip is saved and restored, so drawing one frame does not shrink the clip
        // for later drawing in the same paint.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();

        // Clipping to the frame rectangle and shifting the strip left by frame * width exposes
        // only that frame. For frame 2 with width 19 at x 41 the strip starts at x 3, so its
        // columns 38 to 56 fill the box from 41 to 59.
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - frame * width, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    private void drawImage(Image image, int x, int y) {
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sets default state, then loads pictures and builds the market, board view and piece set;
     * graphics is assigned before createSubsystems because GameScreen and Board receive it.
     */
    public RichManGame(Graphics g) {
        // rankOrder starts as 0, 1, 2, 3; update rewrites it before the ranking screen is shown.
        int[] order = new int[4];
        order[1] = 1;
        order[2] = 2;
        order[3] = 3;
        rankOrder = order;

        graphics = g;
        mode = 1;
        eventCode = 0;
        busy = false;
        targetIndex = 0;
        amount = 0;
        shareCount = 0;
        buyMode = false;
        sellMode = false;
        turnEndPending = false;
        fromPoorGod = false;
        finished = false;
        choice = 0;
        animOffset = 0;
        board = null;
        pieces = null;
        stockMarket = null;
        loadImages();
        createSubsystems();
    }

    /**
     * Zeroes every element, walking from the last index to the first.
     */
    private static void clearArray(int[] array) {
        for (int index = array.length - 1; index >= 0; index--) {
            array[index] = 0;
        }
    }

    /**
     * Pictures are read from the application's resources; the first failing load ends the method,
     * leaving that picture and all later ones null.
     */
    private void loadImages() {
        try {
            yesNoImage = Image.createImage("/res/pics/YesNo.png");
            upDownImage = Image.createImage("/res/pics/UpDown.png");
            carTwoImage = Image.createImage("/res/npc/car_two.png");
            carOneImage = Image.createImage("/res/npc/car_one.png");
            diceImage = Image.createImage("/res/pics/shaizhi.png");
            headImage = Image.createImage("/res/character/head.png");
            faceImage = Image.createImage("/res/character/wc_face.png");
            choiceImages[0] = Image.createImage("/res/pics/unchoise.png");
            choiceImages[1] = Image.createImage("/res/pics/finger.png");
            winnerImage = Image.createImage("/res/pics/winner.png");
            loserImage = Image.createImage("/res/pics/loser.png");
            menuImage = Image.createImage("/res/pics/menu_3.png");
            borderImages[0] = Image.createImage("/res/pics/border_1.png");
            borderImages[1] = Image.createImage("/res/pics/border_2.png");
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Creates fresh market, board view and piece objects; startRound later resets them in place
     * rather than creating new ones.
     */
    private void createSubsystems() {
        stockMarket = new Scoreboard();
        board = new GameScreen(graphics);
        pieces = new Board(graphics);
    }

    /**
     * Resets the game state, places the players and deals each of them up to five cards.
     */
    public final void startRound(Character[] characters) {
        // Every per-action field is cleared so a new round cannot inherit a half-finished dialog
        // or card sequence.
        mode = 1;
        eventCode = 0;
        busy = false;
        targetIndex = 0;
        amount = 0;
        shareCount = 0;
        buyMode = false;
        sellMode = false;
        turnEndPending = false;
        finished = false;
        fromPoorGod = false;
        pendingCardAction = false;
        choice = 0;
        animOffset = 0;
        // Pieces, market and board are reset first, then the map is loaded and the hospital and
        // prison located, because the placement below and the hospital and prison sequences read
        // board.map and those coordinates.
        pieces.clear();
        stockMarket.reset();
        board.reset();
        board.loadMapData();
        board.findHospitalAndPrison();

        // Characters are placed before pieces.populate runs, since populate receives both the map
        // and the already placed characters.
        for (int index = 0; index < 4; index++) {
            characters[index].placeRandom(characters);
        }

        pieces.populate(board.map, characters);

        // Each player asks for five cards; a negative id from nextBonus is skipped, so a player
        // gets fewer than five when no card is handed out.
        for (int index = 0; index < 4; index++) {
            for (int sub = 0; sub < 5; sub++) {
                int cardId;

                if ((cardId = pieces.nextBonus()) >= 0) {
                    characters[index].pushItem(cardId);
                }
            }
        }
    }

    /**
     * Paints text in the notice box at (13, 22), 118 by 132 pixels, creating it on first use
     * without a button.
     */
    private void showNotice(String text) {
        if (noticeDialog == null) {
            noticeDialog = new MessageBox();
            noticeDialog.setBounds(13, 22, 118, 132);
            noticeDialog.title = "\u516c\u544a";
            noticeDialog.showButton = false;
        }

        noticeDialog.setText(text);
        noticeDialog.paintMessage(graphics);
    }

    // enters a new mode and prepares its message; computer players resolve some modes at once
    private void startAction(Character[] characters, int newMode, int newTarget, int newAmount) {
        // The current player is read once; the computer branches below act for this player.
        int playerIndex = board.currentPlayer;

        // Entering a mode restarts its timer at now() and clears the market and animation fields,
        // so each timed mode waits its full delay from this point.
        mode = newMode;
        busy = true;
        choice = 0;
        startMillis = now();
        shareCount = 0;
        buyMode = false;
        sellMode = false;
        animOffset = 0;

        // Cases that return have finished setting up, while cases that break fall out of the
        // switch; either way mode stays as set unless a computer branch has already moved on.
        switch (mode) {
            // Offer to buy a vacant city lot: newTarget is the tile and newAmount its price from
            // settleTurn.
            case 2: {
                targetIndex = newTarget;
                amount = newAmount;
                message = cityNames[newTarget / 3] + "\n";
                message += "\u8d2d\u4e70\u9700\u8981\n" + newAmount + "\u5143";

                // A computer buys without asking: it pays, counts a lot, and the low four bits of
                // the tile become playerIndex + 1 (player 2 stores 3), while the building level
                // and price bits are kept.
                if (characters[playerIndex].computer) {
                    characters[playerIndex].subtractScore(amount);
                    characters[playerIndex].addLot();
                    board.tileState[targetIndex] &= 0xFFF0;
                    board.tileState[targetIndex] |= playerIndex + 1 & 0xF;
                    busy = false;
                    mode = 1;
                    turnEndPending = false;
                    eventCode = 0;
                    characters[playerIndex].startWait();
                    return;
                }
                break;
            }
            // Offer to buy a landmark; newAmount is the price from settleTurn.
            case 3: {
                targetIndex = newTarget;
                amount = newAmount;
                // Landmark tiles sit at indices 55–59 of tileState. newTarget is tile - 5 from
                // settleTurn, so for example 60 + 5 - 60 = 5.
                message = landmarkNames[newTarget + 5 - 60];
                message += "\n\u8d2d\u4e70\u9700\u8981\n" + newAmount + "\u5143";

                // A computer buyer stores playerIndex + 1 as the whole tile word, clearing all
                // other bits, then chains to mode 4 to announce the purchase.
                if (characters[playerIndex].computer) {
                    characters[playerIndex].subtractScore(amount);
                    characters[playerIndex].addLot();
                    board.tileState[targetIndex] = playerIndex + 1;
                    startAction(characters, 4, targetIndex, 0);
                    return;
                }
                break;
            }
            // Purchase announcement. Here the tile index is already the landmark tile, so only the
            // message is built and drawFrame ends the turn after 1555 ms.
            case 4: {
                int kind;

                if ((kind = characters[playerIndex].kind - 1) < 0) {
                    kind = 0;
                }

                // newTarget here is already the landmark tile index, 55–59, so subtracting 55
                // gives a landmarkNames index from 0 to 4.
                message = characterNames[kind] + "\n\u8d2d\u4e70" + landmarkNames[newTarget - 55];
                return;
            }
            // Shown after a human buys a landmark through handleConfirmKey.
            case 5:
                message = "\u8be5\u666f\u89c2\u6536\u5165\u6bcf\u5929\u81ea\u52a8\u5f52\u5165\u60a8\u7684\u5e10\u6237";
                return;
            // A rival leads this company, so the commission moves at once: getLeader is 1-based,
            // hence the - 1, and newAmount (1000 from settleTurn) goes from the current player to
            // the leader before the dialog shows. drawFrame then opens the market for the same
            // company.
            case 6: {
                targetIndex = newTarget;
                int landlord = stockMarket.getLeader(newTarget) - 1;
                int kind = characters[landlord].kind - 1;

                if (landlord < 0) {
                    landlord = 0;
                }

                if (kind < 0) {
                    kind = 0;
                }

                message = utilityNames[newTarget];
                message += "\u516c\u53f8\u5f52" + characterNames[kind] + "\u62e5\u6709.";
                message += "\u652f\u4ed8\u4f63\u91d1\n" + newAmount + "\u5143";
                characters[landlord].addScore(newAmount);
                characters[playerIndex].subtractScore(newAmount);
                return;
            }
            // Market screen: amount keeps the rate at entry, which handleMarketKey later records
            // as the buy or sell rate. The preset of 2 lots, else 1, else 0, depends on lots left
            // and cash.
            case 7:
                targetIndex = newTarget;
                amount = newAmount;
                buyMode = true;

                if (stockMarket.getSharesLeft(newTarget) >= 2
                        && characters[playerIndex].score >= stockMarket.payout(newTarget, 2)) {
                    shareCount = 2;
                }
                else if (stockMarket.getSharesLeft(newTarget) >= 1
                        && characters[playerIndex].score >= stockMarket.payout(newTarget, 1)) {
                    shareCount = 1;
                }
                else {
                    shareCount = 0;
                }

                // Lots are shown as shares by multiplying by 500, and the rate is divided by 100
                // for the per-share price, so a rate of 650 shows 6 per share.
                message = utilityNames[newTarget] + "\u516c\u53f8\n\n\u5269\u4f59"
                        + stockMarket.getSharesLeft(newTarget) * 500 + "\u80a1\n"
                        + "\u80a1\u4ef7:" + stockMarket.getRate(newTarget) / 100 + "\u5143/\u80a1\n\n"
                        + "\u6301\u6709" + characters[playerIndex].getCount(newTarget) * 500 + "\u80a1";

                // A computer sells all its lots in this company when its cash is below 12500, or
                // when rate * 10 / its average rate is at least 13, meaning a rise of 30 percent:
                // rate 650 against average 500 gives 13. Selling credits the payout, returns the
                // lots and reports count * 500 shares in mode 9.
                if (characters[playerIndex].computer) {
                    if (characters[playerIndex].getCount(newTarget) > 0 && characters[playerIndex].score < 12500
                            || characters[playerIndex].getCount(newTarget) > 0
                            && stockMarket.getRate(newTarget) * 10 / characters[playerIndex].getAverage(newTarget) >= 13) {
                        int count = characters[playerIndex].getCount(newTarget);
                        characters[playerIndex].addScore(stockMarket.payout(newTarget, count));
                        characters[playerIndex].removeAverage(newTarget, count, stockMarket.getRate(newTarget));
                        stockMarket.add(newTarget, count);
                        startAction(characters, 9, newTarget, count * 500);
                        return;
                    }

                    // Only with at least 25000 cash does a computer buy, trying 2 lots and then 1;
                    // the bought lots are taken from the market and mode 8 reports 1000 or 500
                    // shares.
                    if (characters[playerIndex].score >= 25000) {
                        if (stockMarket.getSharesLeft(newTarget) >= 2
                                && characters[playerIndex].score >= stockMarket.payout(newTarget, 2)) {
                            characters[playerIndex].subtractScore(stockMarket.payout(newTarget, 2));
                            characters[playerIndex].addAverage(newTarget, 2, stockMarket.getRate(newTarget));
                            stockMarket.deduct(newTarget, 2);
                            startAction(characters, 8, newTarget, 1000);
                            return;
                        }

                        if (stockMarket.getSharesLeft(newTarget) >= 1
                                && characters[playerIndex].score >= stockMarket.payout(newTarget, 1)) {
                            characters[playerIndex].subtractScore(stockMarket.payout(newTarget, 1));
                            characters[playerIndex].addAverage(newTarget, 1, stockMarket.getRate(newTarget));
                            stockMarket.deduct(newTarget, 1);
                            startAction(characters, 8, newTarget, 500);
                            return;
                        }
                    }

                    // A computer that neither sells nor buys leaves the market at once, and its
                    // turn goes on through startWait.
                    busy = false;
                    mode = 1;
                    turnEndPending = false;
                    eventCode = 0;
                    characters[playerIndex].startWait();
                    return;
                }
                break;
            // Buy and sell reports; drawFrame checks for a change of leader after the delay.
            case 8:
                targetIndex = newTarget;
                message = "\n\u4e70\u5165\u80a1\u7968\n" + newAmount + "\u80a1";
                return;
            case 9:
                message = "\u5356\u51fa\u80a1\u7968\n" + newAmount + "\u80a1";
                return;
            // New leader announcement: newAmount is the leader's player index, and the kind is
            // clamped to 0.
            case 10: {
                int kind;

                if ((kind = characters[newAmount].kind - 1) < 0) {
                    kind = 0;
                }

                message = characterNames[kind] + "\n\u6210\u4e3a" + utilityNames[newTarget]
                        + "\u516c\u53f8\u8463\u4e8b\u957f";
                return;
            }
            // Offer to add a building: newAmount is the cost, and adding 16 to the tile raises the
            // level in bits 4 to 7 by one.
            case 20: {
                targetIndex = newTarget;
                amount = newAmount;
                message = "\u4fee\u5efa\u623f\u5b50\u82b1\u8d39\n";
                message += newAmount + "\u5143";

                if (characters[playerIndex].computer) {
                    characters[playerIndex].subtractScore(amount);
                    board.tileState[targetIndex] += 16;
                    busy = false;
                    mode = 1;
                    turnEndPending = false;
                    eventCode = 0;
                    characters[playerIndex].startWait();
                    return;
                }
                break;
            }
            // Rent dialog: the owner comes from the tile's low four bits. No money moves here;
            // drawFrame transfers it after the delay, so switching to mode 660 below waives the
            // rent entirely.
            case 30: {
                targetIndex = newTarget;
                amount = newAmount;
                int landlord = (board.tileState[newTarget] & 0xF) - 1;
                int kind = characters[landlord].kind - 1;
                message = cityNames[newTarget / 3];
                message += "\n\u5411" + characterNames[kind] + "\u652f\u4ed8\u79df\u91d1\n";
                message += newAmount + "\u5143";

                // an owner in hospital or in prison collects no rent
                if (characters[landlord].getTimerKind() == 0) {
                    startAction(characters, 660, kind, 0);
                    return;
                }

                if (characters[landlord].getTimerKind() == 1) {
                    startAction(characters, 660, kind, 1);
                    return;
                }
                break;
            }
            // Loser banner for player newTarget; drawFrame animates it and eliminates the player.
            case 40:
                targetIndex = newTarget;
                return;
            // Encounter 0 or 1 selects one of the two message pairs. When swapEffect returns a
            // non-negative value, relocateRandom moves the board piece with that index elsewhere
            // on the map.
            case 70: {
                targetIndex = newTarget;

                if (targetIndex == 0) {
                    message = "\u8d22\u795e\u9644\u8eab.";
                }
                else if (targetIndex == 1) {
                    message = "\u7a77\u795e\u9644\u8eab.";
                }
                else {
                    message = "\u6ca1\u6709\u5904\u7406\u7684\u8bed\u53e5.";
                }

                if (targetIndex == 0) {
                    message += "\u4f7f\u4f60\u6295\u8d44\u52a0\u500d\u514d\u53d7\u60e9\u7f5a";
                }
                else if (targetIndex == 1) {
                    message += "\u8ba9\u4f60\u6295\u8d44\u5931\u8d25\u60e9\u7f5a\u52a0\u500d";
                }

                int place;

                if ((place = characters[playerIndex].swapEffect(targetIndex)) >= 0) {
                    pieces.relocateRandom(board.map, characters, place);
                    return;
                }
                break;
            }
            // Result of an encounter: 0 gains a card and a random sum, 1 loses a card and a random
            // sum. The sum is (nextRandom(41) + 10) * 100, so a roll of 25 gives 3500.
            case 80:
                targetIndex = newTarget;

                if (fromPoorGod) {
                    message = " \u4ece\u7a77\u795e\u90a3\u91cc";
                }
                else {
                    message = "\u8d22\u795e\u663e\u7075.";
                }

                if (newTarget == 0) {
                    message += "\u83b7\u5f97";
                    int cardId = pieces.nextBonus();
                    int dropped;

                    // A non-negative result from pushItem is a card that did not stay in the hand,
                    // and it goes back to the supply.
                    if ((dropped = characters[playerIndex].pushItem(cardId)) >= 0) {
                        pieces.releaseBonus(dropped);
                    }

                    int bonus = RandomUtil.nextRandom(41) + 10;
                    characters[playerIndex].addScore(bonus * 100);
                    message += bonus * 100 + "\u5143";
                    return;
                }

                if (newTarget == 1) {
                    String lost = "\u4e22\u5931\u4e00\u5f20\u5361\u7247\u548c";
                    int penalty = RandomUtil.nextRandom(41) + 10;
                    characters[playerIndex].subtractScore(penalty * 100);
                    message += lost + penalty * 100 + "\u5143";
                    int cardId;

                    // The lost card goes back to the supply; a negative id means the hand gave
                    // none and nothing is returned.
                    if ((cardId = characters[playerIndex].popItem()) >= 0) {
                        pieces.releaseBonus(cardId);
                        return;
                    }
                }
                break;
            // chooseEvent applies the money or card effect immediately, and the follow-ups in
            // drawFrame read eventCode afterwards.
            case 90:
                chooseEvent(characters);

                // Events 22, 23 and 26 come from rolls 33, 34 and 37, which also put the chosen
                // city's name in message.
                if (eventCode != 22 && eventCode != 23 && eventCode != 26) {
                    message = eventTexts[eventCode];
                    return;
                }

                // these events already put the affected city into the message
                message += eventTexts[eventCode];
                return;
            // Car sequences only record the player and a code here; the animation and the
            // detention happen in drawFrame.
            case 110:
            case 220:
                targetIndex = newTarget;
                amount = newAmount;
                return;
            // newTarget is a card id that settleTurn has already added to the hand.
            case 440:
                message = "\u83b7\u5f97\u5361\u7247\u4e00\u5f20\n" + cardNames[newTarget];
                return;
            // newTarget is a character kind index and newAmount the owner's timer kind.
            case 660:
                message = characterNames[newTarget] + " " + detentionLabels[newAmount];
                return;
            case 770:
                message = "\u65e0\u5361\u7247\u53ef\u4f7f\u7528";
                return;
            case 990:
                message = "\u8be5\u5361\u7247\u5728\u5f53\u524d\u65e0\u6cd5\u4f7f\u7528";
                return;
            // Yes/no prompt for cardType, which the caller sets beforehand; targetIndex and amount
            // keep the rent data or code for handleConfirmKey.
            case 2220:
                targetIndex = newTarget;
                amount = newAmount;
                message = "\u4f7f\u7528\n" + cardNames[cardType];
                return;
            // Card use report: newTarget is the user and newAmount the card id. Cards 0, 7, 9, 14
            // and 15 act on targetPlayer, so their text names both players and targetPlayer must
            // be set before the call.
            case 3330: {
                targetIndex = newTarget;
                amount = newAmount;
                int kind = characters[newTarget].kind - 1;

                if (amount != 0 && amount != 7 && amount != 9 && amount != 14 && amount != 15) {
                    message = characterNames[kind] + "\u4f7f\u7528\u4e86\n";
                    message += cardNames[newAmount];
                    return;
                }

                message = characterNames[kind] + " \u5bf9 ";
                int targetKind;

                if ((targetKind = characters[targetPlayer].kind - 1) < 0) {
                    targetKind = 0;
                }

                message += characterNames[targetKind];
                message += "\u4f7f\u7528\u4e86\n" + cardNames[amount];
                return;
            }
            case 4440:
                targetIndex = newTarget;
                amount = newAmount;

                if (newTarget < 4 && newAmount < 27) {
                    message = dialogues[newTarget][newAmount];
                    return;
                }
                break;
            // Ranking, save and load prompts only need their text; drawFrame and the key handlers
            // do the rest.
            case 5550:
                message = "\u8d44\u4ea7\u6392\u540d";
                return;
            case 6660:
                message = "\u8981\u4fdd\u5b58\u5417\uff1f";
                return;
            case 7770:
                message = "\u8981\u8bfb\u6863\u5417\uff1f";
                return;
            case 8880:
                message = "\u65e0\u5b58\u6863\u53ef\u8bfb";
                return;
            default:
                break;
        }
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    // draws the current mode and advances it once its delay has passed
    private void drawFrame(Character[] characters, Toggle toggle) {
        // characterKind is the current player's kind minus one, used as the speaker for the
        // dialogue lines this method starts.
        int currentPlayer = board.currentPlayer;
        int characterKind = characters[currentPlayer].kind - 1;
        // nowMillis is captured once per frame so every delay check below compares against the
        // same instant.
        nowMillis = now();

        switch (mode) {
            // Purchase and build prompts: the two buttons use frames choice and 3 - choice, so
            // choice 0 draws frames 0 and 3 and choice 1 draws frames 1 and 2, and the pair swaps
            // with the answer. handleConfirmKey takes the answer.
            case 2:
            case 3:
            case 20:
                showNotice(message);
                drawClippedImage(yesNoImage, choice, 41, 99, 19, 15);
                drawClippedImage(yesNoImage, 3 - choice, 74, 99, 19, 15);
                return;
            // Timed notices end the way most modes do: busy and turnEndPending are cleared, mode
            // returns to 1, eventCode resets and startWait is called on the current player.
            case 4:
                showNotice(message);

                if (nowMillis - startMillis >= 1555L) {
                    busy = false;
                    mode = 1;
                    turnEndPending = false;
                    eventCode = 0;
                    characters[currentPlayer].startWait();
                }
                return;
            case 5:
                showNotice(message);

                if (nowMillis - startMillis >= 1555L) {
                    busy = false;
                    mode = 1;
                    turnEndPending = false;
                    eventCode = 0;
                    characters[currentPlayer].startWait();
                }
                return;
            // After the commission notice the same company's market opens, with its current rate
            // as amount.
            case 6:
                showNotice(message);

                if (nowMillis - startMillis >= 1555L) {
                    startAction(characters, 7, targetIndex, stockMarket.getRate(targetIndex));
                }
                return;
            // Market screen: the buy button uses frame 4 while buying or with choice 0, else 5;
            // the sell button uses frame 6 while selling or with choice 1, else 7. The white box
            // at x 55 shows shareCount * 500, and the row sits two button heights above the
            // 176-pixel bottom edge.
            case 7:
                if (rankDialog == null) {
                    rankDialog = new MessageBox();
                    rankDialog.setBounds(0, 0, 132, 176);
                    rankDialog.showButton = false;
                }

                rankDialog.title = "\u80a1  \u5e02";
                rankDialog.setText(message);
                rankDialog.paintMessage(graphics);
                drawClippedImage(yesNoImage, choice != 0 && !buyMode ? 5 : 4, 10, 176 - 2 * yesNoImage.getHeight(), 19, 15);
                drawClippedImage(yesNoImage, choice != 1 && !sellMode ? 7 : 6, 32, 176 - 2 * yesNoImage.getHeight(), 19, 15);
                graphics.setColor(16777215);
                graphics.fillRect(55, 176 - 2 * yesNoImage.getHeight() - 2, 50, 20);
                drawImage(upDownImage, 107, 176 - 2 * yesNoImage.getHeight());
                graphics.setColor(0);
                graphics.drawString(String.valueOf(shareCount * 500), 60, 176 - 2 * yesNoImage.getHeight() + 2,
                        Graphics.TOP | Graphics.LEFT);
                return;
            // After a buy or sell report updateLeader recomputes the company's leader; a true
            // result shows mode 10 with the leader (1-based, minus 1, clamped to 0) before the
            // turn goes on.
            case 8:
            case 9:
                showNotice(message);

                if (nowMillis - startMillis >= 1555L) {
                    if (stockMarket.updateLeader(targetIndex, characters)) {
                        int leader;

                        if ((leader = stockMarket.getLeader(targetIndex) - 1) < 0) {
                            leader = 0;
                        }

                        startAction(characters, 10, targetIndex, leader);
                        return;
                    }

                    busy = false;
                    mode = 1;
                    turnEndPending = false;
                    eventCode = 0;
                    characters[currentPlayer].startWait();
                }
                return;
            case 10:
                showNotice(message);

                if (nowMillis - startMillis >= 1555L) {
                    busy = false;
                    mode = 1;
                    turnEndPending = false;
                    eventCode = 0;
                    characters[currentPlayer].startWait();
                }
                return;
            case 30:
                showNotice(message);

                if (nowMillis - startMillis >= 1555L) {
                    if (amount >= 5000) {
                        int kind = characters[currentPlayer].kind - 1;

                        if (RandomUtil.nextRandom(10) == 1 && kind == 3) {
                            startAction(characters, 4440, kind, 26);
                            return;
                        }
                    }

                    // landlord is taken again from the tile's low four bits.
                    int landlord = (board.tileState[targetIndex] & 0xF) - 1;

                    // Rent above 3000 offers reactive cards. Item 3 waives it: a computer uses it
                    // at once, a human gets a yes/no prompt. Item 14 passes the rent to another
                    // player: a computer needs a target within three cells from findTargetPlayer,
                    // a human any other player still free.
                    if (amount > 3000) {
                        if (characters[currentPlayer].hasItem(3)) {
                            if (characters[currentPlayer].computer) {
                                characters[currentPlayer].removeItem(3);
                                startAction(characters, 3330, currentPlayer, 3);
                                return;
                            }

                            cardType = 3;
                            startAction(characters, 2220, landlord, amount);
                            return;
                        }

                        if (characters[currentPlayer].hasItem(14)) {
                            if (characters[currentPlayer].computer) {
                                targetPlayer = findTargetPlayer(characters, 14);

                                if (targetPlayer >= 0) {
                                    characters[currentPlayer].removeItem(14);
                                    characters[landlord].addScore(amount);
                                    characters[targetPlayer].subtractScore(amount);
                                    startAction(characters, 3330, currentPlayer, 14);
                                    return;
                                }
                            }
                            else if (hasFreeNeighbor(characters)) {
                                cardType = 14;
                                targetPlayer = currentPlayer;
                                startAction(characters, 2220, landlord, amount);
                                return;
                            }
                        }
                    }

                    characters[landlord].addScore(amount);
                    characters[currentPlayer].subtractScore(amount);

                    if (amount > 3000) {
                        startAction(characters, 4440, characters[currentPlayer].kind - 1, 6);
                        return;
                    }

                    busy = false;
                    mode = 1;
                    turnEndPending = false;
                    eventCode = 0;
                    characters[currentPlayer].startWait();
                }
                return;
            // The banner slides down 4 pixels a frame from y 0; after 15 frames the offset is 60,
            // past 56, and the bankrupt player is eliminated.
            case 40:
                drawImage(loserImage, 23, animOffset);
                animOffset += 4;

                if (animOffset > 56) {
                    animOffset = 0;
                    characters[targetIndex].eliminate();
                    busy = false;
                    turnEndPending = false;
                    pendingCardAction = false;
                    mode = 1;
                    eventCode = 0;

                    // When no human is left the camera goes to the eliminated player and mode 50
                    // shows the loss banner.
                    if (onlyComputersLeft(characters)) {
                        pendingCardAction = true;
                        cursorX = characters[targetIndex].getGrid(1);
                        cursorY = characters[targetIndex].getGrid(2);
                        characters[targetIndex].shown = true;
                        board.setPosition(cursorX, cursorY);
                        startAction(characters, 50, 0, 0);
                        return;
                    }

                    int survivor;

                    if ((survivor = findLastHuman(characters)) >= 0) {
                        pendingCardAction = true;
                        characters[survivor].shown = true;
                        cursorX = characters[survivor].getGrid(1);
                        cursorY = characters[survivor].getGrid(2);
                        board.setPosition(cursorX, cursorY);
                        startAction(characters, 4440, characters[survivor].kind - 1, 25);
                        return;
                    }

                    characters[currentPlayer].endTurn();
                }
                return;
            // Loss and win banners are centred on the 132 by 176 screen; after 4000 ms finished
            // makes update return true.
            case 50:
                drawImage(loserImage, (132 - loserImage.getWidth()) / 2, (176 - loserImage.getHeight()) / 2);

                if (now() - startMillis >= 4000L) {
                    finished = true;
                }
                return;
            case 60:
                drawImage(winnerImage, (132 - winnerImage.getWidth()) / 2, (176 - winnerImage.getHeight()) / 2);

                if (now() - startMillis >= 4000L) {
                    finished = true;
                }
                return;
            // Encounter notice, then the gain or loss of mode 80 for the same encounter.
            case 70:
                showNotice(message);

                if (nowMillis - startMillis >= 1555L) {
                    startAction(characters, 80, targetIndex, 0);
                }
                return;
            case 80:
                showNotice(message);

                if (nowMillis - startMillis >= 1555L) {
                    if (fromPoorGod) {
                        startAction(characters, 4440, characterKind, 27);
                        return;
                    }

                    if (targetIndex == 0) {
                        startAction(characters, 4440, characterKind, 18);
                        return;
                    }

                    if (targetIndex == 1) {
                        startAction(characters, 4440, characterKind, 19);
                        return;
                    }
                }
                return;
            case 90:
                if (eventCode != 22 && eventCode != 23 && eventCode != 26) {
                    showNotice(message);
                }
                else {
                    showNotice(message);
                }

                if (nowMillis - startMillis >= 1555L) {
                    if (eventCode == 5 || eventCode == 6 && targetIndex == currentPlayer) {
                        startAction(characters, 4440, characterKind, 5);
                        return;
                    }

                    if (eventCode == 13 || eventCode == 14) {
                        startAction(characters, 4440, characterKind, 4);
                        return;
                    }

                    if (eventCode == 15 || eventCode == 16 || eventCode == 17) {
                        startAction(characters, 4440, characterKind, 2);
                        return;
                    }

                    if (eventCode == 18 || eventCode == 19 || eventCode == 20) {
                        startAction(characters, 4440, characterKind, 3);
                        return;
                    }

                    // Event 24 sells every lot the player holds in both companies at the current
                    // rates, unless effectKind is 1, then lets updateLeader recompute both
                    // leaders.
                    if (eventCode == 24 && characters[currentPlayer].effectKind != 1) {
                        int count;

                        if ((count = characters[currentPlayer].getCount(0)) != 0) {
                            characters[currentPlayer].addScore(stockMarket.payout(0, count));
                            characters[currentPlayer].removeAverage(0, count, stockMarket.getRate(0));
                            stockMarket.add(0, count);
                        }

                        if ((count = characters[currentPlayer].getCount(1)) != 0) {
                            characters[currentPlayer].addScore(stockMarket.payout(1, count));
                            characters[currentPlayer].removeAverage(1, count, stockMarket.getRate(1));
                            stockMarket.add(1, count);
                        }

                        stockMarket.updateLeader(0, characters);
                        stockMarket.updateLeader(1, characters);
                    }

                    busy = false;
                    mode = 1;
                    turnEndPending = false;
                    eventCode = 0;
                    characters[currentPlayer].startWait();
                }
                return;
            // Hospital sequence for player targetIndex. Item 6 cancels it with a card report
            // unless eventCode is 255.
            case 110:
                if (characters[targetIndex].hasItem(6) && eventCode != 255) {
                    characters[targetIndex].removeItem(6);
                    startAction(characters, 3330, targetIndex, 6);
                    return;
                }

                // The car starts at x 132 and moves 12 pixels a frame; it is done when 132 -
                // animOffset + 46 is at most 0, which first happens at offset 180, the 15th frame.
                drawImage(carTwoImage, 132 - animOffset, 50);
                animOffset += 12;

                if (132 - animOffset + 46 <= 0) {
                    // Timer kind 0 with 3 days matches the hospital label in detentionLabels.
                    characters[targetIndex].setTimer(0, 3);
                    busy = false;
                    mode = 1;
                    int x = board.getHospitalCoord(1);
                    int y = board.getHospitalCoord(2);
                    characters[targetIndex].setGrid(x, y);

                    // A card-driven or scripted sequence ends on a dialogue line: 27 when scripted
                    // (eventCode 255) and 11 otherwise. Only without one does turnEndPending hand
                    // the turn on.
                    if (pendingCardAction) {
                        pendingCardAction = false;

                        if (eventCode == 255) {
                            startAction(characters, 4440, characterKind, 27);
                            return;
                        }

                        startAction(characters, 4440, characterKind, 11);
                        return;
                    }

                    if (turnEndPending) {
                        turnEndPending = false;
                        eventCode = 0;
                        characters[currentPlayer].startWait();
                    }
                }
                return;
            // Prison sequence, built like mode 110, except that item 6 is checked whatever
            // eventCode is.
            case 220:
                if (characters[targetIndex].hasItem(6)) {
                    characters[targetIndex].removeItem(6);
                    startAction(characters, 3330, targetIndex, 6);
                    return;
                }

                drawImage(carOneImage, 132 - animOffset, 55);
                animOffset += 12;

                if (132 - animOffset + 46 <= 0) {
                    // Timer kind 1 matches prison, and the player is moved to the prison coordinate.
                    characters[targetIndex].setTimer(1, 3);
                    busy = false;
                    mode = 1;
                    int x = board.getPrisonCoord(1);
                    int y = board.getPrisonCoord(2);
                    characters[targetIndex].setGrid(x, y);

                    if (pendingCardAction) {
                        pendingCardAction = false;
                        startAction(characters, 4440, characterKind, 10);
                        return;
                    }

                    if (turnEndPending) {
                        turnEndPending = false;
                        eventCode = 0;
                        characters[currentPlayer].startWait();
                        return;
                    }
                }
                return;
            case 330:
                if (pieces.stepBoom()) {
                    characters[currentPlayer].shown = true;

                    if (pendingCardAction) {
                        if (targetPlayer < 4) {
                            characters[targetPlayer].shown = true;
                            startAction(characters, 110, targetPlayer, 0);
                            return;
                        }

                        pendingCardAction = false;

                        if (targetPlayer == 5) {
                            pieces.resetKind(0);
                            startAction(characters, 4440, characterKind, 27);
                            return;
                        }

                        if (targetPlayer == 6) {
                            pieces.resetKind(1);
                            startAction(characters, 4440, characterKind, 27);
                            return;
                        }
                    }
                    else {
                        startAction(characters, 4440, characterKind, 2);
                    }
                }
                return;
            // Card gained notice, then the turn goes on.
            case 440:
                showNotice(message);

                if (nowMillis - startMillis >= 1555L) {
                    busy = false;
                    mode = 1;
                    turnEndPending = false;
                    eventCode = 0;
                    characters[currentPlayer].startWait();
                }
                return;
            case 550:
                if (pieces.stepFog()) {
                    characters[currentPlayer].shown = true;

                    if (fromPoorGod) {
                        pieces.resetKind(1);
                        pieces.relocateRandom(board.map, characters, 1);
                        startAction(characters, 80, 0, 0);
                        return;
                    }

                    if (characterKind == 4) {
                        startAction(characters, 4440, characterKind, 27);
                        return;
                    }

                    startAction(characters, 4440, characterKind, 2);
                }
                return;
            // Notice that the owner is detained and collects no rent, then the turn goes on.
            case 660:
                showNotice(message);

                if (nowMillis - startMillis >= 1555L) {
                    busy = false;
                    mode = 1;
                    turnEndPending = false;
                    eventCode = 0;
                    characters[currentPlayer].startWait();
                }
                return;
            // The no-card notice returns to the menu without startWait or clearing turnEndPending,
            // since no turn action has started.
            case 770:
                showNotice(message);

                if (nowMillis - startMillis >= 1555L) {
                    busy = false;
                    mode = 1;
                }
                return;
            // Card list: two blue panels, the upper one for up to three names and the lower one
            // for the selected card's hint.
            case 880: {
                graphics.setColor(0, 0, 255);
                graphics.fillRect(5, 45, 56, 65);
                graphics.fillRect(5, 115, 110, 50);
                graphics.setColor(255, 255, 255);
                graphics.drawRect(5, 45, 56, 65);
                graphics.drawRect(5, 115, 110, 50);
                int count;

                // With three or more cards and a selection past the first, the window starts one
                // above the selection so the selected name sits in the middle row at y 70; with 5
                // cards and selection 3 it lists cards 2, 3 and 4. On the last card only two rows
                // are drawn.
                if ((count = characters[currentPlayer].itemCount) >= 3 && selection != 0) {
                    for (int index = selection - 1; index < count && index <= selection + 1; index++) {
                        String name = cardNames[characters[currentPlayer].itemAt(index)];
                        graphics.drawString(name, 9, 50 + (index - selection + 1) * 20, Graphics.TOP | Graphics.LEFT);
                    }
                }
                else {
                    for (int index = 0; index < count && index < 3; index++) {
                        String name = cardNames[characters[currentPlayer].itemAt(index)];
                        graphics.drawString(name, 9, 50 + index * 20, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // The hint of the selected card is wrapped into at most three lines, 104 pixels
                // wide.
                String hint = cardHints[characters[currentPlayer].itemAt(selection)];
                graphics.setColor(255, 255, 255);
                drawWrappedText(hint, 9, 117, 104);
                graphics.setColor(255, 0, 0);

                // The red frame is on the top row only for selection 0, matching the window rule
                // above.
                if (selection == 0) {
                    graphics.drawRect(7, 49, 51, 17);
                    return;
                }

                graphics.drawRect(7, 68, 51, 17);
                return;
            }
            // After the unusable-card notice the card list returns; busy stays set so it keeps
            // drawing.
            case 990:
                showNotice(message);

                if (nowMillis - startMillis >= 1555L) {
                    mode = 880;
                }
                return;
            case 1110:
                drawMoveCursor(characters);
                return;
            case 2220:
                showNotice(message);
                drawClippedImage(yesNoImage, choice, 41, 99, 19, 15);
                drawClippedImage(yesNoImage, 3 - choice, 74, 99, 19, 15);
                return;
            // After a card report the card id decides what follows: 0 arrests targetPlayer; 12
            // resolves the landing tile again through settleTurn; 14 sends targetPlayer to
            // hospital after events 15 to 17 or to prison after 18 to 20, and otherwise just ends
            // the turn. Other cards end the turn.
            case 3330:
                showNotice(message);

                if (nowMillis - startMillis >= 1555L) {
                    if (amount == 0) {
                        pendingCardAction = true;
                        board.setPosition(cursorX, cursorY);
                        startAction(characters, 220, targetPlayer, 1);
                        return;
                    }

                    if (amount == 12) {
                        busy = false;
                        mode = 1;
                        eventCode = 0;
                        settleTurn(characters);
                        return;
                    }

                    if (amount == 14) {
                        if (eventCode != 15 && eventCode != 16 && eventCode != 17) {
                            if (eventCode != 18 && eventCode != 19 && eventCode != 20) {
                                busy = false;
                                mode = 1;
                                eventCode = 0;
                                characters[currentPlayer].endTurn();

                                if (turnEndPending) {
                                    turnEndPending = false;
                                    characters[currentPlayer].startWait();
                                    return;
                                }
                                return;
                            }

                            pendingCardAction = true;
                            board.setPosition(cursorX, cursorY);
                            startAction(characters, 220, targetPlayer, 1);
                            return;
                        }

                        pendingCardAction = true;
                        board.setPosition(cursorX, cursorY);
                        startAction(characters, 110, targetPlayer, 1);
                        return;
                    }

                    pendingCardAction = false;
                    busy = false;
                    mode = 1;
                    eventCode = 0;
                    characters[currentPlayer].endTurn();

                    if (turnEndPending) {
                        turnEndPending = false;
                        characters[currentPlayer].startWait();
                        return;
                    }
                }
                return;
            case 4440:
                if (targetIndex < 4) {
                    if (targetIndex == 1 && amount == 27) {
                        drawFace(40, 14, 7);
                    }
                    else if (targetIndex == 0 && amount == 28) {
                        drawFace(40, 14, 5);
                    }
                    else {
                        showNotice(message);
                        drawClippedImage(headImage, targetIndex, 74, 99, 22, 21);
                    }
                }
                else {
                    switch (amount) {
                        case 0:
                        case 2:
                        case 6:
                        case 19:
                        case 21:
                        case 23:
                        case 24:
                            drawFace(40, 14, 6);
                            break;
                        case 1:
                        case 18:
                        case 20:
                            drawFace(40, 14, 3);
                            break;
                        case 3:
                        case 4:
                            drawFace(40, 14, 5);
                            break;
                        case 5:
                        case 13:
                        case 25:
                        case 27:
                            drawFace(40, 14, 4);
                            break;
                        case 7:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 14:
                        case 17:
                        case 22:
                        case 26:
                            drawFace(40, 14, 2);
                            break;
                        case 8:
                        case 16:
                            drawFace(40, 14, 1);
                            break;
                        case 15:
                            drawFace(40, 14, 0);
                            break;
                        default:
                            break;
                    }
                }

                if (nowMillis - startMillis >= 1555L) {
                    if (amount == 0 || amount == 1 || amount == 4 || amount == 5 || amount == 6) {
                        busy = false;
                        mode = 1;

                        if (turnEndPending) {
                            turnEndPending = false;
                            eventCode = 0;
                            characters[currentPlayer].startWait();
                        }
                        return;
                    }

                    if (amount == 3) {
                        if (characters[currentPlayer].hasItem(14) && eventCode != 255) {
                            if (characters[currentPlayer].computer) {
                                targetPlayer = findTargetPlayer(characters, 14);

                                if (targetPlayer >= 0) {
                                    cursorX = characters[targetPlayer].getGrid(1);
                                    cursorY = characters[targetPlayer].getGrid(2);
                                    characters[currentPlayer].removeItem(14);
                                    characters[currentPlayer].enterSpin();
                                    startAction(characters, 3330, currentPlayer, 14);
                                    return;
                                }
                            }
                            else if (hasFreeNeighbor(characters)) {
                                cardType = 14;
                                targetPlayer = currentPlayer;
                                startAction(characters, 2220, 0, 2);
                                return;
                            }
                        }

                        startAction(characters, 220, currentPlayer, 0);
                        return;
                    }

                    if (amount == 2) {
                        if (characters[currentPlayer].hasItem(14) && eventCode != 255) {
                            if (characters[currentPlayer].computer) {
                                targetPlayer = findTargetPlayer(characters, 14);

                                if (targetPlayer >= 0) {
                                    cursorX = characters[targetPlayer].getGrid(1);
                                    cursorY = characters[targetPlayer].getGrid(2);
                                    characters[currentPlayer].removeItem(14);
                                    characters[currentPlayer].enterSpin();
                                    startAction(characters, 3330, currentPlayer, 14);
                                    return;
                                }
                            }
                            else if (hasFreeNeighbor(characters)) {
                                cardType = 14;
                                targetPlayer = currentPlayer;
                                startAction(characters, 2220, 0, 1);
                                return;
                            }
                        }

                        startAction(characters, 110, currentPlayer, 0);
                        return;
                    }

                    if (amount == 18 || amount == 19 || amount == 23) {
                        busy = false;
                        mode = 1;

                        if (turnEndPending) {
                            settleTurn(characters);
                            return;
                        }

                        characters[currentPlayer].endTurn();
                        return;
                    }

                    if (amount >= 7 && amount <= 17) {
                        busy = false;
                        mode = 1;
                        characters[currentPlayer].endTurn();

                        if (turnEndPending) {
                            turnEndPending = false;
                            eventCode = 0;
                            characters[currentPlayer].startWait();
                        }
                        return;
                    }

                    if (amount == 21) {
                        characters[currentPlayer].shown = false;
                        eventCode = 255;
                        startAction(characters, 330, 0, 0);
                        return;
                    }

                    if (amount == 22) {
                        characters[currentPlayer].shown = false;
                        eventCode = 255;
                        startAction(characters, 550, 0, 0);
                        return;
                    }

                    if (amount == 24) {
                        startAction(characters, 40, targetPlayer, 0);
                        return;
                    }

                    if (amount == 25) {
                        startAction(characters, 60, 0, 0);
                        return;
                    }

                    if (amount == 26) {
                        if (targetIndex == 3) {
                            startAction(characters, 4440, targetIndex, 27);
                            return;
                        }

                        if (targetIndex == 2) {
                            startAction(characters, 330, 0, 0);
                            return;
                        }

                        if (targetIndex == 0) {
                            characters[currentPlayer].shown = false;
                            startAction(characters, 550, 0, 0);
                            return;
                        }

                        if (targetIndex == 1) {
                            pendingCardAction = true;
                            cursorX = pieces.getPieceX(0);
                            cursorY = pieces.getPieceY(0);
                            board.setPosition(cursorX, cursorY);
                            startAction(characters, 4440, targetIndex, 27);
                            return;
                        }
                        return;
                    }

                    if (amount == 27) {
                        if (targetIndex == 3) {
                            startAction(characters, 4440, targetIndex, 28);
                            return;
                        }

                        if (targetIndex == 1) {
                            pieces.resetKind(0);
                            pendingCardAction = false;
                            startAction(characters, 70, 0, 0);
                            return;
                        }

                        if (targetIndex == 0) {
                            cursorX = pieces.getPieceX(1);
                            cursorY = pieces.getPieceY(1);
                            pendingCardAction = true;
                            board.setPosition(cursorX, cursorY);
                            startAction(characters, 4440, targetIndex, 28);
                            return;
                        }

                        if (targetIndex == 4 || targetIndex == 2) {
                            settleTurn(characters);
                        }
                        return;
                    }

                    if (amount == 28) {
                        busy = false;
                        mode = 1;
                        fromPoorGod = false;
                        pendingCardAction = false;
                        eventCode = 0;

                        if (targetIndex == 0) {
                            board.syncPosition(characters);
                            settleTurn(characters);
                            return;
                        }

                        turnEndPending = false;
                        characters[currentPlayer].startWait();
                        return;
                    }
                }
                return;
            // The remaining modes only draw; their keys are handled through dispatchKey.
            case 5550:
                drawRanking(characters);
                return;
            case 6660:
            case 7770:
                showNotice(message);
                drawClippedImage(yesNoImage, choice, 41, 99, 19, 15);
                drawClippedImage(yesNoImage, 3 - choice, 74, 99, 19, 15);
                return;
            case 6661:
                showStockInfo();
                return;
            case 6662:
                drawBorders();
                return;
            case 8880:
                showNotice("\u6ca1\u6709\u5b58\u6863\u6570\u636e");

                if (nowMillis - startMillis >= 1555L) {
                    busy = false;
                    mode = 1;
                    eventCode = 0;
                }
                return;
            case 9990:
                drawSideMenu(toggle);
                return;
            default:
                return;
        }
    }

    /**
     * Draws one 27 by 21 frame of faceImage.
     */
    private void drawFace(int x, int y, int frame) {
        drawClippedImage(faceImage, frame, x, y, 27, 21);
    }

    // draws a random chance event and applies its immediate effect
    private int chooseEvent(Character[] characters) {
        // Rolls map to codes unevenly: 0 to 8 give roll / 3, so codes 0, 1 and 2 cover three rolls
        // each; 9 gives 3; 10 to 17 give roll / 2 - 1, codes 4 to 7 with two rolls each; 18 to 30
        // give roll - 10, codes 8 to 20; 31 and 32 give 21; 33 to 37 give roll - 11, codes 22 to
        // 26.
        int roll = RandomUtil.nextRandom(38);
        int player = board.currentPlayer;

        if (roll <= 8) {
            eventCode = roll / 3;
        }
        else if (roll == 9) {
            eventCode = 3;
        }
        else if (roll <= 17) {
            eventCode = roll / 2 - 1;
        }
        else if (roll <= 30) {
            eventCode = roll - 10;
        }
        else if (roll <= 32) {
            eventCode = 21;
        }
        else {
            if (roll > 38) {
                return -1;
            }

            // Rolls 33, 34 and 37 act on all three lots of a random city group: 33 sets bits
            // 0x8700, which makes settleTurn apply 13/10, 34 sets 0x0700 for 7/10, and 37 clears
            // the building level in bits 4 to 7.
            if (roll == 33 || roll == 34 || roll == 37) {
                int city = RandomUtil.nextRandom(18);
                message = cityNames[city];

                if (roll == 33) {
                    board.tileState[city * 3 + 0] |= 0x8700;
                    board.tileState[city * 3 + 1] |= 0x8700;
                    board.tileState[city * 3 + 2] |= 0x8700;
                }
                else if (roll == 34) {
                    board.tileState[city * 3 + 0] |= 0x0700;
                    board.tileState[city * 3 + 1] |= 0x0700;
                    board.tileState[city * 3 + 2] |= 0x0700;
                }
                else {
                    board.tileState[city * 3 + 0] &= 0xFF0F;
                    board.tileState[city * 3 + 1] &= 0xFF0F;
                    board.tileState[city * 3 + 2] &= 0xFF0F;
                }
            }

            eventCode = roll - 11;
        }

        // Gains are doubled for effectKind 1 and normal for 0; losses are doubled for 2 and normal
        // for 0. Any other combination leaves the score as it is, so effectKind 2 gets no gain and
        // effectKind 1 no loss.
        switch (eventCode) {
            case 0:
            case 1:
            case 2:
                if (characters[player].effectKind == 1) {
                    characters[player].addScore(2000);
                    break;
                }

                if (characters[player].effectKind == 0) {
                    characters[player].addScore(1000);
                }
                break;
            case 3:
                // The loop walks the other three players in turn order using index % 4. Every
                // player not flagged eliminated pays 500, so eliminated players are skipped.
                for (int index = player + 1; index < player + 4; index++) {
                    if (!characters[index % 4].eliminated) {
                        characters[player].addScore(500);
                        characters[index % 4].subtractScore(500);
                    }
                }
                break;
            case 4:
                if (characters[player].effectKind == 1) {
                    characters[player].addScore(6000);
                    break;
                }

                if (characters[player].effectKind == 0) {
                    characters[player].addScore(3000);
                }
                break;
            case 5:
                if (characters[player].effectKind == 1) {
                    characters[player].addScore(10000);
                    break;
                }

                if (characters[player].effectKind == 0) {
                    characters[player].addScore(5000);
                }
                break;
            // Event 6 rewards the player who owns most tiles, not necessarily the current one;
            // targetIndex keeps that player for drawFrame.
            case 6: {
                int owner = findMajorityOwner(board.tileState, player);
                targetIndex = owner;

                if (characters[owner].effectKind == 1) {
                    characters[owner].addScore(10000);
                    break;
                }

                if (characters[owner].effectKind == 0) {
                    characters[owner].addScore(5000);
                }
                break;
            }
            // Event 7 draws one card; a card that does not stay in the hand goes back to the
            // supply.
            case 7: {
                int cardId = pieces.nextBonus();
                int dropped;

                if ((dropped = characters[player].pushItem(cardId)) >= 0) {
                    pieces.releaseBonus(dropped);
                }
                break;
            }
            // Event 8 takes one card from each other player still in the game.
            case 8:
                for (int index = player + 1; index < player + 4; index++) {
                    if (!characters[index % 4].eliminated) {
                        int cardId = characters[index % 4].popItem();
                        int dropped;

                        if ((dropped = characters[player].pushItem(cardId)) >= 0) {
                            pieces.releaseBonus(dropped);
                        }
                    }
                }
                break;
            case 9:
            case 10:
                if (characters[player].effectKind == 2) {
                    characters[player].subtractScore(2000);
                    break;
                }

                if (characters[player].effectKind == 0) {
                    characters[player].subtractScore(1000);
                }
                break;
            case 11:
            case 12:
                if (characters[player].effectKind == 2) {
                    characters[player].subtractScore(6000);
                    break;
                }

                if (characters[player].effectKind == 0) {
                    characters[player].subtractScore(3000);
                }
                break;
            case 13:
            case 14:
                if (characters[player].effectKind == 2) {
                    characters[player].subtractScore(10000);
                    break;
                }

                if (characters[player].effectKind == 0) {
                    characters[player].subtractScore(5000);
                }
                break;
            // Event 21 drops one card back into the supply.
            case 21: {
                int cardId = characters[player].popItem();
                pieces.releaseBonus(cardId);
                break;
            }
            // Event 25 turns each card into 1000, returning every card to the supply, unless
            // effectKind is 1.
            case 25:
                if (characters[player].effectKind != 1) {
                    int count = characters[player].itemCount;

                    for (int index = 0; index < count; index++) {
                        int cardId = characters[player].popItem();
                        pieces.releaseBonus(cardId);
                        characters[player].addScore(1000);
                    }
                }
                break;
            // Codes 15 to 20, 22 to 24 and 26 have no effect here; drawFrame or the tile changes
            // above carry them.
            default:
                break;
        }

        return eventCode;
    }

    // returns the player owning the most tiles, preferring fromPlayer on ties
    private int findMajorityOwner(int[] tileState, int fromPlayer) {
        // Counts owned entries among the first 60 tile words; the owner is the low four bits, 1 to
        // 4.
        int[] votes;
        clearArray(votes = new int[4]);

        for (int index = 0; index < 60; index++) {
            if ((tileState[index] & 0xF) != 0) {
                votes[(tileState[index] & 0xF) - 1]++;
            }
        }

        // Only a strictly larger count replaces the candidate, so ties go to fromPlayer and then
        // to the earlier player after it in turn order. With counts 4, 6, 6, 2 for players 0 to 3
        // and fromPlayer 2, player 2 keeps it since 6 is not more than 6; with nothing owned
        // fromPlayer is returned.
        int candidate = fromPlayer;

        for (int index = fromPlayer + 1; index < fromPlayer + 4; index++) {
            if (votes[index % 4] > votes[candidate]) {
                candidate = index % 4;
            }
        }

        return candidate;
    }

    /**
     * Reports whether any other player is still in the game and not detained; unlike
     * findTargetPlayer, no distance is checked.
     */
    private boolean hasFreeNeighbor(Character[] characters) {
        int player = board.currentPlayer;

        for (int index = player + 1; index < player + 4; index++) {
            if (!characters[index % 4].eliminated && !characters[index % 4].isDetained()) {
                return true;
            }
        }

        return false;
    }

    // draws the target marker while a card is being aimed
    private void drawMoveCursor(Character[] characters) {
        // Offsets are measured from the current player's cell in an isometric layout from base
        // point (44, 65): x moves 16 pixels per column and -16 per row, y 8 per column and 8 per
        // row. A cell one column right of the player is drawn 16 pixels right and 8 lower.
        int currentPlayer = board.currentPlayer;
        int playerX = characters[currentPlayer].getGrid(1);
        int playerY = characters[currentPlayer].getGrid(2);

        // For cards aimed at players the pointer appears once another player is chosen; while
        // targetPlayer is still the current player the unmarked picture shows.
        switch (cardType) {
            case 0:
            case 7:
            case 9:
            case 14:
            case 15:
                if (currentPlayer != targetPlayer) {
                    drawImage(choiceImages[1], 35, 62);
                    return;
                }

                drawImage(choiceImages[0], 53, 55);
                return;
            // Swap card: the cursor cell must be land (low byte 6) whose lot, named by the top
            // byte of the map cell, belongs to another player.
            case 13:
                if ((board.map[cursorY][cursorX] & 0xFF) == 6
                        && (board.tileState[(board.map[cursorY][cursorX] & ~0xFFFFFF) >> 24] & 0xF) != currentPlayer + 1
                        && (board.tileState[(board.map[cursorY][cursorX] & ~0xFFFFFF) >> 24] & 0xF) > 0) {
                    drawImage(choiceImages[1], 44 + (cursorX - playerX) * 16 - (cursorY - playerY) * 16 + 0 - 9,
                            65 + (cursorY - playerY) * 8 + (cursorX - playerX) * 8 + 15 - 18);
                    return;
                }

                drawImage(choiceImages[0], 44 + (cursorX - playerX) * 16 - (cursorY - playerY) * 16 + 0 + 9,
                        65 + (cursorY - playerY) * 8 + (cursorX - playerX) * 8 + 15 - 13);
                return;
            // Dice card: six faces in a 3 by 2 grid with a 20-pixel pitch from (30, 50); the red
            // frame follows choice, so choice 4 frames column 1 of row 1.
            case 19:
                for (int index = 0; index < 6; index++) {
                    drawClippedImage(diceImage, index, index % 3 * 20 + 0 + 30, index / 3 * 20 + 50, 19, 19);
                }

                graphics.setColor(255, 0, 0);
                graphics.drawRect(choice % 3 * 20 + 30 + 0 - 1, choice / 3 * 20 + 50 - 1, 20, 20);
                return;
            case 20:
            case 21:
            case 22:
                // A road cell (type 1 or 2) next to land, or a cell whose second byte is below 9,
                // can hold a piece. The cell must also be free of players and of board pieces.
                if ((board.map[cursorY][cursorX] & 0xFF) == 1 && (board.map[cursorY - 1][cursorX] & 0xFF) == 6
                        || (board.map[cursorY][cursorX] & 0xFF) == 2 && (board.map[cursorY][cursorX - 1] & 0xFF) == 6
                        || (board.map[cursorY][cursorX] & 0xFF00) >> 8 < 9) {
                    if (!Board.isOccupied(cursorX, cursorY, characters) && !pieces.isPieceAt(cursorX, cursorY)) {
                        drawImage(choiceImages[1], 44 + (cursorX - playerX) * 16 - (cursorY - playerY) * 16 + 0 - 9,
                                65 + (cursorY - playerY) * 8 + (cursorX - playerX) * 8 + 15 - 18);
                        return;
                    }

                    drawImage(choiceImages[0], 44 + (cursorX - playerX) * 16 - (cursorY - playerY) * 16 + 0 + 9,
                            65 + (cursorY - playerY) * 8 + (cursorX - playerX) * 8 + 15 - 13);
                    return;
                }

                drawImage(choiceImages[0], 44 + (cursorX - playerX) * 16 - (cursorY - playerY) * 16 + 0 + 9,
                        65 + (cursorY - playerY) * 8 + (cursorX - playerX) * 8 + 15 - 13);
                break;
            default:
                break;
        }
    }

    // finds an opponent within three tiles that suits the given card, or -1
    private int findTargetPlayer(Character[] characters, int cardId) {
        int currentPlayer = board.currentPlayer;
        int playerX = characters[currentPlayer].getGrid(1);
        int playerY = characters[currentPlayer].getGrid(2);

        // Scanning runs backwards through the other three players in turn order. Candidates must
        // be within 3 grid units on both axes, not detained, and not flagged eliminated.
        for (int index = currentPlayer + 3; index > currentPlayer; index--) {
            // With currentPlayer 1 the players are checked in the order 0, 3, 2.
            int targetX = characters[index % 4].getGrid(1);
            int targetY = characters[index % 4].getGrid(2);

            if (Math.abs(targetX - playerX) <= 3 && Math.abs(targetY - playerY) <= 3
                    && !characters[index % 4].isDetained() && !characters[index % 4].eliminated) {
                // The first in-range player who also meets the card's rule is returned: anyone for
                // cards 0 and 14, over 5000 cash for 9, over 8000 cash and at least twice the
                // user's for 7, at least one item for 15.
                if (cardId == 0 || cardId == 14) {
                    return index % 4;
                }

                if (cardId == 9 && characters[index % 4].score > 5000) {
                    return index % 4;
                }

                if (cardId == 7 && characters[index % 4].score > 8000
                        && characters[index % 4].score >= 2 * characters[currentPlayer].score) {
                    return index % 4;
                }

                if (cardId == 15 && characters[index % 4].itemCount > 0) {
                    return index % 4;
                }
            }
        }

        return -1;
    }

    // lets a computer player use one suitable card at the start of its turn
    private void useCard(Character[] characters) {
        // Only the first card held in the order 0, 7, 9, 15, 1, 20, 21 is considered; if it has no
        // use this frame, later cards are not tried, because the branches are chained with else.
        int currentPlayer = board.currentPlayer;

        if (characters[currentPlayer].hasItem(0)) {
            // Card 0 arrests a nearby rival; the arrest runs from the 3330 report in drawFrame,
            // aimed at cursorX and cursorY.
            targetPlayer = findTargetPlayer(characters, 0);

            if (targetPlayer >= 0) {
                cursorX = characters[targetPlayer].getGrid(1);
                cursorY = characters[targetPlayer].getGrid(2);
                characters[currentPlayer].enterSpin();
                characters[currentPlayer].removeItem(0);
                startAction(characters, 3330, currentPlayer, 0);
                return;
            }
        }
        else if (characters[currentPlayer].hasItem(7)) {
            // Card 7 sets both players to the mean of their cash, rounded down: 20000 and 6001
            // become 13000 each.
            targetPlayer = findTargetPlayer(characters, 7);

            if (targetPlayer >= 0) {
                int targetScore = (characters[targetPlayer].score + characters[currentPlayer].score) / 2;
                characters[currentPlayer].score = targetScore;
                characters[targetPlayer].score = targetScore;
                characters[currentPlayer].enterSpin();
                characters[currentPlayer].removeItem(7);
                startAction(characters, 3330, currentPlayer, 7);
                return;
            }
        }
        else if (characters[currentPlayer].hasItem(9)) {
            // Card 9 takes score / 10 * 2 from the target, about a fifth: 12345 loses 2468.
            targetPlayer = findTargetPlayer(characters, 9);

            if (targetPlayer >= 0) {
                int tax = characters[targetPlayer].score / 10 * 2;
                characters[targetPlayer].subtractScore(tax);
                characters[currentPlayer].enterSpin();
                characters[currentPlayer].removeItem(9);
                startAction(characters, 3330, currentPlayer, 9);
                return;
            }
        }
        else if (characters[currentPlayer].hasItem(15)) {
            // Card 15 moves one card from the target's hand to the user's; a card pushed out of
            // the user's hand goes back to the supply.
            targetPlayer = findTargetPlayer(characters, 15);

            if (targetPlayer >= 0) {
                int cardId;
                int dropped;

                if ((cardId = characters[targetPlayer].popItem()) >= 0
                        && (dropped = characters[currentPlayer].pushItem(cardId)) >= 0) {
                    pieces.releaseBonus(dropped);
                }

                characters[currentPlayer].enterSpin();
                characters[currentPlayer].removeItem(15);
                startAction(characters, 3330, currentPlayer, 15);
                return;
            }
        }
        else if (characters[currentPlayer].hasItem(1)) {
            if (RandomUtil.nextRandom(100) == 1) {
                characters[currentPlayer].removeItem(1);
                characters[currentPlayer].turn();
                characters[currentPlayer].enterSpin();
                startAction(characters, 3330, currentPlayer, 1);
                return;
            }
        }
        else if (characters[currentPlayer].hasItem(20)) {
            int playerX = characters[currentPlayer].getGrid(1);
            int playerY = characters[currentPlayer].getGrid(2);

            switch (characters[currentPlayer].direction) {
                case 0:
                    if (((board.map[playerY - 1][playerX] & 0xFF) == 2 && (board.map[playerY - 1][playerX - 1] & 0xFF) == 6
                            || (board.map[playerY - 1][playerX] & 0xFF00) >> 8 < 9)
                            && !Board.isOccupied(playerX, playerY - 1, characters) && !pieces.isPieceAt(playerX, playerY - 1)) {
                        pieces.moveTo(2, playerX, playerY - 1);
                        characters[currentPlayer].removeItem(20);
                        characters[currentPlayer].enterSpin();
                        startAction(characters, 3330, currentPlayer, 20);
                        return;
                    }
                    break;
                case 1:
                    if (((board.map[playerY][playerX - 1] & 0xFF) == 1 && (board.map[playerY - 1][playerX - 1] & 0xFF) == 6
                            || (board.map[playerY][playerX - 1] & 0xFF00) >> 8 < 9)
                            && !Board.isOccupied(playerX - 1, playerY, characters) && !pieces.isPieceAt(playerX - 1, playerY)) {
                        pieces.moveTo(2, playerX - 1, playerY);
                        characters[currentPlayer].removeItem(20);
                        characters[currentPlayer].enterSpin();
                        startAction(characters, 3330, currentPlayer, 20);
                        return;
                    }
                    break;
                case 2:
                    if (((board.map[playerY + 1][playerX] & 0xFF) == 2 && (board.map[playerY + 1][playerX - 1] & 0xFF) == 6
                            || (board.map[playerY + 1][playerX] & 0xFF00) >> 8 < 9)
                            && !Board.isOccupied(playerX, playerY + 1, characters) && !pieces.isPieceAt(playerX, playerY + 1)) {
                        pieces.moveTo(2, playerX, playerY + 1);
                        characters[currentPlayer].removeItem(20);
                        characters[currentPlayer].enterSpin();
                        startAction(characters, 3330, currentPlayer, 20);
                        return;
                    }
                    break;
                case 3:
                    if (((board.map[playerY][playerX + 1] & 0xFF) == 1 && (board.map[playerY - 1][playerX + 1] & 0xFF) == 6
                            || (board.map[playerY][playerX + 1] & 0xFF00) >> 8 < 9)
                            && !Board.isOccupied(playerX + 1, playerY, characters) && !pieces.isPieceAt(playerX + 1, playerY)) {
                        pieces.moveTo(2, playerX + 1, playerY);
                        characters[currentPlayer].removeItem(20);
                        characters[currentPlayer].enterSpin();
                        startAction(characters, 3330, currentPlayer, 20);
                        return;
                    }
                    break;
                default:
                    return;
            }
        }
        else if (characters[currentPlayer].hasItem(21)) {
            int playerX = characters[currentPlayer].getGrid(1);
            int playerY = characters[currentPlayer].getGrid(2);

            switch (characters[currentPlayer].direction) {
                case 0:
                    if (((board.map[playerY - 1][playerX] & 0xFF) == 2 && (board.map[playerY - 1][playerX - 1] & 0xFF) == 6
                            || (board.map[playerY - 1][playerX] & 0xFF00) >> 8 < 9)
                            && !Board.isOccupied(playerX, playerY - 1, characters) && !pieces.isPieceAt(playerX, playerY - 1)) {
                        pieces.moveTo(3, playerX, playerY - 1);
                        characters[currentPlayer].removeItem(21);
                        characters[currentPlayer].enterSpin();
                        startAction(characters, 3330, currentPlayer, 21);
                        return;
                    }
                    break;
                case 1:
                    if (((board.map[playerY][playerX - 1] & 0xFF) == 1 && (board.map[playerY - 1][playerX - 1] & 0xFF) == 6
                            || (board.map[playerY][playerX - 1] & 0xFF00) >> 8 < 9)
                            && !Board.isOccupied(playerX - 1, playerY, characters) && !pieces.isPieceAt(playerX - 1, playerY)) {
                        pieces.moveTo(3, playerX - 1, playerY);
                        characters[currentPlayer].removeItem(21);
                        characters[currentPlayer].enterSpin();
                        startAction(characters, 3330, currentPlayer, 21);
                        return;
                    }
                    break;
                case 2:
                    if (((board.map[playerY + 1][playerX] & 0xFF) == 2 && (board.map[playerY + 1][playerX - 1] & 0xFF) == 6
                            || (board.map[playerY + 1][playerX] & 0xFF00) >> 8 < 9)
                            && !Board.isOccupied(playerX, playerY + 1, characters) && !pieces.isPieceAt(playerX, playerY + 1)) {
                        pieces.moveTo(3, playerX, playerY + 1);
                        characters[currentPlayer].removeItem(21);
                        characters[currentPlayer].enterSpin();
                        startAction(characters, 3330, currentPlayer, 21);
                        return;
                    }
                    break;
                case 3:
                    if (((board.map[playerY][playerX + 1] & 0xFF) == 1 && (board.map[playerY - 1][playerX + 1] & 0xFF) == 6
                            || (board.map[playerY][playerX + 1] & 0xFF00) >> 8 < 9)
                            && !Board.isOccupied(playerX + 1, playerY, characters) && !pieces.isPieceAt(playerX + 1, playerY)) {
                        pieces.moveTo(3, playerX + 1, playerY);
                        characters[currentPlayer].removeItem(21);
                        characters[currentPlayer].enterSpin();
                        startAction(characters, 3330, currentPlayer, 21);
                        return;
                    }
                    break;
                default:
                    return;
            }
        }
        else {
            // Card 22 looks up to three cells along the facing axis (directions 0 and 2 scan rows
            // below and above, 1 and 3 columns right and left) for a road cell beside one of the
            // player's own lots below level 5, and puts piece 4 on a row scan or piece 5 on a
            // column scan. Holding card 22 ends the search whether or not it is placed.
            if (characters[currentPlayer].hasItem(22)) {
                int playerX = characters[currentPlayer].getGrid(1);
                int playerY = characters[currentPlayer].getGrid(2);

                switch (characters[currentPlayer].direction) {
                    case 0:
                        for (int offset = 1; offset <= 3; offset++) {
                            if ((board.map[playerY + offset][playerX] & 0xFF) == 2
                                    && (board.map[playerY + offset][playerX - 1] & 0xFF) == 6) {
                                int tile = (board.map[playerY + offset][playerX - 1] & ~0xFFFFFF) >> 24;

                                if (!Board.isOccupied(playerX, playerY + offset, characters)
                                        && !pieces.isPieceAt(playerX, playerY + offset)
                                        && (board.tileState[tile] & 0xF) == currentPlayer + 1
                                        && (board.tileState[tile] & 0xF0) < 80) {
                                    pieces.moveTo(4, playerX, playerY + offset);
                                    characters[currentPlayer].removeItem(22);
                                    characters[currentPlayer].enterSpin();
                                    startAction(characters, 3330, currentPlayer, 22);
                                    return;
                                }
                            }
                        }
                        return;
                    case 1:
                        for (int offset = 1; offset <= 3; offset++) {
                            if ((board.map[playerY][playerX + offset] & 0xFF) == 1
                                    && (board.map[playerY - 1][playerX + offset] & 0xFF) == 6) {
                                int tile = (board.map[playerY - 1][playerX + offset] & ~0xFFFFFF) >> 24;

                                if (!Board.isOccupied(playerX + offset, playerY, characters)
                                        && !pieces.isPieceAt(playerX + offset, playerY)
                                        && (board.tileState[tile] & 0xF) == currentPlayer + 1
                                        && (board.tileState[tile] & 0xF0) < 80) {
                                    pieces.moveTo(5, playerX + offset, playerY);
                                    characters[currentPlayer].removeItem(22);
                                    characters[currentPlayer].enterSpin();
                                    startAction(characters, 3330, currentPlayer, 22);
                                    return;
                                }
                            }
                        }
                        return;
                    case 2:
                        for (int offset = -1; offset >= -3; offset--) {
                            if ((board.map[playerY + offset][playerX] & 0xFF) == 2
                                    && (board.map[playerY + offset][playerX - 1] & 0xFF) == 6) {
                                int tile = (board.map[playerY + offset][playerX - 1] & ~0xFFFFFF) >> 24;

                                if (!Board.isOccupied(playerX, playerY + offset, characters)
                                        && !pieces.isPieceAt(playerX, playerY + offset)
                                        && (board.tileState[tile] & 0xF) == currentPlayer + 1
                                        && (board.tileState[tile] & 0xF0) < 80) {
                                    pieces.moveTo(4, playerX, playerY + offset);
                                    characters[currentPlayer].removeItem(22);
                                    characters[currentPlayer].enterSpin();
                                    startAction(characters, 3330, currentPlayer, 22);
                                    return;
                                }
                            }
                        }
                        return;
                    case 3:
                        for (int offset = -1; offset >= -3; offset--) {
                            if ((board.map[playerY][playerX + offset] & 0xFF) == 1
                                    && (board.map[playerY - 1][playerX + offset] & 0xFF) == 6) {
                                int tile = (board.map[playerY - 1][playerX + offset] & ~0xFFFFFF) >> 24;

                                if (!Board.isOccupied(playerX + offset, playerY, characters)
                                        && !pieces.isPieceAt(playerX + offset, playerY)
                                        && (board.tileState[tile] & 0xF) == currentPlayer + 1
                                        && (board.tileState[tile] & 0xF0) < 80) {
                                    pieces.moveTo(5, playerX + offset, playerY);
                                    characters[currentPlayer].removeItem(22);
                                    characters[currentPlayer].enterSpin();
                                    startAction(characters, 3330, currentPlayer, 22);
                                    return;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            }

            if (board.getTileEvent() == 10) {
                // The AI card rules test the lot beside the player and the other lots of its city.
                if (characters[currentPlayer].hasItem(2) && (board.tileState[board.tileData] & 0xF) != currentPlayer + 1
                        && (board.tileState[board.tileData] & 0xF0) != 0) {
                    // Card 2 lowers the rival's building on this lot by one level by subtracting
                    // 16.
                    board.tileState[board.tileData] -= 16;
                    startAction(characters, 3330, currentPlayer, 2);
                    characters[currentPlayer].removeItem(2);
                    characters[currentPlayer].enterSpin();
                    return;
                }

                // Card 4 is used when the player owns at least two lots of this city below level
                // 5; it then raises every lot of the city that is below level 5, whoever owns it.
                if (characters[currentPlayer].hasItem(4)) {
                    int owned = 0;

                    for (int index = 0; index < 3; index++) {
                        if ((board.tileState[board.tileData / 3 * 3 + index] & 0xF) == currentPlayer + 1 && (board.tileState[board.tileData / 3 * 3 + index] & 0xF0) < 80) {
                            owned++;
                        }
                    }

                    if (owned >= 2) {
                        for (int index = 0; index < 3; index++) {
                            if ((board.tileState[board.tileData / 3 * 3 + index] & 0xF0) < 80) {
                                board.tileState[board.tileData / 3 * 3 + index] += 16;
                            }
                        }

                        startAction(characters, 3330, currentPlayer, 4);
                        characters[currentPlayer].removeItem(4);
                        characters[currentPlayer].enterSpin();
                        return;
                    }
                    return;
                }

                // Card 5 is used when at least two lots of the city have buildings owned by
                // others, and lowers every built lot of the city by one level.
                if (characters[currentPlayer].hasItem(5)) {
                    int foreign = 0;

                    for (int index = 0; index < 3; index++) {
                        if ((board.tileState[board.tileData / 3 * 3 + index] & 0xF) != currentPlayer + 1 && (board.tileState[board.tileData / 3 * 3 + index] & 0xF0) != 0) {
                            foreign++;
                        }
                    }

                    if (foreign >= 2) {
                        for (int index = 0; index < 3; index++) {
                            if ((board.tileState[board.tileData / 3 * 3 + index] & 0xF0) != 0) {
                                board.tileState[board.tileData / 3 * 3 + index] -= 16;
                            }
                        }

                        startAction(characters, 3330, currentPlayer, 5);
                        characters[currentPlayer].removeItem(5);
                        characters[currentPlayer].enterSpin();
                        return;
                    }
                    return;
                }

                // Card 8 removes all buildings from a rival's lot of level 2 or more (bits 4 to 7
                // at least 32) by clearing those bits.
                if (characters[currentPlayer].hasItem(8) && (board.tileState[board.tileData] & 0xF) != currentPlayer + 1
                        && (board.tileState[board.tileData] & 0xF0) >= 32) {
                    board.tileState[board.tileData] &= 0xFF0F;
                    startAction(characters, 3330, currentPlayer, 8);
                    characters[currentPlayer].removeItem(8);
                    characters[currentPlayer].enterSpin();
                    return;
                }

                // Card 13 on the player's own lot trades ownership with the first lot of the same
                // city not owned by the player whose level is at least 2 higher: own level 1
                // against level 3 qualifies.
                if (characters[currentPlayer].hasItem(13) && (board.tileState[board.tileData] & 0xF) == currentPlayer + 1) {
                    for (int index = 0; index < 3; index++) {
                        if ((board.tileState[board.tileData / 3 * 3 + index] & 0xF) != currentPlayer + 1
                                && (board.tileState[board.tileData / 3 * 3 + index] & 0xF0) - (board.tileState[board.tileData] & 0xF0) >= 32) {
                            int owner = board.tileState[board.tileData / 3 * 3 + index] & 0xF;
                            board.tileState[board.tileData] &= 0xFFF0;
                            board.tileState[board.tileData] |= owner & 0xF;
                            board.tileState[board.tileData / 3 * 3 + index] &= 0xFFF0;
                            board.tileState[board.tileData / 3 * 3 + index] |= currentPlayer + 1 & 0xF;
                            startAction(characters, 3330, currentPlayer, 13);
                            characters[currentPlayer].removeItem(13);
                            characters[currentPlayer].enterSpin();
                            return;
                        }
                    }
                    return;
                }

                // Card 16 is used when the player owns at least two built lots here and marks all
                // three lots with 0x8700, for the 13/10 rate; card 17 does the same with 0x0700,
                // for 7/10, when others own at least two built lots. Both keep the low byte, so
                // owner and level stay.
                if (characters[currentPlayer].hasItem(16)) {
                    int owned = 0;

                    for (int index = 0; index < 3; index++) {
                        if ((board.tileState[board.tileData / 3 * 3 + index] & 0xF) == currentPlayer + 1 && (board.tileState[board.tileData / 3 * 3 + index] & 0xF0) != 0) {
                            owned++;
                        }
                    }

                    if (owned >= 2) {
                        for (int index = 0; index < 3; index++) {
                            board.tileState[board.tileData / 3 * 3 + index] &= 0xFF;
                            board.tileState[board.tileData / 3 * 3 + index] |= 0x8700;
                        }

                        startAction(characters, 3330, currentPlayer, 16);
                        characters[currentPlayer].removeItem(16);
                        characters[currentPlayer].enterSpin();
                        return;
                    }
                    return;
                }

                if (characters[currentPlayer].hasItem(17)) {
                    int foreign = 0;

                    for (int index = 0; index < 3; index++) {
                        if ((board.tileState[board.tileData / 3 * 3 + index] & 0xF) != currentPlayer + 1 && (board.tileState[board.tileData / 3 * 3 + index] & 0xF0) != 0) {
                            foreign++;
                        }
                    }

                    if (foreign >= 2) {
                        for (int index = 0; index < 3; index++) {
                            board.tileState[board.tileData / 3 * 3 + index] &= 0xFF;
                            board.tileState[board.tileData / 3 * 3 + index] |= 0x0700;
                        }

                        startAction(characters, 3330, currentPlayer, 17);
                        characters[currentPlayer].removeItem(17);
                        characters[currentPlayer].enterSpin();
                        return;
                    }
                    return;
                }

                // Card 18 buys a rival's lot of level 2 or more at the price settleTurn asks for a
                // vacant lot, with removeLot and addLot moving the lot count from the old owner to
                // the buyer.
                if (characters[currentPlayer].hasItem(18) && (board.tileState[board.tileData] & 0xF) != currentPlayer + 1
                        && (board.tileState[board.tileData] & 0xF0) >= 32) {
                    int cost = board.tileScores[board.tileData] * 500 * board.level;

                    if ((board.tileState[board.tileData] & 0x0F00) != 0) {
                        if ((board.tileState[board.tileData] & 0x8000) != 0) {
                            cost = cost / 10 * 13;
                        }
                        else {
                            cost = cost / 10 * 7;
                        }
                    }

                    if (characters[currentPlayer].effectKind == 1) {
                        cost /= 2;
                    }
                    else if (characters[currentPlayer].effectKind == 2) {
                        cost = cost / 2 * 3;
                    }

                    if (characters[currentPlayer].score >= cost) {
                        characters[(board.tileState[board.tileData] & 0xF) - 1].removeLot();
                        board.tileState[board.tileData] &= 0xFFF0;
                        board.tileState[board.tileData] |= currentPlayer + 1 & 0xF;
                        characters[currentPlayer].subtractScore(cost);
                        characters[currentPlayer].removeItem(18);
                        characters[currentPlayer].enterSpin();
                        characters[currentPlayer].addLot();
                        startAction(characters, 3330, currentPlayer, 18);
                        return;
                    }
                }
                else if (characters[currentPlayer].hasItem(12) && (board.tileState[board.tileData] & 0xF) == currentPlayer + 1
                        && (board.tileState[board.tileData] & 0xF0) < 80 && characters[currentPlayer].score >= 100 * board.level) {
                    characters[currentPlayer].removeItem(12);
                    characters[currentPlayer].enterSpin();
                    startAction(characters, 3330, currentPlayer, 12);
                    return;
                }
            }
            else if (characters[currentPlayer].hasItem(10)) {
                int stockValue = 0 + stockMarket.payout(0, characters[currentPlayer].getCount(0))
                        + stockMarket.payout(1, characters[currentPlayer].getCount(1));

                if (characters[currentPlayer].score > 0 && stockValue * 10 / characters[currentPlayer].score >= 3) {
                    stockMarket.applyMarket(0, 0);
                    stockMarket.applyMarket(1, 0);
                    characters[currentPlayer].removeItem(10);
                    characters[currentPlayer].enterSpin();
                    startAction(characters, 3330, currentPlayer, 10);
                    return;
                }
            }
            else if (characters[currentPlayer].hasItem(11) && characters[currentPlayer].getCount(0) == 0
                    && characters[currentPlayer].getCount(1) == 0) {
                stockMarket.applyMarket(0, 1);
                stockMarket.applyMarket(1, 1);
                characters[currentPlayer].removeItem(11);
                characters[currentPlayer].enterSpin();
                startAction(characters, 3330, currentPlayer, 11);
                return;
            }
        }
    }

    /**
     * Runs one frame of the game; returns true once the game is over.
     */
    public final boolean update(Character[] characters, Toggle toggle) {
        // The order of the steps below matters: computer cards and the kind 1 check run before the
        // roll, the roll before checkRoll, and movement and input only after the end-of-round
        // check.
        int currentPlayer = board.currentPlayer;
        characters[currentPlayer].finishWait();

        // An idle computer player may use one card per frame before rolling; useCard returns
        // without acting when no card fits.
        if (characters[currentPlayer].computer && characters[currentPlayer].state == Character.STATE_IDLE) {
            useCard(characters);
        }

        checkEventTile(characters);

        // A computer rolls once per move; diceRolled stays set until handleInput reports where the
        // move ended.
        if (characters[currentPlayer].computer && characters[currentPlayer].state == Character.STATE_IDLE && !diceRolled) {
            diceRolls = RandomUtil.nextRandom(6) + 1;
            board.stepsLeft = diceRolls;
            diceRolled = true;
        }

        characters[currentPlayer].checkRoll(diceRolls);

        // When advanceTurn returns true, players are ranked by assets and the ranking screen
        // replaces the rest of this frame.
        if (board.advanceTurn(characters, stockMarket, pieces)) {
            for (int i = 0; i < 4; i++) {
                rankOrder[i] = i;
            }

            // Swaps happen only for strictly more assets: with assets 5000, 9000, 7000, 9000 for
            // players 0 to 3 the order becomes 1, 3, 2, 0.
            for (int i = 0; i < 4; i++) {
                for (int j = i + 1; j < 4; j++) {
                    // This is a selection sort on assets, highest first, over the four player
                    // indices.
                    if (characters[rankOrder[j]].assets > characters[rankOrder[i]].assets) {
                        int k = rankOrder[i];
                        rankOrder[i] = rankOrder[j];
                        rankOrder[j] = k;
                    }
                }
            }

            startAction(characters, 5550, 0, 0);
            return false;
        }

        // Bankruptcy is checked before drawing so its dialogue starts in the same frame.
        checkBankruptcy(characters);

        // While a cursor or piece holds the camera, the view is not pulled back to the current
        // player.
        if (!pendingCardAction) {
            board.syncPosition(characters);
        }

        board.render(characters, pieces);
        int result;

        // A non-negative code means a move has ended; handleResult turns it into a tile or
        // encounter sequence.
        if ((result = board.handleInput(diceImage, characters, pieces)) >= 0) {
            diceRolled = false;
            handleResult(result, characters);
        }

        // Mode dialogs are drawn over the board rendered above.
        if (busy) {
            drawFrame(characters, toggle);
        }

        // The turn menu buttons are drawn only for player 0, and only in mode 1.
        if (mode == 1 && currentPlayer == 0) {
            board.drawMenuButtons(characters, choice);
        }

        if (finished) {
            return true;
        }

        return false;
    }

    // resolves the tile the current player stopped on
    private void settleTurn(Character[] characters) {
        int level = board.level;
        int currentPlayer = board.currentPlayer;
        // turnEndPending is set first so the tile's dialog, when it finishes, passes the turn on.
        turnEndPending = true;
        int tileEvent = board.getTileEvent();
        int tile = board.tileData;

        switch (tileEvent) {
            // An event of -1 leaves everything as it is, including turnEndPending.
            case -1:
                return;
            // Events 3 and 4 are companies 1 and 0. A leader other than the player (getLeader is
            // 1-based, 0 for none) takes a 1000 commission before the market opens; otherwise the
            // market opens directly.
            case 3:
                if (stockMarket.getLeader(1) != 0 && stockMarket.getLeader(1) - 1 != currentPlayer) {
                    startAction(characters, 6, 1, 1000);
                    return;
                }

                startAction(characters, 7, 1, stockMarket.getRate(1));
                return;
            case 4:
                if (stockMarket.getLeader(0) != 0 && stockMarket.getLeader(0) - 1 != currentPlayer) {
                    startAction(characters, 6, 0, 1000);
                    return;
                }

                startAction(characters, 7, 0, stockMarket.getRate(0));
                return;
            // Chance square; chooseEvent runs inside mode 90.
            case 5:
                startAction(characters, 90, 0, 0);
                return;
            // Card square: the drawn card id goes to mode 440 for its name, and a card pushed out
            // of the hand goes back to the supply.
            case 6: {
                int cardId = pieces.nextBonus();
                int dropped;

                if ((dropped = characters[currentPlayer].pushItem(cardId)) >= 0) {
                    pieces.releaseBonus(dropped);
                }

                startAction(characters, 440, cardId, 0);
                return;
            }
            // City lot. The tile word keeps the owner in bits 0 to 3 (player + 1, 0 when vacant),
            // the building level in bits 4 to 7, a price rate in bits 8 to 11 and, when the rate
            // bits are set, bit 15 choosing 13/10 over 7/10.
            case 10:
                if ((board.tileState[tile] & 0xF) == 0) {
                    // Price = tileScores * 500 * level, then the rate, then effectKind 1 halves it
                    // and 2 multiplies it by 3/2. For tileScores 4 and level 2: 4000, raised to
                    // 5200, halved to 2600. The offer appears only when the player can pay.
                    int tileCost = board.tileScores[tile] * 500 * level;

                    if ((board.tileState[tile] & 0x0F00) != 0) {
                        if ((board.tileState[tile] & 0x8000) != 0) {
                            tileCost = tileCost / 10 * 13;
                        }
                        else {
                            tileCost = tileCost / 10 * 7;
                        }
                    }

                    if (characters[currentPlayer].effectKind == 1) {
                        tileCost /= 2;
                    }
                    else if (characters[currentPlayer].effectKind == 2) {
                        tileCost = tileCost / 2 * 3;
                    }

                    if (characters[currentPlayer].score >= tileCost) {
                        startAction(characters, 2, tile, tileCost);
                        return;
                    }
                }
                else {
                    if ((board.tileState[tile] & 0xF) != currentPlayer + 1) {
                        // The rent base is a fifth of the lot price: tileScores 3 at level 1 gives
                        // 300.
                        int tollAmount = board.tileScores[tile] * 500 * level / 5;
                        int total = 0;

                        // every tile of the same city owned by the same player adds rent by its building level
                        for (int index = 0; index < 3; index++) {
                            // Levels 0 to 5 multiply the base by 1, 2.5, 6.25, 15.625, 31.25 and
                            // 56.25, dividing first. Owning this lot at level 0 and another of the
                            // city at level 2 gives 300 + 300 / 4 * 25 = 2175.
                            if ((board.tileState[tile / 3 * 3 + index] & 0xF) == (board.tileState[tile] & 0xF)) {
                                switch ((board.tileState[tile / 3 * 3 + index] & 0xF0) >> 4) {
                                    case 0:
                                        total += tollAmount;
                                        break;
                                    case 1:
                                        total += tollAmount / 2 * 5;
                                        break;
                                    case 2:
                                        total += tollAmount / 4 * 25;
                                        break;
                                    case 3:
                                        total += tollAmount / 8 * 125;
                                        break;
                                    case 4:
                                        total += tollAmount / 4 * 125;
                                        break;
                                    case 5:
                                        total += tollAmount / 4 * 225;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                        // The landed lot's rate bits scale the whole total: 2175 / 10 * 13 = 2821
                        // when raised.
                        if ((board.tileState[tile] & 0x0F00) != 0) {
                            if ((board.tileState[tile] & 0x8000) != 0) {
                                total = total / 10 * 13;
                            }
                            else {
                                total = total / 10 * 7;
                            }
                        }

                        // effectKind 1 halves the cost and effectKind 2 raises it by half. The same
                        // adjustment is repeated for purchase, toll and build costs.
                        if (characters[currentPlayer].effectKind == 1) {
                            total /= 2;
                        }
                        else if (characters[currentPlayer].effectKind == 2) {
                            total = total / 2 * 3;
                        }

                        startAction(characters, 30, tile, total);
                        return;
                    }

                    // On the player's own lot a building is offered while the level is below 5;
                    // the cost is 100 * level before effectKind.
                    if ((board.tileState[tile] & 0xF0) >> 4 < 5) {
                        int buildCost = 100 * level;

                        if (characters[currentPlayer].effectKind == 1) {
                            buildCost /= 2;
                        }
                        else if (characters[currentPlayer].effectKind == 2) {
                            buildCost = buildCost / 2 * 3;
                        }

                        if (characters[currentPlayer].score >= buildCost) {
                            startAction(characters, 20, tile, buildCost);
                            return;
                        }
                    }
                }

                // Vacant lots the player cannot afford, and own lots that are full or too costly,
                // end the landing here.
                busy = false;
                mode = 1;
                turnEndPending = false;
                eventCode = 0;
                characters[currentPlayer].startWait();
                return;
            // Landmark square: the landmark tile is five below tile, and 0 there means vacant. It
            // costs 10000 * level; a human needs that much cash, a computer needs 30000.
            case 11:
                if (board.tileState[tile - 5] == 0) {
                    int tileCost = 10000 * level;

                    if (characters[currentPlayer].score >= tileCost && !characters[currentPlayer].computer
                            || characters[currentPlayer].score >= 30000 && characters[currentPlayer].computer) {
                        startAction(characters, 3, tile - 5, tileCost);
                        return;
                    }
                }

                busy = false;
                turnEndPending = false;
                mode = 1;
                eventCode = 0;
                characters[currentPlayer].startWait();
                return;
            default:
                busy = false;
                mode = 1;
                turnEndPending = false;
                eventCode = 0;
                characters[currentPlayer].startWait();
                return;
        }
    }

    // reacts to what the board reports after a move
    private void handleResult(int code, Character[] characters) {
        // eventCode is cleared and turnEndPending set before branching, so the sequences started
        // here can later resolve the tile or pass the turn.
        int player = board.currentPlayer;
        int kind = characters[player].kind - 1;
        eventCode = 0;
        turnEndPending = true;

        // Codes come from board.handleInput: 0 is a plain landing, 1 and 2 the two mode 70
        // encounters, and 3 to 7 encounters that start a dialogue line of the current player.
        switch (code) {
            case 0:
                settleTurn(characters);
                return;
            case 1:
            case 2:
                if (code == 2 && kind == 0) {
                    fromPoorGod = true;
                    startAction(characters, 4440, kind, 26);
                    return;
                }

                // Otherwise code 1 or 2 becomes encounter 0 or 1 of mode 70.
                startAction(characters, 70, code - 1, 0);
                return;
            case 3:
                if (kind == 2) {
                    targetPlayer = findTargetPlayer(characters, 0);

                    if (targetPlayer >= 0) {
                        characters[targetPlayer].shown = false;
                        pendingCardAction = true;
                        eventCode = 255;
                        cursorX = characters[targetPlayer].getGrid(1);
                        cursorY = characters[targetPlayer].getGrid(2);
                        board.setPosition(cursorX, cursorY);
                        startAction(characters, 4440, kind, 26);
                        return;
                    }

                    int playerX = characters[player].getGrid(1);
                    int playerY = characters[player].getGrid(2);

                    if (pieces.isNear(playerX, playerY, 0)) {
                        pendingCardAction = true;
                        cursorX = pieces.getPieceX(0);
                        cursorY = pieces.getPieceY(0);
                        board.setPosition(cursorX, cursorY);
                        targetPlayer = 5;
                        startAction(characters, 4440, kind, 26);
                        return;
                    }

                    if (pieces.isNear(playerX, playerY, 1)) {
                        pendingCardAction = true;
                        cursorX = pieces.getPieceX(1);
                        cursorY = pieces.getPieceY(1);
                        board.setPosition(cursorX, cursorY);
                        targetPlayer = 6;
                        startAction(characters, 4440, kind, 26);
                        return;
                    }
                }

                startAction(characters, 4440, kind, 21);
                return;
            case 4:
                startAction(characters, 4440, kind, 22);
                return;
            case 5:
                startAction(characters, 4440, kind, 23);
                return;
            case 6:
                startAction(characters, 4440, kind, 0);
                return;
            case 7:
                startAction(characters, 4440, kind, 1);
                return;
            default:
                return;
        }
    }

    // key handling while a card's target is being chosen
    private boolean handleTargetKey(int key, Character[] characters) {
        // player is the speaker kind for the dialogue lines started below; x and y are the current
        // player's cell.
        int index = board.currentPlayer;
        int player = characters[index].kind - 1;
        int x = characters[index].getGrid(1);
        int y = characters[index].getGrid(2);

        // Key codes follow the other handlers: 1 and 6 move vertically, 2 and 5 horizontally, and
        // 8 selects.
        switch (key) {
            case 1:
                // On the dice card the keys move choice through the 3 by 2 grid: vertical keys by
                // 3, horizontal keys by 1.
                if (cardType == 19) {
                    if (choice > 2) {
                        choice -= 3;
                    }
                }
                else {
                    // Cards aimed at players ignore vertical keys; horizontal keys cycle targets
                    // instead.
                    if (cardType == 0 || cardType == 7 || cardType == 9 || cardType == 14 || cardType == 15) {
                        return true;
                    }

                    // A free cursor moves one cell while the distance to the player before the
                    // step is at most 3: with the player on row 10 and the cursor on row 7, one
                    // more step reaches row 6.
                    if (y - cursorY <= 3) {
                        cursorY--;
                    }
                }
                return true;
            case 2:
                if (cardType == 19) {
                    if (choice > 0) {
                        choice--;
                    }
                }
                else {
                    if (cardType == 0 || cardType == 7 || cardType == 9 || cardType == 14 || cardType == 15) {
                        // Key 2 walks backwards and key 5 forwards through the other players in
                        // turn order from the current target, stopping at the first one still in
                        // the game and free, then moves the camera to them.
                        for (int other = targetPlayer + 3; other > targetPlayer; other--) {
                            if (!characters[other % 4].eliminated && !characters[other % 4].isDetained()) {
                                targetPlayer = other % 4;
                                cursorX = characters[targetPlayer].getGrid(1);
                                cursorY = characters[targetPlayer].getGrid(2);
                                board.setPosition(cursorX, cursorY);
                                return true;
                            }
                        }
                        return true;
                    }

                    if (x - cursorX <= 3) {
                        cursorX--;
                    }
                }
                return true;
            case 5:
                if (cardType == 19) {
                    if (choice < 5) {
                        choice++;
                    }
                }
                else {
                    if (cardType == 0 || cardType == 7 || cardType == 9 || cardType == 14 || cardType == 15) {
                        for (int other = targetPlayer + 1; other < targetPlayer + 4; other++) {
                            if (!characters[other % 4].eliminated && !characters[other % 4].isDetained()) {
                                targetPlayer = other % 4;
                                cursorX = characters[targetPlayer].getGrid(1);
                                cursorY = characters[targetPlayer].getGrid(2);
                                board.setPosition(cursorX, cursorY);
                                return true;
                            }
                        }
                        return true;
                    }

                    if (cursorX - x <= 3) {
                        cursorX++;
                    }
                }
                return true;
            case 6:
                if (cardType == 19) {
                    if (choice < 3) {
                        choice += 3;
                    }
                }
                else {
                    if (cardType == 0 || cardType == 7 || cardType == 9 || cardType == 14 || cardType == 15) {
                        return true;
                    }

                    if (cursorY - y <= 3) {
                        cursorY++;
                    }
                }
                return true;
            // Select carries out the card; an invalid choice leaves the cursor mode running.
            case 8:
                switch (cardType) {
                    // Card 0 arrests the chosen player; select does nothing while the target is
                    // still the user.
                    case 0:
                        if (targetPlayer != index) {
                            characters[index].removeItem(0);
                            startAction(characters, 220, targetPlayer, 1);
                        }
                        break;
                    case 7:
                        if (targetPlayer != index) {
                            pendingCardAction = false;
                            int targetScore = (characters[index].score + characters[targetPlayer].score) / 2;
                            characters[index].score = targetScore;
                            characters[targetPlayer].score = targetScore;
                            characters[index].removeItem(7);
                            startAction(characters, 4440, player, 10);
                        }
                        break;
                    case 9:
                        if (targetPlayer != index) {
                            pendingCardAction = false;
                            int tax = characters[targetPlayer].score / 10 * 2;
                            characters[targetPlayer].subtractScore(tax);
                            characters[index].removeItem(9);
                            startAction(characters, 4440, player, 10);
                        }
                        break;
                    // Card 13 swaps lots: the lot under the cursor becomes the user's, and the lot
                    // beside the user's own cell (above a type 1 road, left of a type 2 road) goes
                    // to the former owner.
                    case 13:
                        if ((board.map[cursorY][cursorX] & 0xFF) == 6) {
                            int owner = (board.map[cursorY][cursorX] & ~0xFFFFFF) >> 24;

                            if ((board.tileState[owner] & 0xF) != index + 1 && (board.tileState[owner] & 0xF) > 0) {
                                int tempState = board.tileState[owner] & 0xF;
                                board.tileState[owner] &= 0xFFF0;
                                board.tileState[owner] |= index + 1 & 0xF;

                                if ((board.map[y][x] & 0xFF) == 1) {
                                    owner = (board.map[y - 1][x] & ~0xFFFFFF) >> 24;
                                }
                                else if ((board.map[y][x] & 0xFF) == 2) {
                                    owner = (board.map[y][x - 1] & ~0xFFFFFF) >> 24;
                                }

                                board.tileState[owner] &= 0xFFF0;
                                board.tileState[owner] |= tempState & 0xF;
                                characters[index].removeItem(13);
                                startAction(characters, 4440, player, 7);
                            }
                        }
                        break;
                    // Card 14 passes on what came with the prompt: a rent of 3000 or more is paid
                    // by the chosen player to the landlord in targetIndex, code 1 sends them to
                    // hospital and code 2 to prison.
                    case 14:
                        if (targetPlayer != index) {
                            characters[index].removeItem(14);

                            if (amount >= 3000) {
                                characters[targetIndex].addScore(amount);
                                characters[targetPlayer].subtractScore(amount);
                                choice = 0;
                                mode = 1;
                                busy = false;
                                turnEndPending = false;
                                eventCode = 0;
                                pendingCardAction = false;
                                characters[index].startWait();
                                break;
                            }

                            if (amount == 1) {
                                startAction(characters, 110, targetPlayer, 1);
                                break;
                            }

                            if (amount == 2) {
                                startAction(characters, 220, targetPlayer, 1);
                            }
                        }
                        break;
                    case 15:
                        if (targetPlayer != index) {
                            characters[index].removeItem(15);
                            int cardId;

                            if ((cardId = characters[targetPlayer].popItem()) >= 0) {
                                characters[index].pushItem(cardId);
                            }

                            pendingCardAction = false;
                            startAction(characters, 4440, player, 10);
                        }
                        break;
                    // Dice card: choice 0 to 5 becomes a move of 1 to 6 steps.
                    case 19:
                        characters[index].removeItem(19);
                        characters[index].startAnimation();
                        board.stepsLeft = choice + 1;
                        choice = 0;
                        mode = 1;
                        busy = false;
                        break;
                    case 20:
                    case 21:
                        if (((board.map[cursorY][cursorX] & 0xFF) == 1 && (board.map[cursorY - 1][cursorX] & 0xFF) == 6
                                || (board.map[cursorY][cursorX] & 0xFF) == 2 && (board.map[cursorY][cursorX - 1] & 0xFF) == 6
                                || (board.map[cursorY][cursorX] & 0xFF00) >> 8 < 9)
                                && !Board.isOccupied(cursorX, cursorY, characters) && !pieces.isPieceAt(cursorX, cursorY)) {
                            // Cards 20 and 21 place board pieces 2 and 3.
                            pieces.moveTo(cardType - 18, cursorX, cursorY);
                            characters[index].removeItem(cardType);
                            startAction(characters, 4440, player, 12);
                        }
                        break;
                    // Roadblock: on a cell whose second byte is below 9, if both cells two rows
                    // away are 9 or more, piece 5 is placed unless both cells two columns away are
                    // too, which cancels; otherwise piece 4 is placed. On other cells piece 4 goes
                    // on a type 2 road with land to its left, piece 5 on a type 1 road below land.
                    case 22:
                        if (!Board.isOccupied(cursorX, cursorY, characters) && !pieces.isPieceAt(cursorX, cursorY)) {
                            if ((board.map[cursorY][cursorX] & 0xFF00) >> 8 < 9) {
                                if ((board.map[cursorY - 2][cursorX] & 0xFF00) >> 8 >= 9
                                        && (board.map[cursorY + 2][cursorX] & 0xFF00) >> 8 >= 9) {
                                    if ((board.map[cursorY][cursorX - 2] & 0xFF00) >> 8 >= 9
                                            && (board.map[cursorY][cursorX + 2] & 0xFF00) >> 8 >= 9) {
                                        break;
                                    }

                                    pieces.moveTo(5, cursorX, cursorY);
                                    characters[index].removeItem(22);
                                    busy = false;
                                    mode = 1;
                                    break;
                                }

                                pieces.moveTo(4, cursorX, cursorY);
                                characters[index].removeItem(22);
                                busy = false;
                                mode = 1;
                                break;
                            }

                            if ((board.map[cursorY][cursorX] & 0xFF) == 2 && (board.map[cursorY][cursorX - 1] & 0xFF) == 6) {
                                pieces.moveTo(4, cursorX, cursorY);
                                characters[index].removeItem(22);
                                busy = false;
                                mode = 1;
                                break;
                            }

                            if ((board.map[cursorY][cursorX] & 0xFF) == 1 && (board.map[cursorY - 1][cursorX] & 0xFF) == 6) {
                                pieces.moveTo(5, cursorX, cursorY);
                                characters[index].removeItem(22);
                                busy = false;
                                mode = 1;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return true;
            default:
                return false;
        }
    }

    // key handling in the card list
    private boolean handleCardMenu(int key, Character[] characters) {
        // index is the speaker kind, clamped to 0.
        int currentPlayer = board.currentPlayer;
        int index;

        if ((index = characters[currentPlayer].kind - 1) < 0) {
            index = 0;
        }

        int count = characters[currentPlayer].itemCount;

        switch (key) {
            case 1:
                if (selection > 0) {
                    selection--;
                }
                return true;
            case 6:
                if (selection < count - 1) {
                    selection++;
                }
                return true;
            // Select acts on the highlighted card. Cards that need a target switch to mode 1110
            // without startAction, so busy stays set and the timer is not restarted.
            case 8:
                cardType = characters[currentPlayer].itemAt(selection);

                switch (cardType) {
                    // Player-aimed cards need a free opponent; aiming starts on the user, so a
                    // target must be chosen before select works.
                    case 0:
                    case 7:
                    case 9:
                    case 15:
                        if (!hasFreeNeighbor(characters)) {
                            startAction(characters, 990, 0, 0);
                            break;
                        }

                        mode = 1110;
                        pendingCardAction = true;
                        cursorX = characters[currentPlayer].getGrid(1);
                        cursorY = characters[currentPlayer].getGrid(2);
                        board.setPosition(cursorX, cursorY);
                        targetPlayer = currentPlayer;
                        break;
                    case 1:
                        characters[currentPlayer].turn();
                        characters[currentPlayer].removeItem(1);
                        startAction(characters, 4440, index, 15);
                        break;
                    // Card 2 lowers the building on the current lot by one level, whoever owns it,
                    // when there is one.
                    case 2:
                        if (board.getTileEvent() == 10 && (board.tileState[board.tileData] & 0xF0) != 0) {
                            board.tileState[board.tileData] -= 16;
                            characters[currentPlayer].removeItem(2);
                            startAction(characters, 4440, index, 14);
                            break;
                        }

                        startAction(characters, 990, 0, 0);
                        break;
                    // Cards 3, 6 and 14 are used by the rent, hospital and prison sequences, so
                    // the menu reports them as unusable.
                    case 3:
                    case 6:
                    case 14:
                        startAction(characters, 990, 0, 0);
                        break;
                    // Card 4 raises every lot of this city below level 5.
                    case 4:
                        if (board.getTileEvent() == 10) {
                            for (int index3 = 0; index3 < 3; index3++) {
                                if ((board.tileState[board.tileData / 3 * 3 + index3] & 0xF0) >> 4 < 5) {
                                    board.tileState[board.tileData / 3 * 3 + index3] += 16;
                                }
                            }

                            characters[currentPlayer].removeItem(4);
                            startAction(characters, 4440, index, 13);
                            break;
                        }

                        startAction(characters, 990, 0, 0);
                        break;
                    // Card 5 lowers every built lot of this city by one level.
                    case 5:
                        if (board.getTileEvent() == 10) {
                            for (int index2 = 0; index2 < 3; index2++) {
                                if ((board.tileState[board.tileData / 3 * 3 + index2] & 0xF0) != 0) {
                                    board.tileState[board.tileData / 3 * 3 + index2] -= 16;
                                }
                            }

                            characters[currentPlayer].removeItem(5);
                            startAction(characters, 4440, index, 14);
                            break;
                        }

                        startAction(characters, 990, 0, 0);
                        break;
                    // Card 8 clears all buildings from the current lot.
                    case 8:
                        if (board.getTileEvent() == 10) {
                            board.tileState[board.tileData] &= 0xFF0F;
                            characters[currentPlayer].removeItem(8);
                            startAction(characters, 4440, index, 14);
                            break;
                        }

                        startAction(characters, 990, 0, 0);
                        break;
                    // Cards 10 and 11 apply market setting 0 or 1 to both companies.
                    case 10:
                        stockMarket.applyMarket(0, 0);
                        stockMarket.applyMarket(1, 0);
                        characters[currentPlayer].removeItem(10);
                        startAction(characters, 4440, index, 8);
                        break;
                    case 11:
                        stockMarket.applyMarket(0, 1);
                        stockMarket.applyMarket(1, 1);
                        characters[currentPlayer].removeItem(11);
                        startAction(characters, 4440, index, 9);
                        break;
                    // Card 12 resolves the landing tile again at once.
                    case 12:
                        busy = false;
                        mode = 1;
                        turnEndPending = true;
                        characters[currentPlayer].removeItem(12);
                        settleTurn(characters);
                        break;
                    // Card 13 needs the player's own lot under them; the lot to trade for is then
                    // picked on the map.
                    case 13:
                        if (board.getTileEvent() == 10 && (board.tileState[board.tileData] & 0xF) == currentPlayer + 1) {
                            mode = 1110;
                            cursorX = characters[currentPlayer].getGrid(1);
                            cursorY = characters[currentPlayer].getGrid(2);
                            break;
                        }

                        startAction(characters, 990, 0, 0);
                        break;
                    // Cards 16 and 17 set the rate bits of all three lots to 0x8700 or 0x0700,
                    // keeping owner and level.
                    case 16:
                        if (board.getTileEvent() == 10) {
                            for (int index3 = 0; index3 < 3; index3++) {
                                board.tileState[board.tileData / 3 * 3 + index3] &= 0xFF;
                                board.tileState[board.tileData / 3 * 3 + index3] |= 0x8700;
                            }

                            characters[currentPlayer].removeItem(16);
                            startAction(characters, 4440, index, 16);
                            break;
                        }

                        startAction(characters, 990, 0, 0);
                        break;
                    case 17:
                        if (board.getTileEvent() == 10) {
                            for (int index3 = 0; index3 < 3; index3++) {
                                board.tileState[board.tileData / 3 * 3 + index3] &= 0xFF;
                                board.tileState[board.tileData / 3 * 3 + index3] |= 0x0700;
                            }

                            characters[currentPlayer].removeItem(17);
                            startAction(characters, 4440, index, 17);
                            break;
                        }

                        startAction(characters, 990, 0, 0);
                        break;
                    // Card 18 buys the current lot from its owner, or takes it when vacant, at the
                    // settleTurn price; without enough cash it is reported unusable.
                    case 18:
                        if (board.getTileEvent() == 10 && (board.tileState[board.tileData] & 0xF) != currentPlayer + 1) {
                            int price = board.tileScores[board.tileData] * 500 * board.level;

                            if ((board.tileState[board.tileData] & 0x0F00) != 0) {
                                if ((board.tileState[board.tileData] & 0x8000) != 0) {
                                    price = price / 10 * 13;
                                }
                                else {
                                    price = price / 10 * 7;
                                }
                            }

                            if (characters[currentPlayer].effectKind == 1) {
                                price /= 2;
                            }
                            else if (characters[currentPlayer].effectKind == 2) {
                                price = price / 2 * 3;
                            }

                            if (characters[currentPlayer].score >= price) {
                                int owner;

                                if ((owner = (board.tileState[board.tileData] & 0xF) - 1) >= 0) {
                                    characters[owner].removeLot();
                                }

                                board.tileState[board.tileData] &= 0xFFF0;
                                board.tileState[board.tileData] |= currentPlayer + 1 & 0xF;
                                characters[currentPlayer].subtractScore(price);
                                characters[currentPlayer].removeItem(18);
                                characters[currentPlayer].addLot();
                                startAction(characters, 4440, index, 7);
                                break;
                            }

                            startAction(characters, 990, 0, 0);
                            break;
                        }

                        startAction(characters, 990, 0, 0);
                        break;
                    // The dice card opens the face grid at choice 0; the piece cards start the
                    // cursor on the player.
                    case 19:
                        mode = 1110;
                        choice = 0;
                        break;
                    case 20:
                    case 21:
                    case 22:
                        mode = 1110;
                        cursorX = characters[currentPlayer].getGrid(1);
                        cursorY = characters[currentPlayer].getGrid(2);
                        break;
                    default:
                        break;
                }
                return true;
            default:
                return false;
        }
    }

    // key handling on the stock market screen
    private boolean handleMarketKey(int key, Character[] characters) {
        int index = board.currentPlayer;

        switch (key) {
            // Up adds one lot while the chosen side allows it: buying needs a lot left and cash
            // for the larger payout, selling needs that many lots held.
            case 1:
                if (buyMode && shareCount + 1 <= stockMarket.getSharesLeft(targetIndex)
                        && stockMarket.payout(targetIndex, shareCount + 1) <= characters[index].score) {
                    shareCount++;
                }
                else if (sellMode && characters[index].getCount(targetIndex) >= shareCount + 1) {
                    shareCount++;
                }
                return true;
            // Key 2 selects buying and presets 2, 1 or 0 lots as startAction does.
            case 2:
                choice = 0;
                buyMode = true;
                sellMode = false;
                buyMode = true;

                if (stockMarket.getSharesLeft(targetIndex) >= 2
                        && characters[index].score >= stockMarket.payout(targetIndex, 2)) {
                    shareCount = 2;
                }
                else if (stockMarket.getSharesLeft(targetIndex) >= 1
                        && characters[index].score >= stockMarket.payout(targetIndex, 1)) {
                    shareCount = 1;
                }
                else {
                    shareCount = 0;
                }
                return true;
            // Key 5 selects selling and presets every lot the player holds.
            case 5:
                choice = 1;
                buyMode = false;
                sellMode = true;
                shareCount = characters[index].getCount(targetIndex);
                return true;
            case 6:
                if (shareCount > 0) {
                    shareCount--;
                }
                return true;
            // Select trades shareCount lots. The rate stored in amount when the screen opened is
            // recorded through addAverage or removeAverage, and the lots leave or return to the
            // market. A change of leader is announced in mode 10; otherwise the turn goes on.
            case 8:
                if (buyMode && shareCount > 0) {
                    characters[index].subtractScore(stockMarket.payout(targetIndex, shareCount));
                    characters[index].addAverage(targetIndex, shareCount, amount);
                    stockMarket.deduct(targetIndex, shareCount);
                    choice = 0;

                    if (stockMarket.updateLeader(targetIndex, characters)) {
                        int leader;

                        if ((leader = stockMarket.getLeader(targetIndex) - 1) < 0) {
                            leader = 0;
                        }

                        startAction(characters, 10, targetIndex, leader);
                        return true;
                    }
                }
                else if (sellMode) {
                    characters[index].addScore(stockMarket.payout(targetIndex, shareCount));
                    characters[index].removeAverage(targetIndex, shareCount, amount);
                    stockMarket.add(targetIndex, shareCount);
                    choice = 0;

                    if (stockMarket.updateLeader(targetIndex, characters)) {
                        startAction(characters, 10, targetIndex, Math.max(stockMarket.getLeader(targetIndex) - 1, 0));
                        return true;
                    }
                }

                choice = 0;
                busy = false;
                mode = 1;
                turnEndPending = false;
                eventCode = 0;
                characters[index].startWait();
                return true;
            default:
                return false;
        }
    }

    // closes the ranking screen
    private boolean handleRankingKey(int key) {
        // The ranking screen closes on the select key or either of RandomUtil's soft key
        // codes.
        if (key == 8 || key == RandomUtil.leftSoftKey || key == RandomUtil.rightSoftKey) {
            busy = false;
            mode = 1;
            choice = 0;
            turnEndPending = false;
        }

        // Every key is consumed while the ranking shows.
        return true;
    }

    // key handling for yes/no questions
    private boolean handleConfirmKey(int key, Character[] characters) {
        int index = board.currentPlayer;
        int kind = characters[index].kind - 1;

        // Key 2 chooses yes (choice 0) and key 5 no; select applies the answer for the mode being
        // asked.
        switch (key) {
            case 2:
                choice = 0;
                return true;
            case 5:
                choice = 1;
                return true;
            case 8:
                // After saving, choice 3 leaves the turn menu cursor on its save item.
                if (mode == 6660) {
                    if (choice == 0) {
                        saveGame(characters);
                    }

                    busy = false;
                    mode = 1;
                    turnEndPending = false;
                    choice = 3;
                }
                else if (mode == 7770) {
                    if (choice == 0) {
                        // The first loadGame only tells whether a record exists. On success every
                        // character is reset and a new round built, so the second loadGame applies
                        // the record to a freshly built round.
                        if (!loadGame(characters)) {
                            busy = false;
                            mode = 1;
                            turnEndPending = false;
                            choice = 4;
                            return true;
                        }

                        for (int index2 = 0; index2 < 4; index2++) {
                            characters[index2].reset();
                        }

                        startRound(characters);
                        loadGame(characters);
                    }

                    busy = false;
                    mode = 1;
                    turnEndPending = false;
                    choice = 4;
                }
                else if (mode == 2) {
                    if (choice == 0) {
                        characters[index].subtractScore(amount);
                        characters[index].addLot();
                        board.tileState[targetIndex] &= 0xFFF0;
                        board.tileState[targetIndex] |= index + 1 & 0xF;
                    }

                    busy = false;
                    mode = 1;
                    turnEndPending = false;
                    eventCode = 0;
                    characters[index].startWait();
                }
                else if (mode == 20) {
                    if (choice == 0) {
                        characters[index].subtractScore(amount);
                        board.tileState[targetIndex] += 16;
                    }

                    busy = false;
                    mode = 1;
                    turnEndPending = false;
                    eventCode = 0;
                    characters[index].startWait();
                }
                else if (mode == 3) {
                    if (choice == 0) {
                        characters[index].subtractScore(amount);
                        characters[index].addLot();
                        board.tileState[targetIndex] = index + 1;
                        startAction(characters, 5, 0, 0);
                        return true;
                    }

                    busy = false;
                    mode = 1;
                    turnEndPending = false;
                    eventCode = 0;
                    characters[index].startWait();
                }
                else if (mode == 2220) {
                    switch (cardType) {
                        case 3:
                            if (choice == 0) {
                                characters[index].removeItem(3);
                                startAction(characters, 4440, kind, 11);
                                return true;
                            }

                            characters[targetIndex].addScore(amount);
                            characters[index].subtractScore(amount);
                            startAction(characters, 4440, kind, 6);
                            return true;
                        // Card 14 prompt: yes opens aiming; no pays rent above 3000 or accepts the
                        // hospital (code 1) or prison (code 2) trip for the user.
                        case 14:
                            if (choice == 0) {
                                cursorX = characters[index].getGrid(1);
                                cursorY = characters[index].getGrid(2);
                                mode = 1110;
                                pendingCardAction = true;
                                return true;
                            }

                            if (amount > 3000) {
                                characters[targetIndex].addScore(amount);
                                characters[index].subtractScore(amount);
                                startAction(characters, 4440, kind, 6);
                                return true;
                            }

                            if (amount == 1) {
                                startAction(characters, 110, index, 0);
                                return true;
                            }

                            if (amount == 2) {
                                startAction(characters, 220, index, 0);
                                return true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return true;
            default:
                return false;
        }
    }

    // key handling in the side menu, the map view and the stock info screen
    private boolean handleInfoKey(int key, Toggle toggle) {
        // Keys 1 and 6 move the side menu cursor over its three items; in the map view, mode 6662,
        // keys 1, 2, 5 and 6 call the four scroll methods.
        switch (key) {
            case 1:
                if (choice > 0 && mode == 9990) {
                    choice--;
                }
                else if (mode == 6662) {
                    board.scrollUp();
                }
                return true;
            case 2:
                if (mode == 6662) {
                    board.scrollDown();
                }
                return true;
            case 5:
                if (mode == 6662) {
                    board.scrollRight();
                }
                return true;
            case 6:
                if (choice < 2 && mode == 9990) {
                    choice++;
                }
                else if (mode == 6662) {
                    board.scrollLeft();
                }
                return true;
            // Select opens the map view, with pendingCardAction holding the camera off the player,
            // or the share prices at rate / 100 per share, or flips toggle. Select in either view
            // goes back to the side menu.
            case 8:
                if (mode == 9990) {
                    if (choice == 0) {
                        mode = 6662;
                        pendingCardAction = true;
                    }
                    else if (choice == 1) {
                        mode = 6661;
                        String text = "\u6c34\u529b\u516c\u53f8" + stockMarket.getRate(0) / 100 + "\u5143/\u80a1\n"
                                + "\u7535\u529b\u516c\u53f8" + stockMarket.getRate(1) / 100 + "\u5143/\u80a1";

                        if (noticeDialog == null) {
                            noticeDialog = new MessageBox();
                            noticeDialog.setBounds(13, 22, 118, 132);
                            noticeDialog.showButton = false;
                        }

                        noticeDialog.setText(text);
                    }
                    else if (choice == 2) {
                        toggle.toggle();
                    }
                }
                else if (mode == 6662 || mode == 6661) {
                    mode = 9990;
                    pendingCardAction = false;
                }
                return true;
            default:
                return false;
        }
    }

    // key handling in the main turn menu
    private boolean handleTurnMenu(int key, Character[] characters) {
        int index = board.currentPlayer;

        // The five items sit in a grid where vertical keys move by 3: up works from items 3 and 4,
        // down from 0 and 1. Keys that cannot move return false.
        switch (key) {
            case 1:
                if (choice > 2) {
                    choice -= 3;
                    return true;
                }
                break;
            case 2:
                if (choice > 0) {
                    choice--;
                    return true;
                }
                break;
            case 5:
                if (choice < 4) {
                    choice++;
                    return true;
                }
                break;
            case 6:
                if (choice <= 1) {
                    choice += 3;
                    return true;
                }
                break;
            case 8:
                if (choice == 0) {
                    // Roll for a human: stepsLeft is set here and startRoll begins the move.
                    int roll = RandomUtil.nextRandom(6) + 1;
                    board.stepsLeft = roll;
                    characters[index].startRoll();
                    return true;
                }

                // With no cards a notice shows; otherwise the card list opens, with selection 1
                // when there are at least three cards.
                if (choice == 1) {
                    if (characters[index].itemCount == 0) {
                        startAction(characters, 770, 0, 0);
                        return true;
                    }

                    if (characters[index].itemCount >= 3) {
                        selection = 1;
                    }
                    else {
                        selection = 0;
                    }

                    busy = true;
                    mode = 880;
                    return true;
                }

                if (choice == 2) {
                    startAction(characters, 9990, 0, 0);
                    return true;
                }

                if (choice == 3) {
                    startAction(characters, 6660, 0, 0);
                    return true;
                }

                // Load is offered only when a saved record exists; otherwise mode 8880 says there
                // is none.
                if (choice == 4) {
                    if (clearSaveBuffer()) {
                        startAction(characters, 7770, 0, 0);
                        return true;
                    }

                    startAction(characters, 8880, 0, 0);
                    return true;
                }
                break;
            default:
                return false;
        }

        return false;
    }

    /**
     * Passes a key to the handler of the current mode; computer turns ignore keys.
     */
    public final boolean dispatchKey(int key, Character[] characters, Toggle toggle) {
        // Keys are dropped on computer turns; the return value tells the caller whether the key
        // was used.
        int index = board.currentPlayer;

        if (characters[index].computer) {
            return false;
        }

        switch (mode) {
            case 1:
                // The turn menu takes keys only while the current character is idle.
                if (characters[index].state == Character.STATE_IDLE) {
                    return handleTurnMenu(key, characters);
                }
                return false;
            case 2:
            case 3:
            case 20:
            case 2220:
            case 6660:
            case 7770:
                return handleConfirmKey(key, characters);
            case 7:
                return handleMarketKey(key, characters);
            case 880:
                return handleCardMenu(key, characters);
            case 1110:
                return handleTargetKey(key, characters);
            case 5550:
                return handleRankingKey(key);
            case 6661:
            case 6662:
            case 9990:
                return handleInfoKey(key, toggle);
            default:
                return false;
        }
    }

    private void checkEventTile(Character[] characters) {
        int currentPlayer = board.currentPlayer;
        int playerTypeId;

        if ((playerTypeId = characters[currentPlayer].kind - 1) < 0) {
            playerTypeId = 0;
        }

        if (playerTypeId == 1 && characters[currentPlayer].state == Character.STATE_IDLE) {
            int playerX = characters[currentPlayer].getGrid(1);
            int playerY = characters[currentPlayer].getGrid(2);

            if (pieces.isNear(playerX, playerY, 0)) {
                characters[currentPlayer].enterEnd();
                startAction(characters, 4440, playerTypeId, 26);
                return;
            }
        }
    }

    private void checkBankruptcy(Character[] characters) {
        int currentPlayer = board.currentPlayer;

        if (characters[currentPlayer].state == Character.STATE_IDLE
                || characters[currentPlayer].state == Character.STATE_DETAINED) {
            for (int index = 0; index < 4; index++) {
                // A player flagged bankrupt but not yet eliminated is eliminated once. The banner for
                // mode 40 then follows.
                if (characters[index].bankrupt && !characters[index].eliminated) {
                    cursorX = characters[index].getGrid(1);
                    cursorY = characters[index].getGrid(2);
                    board.setPosition(cursorX, cursorY);
                    pendingCardAction = true;
                    characters[currentPlayer].enterFlee();
                    characters[index].shown = true;
                    targetPlayer = index;
                    startAction(characters, 4440, characters[index].kind - 1, 24);
                    return;
                }
            }
            return;
        }
    }

    // returns the only remaining human player when just one player is left, otherwise -1
    private static int findLastHuman(Character[] characters) {
        int targetPlayer = -1;
        int remaining = 0;

        for (int index = 0; index < 4; index++) {
            if (!characters[index].eliminated) {
                remaining++;
            }
        }

        // This returns -1 unless exactly one non-eliminated player remains and that player is not
        // computer-controlled.
        if (remaining > 1) {
            return -1;
        }

        // If no human remains, targetPlayer stays -1.
        for (int index = 0; index < 4; index++) {
            if (!characters[index].computer && !characters[index].eliminated) {
                if (targetPlayer != -1) {
                    return -1;
                }

                targetPlayer = index;
            }
        }

        return targetPlayer;
    }

    /**
     * True when no human is still in the game, including when every player is eliminated.
     */
    private static boolean onlyComputersLeft(Character[] characters) {
        for (int index = 0; index < 4; index++) {
            if (!characters[index].computer && !characters[index].eliminated) {
                return false;
            }
        }

        return true;
    }

    /**
     * Opens the store named richman, creating it when create is true; on failure it returns false
     * and recordStore is not assigned.
     */
    private boolean openStore(boolean create) {
        try {
            recordStore = RecordStore.openRecordStore("richman", create);
            return true;
        }
        catch (RecordStoreException exception) {
            return false;
        }
    }

    /**
     * Close errors are ignored and the field is cleared either way.
     */
    private void closeStore() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception exception) {
            }
            finally {
                recordStore = null;
            }
        }
    }

    /**
     * Removes the whole store so the next save starts empty; errors, including a missing store,
     * are ignored.
     */
    private static void deleteStore() {
        try {
            RecordStore.deleteRecordStore("richman");
        }
        catch (Exception exception) {
        }
    }

    /**
     * Saves the game as one record of 392 ints: 4 x 36 player values, 18 stock values,
     * 105 item values and 125 board values.
     */
    private void saveGame(Character[] characters) {
        // Offsets: players at 0, 36, 72 and 108, the market at 144, items at 162 and the board at
        // 267, ending at index 391.
        int[] recordData = new int[392];

        for (int playerIndex = 0; playerIndex < 4; playerIndex++) {
            int[] playerData = characters[playerIndex].saveState();

            for (int offset = 0; offset < 36; offset++) {
                recordData[offset + playerIndex * 36] = playerData[offset];
            }
        }

        int[] scoreBoardData = stockMarket.toArray();

        for (int offset = 0; offset < 18; offset++) {
            recordData[offset + 144] = scoreBoardData[offset];
        }

        int[] deckData = pieces.saveState();

        for (int offset = 0; offset < 105; offset++) {
            recordData[offset + 162] = deckData[offset];
        }

        int[] boardData = board.saveState();

        for (int offset = 0; offset < 125; offset++) {
            recordData[offset + 267] = boardData[offset];
        }

        // The store is deleted and reopened so it holds only this record, which loadGame reads as
        // the first one.
        deleteStore();
        openStore(true);

        // Each int becomes four big-endian bytes, so the record is 1568 bytes.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        try {
            for (int index = 0; index < recordData.length; index++) {
                dataOutputStream.writeInt(recordData[index]);
            }

            byte[] bytes = byteArrayOutputStream.toByteArray();
            recordStore.addRecord(bytes, 0, bytes.length);
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception e) {
        }

        closeStore();
    }

    /**
     * Loads the saved game; returns false when there is no saved record.
     */
    public final boolean loadGame(Character[] characters) {
        int[] values = new int[392];

        // A missing store is created empty and reported as no save.
        if (!openStore(false)) {
            openStore(true);
            closeStore();
            return false;
        }

        int id = 0;

        try {
            // Only the first record of the enumeration is read.
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);

            if (enumeration.numRecords() <= 0) {
                closeStore();
                return false;
            }

            id = enumeration.nextRecordId();
        }
        catch (Exception e) {
        }

        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(id));
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

            for (int index = 0; index < values.length; index++) {
                values[index] = dataInputStream.readInt();
            }

            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (Exception e) {
        }

        closeStore();

        // Parts are restored in the saveGame order; board.loadState comes last and receives the
        // restored characters.
        for (int index = 0; index < 4; index++) {
            characters[index].loadState(values, index);
        }

        stockMarket.fromArray(values);
        pieces.restoreState(values);
        board.loadState(values, characters);
        return true;
    }

    /**
     * Reports whether a saved record exists, without creating the store.
     */
    private boolean clearSaveBuffer() {
        int[] buffer;
        // The cleared buffer is never read; the load prompt is offered only when a save exists.
        clearArray(buffer = new int[392]);

        if (!openStore(false)) {
            return false;
        }

        boolean saved = false;

        try {
            saved = recordStore.getNumRecords() > 0;
        }
        catch (RecordStoreException exception) {
        }

        closeStore();
        return saved;
    }

    // draws the final asset ranking of the remaining players
    private void drawRanking(Character[] characters) {
        if (rankDialog == null) {
            rankDialog = new MessageBox();
            rankDialog.setBounds(0, 0, 132, 176);
            rankDialog.showButton = false;
        }

        rankDialog.title = "\u8d44\u4ea7\u6392\u884c\u699c";
        String content = "";

        // Each remaining player takes two text lines, name and assets, in rankOrder.
        for (int index = 0; index < 4; index++) {
            if (!characters[rankOrder[index]].eliminated) {
                content = content + characterNames[characters[rankOrder[index]].kind - 1];
                content += "  ";
                content += characters[rankOrder[index]].assets + "\u5143\n\n";
            }
        }

        rankDialog.setText(content);
        rankDialog.paintMessage(graphics);

        for (int index = 0; index < 4; index++) {
            if (!characters[rankOrder[index]].eliminated) {
                // Portraits sit at x 96, starting two and a half font heights below the box top
                // and two font heights apart.
                drawClippedImage(headImage, characters[rankOrder[index]].kind - 1, 96,
                        rankDialog.top + 5 * graphics.getFont().getHeight() / 2
                        + 2 * index * graphics.getFont().getHeight(), 22, 21);
            }
        }
    }

    /**
     * Draws the three side-menu labels at y 73, 88 and 103; item i uses frame 2i normally and 2i +
     * 1 when selected.
     */
    private void drawSideMenu(Toggle toggle) {
        graphics.setColor(0, 0, 255);
        graphics.fillRect(77, 68, 43, 52);

        for (int item = 0; item < 3; item++) {
            // The third item shows frames 6 and 7 while the toggle is off.
            if (item == 2 && !toggle.enabled) {
                if (choice == item) {
                    drawClippedImage(menuImage, 7, 80, item * 15 + 73, 37, 13);
                }
                else {
                    drawClippedImage(menuImage, 6, 80, item * 15 + 73, 37, 13);
                }
            }
            else if (choice == item) {
                drawClippedImage(menuImage, item * 2 + 1, 80, item * 15 + 73, 37, 13);
            }
            else {
                drawClippedImage(menuImage, item * 2, 80, item * 15 + 73, 37, 13);
            }
        }
    }

    /**
     * Draws the four corner frames and the centre mark over the map view.
     */
    private void drawBorders() {
        drawClippedImage(borderImages[0], 0, 4, 34, 16, 16);
        drawClippedImage(borderImages[0], 1, 112, 34, 16, 16);
        drawClippedImage(borderImages[0], 2, 4, 130, 16, 16);
        drawClippedImage(borderImages[0], 3, 112, 130, 16, 16);
        drawImage(borderImages[1], 52, 82);
    }

    /**
     * handleInfoKey sets the price text before entering mode 6661, so the title and text here
     * apply only when the box does not exist yet.
     */
    private void showStockInfo() {
        if (noticeDialog == null) {
            noticeDialog = new MessageBox();
            noticeDialog.setBounds(13, 22, 118, 132);
            noticeDialog.title = "\u80a1\u5e02\u4fe1\u606f";
            noticeDialog.setText("\u80a1\u5e02\u6682\u65f6\u5173\u95ed");
            noticeDialog.showButton = false;
        }

        noticeDialog.paintMessage(graphics);
    }

    // splits text into at most limit lines no wider than viewWidth
    private static String[] wrapText(String content, int viewWidth, int limit, Font font) {
        // Limits outside 0 to 64 become 64.
        if (limit > 64 || limit < 0) {
            limit = 64;
        }

        String[] lines = new String[limit];
        int currentLen = 0;

        if (content != null) {
            int textLen = content.length();
            int index = 0;

            // Greedy wrapping: characters are added while the running width stays within
            // viewWidth, and the character that overflows starts the next line. With 8-pixel
            // characters and viewWidth 20, each line holds two characters, since 16 fits and 24
            // does not.
            for (; currentLen < limit; currentLen++) {
                int lineWidth = 0;
                int start = index;

                while (index < textLen
                        && (lineWidth += font.stringWidth(String.valueOf(content.charAt(index)))) <= viewWidth) {
                    index++;
                }

                lines[currentLen] = new String(content.substring(start, index));

                // Reaching the end counts the last line and stops; text beyond limit lines is
                // dropped, and null text gives an empty array.
                if (index >= textLen) {
                    currentLen++;
                    break;
                }
            }
        }

        // The result is trimmed to the lines actually filled.
        String[] temp = new String[currentLen];
        System.arraycopy(lines, 0, temp, 0, currentLen);
        return temp;
    }

    // draws text wrapped to viewWidth, at most three lines
    private void drawWrappedText(String text, int xStart, int yStart, int viewWidth) {
        // Font.getFont(0, 0, 8) is the small plain system font; lines are one font height apart,
        // starting 2 pixels below yStart.
        Font font = Font.getFont(0, 0, 8);
        String[] lines = wrapText(text, viewWidth, 3, font);

        for (int line = 0; line < lines.length; line++) {
            graphics.drawString(lines[line], xStart, yStart + line * font.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

}
