package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Base of the game canvas: key states and presses, the menus, name entry, text wrapping and
 * scrolling, record stores, and a paint that draws each menu state (GameState.state) through the
 * subclass's draw methods. Everything is drawn into a 132x176 buffer that keeps the last frame, as
 * the subclass redraws only the parts that changed.
 */
public abstract class MenuScreen extends Canvas
{
	/**
	 * Key indices: 0-9 the digit keys, 10 '*', 11 left softkey, 12 right softkey, 13 up, 14 down,
	 * 15 left, 16 right, 17 fire, 19 '#'.
	 */
	public boolean[] keyStates=new boolean[20];

	/**
	 * Presses that arrived since the last tick, and those that the current frame reads.
	 */
	private boolean[] newPresses=new boolean[20];

	/**
	 * Only tick swaps this array in, so the presses a frame reads stay fixed while keys arrive on
	 * the event thread.
	 */
	private boolean[] presses=new boolean[20];

	/**
	 * hideNotify sets this flag, and nothing here clears it.
	 */
	public static boolean stopSoundRequested=false;

	/**
	 * This is the wall-clock time in milliseconds of the last tick.
	 */
	public long frameTime;

	/**
	 * Non-null while a name is typed (menu state 5).
	 */
	public StringBuffer entry;

	public boolean splashDone;

	private String menuTitle;

	private int[] menuIds;

	private String[] menuLabels;

	/**
	 * This indexes menuIds, and poll keeps it in 0..menuIds.length-1.
	 */
	private int cursor;

	private boolean selected;

	/**
	 * -1 means no key to repeat, so the next digit appends a character rather than cycling one.
	 */
	private int lastTypedKey=-1;

	private long lastTypedTime;

	/**
	 * Indexed by digit key. A first press adds the first character, and quick repeats cycle round:
	 * key 2 gives a, b, c, 2, then a again.
	 */
	private static final String[] keyLetters={"0","1","abc2","def3","ghi4","jkl5","mno6","pqrs7","tuv8","wxyz9"};

	public int lineCount;

	/**
	 * addLineOffset doubles this array when it is full.
	 */
	public int[] lineOffsets=new int[64];

	private String wrappedText;

	private BitmapFont wrappedFont;

	private int wrappedWidth;

	/**
	 * scrollStep keeps this in 0..max(0, textLength-scrollPos).
	 */
	public int scrollOffset;

	public int scrollPos;

	public int textLength;

	public boolean scrollWrap;

	private Image buffer;

	/**
	 * Set before loadResources runs, so a load that throws is not tried again.
	 */
	private boolean resourcesLoaded=false;

	public MenuScreen()
	{
		// The canvas has no title or ticker area, and paint covers the whole 132x176 screen.
		setFullScreenMode(true);
	}

	public abstract void loadResources();

	public abstract boolean drawSplash(Graphics graphics,int step);

	public abstract void drawMenuBackground(Graphics graphics);

	public abstract void drawLogo(Graphics graphics);

	public abstract void drawTitle(Graphics graphics,String text);

	public abstract void drawMenu(Graphics graphics,int level,String[] labels,int selection);

	public abstract void drawSoftkeys(Graphics graphics,String title,String subtitle);

	public abstract void drawNameEntry(Graphics graphics,StringBuffer buffer);

	public abstract void drawCredits(Graphics graphics);

	public abstract void drawHelp(Graphics graphics,int page);

	public abstract void drawTitleArrows(Graphics graphics,boolean showLeft,boolean showRight);

	public abstract void drawMenuText(Graphics graphics,String text);

	public abstract void drawGameScreen(Graphics graphics);

	public abstract void prepareHelp(int page);

	public abstract void requestPause();

	/**
	 * Maps a key code to an index into the key arrays, or -1. Digits, '*', the softkeys and '#'
	 * are matched before getGameAction, so a digit key that the device also maps to a direction
	 * keeps its digit index.
	 */
	private int keyIndex(int keyCode)
	{
		if(keyCode>=Canvas.KEY_NUM0&&keyCode<=Canvas.KEY_NUM9)
		{
			return keyCode-Canvas.KEY_NUM0;
		}

		switch(keyCode)
		{
			case Canvas.KEY_STAR:
				return 10;
			case -6: // left softkey
				return 11;
			case -7: // right softkey
				return 12;
			case Canvas.KEY_POUND:
				return 19;
			default:
				break;
		}

		// 0 is no game action. An invalid code makes getGameAction throw, leaves this at 0, and
		// the method returns -1.
		int gameAction=0;

		try
		{
			gameAction=getGameAction(keyCode);
		}
		catch(IllegalArgumentException e)
		{}

		switch(gameAction)
		{
			case Canvas.UP:
				return 13;
			case Canvas.DOWN:
				return 14;
			case Canvas.LEFT:
				return 15;
			case Canvas.RIGHT:
				return 16;
			case Canvas.FIRE:
				return 17;
			default:
				return -1;
		}
	}

