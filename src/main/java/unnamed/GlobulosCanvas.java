/*
 * Draws every screen of the game on a 132x176 canvas: splash intro, themed menus and text panels,
 * credits, help, highscores, choosers and the match with globules, aim arrows, timer and popups.
 * getImage loads each indexed path on first use and caches it until a release method clears its
 * range, so loadResources must run first to build the path table and fonts. Team panels are PNG
 * sheets whose palette is recoloured in memory. Text wrapping and scrolling reuse inherited
 * MenuScreen state, so each text is measured right before it is drawn. Redraw flags set by
 * showNotify, keyPressed and the draw methods choose what each frame repaints.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlobulosCanvas extends MenuScreen
{
	/**
	 * 0 selects the plain menu look (paper sheet, no team colours) and 1 the team-themed panel;
	 * drawMenuBackground sets it and drawTextPanel reads it to place and decorate text.
	 */
	public byte menuMode = 0;

	/**
	 * Panel interior colour, the first colour of the current team pair; written only by
	 * applyTeamTheme.
	 */
	private int highlightColor = 0;

	/**
	 * Second colour of the team pair, used behind text blocks, highscore rows and credit headings.
	 */
	private int accentColor = 0;

	/**
	 * Team selection last applied by drawTeamPanel. It starts at -2, which matches no selection,
	 * so the first team panel always loads its theme; prepareHelp resets it for the same reason.
	 */
	private int lastSelection = -2;

	/**
	 * Row fill colour per team number in drawTeamRow; the team value is the index.
	 */
	private static final int[] ballColors = {
		-44544,-4290,-114,-607150,
		-5705136,-34264,-856866,-6519604,
		-3889665,-1360384,-11613457,-8336856,
		-2625298,-13729361,-28988,-5133152
	};

	/**
	 * Top-and-bottom sheet of the current team, drawn as a top and a bottom band by drawTeamPanel.
	 */
	private static Image panelLeftImage;

	/**
	 * Left-and-right sheet of the current team; its first 13 columns form the left edge and the
	 * rest the right edge.
	 */
	private static Image panelRightImage;

	/**
	 * Tinted list-arrow sheet of the current team, drawn by drawScrollBar.
	 */
	private static Image scrollThumbImage;

	/**
	 * Pixel height of each row of the menu item sheet; every row holds two stacked cells,
	 * highlighted then plain.
	 */
	private static final int[] rowHeights = {
		16,14,15,15,14
	};

	/**
	 * Only entry 3 is read here, in drawNameEntry, where half of it centres the typed name over
	 * the row 3 cell.
	 */
	private static final int[] itemLabelX = {
		63,68,74,63,50
	};

	// vertical offset of each row pair inside the menu item sheet
	private static final int[] rowStartOffsets = {
		0,2*rowHeights[0],
		2*rowHeights[0]+2*rowHeights[1],
		2*rowHeights[0]+2*rowHeights[1]+2*rowHeights[2],
		2*rowHeights[0]+2*rowHeights[1]+2*rowHeights[2]+2*rowHeights[3]
	};

	/**
	 * Extra indent of each row's item beyond x 26; the selection arrow moves with it.
	 */
	private static final int[] iconXOffsets = {
		12,7,0,13,20
	};

	/**
	 * Extra spacing added below each row in drawMenu.
	 */
	private static final int[] rowGaps = {
		1,1,1,2,0
	};

	/**
	 * Row orders picked by drawMenu: level 0 uses this one, level -1001 the next, any other level
	 * slotOrder; label i is drawn with row rowOrder[i].
	 */
	private static final int[] defaultRowOrder = {0,1,2,3,4,5};

	/**
	 * Four labels drawn with rows 2, 1, 0, 1.
	 */
	private static final int[] reverseRowOrder = {2,1,0,1};

	private static final int[] slotOrder = {2,0,1};

	/**
	 * Puzzle layout per field index 0..2, taken from entry 20 of a puzzle: cell size and top-left
	 * corner of the small field drawn in the puzzle chooser.
	 */
	private static final int[] puzzleCellWidth = {40,39,38};

	private static final int[] puzzleCellHeight = {31,24,31};

	private static final int[] puzzleBaseX = {49,50,50};

	private static final int[] puzzleBaseY = {88,90,89};

	/**
	 * Fonts are created in loadResources; every text method needs them set.
	 */
	private static BitmapFont smallFont;

	private static BitmapFont whiteFont;

	private static BitmapFont blackFont;

	/**
	 * Output of projectPoint, read right after each call by drawGlobule and drawProjectedLine; the
	 * next call overwrites it.
	 */
	public int projectedX;

	public int projectedY;

	/**
	 * Current field backdrop, null when loadField gets an index outside 0..2 or after
	 * releaseGameImages.
	 */
	private static Image fieldImage;

	/**
	 * Top y of the field image and the screen row that logical y 0 maps to; both come from
	 * loadField.
	 */
	public int fieldImageY;

	public int horizonY;

	/**
	 * Cursor shared by the choice popup, the field chooser and the puzzle chooser, where it is the
	 * zero-based puzzle number.
	 */
	public byte levelMenuItem;

	public byte levelMenuCount;

	/**
	 * Set together with pressTimer by requestPause, only while the match screen is active.
	 */
	public boolean pauseRequested;

	public long pressTimer =0L;

	/**
	 * Together with timerVisible, decides whether drawMatch draws the turn timer.
	 */
	private boolean showTimer =true;

	/**
	 * Set by measureTextHeight when text exceeds its box; drawScrollingText then animates it and
	 * drawTextPanel skips vertical centring.
	 */
	private boolean textScrolling =false;

	/**
	 * Lines handed to drawTextLines; while scrolling it is the box height in lines plus 2 so
	 * partial lines at both edges are drawn.
	 */
	private int visibleLineCount;

	/**
	 * Time of the last scroll step; drawScrollingText steps at most once per 150 ms.
	 */
	public long lastScrollTime;

	/**
	 * Intro sprite positions as x,y pairs for four sprites, at i*2 and i*2+1.
	 */
	private int[] introStartPositions;

	private int[] introEndPositions;

	/**
	 * Image index of each intro sprite; later ones are drawn on top of earlier ones.
	 */
	private int[] introImageIds;

	private int[] introCurrentPositions;

	/**
	 * True once the 500 ms slide has ended and the bounce may start.
	 */
	private boolean introSettled;

	private long introStartTime;

	/**
	 * Cleared by loadResources so drawIntro calls initIntro again.
	 */
	private boolean introInitialized;

	/**
	 * When the intro finished, or 0 while it is still running; drawSplash waits 2000 ms after it.
	 */
	private long splashStartTime;

	/**
	 * Bounce steps left after the slide, starting at 6; bounceLastTime holds the time of the last
	 * step.
	 */
	private int bounceCount;

	private long bounceLastTime;

	/**
	 * States of the vertical arrow pair (0 normal, 1 pressed, 2 hidden), driven by keyPressed and
	 * drawArrows.
	 */
	private int[] arrowStates =new int[] {0,0};

	/**
	 * States of the horizontal arrow pair with the same meaning; drawTitleArrows hides or shows
	 * them.
	 */
	private int[] buttonAnimStates =new int[] {0,0};

	/**
	 * Press times of arrow 0 and arrow 1; both arrow pairs share entries 0 and 1.
	 */
	private long[] buttonPressTimes =new long[4];

	/**
	 * Softkey labels last drawn, compared by drawSoftkeys to skip repaints.
	 */
	private String lastTitle =null;

	private String lastSubtitle =null;

	/**
	 * Credits page 0 or 1, toggled by keyPressed; creditsNeedRedraw makes drawCredits re-wrap the
	 * new page's text.
	 */
	public int creditsPage;

	public boolean creditsNeedRedraw;

	/**
	 * Makes drawField paint the whole field once even while globules move.
	 */
	public boolean needsFullRedraw =false;

	/**
	 * Makes drawMatch repaint the status bar on the next frame.
	 */
	public boolean needsBackgroundRedraw =false;

	public boolean timerVisible =false;

	/**
	 * Set by showNotify and the pause popup; the next drawMatch clears the screen, redraws the
	 * game background and raises the other flags.
	 */
	public boolean screenReady =false;

	/**
	 * Asks drawSoftkeys to repaint both labels; cleared once they are drawn.
	 */
	public boolean needsRedraw =false;

	/**
	 * Forces drawMenuBackground to repaint the background even when the selection is unchanged.
	 */
	public boolean forceRedraw =false;

	/**
	 * CRC-32 lookup table, present only between createCrcTable and releaseCrcTable.
	 */
	private static int[] crcTable;

	/**
	 * Images loaded by index from imagePaths; an entry stays null until first use or after it is
	 * unloaded.
	 */
	private static Image[] imageCache;

	private static String[] imagePaths;

	/**
	 * First-show flags; each release method clears its own flag so the screen is set up again the
	 * next time it is shown.
	 */
	public static boolean splashShown =false;

	public static boolean creditsShown =false;

	public static boolean helpShown =false;

	public static boolean highscoresShown =false;

	/**
	 * Filled by loadTeamImages and read by applyTeamTheme; a slot stays null until its group is
	 * loaded.
	 */
	private static Image[] panelImages = new Image[15];

	/**
	 * Source sheets tinted per team, indexed by image type 0..2.
	 */
	private static final String[] panelSheetPaths =
	{
		"/menuTopBottom.png","/menuLeftRight.png","/listArrows.png"
	};

	/**
	 * Blend colour passed to createTintedImage for each sheet type.
	 */
	private static final int[] panelSheetKeys =
	{
		-17579,-17579,-4290
	};

	/**
	 * Five colour pairs, one per team group: the first tints the sheets and fills panels, the
	 * second is the accent.
	 */
	private static final int[] teamColorPairs =
	{
		-43776,-1360384,
		-12268306,-7020296,
		-35072,-26036,
		-6693581,-5705136,
		-30482,-21778
	};

	/**
	 * Team group numbers passed to loadTeamImages and unloadTeamImages; each indexes a pair in
	 * teamColorPairs and a triple in panelImages.
	 */
	public static final int[] creditsImageGroup = {0};

	public static final int[] helpImageGroup = {1};

	public static final int[] highscoreImageGroup = {4};

	/**
	 * Loads saved records, builds the image path table, creates the fonts and preloads images 2,
	 * 30, 31 and 32 used by the intro. initImagePaths must come before any getImage call, since
	 * getImage reads imageCache. Clearing introInitialized and splashStartTime makes the intro
	 * start over on the next drawSplash.
	 */
	public final void loadResources()
	{
		GameScreen.loadRecords();

		initImagePaths();

		smallFont = new BitmapFont("/smallFont.png","/smallFont.b2f");

		blackFont = new BitmapFont("/blackFont.png","/blackFont.b2f");

		whiteFont = new BitmapFont("/whiteFont.png","/whiteFont.b2f");

		introInitialized =false;

		splashStartTime =0L;

		getImage(2);

		getImage(32);

		getImage(30);

		getImage(31);
	}

	/**
	 * Loads the backdrop for field 0..2 and sets where it is drawn and where logical y 0 lands;
	 * fields 0 and 2 share the same offsets. Any other index leaves the field image null and keeps
	 * the old offsets.
	 */
	public final void loadField(int index)
	{
		if(index>=0&&index<3)
		{
			fieldImage = loadImage(new StringBuffer().append("/field").append(index).append(".png").toString());

			switch(index)
			{
				case 0:
					fieldImageY =26;
					horizonY =77;
					break;
				case 1:
					fieldImageY =36;
					horizonY =78;
					break;
				case 2:
					fieldImageY =26;
					horizonY =77;
					break;
				default:
					break;
			}

			return;
		}

		fieldImage =null;
	}

	/**
	 * Repaints one 50-pixel-wide softkey strip along the bottom edge and draws its label. A
	 * left-anchored strip starts at x, otherwise it ends at x: the right key at x 129 clips from
	 * 79 to 129.
	 */
	public final void drawSoftkey(Graphics graphics,String text,int x,int y,int anchor)
	{
		int softkeyHeight = smallFont.glyphHeight;

		int clipX = (anchor&Graphics.LEFT)!=0 ? x : x-50;

		graphics.setClip(clipX,176-softkeyHeight,50,softkeyHeight);

		// On the match screen the strip is painted over and redrawn from the game background,
		// keeping this clip so only the strip changes.
		if(GameState.state==11&&Game.currentState==2)
		{
			graphics.setColor(-1);

			graphics.fillRect(clipX,176-softkeyHeight,50,softkeyHeight);

			drawGameBackground(graphics,true);
		}

		if(text!=null)
		{
			smallFont.drawText(graphics,text,x,y,anchor);
		}
	}

	/**
	 * Draws a vertically centred popup frame sized to the wrapped text plus extraHeight and
	 * returns the y just below the text, where callers add their own content.
	 */
	private final int drawPopup(Graphics graphics,String text,BitmapFont font,int lineSpacing,int extraHeight)
	{
		graphics.setClip(0,0,132,176);

		int textHeight = measureTextHeight(text,font,90,176,lineSpacing,false);

		// The frame needs 30 pixels around the text and 7 for the tail image, plus the room the
		// caller asks for.
		int popupHeight = textHeight+30+7+extraHeight;

		int textPadding = 15;

		// popups never get smaller than 68 pixels, the text is centred instead
		if(popupHeight<68)
		{
			// Example: 20 pixels of text and no extra give 57, so padding becomes 15+5 = 20,
			// height 68, popup top (176-68)/2 = 54, text at 74 and a return value of 94.
			textPadding = 15+(68-popupHeight>>1);

			popupHeight = 68;
		}

		int popupY = 176-popupHeight>>1;

		drawFrame(graphics,getImage(19),6,popupY,120,popupHeight,67,31,38,37,-3346706);

		graphics.setClip(0,0,132,176);

		// The tail image sits centred 7 pixels above the popup's bottom edge.
		graphics.drawImage(getImage(20),65,(176+popupHeight>>1)-7,Graphics.HCENTER|Graphics.TOP);

		int textY = popupY+textPadding;

		drawScrollingText(graphics,text,font,lineSpacing,66,textY,90,textHeight,Graphics.HCENTER|Graphics.TOP);

		return textY+textHeight;
	}

	// draws a nine-slice frame from one image and fills its inside with a colour
	private final void drawFrame(Graphics graphics,Image image,int x,int y,int width,
	  int height,int leftWidth,int topHeight,int rightWidth,int bottomHeight,int fillColor)
	{
		int imageWidth = image.getWidth();

		int imageHeight = image.getHeight();

		drawCorners(graphics,image,x,y,width,height,leftWidth,topHeight,rightWidth,bottomHeight);

		// The source image's middle band, between its corner widths, is what gets tiled along each
		// edge; the clip is left on the inner rectangle afterwards.
		int innerWidth = width-leftWidth-rightWidth;

		int innerX = x+leftWidth;

		int innerHeight = height-topHeight-bottomHeight;

		int innerY = y+topHeight;

		int edgeWidth = imageWidth-rightWidth-leftWidth;

		int edgeHeight = imageHeight-topHeight-bottomHeight;

		int bottomY = y+height;

		int rightX = x+width;

		drawTiledEdge(graphics,image,innerX,y,innerWidth,leftWidth,0,edgeWidth,topHeight,0);

		drawTiledEdge(graphics,image,innerX,bottomY-bottomHeight,innerWidth,leftWidth,imageHeight-bottomHeight,edgeWidth,bottomHeight,0);

		drawTiledEdge(graphics,image,x,innerY,innerHeight,0,topHeight,leftWidth,edgeHeight,1);

		drawTiledEdge(graphics,image,rightX-rightWidth,innerY,innerHeight,imageWidth-rightWidth,topHeight,rightWidth,edgeHeight,1);

		graphics.setColor(fillColor);

		graphics.setClip(innerX,innerY,innerWidth,innerHeight);

		graphics.fillRect(innerX,innerY,innerWidth,innerHeight);
	}

	/**
	 * Draws the four corners by clipping to each corner's rectangle and drawing the whole image
	 * aligned to that corner, so the matching source corner lands there.
	 */
	private final void drawCorners(Graphics graphics,Image image,int x,int y,int width,int height,
	int leftWidth,int topHeight,int rightWidth,int bottomHeight)
	{
		int imageWidth = image.getWidth();

		int imageHeight = image.getHeight();

		int rightX = x+width;

		int bottomY = y+height;

		graphics.setClip(x,y,leftWidth,topHeight);

		graphics.drawImage(image,x,y,Graphics.LEFT|Graphics.TOP);

		graphics.setClip(rightX-rightWidth,y,rightWidth,topHeight);

		graphics.drawImage(image,rightX-imageWidth,y,Graphics.LEFT|Graphics.TOP);

		graphics.setClip(rightX-rightWidth,bottomY-bottomHeight,rightWidth,bottomHeight);

		graphics.drawImage(image,rightX-imageWidth,bottomY-imageHeight,Graphics.LEFT|Graphics.TOP);

		graphics.setClip(x,bottomY-bottomHeight,leftWidth,bottomHeight);

		graphics.drawImage(image,x,bottomY-imageHeight,Graphics.LEFT|Graphics.TOP);
	}

	// repeats one part of the image along a horizontal (direction 0) or vertical edge
	private final void drawTiledEdge(Graphics graphics,Image image,int x,int y,int length,
	int srcX,int srcY,int tileWidth,int tileHeight,int direction)
	{
		// A zero-sized tile would make the step zero and the loop never end, so such edges are
		// skipped.
		if(tileWidth>0&&tileHeight>0)
		{
			// Each pass clips to one tile, shortened on the last pass to what is left, and shifts
			// the image by srcX and srcY so the chosen tile lands at x,y.
			for(int position=0;position<=length;position += direction==0 ? tileWidth : tileHeight)
			{
				graphics.setClip(x,y,direction==0?Math.min(tileWidth,length-position) : tileWidth,
				direction==0?tileHeight : Math.min(tileHeight,length-position));

				graphics.drawImage(image,x-srcX,y-srcY,Graphics.LEFT|Graphics.TOP);

				x += direction==0?tileWidth : 0;

				y += direction==0?0 : tileHeight;
			}

			return;
		}
	}

	/**
	 * Draws the paper sheet behind main-menu text.
	 */
	private final void drawPaper(Graphics graphics)
	{
		graphics.setClip(0,0,132,176);

		graphics.drawImage(getImage(10),28,52,Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * Shows text in a panel with the small font, centred vertically, the panel placed according to
	 * menuMode.
	 */
	public final void drawMenuText(Graphics graphics,String text)
	{
		BitmapFont font =smallFont;

		int lineSpacing =0;

		int minY =0;

		int width =132;

		int extraHeight =0;

		boolean wrap =false;

		drawTextPanel(graphics,text,font,lineSpacing,minY,width,extraHeight,wrap,true);
	}

	/**
	 * Positions a text box from menuMode and minY, measures the text, decorates the box, draws the
	 * text and returns the y under it. minY pushes the box down and shrinks it by the same amount:
	 * in mode 0 minY 70 gives top 70 and height 54; mode 1 with minY 0 gives top 49 and height 88.
	 */
	private final int drawTextPanel(Graphics graphics,String text,BitmapFont font,int lineSpacing,int minY,int width,
	int extraHeight,boolean wrap,boolean centerVertical)
	{
		int panelX;

		int panelY;

		int panelWidth;

		int panelHeight;

		switch(menuMode)
		{
			case 1:

				panelX =17;

				panelY =Math.max(minY,47)+2;

				panelWidth =86;

				panelHeight =94-(panelY-47)-4;

				break;
			default:

				panelX =33;

				panelY =Math.max(minY,58);

				panelWidth =73;

				panelHeight =66-(panelY-58);

				break;
		}

		// Measuring first also sets textScrolling, which the centring test below depends on.
		int textHeight = measureTextHeight(text,font,panelWidth,panelHeight,lineSpacing,wrap);

		int totalHeight = textHeight+extraHeight;

		if(centerVertical&&!textScrolling)
		{
			// Scrolling text fills the box, so only fitting text is centred: a 40-pixel block in a
			// 66-pixel box moves down 13.
			panelY +=panelHeight-totalHeight>>1;
		}

		switch(menuMode)
		{
			case 0:

				drawPaper(graphics);

				if(textScrolling)
				{
					drawArrows(graphics,getImage(11),15,17,115,43,75,1,Graphics.LEFT|Graphics.TOP);
				}

				break;
			case 1:

				graphics.setClip(0,0,132,176);

				graphics.setColor(accentColor);

				// The accent backing hugs centred text with a one-pixel margin; otherwise it
				// covers the whole box.
				if(centerVertical)
				{
					graphics.fillRect(panelX-1,panelY-1,panelWidth+2,totalHeight+2);

					break;
				}

				graphics.fillRect(panelX-1,panelY-1,panelWidth+2,panelHeight+2);

				break;
			default:

				break;
		}

		// x is the box centre because the text is drawn horizontally centred.
		drawScrollingText(graphics,text,font,lineSpacing,panelX+(panelWidth>>1),panelY,panelWidth,totalHeight,Graphics.HCENTER);

		return panelY+textHeight;
	}

	/**
	 * Wraps text to maxWidth and returns its height, or maxHeight when it must scroll. The
	 * inherited wrapText fills lineOffsets and lineCount, which holds one more entry than there
	 * are lines, hence lineCount-1 below.
	 */
	private final int measureTextHeight(String text,BitmapFont font,int maxWidth,int maxHeight,
	int lineSpacing,boolean doWrap)
	{
		boolean needsScrolling =wrapText(text,font,maxWidth);

		int height = font.glyphHeight;

		// Lines times glyph height plus spacing, minus the spacing after the last line: 12 lines
		// of an 8-pixel font with no spacing give 96.
		int totalHeight = lineCount-1;

		totalHeight *= height+lineSpacing;

		totalHeight -= lineSpacing;

		// Scrolling state is updated only when wrapText reports true; otherwise the previous
		// textScrolling and visibleLineCount stay.
		if(needsScrolling)
		{
			if(totalHeight>maxHeight)
			{
				textScrolling =true;

				startScrolling(totalHeight,maxHeight,doWrap);

				// With 96 pixels in a 66-pixel box and 8-pixel lines, 66/8 + 2 = 10 lines are
				// drawn per frame.
				visibleLineCount =(maxHeight+lineSpacing)/(height+lineSpacing)+2;
			}
			else
			{
				textScrolling =false;

				visibleLineCount =lineCount-1;
			}
		}

		if(textScrolling)
		{
			return maxHeight;
		}

		return totalHeight;
	}

	/**
	 * Draws the wrapped lines inside a clip box, where x is the box centre when anchor has
	 * HCENTER. While scrolling it advances the inherited scroll state at most every 150 ms and
	 * starts at the first line the offset reaches.
	 */
	private final void drawScrollingText(Graphics graphics,String text,BitmapFont font,int lineSpacing,int x,int y,
	int width,int height,int anchor)
	{
		int firstLine = 0;

		graphics.setClip((anchor&Graphics.HCENTER)!=0 ? x-(width>>1) : x,y,width,height);

		if(textScrolling)
		{
			long currentTime =System.currentTimeMillis();

			if(currentTime>lastScrollTime+150L)
			{
				if(scrollWrap)
				{
					scrollStep(1);
				}
				else
				{
					scrollStep(6);
				}

				lastScrollTime =currentTime;
			}

			int lineHeight = font.glyphHeight;

			firstLine = scrollOffset/lineHeight;

			y =y-scrollOffset+firstLine*lineHeight;
		}

		drawTextLines(graphics,text,font,lineSpacing,x,y,firstLine,visibleLineCount,anchor);
	}

	/**
	 * Step 1 draws the animated intro on black. Step 2 waits until the intro has settled and
	 * then 2 s more. Any other value returns true at once.
	 */
	public final boolean drawSplash(Graphics graphics,int step)
	{
		// Background colour depends on the step.
		clearScreen(graphics,step==1 ? -16777216 : -1);

		splashShown =true;

		boolean introDone = false;

		switch(step)
		{
			case 0:

				graphics.drawImage(getImage(0),66,50,Graphics.HCENTER|Graphics.TOP);

				// The text is centred in the gap between logo 0's bottom edge and y 95, where logo
				// 1 starts.
				blackFont.drawText(graphics,Strings.get("splash.and"),66,50+getImage(0).getHeight()+95-
				blackFont.glyphHeight>>1,Graphics.HCENTER|Graphics.TOP);

				graphics.setClip(0,0,132,176);

				graphics.drawImage(getImage(1),66,95,Graphics.HCENTER|Graphics.TOP);

				blackFont.drawText(graphics,Strings.get("splash.presents"),66,124,Graphics.HCENTER|Graphics.TOP);

				break;
			default:

				introDone =drawIntro(graphics);

				break;
		}

		// While key 19 is held, a fixed text string is shown over a filled bottom band two
		// system-font lines high.
		if(isKeyDown(19))
		{
			String buildDate = "16/08/2006-17:49";

			int textHeight = graphics.getFont().getHeight();

			graphics.setClip(0,176-2*textHeight,132,2*textHeight);

			graphics.setColor(0);

			graphics.fillRect(0,176-2*textHeight,132,2*textHeight);

			graphics.setColor(16777215);

			graphics.drawString(buildDate,0,176-textHeight,Graphics.LEFT|Graphics.BOTTOM);
		}

		if(step!=2)
		{
			return true;
		}

		if(introDone&&System.currentTimeMillis()-splashStartTime>=2000L)
		{
			return true;
		}

		return false;
	}

	/**
	 * Sets the start and end x,y of the four intro sprites and starts the 500 ms slide. Only the
	 * first four positions are copied; updateIntro writes all eight before drawIntro first draws
	 * them.
	 */
	public final void initIntro()
	{
		introStartPositions = new int[]
		{2,8,-42,274,112,175,-32,108};

		introEndPositions = new int[]
		{2,-45,20,104,55,50,18,70};

		introCurrentPositions =new int[8];

		introImageIds =new int[]{2,30,31,32};

		for(int slotIndex=0;slotIndex<4;slotIndex++)
		{
			introCurrentPositions[slotIndex]=introStartPositions[slotIndex];
		}

		introSettled =false;

		introInitialized =true;

		bounceCount =6;

		introStartTime = System.currentTimeMillis();
	}

	/**
	 * Advances the intro by wall-clock time: a 500 ms linear slide of all four sprites, then a
	 * short bounce of sprite 0, and reports whether both are done.
	 */
	public final boolean updateIntro()
	{
		long currentTime = System.currentTimeMillis();

		if(!introSettled)
		{
			// Capped at 500 ms so the last slide frame lands exactly on the end positions.
			long elapsed = Math.min(currentTime-introStartTime,500L);

			for(int i=0;i<4;i++)
			{
				int index =i*2+0;

				int xDelta=introEndPositions[index]-introStartPositions[index];

				int yDelta=introEndPositions[index+1]-introStartPositions[index+1];

				// Linear slide: sprite 1 x goes from 8 to -45, so after 250 ms it is 8 +
				// (250*-53)/500 = 8-26 = -18, since the division truncates toward zero.
				introCurrentPositions[index] = introStartPositions[index]+(int)(elapsed*xDelta)/500;

				introCurrentPositions[index+1] = introStartPositions[index+1]+(int)(elapsed*yDelta)/500;
			}

			if(elapsed>=500L)
			{
				introSettled =true;

				bounceLastTime =currentTime;
			}
		}
		else
		{
			// The bounce moves only entry 1, sprite 0's y, to its end value plus 6, -5, 4, -3, 2,
			// -1 in turn, one step when more than 30 ms have passed.
			if(bounceCount>0)
			{
				if(currentTime-bounceLastTime>30L)
				{
					int bounceDirection;

					if((bounceCount&0x1)==0)
					{
						bounceDirection =1;
					}
					else
					{
						bounceDirection =-1;
					}

					introCurrentPositions[1]=introEndPositions[1]+bounceCount*bounceDirection;

					bounceCount--;

					bounceLastTime =currentTime;
				}
			}
		}

		// The first call after both phases end stamps splashStartTime; later calls keep that time.
		if(introSettled&&bounceCount==0)
		{
			if(splashStartTime==0L)
			{
				splashStartTime =currentTime;
			}

			return true;
		}

		return false;
	}

	/**
	 * Initialises the intro on first use, advances it and draws the four sprites in order; returns
	 * whether it has finished.
	 */
	private final boolean drawIntro(Graphics graphics)
	{
		if(!introInitialized)
		{
			initIntro();
		}

		boolean isSettled =updateIntro();

		for(int i=0;i<4;i++)
		{
			graphics.drawImage(getImage(introImageIds[i]),introCurrentPositions[i*2+0],
			introCurrentPositions[i*2+1],Graphics.LEFT|Graphics.TOP);
		}

		return isSettled;
	}

	/**
	 * Chooses menuMode and a team selection from the state, clears and redraws the background when
	 * needed, then adds the main-menu relief or the team panel. Selections 0, 1 and 4 index
	 * teamColorPairs and panelImages, so the matching group must be loaded before this runs in
	 * mode 1.
	 */
	public final void drawMenuBackground(Graphics graphics)
	{
		int selection =-1;

		switch(GameState.state)
		{
			case 6:

				menuMode =1;

				selection =0;

				break;
			case 8:

				menuMode =1;

				selection =1;

				break;
			default:

				if(Game.currentState!=3)
				{
					menuMode =0;

					break;
				}

				menuMode =1;

				selection =4;

				break;
		}

		// The main menu redraws the background on every call; team screens only when the selection
		// changes or forceRedraw is set. needsRedraw makes the softkeys repaint over it.
		if(menuMode==0||selection!=lastSelection||forceRedraw)
		{
			clearScreen(graphics,-1);

			graphics.drawImage(getImage(5),66,176-getImage(5).getHeight()>>1,
			Graphics.HCENTER|Graphics.TOP);

			needsRedraw =true;

			forceRedraw =false;
		}

		switch(menuMode)
		{
			case 0:

				drawMainMenuBackground(graphics);

				return;
			case 1:

				drawTeamPanel(graphics,selection);

				break;
			default:

				break;
		}
	}

	/**
	 * Copies the selection's colour pair and its three tinted sheets into the fields read by
	 * panel, text and scroll bar drawing. selection must be 0..4 with its group loaded, or the
	 * images are null.
	 */
	private final void applyTeamTheme(int selection)
	{
		int selOffset = selection*2;

		highlightColor =teamColorPairs[selOffset+0];

		accentColor =teamColorPairs[selOffset+1];

		selOffset =selection*3;

		panelLeftImage =panelImages[selOffset+0];

		panelRightImage =panelImages[selOffset+1];

		scrollThumbImage =panelImages[selOffset+2];
	}

	/**
	 * Fills the interior and draws the frame from two sheets. The left/right sheet gives its left
	 * 13 columns at x 2 and, shifted to x 95, its remainder from x 108. The top/bottom sheet gives
	 * its top 35 rows at y 17 and, drawn at y 107, its rows from 35 on starting at y 142.
	 */
	private final void drawTeamPanel(Graphics graphics,int selection)
	{
		// The theme lookup runs only when the selection changes.
		if(selection!=lastSelection)
		{
			applyTeamTheme(selection);

			lastSelection =selection;
		}

		graphics.setClip(0,0,132,176);

		graphics.setColor(highlightColor);

		graphics.fillRect(15,52,93,90);

		graphics.setClip(2,52,13,176);

		graphics.drawImage(panelRightImage,2,52,Graphics.LEFT|Graphics.TOP);

		graphics.setClip(2,17,132,35);

		graphics.drawImage(panelLeftImage,2,17,Graphics.LEFT|Graphics.TOP);

		graphics.setClip(2,142,132,panelLeftImage.getHeight()-35);

		graphics.drawImage(panelLeftImage,2,107,Graphics.LEFT|Graphics.TOP);

		graphics.setClip(108,52,panelRightImage.getWidth()-13,176);

		graphics.drawImage(panelRightImage,95,52,Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * Draws the relief sheet, the title image except in state 2, and the quit title in state 9.
	 */
	private final void drawMainMenuBackground(Graphics graphics)
	{
		graphics.setClip(0,0,132,176);

		graphics.drawImage(getImage(6),10,47,Graphics.LEFT|Graphics.TOP);

		if(GameState.state!=2)
		{
			graphics.drawImage(getImage(8),30,18,Graphics.LEFT|Graphics.TOP);
		}

		if(GameState.state==9)
		{
			drawTitle(graphics,Strings.get("menu.quit"));
		}
	}

	public final void drawLogo(Graphics graphics)
	{
		graphics.setClip(0,0,132,176);

		graphics.drawImage(getImage(3),16,19,Graphics.TOP|Graphics.LEFT);
	}

	public final void drawTitle(Graphics graphics,String text)
	{
		whiteFont.drawText(graphics,text,66,20,Graphics.HCENTER|Graphics.TOP);
	}

	/**
	 * Maps each flag onto the horizontal pair: false hides the arrow (state 2), true shows it
	 * again only if it was hidden, so a pressed state 1 keeps its 100 ms flash. The 10x12 cells
	 * are drawn at x 2 and x 2+128-10 = 120.
	 */
	public final void drawTitleArrows(Graphics graphics,boolean showLeft,boolean showRight)
	{
		if(!showLeft&&this.buttonAnimStates[0]!=2)
		{
			this.buttonAnimStates[0] =2;
		}
		else if(showLeft&&this.buttonAnimStates[0]==2)
		{
			this.buttonAnimStates[0] =0;
		}

		if(!showRight&&this.buttonAnimStates[1]!=2)
		{
			this.buttonAnimStates[1] =2;
		}
		else if(showRight&&this.buttonAnimStates[1]==2)
		{
			this.buttonAnimStates[1] =0;
		}

		drawArrows(graphics,getImage(13),10,12,2,23,128,0,Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Draws one menu row cell and its label; frame 0 is the upper, highlighted cell. Example: row
	 * 1 plain has offset 32 and height 14, so the sheet is drawn 46 above y and its rows 46..59
	 * show in the clip. The label is always centred on x 66, whatever x is.
	 */
	private final void drawMenuItem(Graphics graphics,String text,int row,int x,int y,boolean highlight)
	{
		int frame = highlight ? 0 : 1;

		BitmapFont font =highlight ? whiteFont : blackFont;

		int h =rowHeights[row];

		graphics.setClip(x,y,132,h);

		graphics.drawImage(getImage(9),x,y-rowStartOffsets[row]-h*frame,Graphics.LEFT|Graphics.TOP);

		font.drawText(graphics,text,66,y,Graphics.HCENTER|Graphics.TOP);
	}

	/**
	 * Lays out labels from y 53, taking each row's cell, indent and spacing from rowOrder. With
	 * the default order rows start at 53, 70 and 85. The selected item gets the arrow image placed
	 * just left of its indent.
	 */
	public final void drawMenu(Graphics graphics,int level,String[] labels,int selection)
	{
		graphics.setClip(0,0,132,176);

		int[] rowOrder;

		switch(level)
		{
			case -1001:

				rowOrder =reverseRowOrder;

				break;
			case 0:

				rowOrder =defaultRowOrder;

				break;
			default:

				rowOrder =slotOrder;

				break;
		}

		int y =53;

		for(int i=0;i<labels.length;i++)
		{
			int rowIndex=rowOrder[i];

			drawMenuItem(graphics,labels[i],rowIndex,26+iconXOffsets[rowIndex],y,i == selection);

			if(i==selection)
			{
				graphics.setClip(0,0,132,176);

				graphics.drawImage(getImage(7),26+iconXOffsets[rowIndex]-getImage(7).getWidth(),y,Graphics.LEFT|Graphics.TOP);
			}

			y=y+rowHeights[rowIndex]+rowGaps[rowIndex];
		}
	}

	/**
	 * Draws eight rows 12 pixels apart from y 47, reading Game.highScores as name,Integer pairs.
	 * Empty names leave only the accent bar; "*" shows the default player name.
	 */
	private final void drawHighscores(Graphics graphics,int highlightIndex)
	{
		int y = 47;

		for(int i=0;i<8;i++)
		{
			graphics.setClip(0,0,132,176);

			// the highlighted entry blinks
			if(i==highlightIndex&&(System.currentTimeMillis()&0x100L)==0L)
			{
				// The outline appears in alternate 256 ms periods, while bit 8 of the clock is 0.
				graphics.setColor(16777215);

				graphics.drawRect(14,y-1,91,11);
			}

			graphics.setColor(accentColor);

			graphics.fillRect(15,y,90,10);

			String name = (String)Game.highScores.elementAt(i*2+0);

			int score = ((Integer)Game.highScores.elementAt(i*2+1)).intValue();

			if(name.length()>0)
			{
				if(name.compareTo("*")==0)
				{
					name = Strings.get("default_player_name");
				}

				smallFont.drawText(graphics,new StringBuffer().append(i+1).append("-").append(name).toString(),17,y+1,Graphics.LEFT|Graphics.TOP);

				smallFont.drawText(graphics,new StringBuffer().append("").append(score).toString(),103,y+1,Graphics.RIGHT|Graphics.TOP);
			}

			y=y+12;
		}
	}

	/**
	 * Draws a thumb in a 75-pixel track at x 112 from y 53, then the tinted vertical arrows. Short
	 * lists, total at most visible+2, use image 28. Example: a 10-pixel thumb, total 21, position
	 * 10 gives offset 65*10/20 = 32; Math.max keeps total 1 from dividing by zero.
	 */
	private final void drawScrollBar(Graphics graphics,int total,int visible,int position)
	{
		Image scrollBarImage =getImage(29);

		if(total<=visible+2)
		{
			scrollBarImage =getImage(28);
		}

		int offset = (75-scrollBarImage.getHeight())*position/Math.max(1,total-1);

		graphics.setClip(0,0,132,176);

		graphics.drawImage(scrollBarImage,112,53+offset,Graphics.LEFT|Graphics.TOP);

		drawArrows(graphics,scrollThumbImage,16,13,111,40,101,1,Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * Returns both arrow pairs to normal, showing any hidden ones.
	 */
	public final void resetArrows()
	{
		for(int i=0;i<arrowStates.length;i++)
		{
			arrowStates[i] =0;
		}

		for(int i=0;i<buttonAnimStates.length;i++)
		{
			buttonAnimStates[i] =0;
		}
	}

	// draws a pair of arrows; state 2 hides an arrow, state 1 shows it pressed for a short time
	public final void drawArrows(Graphics graphics,Image image,int width,int height,int x,int y,
	int spacing,int orientation,int anchor)
	{
		int offsetX;

		int offsetY;

		int[] states;

		// Orientation 1 puts the second arrow spacing pixels below the first, otherwise spacing
		// pixels to the right; the anchor adjusts only the other axis. The sheet holds four cells:
		// first arrow normal and pressed, then second arrow normal and pressed.
		switch(orientation)
		{
			case 1:

				if((anchor&Graphics.HCENTER)!=0)
				{
					x -= width/2;
				}
				else if((anchor&Graphics.RIGHT)!=0)
				{
					x -= width;
				}

				offsetX =0;

				offsetY =spacing-height;

				states =arrowStates;

				break;
			default:

				if((anchor&Graphics.VCENTER)!=0)
				{
					y -= height/2;
				}
				else if((anchor&Graphics.BOTTOM)!=0)
				{
					y -= height;
				}

				offsetX =spacing-width;

				offsetY =0;

				states =buttonAnimStates;

				break;
		}

		long now =System.currentTimeMillis();

		int state0=states[0];

		if(state0!=2)
		{
			graphics.setClip(x,y,width,height);

			graphics.drawImage(image,x-width*(0+state0),y,Graphics.LEFT|Graphics.TOP);

			// A press shows for 100 ms after the time keyPressed stored, then reverts on a later
			// frame.
			if(state0==1&&now-buttonPressTimes[0]>100L)
			{
				states[0]=0;
			}
		}

		y =y+offsetY;

		x =x+offsetX;

		int state1=states[1];

		if(state1!=2)
		{
			graphics.setClip(x,y,width,height);

			graphics.drawImage(image,x-width*(2+state1),y,Graphics.LEFT|Graphics.TOP);

			if(state1==1&&now-buttonPressTimes[1]>100L)
			{
				states[1]=0;
			}
		}
	}

	/**
	 * Repaints both softkeys only when a label changed or needsRedraw was set elsewhere. Labels
	 * compare by content, with null equal only to null.
	 */
	public final void drawSoftkeys(Graphics graphics,String title,String subtitle)
	{
		boolean titleChanged =true;

		boolean subtitleChanged =true;

		if((title==null&&this.lastTitle==null)||(title!=null&&this.lastTitle!=null&&title.compareTo(this.lastTitle)==0))
		{
			titleChanged =false;
		}

		if((subtitle==null&&this.lastSubtitle==null)||(subtitle!=null&&this.lastSubtitle!=null&&this.lastSubtitle.compareTo(subtitle)==0))
		{
			subtitleChanged =false;
		}

		if(subtitleChanged||titleChanged)
		{
			this.lastTitle =title;

			this.lastSubtitle =subtitle;

			needsRedraw =true;
		}

		if(needsRedraw)
		{
			drawSoftkey(graphics,title,3,176,Graphics.LEFT|Graphics.BOTTOM);

			drawSoftkey(graphics,subtitle,129,176,Graphics.RIGHT|Graphics.BOTTOM);

			needsRedraw =false;
		}
	}

	/**
	 * Lays out the nickname prompt: caption, hint, then a highlighted row with the typed text. The
	 * hint is measured first so the caption panel is centred with room for it, and again just
	 * before drawing because drawTextPanel re-wrapped the caption into the shared line state.
	 */
	public final void drawNameEntry(Graphics graphics,StringBuffer buffer)
	{
		String hint =Strings.get("msg.enter_pseudo");

		String caption =Strings.get("title.enter_pseudo");

		int extraHeight = measureTextHeight(hint,smallFont,73,66,0,false)+rowHeights[3]+4;

		int textY = drawTextPanel(graphics,caption,smallFont,0,0,132,extraHeight,false,true);

		textY +=2;

		int hintHeight = measureTextHeight(hint,smallFont,73,66,0,false);

		drawScrollingText(graphics,hint,smallFont,0,69,textY,73,176,Graphics.HCENTER);

		int rowY = textY+(hintHeight+2);

		drawMenuItem(graphics,"",3,40,rowY,true);

		// The text is centred on 40 + 63/2 = 71 and vertically inside the 15-pixel row by (15 -
		// glyph height)/2.
		smallFont.drawText(graphics,buffer.toString(),40+(itemLabelX[3]>>1),rowY+(rowHeights[3]-smallFont.glyphHeight>>1),Graphics.HCENTER|Graphics.TOP);
	}

	/**
	 * Draws one of two credits pages with a fixed 10-pixel line pitch, scrolling one step per
	 * frame, with lines starting with $ as headings. The first call after release starts at page
	 * 0.
	 */
	public final void drawCredits(Graphics graphics)
	{
		if(!creditsShown)
		{
			creditsPage=0;

			creditsNeedRedraw=true;
		}

		String creditsTitle =creditsPage==0 ? Strings.get("credits_title_bto") : Strings.get("credits_title_globZ");

		String creditsText =creditsPage==0 ? Strings.get("credits_bto") : Strings.get("credits_globZ");

		int areaHeight = 94-whiteFont.glyphHeight;

		if(creditsNeedRedraw)
		{
			// Line spacing 10 - glyph height makes each wrapped line exactly 10 pixels tall,
			// matching the loop below; re-wrapping happens only when the page changes.
			measureTextHeight(creditsText,smallFont,90,areaHeight,10-smallFont.glyphHeight,false);

			creditsNeedRedraw=false;
		}

		// Unlike drawScrollingText, this steps on every frame without the 150 ms wait.
		scrollStep(6);

		int areaY = 47+whiteFont.glyphHeight;

		int firstLine = scrollOffset/10;

		int lineY = areaY-scrollOffset+firstLine*10;

		whiteFont.drawText(graphics,creditsTitle,60,43,Graphics.HCENTER|Graphics.TOP);

		// lineOffsets[line+1] must exist, so the line index stays below lineCount-1.
		int lastLine = Math.min(firstLine+visibleLineCount,lineCount-1);

		for(int line=firstLine;line<lastLine;line++)
		{
			// A line may begin with the newline that ended the previous one; that character is
			// skipped. Empty lines still advance y.
			int start = creditsText.charAt(lineOffsets[line])!='\n' ? lineOffsets[line] : lineOffsets[line]+1;

			if(lineOffsets[line+1]-start>0)
			{
				String lineText = creditsText.substring(start,lineOffsets[line+1]);

				// lines starting with '$' are headings drawn on a coloured bar
				if(lineText.startsWith("$"))
				{
					graphics.setColor(accentColor);

					graphics.setClip(15,areaY,90,areaHeight);

					graphics.fillRect(15,lineY,90,10);

					lineText=lineText.substring(1);
				}

				graphics.setClip(15,areaY,90,areaHeight);

				smallFont.drawTextClipped(graphics,lineText,60,lineY+1,Graphics.HCENTER|Graphics.TOP);
			}

			lineY =lineY+10;
		}

		// The position is clamped so the thumb stays in range once the offset passes the scroll
		// range.
		int scrollRange = textLength-scrollPos;

		drawScrollBar(graphics,scrollRange+1,0,Math.min(scrollOffset,scrollRange));

		creditsShown =true;

		drawTitleArrows(graphics,true,true);
	}

	/**
	 * Loads the help group and resets arrows on the first showing, and resets lastSelection so the
	 * next team panel reapplies its theme.
	 */
	public final void prepareHelp(int page)
	{
		if(!helpShown)
		{
			loadTeamImages(helpImageGroup);

			resetArrows();
		}

		lastSelection =-2;
	}

	/**
	 * Draws the page's title and text from keys help.title<page> and help.text<page>, the text
	 * starting under the title and not centred; the scroll bar shows only while the text scrolls.
	 */
	public final void drawHelp(Graphics graphics,int page)
	{
		whiteFont.drawText(graphics,Strings.get(new StringBuffer().append("help.title").append(
		page).toString()),60,50,Graphics.HCENTER|Graphics.TOP);

		int textY = 50+blackFont.glyphHeight+2;

		drawTextPanel(graphics,Strings.get(new StringBuffer().append("help.text").append(page).toString()),smallFont,0,textY,132,0,false,false);

		if(textScrolling)
		{
			int scrollRange = textLength-scrollPos;

			drawScrollBar(graphics,scrollRange+1,0,Math.min(scrollOffset,scrollRange));
		}

		helpShown =true;
	}

	/**
	 * Draws one cup row: corner art, a fill in the team's colour, the name, then points (column 0)
	 * or a star cell (column 1). Team 0 is the player, named by nickname or the default name.
	 */
	private final void drawTeamRow(Graphics graphics,byte team,int x,int y,int column)
	{
		// Only the 7x8 top-right corner at x+46 is visible; the other three corner clips have zero
		// width or height.
		drawCorners(graphics,getImage(22),x,y,53,8,0,8,7,0);

		graphics.setClip(0,0,132,176);

		// the player's own team blinks
		if(team==0&&(System.currentTimeMillis()&0x100L)==0L)
		{
			graphics.setColor(-1461685);
		}
		else
		{
			graphics.setColor(ballColors[team]);
		}

		graphics.fillRect(x,y,46,8);

		graphics.setColor(-3630783);

		graphics.fillRect(x,y+8,46,0);

		String teamName;

		if(team==0)
		{
			teamName =GameState.nickname.length()!=0 ? GameState.nickname : Strings.get("default_player_name");
		}
		else
		{
			teamName =Strings.get(new StringBuffer().append("team").append(team).toString());
		}

		smallFont.drawText(graphics,teamName,x+1,y,Graphics.LEFT|Graphics.TOP);

		switch(column)
		{
			case 0:

				smallFont.drawText(graphics,String.valueOf(Game.teamPoints[team]),x+47,y,Graphics.LEFT|Graphics.TOP);

				break;
			case 1:
			{
				// The star image has 9-pixel cells and is indexed by level-1, so teamStrengths starts
				// at 1.
				int level=Game.teamStrengths[team]-1;

				Image image = getImage(27);

				// The star cell sits at x+42, just left of the corner art.
				int starX = x+53-7-4;

				graphics.setClip(starX,y,9,9);

				graphics.drawImage(image,starX-9*level,y,Graphics.LEFT|Graphics.TOP);

				return;
			}
			default:

				break;
		}
	}

	/**
	 * The rounds left set the number of rows: 2^roundsLeft pairs, two teams per row. Game.pairOrder
	 * must hold at least 2^(roundsLeft+1) entries.
	 */
	private final void drawCupTable(Graphics graphics,byte column)
	{
		int headerHeight = whiteFont.glyphHeight+11;

		// Example: roundsLeft 2 gives 4 rows, height 22 + header + 36, and title keys cupStep21
		// and cupStep22; round 0 joins cupStep01 and cupStep02 in upper case. Left teams are drawn
		// at x 11, right teams at x 68.
		byte pairCount = (byte)(1<<Game.roundsLeft);

		int height = 22+headerHeight+pairCount*9;

		int y = 176-height>>1;

		drawFrame(graphics,getImage(26),0,y,132,height,38,17,52,17,-13210);

		int textY = y+11;

		String title = Game.roundsLeft==0
				? new StringBuffer().append(Strings.get("cupStep01").toUpperCase()).append(Strings.get("cupStep02").toUpperCase()).toString()
				: new StringBuffer().append(Strings.get(new StringBuffer().append("cupStep").append(Game.roundsLeft).append("1").toString())).append(Strings.get(new StringBuffer().append("cupStep").append(Game.roundsLeft).append("2").toString())).toString();

		whiteFont.drawText(graphics,title,66,textY,Graphics.HCENTER|Graphics.TOP);

		int rowY = textY+headerHeight;

		byte[] cupTeams =Game.pairOrder;

		for(int i=0;i<pairCount;i++)
		{
			byte pairIndex = (byte)(i<<1);

			drawTeamRow(graphics,cupTeams[pairIndex],11,rowY,column);

			drawTeamRow(graphics,cupTeams[pairIndex+1],68,rowY,column);

			rowY=rowY+9;
		}
	}

	/**
	 * Popup asking for a team (state 10, two choices) or a level (three choices), with 17-pixel
	 * boxes under the text; extraHeight 17 reserves that room. Boxes are centred: three start at
	 * 66 - 51/2 = 41.
	 */
	private final void drawChoice(Graphics graphics)
	{
		String prefix =new StringBuffer().append(Strings.get("msg.choose")).append(" ").toString();

		String text;

		int count;

		if(Game.state==10)
		{
			text = new StringBuffer().append(prefix).append(Strings.get("msg.team")).toString();

			count=2;
		}
		else
		{
			text = new StringBuffer().append(prefix).append(Strings.get("msg.level")).toString();

			count=3;
		}

		int boxY = drawPopup(graphics,text,blackFont,-1,17);

		int boxX = 66-(17*count>>1);

		for(int i=0;i<count;i++)
		{
			graphics.setClip(0,0,132,176);

			// The selected box gets three nested one-pixel outlines.
			if(i==levelMenuItem)
			{
				graphics.setColor(-1);

				graphics.drawRect(boxX,boxY,16,16);

				graphics.drawRect(boxX+1,boxY+1,14,14);

				graphics.drawRect(boxX+2,boxY+2,12,12);
			}

			graphics.setClip(boxX+4,boxY+4,9,9);

			// Team choices use two cells of image 18; level choices use star cell i of image 27.
			if(Game.state==10)
			{
				int frame =i==0 ? 0 : 1;

				graphics.drawImage(getImage(18),boxX+4-9*frame,boxY+4,Graphics.LEFT|Graphics.TOP);
			}
			else
			{
				graphics.drawImage(getImage(27),boxX+4-9*i,boxY+4,Graphics.LEFT|Graphics.TOP);
			}

			boxX += 17;
		}
	}

	/**
	 * Shows text above one of three stacked cells of the field sheet, its bottom at y 124, with
	 * arrows at x 6 and x 6+124-16 = 114.
	 */
	private final void drawFieldChooser(Graphics graphics,String text,int index)
	{
		int cellHeight = getImage(15).getHeight()/3;

		drawTextPanel(graphics,text,blackFont,-5,0,132,cellHeight,false,true);

		int cellY = 124-cellHeight;

		graphics.setClip(0,cellY,132,cellHeight);

		graphics.drawImage(getImage(15),40,cellY-index*cellHeight,Graphics.LEFT|Graphics.TOP);

		drawArrows(graphics,getImage(14),16,17,6,101,124,0,Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * Draws the puzzle picker: title, the puzzle's field cell, its number and seven dots, three of
	 * one colour, three of another and one without a ring. levelMenuItem wraps every 50 puzzles.
	 */
	private final void drawPuzzleChooser(Graphics graphics)
	{
		drawMenuBackground(graphics);

		drawTitle(graphics,Strings.get("help.title3"));

		// each puzzle takes 21 entries: 7 positions and the field index
		int puzzleBase = levelMenuItem%50*21;

		short grid = Game.puzzles[puzzleBase+20];

		drawFieldChooser(graphics,new StringBuffer().append(Strings.get("msg.choose_puzzle")).append(" ").append(Strings.get("msg.puzzle_number")).toString(),grid);

		blackFont.drawText(graphics,new StringBuffer().append("").append(levelMenuItem+1).toString(),29,114,Graphics.LEFT|Graphics.TOP);

		int red = -65536;

		int redRing = -1738745;

		int yellowRing = -1723641;

		int white = -226064;

		int cellWidth=puzzleCellWidth[grid];

		int cellHeight=puzzleCellHeight[grid];

		int baseX=puzzleBaseX[grid];

		int baseY=puzzleBaseY[grid];

		graphics.setClip(0,0,132,176);

		for(int i=0;i<7;i++)
		{
			int dot;

			int ring;

			if(i<3)
			{
				dot =-256;

				ring =yellowRing;
			}
			else if(i<6)
			{
				dot =red;

				ring =redRing;
			}
			else
			{
				dot =white;

				ring =-1;
			}

			// Coordinates map onto the field cell around its centre: on field 0 a coordinate of
			// 15616 moves 15616*40/31232 = 20 pixels, from 69 to 89.
			int pointX = baseX+(cellWidth>>1)+Game.puzzles[puzzleBase+(i<<1)]*cellWidth/31232;

			int pointY = baseY+(cellHeight>>1)+Game.puzzles[puzzleBase+(i<<1)+1]*cellHeight/24064;

			int left = pointX-1;

			int top = pointY-1;

			// The ring is a plus-shaped mark, one 4x2 and one 2x4 rectangle, under the 2x2 dot.
			if(ring!=-1)
			{
				graphics.setColor(ring);

				graphics.fillRect(left-1,top,4,2);

				graphics.fillRect(left,top-1,2,4);
			}

			graphics.setColor(dot);

			graphics.fillRect(left,top,2,2);
		}
	}

	/**
	 * Paints the game background's top band and bottom part. With keepClip the caller's clip is
	 * saved and restored so only that area changes; otherwise the whole screen is cleared first.
	 */
	private final void drawGameBackground(Graphics graphics,boolean keepClip)
	{
		int clipX =0;

		int clipY =0;

		int clipWidth =132;

		int clipHeight =176;

		if(keepClip)
		{
			clipX =graphics.getClipX();

			clipY =graphics.getClipY();

			clipWidth =graphics.getClipWidth();

			clipHeight =graphics.getClipHeight();
		}
		else
		{
			clearScreen(graphics,-3739054);
		}

		graphics.setColor(-1);

		graphics.fillRect(0,0,132,8);

		graphics.setColor(-1);

		graphics.fillRect(0,176,132,0);

		graphics.clipRect(0,8,132,46);

		graphics.drawImage(getImage(25),66,8,Graphics.HCENTER|Graphics.TOP);

		// The rest of the image below its top 46 rows sits at the screen bottom: an 80-pixel image
		// draws its rows 46..79 at y 142..175.
		int imageHeight = getImage(25).getHeight()-46;

		graphics.setClip(clipX,clipY,clipWidth,clipHeight);

		graphics.clipRect(0,176-imageHeight,132,imageHeight);

		graphics.drawImage(getImage(25),66,176-imageHeight-46,
		Graphics.HCENTER|Graphics.TOP);
	}

	/**
	 * Dispatches on Game.currentState; any Throwable while drawing is caught and the frame simply
	 * ends.
	 */
	public final void drawGameScreen(Graphics graphics)
	{
		try
		{
			switch(Game.currentState)
			{
				case 0:

					drawPuzzleChooser(graphics);

					drawSoftkeys(graphics,Strings.get("menu.ok"),Strings.get("menu.back"));

					break;
				case 1:

					drawMenuBackground(graphics);

					drawTitle(graphics,Strings.get("title.fields"));

					drawFieldChooser(graphics,Strings.get("msg.choose_field"),levelMenuItem);

					drawSoftkeys(graphics,Strings.get("menu.ok"),Strings.get("menu.back"));

					break;
				case 2:

					drawMatch(graphics);

					break;
				case 3:

					// Highscore team images load once per showing; releaseHighscores clears the
					// flag.
					if(!highscoresShown)
					{
						highscoresShown =true;

						loadTeamImages(highscoreImageGroup);

						resetArrows();
					}

					drawMenuBackground(graphics);

					drawTitle(graphics,Strings.get("menu.highscores"));

					drawHighscores(graphics,GameScreen.highScoreSlot);

					drawSoftkeys(graphics,null,Strings.get("menu.back"));

					break;
				default:

					break;
			}

			return;
		} catch(Throwable throwable)
		{
			return;
		}
	}

	/**
	 * A scored globule, drawn from the scored list, steps blinkState from 2 to 4, one step every
	 * 100 ms. Idle globules blink at random, with a 1..3 s pause between blinks.
	 */
	private final void animateGlobule(Globule globule,boolean shouldBlink)
	{
		long now =System.currentTimeMillis();

		if(shouldBlink)
		{
			if(globule.pocketed!=-1)
			{
				if(globule.blinkState==-1)
				{
					globule.moveFrame=-1;

					globule.blinkState=2;

					globule.lastChangeTime =now;

					return;
				}

				if(globule.blinkState<4&&now>globule.lastChangeTime+100L)
				{
					globule.blinkState++;

					globule.lastChangeTime =now;

					return;
				}
			}
		}
		else
		{
			// Movement frames count down every moveInterval ms while the globule is untouched.
			if(globule.moveFrame>-1&&globule.untouched&&now>globule.lastChangeTime+globule.moveInterval)
			{
				globule.moveFrame--;

				globule.lastChangeTime =now;
			}

			// A stopped globule drops its movement frame; a moving one never blinks.
			if(globule.velX==0&&globule.velY==0)
			{
				globule.moveFrame=-1;

				if(globule.pocketed==-1)
				{
					// idle globules blink after a random pause
					if(globule.blinkState==-1&&globule.nextBlinkTime==-1L)
					{
						globule.nextBlinkTime =now+MathUtil.random(1000,3000);
					}

					if(globule.nextBlinkTime!=-1L&&now>globule.nextBlinkTime)
					{
						// The blink frame, 0 or 1, comes from the clock's lowest bit and lasts 600
						// ms before blinkState returns to -1.
						globule.blinkState =(now&1L)==0L ? (byte)0 : (byte)1;

						globule.lastChangeTime =now;

						globule.nextBlinkTime =-1L;
					}
					else if(now>globule.lastChangeTime+600L)
					{
						globule.blinkState=-1;
					}
				}
			}
			else
			{
				globule.blinkState=-1;
			}

			// Movement frames exist only in state 4.
			if(Game.state!=4)
			{
				globule.moveFrame =-1;
			}
		}
	}

	/**
	 * Renders one match frame: background and status bar when flagged, timer, field, scored
	 * globules in scoredOrder, then the others over them, aim arrows in state 2, and the popup and
	 * softkeys for Game.state.
	 */
	private final void drawMatch(Graphics graphics)
	{
		Arena arena =Game.arena;

		// screenReady repaints everything and raises the other flags, so field, status bar and
		// softkeys follow on this frame.
		if(screenReady)
		{
			drawGameBackground(graphics,false);

			screenReady =false;

			needsFullRedraw =true;

			needsBackgroundRedraw =true;

			needsRedraw =true;
		}

		graphics.setClip(0,0,132,176);

		if(needsBackgroundRedraw)
		{
			needsBackgroundRedraw =false;

			drawStatusBar(graphics);
		}

		if(timerVisible&&showTimer)
		{
			drawTimer(graphics);
		}

		drawField(graphics,arena);

		boolean puzzleMode = Game.gameMode==3;

		for(int i=0;i<arena.scoredCount;i++)
		{
			Globule globule = arena.globules[arena.scoredOrder[i]];

			animateGlobule(globule,true);

			drawGlobule(graphics,globule);
		}

		for(int i=0;i<arena.globules.length;i++)
		{
			Globule globule=arena.globules[i];

			if(globule.pocketed==-1)
			{
				animateGlobule(globule,false);

				drawGlobule(graphics,globule);
			}
		}

		if(puzzleMode&&Game.state==2)
		{
			for(int i=0;i<3;i++)
			{
				// In puzzle mode while aiming, each of the three globules listed in Game.otherSide
				// shows an arrow along its velocity.
				Globule globule = arena.globules[Game.otherSide[i]];

				short dirX =1;

				short dirY =0;

				// Components are squared and shifted down by 8 before the square root to keep the
				// products in int range. Arena.sqrt undoes the shift, so dist is the full length.
				int dist =Arena.sqrt((globule.velX*globule.velX>>8)+(globule.velY*globule.velY>>8));

				if(dist>0)
				{
					// Velocity becomes a unit vector scaled by 1024, as drawAimArrow expects.
					dirX = (short)((globule.velX<<10)/dist);

					dirY = (short)((globule.velY<<10)/dist);
				}

				// Positions are multiplied by 4 because drawProjectedLine divides by 4 before
				// projecting.
				drawAimArrow(graphics,globule.x<<2,globule.y<<2,dirX,dirY,dist*Game.fullPower/12800);

				drawGlobule(graphics,globule);
			}
		}

		// Game.activeIndex must index activeBalls even outside phase 2, because current is looked up
		// on every frame.
		int currentIdx = Game.activeBalls[Game.activeIndex];

		Globule current = arena.globules[currentIdx];

		if(Game.state==2)
		{
			// The current globule's arrow points along sin and cos of Game.angle, with length from
			// Game.power.
			drawAimArrow(graphics,current.x<<2,current.y<<2,MathUtil.sin(Game.angle),MathUtil.cos(
			Game.angle),Game.power);

			drawGlobule(graphics,current);
		}

		graphics.setClip(0,0,132,176);

		switch(Game.state)
		{
			case 1:
			{
				// Start or continue message, depending on whether any point has been scored.
				drawPopup(graphics,Game.homePoints+Game.awayPoints==0 ? Strings.get("msg.start") : Strings.get("msg.continue"),blackFont,-1,0);

				drawSoftkeys(graphics,Strings.get("menu.ok"),Strings.get("softkey.pause"));

				return;
			}
			case 2:

				graphics.setClip(0,0,132,176);

				// Left key reads launch at missIndex, otherwise next; right key reads pause at
				// firstIndex, otherwise previous.
				drawSoftkeys(graphics,Game.activeIndex==Game.missIndex ? Strings.get("softkey.launch") : Strings.get("softkey.next"),Game.activeIndex==Game.firstIndex ? Strings.get("softkey.pause") : Strings.get("softkey.previous"));

				return;
			case 3:

				return;
			case 4:

				drawSoftkeys(graphics,null,Strings.get("softkey.pause"));

				return;
			case 5:
			{
				String text = null;

				String playerName = "";

				// Result 0 names the home side, 1 the other side; 2 is a draw, 5 and 6 are puzzle
				// outcomes. Language index 2 puts an inverted exclamation mark before the name.
				switch(Game.turnResult)
				{
					case 0:

						if(Game.gameMode==2)
						{
							playerName =Game.startsWithHuman ? Game.teamNames[0] : Game.teamNames[1];
						}
						else
						{
							playerName =GameState.nickname.length()!=0 ? GameState.nickname : Strings.get("default_player_name");
						}

						if(GameState.languageIndex==2)
						{
							playerName =new StringBuffer().append("\u00a1 ").append(playerName).toString();
						}

						text =Game.turnOver ? Strings.get("msg.game_won") : Strings.get("msg.game_point");

						break;
					case 1:

						if(Game.gameMode==2)
						{
							playerName =Game.startsWithHuman ? Game.teamNames[1] : Game.teamNames[0];
						}
						else
						{
							playerName =Game.teamName;
						}

						if(GameState.languageIndex==2)
						{
							playerName =new StringBuffer().append("\u00a1 ").append(playerName).toString();
						}

						text =Game.turnOver ? Strings.get("msg.game_won") : Strings.get("msg.game_point");

						break;
					case 2:

						text =Strings.get("msg.game_draw");

						break;
					case 5:

						text = new StringBuffer().append(Strings.get("msg.puzzle_result")).append(
						Strings.get("msg.puzzle_won")).toString();

						break;
					case 6:

						text = new StringBuffer().append(Strings.get("msg.puzzle_result")).append(' '
						).append(Strings.get("msg.puzzle_failed")).toString();

						break;
					default:

						break;
				}

				drawPopup(graphics,new StringBuffer().append(playerName).append(text).toString(),blackFont,-1,0);

				String leftKey;

				switch(Game.gameMode)
				{
					case 1:

						leftKey =Game.turnOver ? Strings.get("menu.ok") : Strings.get("softkey.next");

						break;
					default:

						leftKey =Game.turnOver ? Strings.get("menu.ok") : Strings.get("softkey.continue");

						break;
				}

				drawSoftkeys(graphics,leftKey,Game.turnOver ? null : Strings.get("menu.quit"));

				return;
			}
			case 6:
			{
				drawPopup(graphics,Strings.get("msg.pause"),blackFont,-1,0);

				// Each paused frame sets screenReady, so the next frame repaints the full
				// background and the popup disappears once play resumes.
				screenReady =true;

				drawSoftkeys(graphics,Strings.get("menu.quit"),Strings.get("menu.back"));

				return;
			}
			case 7:
			{
				drawPopup(graphics,Game.message,smallFont,0,0);

				drawSoftkeys(graphics,Strings.get("menu.ok"),null);

				break;
			}
			case 8:
			case 9:
			{
				// State 9 shows points and only OK; state 8 shows stars and also offers quit.
				drawCupTable(graphics,Game.state==9 ? (byte)0 : (byte)1);

				String rightKey =Game.state==8 ? Strings.get("menu.quit") : null;

				drawSoftkeys(graphics,Strings.get("menu.ok"),rightKey);

				return;
			}
			case 10:
			case 11:

				drawChoice(graphics);

				drawSoftkeys(graphics,Strings.get("menu.ok"),Strings.get("menu.quit"));

				return;
			case 12:
			{
				String text =Game.turnResult==0 ? Strings.get("msg.congratulations") : Strings.get("msg.cup_lost");

				drawPopup(graphics,new StringBuffer().append(text).append("\n").append(Strings.get("msg.score")).append(
				" ").append(Game.score).toString(),blackFont,-1,0);

				drawSoftkeys(graphics,Strings.get("menu.ok"),null);

				return;
			}
			default:

				break;
		}
	}

	/**
	 * The bar is 20 pixels wide at 25000 ms, so Game.timeLeft above 25000 makes the clip width
	 * negative. The image holds three 13-pixel rows: full, home and away.
	 */
	private final void drawTimer(Graphics graphics)
	{
		// Example: 12500 ms left gives 10, so the first 10 pixels from x 56 show the side's row
		// and the last 10 up to x 76 show the full row.
		int barWidth =(int)(Game.timeLeft*20/25000L);

		boolean isHomeTurn;

		if(Game.gameMode==2)
		{
			isHomeTurn =Game.currentPlayer==0;
		}
		else
		{
			isHomeTurn =Game.startsWithHuman;
		}

		Image image =getImage(21);

		// The home row is chosen on player 0's turn in two-player mode, or when the human starts
		// otherwise.
		int imageCellHeight = isHomeTurn ? 1 : 2;

		graphics.setClip(56,11,20-barWidth,13);

		graphics.drawImage(image,56,11-imageCellHeight*13,Graphics.LEFT|Graphics.TOP);

		graphics.setClip(76-barWidth,11,barWidth,13);

		graphics.drawImage(image,56,11,Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * Draws one 58x14 side panel with name, team icon and score digit. panelX is offset on the
	 * left and 74-offset on the right: offset 2 gives 2 and 72, offset -8 gives -8 and 82, sliding
	 * both panels outward.
	 */
	private final void drawPlayerStatus(Graphics graphics,String text,String score,int offset,
	boolean leftSide)
	{
		int frame = leftSide ? 0 : 1;

		int panelX = leftSide ? offset : 74-offset;

		graphics.setClip(panelX,10,58,14);

		graphics.drawImage(getImage(17),panelX-frame*58,10,Graphics.LEFT|Graphics.TOP);

		int textX = leftSide ? panelX+38 : panelX+58-38;

		int textAnchor = leftSide ? Graphics.RIGHT : Graphics.LEFT;

		graphics.setClip(leftSide ? textX-37 : textX,12,37,176);

		// names too long for the left panel are left-aligned instead
		if(leftSide&&smallFont.stringWidth(text)>37)
		{
			textX -=37;

			textAnchor =Graphics.LEFT;
		}

		smallFont.drawTextClipped(graphics,text,textX,12,Graphics.TOP|textAnchor);

		// The icon sits next to the name area, mirrored on the right panel.
		int iconX = leftSide ? panelX+39 : panelX+58-39-9;

		graphics.setClip(iconX,12,9,9);

		graphics.drawImage(getImage(18),iconX-frame*9,12,Graphics.LEFT|Graphics.TOP);

		if(score!="")
		{
			int digitX = leftSide ? panelX+50 : panelX+58-50-4;

			// The score value selects a 4-pixel cell of the digit sheet: 3 shifts it 12 pixels.
			int digitOffset = 4*Integer.parseInt(score);

			graphics.setClip(digitX,12,4,7);

			graphics.drawImage(getImage(24),digitX-digitOffset,12,Graphics.LEFT|Graphics.TOP);
		}
	}

	private final void drawStatusBar(Graphics graphics)
	{
		// In puzzle mode with currentLevel below 50, the panels keep offset 2 even while aiming.
		boolean showsScore = !(Game.gameMode==3&&Game.currentLevel<50);

		int offset;

		// Offset -8 applies in state 2, or in state 6 entered from state 2.
		if(showsScore&&(Game.state==2||Game.state==6&&Game.previousState==2))
		{
			offset =-8;
		}
		else
		{
			offset =2;
		}

		String homeName = Game.gameMode==2 ? Game.teamNames[0] : GameState.nickname.length()!=0 ? GameState.nickname : Strings.get("default_player_name");

		String awayName = Game.gameMode==2 ? Game.teamNames[1] : Game.teamName;

		// Whichever side starts with the human draws on the left; puzzle mode passes an empty
		// score so no digit is drawn.
		drawPlayerStatus(graphics,homeName,Game.gameMode==3 ? "" : String.valueOf(Game.homePoints),offset,Game.startsWithHuman);

		drawPlayerStatus(graphics,awayName,Game.gameMode==3 ? "" : String.valueOf(Game.awayPoints),offset,!Game.startsWithHuman);
	}

	/**
	 * Outside state 4 the whole field is repainted each frame. In state 4 only the seven
	 * rectangles drawGlobule recorded on the last frame are repainted, unless needsFullRedraw asks
	 * for one full paint.
	 */
	private final void drawField(Graphics graphics,Arena arena)
	{
		if(Game.state==4)
		{
			// only repaint the field behind the globules while they move
			for(int i=0;i<7;i++)
			{
				Globule globule = Game.arena.globules[i];

				graphics.setClip(globule.clipX,globule.clipY,globule.clipW,globule.clipH);

				graphics.drawImage(fieldImage,66,fieldImageY,Graphics.HCENTER|Graphics.TOP);
			}

			if(!needsFullRedraw)
			{
				return;
			}

			needsFullRedraw =false;
		}

		graphics.setClip(0,0,132,176);

		graphics.drawImage(fieldImage,66,fieldImageY,Graphics.HCENTER|Graphics.TOP);
	}

	/**
	 * Picks the sprite frame from type, index, blink and movement state. It records the drawn
	 * rectangle so drawField can repaint only that area on the next moving frame.
	 */
	private final void drawGlobule(Graphics graphics,Globule globule)
	{
		projectPoint(globule.x,globule.y);

		int srcX = 0;

		int srcY = 0;

		int width = 10;

		int height = 12;

		switch(globule.type)
		{
			case 0:
			{
				boolean firstRow =globule.index<=2;

				srcY = firstRow ? 0 : 12;

				int blinkBase = firstRow ? 0 : 5;

				// Blink frames are 8x8 on row 24, five per team row. They are used when scored
				// or when no movement animation is running.
				if(globule.blinkState!=-1&&(globule.pocketed!=-1||globule.moveFrame==-1))
				{
					srcX = (blinkBase+globule.blinkState)*8;

					srcY = 24;

					width = 8;

					height = 8;

					break;
				}

				if(globule.moveFrame!=-1)
				{
					int frameBase =0;

					// angle is a direction in steps of 128. Each direction owns three
					// 10-pixel columns, and moveFrame picks one.
					switch(globule.angle)
					{
						case 0:

							frameBase =4;

							break;
						case 128:

							frameBase =7;

							break;
						case 256:

							frameBase =1;

							break;
						case 384:

							frameBase =10;

							break;
						default:

							break;
					}

					// The lookup assumes moveFrame stays in 0..2, counting down from its start
					// value.
					srcX = (frameBase+globule.moveFrame)*10;
				}

				break;
			}
			// Type 1 uses a fixed 4x4 cell at (80,24).
			case 1:

				width =4;

				height =4;

				srcX = 80;

				srcY = 24;

				break;
			default:

				break;
		}

		// The sprite is centred on the projected point.
		int x =projectedX-(width>>1);

		int y =projectedY-(height>>1);

		graphics.setClip(x,y,width,height);

		graphics.drawImage(getImage(16),x-srcX,y-srcY,Graphics.LEFT|Graphics.TOP);

		globule.clipX = x;

		globule.clipY = y;

		globule.clipW = width;

		globule.clipH = height;
	}

	/**
	 * Draws the aim arrow twice, a shadow and then the arrow, in quarter units around x,y.
	 */
	private final void drawAimArrow(Graphics graphics,int x,int y,short dirX,short dirY,
	int power)
	{
		// The direction is a 1024-scaled unit vector. The head half-width is 2048 units and the
		// full-power shaft is 20480 units, scaled by power/Game.fullPower.
		int headX = dirX*2048>>10;

		int headY = dirY*2048>>10;

		int lengthX = (dirX*20480>>10)*power/Game.fullPower;

		int lengthY = (dirY*20480>>10)*power/Game.fullPower;

		graphics.setClip(0,0,132,176);

		// shadow first, then the arrow itself
		graphics.setColor(-6373056);

		// The shadow's 1024 units become 256 after the divide by 4 and 256*128>>15 = 1 pixel after
		// projection; likewise the full shaft is 20 pixels and the head half-width 2.
		drawArrowOutline(graphics,x,y+1024,lengthX,lengthY,headX,headY);

		graphics.setColor(-1);

		drawArrowOutline(graphics,x,y,lengthX,lengthY,headX,headY);
	}

	/**
	 * Endpoints come in quarter units; each is divided by 4 and projected before the line is
	 * drawn.
	 */
	private final void drawProjectedLine(Graphics graphics,int x1,int y1,int x2,int y2)
	{
		projectPoint(x1>>2,y1>>2);

		x1 = projectedX;

		y1 = projectedY;

		projectPoint(x2>>2,y2>>2);

		x2 = projectedX;

		y2 = projectedY;

		graphics.drawLine(x1,y1,x2,y2);
	}

	/**
	 * Outlines an arrow whose shaft is the vector (width,height) and whose head half-width is
	 * (centerX,centerY), with (centerY,-centerX) as the perpendicular. Six segments run up one
	 * shaft side, out to a barb, to the tip at the shaft end plus three head vectors, back to the
	 * other barb, in to the shaft and down to the start.
	 */
	private final void drawArrowOutline(Graphics graphics,int x,int y,int width,int height,int centerX,
	int centerY)
	{
		drawProjectedLine(graphics,x+centerY,y-centerX,x+width+centerY,y+height-centerX);

		drawProjectedLine(graphics,x+width+centerY,y+height-centerX,x+width+(centerY<<1),y+height-(centerX<<1));

		drawProjectedLine(graphics,x+width+(centerY<<1),y+height-(centerX<<1),x+width+centerX+(centerX<<1),y+height+
		centerY+(centerY<<1));

		drawProjectedLine(graphics,x+width+centerX+(centerX<<1),y+height+centerY+(centerY<<1),x+width-(centerY<<1),
		y+height+(centerX<<1));

		drawProjectedLine(graphics,x+width-(centerY<<1),y+height+(centerX<<1),x+width-centerY,y+height+centerX);

		drawProjectedLine(graphics,x+width-centerY,y+height+centerX,x-centerY,y+centerX);
	}

	/**
	 * Scales logical coordinates by 128/32768 = 1/256 around x 66 and y horizonY: logical x 2560
	 * lands at 66+10 = 76.
	 */
	public final void projectPoint(int logicalX,int logicalY)
	{
		projectedX =(logicalX*128>>15)+66;

		projectedY =(logicalY*128>>15)+horizonY;
	}

	/**
	 * The layout is fixed, so size changes are ignored.
	 */
	public final void sizeChanged(int w,int h)
	{}

	/**
	 * Only the match screen records a pause request, stamped with the inherited frame time.
	 */
	public final void requestPause()
	{
		if(Game.currentState==2)
		{
			pauseRequested =true;

			pressTimer =frameTime;
		}
	}

	/**
	 * On becoming visible, screenReady forces a full match repaint and forceRedraw a full menu
	 * background.
	 */
	public final synchronized void showNotify()
	{
		super.showNotify();

		screenReady =true;

		forceRedraw =true;
	}

	/**
	 * After the superclass updates keyStates, the first set key among 14, 13, 15 and 16 marks its
	 * arrow pressed and stores the time drawArrows uses to release it. Keys 15 and 16 also flip
	 * the credits page in state 6. forceRedraw is set on every key.
	 */
	public final void keyPressed(int keyCode)
	{
		super.keyPressed(keyCode);

		if(keyStates[14])
		{
			arrowStates[1] = 1;

			buttonPressTimes[1]=System.currentTimeMillis();
		}
		else if(keyStates[13])
		{
			arrowStates[0] = 1;

			buttonPressTimes[0]=System.currentTimeMillis();
		}
		else if (keyStates[15])
		{
			buttonAnimStates[0] = 1;

			buttonPressTimes[0] = System.currentTimeMillis();

			if(GameState.state==6)
			{
				creditsPage =creditsPage==0 ? 1 : 0;

				creditsNeedRedraw =true;
			}
		}
		else if(keyStates[16])
		{
			buttonAnimStates[1] = 1;

			buttonPressTimes[1]=System.currentTimeMillis();

			if(GameState.state==6)
			{
				creditsPage =creditsPage==0 ? 1 : 0;

				creditsNeedRedraw =true;
			}
		}

		forceRedraw =true;
	}

	/**
	 * Reads a whole resource into a byte array; a missing resource gives null and a read error
	 * returns the bytes read so far.
	 */
	private static final byte[] readResource(String path)
	{
		InputStream resourceStream =path.getClass().getResourceAsStream(path);

		if(resourceStream==null)
		{
			return null;
		}

		DataInputStream source = new DataInputStream(resourceStream);

		ByteArrayOutputStream dest = new ByteArrayOutputStream();

		try
		{
			for(int byteRead=source.read();byteRead!=-1;byteRead=source.read())
			{
				dest.write((byte)byteRead);
			}

			source.close();
		} catch(IOException ioexception)
		{}

		return dest.toByteArray();
	}

	/**
	 * The CRC table is needed only while tinting; loadTeamImages builds it before and drops it
	 * after.
	 */
	public final static void createCrcTable()
	{
		buildCrcTable();
	}

	/**
	 * Drops the table and asks for garbage collection to free it.
	 */
	public final static void releaseCrcTable()
	{
		crcTable =null;

		System.gc();
	}

	// recolours the palette of a PNG file held in memory and recomputes the palette chunk's CRC
	private final static Image createTintedImage(byte[] data,int tint,int blend)
	{
		// Works on a copy so the caller's sheet bytes stay untinted for the next team.
		byte[] copy=new byte[data.length];

		System.arraycopy(data,0,copy,0,data.length);

		int tintRed = (tint&0xff0000)>>16;

		int tintGreen = (tint&0xff00)>>8;

		int tintBlue = tint&0xff;

		int blendRed = (blend&0xff0000)>>16;

		int blendGreen = (blend&0xff00)>>8;

		int blendBlue = blend&0xff;

		// skip the PNG signature
		int offset=0;

		offset +=8;

		byte[] palette = null;

		int paletteOffset=-1;

		int chunkType = -1;

		while(chunkType!=0x49454E44) // "IEND"
		{
			// Each chunk is 4 length bytes, 4 type bytes, data and a 4-byte CRC, hence the 12
			// added to reach the next chunk.
			int chunkStart=offset;

			int chunkLength=readBigEndianInt(copy,offset);

			offset +=4;

			chunkType=readBigEndianInt(copy,offset);

			offset +=4;

			if(chunkType==0x504C5445) // "PLTE"
			{
				paletteOffset=offset;

				palette = new byte[chunkLength];

				for(int k=0;k<chunkLength;k++)
				{
					palette[k]=copy[offset++];
				}

				break;
			}

			offset =chunkStart+chunkLength+12;
		}

		int writePos = paletteOffset;

		for(int i=0;i<palette.length;i += 3)
		{
			int red=palette[i+0]&0xff;

			int green=palette[i+1]&0xff;

			int blue;

			// entries with full blue (except white) are shaded with the tint and mixed with the blend colour
			if((blue=palette[i+2]&0xff)==255&&(red!=255||green!=255))
			{
				// Red acts as brightness and green as a 0..100 blend percentage. Example: entry
				// (200,25,255) with tint red 255 gives 255*200>>8 = 199, mixed as (199*75 + blend
				// red*25)/100.
				int shadedRed = tintRed*red>>8;

				int shadedGreen = tintGreen*red>>8;

				int shadedBlue = tintBlue*red>>8;

				int mixedRed = (shadedRed*(100-green)+blendRed*green)/100;

				int mixedGreen = (shadedGreen*(100-green)+blendGreen*green)/100;

				int mixedBlue = (shadedBlue*(100-green)+blendBlue*green)/100;

				red = mixedRed;

				green = mixedGreen;

				blue = mixedBlue;
			}

			copy[writePos++]=(byte)red;

			copy[writePos++]=(byte)green;

			copy[writePos++]=(byte)blue;
		}

		// The CRC covers the 4 type bytes and the palette data; it is written big-endian right
		// after the palette.
		int crc = computeCrc32(copy,paletteOffset-4,palette.length+4);

		copy[writePos++] = (byte)((crc&~0xffffff)>>24);

		copy[writePos++] = (byte)((crc&0xff0000)>>16);

		copy[writePos++] = (byte)((crc&0xff00)>>8);

		copy[writePos]=(byte)(crc&0xff);

		try
		{
			// Returns null if the platform rejects the modified PNG.
			return Image.createImage(copy,0,copy.length);
		} catch(Exception exception)
		{
			return null;
		}
	}

	/**
	 * Builds a big-endian int; each byte is masked after the sign extension of the shift.
	 */
	private final static int readBigEndianInt(byte[] array,int offset)
	{
		return array[offset+0]<<24&~0xffffff|array[offset+1]<<16&0xff0000|array[offset+2]<<8&0xff00
				|array[offset+3]&0xff;
	}

	/**
	 * Table-driven CRC-32 as PNG uses it: start with all bits set, fold in each byte, invert at
	 * the end. crcTable must be built first.
	 */
	private final static int computeCrc32(byte[] array,int offset,int length)
	{
		int newCRC =-1;

		for(int i=offset;i<offset+length;i++)
		{
			newCRC = ((newCRC>>>8)&0xffffff)^crcTable[(newCRC^array[i])&0xff];
		}

		return ~newCRC;
	}

	/**
	 * Fills the table for the reflected CRC-32 polynomial 0xEDB88320, shifting each byte value
	 * eight times.
	 */
	private final static void buildCrcTable()
	{
		crcTable =new int[256];

		for(short tableIndex=0;tableIndex<256;tableIndex++)
		{
			int crc =tableIndex;

			byte bit =1;

			do
			{
				if((crc&1)==1)
				{
					crc=(crc>>>1)^0xedb88320;
				}
				else
				{
					crc >>>= 1;
				}

				bit++;
			} while(bit<9);

			crcTable[tableIndex]=crc;
		}
	}

	/**
	 * Builds the index-to-path table and an empty cache once; later calls return at once. Slots 4
	 * and 12 have no path.
	 */
	private final static void initImagePaths()
	{
		if(imagePaths!=null)
		{
			return;
		}

		imagePaths = new String[33];

		imagePaths[0]= "/logo2.png";

		imagePaths[1] = "/logo3.png";

		imagePaths[2]= "/splash.png";

		imagePaths[5]= "/background.png";

		imagePaths[7]= "/menuItemArrow.png";

		imagePaths[20]= "/popupQueue.png";

		imagePaths[28]= "/largeScrollBar.png";

		imagePaths[29] = "/smallScrollBar.png";

		imagePaths[22]= "/bannerTeam.png";

		imagePaths[23] = "/globulosTeam.png";

		imagePaths[9]= "/menuItems.png";

		imagePaths[26]= "/softkeyMenu.png";

		imagePaths[24]= "/score.png";

		imagePaths[21]= "/settingsTimeout.png";

		imagePaths[17]= "/status_bg.png";

		imagePaths[14]= "/menuFieldsArrows.png";

		imagePaths[6]= "/reliefMenu_bg.png";

		imagePaths[3]= "/logo.png";

		imagePaths[8]= "/menuTitle.png";

		imagePaths[19]= "/popup.png";

		imagePaths[16]= "/globulosAll.png";

		imagePaths[18]= "/status_icons.png";

		imagePaths[27]= "/stars.png";

		imagePaths[15]= "/menuFields.png";

		imagePaths[10]= "/paper.png";

		imagePaths[25]= "/gameBg.png";

		imagePaths[13] = "/titleArrows.png";

		imagePaths[11] = "/menuVerticalArrows.png";

		imagePaths[30] = "/splashRedGlob.png";

		imagePaths[31] = "/splashYellowGlob.png";

		imagePaths[32] = "/splashBall.png";

		imageCache = new Image[33];

		for(int i=0;i<33;i++)
		{
			imageCache[i] =null;
		}
	}

	/**
	 * Returns null when the image can't be loaded, for any reason.
	 */
	private final static Image loadImage(String path)
	{
		Image result = null;

		try
		{
			result =Image.createImage(path);
		} catch(Throwable e)
		{}

		return result;
	}

	/**
	 * Loads on first use; a failed load leaves null, which is tried again on the next call.
	 */
	public final static Image getImage(int index)
	{
		if(imageCache[index]==null)
		{
			loadImageAt(index);
		}

		return imageCache[index];
	}

	private final static void loadImageAt(int index)
	{
		if(imageCache[index]!=null)
		{
			return;
		}

		imageCache[index] = loadImage(imagePaths[index]);
	}

	private final static void unloadImage(int index)
	{
		imageCache[index]=null;
	}

	/**
	 * Drops the intro images and arrays and logos 0..2, and clears splashShown.
	 */
	public final void releaseSplash()
	{
		unloadImage(30);

		unloadImage(31);

		unloadImage(32);

		introCurrentPositions=null;

		introStartPositions=null;

		introEndPositions=null;

		introImageIds=null;

		unloadImageRange(0,2);

		splashShown=false;

		System.gc();
	}

	/**
	 * Unloads indices 3..13.
	 */
	public final void releaseMenuImages()
	{
		unloadImageRange(3,13);

		System.gc();
	}

	/**
	 * Releases the field backdrop, the match message and images 16..27.
	 */
	public final void releaseGameImages()
	{
		fieldImage =null;

		Game.message =null;

		unloadImageRange(16,27);

		System.gc();
	}

	public final void releaseFieldImages()
	{
		unloadImageRange(14,15);

		System.gc();
	}

	/**
	 * Each of these releases drops a text screen's team sheets and clears its flag, so the next
	 * showing loads them again.
	 */
	public final void releaseCredits()
	{
		unloadTeamImages(creditsImageGroup);

		creditsShown =false;

		System.gc();
	}

	public final void releaseHelp()
	{
		unloadTeamImages(helpImageGroup);

		helpShown =false;

		System.gc();
	}

	public final void releaseHighscores()
	{
		unloadTeamImages(highscoreImageGroup);

		highscoresShown =false;

		System.gc();
	}

	/**
	 * Both ends are inclusive.
	 */
	private final void unloadImageRange(int startIdx,int endIdx)
	{
		for(int i=startIdx;i<=endIdx;i++)
		{
			unloadImage(i);
		}
	}

	/**
	 * Tints the three sheet types for each listed group, skipping slots already loaded. Looping by
	 * type first lets one read of each sheet serve every group, as createTintedImage works on a
	 * copy. Each group's first colour is the tint and the sheet's key the blend.
	 */
	public final void loadTeamImages(int[] teams)
	{
		createCrcTable();

		for(int imageType=0;imageType<3;imageType++)
		{
			byte[] sheetData=null;

			for(int j=0;j<teams.length;j++)
			{
				// panelImages holds 3 images per team (top/bottom, left/right, list arrows). 15
				// slots allow groups 0..4.
				int imageIndex=teams[j]*3+imageType;

				if(panelImages[imageIndex]==null)
				{
					if(sheetData==null)
					{
						sheetData=readResource(panelSheetPaths[imageType]);
					}

					panelImages[imageIndex] = createTintedImage(sheetData,teamColorPairs[teams[j]*2+0],
					panelSheetKeys[imageType]);
				}
			}
		}

		releaseCrcTable();
	}

	/**
	 * Clears the three sheet slots of each listed group; images already copied into the current
	 * theme fields stay there.
	 */
	public final void unloadTeamImages(int[] teams)
	{
		for(int i=0;i<teams.length;i++)
		{
			for(int imageType=0;imageType<3;imageType++)
			{
				int imageIndex=teams[i]*3+imageType;

				panelImages[imageIndex]=null;
			}
		}
	}
}
