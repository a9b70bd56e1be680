/*
 * Runs the game's key-driven logic on a canvas: the menus, the level select, board input, the
 * end-of-level steps and high-score name entry. A key code is placed in modeKind, and whichever
 * handler runs reads it, acts, then resets it to NO_TILE, so each press is handled once.
 * screenState picks the game screen and subState2 the menu screen. updateScreen drives the menu
 * screens. processCellAction handles the board and, when an outcome is pending in subState, starts
 * a transition and enters screenState 15, where processMoveKey advances, replays or returns.
 * Progress and high scores are strings in an AppCore store under short keys, saved with saveStore
 * after every change.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends BaseCanvas implements CommandListener
{
	private String version = "R_1_0_2";
    private String gameId = "MOLLYWNDRLND";
    /**
     * Store key of the high-score string: a leading flag field, then five ';'-separated entries of
     * three name characters, a colon and a score.
     */
    private String configKey = "1";
    /**
     * Store key under which bestRow is saved as a decimal string.
     */
    private String bestKey = "2";
    private String flagThree = "3";
    /**
     * Store key of the value that prefills the phone-number code field on both forms.
     */
    private String keyOptions = "4";
    private MIDlet midlet;
    private AppCore store;
    private AppCore bottomPanel;
    /**
     * Highest stage index reached so far; updateBestRow only raises it, and stops once it reaches
     * bonusThreshold.
     */
    private int bestRow;
    /**
     * Stages per group: colIndex runs 0..7 inside a group, and bestScore / columns gives the group
     * index.
     */
    private int columns = 8;
    /**
     * Total stage count: 40 stages in groups of 8 give group indexes 0..4, which is why several
     * checks compare levelIndex with bonusThreshold / columns - 1 = 4.
     */
    private int bonusThreshold = 40;
    /**
     * Board width in cells, and the row count that subState2 2 gives to boardRows.
     */
    private int columns2 = 8;
    /**
     * Board row count given to boardRows when a level is started from the level select.
     */
    private int cellPadding = 6;
    private int cursorX2 = 60;
    private int cursorY2 = 100;
    private int barWidth2 = 40;
    private int barHeight = 45;
    private int labelGap = 14;
    private int innerPad = 4;
    private int outerPad = 8;
    public byte screenState;
    public byte subState;
    public byte subState2;
    public static byte MODE_OVER = 2;
    public byte direction;
    public static byte ACTION_THREE = 3;
    public byte action;
    private static int modeNone = -1;
    private static int MODE_ZERO = 0;
    private static int MODE_TWO = 2;
    private static int MODE_THREE = 3;
    private int mode;
    private int dirNone = -1;
    private int FIRST_INDEX = 0;
    private int FLAG_FILLED = 1;
    private int FLAG_BLOCKED = 2;
    private int FLAG_GOAL = 3;
    /**
     * Written to modeKind after each handler so a held or repeated frame does not act on the same
     * key twice.
     */
    private int NO_TILE = -1;
    /**
     * Key codes compared with modeKind; they also serve as small index constants elsewhere.
     */
    private int keyLeft = 0;
    private int keyRight = 1;
    private int keyUp = 2;
    private int keyDown = 3;
    private int keyFire = 4;
    private int keyBack = 5;
    /**
     * Amount passed to scrollBy after a successful clear in modes modeNone and MODE_ZERO.
     */
    private int countdown = 75;
    private static int EMPTY = -1;
    /**
     * Direction code of a pending neighbour swap, or -1 (dirNone) when none is pending: 0 up, 1
     * down, 2 left, 3 right.
     */
    private int hoverIndex = -1;
    private int colorLight = 16757986;
    public Cell[][] cells;
    public Tile[] sprites;
    private int modeKind;
    /**
     * False while the cursor moves freely; true once a tile has been picked with fire, so
     * direction keys then choose a neighbour to swap with.
     */
    private boolean cursorVisible = false;
    private boolean flipped = false;
    /**
     * Set when an end-of-level transition starts; blocks board input and cleared again by
     * processMoveKey.
     */
    private boolean busy;
    private int boardY;
    private int labelWidth;
    private int bestScore;
    private int colIndex;
    private int boardRows;
	private int screenWidth;
    private int cursorX;
    private int cursorY;
    private int targetX;
    private int targetY;
    private int altX;
    private int altY;
    private DataStream textStream;
    private String labelA;
    private String helpText;
    private String creditsText;
    private Image backgroundImage;
    private Image iconImage;
    private Image coinImage;
    private Gauge leftPanel;
    private Gauge ball;
    private Gauge bonusA;
    private Gauge bonusB;
    private Gauge difficultySelector;
    private MusicPlayer activeEffect;
    private boolean canContinue;
    private boolean isNew;
    private long frameStart;
    private long now;
    private long elapsed;
    private long pauseStart;
    private int bonusTotal;
    private int bonusMultiplier;
    private int bonusCap;
    public int dotIndex;
    private int bonusCount;
    private int animCounter;
    private int cursorPixelY;
    private boolean cascading;
    private int[] backgroundColors;
    private byte[] keyOrder;
    private byte[] altScreenSequence;
    private int pageIndex;
    private Gauge[] bigButtons;
    private Font font;
	private int lineHeight;
    private String backLabel;
    private String okLabel;
    private String labelQuit;
    private int labelIndex;
    /**
     * Cached high-score string for the view screen; an empty string makes subState2 4 reload it
     * from the store.
     */
    private String highScoreData;
    private String layoutData;
    /**
     * Set elsewhere to make the next processKeyInput call only decide whether name editing
     * applies.
     */
    private boolean justLoaded;
    private boolean editing;
    private boolean fullscreen;
    private boolean cursorBlink;
    /**
     * True when the menus were entered from the pause menu (13), so sub-screens return there
     * instead of to the main menu.
     */
    private boolean delayed;
    private boolean allowPenalty;
    private boolean changeSlot;
    /**
     * Three editable characters of the high-score name, each ' ' or 'A'..'Z'; labelIndex selects
     * one of them (0..2).
     */
    private char[] nameChars;
    private TextField nameField;
    private TextField emailField;
    private TextField codeField;
    private TextField nameField2;
    private TextField commentField;
    private StringBuffer buffer;
    private long frameDelay;
    private boolean dragging;
    private int idleTicks;
    private int cursorFrame;
    private int bgColor;
    private int bgColor2;
    private int levelIndex;
    private int currentLevel;