	/**
	 * This is synchronized with tick, so a press is never lost during the array swap.
	 */
	public synchronized void keyPressed(int keyCode)
	{
		int index=keyIndex(keyCode);

		if(index!=-1)
		{
			keyStates[index]=true;

			newPresses[index]=true;
		}
	}

	/**
	 * newPresses is left set, so a key released before the next tick still counts as pressed for
	 * one frame.
	 */
	public synchronized void keyReleased(int keyCode)
	{
		int index=keyIndex(keyCode);

		if(index!=-1)
		{
			keyStates[index]=false;
		}
	}

	/**
	 * A hidden canvas pauses the match and asks the game to stop its sound.
	 */
	protected void hideNotify()
	{
		stopSoundRequested=true;

		requestPause();
	}

	/**
	 * Ends the frame: the presses read in this frame are dropped and those that came since are
	 * handed to the next one.
	 */
	public final synchronized void tick()
	{
		// Swapping the arrays avoids a copy. The array just read is cleared and collects the next
		// frame's presses.
		boolean[] read=presses;

		presses=newPresses;

		newPresses=read;

		for(int i=0;i<newPresses.length;i++)
		{
			newPresses[i]=false;
		}

		frameTime=System.currentTimeMillis();
	}

	public final boolean wasKeyPressed(int key)
	{
		return presses[key];
	}

	public final boolean isKeyDown(int key)
	{
		return keyStates[key];
	}

	/**
	 * Down now, or pressed during the frame, so a short tap counts too.
	 */
	public final boolean isHeld(int key)
	{
		return keyStates[key]||presses[key];
	}

	/**
	 * One step per press: the press is used up.
	 */
	public final boolean consumePress(int key)
	{
		boolean pressed=presses[key];

		presses[key]=false;

		return pressed;
	}

	/**
	 * 11 is the left softkey and 17 is fire.
	 */
	public final boolean isConfirm()
	{
		return presses[11]||presses[17];
	}

	public final boolean isCancel()
	{
		return presses[12];
	}

	public final boolean isBackPressed()
	{
		return isCancel();
	}

