package unnamed;

/**
 * Implemented by each screen. It exposes its view, scores, level data and indexed labels for menu
 * lists.
 */
public interface Screen 
{
	public Input getView();
	public void setView(Input newView);
	
	public byte getLevel();

	public boolean isFinished();
	
	public int getScore();
	public int[] getScores();
	public int[] getLevelData(int level);
	
	public String getLabel(int index);
	public String getTitle(int index);
	public int getCount();
	public void setIndex(int index);
	
	public void reset();	
	public void update();
	public void render();	
	public void onEnter();
    public boolean isBusy();
}
