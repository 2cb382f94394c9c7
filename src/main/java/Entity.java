/*
 * Pools and drives the game's sprite objects: 256 instances are made up front and kept on a free
 * list, and allocate moves one onto a singly linked active list through the shared next field.
 * Each tick, updateAll filters and culls the active entities, applies queued frames, gravity and
 * movement, tests overlaps against the entities renderAll buffered on its latest pass, advances
 * animations and returns dead entities to the pool. renderAll then walks the same list, drawing a
 * few types by hand and the rest through drawEntity. Positions are fixed point with 8 fractional
 * bits, while the box tables in Assets hold whole pixels.
 */
import javax.microedition.lcdui.Graphics;

public final class Entity
{

//entity animation
	public int queuedFrame;
	
	public byte type;
	/**
	 * Bits used in this class: 1 gravity and movement, 2 no sprite image, 4 animation frozen, 8
	 * die when the animation ends, 0x10 skip update, 0x20 keep out of the overlap buffer, 0x40 run
	 * the overlap test, 0x100 update even off camera, 0x200 move without calling moveAndCollide.
	 */
	public int flags;
	/**
	 * Caps how many entities one renderAll pass can buffer for the next update's overlap tests;
	 * any entity past the 48th is drawn but not buffered.
	 */
	static final int DRAW_LIST_MAX = 48;

	public static Entity activeHead = null;
	public static Entity activeTail = null;
	public static Entity poolHead = null;
	
	public int frame;
	/**
	 * -1 selects the mirrored image at spriteIndex + 54 in drawEntity; 1 makes setAnimation take
	 * the next sequence entry when no mirrored image exists.
	 */
	public int flip;
	public int animSeq;
	public int frameTicks;
	
	/**
	 * Fixed point with 8 fractional bits, so 256 is one pixel; when parent is set, the position is
	 * relative to the parent's.
	 */
	public int posX;
	public int posY;
	public int velX;
	public int velY;
	public int maxVelX;
	public int maxVelY;
	public int reserved;
	public int gravity;
	
	public int spriteIndex;
	public int auxA;
	public int auxB;
	public int mark;
	public boolean alive;
	public byte state;

	public int extra;
	public Entity parent;
	public Entity next;

	/**
	 * Side of the square around the camera where entities still update, three screen widths
	 * converted to fixed point; with a 240-pixel screen it is 720 pixels, reaching 360 pixels to
	 * each side of the camera.
	 */
	public static final int hitSize = GameConfig.screenWidth * 3 << 8;

	static
	{
		// The pool size is fixed here; allocate throws once all 256 entities are in use.
		for (int i = 0; i < 256; ++i)
		{
			Entity entity = new Entity();
			entity.next = poolHead;
			poolHead = entity;
		}
	}


	public static final Entity reset(Entity entity)
	{
		// Leaves extra untouched; every other field goes back to its empty value, with 255 as the
		// no-queued-frame marker and -1 as no image.
		entity.queuedFrame = 255;
		entity.type = 0;
		entity.posX = 0;
		entity.posY = 0;
		entity.velX = 0;
		entity.velY = 0;
		entity.maxVelX = 0;
		entity.maxVelY = 0;
		entity.reserved = 0;
		entity.gravity = 0;
		entity.frame = 0;
		entity.flip = 0;
		entity.animSeq = 0;
		entity.frameTicks = 0;
		entity.flags = 0;
		entity.mark = 0;
		entity.spriteIndex = -1;
		entity.auxA = 0;
		entity.auxB = 0;
		entity.state = 0;
		entity.alive = false;
		entity.animDone = false;
		entity.parent = null;
		entity.next = null;
		return entity;
	}

	public static final void recycleAll()
	{
		// Splices the whole active list onto the front of the pool in constant time; the entities
		// are not reset until allocate hands them out again.
		if (activeHead != null)
		{
			activeTail.next = poolHead;
			poolHead = activeHead;
			activeHead = null;
			activeTail = null;
		}
	}

	public static final Entity pushFront(Entity entity)
	{
		entity.next = activeHead;
		activeHead = entity;
		// Only the first entity pushed onto an empty list also becomes the tail.
		if (activeTail == null) activeTail = entity;
		return entity;
	}

	public static final Entity pushBack(Entity entity)
	{
		if (activeTail == null)
			activeHead = entity;
		else
			activeTail.next = entity;
		activeTail = entity;
		return entity;
	}

