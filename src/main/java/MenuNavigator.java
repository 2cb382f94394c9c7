/*
 * Drives a menu tree for a MIDP screen: buildMenu fills flat node and item tables, handleInput
 * moves a cursor or switches nodes on each call, and paint draws the current node inside an
 * animated panel. Each node has a kind and a range in childIndices that points at item rows. Kind
 * 2 is a scrolling text page. Kinds 1 and 3 also get a stats box from drawDetails, and the
 * remaining kinds show a three-row list. A change of node goes through transitionState, using
 * stepCounter as the shared frame clock: the panel shrinks, the node is swapped, then the panel
 * grows again. A selected item queues its command in pendingIcon, and runCommand retries it until
 * it completes. layoutScreen must run before drawing so that the geometry fields are set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuNavigator
{
	/**
	 * Per-node tables indexed by the values addNode returns, with room for 27 nodes;
	 * nodeChildStart and nodeChildCount give each node's slice of childIndices.
	 */
	public static final byte[] nodeKinds = new byte[27];
	public static final byte[] nodeChildStart = new byte[27];
	public static final byte[] nodeChildCount = new byte[27];
	/**
	 * Item tables hold one entry per addItem call, up to 100. itemDisabled marks an item as skipped
	 * by cursor movement when it is nonzero. itemTarget holds the target node, and itemCommand
	 * holds the command run on selection.
	 */
	public static final short[] itemIds = new short[100];
	public static final byte[] itemDisabled = new byte[100];
	public static final byte[] itemTarget = new byte[100];
	public static final byte[] itemCommand = new byte[100];
	/**
	 * Maps a node's child position to an item index: item i of node n is
	 * childIndices[nodeChildStart[n] + i]. Every get and set accessor below goes through this
	 * indirection.
	 */
	public static final byte[] childIndices = new byte[100];
	/**
	 * Transition phases used by update: 0 is idle, 2 shrinks the panel, 3 means it is closed and
	 * the node swap is due, and 1 grows it again. Starting at 1 makes the first screen open with
	 * the growing animation.
	 */
	public static int transitionState = 1;
	/**
	 * Counts frames within the current phase; handleInput increments it after each update, and
	 * update moves on once it exceeds 4.
	 */
	private static int stepCounter = 0;
	private static int nodeCount = 0;
	private static int itemCount = 0;
	private static int childIndexCount = 0;
	/**
	 * When false, cursor movement stops at the first and last item instead of wrapping around.
	 */
	public static boolean wrapAround = true;
	public static boolean showScrollMarks = true;
	public static int rowHeight;
	public static int textOffset;
	public static int marginX;
	public static int panelX;
	public static int topY;
	public static int bottomY;
	public static int centerY;
	public static int itemsX;
	public static int itemsHeight;
	public static int innerHeight;
	public static int rowCount;
	public static int arrowOffset;
	public static final int[] highlightColors = { 16769731, 16372135, 15647636, 14526834, 15647636, 16372135 };
	public static int panelWidth;
	public static int boxWidth;
	public static int boxX;
	public static int lineSpacing;
	public static int iconX;
	public static int textX;
	/**
	 * Baselines of the four detail rows drawn by drawDetails, relative to the translated detail
	 * box.
	 */
	public static int[] rowY = new int[4];
	/**
	 * Per-row content type chosen by drawDetails; -1 marks an empty row.
	 */
	public static int[] rowTypes = new int[4];
	public static boolean[] rowFlags = new boolean[ 4 ];
	
	/**
	 * These take the values the named fields hold at class initialisation, which is zero for the
	 * layout fields until layoutScreen runs; update recomputes all four on each call.
	 */
	public static int drawX = GameConfig.centerX;
	public static int drawY = bottomY;
	public static int drawWidth = panelX;
	public static int drawHeight = topY;
	public static int currentIcon = 0;
	public static int currentNode = 0;
	/**
	 * Indexes the current node's children, not the item table.
	 */
	public static int cursor = 0;
	/**
	 * pendingNode is the node asked for, and update compares it with currentNode to start a
	 * switch. pendingIcon holds a command number still to run, or -1 when there is none.
	 */
	public static int pendingNode = currentNode;
	public static int pendingIcon = -1;
	/**
	 * Set at the end of handleInput, so during paint they match the node and cursor handled by
	 * that call; drawDetails and paint choose what to show from them.
	 */
	public static int previousCursor = cursor;
	public static int previousNode = currentNode;
	/**
	 * dirty is set by input or by a same-kind node switch, and needsRedraw by a running
	 * transition; paint draws nothing when both are false.
	 */
	public static boolean dirty = true;
	public static boolean needsRedraw = true;
	/**
	 * Node indices returned by addNode in buildMenu; they are -1 until it runs, and any not
	 * assigned there stay -1.
	 */
	public static int rootNode = -1;
	public static int backNode = -1;
	public static int mainNode = -1;
	public static int statsNode = -1;
	public static int settingsNode = -1;
	public static int levelNode = -1;
	public static int levelListNode = -1;
	public static int scoreNode = -1;
	public static int helpNode = -1;
	public static int soundNode = -1;
	public static int modeNode = -1;
	public static int resultNode = -1;
	public static int challengeNode = -1;
	public static int hardNode = -1;
	public static int mediumNode = -1;
	public static int fileNode = -1;
	public static int profileNode = -1;
	public static int easyNode = -1;
	public static int normalNode = -1;
	public static int expertNode = -1;
	public static int bonusNode = -1;
	public static int extraNode = -1;
	public static int finalNode = -1;
	public static int exitNode = -1;
	public static int quitNode = -1;
	public static int backupNode = -1;
	
	/**
	 * Derives all panel and row geometry from the screen size and resets the current node to 0;
	 * paint depends on these fields.
	 */
	public static final void layoutScreen()
	{
				
			rowHeight = 10;
			textOffset = 2;
			// Example for a 240x320 screen: marginX 10, panelX 160, topY 80, bottomY 320 - 10 - 10
			// - 40 = 260, itemsHeight 280, innerHeight 250 and rowCount 25.
			marginX = GameConfig.screenHeight / 32;
			panelX = GameConfig.screenWidth - GameConfig.screenWidth / 3;
			topY = GameConfig.screenHeight / 4;
			bottomY = GameConfig.screenHeight - marginX - 10 - topY / 2;
			centerY = GameConfig.centerY;
			itemsX = panelX;
			itemsHeight = GameConfig.screenHeight - marginX * 2 - 20;
			innerHeight = itemsHeight - 3 * rowHeight;
			rowCount = innerHeight / rowHeight;
			// For the same 320-pixel height, lineSpacing is 36 and the rows sit at 45, 81, 117 and
			// 153: a quarter-line gap at the top, then one lineSpacing apart.
			lineSpacing = GameConfig.screenHeight / 9 + 1;
			showScrollMarks = false;
			arrowOffset = rowHeight * 4 / 2;
			panelWidth = 110;
			boxWidth = 129;
			// Centres the 110-pixel detail box horizontally, e.g. (240 - 110) / 2 = 65.
			boxX = (GameConfig.screenWidth - panelWidth) / 2;
			iconX = panelWidth / 2 - 10;
			textX = panelWidth - 20;
			rowY[0] = lineSpacing / 4 + lineSpacing;
			rowY[1] = lineSpacing / 4 + lineSpacing * 2;
			rowY[2] = lineSpacing / 4 + lineSpacing * 3;
			rowY[3] = lineSpacing / 4 + lineSpacing * 4;
			currentNode = 0;
	}
	
	private static final void resetNodes()
	{
		nodeCount = 0;
		childIndexCount = 0;
	}
	
	private static final void resetItems()
	{
		itemCount = 0;
	}
	
	/**
	 * Appends a node with an empty child range and returns its index, so node indices are fixed by
	 * call order.
	 */
	private static final int addNode(final int kind)
	{
		nodeKinds[nodeCount] = (byte)kind;
		nodeChildStart[nodeCount] = 0;
		nodeChildCount[nodeCount] = 0;
		return nodeCount++;
	}
	
	private static final void addItem(final int itemId, final int target, final int command)
	{
		addItem(itemId, 0, target, command);
	}
	
	/**
	 * Stores the item in the next free row of the item tables and attaches it to whatever node is
	 * in currentNode, so callers must set currentNode first. Target and command are stored as
	 * bytes: -1 means none, and values must fit in -128..127.
	 */
	private static final void addItem(final int itemId, final int disabled, final int target, final int command)
	{
		itemIds[itemCount] = (short)itemId;
		itemDisabled[itemCount] = (byte)disabled;
		itemTarget[itemCount] = (byte)target;
		itemCommand[itemCount] = (byte)command;
		addChildSlot(itemCount, currentNode);
		++itemCount;
	}
	
	// Appends an item to a node's child list and moves the start of the nodes stored after it.
	private static final int addChildSlot(final int itemIndex, final int nodeIndex)
	{
		// The new entry goes directly after the node's last child.
		final int insertAt = nodeChildStart[nodeIndex] + nodeChildCount[nodeIndex];
		int shift;
		for (shift = childIndexCount; shift > insertAt; --shift) {
			childIndices[shift] = childIndices[shift - 1];
		}
		// Example: once rootNode holds slots 0..2, every later node starts at 3. Adding to
		// backNode then inserts at 3 and pushes mainNode and the nodes after it to start at 4.
		for (int otherNode = 0; otherNode < nodeCount; ++otherNode) {
			if (nodeChildStart[otherNode] >= insertAt && otherNode != nodeIndex) {
				++nodeChildStart[otherNode];
			}
		}
		childIndices[insertAt] = (byte)itemIndex;
		++nodeChildCount[nodeIndex];
		return insertAt;
	}
	
	/**
	 * Returns the next child position after cursor whose item is enabled, wrapping past the end
	 * when wrapAround is set; without wrapping it returns cursor unchanged at the end. Example: 4
	 * children with item 0 disabled and cursor 3 steps to 4, wraps to 0, skips it and returns 1.
	 */
	private static final int nextSibling(final int nodeIndex, final int cursor)
	{
		int next = cursor;
		do {
			++next;
			if (next >= nodeChildCount[nodeIndex]) {
				if (!wrapAround) {
					return cursor;
				}
				next -= nodeChildCount[nodeIndex];
			}
		} while (getItemDisabled(nodeIndex, next) != 0);
		return next;
	}
	
	/**
	 * Mirror of nextSibling moving backwards; from 0 with 4 children it wraps to 3.
	 */
	private static final int previousSibling(final int nodeIndex, final int cursor)
	{
		int prev = cursor;
		do {
			--prev;
			if (prev < 0) {
				if (!wrapAround) {
					return cursor;
				}
				prev += nodeChildCount[nodeIndex];
			}
		} while (getItemDisabled(nodeIndex, prev) != 0);
		return prev;
	}
	
	/**
	 * childIndex is a position within the node, e.g. position 5 of mainNode is the sixth item
	 * added while buildMenu had mainNode current.
	 */
	private static final int getItemId(final int nodeIndex, final int childIndex)
	{
		return itemIds[childIndices[nodeChildStart[nodeIndex] + childIndex]];
	}
	
	private static final int getItemTarget(final int nodeIndex, final int childIndex)
	{
		return itemTarget[childIndices[nodeChildStart[nodeIndex] + childIndex]];
	}
	
	private static final int getItemCommand(final int nodeIndex, final int childIndex)
	{
		return itemCommand[childIndices[nodeChildStart[nodeIndex] + childIndex]];
	}
	
	private static final int getItemDisabled(final int nodeIndex, final int childIndex)
	{
		return itemDisabled[childIndices[nodeChildStart[nodeIndex] + childIndex]];
	}
	
	private static final void setItemId(final int nodeIndex, final int childIndex, final int value)
	{
		itemIds[childIndices[nodeChildStart[nodeIndex] + childIndex]] = (short)value;
	}
	
	private static final void setItemTarget(final int nodeIndex, final int childIndex, final int value)
	{
		itemTarget[childIndices[nodeChildStart[nodeIndex] + childIndex]] = (byte)value;
	}
	
	private static final void setItemCommand(final int nodeIndex, final int childIndex, final int value)
	{
		itemCommand[childIndices[nodeChildStart[nodeIndex] + childIndex]] = (byte)value;
	}
	
	private static final void setItemDisabled(final int nodeIndex, final int childIndex, final int value)
	{
		itemDisabled[childIndices[nodeChildStart[nodeIndex] + childIndex]] = (byte)value;
	}
	
	/**
	 * Advances the node-switch state machine and recomputes the animated panel rectangle;
	 * handleInput calls it first each time.
	 */
	public static final void update()
	{
		needsRedraw = (transitionState != 0);
		dirty = (GameConfig.inputState != 0);
		// A switch between nodes of the same kind happens at once, without animation. A switch to
		// a different kind starts the shrink phase, and the swap waits for phase 3.
		if (pendingNode != -1 && pendingNode != currentNode) {
			if (transitionState == 0) {
				if (nodeKinds[currentNode] != nodeKinds[pendingNode]) {
					transitionState = 2;
					stepCounter = 0;
				}
				else {
					currentNode = pendingNode;
					// Node 5 is the index buildMenu gives levelListNode, so with saved slots the
					// cursor starts at the slot just before GameUtil.firstEmptySlot instead of the
					// top.
					if (pendingNode == 5 && GameUtil.hasSlotStats) {
						// With wrapAround set, stepping back then forward lands on the nearest
						// enabled child at or after the start position. An enabled start comes
						// back unchanged, and a disabled one moves forward to the next enabled
						// child.
						cursor = nextSibling(currentNode, previousSibling(currentNode, GameUtil.firstEmptySlot - 1));
					}
					else {
						cursor = nextSibling(currentNode, previousSibling(currentNode, 0));
					}
					dirty = true;
				}
			}
		}
		// Phase 3 is where the node actually changes; the panel then grows from zero in phase 1.
		if (transitionState == 3) {
			transitionState = 1;
			stepCounter = 0;
			currentNode = pendingNode;
			cursor = nextSibling(currentNode, previousSibling(currentNode, 0));
		}
		// Kinds 1 and 2 use the tall centred panel, and any other kind uses the short panel near
		// the bottom.
		final int altLayout = (nodeKinds[currentNode] != 1 && nodeKinds[currentNode] != 2) ? 0 : 1;
		drawX = GameConfig.centerX;
		drawY = ((altLayout != 0) ? centerY : bottomY);
		drawWidth = ((altLayout != 0) ? itemsX : panelX);
		drawHeight = ((altLayout != 0) ? itemsHeight : topY);
		if (transitionState == 2) {
			// Each step removes a quarter of the full height and moves the centre a quarter of the
			// way to bottomY; for a height of 80, step 2 leaves 80 - 20 * 2 = 40.
			drawHeight -= drawHeight / 4 * stepCounter;
			drawY += (bottomY - drawY) / 4 * stepCounter;
		}
		else if (transitionState == 1) {
			// The reverse: the height grows by a quarter per step from zero, and the centre rises
			// from bottomY toward its target.
			drawHeight = 0 + drawHeight / 4 * stepCounter;
			drawY = bottomY - (bottomY - drawY) / 4 * stepCounter;
		}
		// A phase ends once the counter exceeds 4. The rectangle is then pinned to its exact end
		// values, so rounding from the quarter steps does not carry over.
		if (transitionState == 2 && stepCounter > 4) {
			transitionState = 3;
			stepCounter = 0;
			drawHeight = 0;
			drawY = bottomY;
		}
		else if (transitionState == 1 && stepCounter > 4) {
			transitionState = 0;
			stepCounter = 0;
			drawHeight = ((nodeKinds[currentNode] == 0) ? topY : itemsHeight);
			drawY = ((nodeKinds[currentNode] == 0) ? bottomY : centerY);
		}
		// Input is discarded while any transition runs, so keys pressed during the animation have
		// no effect.
		if (transitionState != 0) {
			GameConfig.inputState = 0;
		}
	}
	
	/**
	 * Handles one round of input: update runs first, then only the first matching input bit in the
	 * chain is acted on. After that any pending command runs, item states are refreshed and the
	 * counters are advanced.
	 */
	public static final void handleInput()
	{
		update();
		if ((GameConfig.inputState & 0x8) != 0x0) {
			// On a kind-2 text page the vertical keys scroll the text instead of moving the
			// cursor; text for icon 63 is reloaded 32 pixels wider, as command 17 loads it.
			if (nodeKinds[currentNode] == 2) {
				ScrollList.scrollUp();
				if (currentIcon != 63) {
					ScrollList.loadText(currentIcon, itemsX);
				}
				else {
					ScrollList.loadText(currentIcon, itemsX + 32);
				}
			}
			else {
				cursor = previousSibling(currentNode, cursor);
			}
		}
		else if ((GameConfig.inputState & 0x200) != 0x0) {
			if (nodeKinds[currentNode] == 2) {
				ScrollList.scrollDown();
				if (currentIcon != 63) {
					ScrollList.loadText(currentIcon, itemsX);
				}
				else {
					ScrollList.loadText(currentIcon, itemsX + 32);
				}
			}
			else {
				cursor = nextSibling(currentNode, cursor);
			}
		}
		else if ((GameConfig.inputState & 0x40) != 0x0 || (GameConfig.inputState & 0x2000) != 0x0) {
			// Selecting reads the item's target and command. A target of -1 leaves pendingNode at
			// -1, which update ignores, so command-only items stay on the current node.
			if (nodeKinds[currentNode] != 2) {
				pendingNode = getItemTarget(currentNode, cursor);
				pendingIcon = getItemCommand(currentNode, cursor);
				triggerCommand(pendingNode);
				if (pendingNode == backupNode) {
				}
			}
		}
		else if ((GameConfig.inputState & 0x4000) != 0x0) {
			// Leaving the node reached from settingsNode queues command 19, which waits for the
			// close transition and restores GameFlow.previousState.
			if (previousNode == settingsNode) {
				pendingIcon = 19;
			}
			// mapNode supplies the parent node for back navigation.
			pendingNode = mapNode(currentNode);
		}
		// Clears the input so the same bits are not handled again on the next call.
		GameConfig.inputState = 0;
		// A command that waits for a transition returns false and so stays in pendingIcon, to be
		// retried on each call until the panel has closed.
		if (pendingIcon != -1 && runCommand(pendingIcon)) {
			pendingIcon = -1;
		}
		// Item states follow the GameUtil flags each time, so changes made by a command show
		// without rebuilding the menu.
		updateButtons();
		++stepCounter;
		previousCursor = cursor;
		previousNode = currentNode;
	}
	
	/**
	 * Draws the panel and, once no transition runs, either the detail box, a scrolling text page,
	 * or a three-row window of item labels with a highlight.
	 */
	public static final void paint(final Graphics graphics)
	{
		if (!dirty && !needsRedraw) {
			return;
		}
		final int labelY = bottomY - rowHeight * 3 / 2;
		final int childCount = nodeChildCount[currentNode];
		// The window shows three rows with the cursor in the middle, or on the bottom row when it
		// is at the last child. For example, 5 children with cursor 4 give topIndex 2, and cursor
		// 0 gives -1, clamped to 0.
		int topIndex = (cursor == childCount - 1) ? (cursor - 2) : (cursor - 1);
		if (topIndex < 0) {
			topIndex = 0;
		}
		drawPanel(graphics, drawX, drawY, drawWidth, drawHeight);
		// During an animation only the panel frame is drawn.
		if (transitionState != 0) {
			return;
		}
		if (nodeKinds[currentNode] == 1 || nodeKinds[currentNode] == 3) {
			drawDetails(graphics);
		}
		if (nodeKinds[currentNode] == 2) {
			// Text pages for these nodes are drawn from the screen centre with selected set to 1,
			// instead of starting half the text width to the left.
			if (previousNode != hardNode && previousNode != mediumNode && previousNode != exitNode && previousNode != backupNode && previousNode != quitNode) {
				drawSprite(graphics, currentIcon, GameConfig.centerX - itemsX / 2, centerY - innerHeight / 2, itemsX, rowCount, 0);
			}
			else {
				drawSprite(graphics, currentIcon, GameConfig.centerX, centerY - innerHeight / 2, itemsX, rowCount, 1);
			}
			GameFlow.paintCorners(graphics, 2);
			if (previousNode == exitNode || previousNode == backupNode || previousNode == quitNode) {
				GameFlow.paintCorners(graphics, 1);
			}
			return;
		}
		drawSelectionBar(graphics, labelY, cursor - topIndex);
		// layoutScreen turns showScrollMarks off, which makes both arrows draw at any position.
		// With it on, the up arrow needs cursor > 1 and the down arrow needs cursor < childCount -
		// 2, both only with more than three children.
		if ((cursor > 1 && childCount > 3) || !showScrollMarks) {
			GameUtil.drawImageClipped(graphics, Assets.images[3], GameConfig.centerX - 3, bottomY - arrowOffset - 3, 0, 54, 7, 4);
		}
		if ((cursor < childCount - 2 && childCount > 3) || !showScrollMarks) {
			GameUtil.drawImageClipped(graphics, Assets.images[3], GameConfig.centerX - 3, bottomY + arrowOffset - 1, 7, 54, 7, 4);
		}
		// Labels start one enabled item before the cursor, or two when the cursor is on the last
		// child, which matches topIndex when no items are disabled.
		int shown = (cursor == 0) ? cursor : previousSibling(currentNode, cursor);
		if (cursor == childCount - 1 && childCount >= 3) {
			shown = previousSibling(currentNode, shown);
		}
		// Draws up to three labels, each the next enabled sibling of the one before.
		for (byte visibleCount = (byte)((childCount < 3) ? childCount : 3), i = 0; i < visibleCount; ++i) {
			GameUtil.drawLevelLabel(getItemId(currentNode, shown), GameConfig.centerX, labelY + i * rowHeight + textOffset, 1, 5, 1, graphics);
			shown = nextSibling(currentNode, shown);
		}
		if (Assets.currentLanguage != 127 && previousNode != backNode) {
			GameFlow.paintCorners(graphics, 3);
		}
		else {
			GameFlow.paintCorners(graphics, 1);
		}
	}
	
	/**
	 * Draws a filled panel centred on (centerX, centerY), then frames it with 12-pixel side tiles
	 * and 10-pixel-high top and bottom strips cut from Assets.images[3].
	 */
	public static final void drawPanel(final Graphics graphics, final int centerX, final int centerY, final int width, final int height)
	{
			graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			final int left = centerX - width / 2;
			final int top = centerY - height / 2;
			graphics.setColor(11694391);
			graphics.fillRect(left, top, width, height);
			graphics.setColor(9258253);
			graphics.drawLine(left, top, left + width, top);
			graphics.setColor(10576165);
			graphics.drawLine(left, top + height - 1, left + width, top + height - 1);
			int dx = 0;
			int i = 0;
			Image img = Assets.images[3];
			// Draws height / 12 + 1 tiles per side. The first tile uses source row 10 and the
			// middle ones row 22; a tile that would pass the bottom is pulled up to end flush with
			// it and uses row 34.
			for (i = 0; i <= height / 12; ++i) {
				if (height > 0) {
					int dy = top + i * 12;
					int ty = 0;
					if (i == 0) {
						ty = 10;
					}
					else {
						ty = 22;
					}
					if (dy + 12 >= top + height) {
						dy = top + height - 12;
						ty = 34;
					}
					// Panels shorter than one tile keep the tile at the top edge.
					if (height < 12) {
						dy = top;
					}
					GameUtil.drawImageClipped(graphics, img, left - 12 + 2 + dx, dy, 1, ty, 12, 12);
					dy = top + i * 12;
					ty = 0;
					if (i == 0) {
						ty = 10;
					}
					else {
						ty = 22;
					}
					if (dy + 12 >= top + height) {
						dy = top + height - 12;
						ty = 34;
					}
					if (height < 12) {
						dy = top;
					}
					GameUtil.drawImageClipped(graphics, img, left - 12 + 2 + dx + (width + 12 - 4), dy, 12, ty, 12, 12);
				}
			}
			// The top and bottom strips are 24 pixels wider than the panel, with a 10-pixel cap at
			// each end and 7-pixel middle pieces; for width 110 that is 134 pixels and 134 / 7 - 1
			// = 18 middle pieces.
			int borderWidth = width + 24;
			int l = left - (borderWidth - width) / 2;
			// The top strip sits 10 pixels above the panel, and t + height + 10 places the bottom
			// strip right below the panel's last row.
			int t = top - 10;
			GameUtil.drawImageClipped(graphics, img, l, t, 1, 0, 10, 10);
			GameUtil.drawImageClipped(graphics, img, l, t + height + 10, 1, 0, 10, 10);
			for (int j = 0; j < borderWidth / 7 - 1; ++j) {
				l += 7;
				GameUtil.drawImageClipped(graphics, img, l, t, 9, 0, 7, 10);
				GameUtil.drawImageClipped(graphics, img, l, t + height + 10, 9, 0, 7, 10);
			}
			l = left + width - 10 + (borderWidth - width) / 2;
			GameUtil.drawImageClipped(graphics, img, l, t, 14, 0, 10, 10);
			GameUtil.drawImageClipped(graphics, img, l, t + height + 10, 14, 0, 10, 10);
	}
	
	public static final void drawSprite(final Graphics graphics, final int icon, final int x, final int y, final int width, final int height, final int selected)
	{
		ScrollList.drawText(graphics, x, y + 8, width, height, 5, selected);
	}
	
	/**
	 * The highlight is a 90x10 band centred on the screen, row rows below baseY; the clip is left
	 * set to that band.
	 */
	public static final void drawSelectionBar(final Graphics graphics, final int baseY, final int row)
	{
		final int clipX = GameConfig.centerX - 45;
		final int clipY = baseY + row * rowHeight;
		final int clipW = 90;
		final int clipH = 10;
		graphics.setClip(clipX, clipY, clipW, clipH);
		graphics.setColor(highlightColors[3]);
		graphics.fillRect(clipX, clipY, clipW, clipH);
	}
	
	/**
	 * Reacts only when the value equals backNode and GMIDlet.started is set, then runs command 2
	 * or 3 depending on GMIDlet.resumable; handleInput passes a node index here.
	 */
	public static final void triggerCommand(final int command)
	{
		if (command == backNode && GMIDlet.started) {
			if (GMIDlet.resumable) {
				runCommand(2);
			}
			else {
				runCommand(3);
			}
		}
	}
	
	/**
	 * Jumps straight to phase 3, so the next update swaps to nodeId and plays only the opening
	 * animation.
	 */
	public static final void selectNode(final int nodeId)
	{
		triggerCommand(nodeId);
		transitionState = 3;
		stepCounter = 0;
		pendingNode = nodeId;
	}
	
	/**
	 * Gate for commands that leave the menu. The first call starts the shrink phase, and every
	 * call returns false until update has reached phase 3; the call in the same handleInput pass
	 * then returns true.
	 */
	public static final boolean requestTransition()
	{
		if (transitionState == 3) {
			return true;
		}
		if (transitionState != 2) {
			transitionState = 2;
			stepCounter = 0;
		}
		return false;
	}
	
	/**
	 * Runs a menu command and returns false only while it waits on requestTransition; numbers not
	 * listed do nothing and return true.
	 */
	public static final boolean runCommand(final int command)
	{
		switch (command) {
			case 1: {
				// Command 1 switches the text table using the cursor as its index, reloads the
				// strings and saves stats.
				Assets.loadTextTable(cursor);
				Assets.loadLanguageStrings();
				TextRenderer.reload();
				

				Assets.localizedImages = null;
				GameUtil.saveRecord(GameUtil.serializeStats(false));
				// Retargets rootNode's language items to mainNode. Positions are offset by cursor
				// - Assets.currentLanguage, so when the two match, positions 0 to
				// languageNames.length - 1 are rewritten.
				if (Assets.currentLanguage != 127) {
					for (int slot = 0; slot < Assets.languageNames.length; ++slot) {
						setItemTarget(rootNode, cursor - Assets.currentLanguage + slot, mainNode);
					}
					break;
				}
				break;
			}
			case 5: {
				if (!requestTransition()) {
					return false;
				}
				Options.resumed = false;
				GameFlow.level = 1;
				GameFlow.stage = 1;
				GameFlow.menuMode = 0;
				GameFlow.nextState = 13;
				LevelState.resetState();
				LevelState.levelScore = 0;
				break;
			}
			case 6: {
				if (!requestTransition()) {
					return false;
				}
				Options.resumed = false;
				// The cursor in the level list gives the level, e.g. cursor 3 starts level 4.
				GameFlow.level = cursor + 1;
				GameFlow.stage = 1;
				GameFlow.menuMode = 0;
				GameFlow.nextState = 13;
				LevelState.resetState();
				LevelState.levelScore = 0;
				break;
			}
			case 13: {
				if (!requestTransition()) {
					return false;
				}
				GameFlow.nextState = 13;
				GameFlow.menuMode = 2;
				// Commands 13 and 14 differ only in menuMode (2 or 4), which drawDetails uses to
				// pick its summary rows.
				GameFlow.level = cursor + 1;
				break;
			}
			case 14: {
				if (!requestTransition()) {
					return false;
				}
				GameFlow.nextState = 13;
				GameFlow.menuMode = 4;
				GameFlow.level = cursor + 1;
				break;
			}
			case 17: {
				// Commands 17, 16, 25, 26, 15 and 18 open a text page: each sets currentIcon,
				// resets ScrollList and loads the text for that icon.
				currentIcon = 63;
				ScrollList.reset();
				ScrollList.loadText(currentIcon, itemsX + 32);
				break;
			}
			case 2: {
				GameUtil.soundOn = true;
				if (GameFlow.currentState != 5) {
					GameUtil.syncScreenMode();
					break;
				}
				break;
			}
			case 3: {
				GMIDlet.reset();
				GameUtil.playingTune = 255;
				GameUtil.soundOn = false;
				System.gc();
				break;
			}
			case 4: {
				if (!requestTransition()) {
					return false;
				}
				GameFlow.stopRequested = true;
				break;
			}
			case 7: {
				if (!requestTransition()) {
					return false;
				}
				// Clears every stored result for all 16 levels and saves. It then rebuilds the
				// menu tables without the language items before starting level 1.
				GameUtil.hasSlotStats = false;
				GameUtil.firstEmptySlot = 0;
				for (int level = 0; level < 16; ++level) {
					GameUtil.bestTimes[level] = 0;
					GameUtil.bestPercents[level] = 0;
					GameUtil.bestScores[level] = 0;
					GameUtil.slotStar1[level] = false;
					GameUtil.slotStar2[level] = false;
					GameUtil.slotStar3[level] = false;
					GameUtil.slotStar4[level] = false;
				}
				GameUtil.saveRecord(GameUtil.serializeStats(false));
				updateButtons();
				buildMenu(false);
				GameFlow.nextState = 9;
				GameFlow.menuMode = 0;
				LevelState.resetState();
				LevelState.levelScore = 0;
				GameFlow.level = 1;
				GameFlow.stage = 1;
				GameFlow.nextState = 13;
				Options.progressSaved = false;
				break;
			}
			case 16: {
				currentIcon = 65;
				ScrollList.reset();
				ScrollList.loadText(currentIcon, itemsX);
				break;
			}
			
			case 19: {
				if (!requestTransition()) {
					return false;
				}
				GameUtil.syncScreenMode();
				GameFlow.nextState = GameFlow.previousState;
				break;
			}
			
			case 20: {
				if (!requestTransition()) {
					return false;
				}
				GameFlow.hasScores = false;
				GameFlow.nextState = 1;
				System.out.println("score reset");
				break;
			}
			case 22: {
				Assets.loadLocalizedImages();
				break;
			}
			case 25: {
				currentIcon = -16;
				ScrollList.reset();
				ScrollList.loadText(currentIcon, itemsX);
				break;
			}
			case 26: {
				ScrollList.reset();
				currentIcon = -16;
				ScrollList.lines = null;
				ScrollList.loadText(currentIcon, itemsX);
				break;
			}
			case 15: {
				ScrollList.reset();
				currentIcon = 178;
				ScrollList.lines = null;
				ScrollList.loadText(178, itemsX);
				break;
			}
			case 18: {
				// Cursor -1 is treated as 6, so icons 76 to 82 cover cursor values 0 to 6; cursor
				// 2 loads icon 78.
				int slot = cursor;
				if (slot == -1) {
					slot = 6;
				}
				currentIcon = 76 + slot;
				ScrollList.reset();
				ScrollList.loadText(currentIcon, itemsX);
				break;
			}
		}
		return true;
	}
	
	/**
	 * Rebuilds every node and item from scratch. Creation order fixes the node indices (rootNode
	 * 0, backNode 1, mainNode 2, statsNode 3, levelNode 4, levelListNode 5), and update relies on
	 * 5. Item order within a node fixes the positions that updateButtons rewrites.
	 */
	public static final void buildMenu(final boolean includeItems)
	{
		resetNodes();
		resetItems();
		rootNode = addNode(0);
		backNode = addNode(0);
		mainNode = addNode(0);
		statsNode = addNode(0);
		levelNode = addNode(1);
		levelListNode = addNode(1);
		scoreNode = addNode(1);
		helpNode = addNode(1);
		soundNode = addNode(1);
		modeNode = addNode(1);
		resultNode = addNode(1);
		challengeNode = addNode(1);
		hardNode = addNode(2);
		mediumNode = addNode(2);
		fileNode = addNode(1);
		settingsNode = addNode(0);
		profileNode = addNode(0);
		easyNode = addNode(2);
		normalNode = addNode(2);
		expertNode = addNode(2);
		bonusNode = addNode(2);
		extraNode = addNode(2);
		finalNode = addNode(2);
		backupNode = addNode(2);
		quitNode = addNode(2);
		// Language entries get ids -1, -2 and so on, with command 1. They lead to backNode when
		// Assets.currentLanguage is 127 and to mainNode otherwise.
		if (includeItems) {
			int parentNode = mainNode;
			if (Assets.currentLanguage == 127) {
				parentNode = backNode;
			}
			Assets.loadLocalizedImages();
			currentNode = rootNode;
			for (int i = 0; i < Assets.languageNames.length; ++i) {
				addItem(-i - 1, parentNode, 1);
			}
		}
		if (includeItems) {
			currentNode = backNode;
			addItem(5, mainNode, 3);
			addItem(6, mainNode, 2);
		}
		// updateButtons rewrites mainNode positions 0, 3 and 5, so adding or removing items before
		// them changes what it edits. A 1 passed as the second of four arguments makes an item
		// start disabled, so the cursor skips it.
		currentNode = mainNode;
		addItem(7, -1, 5);
		addItem(8, 1, -1, -1);
		addItem(17, 1, exitNode, 21);
		addItem(10, 1, challengeNode, -1);
		addItem(177, 1, -1, -1);
		addItem(6, -1, 2);
		// The language entry is enabled only when more than one language exists.
		if (Assets.languageNames.length > 1) {
			addItem(176, 0, rootNode, 22);
		}
		else {
			addItem(176, 1, rootNode, 22);
		}
		addItem(12, fileNode, -1);
		addItem(17, 1, exitNode, 21);
		addItem(14, mediumNode, 17);
		addItem(15, hardNode, 16);
		addItem(16, statsNode, -1);
		currentNode = statsNode;
		// An item whose target is mapNode of its own node acts as a back entry.
		addItem(18, mapNode(statsNode), -1);
		addItem(19, -1, 4);
		currentNode = levelNode;
		addItem(20, levelListNode, -1);
		addItem(21, scoreNode, -1);
		addItem(22, mapNode(levelNode), -1);
		currentNode = levelListNode;
		// All 16 level entries start disabled; updateButtons enables those below
		// GameUtil.firstEmptySlot.
		for (int i = 0; i < 16; ++i) {
			addItem(41 + i, 1, -1, 6);
		}
		addItem(62, mapNode(levelListNode), -1);
		currentNode = scoreNode;
		addItem(27, mapNode(scoreNode), -1);
		addItem(28, -1, 7);
		currentNode = challengeNode;
		for (int i = 0; i < 3; ++i) {
			addItem(37 + i, -1, 14);
		}
		addItem(62, mapNode(challengeNode), -1);
		currentNode = fileNode;
		addItem(68, easyNode, 18);
		addItem(69, easyNode, 18);
		addItem(70, 1, -1, -1);
		addItem(71, easyNode, 18);
		addItem(72, 1, -1, -1);
		addItem(73, 1, -1, -1);
		addItem(74, easyNode, 18);
		addItem(62, mapNode(fileNode), -1);
		// settingsNode position 1 is the other slot that updateButtons switches.
		currentNode = settingsNode;
		addItem(121, -1, 19);
		addItem(6, -1, 2);
		addItem(123, profileNode, -1);
		currentNode = profileNode;
		addItem(27, mapNode(profileNode), -1);
		// The build leaves currentNode set to profileNode.
		addItem(29, mainNode, 20);
	}
	
	/**
	 * Brings item ids, commands and disabled flags in line with game state, by fixed positions set
	 * up in buildMenu.
	 */
	public static final void updateButtons()
	{
		int i = 0;
		// The same slot switches between item 6 with command 3 and item 5 with command 2,
		// depending on GameUtil.soundOn.
		if (GameUtil.soundOn) {
			setItemId(mainNode, 5, 6);
			setItemCommand(mainNode, 5, 3);
			setItemId(settingsNode, 1, 6);
			setItemCommand(settingsNode, 1, 3);
		}
		if (!GameUtil.soundOn) {
			setItemId(mainNode, 5, 5);
			setItemCommand(mainNode, 5, 2);
			setItemId(settingsNode, 1, 5);
			setItemCommand(settingsNode, 1, 2);
		}
		// This only enables the challenge entry at mainNode position 3; buildMenu is what sets it
		// back to disabled.
		if (!GameFlow.challengeHidden && GameUtil.firstTierUnlocked) {
			setItemDisabled(mainNode, 3, 0);
		}
		// With saved slot results, the first main item opens levelNode. Without them it has no
		// target and runs command 5, which starts level 1 directly.
		if (GameUtil.hasSlotStats) {
			setItemTarget(mainNode, 0, levelNode);
			setItemCommand(mainNode, 0, -1);
			for (i = 0; i < GameUtil.firstEmptySlot; ++i) {
				setItemDisabled(levelListNode, i, 0);
			}
			return;
		}
		setItemTarget(mainNode, 0, -1);
		setItemCommand(mainNode, 0, 5);
	}
	
	/**
	 * Parent used by back navigation. rootNode returns itself while Assets.currentLanguage is 127,
	 * otherwise mainNode after clearing localizedImages. settingsNode and backNode return
	 * themselves, and any node not listed falls back to mainNode.
	 */
	public static final int mapNode(final int node)
	{
		if (node == rootNode) {
			if (Assets.currentLanguage != 127) {
				Assets.localizedImages = null;
				return mainNode;
			}
			return node;
		}
		else {
			if (node == settingsNode || node == backNode) {
				return node;
			}
			if (node == mainNode) {
				return statsNode;
			}
			if (node == profileNode) {
				return settingsNode;
			}
			if (node == levelListNode || node == scoreNode) {
				return levelNode;
			}
			if (node == modeNode) {
				return helpNode;
			}
			if (node == easyNode || node == normalNode || node == expertNode || node == bonusNode || node == extraNode || node == finalNode) {
				return fileNode;
			}
			return mainNode;
		}
	}
	
	public static final void idle()
	{
		Thread.yield();
	}
	
	/**
	 * Fills rowTypes and value locals from the node and cursor handled last, and overrides them
	 * from LevelState while GameFlow.currentState is 7. It then draws the label, up to four rows
	 * and a blinking line inside the translated detail box.
	 */
	public static final void drawDetails(final Graphics graphics)
	{
		int labelStringId = -1;
		int labelIndex = -1;
		int iconStringId = -1;
		// Rows are reset on each call, and a row left at -1 matches no case in the drawing switch.
		for (int i = 0; i < 4; ++i) {
			rowTypes[i] = -1;
			rowFlags[ i ] = false;
		}
		int levelBestPercent = 0;
		int totalHits = 0;
		int progress = 0;
		int valuePercent = 0;
		int totalScoreValue = 0;
		int totalValue = 0;
		int timeMinutes = 0;
		int totalSeconds = 0;
		int timeSeconds = 0;
		int totalMinutes = -1;
		int blinkStringId = -1;
		if (previousNode == levelNode) {
			rowTypes[0] = 4;
			progress = GameUtil.progressPercent;
			rowTypes[2] = 5;
			totalValue = GameUtil.totalStars;
		}
		else if (previousNode == levelListNode) {
			// Entries below firstEmptySlot show that slot's best results; later ones show overall
			// progress, as levelNode does.
			if (previousCursor < GameUtil.firstEmptySlot) {
				labelStringId = 83;
				labelIndex = previousCursor + 1;
				if (GameFlow.getDefaultMode(previousCursor + 1) == 2) {
					rowTypes[0] = 0;
					valuePercent = GameUtil.bestPercents[previousCursor];
					rowTypes[1] = 2;
					// Stored times are milliseconds: 125000 gives 125 s, drawn as 2 minutes and 5
					// seconds.
					timeSeconds = GameUtil.bestTimes[previousCursor] / 1000 % 60;
					timeMinutes = GameUtil.bestTimes[previousCursor] / 1000 / 60;
				}
				else {
					rowTypes[1] = 2;
					timeSeconds = GameUtil.bestTimes[previousCursor] / 1000 % 60;
					timeMinutes = GameUtil.bestTimes[previousCursor] / 1000 / 60;
				}
				rowTypes[2] = 3;
				totalScoreValue = GameUtil.bestScores[previousCursor];
			}
			else {
				rowTypes[0] = 4;
				progress = GameUtil.progressPercent;
				rowTypes[2] = 5;
				totalValue = GameUtil.totalStars;
			}
		}
		else if (previousNode == scoreNode) {
			rowTypes[0] = 4;
			progress = GameUtil.progressPercent;
			rowTypes[2] = 5;
			totalValue = GameUtil.totalStars;
		}
		else if (previousNode == resultNode) {
			if (previousCursor < 6) {
				labelStringId = 9;
				labelIndex = -1;
			}
			// Cursor 6 shows only the overall total row.
			if (previousCursor != 6) {
				rowTypes[1] = 6;
				timeSeconds = GameUtil.levelBest[previousCursor] / 1000 % 60;
				timeMinutes = GameUtil.levelBest[previousCursor] / 1000 / 60;
			}
			rowTypes[3] = 7;
			totalSeconds = GameUtil.levelBestTotal / 1000 % 60;
			totalMinutes = GameUtil.levelBestTotal / 1000 / 60;
		}
		else if (previousNode == helpNode) {
			labelStringId = 84;
			labelIndex = -1;
			if (previousCursor == 0) {
				labelIndex = GameUtil.lastPlayedSlot;
				rowTypes[1] = 8;
				totalScoreValue = GameUtil.totalScore;
			}
			rowTypes[3] = 9;
			totalValue = GameUtil.maxTotalScore;
		}
		else if (previousNode == soundNode) {
			labelStringId = 84;
			labelIndex = -1;
			rowTypes[3] = 9;
			totalValue = GameUtil.maxTotalScore;
		}
		else if (previousNode == modeNode) {
			labelStringId = 84;
			labelIndex = -1;
			rowTypes[3] = 9;
			totalValue = GameUtil.maxTotalScore;
		}
		else if (previousNode == challengeNode) {
			if (previousCursor < 3) {
				labelStringId = 0;
				labelIndex = -1;
			}
			if (previousCursor != 3) {
				labelIndex = GameUtil.bonusCounts[previousCursor];
				rowTypes[0] = 10;
				totalScoreValue = GameUtil.bonusBest[previousCursor];
			}
			rowTypes[2] = 11;
			totalValue = GameUtil.bonusTotal;
		}
		else if (previousNode == fileNode) {
			rowTypes[0] = 13;
			iconStringId = 75;
		}
		// In state 7 the rows describe the level held in LevelState, replacing what the node
		// chose; menuMode picks the layout.
		switch (GameFlow.currentState) {
			case 7: {
				labelStringId = 83;
				labelIndex = GameFlow.level - 1;
				if (GameFlow.menuMode == 3) {
					labelStringId = 84;
					rowTypes[0] = 12;
					rowTypes[1] = 2;
					timeSeconds = LevelState.shownTime / 1000 % 60;
					timeMinutes = LevelState.shownTime / 1000 / 60;
					rowTypes[2] = 3;
					totalScoreValue = GameUtil.totalScore;
					rowTypes[3] = -1;
				}
				else if (GameFlow.menuMode == 2) {
					labelStringId = 30 + (GameFlow.level - 1);
					rowTypes[0] = 2;
					timeSeconds = LevelState.shownTime / 1000 % 60;
					timeMinutes = LevelState.shownTime / 1000 / 60;
					rowTypes[1] = -1;
					rowTypes[2] = -1;
					rowTypes[3] = -1;
				}
				else if (GameFlow.menuMode == 4) {
					labelStringId = 37 + (GameFlow.level - 1);
					rowTypes[0] = 3;
					totalScoreValue = HudPanel.offset;
					rowTypes[1] = -1;
					rowTypes[2] = -1;
					rowTypes[3] = -1;
				}
				else if (GameFlow.menuMode == 0) {
					if (GameFlow.getDefaultMode(GameFlow.level - 1) == 4) {
						rowTypes[0] = 12;
						rowTypes[1] = 1;
						levelBestPercent = LevelState.bonusCount;
						totalHits = LevelState.hitCount;
					}
					else {
						rowTypes[0] = 0;
						valuePercent = LevelState.shownPercent;
						rowTypes[1] = 1;
						levelBestPercent = LevelState.bonusCount;
						totalHits = LevelState.hitCount;
					}
					rowTypes[2] = 2;
					timeSeconds = LevelState.shownTime / 1000 % 60;
					timeMinutes = LevelState.shownTime / 1000 / 60;
					rowTypes[3] = 3;
					totalScoreValue = LevelState.shownScore;
				}
				// After 64 ticks the line blinks: it shows when phaseTicks % 8 is below 6, which
				// is 6 of every 8 ticks.
				if (LevelState.phaseTicks > 64) {
					if (LevelState.phaseTicks % 8 < 6) {
						blinkStringId = 140;
						break;
					}
					blinkStringId = -1;
					break;
				}
				break;
			}
		}
		final int panelY = centerY - itemsHeight / 2;
		// Every row below is placed relative to the box's top-left corner until the translation is
		// undone at the end.
		graphics.translate(boxX, panelY);
		if (labelStringId >= 0) {
			graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			// The label is drawn without its number for negative indices, for modes 2 and 4, and
			// for challengeNode; otherwise the number follows after a space.
			if (labelIndex < 0 || GameFlow.menuMode == 4 || GameFlow.menuMode == 2 || previousNode == challengeNode) {
				TextRenderer.drawString(0, Assets.texts[labelStringId], panelWidth / 2, 5, 0x11);
			}
			else {
				TextRenderer.drawString(0, new StringBuffer().append(Assets.texts[labelStringId]).append(" ").append(labelIndex).toString(), panelWidth / 2, 5, 0x11);
			}
		}
		// Image 13 is loaded on first use.
		if (Assets.images[13] == null) {
			Assets.getImage(13);
		}
		final Image img = Assets.images[13];
		for (int i = 0; i < rowTypes.length; ++i) {
			switch (rowTypes[i]) {
				case 4:
				case 0: {
					GameUtil.drawImageClipped(graphics, img, iconX - 10, rowY[i] - 2, 23, 0, 10, 11);
					GameUtil.drawPercentText((rowTypes[i] == 0) ? valuePercent : progress, textX, rowY[i] - 1, 3, 4, 2, graphics);
					if (rowTypes[i] == 4) {
						GameUtil.drawLevelLabel(164, panelWidth / 2, rowY[i] - 20, 1, 5, 1, graphics);
						GameUtil.drawLevelLabel(165, panelWidth / 2, rowY[i] - 13, 1, 5, 1, graphics);
						break;
					}
					break;
				}
				case 2:
				case 6:
				case 7: {
					GameUtil.drawImageClipped(graphics, img, iconX - 12, rowY[i] - 4, 32, 9, 12, 14);
					// Seconds below 10 get a 0 drawn one glyph width to the left, so 5 seconds
					// reads as 05.
					if ((rowTypes[i] == 7) ? (totalSeconds < 10) : (timeSeconds < 10)) {
						GameUtil.drawIntText(0, textX - Assets.fontGlyphSrcX[4][0], rowY[i] - 1, 4, 4, 2, graphics);
						GameUtil.drawIntText((rowTypes[i] == 7) ? totalSeconds : timeSeconds, textX, rowY[i] - 1, 4, 4, 2, graphics);
					}
					else {
						GameUtil.drawIntText((rowTypes[i] == 7) ? totalSeconds : timeSeconds, textX, rowY[i] - 1, 4, 4, 2, graphics);
					}
					// The colon and the minutes sit about 20 pixels left of the seconds.
					GameUtil.drawTextLine(":", textX - 20 + 1 + 2, rowY[i] - 1, 4, 4, graphics);
					GameUtil.drawIntText((rowTypes[i] == 7) ? totalMinutes : timeMinutes, textX - 20, rowY[i] - 1, 4, 4, 2, graphics);
					if (rowTypes[i] == 6) {
						GameUtil.drawLevelLabel(158, panelWidth / 2, rowY[i] - 14, 1, 5, 1, graphics);
						break;
					}
					if (rowTypes[i] == 7) {
						GameUtil.drawLevelLabel(159, panelWidth / 2, rowY[i] - 14, 1, 5, 1, graphics);
						break;
					}
					break;
				}
				
				case 1: {
					// Row type 1 reads bonusCount/hitCount, e.g. 3/10, and is built in GameUtil's
					// shared character buffer.
					GameUtil.drawImageClipped(graphics, Assets.images[10], iconX - 14, rowY[i] - 3, 29, 0, 14, 14);
					GameUtil.resetCharBuffer();
					GameUtil.appendInt(levelBestPercent);
					GameUtil.appendChar('/');
					GameUtil.appendInt(totalHits);
					GameUtil.drawBufferedText(textX, rowY[i] - 1, 4, 4, 2, graphics);
					break;
				}
				case 3: {
					// The label is drawn in screen coordinates, so the translation is undone around it.
					final int cachedTranslateX = graphics.getTranslateX();
					final int cachedTranslateY = graphics.getTranslateY();
					graphics.translate(-cachedTranslateX, -cachedTranslateY);
					graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					graphics.clipRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					TextRenderer.drawString(0, Assets.texts[155], iconX + cachedTranslateX, rowY[i] + cachedTranslateY, 0x18);
					graphics.translate(cachedTranslateX, cachedTranslateY);
					GameUtil.drawIntText((rowTypes[i] == 3) ? totalScoreValue : totalValue, textX, rowY[i] - 1, 4, 4, 2, graphics);
					break;
				}
				case 5: {
					GameUtil.drawLevelLabel(163, panelWidth / 2, rowY[i] - 14, 1, 5, 1, graphics);
					GameUtil.drawIntText(totalValue, panelWidth / 2, rowY[i] - 1, 4, 4, 1, graphics);
					break;
				}
				case 8:
				case 9:
				case 10:
				case 11: {
					// Types 8 to 11 draw labels 160 to 163 in order; types 8 and 10 show
					// totalScoreValue, and types 9 and 11 show totalValue.
					int secondaryLabelStringId = 160;
					if (rowTypes[i] == 9) {
						secondaryLabelStringId = 161;
					}
					if (rowTypes[i] == 10) {
						secondaryLabelStringId = 162;
					}
					if (rowTypes[i] == 11) {
						secondaryLabelStringId = 163;
					}
					GameUtil.drawLevelLabel(secondaryLabelStringId, panelWidth / 2, rowY[i] - 14, 1, 5, 1, graphics);
					GameUtil.drawIntText((rowTypes[i] == 8 || rowTypes[i] == 10) ? totalScoreValue : totalValue, panelWidth / 2, rowY[i] - 1, 4, 4, 1, graphics);
					break;
				}
				case 13: {
					GameUtil.drawLevelLabel(iconStringId, panelWidth / 2, rowY[i], 1, 5, 1, graphics);
					break;
				}
			}
		}
		if (blinkStringId > -1) {
			GameUtil.drawLevelLabel(blinkStringId, panelWidth / 2, rowY[3] + lineSpacing, 1, 5, 1, graphics);
		}
		// Removes the box translation applied before the rows were drawn.
		graphics.translate(-boxX, -panelY);
	}
}