/**
 * Drives high-score name entry. The first call after loading decides whether the score qualifies.
 * Up and down cycle the selected character, left and right move between the three characters, and
 * fire inserts the entry into the five-entry list, saves it and leaves for screen 19 or 22.
 */
private void processKeyInput()
{
	if (justLoaded)
	{
	   justLoaded = false;

       final String topScore = this.store.get(configKey);

       // The last ':' belongs to the fifth, lowest entry: with "...;EEE:10" a bonusCount of 12
       // qualifies, and 0 never does.
       if (this.bonusCount > 0 && this.bonusCount >= Integer.parseInt(topScore.substring(topScore.lastIndexOf(':') + 1)))
       {
           editing = true;
       }
       else
       {
           editing = false;
       }
	}
	else if (this.modeKind == keyUp)
    {
    	  if (editing)
          {
              // Up cycles ' ' -> 'A' -> ... -> 'Z' -> ' '; down runs the same ring backwards.
              if (this.nameChars[this.labelIndex] == ' ')
              {
                 this.nameChars[this.labelIndex] = 'A';
              }
              else if (this.nameChars[this.labelIndex] < 'Z')
              {
                 this.nameChars[this.labelIndex]++;
              }
              else
              {
                 this.nameChars[this.labelIndex] = ' ';
              }
          }
          else if (fullscreen)
          {
             // With no name to edit, and when a new top score is flagged, up and down only toggle
             // cursorBlink, which fire later reads to choose screen 22.
             cursorBlink = !cursorBlink;
          }
    }
    else if (this.modeKind == keyDown)
    {
        if (editing)
    	{
           if (this.nameChars[this.labelIndex] == ' ')
           {
              this.nameChars[this.labelIndex] = 'Z';
           }
           else if (this.nameChars[this.labelIndex] > 'A')
           {
              this.nameChars[this.labelIndex]--;
           }
           else
           {
              this.nameChars[this.labelIndex] = ' ';
           }
    	}
    	else if (fullscreen)
        {
           cursorBlink = !cursorBlink;
        }
    }
    else if (this.modeKind == keyLeft)
    {
        if (editing)
        {
           // The selection wraps over the three name positions: left from 0 goes to 2, and right
           // from 2 goes to 0.
           if (this.labelIndex == 0)
           {
              this.labelIndex = 2;
           }
           else
           {
              this.labelIndex--;
           }
        }
    }
    else if (this.modeKind == keyRight)
    {
        if (editing)
        {
           if (this.labelIndex == 2)
           {
              this.labelIndex = 0;
           }
           else
           {
              this.labelIndex++;
           }
        }
    }
    else if (this.modeKind == keyFire)
    {
       if (editing)
       {
           editing = false;

           String stats = this.store.get(configKey);
           String[] parts = new String[5];

           //split off the last five score entries
           for (int i = 5; --i >= 0;)
           {
               // Peels entries off the end, so parts[0] is the top entry and stats keeps only the
               // leading flag field.
               final int separator = stats.lastIndexOf(';');
               parts[i] = stats.substring(separator + 1);
               stats = stats.substring(0, separator);
           }

           this.buffer.setLength(0);

           // substring(4) skips the three name characters and the colon, leaving the score digits.
           if (this.bonusCount >= Integer.parseInt(parts[0].substring(4)))
           {
              fullscreen = true;
              cursorBlink = true;

              // A new top score rewrites the flag as "1" and pushes every entry down one place,
              // dropping parts[4]. screenState is left unchanged here, so the next fire press goes
              // on to screen 22.
              buffer.append(1)
                    .append(";")
                    .append(this.nameChars[0])
                    .append(this.nameChars[1])
                    .append(this.nameChars[2])
                    .append(":")
                    .append(this.bonusCount)
                    .append(";")
                    .append(parts[0])
                    .append(";")
                    .append(parts[1])
                    .append(";")
                    .append(parts[2])
                    .append(";")
                    .append(parts[3]);
           }
           else
           {
              // Keeps the flag and the top entry, then fills places 1..4. j only advances when an
              // old entry is copied, so after the new name is inserted the later entries shift
              // down. Example: scores 50,40,30,20,10 and bonusCount 35 give 50,40,NEW:35,30,20.
              this.buffer.append(stats)
                      .append(";")
                      .append(parts[0]);
              boolean pending = true;
              for (int i = 1, j = 1; i < 5; i++)
              {
                  this.buffer.append(";");

                  // pending makes the new entry go in only once, above the first lower-or-equal
                  // score; if none qualifies, the list is copied unchanged.
                  if (pending && this.bonusCount >= Integer.parseInt(parts[j].substring(4)))
                  {
                      this.buffer.append(this.nameChars[0])
                              .append(this.nameChars[1])
                              .append(this.nameChars[2])
                              .append(":")
                              .append(this.bonusCount);

                      pending = false;
                  }
                  else
                  {
                      this.buffer.append(parts[j++]);
                  }
              }

              screenState = 19;
              subState2 = 4;
           }

           // Caching the result lets the high-score view (subState2 4) show it without reloading
           // from the store.
           this.highScoreData = buffer.toString();

           this.store.set(configKey, this.buffer.toString());
           saveStore(gameId, store);
       }
       else
       {
           // cursorBlink is set by a new top score and toggled with up and down, so it selects
           // between screen 22 and the high-score list.
           if (fullscreen && cursorBlink)
           {
              screenState = 22;
           }
           else
           {
              screenState = 19;
              subState2 = 4;
           }
       }
    }

    modeKind = NO_TILE;
}

