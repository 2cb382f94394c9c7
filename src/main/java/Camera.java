/**
 * Static camera state shared by all callers. Positions are fixed point with 8 fractional bits, so
 * 256 units make one world pixel before the view scaling in toScreenX and toScreenY.
 */
public final class Camera {
	// Camera state
	/** Current X position (smoothly interpolated towards target). */
	public static int currentX = 0;
	/** Current Y position (smoothly interpolated towards target). */
	public static int currentY = 0;
	/** Target X position (set by gameplay code). */
	public static int targetX = 0;
	/** Target Y position (set by gameplay code). */
	public static int targetY = 0;

	// Damping / interpolation (fixed-point, 256 = 1.0)
	private static int dampX = 128;
	private static int dampY = 128;
	/**
	 * The inverse weights are cached so update() does no subtraction per frame. setDamping must
	 * keep each pair summing to 256.
	 */
	private static int dampInvX = 256 - dampX;
	private static int dampInvY = 256 - dampY;

	// Camera bounds (world coordinates)
	public static int boundMinX = 0;
	public static int boundMinY = 0;
	public static int boundMaxX = 0;
	public static int boundMaxY = 0;

	// Camera shake state
	private static boolean shaking = false;
	private static int attackFrames;
	private static int holdFrames;
	private static int releaseFrames;
	private static int shakeStep;
	private static int shakeAmplitude;
	private static int shakeMode;
	private static int shakeLevel;
	private static int shakeDelta;
	private static int shakePhase = 0;

	/** Horizontal shake offset applied to screen coordinates. */
	public static int offsetX = 0;
	/** Vertical shake offset applied to screen coordinates. */
	public static int offsetY = 0;

	/**
	 * Updates the camera each frame: advances the shake effect and interpolates
	 * towards the target position.
	 */
	public static final void update() {
		// The shake runs in phases: attack ramps the level up, hold keeps it, release ramps it
		// down, then the offsets are cleared once.
		if (shaking) {
			if (attackFrames > 0) {
				attackFrames--;
				shakeLevel += shakeDelta;
				if (attackFrames == 0) {
					// Snaps to the exact peak because the integer step amplitude / attack can fall
					// short. With amplitude 100 and attack 3, the steps give 99.
					shakeLevel = shakeAmplitude;
					if (holdFrames == 0 && releaseFrames > 0) {
						// With no hold the ramp-down step is set here, as the hold would set it.
						shakeDelta = -(shakeAmplitude / releaseFrames);
					}
				}
			} else if (holdFrames > 0) {
				holdFrames--;
				if (holdFrames == 0 && releaseFrames > 0) {
					// The ramp-down step is set as the hold ends. With amplitude 100 and
					// release 4 it is -25 per frame.
					shakeDelta = -(shakeAmplitude / releaseFrames);
				}
			} else if (releaseFrames > 0) {
				releaseFrames--;
				shakeLevel += shakeDelta;
			} else if (releaseFrames == 0) {
				offsetX = 0;
				offsetY = 0;
				shakeLevel = 0;
				shaking = false;
			}

			int shakeAmount;
			if ((shakeMode & 4) != 0) {
				// Random value in -256..255, scaled by the level over 256, gives noise within plus
				// or minus shakeLevel.
				shakeAmount = (GameUtil.randomInt(512) - 256) * shakeLevel >> 8;
			} else {
				shakeAmount = GameUtil.lookupSin(shakePhase) * shakeLevel >> 8;
			}

			if ((shakeMode & 1) != 0) {
				offsetX = shakeAmount;
			}
			if ((shakeMode & 2) != 0) {
				offsetY = shakeAmount;
			}
			// The phase only advances, so its range is left to GameUtil.lookupSin.
			shakePhase += shakeStep;
		}

		if (!(currentX == targetX && currentY == targetY)) {
			// This is a weighted average with 256 = 1.0. At weight 128 each frame halves the gap:
			// a gap of 1024 becomes 512.
			currentX = (currentX * dampInvX + targetX * dampX) >> 8;
			currentY = (currentY * dampInvY + targetY * dampY) >> 8;

			// Within 256 units the camera jumps to the target so the exponential approach ends
			// instead of creeping forever.
			if (GameUtil.approxDistance(targetX - currentX, targetY - currentY) < 256) {
				currentX = targetX;
				currentY = targetY;
			}
		}
	}

	/**
	 * Instantly moves the camera to the specified position, bypassing
	 * interpolation.
	 * 
	 * @param x world X coordinate
	 * @param y world Y coordinate
	 */
	public static final void snapTo(int x, int y) {
		// The target is clamped first so the position copied below is already inside the bounds.
		setTarget(x, y);
		currentX = targetX;
		currentY = targetY;
	}

	/**
	 * Sets the interpolation weight of the target for each axis.
	 * 
	 * @param dampingX horizontal weight (256 = instant, 0 = no movement)
	 * @param dampingY vertical weight (256 = instant, 0 = no movement)
	 */
	public static final void setDamping(int dampingX, int dampingY) {
		dampX = dampingX;
		dampY = dampingY;
		dampInvX = 256 - dampingX;
		dampInvY = 256 - dampingY;
	}

