/*
 * Draws and drives two multi-page information screens on a MIDP canvas, a ten-page illustrated
 * walkthrough and a three-tab scrolling text screen, and handles OK and back commands from
 * text-entry forms whose fields are sent over the network. The walkthrough loads lazily on its
 * first paint: loadTitleData fills introFrame, loadPageData picks the page's heading and body from
 * it, and paintDedicatePage draws the sprites for currentLevel. The tab screen loads creditsFile
 * once and splits it into helpPages. paintCreditsPage draws from panelOffset and leaves the last
 * drawn line in lineIndex, which scrollDown reads, so a paint must come before any scroll.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends BaseCanvas implements CommandListener{
    private String version = "R_1_0_2";
    private String buildStamp = "b200705241800";
    private String gameId = "MOLLYWNDRLND"; // name of the saved record store

    private String configKey = "1";

    private String flagThree = "3";
    private String keyOptions = "4";

    private MIDlet midlet;
    private SettingsStore store;
    private String codeString;

    private int iconSize = 16;
    private int buttonSize = 38;
    private int arrowSize = 15;

    public byte screenState;
    public byte subState2;

    private static int modeNone = -1;
    private static int modeFirst = 0;
    private static int modeSecond = 1;
    private static int modeThird = 2;
    private static int modeFourth = 3;

    private int mode;

    private int phaseNone = -1;
    private int phaseFirst = 0;
    private int phaseSecond = 1;
    private int phaseThird = 2;

    /**
     * Holds the most recent request; each submit replaces it with a new started NetworkRequest.
     */
    private NetworkRequest overlay;

    /** The y-coord where the drawing area of the pages starts. */
    private int boardY;
    /** The y-coord where the drawing area of the pages ends. */
    private int bottomY;
    /** The width of the game canvas. */
    private int screenWidth;

    private Image coinImage;
    private Image arrowIcon;

    /**
     * Must hold at least five images, because page 4 indexes it from 0 to 4.
     */
    private Image faceImages[];

    private Image arrowImage;

    private Image characterSheet;

    private Image bonusImage;

    private int colCount;

    private int lineHeight;

    private String backLabel;
    private String okLabel;

    private boolean allowPenalty;

    private TextField nameField;
    private TextField emailField;
    private TextField codeField;
    private TextField nameField2;
    private TextField commentField;

    private StringBuffer buffer;

    private TextSource introFrame;

    private String[] lines;

    private String creditLine;

    private String creditFooter;

    // Current page, 1 to 10.
    private int currentLevel;

    // The X coordinate of the center of the screen.
    private int centerX;

    /**
     * Pixel offsets cycled one step per paint to animate the page 3 coins.
     */
    private int[] comboSteps;
    /**
     * Animation counter shared by pages 3 and 4; page 3 wraps it by comboSteps.length and page 4
     * wraps it by 20.
     */
    private int comboMultiplier;

    /**
     * Set by loadPageData; paintDedicatePage reloads the first page only while this is false.
     */
    private boolean comboActive;
    /**
     * Current tab number from 1 to 3, used minus one to index helpPages and creditNames.
     */
    private int comboTimer;

    private TextSource creditsFile;

    /**
     * Needs at least three slots before loadCreditsData runs: two wrapped paragraphs and the split
     * credit lines.
     */
    private String[][] helpPages;

    private boolean creditsLoaded;

    private static final String[] creditNames = {"Brightfield", "Molly", "Credits"};

    /**
     * panelOffset is the first line shown in the tab; lineIndex is the last line the previous
     * paint reached.
     */
    private int panelOffset;
    private int lineIndex;

    /**
     * Builds the request path from the five text fields in a fixed order and starts a
     * NetworkRequest that reports back to this canvas.
     */
    private void submitDedication() {
        // Reads the stored server entry; the result is not used
        String record = store.readValue(configKey);
        // Throws StringIndexOutOfBoundsException if the stored value has no ';' at or after index
        // 2, so the record must have that form.
        record.substring(2, record.indexOf(";", 2));

        // buffer is shared, so it is emptied before the path is built.
        buffer.setLength(0);
        buffer.append("/Mobile/dedicate/php/dedicate.php?");
        buffer.append("gameid=");
        buffer.append(codeString);
        buffer.append("&rnum=");
        buffer.append(nameField.getString());
        buffer.append("&rname=");
        buffer.append(emailField.getString());
        buffer.append("&snum=");
        buffer.append(codeField.getString());
        buffer.append("&sname=");
        buffer.append(nameField2.getString());
        buffer.append("&msg=");
        buffer.append(commentField.getString());
        overlay = new NetworkRequest(buffer.toString(), this);
        overlay.start();
    }

    /**
     * Acts only on OK-type commands, and always returns to display first. Labels are compared with
     * okLabel and backLabel minus their first two characters. A priority of 1 picks the score form
     * and any other priority picks the dedication form.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK) {
            switchDisplayable(display);

            if (c.getLabel().equals(okLabel.substring(2))) {
                if (c.getPriority() == 1) {
                    // With an empty code field, screenState stays as it was, so the sender number
                    // below is not saved either.
                    if (codeField.getString().length() != 0) {
                        screenState = 24;
                        uploadScore();
                    }
                }
                else {
                    screenState = 24;
                    submitDedication();
                }

                // Stores the sender number only the first time
                if (screenState == 24 && store.readValue(keyOptions).equals("")) {
                    store.writeValue(keyOptions, codeField.getString());
                    // Persists the whole store under gameId right after the write, so the stored
                    // value outlives the session.
                    BaseCanvas.saveRecord(gameId, store);
                }
            }
            else if (c.getLabel().equals(backLabel.substring(2))) {
                screenState = 19;
                // Back from the priority-1 form selects sub-state 4; back from any other form
                // selects 0.
                subState2 = (c.getPriority() == 1) ? (byte) 4 : 0;
            }
        }
    }

    private void loadTitleData() {
        // Halves the width, e.g. 176 gives 88. A load failure is only printed and leaves
        // introFrame as it was.
        centerX = (screenWidth >> 1);

        try {
            introFrame.load(16777219);
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    private void loadPageData() {
        // Footer such as "3/10".
        creditFooter = new StringBuffer().append(currentLevel).append("/10").toString();

        switch (currentLevel) {
            case 1: //First Page
                creditLine = null;
                // Page 1 has no heading; its single text line is wrapped to the screen width.
                lines = wrapText(introFrame.getLine(0), screenWidth);
                break;

            case 2: //Second Page
                creditLine = introFrame.getLine(1);

                // Page 2 shows three fixed lines that are not wrapped.
                lines = new String[3];
                lines[0] = introFrame.getLine(2);
                lines[1] = introFrame.getLine(3);
                lines[2] = introFrame.getLine(4);
                break;

            default:
                creditLine = introFrame.getLine(5 + ((currentLevel -3) * 2));
                lines = wrapText(introFrame.getLine(6 + ((currentLevel -3) * 2)), screenWidth);
        }

        comboActive = true;
    }

    private void paintDedicatePage(Graphics g) {
        // Load the first page's text on first paint
        if (!comboActive) {
            loadTitleData();
            currentLevel = 1;
            loadPageData();
        }

        // Left and right arrows, vertically centred in the band above boardY, taken from columns 3
        // and 2 of the arrowImage strip.
        drawRegionSprite(g, arrowImage, 15, (boardY - arrowSize) >> 1, arrowSize * 3, 0, arrowSize, arrowSize);
        drawRegionSprite(g, arrowImage, (screenWidth - arrowSize - 15), (boardY - arrowSize) >> 1,
            arrowSize * 2, 0, arrowSize, arrowSize);

        // Makes y=0 the top of the page area; the matching translate at the end must stay, or
        // later drawing would be shifted.
        g.translate(0, boardY);

        int fontColor = 0x4c8584;
        int bevelColor = 0xffffff;

        int y = 0;
        drawOutlinedText(g, creditFooter, centerX, y, fontColor, bevelColor, true);
        y += lineHeight + 4;

        switch(currentLevel) {
            case 1:
                // A 3x3 grid of 20-pixel faces on a 22-pixel pitch, with columns near centerX-32,
                // -10 and +12.
                drawRegionSprite(g, faceImages[3], centerX - 24 - 8, y, 0, 0, 20, 20);
                drawRegionSprite(g, faceImages[1], centerX - 10, y, 0, 0, 20, 20);
                drawRegionSprite(g, faceImages[4], centerX + 12, y, 0, 0, 20, 20);

                // y is advanced inside the call, moving the grid down one row.
                drawRegionSprite(g, faceImages[4], centerX - 32, y = y + 20 + 2, 0, 0, 20, 20);
                drawRegionSprite(g, faceImages[4], centerX - 10, y, 0, 0, 20, 20);
                drawRegionSprite(g, faceImages[3], centerX + 12, y, 0, 0, 20, 20);

                drawRegionSprite(g, faceImages[2], centerX - 32, y = y + 20 + 2, 0, 0, 20, 20);
                drawRegionSprite(g, faceImages[3], centerX - 10, y, 0, 0, 20, 20);
                drawRegionSprite(g, faceImages[4], centerX + 12, y, 0, 0, 20, 20);

                y += 22;
                paintLines(g, y, 1);
                break;

            case 2:
                drawOutlinedText(g, creditLine, centerX, y, fontColor, bevelColor, true);
                y += lineHeight + 4;
                paintLines(g, y, 4);
                break;

            case 3:
                drawRegionSprite(g, faceImages[3], centerX - 32 - 8, y, 0, 0, 20, 20);
                drawRegionSprite(g, faceImages[3], centerX + 20, y, 0, 0, 20, 20);

                // Pre-increment then modulo advances one step per paint; with four steps the index
                // runs 1, 2, 3, 0.
                comboMultiplier = (++comboMultiplier) % comboSteps.length;
                // Four coin frames, columns 0 to 3 of coinImage: two move sideways in opposite
                // directions and two move vertically in opposite directions.
                drawRegionSprite(g, coinImage, centerX - 50 + 7 - comboSteps[comboMultiplier],
                    y + 2, 0, 0, iconSize, iconSize);
                drawRegionSprite(g, coinImage, centerX - 17 - iconSize + comboSteps[comboMultiplier],
                    y + 2, iconSize, 0, iconSize, iconSize);

                drawRegionSprite(g, coinImage, centerX + 30 - 8,
                    y + 5 + comboSteps[comboMultiplier], iconSize << 1, 0, iconSize, iconSize);
                drawRegionSprite(g, coinImage, centerX + 30 - 8,
                    y - 3 - comboSteps[comboMultiplier], iconSize * 3, 0, iconSize, iconSize);

                y += 28;  
                drawOutlinedText(g, creditLine, centerX, y, fontColor, bevelColor, true);
                break;

            case 4:
                // Counts 0 to 19, so dividing by 4 shows each of faces 0 to 4 for four paints.
                comboMultiplier = (++comboMultiplier) % 20;
                drawRegionSprite(g, faceImages[(comboMultiplier / 4)], centerX - 10, y, 0, 0, 20, 20);
                y += 30;  
                drawOutlinedText(g, creditLine, centerX, y, fontColor, bevelColor, true);
                break;

            case 5:
            case 6:
            case 7:
            case 8:
                // The source x picks column currentLevel-5 of characterSheet in row 2; page 7 with
                // buttonSize 38 reads x=76, y=76.
                drawRegionSprite(g, characterSheet, centerX - (buttonSize >>1), y, 
                    0 + (buttonSize * (currentLevel - 5)), (buttonSize << 1), buttonSize, buttonSize);
                y += 10 + buttonSize;  
                drawOutlinedText(g, creditLine, centerX, y, fontColor, bevelColor, true);
                break;

            case 9:
                g.drawImage(bonusImage, centerX, y, (Graphics.TOP|Graphics.HCENTER) );
                y += 10 + bonusImage.getHeight();
                drawOutlinedText(g, creditLine, centerX, y, fontColor, bevelColor, true);
                break;

            case 10:
                drawRegionSprite(g, characterSheet, centerX - (buttonSize >>1), y,
                    0, (buttonSize << 1), buttonSize, buttonSize);
                // Page 10 reuses column 0 and overlays bonusImage near the button's lower right
                // corner.
                g.drawImage(bonusImage, centerX + (buttonSize >> 1) - 3, y + buttonSize - 5,
                    (Graphics.HCENTER|Graphics.VCENTER));

                y += 10 + buttonSize;
                drawOutlinedText(g, creditLine, centerX, y += 5, fontColor, bevelColor, true);
                break;
        }

        // Pages 1 and 2 have already drawn their lines; later pages draw the wrapped body below
        // the heading.
        if (currentLevel > 2) {
            y += lineHeight + 4;
            paintLines(g, y, 0);
        }

        g.translate(0, -boardY);
    }

    /**
     * clsd is the extra spacing in pixels added after each line.
     */
    private void paintLines(Graphics g, int y, int clsd) {
        int fontColor = 0x4c8584;
        int bevelColor = 0xffffff;

        for (int i = 0; i < lines.length; i++) {
            drawOutlinedText(g, lines[i], centerX, y, fontColor, bevelColor, true);
            y += lineHeight + clsd;
        }
    }

    private void scrollBy(int number) {
        // Column changes are applied only while allowPenalty is set.
        if (allowPenalty) {
            colCount += number;
        }
    }

    private void loadCreditsData() {
        centerX = (screenWidth >> 1);

        try {
            creditsFile.load(16777216);

            helpPages[0] = wrapText(creditsFile.getLine(0), screenWidth);
            helpPages[1] = wrapText(creditsFile.getLine(1), screenWidth);
            splitCreditsLines();

            panelOffset = 0;
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    private void splitCreditsLines() {
        String credits = new StringBuffer().append(creditsFile.getLine(2)).append("<BR>").
            append(version).append("<BR>").append(buildStamp).toString();

        Vector<String> v = new Vector<String>();
        int start = 0, i = 0;

        // Use the custom '<BR>' string tag as a separator
        i = credits.indexOf("<BR>", start);

        while (i != -1) {
            v.addElement(credits.substring(start, i));
            start = i + 4;              // +4 to exclude the tag
            i = credits.indexOf("<BR>", start);
        }                           
        // The text after the last tag is always added, so a trailing tag yields one empty entry.
        v.addElement(credits.substring(start, credits.length()));

        helpPages[2] = new String[v.size()];

        for (int j = 0; j < helpPages[2].length; j++) {
            helpPages[2][j] = (String) v.elementAt(j);
            helpPages[2][j] = helpPages[2][j].trim();   // Remove unnecessary whitespace
        }
    }

    private void paintCreditsPage(Graphics g) {
        // Loads once and starts on tab 1; later visits keep the tab and offset they left with.
        if (!creditsLoaded) {
            loadCreditsData();
            comboTimer = 1;
            creditsLoaded = true;
        }

        drawRegionSprite(g, arrowImage, 15, (boardY - arrowSize) >> 1, arrowSize * 3, 0, arrowSize, arrowSize);
        drawRegionSprite(g, arrowImage, (screenWidth - arrowSize - 15), (boardY - arrowSize) >> 1,
            arrowSize * 2, 0, arrowSize, arrowSize);

        g.translate(0, boardY);

        // Print the title
        int fontColor = 0x4c8584;
        int bevelColor = 0xffffff;

        // Heading of the current tab
        int y = 0;
        drawOutlinedText(g, creditNames[comboTimer - 1], centerX, y, fontColor, bevelColor, true);
        y += lineHeight + 4;

        // Draw scroll arrows if needed
        if (panelOffset != 0) {
            // Up arrow, shown whenever the view has scrolled past the first line.
            drawRegionSprite(g, arrowIcon, centerX - 4, y, 0, 0, 7, 7);
        }

        y += 9;
        // Bottom limit relative to the translated origin, 11 pixels above bottomY, leaving room
        // for the down arrow.
        int y2 = (bottomY - boardY) - 11;

        // Paint lines until y reaches the bottom limit
        for (lineIndex = panelOffset; lineIndex < helpPages[comboTimer - 1].length; lineIndex++) {
            g.setColor(fontColor);
            g.drawString(helpPages[comboTimer - 1][lineIndex], centerX, y, Graphics.HCENTER|Graphics.TOP);
            y += lineHeight;

            // Stop if next line extends over the bottom limit
            if ((y2 - lineHeight) < y) {
                // Draw needed arrows 
                if (lineIndex < helpPages[comboTimer - 1].length - 1) {
                    drawRegionSprite(g, arrowIcon, centerX - 4, y2, 7, 0, 7, 7);
                }
                break;
            }
        }

        g.translate(0, -boardY);
    }

    private void scrollUp() {
        if (panelOffset > 0)
            panelOffset--;
    }

    private void scrollDown() {
        // Scrolls only if the last paint stopped before the final line; a full pass leaves
        // lineIndex equal to the length.
        if (lineIndex < (helpPages[comboTimer - 1].length - 1))
            panelOffset++;
    }

    private void nextCreditsTab() {
        panelOffset = 0;
        comboTimer++;

        // Wraps from tab 3 to tab 1; the offset is reset so each tab opens at its top.
        if (comboTimer > 3) {
            comboTimer = 1;
        }
    }

    private void previousCreditsTab() {
        panelOffset = 0;
        comboTimer--;

        // Wraps from tab 1 to tab 3.
        if (comboTimer < 1) {
            comboTimer = 3;
        }
        
    }
}