	/**
	 * another must already be on the active list; when entity lands after the last node, the tail
	 * moves to it.
	 */
	public static final Entity insertAfter(Entity entity, Entity another)
	{
		entity.next = another.next;
		another.next = entity;
		if (entity.next == null) activeTail = entity;
		return entity;
	}

	/**
	 * Sets only another.posX: with i == 1 it goes to the right edge of entity's box, otherwise
	 * another's box width is subtracted so another ends where entity's box starts. For example, an
	 * absolute box left of 100 pixels and an entity width of 16 put another at 116 pixels for i ==
	 * 1.
	 */
	public static final void placeNear(Entity entity, Entity another, int i)
	{
		int absX = entity.posX + (entity.parent != null?entity.parent.posX:0) + (Assets.entityBoxX[entity.type]<<8);
		if (i == 1)
		{
			another.posX = absX + (Assets.entityBoxW[entity.type]<<8);
		}
		else
		{
			another.posX = absX - (Assets.entityBoxW[another.type]<<8);
		}
	}

	public static final Entity spawnBack(int type, int posX, int posY)
	{
		return pushBack(allocate(type, posX, posY));
	}
	
	public static final Entity spawnFront(int type, int posX, int posY)
	{
		return pushFront(allocate(type, posX, posY));
	}

	public static final Entity allocate(int type, int posX, int posY)
	{
		// An empty pool means 256 entities are active or still unrecycled this tick.
		if (poolHead == null)
		{
			throw new RuntimeException("no entities in pool");
		}
		Entity e = poolHead;
		poolHead = poolHead.next;
		reset(e);
		e.type = (byte)type;
		e.alive = true;
		e.posX = posX;
		e.posY = posY;
		// Negative types keep spriteIndex at -1 and get no animation; renderAll skips them.
		if (type < 0) return e;

		e.spriteIndex = Assets.entityImage[e.type];
		// Flag 2 marks an entity with no image, which renderAll skips drawing unless its type is
		// 73; the getImage result is not kept here.
		if (e.spriteIndex == -1)
			e.flags |= 2;
		else
			Assets.getImage(e.spriteIndex);
		setAnimation(e, 0);

		return e;
	}
	
	public boolean animDone;

