package unnamed;

// A single row in the main menu — either a single item or an expandable group.
final class MenuRow
{
	final MainMenu owner;
	int[] itemIds;       // sprite frame indices for menu items in this row
	int[] xs;            // animated X positions (parallel to itemIds)
	int[] ys;            // animated Y positions (parallel to itemIds)
	int selected;        // currently selected item index within this row
	boolean expanded;    // whether sub-items are showing

	MenuRow(MainMenu owner, int[] menuIds, int startX, int y)
	{
		this.owner = owner;
		// Every item starts at the center x of the head frame, so sub-items start stacked under
		// it.
		int centerX = startX + (owner.menuSprites.getWidth(menuIds[0]) >> 1);
		this.itemIds = menuIds;
		this.xs = new int[menuIds.length];
		this.ys = new int[menuIds.length];
		for (int i = 0; i < menuIds.length; i++)
		{
			this.xs[i] = centerX;
			this.ys[i] = y;
		}
	}
}