/**
 * Shows a form with the stored top name and score and an editable code field, with OK and back
 * commands handled by this object's commandAction.
 */
private void showScoreForm()
{
	try
	{
		final DataStream ds = new DataStream();

		// The base must be set before getString so the form labels are read from the right place
		// in the stream.
		ds.setBase(16777226);

		final Form form = new Form(ds.getString(0));
		final String topScore = this.store.get(configKey);
		final String passwd = this.store.get(keyOptions);

		codeField = new TextField(ds.getString(2), passwd, 15, TextField.PHONENUMBER);

		// Cuts at the first ';' from index 2 on, giving flag plus top entry: "1;ABC:50" yields
		// name "ABC" (chars 2..4) and score "50" (from char 6).
		final String stats = topScore.substring(0, topScore.indexOf(";", 2));

		form.append(new StringItem(ds.getString(6), stats.substring(2, 5)));
		form.append(new StringItem(this.labelQuit, stats.substring(6)));
		form.append(codeField);
		// Both labels drop their first two characters. Both commands use type OK with priority 1,
		// which differs from the details form's priority 2.
		form.addCommand(new Command(okLabel.substring(2), Command.OK, 1));
		form.addCommand(new Command(backLabel.substring(2), Command.OK, 1));
		form.setCommandListener(this);
		this.show(form);
		dotIndex = 0;
	}
	catch (IOException e)
	{
		e.printStackTrace();
	}
}

/**
 * Handles fire or back after a stage ends. On screen 15 it acts on the outcome in subState: 1
 * replays the stage, and 2 advances colIndex or, at the last column, goes to screen 16. On other
 * screens it moves to the next group, or to screen 19 once the final stage is reached. Back always
 * ends on the board screen (5) for the current group.
 */