	public static final void updateAll()
	{	

		for (Entity entity = activeHead; entity != null; entity = entity.next)
		{
			//skip entities flagged as inactive
			if ((entity.flags & INACTIVEBIT) != 0)
			{
				continue;
			}

			// In game state 6 only the types listed in isIdleType update; in states 3 and 11 only
			// types 0 and 91 do.
			if (GameFlow.currentState == 6 && !isIdleType(entity.type))
				continue;
			if (GameFlow.currentState == 3 || GameFlow.currentState == 11)
			{
				if (entity.type != 0 && entity.type != 91)
					continue;
			}


			//skip entities far from the camera unless flagged to always update
			if ((entity.flags & ALWAYSUPDATEBIT) == 0
				&& (
					GameFlow.currentState != 2 ||
					GameFlow.currentState == 2 && LevelController.stage != 6))
			{
				int absX, absY;
				absX = entity.posX;
				absY = entity.posY;
				if (entity.parent != null)
				{
					absX += entity.parent.posX;
					absY += entity.parent.posY;
				}

				if (!GameUtil.rectsIntersect(absX, absY, 1, 1
					, Camera.currentX - (hitSize >> 1)
					, Camera.currentY - (hitSize >> 1)
					, hitSize, hitSize))
				{
					continue;
				}
			}
			
			
			// Reads the previous frame before overwriting it so setEntityState receives both
			// values.
			if ( entity.queuedFrame != 0xFF )
			{
				int frame = entity.frame;
				int queuedFrame = entity.queuedFrame;
				entity.frame = entity.queuedFrame;
				entity.queuedFrame = 0xFF;
				
				switch( GameFlow.currentState )
				{
					case 2: {
						LevelController.setEntityState(entity, frame, queuedFrame);
						break;
					}
				}

			}

			//apply gravity, clamp velocity and move
			if ((entity.flags & GRAVITYBIT) != 0)
			{
				entity.velY += entity.gravity;

				entity.velX = GameUtil.clamp(entity.velX, -entity.maxVelX, entity.maxVelX);
				entity.velY = GameUtil.clamp(entity.velY, -entity.maxVelY, entity.maxVelY);

				// w is half the box width in fixed point (shift by 7, not 8): a 16-pixel box gives
				// 2048, which is 8 pixels, so moveAndCollide gets the box's bottom centre.
				int x = entity.posX + (Assets.entityBoxX[entity.type]<<8)
					, y = entity.posY + (Assets.entityBoxY[entity.type]<<8)
					, w = Assets.entityBoxW[entity.type]<<7
					, h = Assets.entityBoxH[entity.type]<<8;
				int velX = entity.velX;
				int velY = entity.velY;
				
				if ((entity.flags & 0x200) == 0)
				{
					// bottom centre of the box
					Options.moveAndCollide(x + w, y + h, velX, velY, entity);
				}
				// Position moves by velX and velY as they stand after moveAndCollide, which also
				// receives the entity.
				entity.posX += entity.velX;
				entity.posY += entity.velY;
			} //if ((entity.flags & GRAVITYBIT) != 0)
			{
				//overlap test against the entities drawn last frame
				if ((entity.flags & 0x40) != 0)
				{
					// Compares box centres in whole pixels against half widths summed: boxes 16
					// and 20 wide have halves 8 and 10, so centres 17 pixels apart give 17 - 8 -
					// 10 = -1, an overlap, and the same test runs on the heights.
					int entityAbsX = entity.posX + (entity.parent != null?entity.parent.posX:0),
						entityAbsY = entity.posY + (entity.parent != null?entity.parent.posY:0),

						entityMidX = (entityAbsX >> 8) + (Assets.entityBoxW[entity.type]>>1),
						entityMidY = (entityAbsY >> 8) + (Assets.entityBoxH[entity.type]>>1),

						entityCenterX = (Assets.entityBoxX[entity.type] + entityMidX),
						entityCenterY = (Assets.entityBoxY[entity.type] + entityMidY);

					// drawList holds entities buffered by the latest renderAll, so an entity only
					// meets others that were visible on the last drawn frame.
					for (int i = Entity.drawCount - 1; i >= 0; i--)
					{
						Entity other = Entity.drawList[i];
						if (other != entity)
						{
							int otherAbsX = other.posX + (other.parent != null?other.parent.posX:0)>>8
								, otherAbsY = other.posY + (other.parent != null?other.parent.posY:0)>>8
								, otherCenterX = Assets.entityBoxX[other.type] + otherAbsX + (Assets.entityBoxW[other.type]>>1)
								, otherCenterY = Assets.entityBoxY[other.type] + otherAbsY + (Assets.entityBoxH[other.type]>>1);


							int dx = entityCenterX - otherCenterX;
							dx = dx >= 0 ? dx : -dx;

							if (dx - (Assets.entityBoxW[entity.type]>>1) - (Assets.entityBoxW[other.type]>>1) < 0)
							{
								int dy = entityCenterY - otherCenterY;
								if ((dy >= 0 ? dy : -dy)
										- (Assets.entityBoxH[entity.type]>>1) - (Assets.entityBoxH[other.type]>>1) < 0)
								{
									if (GameFlow.currentState == 2)
										LevelController.handleCollision(entity, other);
								}
							}
						}
					}
				}

				//advance the animation unless it is frozen
				if ((entity.flags & 4) == 0)
				{
					// A frame with duration d shows for d + 1 updates: with d = 2, ticks go 1, 0,
					// -1 and the sequence advances on the third update.
					entity.frameTicks--;
					if (entity.frameTicks < 0)
					{
						// A sequence entry whose next entry is itself ends the animation; it keeps
						// repeating that frame, and flag 8 marks the entity dead.
						if (entity.animSeq == Assets.frameNext[entity.animSeq])
						{
							entity.animDone = true;
							if ((entity.flags & 8) != 0)
							{
								entity.alive = false;
							}
						}
						entity.animSeq = Assets.frameNext[entity.animSeq];
						entity.frameTicks = Assets.frameDuration[entity.animSeq];
					}
				}
				}
		}

		//recycle all entity that are not alive
		while (Entity.activeHead != null && !Entity.activeHead.alive)
		{
			Entity toRecycle = Entity.activeHead;
			Entity.activeHead = toRecycle.next;
			toRecycle.next = Entity.poolHead;
			Entity.poolHead = toRecycle;
		}

		Entity lastAliveEntity = Entity.activeHead;
		//unlink dead entities from the rest of the active list
		if (lastAliveEntity != null)
		{
			while (lastAliveEntity.next != null)
			{
				Entity candidate = lastAliveEntity.next;
				if (!candidate.alive)
				{
					lastAliveEntity.next = candidate.next;
					candidate.next = Entity.poolHead;
					Entity.poolHead = candidate;
				}
				else
				{
					lastAliveEntity = candidate;
				}
			}
		}
		// After the walk lastAliveEntity is the final node and alive, or null when the list is
		// empty, so the tail stays consistent.
		Entity.activeTail = lastAliveEntity;

	}