	/**
	 * Any key but back.
	 */
	public final boolean isAnyKeyPressed()
	{
		// 12, the right softkey, is skipped.
		for(int i=0;i<presses.length;i++)
		{
			if(presses[i]&&i!=12)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Keeps the arrays, so labels changed afterwards show up.
	 */
	public final void setMenu(String title,int[] ids,String[] labels,boolean reset)
	{
		menuTitle=title;

		menuIds=ids;

		menuLabels=labels;

		// Without a reset the cursor stays put, so the new ids must have more than cursor entries.
		if(reset)
		{
			resetMenu();
		}
	}

	public final void resetMenu()
	{
		cursor=0;

		selected=false;
	}

	/**
	 * Up and down move the cursor round the list, confirm picks the item under it.
	 */
	public final void poll()
	{
		// Adding length-1 keeps the sum non-negative before %. With 4 items, up from 0 gives
		// (0+3)%4 = 3, the last item. An empty menuIds throws ArithmeticException here.
		if(consumePress(13))
		{
			cursor=(cursor+menuIds.length-1)%menuIds.length;
		}

		if(consumePress(14))
		{
			cursor=(cursor+1)%menuIds.length;
		}

		// This is recomputed every poll, so a selection lasts only until the next poll.
		selected=isConfirm();
	}

	public final boolean hasSelection()
	{
		return selected;
	}

	/**
	 * Clearing the flag makes one confirm yield one pick.
	 */
	public final int getSelection()
	{
		selected=false;

		return menuIds[cursor];
	}

	public final void showHelpPage(int page)
	{
		prepareHelp(page);
	}

	/**
	 * Name entry with the phone keys: pressing the same digit key again within tapSeconds gives
	 * the next letter on it, another key adds a character, up to maxLength; left deletes the last
	 * one. Returns true when the name is confirmed.
	 */
	public final boolean editName(int tapSeconds,int maxLength,boolean digitsOnly)
	{
		long now=System.currentTimeMillis();

		for(int key=0;key<10;key++)
		{
			if(presses[key])
			{
				String letters=digitsOnly ? String.valueOf(key) : keyLetters[key];

				int length=entry.length();

				// The window runs from the previous press. With tapSeconds 1, key 2 at 0 ms and
				// 600 ms gives "b". A third press at 1700 ms appends another 'a'.
				if(key==lastTypedKey&&length>0&&now-lastTypedTime<tapSeconds*1000L)
				{
					int next=(letters.indexOf(entry.charAt(length-1))+1)%letters.length();

					entry.setCharAt(length-1,letters.charAt(next));
				}
				else if(length<maxLength)
				{
					entry.append(letters.charAt(0));
				}

				lastTypedKey=key;

				lastTypedTime=now;
			}
		}

		// Resetting lastTypedKey makes the next digit append instead of cycling the new last
		// character.
		if(presses[15]&&entry.length()>0)
		{
			entry.setLength(entry.length()-1);

			lastTypedKey=-1;
		}

		return isConfirm();
	}

	public final void clearScreen(Graphics graphics,int argb)
	{
		// The clip is reset first because drawing text leaves it narrowed, and the fill would
		// otherwise cover only that part. setColor uses only the low 24 bits.
		graphics.setClip(0,0,132,176);

		graphics.setColor(argb);

		graphics.fillRect(0,0,132,176);
	}

	/**
	 * Breaks the text into lines no wider than width, at '\n' and at spaces. lineOffsets gets
	 * lineCount boundaries: line i runs from lineOffsets[i] to lineOffsets[i+1], and a boundary
	 * may sit on the '\n' that ended the line before. Returns false when the same text was laid
	 * out last time.
	 */
	public final boolean wrapText(String text,BitmapFont font,int width)
	{
		// text must be non-null. The font is compared by identity.
		if(text.equals(wrappedText)&&font==wrappedFont&&width==wrappedWidth)
		{
			return false;
		}

		wrappedText=text;

		wrappedFont=font;

		wrappedWidth=width;

		lineCount=0;

		addLineOffset(0);

		int lineStart=0;

		int lastSpace=-1;

		for(int i=0;i<text.length();i++)
		{
			char c=text.charAt(i);

			if(c=='\n')
			{
				// The boundary sits on the '\n' itself, and drawTextLines skips it. For example,
				// "ab\ncd" gives offsets 0, 2, 5.
				addLineOffset(i);

				lineStart=i;

				lastSpace=-1;

				continue;
			}

			if(c==' ')
			{
				lastSpace=i;
			}

			// The break falls after the last space, which ends the line before. A word with no
			// space after lineStart is never broken and may overflow the width.
			if(font.stringWidthRange(text,lineStart,i+1-lineStart)>width&&lastSpace>lineStart)
			{
				addLineOffset(lastSpace+1);

				lineStart=lastSpace+1;

				lastSpace=-1;
			}
		}

		// The closing boundary means there are lineCount-1 lines.
		addLineOffset(text.length());

		return true;
	}

	private final void addLineOffset(int offset)
	{
		// For example, 64 slots grow to 128 and keep the first 64 offsets.
		if(lineCount==lineOffsets.length)
		{
			int[] larger=new int[lineCount*2];

			System.arraycopy(lineOffsets,0,larger,0,lineCount);

			lineOffsets=larger;
		}

		lineOffsets[lineCount++]=offset;
	}

	/**
	 * Draws count lines of the wrapped text from firstLine on, inside the current clip.
	 */
	public final void drawTextLines(Graphics graphics,String text,BitmapFont font,int lineSpacing,int x,int y,
	int firstLine,int count,int anchor)
	{
		int lastLine=Math.min(firstLine+count,lineCount-1);

		int clipX=graphics.getClipX();

		int clipY=graphics.getClipY();

		int clipWidth=graphics.getClipWidth();

		int clipHeight=graphics.getClipHeight();

		for(int line=firstLine;line<lastLine;line++)
		{
			// Each line draws clipped glyph by glyph, which leaves the clip on its last glyph.
			graphics.setClip(clipX,clipY,clipWidth,clipHeight);

			int start=lineOffsets[line];

			// The length check keeps charAt inside the text when a line is empty.
			if(start<lineOffsets[line+1]&&text.charAt(start)=='\n')
			{
				start++;
			}

			font.drawTextClipped(graphics,text.substring(start,lineOffsets[line+1]),x,y,anchor);

			y+=font.glyphHeight+lineSpacing;
		}
	}

	/**
	 * total and visible are heights in pixels; with wrap the text goes round past its end.
	 */
	public final void startScrolling(int total,int visible,boolean wrap)
	{
		textLength=total;

		// scrollPos holds the visible height, which scrollStep uses to bound the offset.
		scrollPos=visible;

		scrollWrap=wrap;

		scrollOffset=0;
	}

	/**
	 * Moves the text by n pixels while down or up is held.
	 */
	public final void scrollStep(int n)
	{
		// range is how far the offset can move, and 0 when the text fits.
		int range=Math.max(0,textLength-scrollPos);

		if(keyStates[14])
		{
			scrollOffset+=n;
		}
		else if(keyStates[13])
		{
			scrollOffset-=n;
		}

		if(scrollWrap)
		{
			// Adding range+1 keeps the value non-negative for a step of at most range+1. With
			// range 100, -3 gives 98 and 103 gives 2.
			scrollOffset=(scrollOffset+range+1)%(range+1);
		}
		else
		{
			// Without wrap, the offset stops at either end.
			scrollOffset=Math.max(0,Math.min(scrollOffset,range));
		}
	}

	/**
	 * Returns null when the record cannot be read.
	 */
	public static final byte[] readRecord(String store,int id)
	{
		// The store must already exist. A missing store or record gives null.
		try
		{
			RecordStore recordStore=RecordStore.openRecordStore(store,false);

			byte[] data=recordStore.getRecord(id);

			recordStore.closeRecordStore();

			return data;
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Writes the record, adding records up to id when the store has fewer. Failures are ignored.
	 */
	public static final void writeRecord(String store,int id,byte[] data)
	{
		try
		{
			RecordStore recordStore=RecordStore.openRecordStore(store,true);

			// Pads the store with copies of data until it has id records. In a fresh store, id 3
			// adds three records and then overwrites record 3.
			while(recordStore.getNumRecords()<id)
			{
				recordStore.addRecord(data,0,data.length);
			}

			recordStore.setRecord(id,data,0,data.length);

			recordStore.closeRecordStore();
		}
		catch(Exception e)
		{}
	}

	protected final void paint(Graphics screen)
	{
		if(buffer==null)
		{
			// The buffer is created at the first paint and kept, so unchanged parts of the last
			// frame stay on screen.
			buffer=Image.createImage(132,176);
		}

		if(!resourcesLoaded)
		{
			// Resources load once, on the first paint, before anything is drawn.
			resourcesLoaded=true;

			loadResources();
		}

		Graphics graphics=buffer.getGraphics();

		String ok=Strings.get("menu.ok");

		String back=Strings.get("menu.back");

		switch(GameState.state)
		{
			case 1:

				// splashDone is never cleared here.
				if(drawSplash(graphics,GameState.splashStep))
				{
					splashDone=true;
				}

				break;
			case 2:
			case 3:
			case 4:
			case 7:

				drawMenuBackground(graphics);

				if(menuTitle==null)
				{
					drawLogo(graphics);
				}
				else
				{
					drawTitle(graphics,menuTitle);
				}

				// The window can ask for a paint before the first menu is set.
				if(menuLabels!=null)
				{
					drawMenu(graphics,GameState.lastCommand,menuLabels,cursor);
				}

				// The right softkey reads quit in state 2. Elsewhere it reads back, or shows no
				// label when the default language is in use.
				drawSoftkeys(graphics,ok,GameState.state==2 ? Strings.get("menu.quit") : MainMenu.usingDefaultLanguage ? null : back);

				break;
			case 5:

				drawMenuBackground(graphics);

				drawTitle(graphics,Strings.get("title.pseudo"));

				drawNameEntry(graphics,entry);

				drawSoftkeys(graphics,ok,back);

				break;
			case 6:

				drawMenuBackground(graphics);

				drawCredits(graphics);

				drawSoftkeys(graphics,null,back);

				break;
			case 8:

				drawMenuBackground(graphics);

				// helpPage is 0-based while drawHelp takes a 1-based page. An arrow shows only
				// where a page lies that way.
				drawHelp(graphics,GameState.helpPage+1);

				drawTitleArrows(graphics,GameState.helpPage>0,GameState.helpPage<GameState.helpPageCount-1);

				drawSoftkeys(graphics,null,back);

				break;
			case 9:

				drawMenuBackground(graphics);

				drawMenuText(graphics,Strings.get("msg.quit"));

				drawSoftkeys(graphics,ok,back);

				break;
			case 11:

				drawGameScreen(graphics);

				break;
			default:

				break;
		}

		// The whole buffer is copied every paint.
		screen.drawImage(buffer,0,0,Graphics.TOP|Graphics.LEFT);
	}
}