private void processMoveKey()
{
    if (this.modeKind == keyFire)
    {
        if (this.screenState == 15)
        {
           // Clears the lock that processCellAction set when the transition began, so board input
           // works again.
           busy = false;

           if (this.subState == 1)
           {
              // Restarting the timer base at now gives the replayed stage a fresh elapsed time;
              // isNew false makes updateScreen reload the images.
              this.elapsed = now;
              this.isNew = false;
              this.mode = MODE_ZERO;
              this.screenState = 6;

              if (flipped)
              {
                 canContinue = false;
              }
           }
           else if (this.subState == 2)
           {
              // colIndex 7 is the last stage of a group (columns - 1), so no further stage follows
              // inside it.
              if (this.colIndex == this.columns - 1)
              {
                 this.screenState = 16;

                 if (flipped)
                 {
                   this.activeEffect.stop();
                   canContinue = false;
                 }

                 this.subState = 0;
              }
              else
              {
                 this.colIndex++;
                 this.bestScore++;

                 updateBestRow();

                 this.startTransition(0, this.boardY, screenWidth, this.lineHeight * 6, 0x463C79);

                 if (flipped)
                 {
                     canContinue = false;
                 }

                 screenState = 6;
              }
           }
        }
        else if (this.bestScore >= this.bonusThreshold - 1)
        {
           // bestScore 39 is the final stage index (bonusThreshold - 1), so the game moves on to
           // screen 19.
           this.pageIndex = 0;
           this.screenState = 19;
        }
        else if (this.levelIndex < this.bonusThreshold / this.columns - 1)
        {
           // Moves to the next group; this only happens while levelIndex is below 4, the last
           // group index.
           this.levelIndex++;

           if (flipped)
           {
              canContinue = false;
              dragging = true;
              this.updateSound();
           }

           this.bestScore++;
           this.colIndex++;

           updateBestRow();
           layoutBoard();

           screenState = 6;
        }
    }
    else if (this.modeKind == keyBack)
    {
        busy = false;

        if (this.screenState == 15)
        {
           if (this.subState == 2)
           {
              // At the last column, back rolls over into the next group at column 0; otherwise it
              // steps one column.
              if (this.colIndex == this.columns - 1)
              {
                 this.levelIndex++;
                 this.colIndex = 0;
              }
              else
              {
                 this.colIndex = this.colIndex + 1;
              }

              this.bestScore++;

              updateBestRow();
           }
        }
        else if (this.bestScore < this.bonusThreshold - 1 && this.levelIndex < this.bonusThreshold / this.columns - 1)
        {
           // Outside screen 15, back skips to the start of the next group, unless the final stage
           // or the last group has been reached.
           this.levelIndex++;
           this.colIndex = 0;
           this.bestScore++;

           updateBestRow();
        }

        // pageIndex follows levelIndex so the board screen shows the current group.
        this.screenState = 5;
        this.pageIndex = this.levelIndex;

        layoutBoard();
    }

    modeKind = NO_TILE;
}

/**
 * Persists progress: for example, bestRow 12 and bestScore 13 store "13" under bestKey. Nothing is
 * written once bestRow has reached bonusThreshold.
 */
private void updateBestRow()
{
    if (bestRow < bonusThreshold && this.bestScore > bestRow)
    {
       bestRow = this.bestScore;
       this.buffer.setLength(0);
       this.store.set(bestKey, this.buffer.append(bestRow).toString());
       saveStore(gameId, store);
    }
}

/**
 * Runs one frame of the menu screens, switching on subState2: 0 main menu, 13 pause menu, 1/11
 * level select, 2 start another mode, 3 selection grid, 4 high scores, 5 sound options, 12 details
 * form, 6 and 7 paged text, 8 exit. It finishes by easing the menu highlight animation.
 */