	/**
	 * Sets the world bounds the camera is clamped to.
	 * The max bounds are automatically raised to at least equal the min bounds.
	 * 
	 * @param minX left world boundary
	 * @param minY top world boundary
	 * @param maxX right world boundary
	 * @param maxY bottom world boundary
	 */
	public static final void setBounds(int minX, int minY, int maxX, int maxY) {
		// Raising max to min keeps clamp ranges non-empty, so an oversized view pins the camera to
		// min.
		if (maxX < minX) {
			maxX = minX;
		}
		if (maxY < minY) {
			maxY = minY;
		}
		boundMinX = minX;
		boundMinY = minY;
		boundMaxX = maxX;
		boundMaxY = maxY;
	}

	/**
	 * Sets the camera target position, clamping to world bounds.
	 * 
	 * @param x desired world X position
	 * @param y desired world Y position
	 */
	public static final void setTarget(int x, int y) {
		// An unchanged request is skipped. Bounds changed since the last call are not reapplied to
		// the same coordinates.
		if (x == targetX && y == targetY) {
			return;
		}
		targetX = GameUtil.clamp(x, boundMinX, boundMaxX);
		targetY = GameUtil.clamp(y, boundMinY, boundMaxY);
	}

	/**
	 * Converts a world X coordinate to screen X coordinate.
	 * 
	 * @param worldX world-space X coordinate
	 * @return screen-space X coordinate
	 */
	public static final int toScreenX(int worldX) {
		// Multiplying by 12/16 scales the view to three quarters, then >> 8 drops the fraction
		// bits. For example, 512 units map to 384 / 256 = 1 pixel. Multiplying first keeps
		// precision.
		return (worldX - currentX + GameConfig.viewOffsetX + offsetX) * 12 / 16 >> 8;
	}

	/**
	 * Converts a world Y coordinate to screen Y coordinate.
	 * 
	 * @param worldY world-space Y coordinate
	 * @return screen-space Y coordinate
	 */
	public static final int toScreenY(int worldY) {
		return (worldY - currentY + GameConfig.viewOffsetY + offsetY) * 12 / 16 >> 8;
	}

	/**
	 * Tests if a rectangle (in screen-space pixels) overlaps the viewport.
	 * 
	 * @param x   left edge
	 * @param y   top edge
	 * @param w   width
	 * @param h   height
	 * @return {@code true} if any part of the rectangle is on-screen
	 */
	public static final boolean isRectVisible(int x, int y, int w, int h) {
		return GameUtil.rectsIntersect(x, y, w, h, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
	}

	/**
	 * Tests if an entity's collision box overlaps the camera viewport.
	 * The entity position uses 8.8 fixed-point; dimensions are left-shifted by 8.
	 * 
	 * @param obj entity to test visibility for
	 * @return {@code true} if the entity is at least partially on-screen
	 */
	public static final boolean isObjectVisible(Entity obj) {
		// Position and view are both in fixed point, so box sizes are shifted by 8 to match.
		return GameUtil.rectsIntersect(obj.posX, obj.posY,
				obj.getRight() << 8, obj.getBottom() << 8,
				currentX - GameConfig.viewOffsetX, currentY - GameConfig.viewOffsetY,
				GameConfig.viewWidth, GameConfig.viewHeight);
	}

	/**
	 * Starts a camera shake effect.
	 * <p>
	 * The effect ramps up over the attack frames, holds the peak amplitude for
	 * the hold frames, then ramps down over the ramp-down frames.
	 * </p>
	 *
	 * @param attack    number of attack frames (amplitude ramp-up)
	 * @param hold      number of frames the peak amplitude is held
	 * @param release   number of frames the amplitude ramps down to zero
	 * @param step      phase increment per frame (controls shake speed)
	 * @param amplitude peak shake amplitude
	 * @param mode      axis mask: bit 0 = X, bit 1 = Y, bit 2 = use random noise
	 *                  instead of sin
	 */
	public static final void startShake(int attack, int hold, int release, int step, int amplitude, int mode) {
		attackFrames = attack;
		holdFrames = hold;
		releaseFrames = release;
		shakeStep = step;
		shakeAmplitude = amplitude;
		shakeMode = mode;
		shaking = true;

		// A zero attack starts the shake at full amplitude with no ramp-up.
		if (attack > 0) {
			shakeLevel = 0;
			shakeDelta = amplitude / attack;
		} else {
			shakeLevel = amplitude;
			shakeDelta = hold == 0 && release > 0 ? -(amplitude / release) : 0;
		}

		// Every call restarts the phase and clears old offsets, so a new shake replaces a running
		// one.
		shakePhase = 0;
		offsetX = 0;
		offsetY = 0;
	}

	/** Hints the JVM to yield execution to other threads. */
	public static final void yieldCpu() {
		Thread.yield();
	}
}
