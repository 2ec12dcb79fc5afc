package unnamed;

/**
 * What the menus need from the game: its canvas, splash and help page counts, sound tracks, menu
 * ids with their labels and titles, its commands, the frame of a running game and saving on exit.
 */
public interface Screen 
{
	public MenuScreen createCanvas();
	public void attachCanvas(MenuScreen canvas);
	
	public byte getSplashCount();

	public boolean tick();
	
	public int getTrackCount();
	public int[] getMenuIds();
	public int[] getSubmenuIds(int menuId);
	
	public String getLabel(int id);
	public String getTitle(int id);
	public int getHelpPageCount();
	public void onCommand(int id);
	
	public void startGame();	
	public void initResources();
	public void releaseImages();	
	public void saveOnExit();
    public boolean isPlaying();
}
