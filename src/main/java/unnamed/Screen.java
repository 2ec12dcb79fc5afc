package unnamed;

/**
 * Implemented by each screen. It exposes its view, scores, level data and indexed labels for menu
 * lists.
 */
public interface Screen 
{
	public MenuScreen createKeys();
	public void attachKeys(MenuScreen input);
	
	public byte getPlayerCount();

	public boolean tick();
	
	public int getStyle();
	public int[] getMenuIds();
	public int[] getSubmenuIds(int menuId);
	
	public String getLabel(int index);
	public String getTitle(int index);
	public int getOrder();
	public void onCommand(int id);
	
	public void onCancel();	
	public void initResources();
	public void flushPending();	
	public void saveOnExit();
    public boolean isPlaying();
}
