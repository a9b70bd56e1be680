/*
 * Loads and lays out the canvas's images, sprite regions and text tables, fills a board of
 * coloured tiles at random, and switches per-level artwork and enemy setup. loadImages reads a
 * single resource bundle and derives positions from screenWidth, screenHeight and boardY, so those
 * must be set before it runs. setupLevel places level pieces relative to the ball that loadImages
 * positions, so it must run afterwards. fillBoard writes cell types and sprite colours row by row.
 * It reads earlier entries of cells and sprites to avoid lines of three. Per-level images are
 * created once and kept in five-slot caches indexed by levelIndex.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
    extends BaseCanvas implements CommandListener {

  /**
   * Config
   */
  private String gameId = "MOLLYWNDRLND";
  private String appVersion = "1";
  private String appBuild = "3";

  private MIDlet midlet;
  private Storage store;
  /**
   * Compared with minCoins in loadImages: below 40, the bonus image is loaded; otherwise
   * bonusImage stays null.
   */
  private int bestRow;

  //GAME DATA
  private int col = 8;

  private int minCoins = 40;
  /**
   * Cells per board row; fillBoard turns a flat index into a row and column with it, so sprites
   * must hold rows times columns entries.
   */
  private int columns = 8;
  /**
   * Pixel pitch of one board cell; fillBoard places each sprite at column times s and row times s.
   */
  private int s = 20;
  /**
   * Side length of a big button, which is also the step between the source frames picked in
   * loadImages.
   */
  private int buttonSize = 38;
  /**
   * Together with bufferHeight this sizes levelData to 131 * 32 = 4192 ints.
   */
  private int bufferWidth = 131;
  private int bufferHeight = 32;
  /**
   * Levels 1 and 2 reset only this many of the 40 enemy slots; the remaining slots keep their
   * earlier settings.
   */
  private int enemyCount = 8;

  private int[] frameIndexMap;

  //GAME LOGIC
  private byte inactiveState = 0;
  /**
   * In this mode fillBoard counts every non-empty cell toward flashCount, not only solid ones.
   */
  private static int MODE_ONE = 1;
  private int mode;

  private int PHASE_A = 0;

  /**
   * Number of tile colours fillBoard chooses from, and the length of fontPoints; at most two
   * values are ever excluded in the colour retry loop, so it needs at least three to finish.
   */
  private int colorCount = 5;


  /**
   * cells is indexed [row][col], while sprites is flat with index row * columns + col.
   */
  public Cell cells[][];
  public Tile sprites[];

  private int boardX;
  private int boardY;
  private int barY;
  private int boardRows;

  private int screenWidth;
  private int screenHeight;

  private Random random;

  private TextSource mainMenuDefault;
  private TextSource difficultyMenuDefault;
  private TextSource highScoreDefault;
  private TextSource mainMenuInfo;
  private Image logoImage;
  private Image backgroundImage;
  private Image iconImage;
  private Image bgMenu4;
  private Image p_arrowIcon;
  private Image background;
  private Image[] fontPoints;
  private Image buttonImageLauch;
  private Image activeImageE;
  private GridSlot iconSprite;
  private GridSlot[] enemies;

  private Image[] fieldImages;
  private Image arrowImage;
  private Image bonusImage;
  private Image numbersImage;
  private Image flagImage;
  private Image gemImage;
  private Image buttonImage;
  private Image activeImageB;
  private Image ballImage;
  private Image activeImageA;
  private Image activeImageC;
  private Image activeImageD;
  private Image coinImage;
  private Image frameOverlay;
  /**
   * Five-slot caches, one slot per levelIndex from 0 to 4, filled on first use by setupLevel.
   */
  private Image[] levelImagesA = new Image[5];
  private Image flagImages[] = new Image[5];
  private Image[] gemImages = new Image[5];
  private Image[] coinImages = new Image[5];
  private Image[] bombImages = new Image[5];
  private Image keyImages[] = new Image[5];
  private GridSlot baseSlot;
  private GridSlot ball;
  private GridSlot levelItem;
  private GridSlot levelDecorTop;
  private GridSlot levelDecorSide;
  private GridSlot backButton;
  private Image[] digitImages;

  /**
   * Increased by fillBoard; that method never resets it.
   */
  private int flashCount;
  private int basePos;
  private int baseDir;
  private int[] levelData;
  private byte[] buttonImage2;
  private byte[][] m_imagesE;
  private int[] rotationSeq;
  private int[] coinColorMap;
  private GridSlot[] bigButtons;
  private GridSlot[] labelRegions;

  private String backLabel;
  private String centerTitle;
  private String staticHighScores;
  private String highScoreUser;
  private String helpLabel;
  private String dialogText;
  private String errorText2;
  private String highScores;
  private String infoText;
  private String copyright;
  private String noticeText;
  private String titleText;
  private String subtitleText;
  private String[] labels;
  private String statusText;
  private String helpFooter;
  private int levelIndex;

  private int barHeight;
  private int barWidth;
  private int barX;
  private int barY2;

  private void loadImages() {
    try {
      // Every image below comes from a fixed position in this one bundle; an IOException stops
      // loading, and every field not yet assigned stays null.
      final Resource[] resources = Resource.loadAll(0);

      bgMenu4 = Image.createImage(resources[0].data, 0, resources[0].data.length);

      p_arrowIcon = Image.createImage(resources[1].data, 0, resources[1].data.length);

      background = Image.createImage(resources[38].data, 0, resources[38].data.length);


      fontPoints = new Image[colorCount];
      fontPoints[0] = Image.createImage(resources[32].data, 0, resources[32].data.length);
      fontPoints[1] = Image.createImage(resources[33].data, 0, resources[33].data.length);
      fontPoints[2] = Image.createImage(resources[34].data, 0, resources[34].data.length);
      fontPoints[3] = Image.createImage(resources[35].data, 0, resources[35].data.length);
      fontPoints[4] = Image.createImage(resources[36].data, 0, resources[36].data.length);


      flagImage = Image.createImage(resources[20].data, 0, resources[20].data.length);

      gemImage = Image.createImage(resources[21].data, 0, resources[21].data.length);

      buttonImage = Image.createImage(resources[23].data, 0, resources[23].data.length);

      byte[] ballData = new Resource(33554447).data;

      ballImage = Image.createImage(ballData, 0, ballData.length);
      ball = new GridSlot();
      ball.set(0, 0, 41, 30, 5);
      baseSlot = new GridSlot();
      // baseSlot has to be set up before ball.y is computed, because that formula reads
      // baseSlot.height.
      baseSlot.set(0, 0, 26, 23, 5);
      levelDecorTop = new GridSlot();
      levelItem = new GridSlot();
      levelDecorSide = new GridSlot();

      //ball position

      ball.x = (screenWidth - ball.width) >> 1;
      // Stacks the ball above the base with a 2-pixel margin at the bottom; the x above centres
      // it, so a 176-pixel screen and a 41-pixel-wide ball give x = (176 - 41) >> 1 = 67.
      ball.y = screenHeight - ball.height - baseSlot.height - 2;

      baseSlot.x = (screenWidth - baseSlot.width) >> 1;

      // The base sits flush under the ball, sharing the bottom margin computed above.
      baseSlot.y = ball.y + ball.height;

      frameIndexMap = new int[]{0, 1, 2, 0, 3, 4};


      frameOverlay = Image.createImage(resources[25].data, 0, resources[25].data.length);
      backButton = new GridSlot();
      // The slot is half the overlay's width, so it covers one half of that image; its position
      // follows the ball, so this must come after the ball is placed.
      backButton.set(0, 0, frameOverlay.getWidth() >> 1, frameOverlay.getHeight(), 2);
      backButton.x = ball.x + 45;
      backButton.y = ball.y - 3;

      // These arrays keep raw resource bytes and are not turned into images here.
      buttonImage2 = resources[40].data;

      m_imagesE = new byte[8][];
      m_imagesE[0] = resources[41].data;
      m_imagesE[1] = resources[42].data;
      m_imagesE[2] = resources[43].data;
      m_imagesE[3] = resources[44].data;
      m_imagesE[4] = resources[45].data;
      m_imagesE[5] = resources[46].data;
      m_imagesE[6] = resources[47].data;
      m_imagesE[7] = resources[48].data;

      levelData = new int[bufferWidth * bufferHeight];

      rotationSeq = new int[]{3, 6, 4, 0, 2, 5, 1, 4, 7};

      coinColorMap = new int[]{0, 1, 5, 2, 12, 11, 3, 20, 8};

      // bonusImage is created only on this branch, so code that draws it must allow for null.
      if (bestRow < minCoins) {
        byte[] bonusData = resources[39].data;


        bonusImage = Image.createImage(bonusData, 0, bonusData.length);
      }


      arrowImage = Image.createImage(resources[19].data, 0, resources[19].data.length);

      fieldImages = new Image[4];

      fieldImages[0] = Image.createImage(resources[28].data, 0, resources[28].data.length);
      fieldImages[1] = Image.createImage(resources[29].data, 0, resources[29].data.length);
      fieldImages[2] = Image.createImage(resources[30].data, 0, resources[30].data.length);
      fieldImages[3] = Image.createImage(resources[31].data, 0, resources[31].data.length);

      labelRegions = new GridSlot[21];

      // Counts down from length - 1 to 0, giving every slot an object before set is called on it
      // below.
      for (int i = labelRegions.length; --i >= 0; ) {
        labelRegions[i] = new GridSlot();
      }

      // Each region takes an x, y, width and height within a sheet, and its last argument picks
      // group 0, 1, 2 or 3.
      labelRegions[0].set(0, 0, 70, 23, 0);
      labelRegions[1].set(70, 0, 73, 23, 0);
      labelRegions[2].set(0, 23, 76, 19, 0);
      labelRegions[3].set(76, 23, 67, 19, 0);
      labelRegions[4].set(0, 42, 48, 19, 0);
      labelRegions[5].set(48, 42, 67, 19, 0);
      labelRegions[6].set(0, 0, 51, 19, 1);
      labelRegions[7].set(51, 0, 55, 19, 1);
      labelRegions[8].set(106, 0, 45, 19, 1);
      labelRegions[9].set(0, 19, 75, 19, 1);
      labelRegions[10].set(75, 19, 62, 19, 1);
      labelRegions[11].set(0, 38, 48, 19, 1);
      labelRegions[12].set(48, 38, 69, 19, 1);
      labelRegions[13].set(0, 0, 49, 19, 2);
      labelRegions[14].set(0, 19, 66, 19, 2);
      labelRegions[15].set(77, 19, 7, 19, 2);
      labelRegions[16].set(49, 0, 12, 19, 2);
      labelRegions[17].set(66, 19, 11, 19, 2);
      labelRegions[18].set(61, 0, 13, 19, 2);
      labelRegions[19].set(74, 0, 10, 19, 2);
      labelRegions[20].set(0, 0, 69, 23, 3);

        digitImages = new Image[6];
      digitImages[0] = Image.createImage(resources[8].data, 0, resources[8].data.length);
      digitImages[1] = Image.createImage(resources[9].data, 0, resources[9].data.length);
      digitImages[2] = Image.createImage(resources[10].data, 0, resources[10].data.length);
      digitImages[3] = Image.createImage(resources[11].data, 0, resources[11].data.length);
      digitImages[4] = Image.createImage(resources[12].data, 0, resources[12].data.length);
      digitImages[5] = Image.createImage(resources[13].data, 0, resources[13].data.length);
      numbersImage = Image.createImage(resources[27].data, 0, resources[27].data.length);
      // buttons are laid out in two rows
      int halfCount = col >> 1;
      // The screen positions below are written out for indices 0 to 7, so col must stay 8 or the
      // assignments no longer match the array.
      bigButtons = new GridSlot[col];

      for (int i = col; --i >= 0; ) {
        bigButtons[i] = new GridSlot();
        bigButtons[i].set((i % halfCount) * buttonSize, 0, buttonSize, buttonSize, PHASE_A);
      }

      // With screenWidth 176 the centre is 88, so the row's x values are 6, 48, 90 and 132: each
      // 38-pixel button is 4 pixels from the next.
      bigButtons[0].x = (screenWidth >> 1) - (buttonSize << 1) - 6;
      bigButtons[0].y = boardY + 10;

      bigButtons[1].x = (screenWidth >> 1) - buttonSize - 2;
      bigButtons[1].y = boardY + 10;

      bigButtons[2].x = (screenWidth >> 1) + 2;
      bigButtons[2].y = boardY + 10;

      bigButtons[3].x = (screenWidth >> 1) + buttonSize + 6;
      bigButtons[3].y = boardY + 10;

      bigButtons[4].x = (screenWidth >> 1) - (buttonSize << 1) - 6;
      // The second row starts at boardY + 53, which leaves 5 pixels below the first row ending at
      // boardY + 48.
      bigButtons[4].y = boardY + buttonSize + 15;

      bigButtons[5].x = (screenWidth >> 1) - buttonSize - 2;
      bigButtons[5].y = boardY + buttonSize + 15;

      bigButtons[6].x = (screenWidth >> 1) + 2;
      bigButtons[6].y = boardY + buttonSize + 15;

        bigButtons[7].x = (screenWidth >> 1) + buttonSize + 6;
      bigButtons[7].y = boardY + buttonSize + 15;

      buttonImageLauch = Image.createImage(resources[24].data, 0, resources[24].data.length);

      iconSprite = new GridSlot();
      iconSprite.set(0, 0, 26, 26, 6);

      logoImage = Image.createImage(resources[26].data, 0, resources[26].data.length);

      coinImage = Image.createImage(resources[15].data, 0, resources[15].data.length);
      iconImage = Image.createImage(resources[16].data, 0, resources[16].data.length);
      backgroundImage = Image.createImage(resources[17].data, 0, resources[17].data.length);
      // A 120 x 60 image on a 176 x 208 screen gives barHeight 30, barX 28 and barY2 74; barY2
      // centres the whole image, while barHeight is only half of it.
      barWidth = backgroundImage.getWidth();
      barHeight = backgroundImage.getHeight() >> 1;
      barX = (screenWidth - barWidth) >> 1;
      barY2 = (screenHeight - backgroundImage.getHeight()) >> 1;

      // Forty slots are created here; setupLevel sets all of them for levels 0, 3 and above, but
      // only enemyCount of them for levels 1 and 2.
      enemies = new GridSlot[40];

      for (int i = enemies.length; --i >= 0; ) {
        enemies[i] = new GridSlot();
      }


      mainMenuDefault = new TextSource();
      mainMenuDefault.load(16777218);

      difficultyMenuDefault = new TextSource();
      difficultyMenuDefault.load(16777225);

      highScoreDefault = new TextSource();
      highScoreDefault.load(16777221);

      mainMenuInfo = new TextSource();
      mainMenuInfo.load(16777217);

      TextSource strings = new TextSource();
      strings.load(16777224);

      backLabel = strings.getString(2);
      centerTitle = strings.getString(3);
      highScores = strings.getString(1);
      staticHighScores = strings.getString(0);
      highScoreUser = strings.getString(4);
      helpLabel = strings.getString(15);
      dialogText = strings.getString(5);
      errorText2 = strings.getString(8);
      infoText = strings.getString(6);
      copyright = strings.getString(7);
      titleText = strings.getString(11);
      subtitleText = strings.getString(12);
      statusText = strings.getString(13);
      helpFooter = strings.getString(14);
      noticeText = strings.getString(16);
      // Wrapped to 15 pixels less than the screen width, leaving a margin for the text.
      labels = wrapText(strings.getString(17), screenWidth - 15);
    } catch (IOException e) {

      // The failure is only printed, so the canvas carries on with whatever loaded before the
      // error.
      e.printStackTrace();
    }
  }
  
  /**
   * Fills flat indices from up to, but not including, to with one cell type, and gives each
   * non-empty cell a random colour that does not complete a line of three. cells, sprites and
   * random must already exist, and earlier indices must be filled first because the checks read
   * them. marked is only ever set to true here and never cleared.
   */
  private void fillBoard(int from, int to, int color) {

    int right, bottom;
    int colr, colb;
    byte rands[] = new byte[2];
    for (int i = from; i < to; i++) {

      // This local col hides the field of the same name, the button count, for the rest of the
      // loop.
      int col = i % columns;
      int row = i / columns;

      // With columns = 8, index 19 gives row 2 and column 3.
      cells[row][col].type = color;

      if (color != Cell.EMPTY) {
        if (mode == MODE_ONE || color == Cell.SOLID) {
          flashCount++;
        }
        right = -1;
        bottom = -1;
        // test position for previous sprites
        if (col > 1 && cells[row][col - 1].type != Cell.EMPTY && cells[row][col - 2].type != Cell.EMPTY) {
          right = sprites[i - 1].type;
          colr = sprites[i - 2].type;
        } else {
          colr = -1;
        }
        if (row > 1 && cells[row - 1][col].type != Cell.EMPTY && cells[row - 2][col].type != Cell.EMPTY) {
          bottom = sprites[i - columns].type;
          colb = sprites[i - (columns + columns)].type;
        } else {
          colb = -1;
        }
        // prevent generation of three or more sprites of same color in line

        do {
          // Draws again only if the value equals both left neighbours or both upper neighbours;
          // for example, if the two left colours are both 2, a 2 is rejected while any other
          // colour passes.
          rands[0] = (byte) (Math.abs(random.nextInt()) % (this.colorCount));
        } while ((rands[0] == right && rands[0] == colr) || (rands[0] == bottom && rands[0] == colb));
        
        // Pixel position comes from the cell pitch: column 3, row 2 with s = 20 lands at (60, 40).
        sprites[i].place(col * s, row * s, rands[0]);
        
        // mark cells in the top row or below an empty cell with empty or solid neighbours above
        if(row > 0) {
            
            // A cell under an empty cell is marked when both upper diagonals are empty or both are
            // solid; at the edges, only the single diagonal that exists is checked.
            if(cells[row - 1][col].type == Cell.EMPTY) {
                
                                        
                    if(col > 0) {
                        if(col < columns - 1) {
                            if(cells[row - 1][col + 1].type == Cell.EMPTY && cells[row - 1][col - 1].type == Cell.EMPTY) {  
                                cells[row][col].marked = true;
                            } else if(cells[row - 1][col + 1].type == Cell.SOLID && cells[row - 1][col - 1].type == Cell.SOLID) {
                                cells[row][col].marked = true;
                            }
                        } else {
                            if(cells[row - 1][col - 1].type == Cell.EMPTY) {  
                                cells[row][col].marked = true;
                            } else if(cells[row - 1][col - 1].type == Cell.SOLID) {
                                cells[row][col].marked = true;
                            }
                        }
                    } else {
                        // At column 0 this reads column 1 of the row above, so the board needs
                        // more than one column.
                        if(cells[row - 1][col + 1].type == Cell.EMPTY) {  
                            cells[row][col].marked = true;
                        } else if(cells[row - 1][col + 1].type == Cell.SOLID) {
                            cells[row][col].marked = true;
                        }
                    }        
            }
        } else {
            
            // Inside this branch the type was just set to a non-empty colour, so every cell in the
            // top row gets marked.
            if(cells[row][col].type != Cell.EMPTY) {
                cells[row][col].marked = true;
            }
        }
      } else {
        /*
         * fill with empty tile
         */
        sprites[i].clear();
      }
    }
  }


  /**
   * Sets up artwork, item and decoration positions, and enemies for levelIndex. It must run after
   * loadImages, because it reads ball and enemies from there. levelIndex must be 0 to 4, because
   * the image caches have five slots.
   */
  private void setupLevel() {
    {
      try {
          
        int flagResourceId = 0;
        int gemResourceId = 0;
        int coinResourceId = 0;
        int bombResourceId = 0;
        int activeResourceId = 0;
        int keyResourceId = 0;

        // Each case picks six resource ids and lays out levelItem, levelDecorTop and
        // levelDecorSide as offsets from the ball, so they move with it.
        switch (levelIndex) {
          case 0: {

            activeResourceId = 33554437;
            flagResourceId = 33554432;
            gemResourceId = 33554442;
            coinResourceId = 33554448;
            bombResourceId = 33554453;
            keyResourceId = 2;

            this.levelItem.set(0, 0, 13, 11, 5);
            this.levelItem.x = this.ball.x + 24;
            this.levelItem.y = this.ball.y + 33;

            this.levelDecorTop.set(0, 0, 32, 18, 0);
            this.levelDecorTop.x = this.ball.x + 6;
            this.levelDecorTop.y = this.ball.y - 4;

            this.levelDecorSide.set(0, 0, 32, 76, 0);
            this.levelDecorSide.x = this.ball.x + 43;
            this.levelDecorSide.y = this.ball.y - 25;

            for (int i = this.enemies.length; --i >= 0;) {
              // The remainder has a magnitude below 4 before abs is applied, so the frame value is
              // always 0 to 3.
              this.enemies[i].set(Math.abs(random.nextInt() % 4), 0, 12, 12, 4);
              // Every enemy starts at x = screenWidth, just past the right edge, in the inactive
              // state.
              this.enemies[i].x = screenWidth;
              this.enemies[i].state = inactiveState;
            }
               
            break;
          }
          case 1: {

            activeResourceId = 33554438;
            flagResourceId = 33554433;
            gemResourceId = 33554443;
            coinResourceId = 33554449;
            bombResourceId = 33554454;
            keyResourceId = 3;

            this.levelItem.set(0, 0, 16, 15, 5);
            this.levelItem.x = this.ball.x + 25;
            this.levelItem.y = this.ball.y + 34;

            this.levelDecorTop.set(0, 0, 24, 17, 0);
            this.levelDecorTop.x = this.ball.x + 10;
            this.levelDecorTop.y = this.ball.y - 8;

            this.levelDecorSide.set(0, 0, 19, 28, 0);
            this.levelDecorSide.x = this.ball.x + 44;
            this.levelDecorSide.y = this.ball.y + 23;

            this.barY = this.boardX + this.s * this.boardRows - 6;

            // Only the first enemyCount slots are set here, so slots 8 to 39 keep whatever an
            // earlier level gave them.
            for (int i = this.enemyCount; --i >= 0;) {
              this.enemies[i].set(Math.abs(random.nextInt() % 2), 0, 35, 21, 2);
              this.enemies[i].x = screenWidth;
              this.enemies[i].state = inactiveState;
            }
            break;
          }
          case 2: {
            
            activeResourceId = 33554439;
            flagResourceId = 33554434;
            gemResourceId = 33554444;
            coinResourceId = 33554450;
            bombResourceId = 33554455;
            keyResourceId = 4;

            // basePos and baseDir hold the level item's position for this level.
            basePos = this.ball.x + 29;
            baseDir = this.ball.y + 39;

            this.levelItem.set(0, 0, 18, 14, 0);
            this.levelItem.x = basePos;
            this.levelItem.y = baseDir;

            this.levelDecorTop.set(0, 0, 25, 22, 0);
            this.levelDecorTop.x = this.ball.x + 8;
            this.levelDecorTop.y = this.ball.y - 14;

            this.levelDecorSide.set(0, 0, 39, 44, 0);
            this.levelDecorSide.x = this.ball.x + 50;
            this.levelDecorSide.y = this.ball.y + 5;

            this.barY = this.boardX + this.s * this.boardRows - 6;

            for (int i = this.enemyCount; --i >= 0;) {
              this.enemies[i].set(0, 0, 22, 12, 1);
              this.enemies[i].x = screenWidth;
              this.enemies[i].state = inactiveState;
            }
            break;
          }
          case 3: {
            
            activeResourceId = 33554440;
            flagResourceId = 33554435;
            gemResourceId = 33554445;
            coinResourceId = 33554451;
            bombResourceId = 33554456;
            keyResourceId = 5;

            this.levelItem.set(0, 0, 16, 16, 3);
            this.levelItem.x = this.ball.x + 29;
            this.levelItem.y = this.ball.y + 37;

            this.levelDecorTop.set(0, 0, 31, 7, 0);
            this.levelDecorTop.x = this.ball.x + 5;
            this.levelDecorTop.y = this.ball.y + 6;

            this.levelDecorSide.set(0, 0, 30, 21, 5);
            this.levelDecorSide.x = this.ball.x + 6;
            this.levelDecorSide.y = this.ball.y + 28;

            for (int i = this.enemies.length; --i >= 0;) {
              this.enemies[i].set(Math.abs(random.nextInt() % 2), 0, 16, 15, 2);
              this.enemies[i].x = screenWidth;
              this.enemies[i].state = inactiveState;
            }
            break;
          }
          default: {
            activeResourceId = 33554441;
            flagResourceId = 33554436;
            gemResourceId = 33554446;
            coinResourceId = 33554452;
            bombResourceId = 33554457;
            keyResourceId = 6;

            this.levelItem.set(0, 0, 18, 16, 5);
            this.levelItem.x = this.ball.x + 24;
            this.levelItem.y = this.ball.y + 30;

            this.levelDecorTop.set(0, 0, 63, 42, 0);
            this.levelDecorTop.x = this.ball.x - 11;
            this.levelDecorTop.y = this.ball.y - 33;

            this.levelDecorSide.set(0, 0, 26, 40, 0);
            this.levelDecorSide.x = this.ball.x + 47;
            this.levelDecorSide.y = this.ball.y;

            for (int i = this.enemies.length; --i >= 0;) {
              this.enemies[i].set(0, 0, 16, 14, 1);
              this.enemies[i].x = screenWidth;
              this.enemies[i].state = inactiveState;
            }
          }
        }

        // level images are loaded once and cached per level
        if (levelImagesA[levelIndex] == null) {
          byte[] data = new Resource(activeResourceId).data;
          levelImagesA[levelIndex] = Image.createImage(data, 0, data.length);
        }

        if (flagImages[levelIndex] == null) {
          byte[] data = new Resource(flagResourceId).data;
          flagImages[levelIndex] = Image.createImage(data, 0, data.length);
        }

        // The activeImage fields only point at the cached images, so switching levels just changes
        // the references.
        activeImageA = flagImages[levelIndex];

        if (gemImages[levelIndex] == null) {
          byte[] data = new Resource(gemResourceId).data;
          gemImages[levelIndex] = Image.createImage(data, 0, data.length);
        }

        activeImageB = gemImages[levelIndex];

        if (coinImages[levelIndex] == null) {
          byte[] data = new Resource(coinResourceId).data;
          coinImages[levelIndex] = Image.createImage(data, 0, data.length);
        }

        activeImageC = coinImages[levelIndex];

        if (bombImages[levelIndex] == null) {
          byte[] data = new Resource(bombResourceId).data;
          bombImages[levelIndex] = Image.createImage(data, 0, data.length);
        }

        activeImageD = bombImages[levelIndex];

        if (keyImages[levelIndex] == null) {
          byte[] data = new Resource(keyResourceId).data;
          keyImages[levelIndex] = Image.createImage(data, 0, data.length);
        }

        activeImageE = keyImages[levelIndex];
      } catch (IOException e) {
        // A failure here leaves this level's missing images null, while the slot layout and enemy
        // reset done above stay applied.
        e.printStackTrace();
      }
    }
  }

}