private void updateScreen()
{
	this.updateSound();

    if (this.dotIndex > 0)
    {
        this.dotIndex = 0;
    }

    //re-create constant images if returning
    if (!isNew)
    {
        // isNew false marks the shared images as stale. They are rebuilt from resources, and isNew
        // is set true even if loading fails, so the load is not retried every frame.
        try
        {
            Resource res1 = new Resource(22);
            backgroundImage = Image.createImage(res1.data, 0, res1.data.length);

            Resource res2 = new Resource(14);
            coinImage = Image.createImage(res2.data, 0, res2.data.length);

            Resource res3 = new Resource(18);
            iconImage = Image.createImage(res3.data, 0, res3.data.length);

        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }

        isNew = true;
    }

    //main menu
    if (this.subState2 == 0 || this.subState2 == 13)
    {	//execute key operations for menu screen
    	if (this.modeKind == keyUp)
    	{
        	if (this.pageIndex == 0)
      		{
              // Up from the first item wraps to the last item of whichever list is showing:
              // keyOrder for the main menu, altScreenSequence for the pause menu.
              this.pageIndex = (this.subState2 == 0 ? keyOrder.length : altScreenSequence.length) - 1;
            }
            else
            {
               this.pageIndex--;
            }

    		// Restarting animCounter at labelGap (14) replays the highlight easing, which counts
    		// down by 2 per throttled frame.
    		this.animCounter = this.labelGap;
    	}
    	else if (this.modeKind == keyDown)
    	{
    		if ((this.subState2 == 0 && this.pageIndex == keyOrder.length - 1) || (this.subState2 == 13 && this.pageIndex == altScreenSequence.length - 1))
      		{
              this.pageIndex = 0;
            }
            else
            {
               this.pageIndex++;
            }

            this.animCounter = this.labelGap;
    	}
    	else if (this.modeKind == keyFire)
    	{	//load selected menu
    		if (this.subState2 == 0)
            {
               delayed = false;
               // Main-menu items map to sub-screen codes through keyOrder; choosing one clears
               // delayed, so sub-screens return to the main menu.
               this.subState2 = keyOrder[this.pageIndex];

               // Screen 3 starts with levelIndex 5, which is outside the 0..4 group range.
               if (this.subState2 == 3)
               {
                  this.levelIndex = 5;
               }

               this.pageIndex = 0;
            }
            else
            {
               this.subState2 = altScreenSequence[this.pageIndex];

               if (this.subState2 == 9)
               {
                  this.restorePreviousState();
                  // Adding the time spent paused to elapsed keeps the running timer from counting
                  // the pause.
                  this.elapsed += this.now - this.pauseStart;

                  // Each group uses its own pair of background colours; a levelIndex outside 0..4
                  // leaves the colours unchanged.
                  switch (levelIndex)
                  {
                     case 0 :
                        bgColor2 = backgroundColors[2];
                        bgColor = backgroundColors[3];
                        break;

                     case 1 :
                        bgColor2 = backgroundColors[4];
                        bgColor = backgroundColors[5];
                        break;

                     case 2 :
                        bgColor2 = backgroundColors[6];
                        bgColor = backgroundColors[7];
                        break;

                     case 3 :
                        bgColor2 = backgroundColors[8];
                        bgColor = backgroundColors[9];
                        break;

                     case 4 :
                        this.bgColor2 = backgroundColors[10];
                        this.bgColor = backgroundColors[11];
                        break;
                  }
               }
               else if (this.subState2 == 0)
               {
                  this.pageIndex = 0;
               }
            }
    	}

    	this.modeKind = NO_TILE;

    	if (this.subState2 == 13)
        {
           // Marks the pause menu as the return point for sub-screens; the early return skips
           // further animation until frameDelay has passed.
           delayed = true;

           if (this.now - this.frameStart < frameDelay)
           {
              return;
           }

           this.frameStart = this.now;

           //animate menu highlight
           if (this.animCounter > 1)
           {
              this.animCounter -= 2;
           }
        }
    }
    else if (this.subState2 == 1)
    {	//initialize level select
	   // The level select opens on the group of the furthest stage: bestRow 19 gives page 2. A
	   // completed game (bestRow 40 or more) opens on page 0.
	   this.pageIndex = bestRow >= bonusThreshold ? 0 : bestRow / columns;
	   this.subState2 = 11;
    }
    else if (this.subState2 == 11)
    {	//execute key operations for level select screen
    	if (modeKind == keyUp)
        {
            if (pageIndex == 0)
            {
                // Up from page 0 wraps to the furthest unlocked group. bestRow 40 would give 5,
                // beyond the last group, hence the decrement to 4.
                pageIndex = bestRow / columns;

                if (bestRow == bonusThreshold)
                {
                    pageIndex--;
                }
            }
            else
            {
                pageIndex--;
            }

            this.animCounter = labelGap;
        }
        else if (modeKind == keyDown)
        {
            // Down uses the same upper limit and wraps back to page 0 after it.
            int max = bestRow / columns;

            if (bestRow == bonusThreshold)
            {
                max--;
            }

            pageIndex = pageIndex == max ? 0 : pageIndex + 1;
            this.animCounter = this.labelGap;
        }
        else if (modeKind == keyFire)
        {
           // Starting a level: isNew false reloads the images, the board gets 6 rows, and the game
           // goes to the board screen (5) with the menu state reset.
           this.isNew = false;  //reload graphics on resume

           this.levelIndex = pageIndex;
           this.boardRows = cellPadding;

           layoutBoard();

           //go to game screen
           this.subState2 = 0;
           this.screenState = 5;

           if (flipped)
           {
        	   canContinue = false;
        	   this.dragging = true;
        	   this.updateSound();
           }
        }
        else if (modeKind == keyBack)
        {
            this.pageIndex = 0;
            this.subState2 = 0;
        }

        this.modeKind = NO_TILE;
    }
    else if (this.subState2 == 2)
    {
       // Sets up a board that is 8 rows high and uses mode modeNone. Only that mode adds to
       // bonusTotal when tiles are cleared.
       this.bgColor = colorLight;
       this.screenState = 6;

       if (flipped)
       {
          canContinue = false;
       }

       this.mode = modeNone;
       this.boardRows = columns2;
       this.isNew = false;
       this.subState2 = 0;
       this.pageIndex = 0;
    }
    else if (this.subState2 == 3)
    {
    	// Left and right cycle pageIndex over 0..4 with wraparound.
    	if (this.modeKind == keyLeft)
    	{
    		if (pageIndex == 0)
            {
               pageIndex = 4;
            }
            else
            {
               pageIndex--;
            }
    	}
    	else if (modeKind == keyRight)
        {
            if (pageIndex == 4)
            {
               pageIndex = 0;
            }
            else
            {
               pageIndex++;
            }
        }
        else if (modeKind == keyFire)
        {
            this.subState2 = 0;
            this.pageIndex = 0;
            this.levelIndex = 0;
        }

    	//update state variables
        final int offset = pageIndex * 6;
        // Each page owns a six-character slice of layoutData (page 2 reads chars 12..17). Only a
        // slice equal to ";0;0;0" makes levelIndex equal the page; any other slice sets 5.
        final String section = layoutData.substring(offset, offset + 6);
    	levelIndex = section.equals(";0;0;0") ? pageIndex : 5;

        this.modeKind = NO_TILE;
    }
    else if (this.subState2 == 4)
    {
        // The high-score string is loaded once per visit. A leading flag other than '0' sets
        // fullscreen, and the label width is measured with the font and kept at 50 or more.
        if (highScoreData.length() == 0)
        {
           highScoreData = this.store.get(configKey);
           fullscreen = highScoreData.charAt(0) != '0';

           labelWidth = font.substringWidth(highScoreData, 5, highScoreData.indexOf(";"));

           if (labelWidth < 50)
           {
              labelWidth = 50;
           }
        }

        if (this.modeKind == keyFire)
        {
           this.subState2 = 0;
           // Clearing the cache makes the next visit read the store again.
           highScoreData = "";
        }

        this.modeKind = NO_TILE;
    }
    else if (this.subState2 == 5)
    {	//perform checks for sound options
    	if (this.modeKind == keyLeft || this.modeKind == keyRight)
    	{
    		// Left and right both toggle the sound flag; updateSound below applies the change on
    		// the same frame.
    		flipped = !flipped;
    	}
    	else if (this.modeKind == keyFire)
    	{
    		// changeSlot marks options opened from another screen. Fire then leaves for screen 4
    		// or 23, depending on whether bottomPanel exists, instead of returning to a menu.
    		if (!changeSlot)
    		{
    			if (delayed)
    			{
    				this.subState2 = 13;
    				canContinue = false;
    			}
    			else
    			{
    				this.subState2 = 0;
    			}
    		}
    		else
    		{
    			screenState = (bottomPanel == null ? (byte)4 : (byte)23);
    			changeSlot = false;
    			this.subState2 = 0;
    		}
    	}
    	else if (this.modeKind == keyBack)
        {
            this.pageIndex = 0;

            // Back returns to the pause menu when that is where the options were opened from,
            // setting dragging before updateSound runs.
            if (delayed)
            {
            	this.subState2 = 13;
            	canContinue = false;
            	dragging = true;
            }
            else
            {
            	this.subState2 = 0;
            }
        }

    	this.updateSound();
    	this.modeKind = NO_TILE;
    }
    else if (this.subState2 == 12)
    {	//show the details form
    	// Any playing effect is stopped before the details form replaces the canvas.
    	if (canContinue)
    	{
    		this.activeEffect.stop();
    		canContinue = false;
    	}

    	try
        {
           final DataStream ds = new DataStream();

           ds.setBase(16777226);

           final Form form = new Form(ds.getString(1));
           // Five entry fields; the code field is prefilled from the store. The commands use
           // priority 2, unlike the score form's priority 1.
           nameField2 = new TextField(ds.getString(3), "", 20, 0);
           form.append(nameField2);
           codeField = new TextField(ds.getString(2), store.get(keyOptions), 15, TextField.PHONENUMBER);
           form.append(codeField);
           emailField = new TextField(ds.getString(7), "", 20, 0);
           form.append(emailField);
           nameField = new TextField(ds.getString(4), "", 15, TextField.PHONENUMBER);
           form.append(nameField);
           commentField = new TextField(ds.getString(5), "", 100, 0);
           form.append(commentField);
           form.addCommand(new Command(okLabel.substring(2), Command.OK, 2));
           form.addCommand(new Command(backLabel.substring(2), Command.OK, 2));
           form.setCommandListener(this);
           this.show(form);
           dotIndex = 0;
        }
        catch (final IOException e)
        {
           e.printStackTrace();
        }
    }
    else if (this.subState2 == 6)
    {
	   if (this.modeKind == keyLeft)
       {
           // currentLevel cycles over 1..10 with wraparound, and the page data is reloaded after
           // each change.
           if (--this.currentLevel < 1)
           {
               this.currentLevel = 10;
           }

           this.loadPageData();
       }
       else if (this.modeKind == keyRight)
       {
           if (++this.currentLevel > 10)
           {
               this.currentLevel = 1;
           }

           this.loadPageData();
       }
       else if (this.modeKind == keyFire)
       {
           // Fire returns to the pause menu when entered from it, otherwise to the main menu with
           // paging reset.
           if (delayed)
           {
        	   this.subState2 = 13;
           }
           else
           {
        	   this.subState2 = 0;
               this.pageIndex = 0;
               this.levelIndex = 0;
           }
       }

       this.modeKind = NO_TILE;
    }
    else if (this.subState2 == 7)
    {
    	if (this.modeKind == keyLeft)
    	{
    		this.pageLeft();
    	}
    	else if (this.modeKind == keyRight)
    	{
    		this.pageRight();
    	}
    	else if (this.modeKind == keyUp)
    	{
    		this.pageUp();
    	}
    	else if (this.modeKind == keyDown)
    	{
    		this.pageDown();
    	}
    	else if (this.modeKind == keyFire)
    	{
    		if (delayed)
    		{
    			this.subState2 = 13;
    		}
    		else
    		{
    			this.subState2 = 0;
    			this.pageIndex = 0;
    			this.levelIndex = 0;
    		}
    	}

        this.modeKind = NO_TILE;
    }
    else if (this.subState2 == 8)
    {
       if (flipped && canContinue && this.activeEffect != null)
       {
    	   this.activeEffect.stop();
    	   this.activeEffect = null;
       }

       // Stops a playing effect before asking the MIDlet to end.
       midlet.notifyDestroyed();
    }

    // Throttle: the highlight animation moves on only once frameDelay has passed since frameStart.
    if (this.now - this.frameStart < frameDelay)
    {
       return;
    }

    this.frameStart = this.now;

    //animate menu highlight
    if (this.animCounter > 0)
    {
       this.animCounter -= 2;
    }
}