	public static final int ALWAYSUPDATEBIT = 0x100;
	public static final int INACTIVEBIT = 0x10;
	public static final int GRAVITYBIT = 0x1;
	public static final int NOOVERLAPBIT = 0x20;

	private static Entity[] drawList = new Entity[DRAW_LIST_MAX];
	private static int drawCount = 0;

	public static final void renderAll(Graphics g)
	{

		// The buffer is rebuilt on each pass, and updateAll reads it until the next render.
		drawCount = 0;
		{
			for (Entity e = Entity.activeHead; ; e = e.next)
			{
				if (e == null) break;

				//drop the type 19 entity placed at this fixed spot
				if (e.type == 19 && e.alive
					&& (e.posX == 503808)
					&& (e.posY == (0x40 << 8)) 
				)
				{
					e.alive = false;
				}
				
				// Skipping the player on odd invulnTimer values makes it blink while invulnerable
				// in state 2.
				if (GameFlow.currentState == 2
						&& e == LevelController.player 
						&& (LevelController.invulnTimer % 2) == 1
				)
					continue;
norm:
				{
					if (e.type < 0) 
						break norm;
					
					byte entityType = e.type;
					int entityAbsPosX = e.posX;
					int entityAbsPosY = e.posY;
					int width = Assets.entityBoxW[entityType]
						, height = Assets.entityBoxH[entityType];

					if (e.parent != null)
					{
						//from rel to abs
						entityAbsPosX = (e.posX + e.parent.posX);
						entityAbsPosY = (e.posY + e.parent.posY);
					}					
					
					int screenX = Assets.entityBoxX[entityType] + Camera.toScreenX(entityAbsPosX);
					int screenY = Assets.entityBoxY[entityType] + Camera.toScreenY(entityAbsPosY);

					// Type 20's height grows by its velY in screen pixels so the visibility test
					// covers the whole rail drawn below.
					if (e.type == 20)
					{
						height += Camera.toScreenY(e.velY + entityAbsPosY)
							- Camera.toScreenY(entityAbsPosY);
					}

					// Types 73 and 98 skip the visibility test and are drawn even when their box
					// is off screen.
					if (!Camera.isRectVisible(
						screenX
						, screenY
						, width
						, height
					) && (e.type != 73) && (e.type != 98) )
					{
						break norm;
					}

					//buffer for possible draw
					if ((e.flags & Entity.NOOVERLAPBIT) == 0 && Entity.drawCount < DRAW_LIST_MAX)
					{
						Entity.drawList[Entity.drawCount] = e;
						Entity.drawCount++;
					}

					// Entities flagged 2 have no image and draw nothing, except type 73, which
					// draws its streaks by hand.
					if ((e.flags & 2) == 0 || e.type == 73)
					{

						switch (e.type)
						{
							case 20: //two rails with rungs
							{
								int x0 = Camera.toScreenX(entityAbsPosX) - 5;
								int y0 = Camera.toScreenY(entityAbsPosY);
								// velY is turned into pixels, then into whole 16-pixel steps of 12
								// pixels each: velY 0x3000 gives 3 * 12 = 36 pixels, with rungs at
								// 0, 12 and 24.
								int railLength = (e.velY >> 8 >> 4) * 12;
								int railBottom = y0 + railLength;
								g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
								g.setColor(0x553215);
								g.fillRect(x0, y0, 3, railLength);
								g.setColor(0x8A652A);
								g.drawLine(x0, y0, x0, railBottom);
								x0 += 6;
								g.setColor(0x553215);
								g.fillRect(x0, y0, 3, railLength);
								g.setColor(0x8A652A);
								g.drawLine(x0, y0, x0, railBottom);
								x0 += -3;
								for (; y0 < railBottom; y0 += 12)
								{
									g.setColor(0x553215);
									g.fillRect(x0, y0, 4, 2);
									g.setColor(0x8A652A);
									g.drawLine(x0, y0, x0 + 4, y0);
								}

								break norm;
							}

							default:
							{
								break;
							}
							case 73: //full-screen slanted streaks
							{
								if (e.frame == 0)
									g.setColor(0x8A8A90);
								else
									g.setColor(0xCAAC7C);
								g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
								for (int n = 0; n < 64; n++)
								{
									int streakX = GameUtil.randomInt(GameConfig.screenWidth);
									int streakY = GameUtil.randomInt(GameConfig.screenHeight);
									g.drawLine(streakX, streakY, streakX - 5, streakY + 10);
								}

								break norm;
							}
							case 127: //fill the screen below the entity

								if (LevelController.stage == 5)
								{
									int fillTop = Camera.toScreenY(e.posY);
									g.setColor(ScrollMap.gridColor);
									g.setClip(0, fillTop, GameConfig.screenWidth, GameConfig.screenHeight - fillTop);
									g.fillRect(0, fillTop, GameConfig.screenWidth, GameConfig.screenHeight - fillTop);
								}
								break norm;

							// Type 4 reads parent without a null check, so it must always have a
							// parent.
							case 4: //line from the parent to the entity, capped with an image

								int parentX = Camera.toScreenX(e.parent.posX);
								int parentY = Camera.toScreenY(e.parent.posY);
								int endX = Camera.toScreenX(e.parent.posX + e.posX);
								int endY = Camera.toScreenY(e.parent.posY + e.posY);
								g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
								g.setColor(0xC07F24);
								g.drawLine(parentX, parentY, endX, endY);
								g.setColor(0xA05F04);
								g.drawLine(parentX + 1, parentY, endX + 1, endY);
								// The clip limits the image to a 3 by 6 pixel window at the line's
								// end, and the image is shifted so that window shows part of it.
								g.setClip(endX - 1, endY, 3, 6);
							g.clipRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
							g.drawImage(Assets.images[10], endX - 1 - 54, endY - 21, 0);
							break norm;

						} //switch

						drawEntity(g, Camera.toScreenX(entityAbsPosX)
							, Camera.toScreenY(entityAbsPosY)
							, e, GameConfig.screenWidth, GameConfig.screenHeight);
					}
				}
			} //for (Entity e = activeHead; ; e = e.next)
		} //block: normal entity rendering

		// The box outline is clipped to itself so only its edges and the centre dot are drawn; the
		// frame number sits 16 pixels above.
		if (GMIDlet.debugOverlay)
		{
			Entity entity = Entity.activeHead;
			for (; entity != null; entity = entity.next)
			{
				if (entity.type == -1)
					continue;
				int absX0 = entity.posX + (entity.parent != null?entity.parent.posX:0);
				int absY0 = entity.posY + (entity.parent != null?entity.parent.posY:0);
				absX0 = Assets.entityBoxX[entity.type] + Camera.toScreenX(absX0);
				absY0 = Assets.entityBoxY[entity.type] + Camera.toScreenY(absY0);
				byte width = Assets.entityBoxW[entity.type]
					, height = Assets.entityBoxH[entity.type];
				// Scales the box by 192/256, which is 0.75, assuming multiplyFixed is 8.8
				// multiplication. For example, a 32-pixel box is shown as 24 pixels.
				int boxDispW = GameUtil.multiplyFixed(width << 8, 192) >> 8
					, boxDispH = GameUtil.multiplyFixed(height << 8, 192) >> 8;
				g.setColor(255, 255, 0);
				g.setClip(absX0, absY0, boxDispW, boxDispH);
				g.drawRect(absX0, absY0, boxDispW - 1, boxDispH - 1);
				g.fillRect((absX0 + boxDispW / 2), (absY0 + boxDispH / 2), 2, 2);
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.drawString((new StringBuffer()).append(entity.frame).append("").toString(), (absX0), (absY0 - 16), 0);
			}
		}
	}

