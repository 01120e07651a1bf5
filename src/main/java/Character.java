/*
 * Holds one player's token for an isometric board game: grid position and facing, hospital and
 * prison countdowns, a timed effect, a 15-slot item bag, score, lots, assets and two share
 * holdings with average prices. Turns run as a state machine over the STATE_ codes, timed by
 * wall-clock stamps in eventTime: startRoll leaves IDLE for ROLL, drawDice switches to WALK 2000
 * ms later, finishWait ends a WAIT after 1000 ms, and endTurn goes back to IDLE or DETAINED.
 * Drawing goes to the Graphics given to the constructor, cutting frames from sprite strips with a
 * temporary clip. saveState and loadState use 36 ints per character.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Character {
   /**
    * State codes for the turn logic; reset starts at STATE_IDLE, and saveState does not store the
    * current state.
    */
   public static int STATE_ROLL = 1;

   public static int STATE_IDLE = 2;

   public static int STATE_WALK = 3;

   public static int STATE_DONE = 4;

   public static int STATE_WAIT = 5;

   public static int STATE_DETAINED = 6;

   public static int STATE_SPIN = 7;

   public static int STATE_FLEE = 8;

   public static int STATE_END = 9;

   /**
    * Horizontal sprite strip with three frames per facing, each frameWidth by frameHeight pixels,
    * chosen by loadCharacter.
    */
   public Image image;

   public Image[] images = new Image[2]; // 0 for yuanbao, 1 for wan
   
   public long currentTime;

   /**
    * Millisecond stamp set by startRoll, startWait and a computer's endTurn; drawDice, finishWait
    * and checkRoll measure elapsed time from it.
    */
   public long eventTime;

   /**
    * Facing 0 to 3: chooseDirection treats 0 as gridY + 1, 1 as gridX + 1, 2 as gridY - 1 and 3 as
    * gridX - 1, so adding 2 modulo 4 reverses it.
    */
   public int direction;

   public int frameCounter;

   /**
    * Index into the sprite strip, recomputed by paint from direction and frameCounter.
    */
   public int frame;

   /**
    * Stored one higher than the loadCharacter index, as loadState reloads images with kind - 1;
    * the value 0 matches no sprite.
    */
   public int kind;

   public int frameWidth;

   public int frameHeight;

   public int gridX, gridY;

   public int prisonDays;

   public int hospitalDays;

   /**
    * 0 means no effect; 1 and 2 select images[0] and images[1] while effectTimer is positive, and
    * tick clears it when the timer reaches 0.
    */
   public int effectKind;

   public int effectTimer;

   /**
    * Slots hold item id + 1 so that 0 marks an empty slot; the itemCount filled slots are kept
    * packed at the front.
    */
   public int[] items = new int[15];

   public int itemCount;

   public int score;

   /**
    * Per-slot share count and integer average price, kept in step by addAverage and removeAverage.
    */
   public int[] shareCounts = new int[2];

   public int[] sharePrices = new int[2];

   public int speed;

   public int lotCount;

   public int assets;

   public boolean animating;

   public boolean computer;

   public boolean bankrupt;

   public boolean eliminated;

   public boolean shown;

   public boolean rolling;

   public int state;
   
   /**
    * Checks only the first four entries, so the array must hold at least four characters; a
    * character included in it blocks its own current cell.
    */
   private static boolean isOccupied(Character[] otherCharacters, int x, int y)
   {
         for (int i = 0; i < 4; i++) {
            if (x == otherCharacters[i].gridX && y == otherCharacters[i].gridY) {
               return true;
            }
         }
         return false;
   }

   /**
    * Images, graphics, eventTime and rolling are left as they are; kind goes back to 0, which
    * matches no sprite in loadCharacter.
    */
   public final void reset() {
      this.animating = false;
      this.computer = false;
      this.eliminated = false;
      this.shown = true;
      this.bankrupt = false;
      this.state = STATE_IDLE;
      this.direction = 0;
      this.frameCounter = 0;
      this.frame = 0;
      this.kind = 0;
      this.frameWidth = 0;
      this.frameHeight = 0;
      this.gridX = 0;
      this.gridY = 0;
      this.hospitalDays = 0;
      this.effectKind = 0;
      this.effectTimer = 0;
      this.prisonDays = 0;
      this.speed = 1;
      // Each character starts with 50000. subtractScore marks it bankrupt only once the score goes
      // below zero.
      this.score = 50000;
      this.kind = 0;
      this.itemCount = 0;
      this.lotCount = 0;
      this.assets = 0;
      clearArray(this.items);
      clearArray(this.shareCounts);
      clearArray(this.sharePrices);
   }

   private static void clearArray(int[] values) {
      int index = values.length-1;

      while (index >= 0) {
         values[index] = 0;
         --index;
      }

   }

   /**
    * Indexes 0 to 4 set the frame size and sprite strip; any other index keeps the previous size
    * and image. Load failures are swallowed and leave the field unchanged, and paint draws nothing
    * while image or either effect image is null.
    */
   public final void loadCharacter(int characterIndex) {
      switch (characterIndex) {
         case 0:
            this.frameWidth = 35;
            this.frameHeight = 36;

            try {
               this.image = Image.createImage("/res/character/wu.png");
            } catch (Exception e) {
            }
            break;
         case 1:
            this.frameWidth = 20;
            this.frameHeight = 32;

            try {
               this.image = Image.createImage("/res/character/guaiguai.png");
            } catch (Exception e) {
            }
            break;
         case 2:
            this.frameWidth = 22;
            this.frameHeight = 42;

            try {
               this.image = Image.createImage("/res/character/tangsheng.png");
            } catch (Exception e) {
            }
            break;
         case 3:
            this.frameWidth = 25;
            this.frameHeight = 30;

            try {
               this.image = Image.createImage("/res/character/xiaoxin.png");
            } catch (Exception e) {
            }
            break;
         case 4:
            this.frameWidth = 29;
            this.frameHeight = 24;

            try {
               this.image = Image.createImage("/res/character/wangcai.png");
            } catch (Exception e) {
            }
      }

      // The two effect images are loaded for every index; if the first one fails the second is not
      // attempted.
      try {
         this.images[0] = Image.createImage("/res/character/yuanbao.png");
         this.images[1] = Image.createImage("/res/character/wan.png");
      } catch (Exception e) {
      }
   }

   /**
    * Axis 1 gives gridX, 2 gives gridY, anything else -1.
    */
   public final int getGrid(int axis) {
      if (axis == 1) {
         return this.gridX;
      } else if (axis == 2) {
         return this.gridY;
      } else {
         return -1;
      }
   }

   private void drawImage(Image img, int x, int y) {
      graphics.drawImage(img, x, y, 20);
   }

   /**
    * Clips to the destination rectangle and draws the whole strip shifted left by frameIndex
    * widths, so only that frame shows; for frame 2 of width 19 at x 56 the strip starts at x 18.
    * The previous clip is restored afterwards.
    */
   private void drawClipped(Image img, int frameIndex, int x, int y, int width, int height) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setClip(x, y, width, height);
      graphics.drawImage(img, x - frameIndex * width, y, 20);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Same as drawClipped, sized by frameWidth and frameHeight.
    */
   private void drawClippedRegion(Image img, int frameIndex, int x, int y) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setClip(x, y, this.frameWidth, this.frameHeight);
      graphics.drawImage(img, x - frameIndex * this.frameWidth, y, 20);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * cellX and cellY are projected isometrically: each step in x moves 16 right and 8 down, each
    * step in y moves 16 left and 8 down.
    */
   public final void paint(int originX, int originY, int cellX, int cellY) {
      if (image != null && this.images[0] != null && this.images[1] != null) {
         // At rest the middle frame of the facing is shown, or the third for kind 5.
         if (!this.animating) {
		 	if(this.kind!=5)
            	this.frame = this.direction * 3 + 1;
			else
            	this.frame = this.direction * 3 + 2;
         } else {
            // frameCounter cycles 0 to 3, advancing on every paint call while animating.
            ++this.frameCounter;
            if (this.frameCounter >= 4) {
               this.frameCounter = 0;
            }

            // Other kinds walk through frames 0, 1, 2, 1 of the facing (even counters take counter
            // % 3, odd ones the middle frame); kind 5 uses counter % 3, giving 0, 1, 2, 0.
            if(this.kind!=5)
			if (this.frameCounter % 2 == 0) {  
               this.frame = this.direction * 3 + this.frameCounter % 3;
            } else {
               this.frame = this.direction * 3 + 1;
            }
			else
            this.frame = this.direction * 3 + this.frameCounter % 3;
         }

         if (this.shown) {
            // The effect image is drawn before the sprite for facings 0 and 1, so the sprite
            // covers it, and after it for 2 and 3; effectKind must be 1 or 2 while effectTimer is
            // positive, since it indexes images minus one.
            if (this.effectTimer > 0 && this.direction == 0) {
               this.drawImage(this.images[this.effectKind - 1], originX + 20 + 16 * cellX - 16 * cellY + 0, originY + 15 - 4 - 18 + 8 * cellY + 8 * cellX);
            } else if (this.effectTimer > 0 && this.direction == 1) {
               this.drawImage(this.images[this.effectKind - 1], originX - 5 + 16 * cellX - 16 * cellY + 0, originY + 15 - 4 - 18 + 8 * cellY + 8 * cellX);
            }
            // The sprite is centred in a 32-pixel tile with its bottom at originY + 11 plus the
            // cell offset; for cellX 2, cellY 1 and a 20 by 32 frame it lands at originX + 22,
            // originY + 3.
            this.drawClippedRegion(this.image, this.frame, originX + (32 - this.frameWidth) / 2 + 16 * cellX - 16 * cellY + 0, originY + 15 - 4 - this.frameHeight + 8 * cellY + 8 * cellX);
            if (this.effectTimer > 0 && this.direction == 3) {
               this.drawImage(this.images[this.effectKind - 1], originX + 12 + 16 * cellX - 16 * cellY + 0, originY + 15 - 4 - 18 + 8 * cellY + 8 * cellX);
            } else if (this.effectTimer > 0 && this.direction == 2) {
               this.drawImage(this.images[this.effectKind - 1], originX + 2 + 16 * cellX - 16 * cellY + 0, originY + 15 - 4 - 18 + 8 * cellY + 8 * cellX);
            }
         }
      }
   }

   
   /**
    * While rolling, this shows random faces different from face. Once rolling ends it shows
    * face - 1, which assumes face is 1-based. After 2000 ms from startRoll the state moves to
    * WALK.
    */
   public final void drawDice(Image img, int face){
      this.currentTime = currentTime();
      int shown = face;
      if(this.rolling)
		while(shown==face){
      		// while rolling, show a random face other than the given one
      		shown = RandomUtil.nextRandom(6) + 1;
		}
      // Turns the 1-based face into a strip index; face 1 draws frame 0.
      shown--;
   	  // The dice strip holds 19 by 19 faces, drawn at the fixed point 56, 88.
   	  this.drawClipped(img, shown, 56,88,19,19);
      // Random faces last 500 ms from the roll's start; only after that does the given face stay
      // on screen.
      if(this.currentTime - this.eventTime>=500){
         this.rolling=false;
         if(this.currentTime - this.eventTime>=2000){
            this.state = STATE_WALK;
           this.animating = true;
         }
      }
   }

   public final void drawScore() {
      graphics.setColor(0);
      graphics.drawString(String.valueOf(this.score), 36, 141, 20);
   }
   
   public final void drawLotCount() {
      graphics.setColor(0);
      graphics.drawString(String.valueOf(this.lotCount), 46, 157, 20);
   }

   /**
    * Picks random facings until one passes its test on cells: the neighbouring cell's low byte
    * equals 2 on the y axis or 1 on the x axis, or its second byte (bits 8 to 15) is below 9, or
    * the cell two steps away has a second byte below 9. For 0x0A02 the low byte is 2 and the
    * second byte 10. It loops until some facing passes, and cells two steps out on a tried side
    * must lie inside the array.
    */
   public final void chooseDirection(int[][] cells) {
      while (true) {
         this.direction = RandomUtil.nextRandom(4);
         if (this.direction == 0) {
            if ((cells[this.gridY + 1][this.gridX] & 255) == 2 || (cells[this.gridY + 1][this.gridX] & '\uff00') >> 8 < 9) {
               return;
            }
            if ((cells[this.gridY + 2][this.gridX] & '\uff00') >> 8 < 9) {
               return;
            }
         }
         if (this.direction == 1) {
            if ((cells[this.gridY][this.gridX + 1] & 255) == 1 || (cells[this.gridY][this.gridX + 1] & '\uff00') >> 8 < 9) {
               return;
            }
            if ((cells[this.gridY][this.gridX + 2] & '\uff00') >> 8 < 9) {
               return;
            }
         }
         if (this.direction == 2) {
            if ((cells[this.gridY - 1][this.gridX] & 255) == 2 || (cells[this.gridY - 1][this.gridX] & '\uff00') >> 8 < 9) {
               return;
            }
            if ((cells[this.gridY - 2][this.gridX] & '\uff00') >> 8 < 9) {
               return;
            }
         }
         if (this.direction != 3) {
            continue;
         }
         if ((cells[this.gridY][this.gridX - 1] & 255) == 1 || (cells[this.gridY][this.gridX - 1] & '\uff00') >> 8 < 9) {
            return;
         }
         if ((cells[this.gridY][this.gridX - 2] & '\uff00') >> 8 < 9) {
            return;
         }
      }
   }
   
   /**
    * Chooses at random among four fixed grid points until one is free of the first four
    * characters; if all four are taken the loop never ends.
    */
   public final void placeRandom(Character[] otherCharacters) {
      int x=0;
      int y=0;
      int[] randomPointsX=new int[4];
      int[] randomPointsY=new int[4];
      
      randomPointsX[0]=41;
      randomPointsX[1]=27;
      randomPointsX[2]=33;
      randomPointsX[3]=15;

      randomPointsY[0]=18;
      randomPointsY[1]=8;
      randomPointsY[2]=14;
      randomPointsY[3]=36;

      do {
         int pick = RandomUtil.nextRandom(4);
         x=randomPointsX[pick];
         y=randomPointsY[pick];
      } while (isOccupied(otherCharacters,x,y));
      this.gridX=x;
      this.gridY=y;
   }

   public final void turn() {
      // Reverses the facing: 1 becomes 3, 2 becomes 0.
      this.direction = (this.direction + 2) % 4;
   }

   public final void setGrid(int gridX, int gridY) {
      this.gridX = gridX;
      this.gridY = gridY;
   }

   public final void setComputer() {
      this.computer = true;
   }

   /**
    * Does nothing when already animating, so frameCounter and state are reset only on the first
    * call.
    */
   public final void startAnimation() {
      if (!this.animating) {
         this.animating = true;
         this.frameCounter = 0;
         this.state = STATE_WALK;
      }

   }

   /**
    * Leaves state unchanged.
    */
   public final void stopAnimation() {
      if (this.animating) {
         this.animating = false;
      }

   }

   /**
    * A computer character restarts the clock that checkRoll waits on.
    */
   public final void endTurn() {
      if (this.computer) {
         this.state = STATE_IDLE;
         this.eventTime = currentTime();
      } else if (this.hospitalDays > 0 || this.prisonDays > 0) {
         this.state = STATE_DETAINED;
      } else {
         this.state = STATE_IDLE;
      }

   }

   private static long currentTime() {
      return System.currentTimeMillis();
   }

   public final void startRoll() {
      // Only IDLE starts a roll, so repeated calls during ROLL keep the first stamp.
      if (this.state == STATE_IDLE) {
      	this.rolling = true;
         this.state = STATE_ROLL;
         this.eventTime = currentTime();
      }

   }

   public final void startWait() {
      this.eventTime = currentTime();
      this.state = STATE_WAIT;
   }

   public final void finishWait() {
      // Two separate transitions: a WAIT of at least 1000 ms ends as DONE, and an IDLE character
      // with days left becomes DETAINED.
      if (this.state == STATE_WAIT && currentTime() - this.eventTime >= 1000L) {
         this.state = STATE_DONE;
      } else if (this.state == STATE_IDLE && (this.hospitalDays > 0 || this.prisonDays > 0)) {
         this.state = STATE_DETAINED;
      }

   }

   /**
    * Rolling starts automatically one second after the character became a computer player and idle.
    */
   public final void checkRoll(int unused) {
      if (this.state == STATE_IDLE && this.computer && currentTime() - this.eventTime >= 1000L) {
         this.startRoll();
      }

   }

   /**
    * Each positive countdown drops by one and stops at 0; an effect reaching 0 is cleared so paint
    * stops drawing it.
    */
   public final void tick() {
      if (this.prisonDays > 0) {
         --this.prisonDays;
      }

      if (this.hospitalDays > 0) {
         --this.hospitalDays;
      }

      if (this.effectTimer > 0) {
         --this.effectTimer;
         if (this.effectTimer == 0) {
            this.effectKind = 0;
         }
      }

      // shown is restored only after both hospital and prison days have run out. setTimer clears it.
      if (this.hospitalDays == 0 && this.prisonDays == 0) {
         this.shown = true;
      }

   }

   /**
    * True while either hospital or prison days remain.
    */
   public final boolean isDetained() {
      if (this.hospitalDays > 0) {
         return true;
      } else {
         if (this.prisonDays > 0) {
            return true;
         }

         return false;
      }
   }

   /**
    * Kind 0 sets hospital days and 1 prison days; any other kind sets neither but still hides the
    * character, and the next tick shows it again when both counts are 0.
    */
   public final void setTimer(int timerKind, int turns) {
      if (timerKind == 0) {
         this.hospitalDays = turns;
      } else if (timerKind == 1) {
         this.prisonDays = turns;
      }

      this.shown = false;
   }

   /**
    * Returns the previous effect as 0 or 1, or -1 when none, then starts newKind (stored as
    * newKind + 1) for 7 ticks; with effectKind 2, swapEffect(0) returns 1 and leaves effectKind 1.
    */
   public final int swapEffect(int newKind) {
      int previous = -1;
      if (this.effectKind == 1) {
         previous = 0;
      } else if (this.effectKind == 2) {
         previous = 1;
      }

      this.effectKind = newKind + 1;
      this.effectTimer = 7;
      return previous;
   }

   /**
    * Hospital takes precedence: with both counts positive it returns 0.
    */
   public final int getTimerKind() {
      if (this.hospitalDays > 0) {
         return 0;
      } else if (this.prisonDays > 0) {
         return 1;
      } else {
         return -1;
      }
   }

   public final void enterEnd() {
      this.state = STATE_END;
   }

   public final void enterSpin() {
      this.state = STATE_SPIN;
   }

   public final void enterFlee() {
      this.state = STATE_FLEE;
   }

   /**
    * When all 15 slots are full, a random item is dropped first and returned 0-based, otherwise -1
    * is returned; the new id is stored plus one.
    */
   public final int pushItem(int item) {
      int dropped = -1;
      if (this.itemCount == 15) {
         dropped = this.popItem();
      }

      this.items[this.itemCount] = item + 1;
      ++this.itemCount;
      return dropped;
   }

   public final int popItem() {
      if (this.itemCount == 0) {
         return -1;
      } else {
         // Removes a random filled slot and shifts the rest down so the filled slots stay packed;
         // returns the id 0-based, or -1 when the bag is empty.
         int index = RandomUtil.nextRandom(this.itemCount);
         int item = this.items[index];

         for(int i = index; i < 14; ++i) {
            this.items[i] = this.items[i + 1];
         }

         this.items[14] = 0;
         --this.itemCount;
         return item - 1;
      }
   }

   /**
    * Removes only the first slot holding the id and shifts later ones down; an absent id changes
    * nothing.
    */
   public final void removeItem(int item) {
      for(int i = 0; i < 15; ++i) {
         if (this.items[i] == item + 1) {
            --this.itemCount;
            if (i == 14) {
               this.items[14] = 0;
               return;
            }

            for(int j = i; j < 14; ++j) {
               this.items[j] = this.items[j + 1];
            }

            this.items[14] = 0;
            return;
         }
      }

   }

   /**
    * Returns -1 for an empty slot, since empty slots hold 0.
    */
   public final int itemAt(int index) {
      return this.items[index] - 1;
   }

   public final boolean hasItem(int item) {
      for(int i = 0; i < 15; ++i) {
         if (this.items[i] == item + 1) {
            return true;
         }
      }

      return false;
   }

   /**
    * Sets eliminated, clears bankrupt and hides the character; tick sets shown back to true when
    * no days remain.
    */
   public final void eliminate() {
      this.eliminated = true;
      this.bankrupt = false;
      this.shown = false;
   }

   public final void addLot() {
      ++this.lotCount;
   }

   public final void removeLot() {
      --this.lotCount;
   }

   public final void resetLots() {
      this.lotCount = 0;
   }

   /**
    * Starts the asset total from the current score; addAssets then adds to it.
    */
   public final void resetAssets() {
      this.assets = this.score;
   }

   public final void addAssets(int amount) {
      this.assets += amount;
   }

   /**
    * A later subtraction that leaves the score at 0 or above clears bankrupt again; addScore never
    * touches it.
    */
   public final void subtractScore(int amount) {
      this.score -= amount;
      if (this.score < 0) {
         this.bankrupt = true;
      } else {
         this.bankrupt = false;
      }

   }

   public final void addScore(int amount) {
      this.score += amount;
   }

   /**
    * Weighted average with integer division: 10 shares at 20 plus 5 at 26 gives (200 + 130) / 15 =
    * 22. The combined count must not be 0.
    */
   public final void addAverage(int slot, int count, int value) {
      this.sharePrices[slot] = (this.shareCounts[slot] * this.sharePrices[slot] + count * value) / (this.shareCounts[slot] + count);
      this.shareCounts[slot] += count;
   }

   /**
    * Reverses the weighting: from 15 at 22, removing 5 at 26 gives (330 - 130) / 10 = 20; selling
    * the whole holding sets the price to 0 instead of dividing by zero.
    */
   public final void removeAverage(int slot, int count, int value) {
      if (this.shareCounts[slot] - count == 0) {
         this.sharePrices[slot] = 0;
      } else {
         this.sharePrices[slot] = (this.shareCounts[slot] * this.sharePrices[slot] - count * value) / (this.shareCounts[slot] - count);
      }

      this.shareCounts[slot] -= count;
   }

   public final int getAverage(int slot) {
      return this.sharePrices[slot];
   }

   public final int getCount(int slot) {
      return this.shareCounts[slot];
   }

   /**
    * Layout: 0 to 8 facing, frame, kind, grid, hospital, effect and prison; 9 to 23 item slots; 24
    * itemCount; 25 to 28 score; 29 and 30 share counts; 31 to 34 share prices; 35 flags. state,
    * animating, rolling, eventTime, speed, lotCount and assets are not stored.
    */
   public final int[] saveState() {
      int[] data = new int[36];
      data[0] = this.direction;
      data[1] = this.frame;
      data[2] = this.kind;
      data[3] = this.gridX;
      data[4] = this.gridY;
      data[5] = this.hospitalDays;
      data[6] = this.effectKind;
      data[7] = this.effectTimer;
      data[8] = this.prisonDays;

      for(int i = 9; i <= 23; ++i) {
         data[i] = this.items[i - 9];
      }

      data[24] = this.itemCount;
      // The score is split into four bytes, high first; the top one keeps the sign through the
      // arithmetic shift, so 50000 becomes 0, 0, 195, 80 and -1 becomes -1, 255, 255, 255.
      data[25] = (this.score & -16777216) >> 24;
      data[26] = (this.score & 16711680) >> 16;
      data[27] = (this.score & '\uff00') >> 8;
      data[28] = this.score & 255;
      data[29] = this.shareCounts[0];
      data[30] = this.shareCounts[1];
      // Only the low 16 bits of each average price are saved.
      data[31] = (this.sharePrices[0] & '\uff00') >> 8;
      data[32] = this.sharePrices[0] & 255;
      data[33] = (this.sharePrices[1] & '\uff00') >> 8;
      data[34] = this.sharePrices[1] & 255;
      data[35] = 0;
      // Flag bits: 1 computer, 2 bankrupt, 4 eliminated, 8 shown.
      if (this.computer) {
         data[35] |= 1;
      }

      if (this.bankrupt) {
         data[35] |= 2;
      }

      if (this.eliminated) {
         data[35] |= 4;
      }

      if (this.shown) {
         data[35] |= 8;
      }

      return data;
   }

   /**
    * Reads the 36-int record at offset slot * 36, so one array can hold several characters.
    */
   public final void loadState(int[] data, int slot) {
      this.direction = data[slot * 36];
      this.frame = data[slot * 36 + 1];
      this.kind = data[slot * 36 + 2];
      this.gridX = data[slot * 36 + 3];
      this.gridY = data[slot * 36 + 4];
      this.hospitalDays = data[slot * 36 + 5];
      this.effectKind = data[slot * 36 + 6];
      this.effectTimer = data[slot * 36 + 7];
      this.prisonDays = data[slot * 36 + 8];

      for(int i = 9; i <= 23; ++i) {
         this.items[i - 9] = data[slot * 36 + i];
      }

      this.itemCount = data[slot * 36 + 24];
      // Rebuilds the score from the four bytes; 0, 0, 195, 80 gives 195 * 256 + 80 = 50000.
      this.score = (data[slot * 36 + 25] << 24) + (data[slot * 36 + 26] << 16) + (data[slot * 36 + 27] << 8) + data[slot * 36 + 28];
      this.shareCounts[0] = data[slot * 36 + 29];
      this.shareCounts[1] = data[slot * 36 + 30];
      this.sharePrices[0] = (data[slot * 36 + 31] << 8) + data[slot * 36 + 32];
      this.sharePrices[1] = (data[slot * 36 + 33] << 8) + data[slot * 36 + 34];
      if ((data[slot * 36 + 35] & 1) != 0) {
         this.computer = true;
      } else {
         this.computer = false;
      }

      if ((data[slot * 36 + 35] & 2) != 0) {
         this.bankrupt = true;
      } else {
         this.bankrupt = false;
      }

      if ((data[slot * 36 + 35] & 4) != 0) {
         this.eliminated = true;
      } else {
         this.eliminated = false;
      }

      if ((data[slot * 36 + 35] & 8) != 0) {
         this.shown = true;
      } else {
         this.shown = false;
      }

      // kind was saved one higher than the loadCharacter index, so this reloads the matching
      // sprite and frame size.
      this.loadCharacter(this.kind - 1);
   }

   public Graphics graphics;

   /**
    * Drawing goes to g for the life of the object; reset then fills in the starting values.
    */
   public Character(Graphics g) {
      this.graphics = null;
      this.image = null;
      this.graphics = g;
      this.reset();
   }
}