/**
 * Handles board input while no transition is running. Direction keys move the cursor, or, with a
 * tile picked, queue a swap with a neighbour. Fire picks a tile or triggers a clear from a root
 * tile, and back calls checkState. A queued swap then sends the game to screen 8. Finally, a
 * pending outcome in subState starts the end-of-stage transition and moves to screen 15.
 */
private void processCellAction()
{
    if (!busy)
    {
       if (modeKind == keyLeft)
       {
           if (cursorX > 0)
           {
               // Free cursor movement stays within column 0..columns2-1 and row 0..boardRows-1.
               if (!cursorVisible)
               {
                   cursorX--;
               }
               else if (cells[cursorY][cursorX - 1].state != Cell.BLOCKED && cells[cursorY][cursorX - 1].state != Cell.LOCKED)
               {
                   // Only neighbours that are neither BLOCKED nor LOCKED can be chosen; hoverIndex
                   // records the direction (2 for left).
                   targetX = cursorX - 1;
                   targetY = cursorY;
                   hoverIndex = FLAG_BLOCKED;
               }
           }
       }
       else if (modeKind == keyRight)
       {
           if (cursorX < columns2 - 1)
           {
               if (!cursorVisible)
               {
                   cursorX++;
               }
               else if (cells[cursorY][cursorX + 1].state != Cell.BLOCKED && cells[cursorY][cursorX + 1].state != Cell.LOCKED)
               {
                   targetX = cursorX + 1;
                   targetY = cursorY;
                   hoverIndex = FLAG_GOAL;
               }
           }
       }
       else if (modeKind == keyUp)
       {
           if (cursorY > 0)
           {
               if (!cursorVisible)
               {
                   cursorY--;
               }
               else if (cells[cursorY - 1][cursorX].state != Cell.BLOCKED && cells[cursorY - 1][cursorX].state != Cell.LOCKED)
               {
                   targetX = cursorX;
                   targetY = cursorY - 1;
                   hoverIndex = FIRST_INDEX;
               }
           }
       }
       else if (modeKind == keyDown)
       {
    	   if (cursorY < boardRows - 1)
           {
               if (!cursorVisible)
               {
                   cursorY++;
               }
               else if (cells[cursorY + 1][cursorX].state != Cell.BLOCKED && cells[cursorY + 1][cursorX].state != Cell.LOCKED)
               {
                   targetX = cursorX;
                   targetY = cursorY + 1;
                   hoverIndex = FLAG_FILLED;
               }
           }
    	}
    	else if (modeKind == keyFire)
		{	//find matching tiles
    		// Fire has no effect on a BLOCKED or LOCKED cell.
    		if (cells[cursorY][cursorX].state != Cell.BLOCKED && cells[cursorY][cursorX].state != Cell.LOCKED)
    		{
    			// Firing on a root tile clears it, then scans the whole board for tiles whose
    			// frame equals cursorFrame. A tile that is not a root toggles the picked state
    			// instead.
    			if (sprites[cells[cursorY][cursorX].spriteIndex].kind == Tile.KIND_ROOT)
                {
                  cells[cursorY][cursorX].state = Cell.NORMAL;
                  sprites[(cells[cursorY][cursorX]).spriteIndex].flag = Tile.STATE_CLEAR;
                  sprites[(cells[cursorY][cursorX]).spriteIndex].frame = 0;

                  for (int y = boardRows; --y >= 0;)
                  {
                     for (int x = columns2; --x >= 0;)
                     {
                        if (cells[y][x].state != Cell.BLOCKED && sprites[(cells[y][x]).spriteIndex].frame == cursorFrame)
                        {
                        	// In MODE_THREE, a matching locked cell is not cleared: it costs
                        	// scrollBy(1), and it becomes MARKED only when allowPenalty is set.
                        	if (mode == MODE_THREE && cells[y][x].state == Cell.LOCKED)
                        	{
                        		if (allowPenalty)
                        		{
                        			cells[y][x].state = Cell.MARKED;
                        		}

                        		scrollBy(1);
                        	}
                        	else
                        	{
                        		cells[y][x].state = Cell.NORMAL;
                        		sprites[(cells[y][x]).spriteIndex].flag = Tile.STATE_CLEAR;
                        	}
                        }
                     }
                  }

                  // In modes modeNone and MODE_ZERO a clear adds countdown (75) through scrollBy
                  // and sets direction and action.
                  if (mode == modeNone || mode == MODE_ZERO)
                  {
                	scrollBy(countdown);
                	direction = MODE_OVER;
                	action = ACTION_THREE;

                	if (mode == modeNone && bonusTotal < bonusCap)
                	{
                	   // Adds eight times the multiplier, capped at bonusCap: bonusTotal 90,
                	   // multiplier 3 and cap 100 give 90 + 24 = 114, which becomes 100.
                	   bonusTotal = bonusTotal + (bonusMultiplier << 3) > bonusCap ? bonusCap : bonusTotal + (bonusMultiplier << 3);
                    }
                  }

                  // Screen 10 follows a clear, and the idle count restarts from zero.
                  screenState = 10;
                  idleTicks = 0;
                }
                else
                {
                    cursorVisible = !cursorVisible;
                }
    		}
    	}
    	else if (modeKind == keyBack)
    	{
    		checkState();
    	}
    }

    this.modeKind = NO_TILE;

    // A queued swap stores the sprite indexes of the cursor cell and its target in altX and altY,
    // and then goes to screen 8.
    if (hoverIndex != dirNone)
    {
        altX = cells[cursorY][cursorX].spriteIndex;
        altY = cells[targetY][targetX].spriteIndex;
        screenState = 8;
    }

    //apply pending state transition
    if (!busy && subState != 0)
    {
        // Setting busy first makes this block run once per outcome and locks board input until
        // processMoveKey clears it.
        busy = true;

        if (subState == 2)
        {
            ball.offset = 0;
            leftPanel.offset = 0;
            this.bonusB.offset = 0;
            difficultySelector.offset = 0;
            bonusA.offset = 0;
            labelA = "";
            helpText = textStream.getString(2);
            creditsText = "";
            // For outcome 2, isNew becomes true only when bestScore has reached bonusThreshold;
            // otherwise the images are reloaded later.
            isNew = (bestScore >= bonusThreshold);
        }
        else if (subState == 1)
        {
           // Outcome 1 puts the ball gauge at four times its size (size 5 gives offset 20) and
           // zeroes the others.
           ball.offset = ball.size << 2;
           leftPanel.offset = 0;
           this.bonusB.offset = 0;
           difficultySelector.offset = 0;
           bonusA.offset = 0;
           labelA = "";
           helpText = textStream.getString(1);
           creditsText = "";
           isNew = true;
        }

        // The transition covers a band six text lines tall starting at boardY across the full
        // screen width.
        startTransition(0, this.boardY, screenWidth, this.lineHeight * 6, 0x463C79);

        if (cascading)
        {
           cursorPixelY = ball.pixelY;

           // When cascading, the big button at colIndex names which of three gauges to empty (0, 1
           // or 2), and then it is emptied itself so it cannot trigger again.
           switch (bigButtons[colIndex].content)
           {
              case 0 :
                 this.bonusB.content = EMPTY;
                 break;

              case 1 :
            	 bonusA.content = EMPTY;
                 break;

              case 2 :
            	  difficultySelector.content = EMPTY;
                  break;
           }

           bigButtons[colIndex].content = EMPTY;
           cascading = false;
        }

        // Screen 15 waits for fire or back, which processMoveKey handles.
        screenState = 15;

        if (flipped)
        {
        	canContinue = false;
        	activeEffect.stop();
        }
    }
}

}