	/**
	 * Draws each component of the current frame, which spans frameComponentStart[animSeq] up to
	 * the start of the next entry, by clipping to the sprite's rectangle on screen and drawing the
	 * whole sheet offset so the source rectangle lands there. With spriteSrcX 40 and destination
	 * 100 the sheet is drawn at 60.
	 */
	public static final void drawEntity(Graphics graphics, int entityScreenX, int entityScreenY, Entity e, int maxClipW, int maxClipH)
	{
		int animSeq = e.animSeq;
		int firstComponent = Assets.frameComponentStart[animSeq];
		int endComponent = Assets.frameComponentStart[animSeq + 1];
		
		for (int component = firstComponent; component < endComponent; component++)
		{
			int spriteId = Assets.componentSprite[component];
			byte clipW = Assets.spriteWidth[spriteId];
			// Zero-width sprites draw nothing and are skipped.
			if (clipW == 0)
				continue;
			byte clipH = Assets.spriteHeight[spriteId];

			int graphicsDestX;
			int graphicsDestY = entityScreenY + Assets.componentY[component];
			int imageIndex = e.spriteIndex;
			int imageX;

			if (imageIndex != -1 && Assets.images[imageIndex + 54] != null && e.flip == -1)
			{
				// mirrored image: components are placed from the right edge of the box
				graphicsDestX = entityScreenX + (Assets.entityBoxW[e.type] - clipW - Assets.componentX[component]);
				imageIndex += 54;
				// The source x is mirrored within the sheet: a sheet 128 wide with spriteSrcX 40
				// and width 16 takes its pixels from 72 onward.
				imageX = graphicsDestX - (Assets.imageWidths[imageIndex] - Assets.spriteSrcX[spriteId] - clipW);
			}
			else
			{
				graphicsDestX = entityScreenX + Assets.componentX[component];
				imageX = graphicsDestX - Assets.spriteSrcX[spriteId];
			}

			try
			{
				graphics.setClip(graphicsDestX, graphicsDestY, clipW, clipH);
				graphics.clipRect(0, 0, maxClipW, maxClipH);
				graphics.drawImage(Assets.images[imageIndex], imageX, graphicsDestY - Assets.spriteSrcY[spriteId], 0);
			}
			catch (Exception ex)
			{
				(new StringBuffer())
					.append("Failed to render entity(").append(e).append(") of type: ")
					.append(e.type)
					.append(" @ ").append(GameFlow.currentState).append(" ii: ").append(imageIndex)
					.append("(").append(Assets.images[imageIndex]).append(")").toString();
			}
		}
	}

	/**
	 * The types that still update in game state 6.
	 */
	public static final boolean isIdleType(int type)
	{
		switch (type)
		{
			case 0:
			case 8:
			case 13:
			case 17:
			case 18:
			case 19:
			case 26:
			case 27:
			case 28:
			case 36:
			case 72:
			case 91:
			case 93:
			case 94:
			case 102:
			case 123:
				return true;
		}
		return false;
	}

	/**
	 * Picks the sequence from the type's block in stateFrameList; when an image exists but no
	 * mirrored copy does and flip is 1, the next entry is used, so such types need an extra entry
	 * there.
	 */
	public static final void setAnimation(Entity e, int seq)
	{
		int cur = Assets.stateFrameStart[e.type] + seq;
		if (e.spriteIndex != -1 && Assets.images[e.spriteIndex + 54] == null)
			cur += e.flip != 1 ? 0 : 1;

		e.animSeq = Assets.stateFrameList[cur];
		e.frameTicks = Assets.frameDuration[e.animSeq];
		e.animDone = false;
	}


	/**
	 * Returns the first match in active-list order, which can be an inactive entity or a dead one
	 * not yet recycled; null when none match.
	 */
	public static final Entity findByType(int i)
	{
		Entity entity = Entity.activeHead;
		for (; entity != null; entity = entity.next)
		{
			if (entity.type == i)
				return entity;
		}

		return null;
	}

	public final int getWidth()
	{
		return Assets.entityBoxW[type];
	}

	public final int getHeight()
	{
		return Assets.entityBoxH[type];
	}

	/**
	 * Right and bottom are pixel offsets from the entity's position, not absolute coordinates.
	 */
	public final int getRight()
	{
		return Assets.entityBoxX[type] + Assets.entityBoxW[type];
	}

	public final int getBottom()
	{
		return Assets.entityBoxY[type] + Assets.entityBoxH[type];
	}

	public static final void yieldThread()
	{
		Thread.yield();
	}
}
