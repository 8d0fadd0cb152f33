import javax.microedition.lcdui.Graphics;

/**
 * Draws the play field, its actors, overlays and HUD. All state is static, so init must run before
 * the first paint. World coordinates are 24.8 fixed point, and "<< 6 >> 7" halves a value to get
 * screen scale: a map width of 1000 becomes 500 pixels.
 */
public final class MapRenderer {
	// Palette colors the background gradient shades towards, indexed by state.
	private static final int[] skyColors = {14803887, 14609028, 10740812, 10740812, 16448254, 14803887};

	private static StringBuffer textBuffer; // reusable buffer for status text

	/**
	 * Takes the view size from Resources. The text buffer is created once and kept across later
	 * calls.
	 */
	public static final void init() {
		viewWidth = Resources.getWidth();
		viewHeight = Resources.getHeight();
		if (textBuffer == null)
			textBuffer = new StringBuffer();
	}

	// Palette index.
	public static int state = -1;
	
	/**
	 * Only arcade mode forces the palette index, and it sets it to 1. Otherwise the value set
	 * elsewhere is kept.
	 */
	public static final void resetFlags() {
		if (Game.arcadeMode)
			state = 1;
	}
	
	// Hand position of the player, updated while drawing the overlay.
	private static int handX, handY;

	/**
	 * Each sprite goes through releaseAnimation, which releases it and returns null, so the field
	 * is cleared in the same statement. The level name and wrapped messages are dropped as well,
	 * so stage 21 must run again before the final screen reads messages.
	 */
	public static void releaseResources() {
		actors = null;
		heroSprite = releaseAnimation(heroSprite);
		pickupSprite = releaseAnimation(pickupSprite);
		hitSpriteA = releaseAnimation(hitSpriteA);

		idleSprite = releaseAnimation(idleSprite);
		wheelSprite = releaseAnimation(wheelSprite);
		statusSprite = releaseAnimation(statusSprite);
		cursorSprite = releaseAnimation(cursorSprite);
		compassSprite = releaseAnimation(compassSprite);
		sparkSprite = releaseAnimation(sparkSprite);
		hudIcon = releaseAnimation(hudIcon);
		banner = releaseAnimation(banner);
		titleSprite = releaseAnimation(titleSprite);
		levelName = null;
		messages = null;
	}

	/**
	 * Loads the sprite group for one loading stage. Fields guarded by a null check are created
	 * only once and survive repeated stages. Unguarded fields are replaced each time the stage
	 * runs. Stages 5, 14 and 15 to 19 load nothing.
	 */
	public static final void loadSprites(int stage) {	
		switch (stage) {
			case 0:
				if (titleSprite == null)
					titleSprite = createSingleAnimation(393257);
				break;

			case 1:
				if (Game.arcadeMode)
					state = 1;
				// The hero sheet is always released and reloaded, unlike the guarded sprites.
				heroSprite = releaseAnimation(heroSprite);
				heroSprite = createSingleAnimation(393240);

				if (pickupSprite == null)
					pickupSprite = createSingleAnimation(393233);
				break;
			case 2:
				trailSprite = createAnimation(new int[]{393287, 393290, 393289, 393291});
				timerSprite = createSingleAnimation(393288);
				break;
			case 3:
				if (hitSpriteA == null)
					hitSpriteA = createSingleAnimation(393282);
				break;

			case 4:
				hitSpriteB = createSingleAnimation(458752);
				explosionSprite = createSingleAnimation(393283);
				break;

			case 5:
				break;

			case 6:
				walkSpriteLeft = createAnimation(new int[]{393258, 393235, 393232, 393284, 393277});
				walkSpriteRight = createAnimation(new int[]{393260, 393280, 393237, 393259, 393249});
				jumpSprite = createAnimation(new int[]{393281, 393241, 393279, 393265, 393267});
				runSprite = createAnimation(new int[]{393252, 393247, 393248, 393246, 393273});
				break;

			case 7:
				if (wheelSprite == null)
					wheelSprite = createAnimation(new int[]{393286, 393262, 458758, 458758, 458757});
				if (idleSprite == null)
					idleSprite = createSingleAnimation(393256);
				break;

			case 8:
				flagSprite = createSingleAnimation(458756);
				marker = createSingleAnimation(393278);
				break;

			case 9:
				hudSprite = createSingleAnimation(458755);
				parallaxSprite = createAnimation(new int[]{393274, 393275, 393245});
				break;

			case 10:
				actorSpriteA = createSingleAnimation(393272);
				actorSpriteB = createSingleAnimation(393276);
				actorSpriteC = createSingleAnimation(393244);
				actorSpriteD = createSingleAnimation(393255);
				actorSpriteE = createSingleAnimation(393271);
				break;

			case 11:
				if (statusSprite == null)
					statusSprite = createSingleAnimation(393285);
				statusSpriteAlt = createSingleAnimation(393270);
				plainText = createSingleAnimation(393242);
				selectedText = createSingleAnimation(393263);
				labelSprite = createSingleAnimation(393266);
				break;

			case 12:
				if (cursorSprite == null) {
					cursorSprite = createSingleAnimation(393251);
					cursorSprite.setAnimation(0, 1, false);
				}
				gateSprite = createSingleAnimation(393250);
				dustSprite = createSingleAnimation(393234);
				cloudSprite = createSingleAnimation(393238);
				break;

			case 13:
				tileSprite = createSingleAnimation(393239);
				coinSprite = createSingleAnimation(393236);
				if (compassSprite == null)
					compassSprite = createSingleAnimation(393261);
				// The result is not kept in any field.
				createSingleAnimation(393253);
				break;
			case 14:
				break;
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				break;
			case 20:
				if(sparkSprite == null)
					sparkSprite = createSingleAnimation(393268);
				if(hudIcon == null)
					hudIcon = createSingleAnimation(393264);
				
				break;
			case 21:
				// The name is wrapped to the screen width less 3 pixels only when it is too wide.
				// Either way, messages ends up holding at least one line.
				levelName = Resources.getText(76);
				if (Game.font.stringWidth(levelName) > Resources.getWidth() - 3)
					messages = MenuItem.wrap(levelName, Game.font, Resources.getWidth() - 3);
				else {
					messages = new String[1];
					messages[0] = levelName;
				}
				break;
			case 22:
				if(banner == null)
					banner = createSingleAnimation(393254);
				scoreSprite = createSingleAnimation(393243);
				bonusSprite = createSingleAnimation(393269);
				break;
		}
	}

	private static Level createSingleAnimation(int id) {
		return createAnimation(new int[]{id});
	}

	/**
	 * Each id becomes one animation of a single Level, in array order. Animation indices used
	 * later, such as 0 to 4 for platform pieces, follow this order.
	 */
	private static Level createAnimation(int[] ids) {
		return new Level(Storage.loadImages(ids), true);
	}

	/**
	 * Accepts null, and always returns null so the caller can clear its field in the same
	 * assignment.
	 */
	private static Level releaseAnimation(Level anim) {
		if (anim != null)
			anim.release();
		return null;
	}

	/**
	 * Ends any running intro through clearActorsMapped before moveCamera(0) clamps the camera. The
	 * cursor animation is reset only if it is loaded.
	 */
	public static final void clearActors() {
		statusShake = 0;
		clearActorsMapped();
		moveCamera(0);
		if (cursorSprite != null)
			cursorSprite.setAnimation(0, 1, false);
	}

	/**
	 * The look-ahead offset is velocity in whole pixels times 4, clamped to 3/8 of the view. With
	 * a view width of 240, the limit is 90 pixels. The camera target then centres the half-scale
	 * player position plus that offset.
	 */
	public static final void update(int elapsed) {
		int targetX = (Game.velocityX >> 8) << 2;
		int targetY = (Game.velocityY >> 8) << 2;
		int maxOffsetX = viewWidth * 3 >> 3;
		int maxOffsetY = viewHeight * 3 >> 3;

		if (targetX > maxOffsetX)
			targetX = maxOffsetX;
		if (targetX < -maxOffsetX)
			targetX = -maxOffsetX;
		if (targetY > maxOffsetY)
			targetY = maxOffsetY;
		if (targetY < -maxOffsetY)
			targetY = -maxOffsetY;

		// In states 1 and 3, the goal code in paint sets the target instead.
		if (Game.state == 1 || Game.state == 3) {
			// No camera movement.
		} else {
			setCameraTarget(((Game.playerX >> 8) + targetX) << 6 >> 7, ((Game.playerY >> 8) + targetY) << 6 >> 7, viewWidth >> 1, viewHeight >> 1);
		}

		// The shake runs down to 0, and the two shake timers to -1.
		statusShake = Math.max(statusShake - elapsed, 0);
		statusTimer = Math.max(statusTimer - elapsed, -1);
		scoreTimer = Math.max(scoreTimer - elapsed, -1);

		// cursorSprite must be loaded (stage 12) before update runs.
		cursorSprite.animate(elapsed);
		moveCamera(elapsed);
	}


	// Color used to fill the area outside the map.
	private static int borderColor = 7427110;

	private static Level hitSpriteA;
	private static Level hitSpriteB;
	private static Level pickupSprite;
	private static Level explosionSprite;
	private static Level walkSpriteLeft;
	private static Level walkSpriteRight;
	private static Level runSprite;
	private static Level jumpSprite;
	public static Level plainText;
	public static Level selectedText;
	private static Level labelSprite;
	public static Level cursorSprite;
	private static Level coinSprite;
	private static Level tileSprite;
	private static Level gateSprite;
	private static Level dustSprite;
	private static Level cloudSprite;
	private static Level hudSprite;
	private static Level parallaxSprite;
	private static Level actorSpriteA;
	private static Level actorSpriteB;
	private static Level actorSpriteC;
	private static Level actorSpriteD;
	private static Level actorSpriteE;
	private static Level trailSprite;
	private static Level timerSprite;
	private static Level statusSprite;
	private static Level statusSpriteAlt;
	private static Level wheelSprite;
	private static Level heroSprite;
	private static Level idleSprite;
	private static Level flagSprite;
	private static Level marker;
	private static Level compassSprite;
	private static Level sparkSprite;
	private static Level titleSprite;
	public static Level hudIcon;
	private static Level banner;
	private static Level scoreSprite;
	private static Level bonusSprite;

	// Shake applied to the status counters.
	public static int statusShake;
	private static int statusTimer;
	private static int scoreTimer;

	public static Actor[] actors;

	// Whether rope connections between entities are drawn.
	public static boolean showRopes;

	// Animation index per limb layer.
	private static final int[] limbAnimations = {4, 3, 65539, 2, 65538};


	/**
	 * Paint order matters, because later layers cover earlier ones: gradient, background-layer
	 * actors, tiles, ropes, held actor, out-of-map border, actors, goal, water, player overlay,
	 * hit effects, HUD, circle fade, final texts. A paused game keeps the previous frame except
	 * for the reset clip.
	 */
	public static final void paint(Graphics g, int addData) {
		g.setClip(0, 0, viewWidth, viewHeight);

		if (Game.paused)
			return;

		// Draw gradient background, shading from light blue towards the palette color with depth.
		int skyColor = skyColors[state];
		// depth is the map height at screen scale. The view's top and bottom rows are clamped into
		// 0..depth to place them on the gradient.
		int depth = Game.mapHeight << 6 >> 7;
		int viewTop = cameraY;
		if (viewTop < 0)
			viewTop = 0;
		int viewBottom = viewTop + viewHeight;
		if (viewBottom > depth)
			viewBottom = depth;
		int red = skyColor >> 16 & 0xff;
		int green = skyColor >> 8 & 0xff;
		int blue = skyColor & 0xff;
		// Each channel moves linearly from the light blue 162,225,251 at depth 0 to the palette
		// color at full depth. For example, with red 214, at half depth red is 162 + 52 / 2 = 188.
		int topColor = (162 + (red - 162) * viewTop / depth & 0xff) << 16 | (225 + (green - 225) * viewTop / depth & 0xff) << 8
				| 251 + (blue - 251) * viewTop / depth & 0xff;
		int bottomColor = (162 + (red - 162) * viewBottom / depth & 0xff) << 16 | (225 + (green - 225) * viewBottom / depth & 0xff) << 8
				| 251 + (blue - 251) * viewBottom / depth & 0xff;
		fillGradient(g, 0, 0, viewWidth, viewHeight, topColor, bottomColor, 5);

		// Actors whose layer flag 2 is set are drawn behind the tiles, but only while the pool is
		// frozen.
		if (EntityPool.frozen) {
			paintActors(g, true);
		}

		// Draw background map tiles.
		int tileSize = 16;
		int x0 = cameraX;
		int y0 = cameraY;

		// Tiles are 16 pixels, and two extra columns and rows cover partial tiles at both edges.
		// dx and dy are the negative sub-tile scroll offsets.
		int xStart = x0 / tileSize;
		int yStart = y0 / tileSize;

		int xEnd = xStart + viewWidth / tileSize + 2;
		int yEnd = yStart + viewHeight / tileSize + 2;

		int dx = (xStart << 4) - x0;
		int dy = (yStart << 4) - y0;

		int xPos = 0;

		for (int row = yStart; row < yEnd; ++row) {
			int tileIndex = row * Game.mapColumns + xStart;
			for (int col = xStart; col < xEnd; ++col) {
				// Indices outside the tile array are skipped, so a camera beyond the map edges
				// draws nothing there.
				if (tileIndex >= 0 && tileIndex < Game.tiles.length) {
					int tile = Game.tiles[tileIndex];
					// Tile 0 and tiles 5 to 13 are not drawn from this sheet. Other values use
					// frame tile - 1.
					if (tile > 0 && (tile < 5 || tile > 13)) {
						heroSprite.setFrame(tile - 1);
						heroSprite.draw(g, xPos + dx, dy);
					}
				}
				xPos += tileSize;
				tileIndex += 1;
			}
			dy += tileSize;
			xPos = 0;
		}

		// Draw ropes between entities.
		if (showRopes) {
			// Rope records start at Game.ropeOffsets[ropeIndex]. The low byte of the first value
			// is the kind. For kind 0, the point pairs begin at offset + 4, and a pair of
			// Integer.MIN_VALUE ends the list.
			int count = EntityPool.size();
			Actor[] entities = EntityPool.getEntities();
			for (int n = 0; n < count; n++) {
				if (entities[n].hasFlag(128)) {
					int offset = Game.ropeOffsets[entities[n].ropeIndex];
					Actor actor = entities[n];
					switch (Game.ropeData[offset] & 0xff) {
						case 0: {
							// baseX and baseY shift the stored path by how far the actor's rope
							// position has moved from the first stored point.
							int baseX = actor.ropeX - Game.ropeData[offset + 4];
							int baseY = actor.ropeY - Game.ropeData[offset + 5];
							tileSprite.setAnimation(0, 0, false);
							tileSprite.animate(Game.ticks % tileSprite.getDuration());
							int margin = Math.max(tileSprite.getWidth(), tileSprite.getHeight());
							int point = 0;
							// At most 6 segments are drawn. A path that is still unterminated
							// after 6 segments is not closed.
							for (int segment = 0; segment < 6; segment++) {
								int fromX = (Game.ropeData[offset + 4 + point] << 6 >> 7) - cameraX;
								int fromY = (Game.ropeData[offset + 5 + point] << 6 >> 7) - cameraY;
								int nextX = Game.ropeData[offset + 4 + point + 2];
								int nextY = Game.ropeData[offset + 5 + point + 2];
								if (nextX == Integer.MIN_VALUE && nextY == Integer.MIN_VALUE) {
									// Close the rope back to its first point.
									if (segment != 1) {
										int lastX = (Game.ropeData[offset + 4 + point] << 6 >> 7) - cameraX;
										int lastY = (Game.ropeData[offset + 5 + point] << 6 >> 7) - cameraY;
										int firstX = (Game.ropeData[offset + 4] << 6 >> 7) - cameraX;
										int firstY = (Game.ropeData[offset + 5] << 6 >> 7) - cameraY;
										int length = MathUtil.length(lastX - firstX, lastY - firstY);
										// pieces is length / 32, at least 1, and step is length /
										// pieces + 1. For a length of 100: pieces 3, step 34; a
										// segment shorter than 32 pixels gets one piece.
										int pieces = length / 32;
										int step = length / Math.max(pieces, 1) + 1;
										// The view test box is widened by the sprite's larger side
										// on each edge, so sprites overhanging the line are not
										// culled.
										int left = Math.min(lastX, firstX) + baseX - margin;
										int top = Math.min(lastY, firstY) + baseY - margin;
										if (isInView(left, top, Math.max(lastX, firstX) + baseX + (margin << 1) - left,
												Math.max(lastY, firstY) + baseY + (margin << 1) - top)) {
											drawSpriteTrail(g, baseX + lastX, baseY + lastY, baseX + firstX, baseY + firstY, step, tileSprite);
										}
									}
									break;
								}
								int toX = (nextX << 6 >> 7) - cameraX;
								int toY = (nextY << 6 >> 7) - cameraY;
								int length = MathUtil.length(fromX - toX, fromY - toY);
								int pieces = length / 32;
								int step = length / Math.max(pieces, 1) + 1;
								int left = Math.min(fromX, toX) - margin;
								int top = Math.min(fromY, toY) - margin;
								if (isInView(left, top, Math.max(fromX, toX) + (margin << 1) - left,
										Math.max(fromY, toY) + (margin << 1) - top)) {
									drawSpriteTrail(g, baseX + fromX, baseY + fromY, baseX + toX, baseY + toY, step, tileSprite);
								}
								point += 2;
							}
							break;
						}
						case 1: {
							// Kind 1 is a circle whose radius is at offset + 14. It is drawn with
							// radius * 6 / 32 sprites spread over 1024 angle units. A radius of 64
							// gives 12 sprites 85 units apart. A radius below 6 gives zero steps,
							// so nothing is drawn.
							int radius = Game.ropeData[offset + 14];
							int centerX = actor.ropeX - cameraX;
							int centerY = actor.ropeY - cameraY;
							if (isInView(centerX - radius, centerY - radius, radius << 1, radius << 1)) {
								int steps = radius * 6 / 32;
								int angle = 0;
								int angleStep = 1024 / Math.max(steps, 1);
								for (int step = 0; step < steps; step++) {
									int offsetX = Game.ropeData[offset + 10] - 64;
									int offsetY = Game.ropeData[offset + 12] - 64;
									// The angle only advances, and sprites are only drawn, when
									// both stored offsets at +10 and +12 equal 64.
									if (offsetX == 0 && offsetY == 0) {
										int px = centerX + (MathUtil.sin(angle) * radius >> 12);
										int py = centerY + (MathUtil.cos(angle) * radius >> 12);
										tileSprite.draw(g, px, py);
										angle += angleStep;
									}
								}
							}
							break;
						}
						default:
							break;
					}
				}
			}
			// A second pass draws the anchor sprite over every rope of kind 0 or 1, so anchors sit
			// above all rope lines.
			for (int n = 0; n < count; n++) {
				int kind;
				if (entities[n].ropeIndex != 0 && ((kind = Game.ropeData[Game.ropeOffsets[entities[n].ropeIndex]]) == 1 || kind == 0)) {
					coinSprite.draw(g, (entities[n].x >> 8 << 6 >> 7) - cameraX, (entities[n].y >> 8 << 6 >> 7) - cameraY);
				}
			}
		}

		// Draw the held actor.
		if (Game.playerMode == 1) {
			// A held actor of type 12 or 13 is drawn here. paintActors only updates its bounds for
			// such an actor, so it is not drawn twice.
			if (Game.heldActor.type == 12) {
				paintSpriteActor(g, Game.heldActor);
			}

			if (Game.heldActor.type == 13) {
				paintEffect(g, Game.heldActor);
			} else if (Game.heldActor.hasFlag(64)) {
				int ax = (Game.heldActor.x >> 8 << 6 >> 7) - cameraX;
				int ay = (Game.heldActor.y >> 8 << 6 >> 7) - cameraY;

				if (Game.heldActor.hasFlag(512))
					selectedText.draw(g, ax, ay);
				else
					plainText.draw(g, ax, ay);
			}
			// Layer 0 is drawn here in mode 1, so it lies under the border and actors. drawOverlay
			// skips it in that mode unless the state is 2.
			drawLayer(g, 0);
		}

		// Fill the area outside the map.
		if (!Game.arcadeMode && (Game.levelFlags & 4) == 0) {
			int mapRight = (Game.mapWidth << 6 >> 7) - cameraX;
			int mapBottom = (Game.mapHeight << 6 >> 7) - cameraY;
			g.setColor(borderColor);
			// Two random values are consumed while shaking. Removing these calls would change
			// every later random value in the frame.
			if (shake > 0) {
				// Keeps the random sequence in step while shaking.
				MathUtil.random(3);
				MathUtil.random(3);
			}
			// Only the strips where the camera lies past the map edge are filled. mapRight and
			// mapBottom are the map's far edges on screen.
			if (cameraX < 0)
				g.fillRect(0, 0, -cameraX, viewHeight);
			if (cameraY < 0)
				g.fillRect(0, 0, viewWidth, -cameraY);
			if (mapRight < viewWidth)
				g.fillRect(mapRight, 0, viewWidth - mapRight, viewHeight);
			if (mapBottom < viewHeight)
				g.fillRect(0, mapBottom, viewWidth, viewHeight - mapBottom);
		}

		// Draw actors.
		paintActors(g, false);

		// Draw the goal.
		if (!Game.arcadeMode && (Game.levelFlags & 4) == 0) {
			int goalX = Game.goalX << 6 >> 7;
			int goalY = Game.goalY << 6 >> 7;
			int screenGoalX = goalX - cameraX;
			int screenGoalY = goalY - cameraY;

			// In state 1, pulse is forced positive so the goal shake starts at once. goalShaken
			// makes it fire only once until it is reset elsewhere.
			int pulse = Game.stateTime;
			if (Game.state == 1)
				pulse = 10000;

			boolean isPulsing = false;
			int lx = 0;
			int ly = 0;

			// In states 1 and 3, the goal becomes the camera target every frame, overriding
			// update, which leaves the target alone in those states.
			if (Game.state == 3 || Game.state == 1) {
				setCameraTarget(goalX, goalY, viewWidth >> 1, viewHeight >> 1);
				isPulsing = true;

				if (pulse > 0 && !Game.goalShaken) {
					shake = 100;
					Game.goalShaken = true;
				}
			}

			hudIcon.setFrame(0);
			hudIcon.draw(g, screenGoalX, screenGoalY);

			titleSprite.setFrame(0);
			titleSprite.draw(g, screenGoalX, screenGoalY);

			if (addData != 41) {
				int animCount = hudIcon.getFrameCount();
				// Frames 1 to count-2 are drawn only when the goal is not pulsing.
				for (int frame = 1; frame < animCount - 1; ++frame) {
					if (!isPulsing || frame < 0) {
						hudIcon.setFrame(frame);
						hudIcon.draw(g, screenGoalX, screenGoalY);
					}
				}
			}

			if (Game.heldActor.hasFlag(4096) && Game.playerMode == 1) {
				// The banner wobbles by up to 2 pixels while the held actor has flag 4096.
				lx += MathUtil.sin(Game.ticks >> 1) << 1 >> 12;
				ly += MathUtil.cos(Game.ticks >> 2) << 1 >> 12;
			}

			// The banner is shown only while items are still missing in levels with flag 1.
			if ((Game.levelFlags & 1) != 0 && Game.itemTotal > Game.itemCount) {
				banner.draw(g, screenGoalX + lx, screenGoalY + ly);
			}
		}

		// Draw water.
		int waterY = (Game.getWaterLevel() << 6 >> 7) - cameraY;
		if (Game.waterMode >= 1 && waterY < viewHeight) {
			for (int layer = 0; layer < 3; ++layer) {
				parallaxSprite.setAnimation(layer, 0, false);
				parallaxSprite.setFrame(0);
				parallaxSprite.animate(Game.ticks % parallaxSprite.getDuration());
				// Each of the three water layers scrolls with time and camera. Odd layers scroll
				// at half speed, because of the extra shift. The modulo keeps the start within one
				// sprite width to the left of 0. The three strips stack, so solid water begins
				// three strip heights below the surface.
				int startX = -((Game.ticks >> 6 + (layer & 1)) + cameraX) % parallaxSprite.getWidth();
				if (startX > 0)
					startX = 0 - startX % parallaxSprite.getWidth();

				for (int x = startX; x < viewWidth; x += parallaxSprite.getWidth())
					parallaxSprite.draw(g, x, waterY);
			}

			int waterTop = waterY + parallaxSprite.getHeight() * 3;
			g.setColor(1694207);
			// The fill is clamped to the screen top when the surface is far above the view.
			if (waterTop < 0)
				waterTop = 0;
			g.fillRect(0, waterTop, viewWidth, viewHeight - waterTop);
		}

		drawOverlay(g, true);

		// Display hit effects.
		if (actors != null) {
			// Hit effects of types 98 and 99 are drawn only with flag 1 set and flag 8 clear. Type
			// 98 uses sheet B and type 99 uses sheet A.
			for (int j = 0; j < actors.length; ++j) {
				byte actorType = actors[j].type;
				if (!actors[j].hasFlag(1))
					continue;

				switch (actorType) {
					case 98: // hit animation
					case 99:
						Level hitSprite = hitSpriteA;
						if (actors[j].type == 98)
							hitSprite = hitSpriteB;

						if (actors[j].hasFlag(8))
							continue;

						actors[j].updateBounds();

						int left = (Actor.boundsX << 6 >> 7) - cameraX;
						int top = (Actor.boundsY << 6 >> 7) - cameraY;
						int w = Actor.boundsWidth << 6 >> 7;
						int h = Actor.boundsHeight << 6 >> 7;

						if (!isInView(left, top, w, h))
							continue;

						int centerX = left + (w >> 1);
						int centerY = top + (h >> 1);
						int lastFrame = hitSprite.getFrameCount() - 1;

						// Frames jitter by -1..1 pixel while the timer is under 250, or when
						// (frame * 11) % lastFrame reaches the actor's value. That makes more
						// frames jitter as the value drops. A single-frame sheet gives lastFrame
						// 0, and the modulo would fail.
						for (int frame = 0; frame < lastFrame + 1; ++frame) {
							boolean shouldOffset = false;
							if (actors[j].timer < 250) {
								shouldOffset = true;
							}

							if ((frame * 11) % lastFrame >= actors[j].value) {
								shouldOffset = true;
							}

							hitSprite.setFrame(frame);
							hitSprite.draw(g, centerX + (shouldOffset ? MathUtil.nextRandom() % 3 - 1 : 0),
									centerY + (shouldOffset ? MathUtil.nextRandom() % 3 - 1 : 0));
						}
						break;
				}
			}
		}

		// Display status and UI elements.
		int gameState = Game.state;
		// In play state the status counters are drawn before the intro bars and messages so those
		// cover them.
		if (gameState == 0) {
			paintStatus(g);
		}
		switch (gameState) {
			case 0: // PLAY
				if (levelActive) {
					int barHeight = 15;

					// The black intro bars are 15 pixels tall and grow in over the 500 ms delay.
					// For example, introDelay 250 gives 15 - 7 = 8. They shrink again in the last
					// 512 ms of the final slot, the one whose actor slot is empty.
					if (introDelay > 0) {
						barHeight = 15 - introDelay * 15 / 500;
					}

					if (introProgress > introEnd - 512 && actorSlots[introIndex] == null) {
						barHeight -= ((introProgress - (introEnd - 512)) * barHeight) / 512;
					}

					g.setColor(0);
					g.fillRect(0, 0, viewWidth, barHeight);
					g.fillRect(0, viewHeight - barHeight, viewWidth, barHeight);
				}

				if (Game.state == 0) { // PLAY
					if (Game.messageState != 0) {
						// The box is one font line plus 5 pixels above and below. It reaches 30
						// pixels past each side of the screen so its side borders stay off screen.
						int boxHeight = g.getFont().getHeight() + 5 + 5;
						int boxY = viewHeight - Resources.getBarHeight() - boxHeight - boxHeight / 2;
						int boxWidth = viewWidth + 30 + 30;
						int boxX = 0;

						// State 3 slides the box right, and state 1 grows its width, both
						// quadratically. Slide-out is over 512 ms and grow-in over 750 ms; half of
						// 750 ms gives a quarter width. Text is drawn only in state 2.
						if (Game.messageState == 3) {
							boxX = boxWidth * Game.messageTime * Game.messageTime / (512 * 512);
						} else if (Game.messageState == 1) {
							boxWidth = boxWidth * Game.messageTime * Game.messageTime / (750 * 750);
						}

						g.setColor(16777215);
						g.fillRect(boxX - 30, boxY, boxWidth, boxHeight);
						g.setColor(0);
						g.drawRect(boxX - 30, boxY, boxWidth, boxHeight);
						int textX = boxX + Game.messageScroll;

						// The width is measured once, then cached until it is reset to -1
						// elsewhere.
						if (Game.messageWidth == -1) {
							Game.messageWidth = g.getFont().stringWidth(Game.messageText);
						}

						if (Game.messageState == 2) { // Draw the Text
							g.setColor(0);
							g.drawString(Game.messageText, textX, boxY + 5, Graphics.TOP | Graphics.LEFT);
						}
					}
				}


				if (Game.arcadeMode && Game.stateTime < 4000) {
					int time = Game.stateTime;
					// The round label types in over the first 800 ms. After 3428 ms it erases over
					// the last 572 ms, at 4000 ms. The buffer is emptied right after use so the
					// next frame starts clean.
					if (time > 3428) {
						time = 800 - (time - 3428) * 800 / 572;
					}
					int visible = Math.min(800, time);
					int textY = Math.min(viewHeight * 3 / 4, viewHeight - Resources.getBarHeight());
					textBuffer.append(Game.roundLabel).append(" ").append(Game.round);
					drawCenteredText(g, textBuffer.toString(), viewWidth >> 1, textY, (visible << 10) / 800);
					textBuffer.delete(0, textBuffer.length());
				}

				if (Game.arcadeMode && Game.bonusTime > 0 && Game.bonusTime < 1500) {
					// The visible value is capped at 500, so the inner check never passes and the
					// text only types in over 500 ms.
					int visible = Math.min(Game.bonusTime, 500);
					if (visible > 1000)
						visible = Math.min(Game.bonusTime - 500, visible);

					int textY = viewHeight - Resources.getBarHeight() - hudSprite.getHeight();
					drawCenteredText(g, Game.bonusText, viewWidth >> 1, textY, (visible << 10) / 500);
				}
				break;

			case 1: { // START LEVEL
				int panelW = Game.panelWidth;
				int panelH = Game.panelHeight;

				int time = Game.stateTime;
				if (time > 1024)
					time = 1024;

				// Over 1024 ms the panel drops from above with a sine term scaled by (1024 -
				// time)^2, so the offset reaches 0 at 1024. Only then is the panel sprite drawn on
				// top.
				int drop = (Math.abs(MathUtil.sin(256 + (time << 10) / 2 / 1024)) * viewHeight >> 12) * (1024 - time) * (1024 - time)
						/ (1024 << 10);
				drawPanel(g, viewWidth >> 1, (viewHeight >> 1) - drop, panelW, panelH, 16250802);

				if (time >= 1024) {
					Game.panelSprite.draw(g, (viewWidth - Game.panelWidth) >> 1, (viewHeight - Game.panelHeight) >> 1);
				}
				break;
			}

			case 5: // CUTSCENE
				paintStatus(g);
				break;
		}

		// Fade amount in 16.16 fixed point; a full value means no fade.
		int fade = 65536;
		if (Game.state == 0 && (Game.levelFlags & 4) == 0) {
			fade = (Math.min(750, Game.stateTime) << 16) / 750;
		}

		if (Game.state == 2) {
			int time = Math.min(1450, Game.stateTime);
			if (time > 800 && time < 1250)
				time = 800 + (MathUtil.sin(1024 * (Game.stateTime - 800) / 450) * 50 >> 12);
			else if (time > 1250)
				time -= 450;
			fade = 65536 - (time << 16) / 1000;
		}

		if (Game.state == 5) {
			drawCenteredText(g, Game.stateText, viewWidth >> 1, viewHeight >> 1, (Math.min(Game.stateTime, 300) << 10) / 300);
			fade = 65536 - (Math.max(0, Game.stateTime - 750) << 16) / 750;
		}

		// Cover the screen outside a circle around the player.
		if ((!Game.arcadeMode || Game.state == 2 || (Game.state != 0 || Game.round <= 1) && Game.state != 5 || fade >= 65536) && fade < 65536) {
			g.setColor(0);
			int cx = (Game.playerX >> 8 << 6 >> 7) - cameraX;
			int cy = (Game.playerY >> 8 << 6 >> 7) - cameraY;

			// The radius starts at the distance to the farthest screen corner, so a full fade
			// uncovers the whole view. For example, a player at the centre of a 240x320 view gives
			// about 200, and fade 32768 gives 100.
			int radiusX = MathUtil.length(Math.max(cx, viewWidth - cx), Math.max(cy, viewHeight - cy)) * fade >> 16;
			int radius = radiusX;

			// A zero radius covers the whole screen.
			if (radiusX > 0 && radius > 0) {
				int radiusSq = radius * radius;
				int scale = (radius << 6) / radiusX;
				int scaleSq = scale * scale;

				int above = cy - radius;
				int below = viewHeight - (cy + radius);
				if (above > 0)
					g.fillRect(0, 0, viewWidth, above);
				if (below > 0)
					g.fillRect(0, cy + radius, viewWidth, below);

				// Only the top half of the circle is scanned. Each row's fill is mirrored to cy -
				// row, and span shrinks until the row fits inside the circle. scale is always 64
				// here, so scaleSq >> 12 equals 1.
				for (int row = -radius; row <= 0; ++row) {
					int limit = radiusSq - row * row;
					int span = radiusX;
					while (span >= 0) {
						if ((span * span * scaleSq >> 12) > limit) {
							--span;
							continue;
						}

						int leftWidth = cx - span - 1;
						int rightWidth = viewWidth - (cx + span);
						if (leftWidth > 0) {
							g.fillRect(0, cy + row, leftWidth, 1);
							g.fillRect(0, cy - row, leftWidth, 1);
						}
						if (rightWidth > 0) {
							g.fillRect(cx + span, cy + row, rightWidth, 1);
							g.fillRect(cx + span, cy - row, rightWidth, 1);
						}
						break;
					}
				}
			} else {
				g.fillRect(0, 0, viewWidth, viewHeight);
			}
		}

		if (Game.state == 2) {
			drawOverlay(g, false);
		}


		// Display final round description message.
		if (Game.state == 2 && Game.stateTime > 1500) { // FINAL
			if (Game.arcadeMode)
			{
				int panelW = Game.panelWidth;
				int panelH = Game.panelHeight;

				int time = Game.stateTime - 1500;
				if (time > 1024)
					time = 1024;

				int drop = (Math.abs(MathUtil.sin(256 + (time << 10) / 2 / 1024)) * viewHeight >> 12) * (1024 - time) * (1024 - time)
						/ (1024 << 10);
				drawPanel(g, viewWidth >> 1, (viewHeight >> 1) - drop, panelW, panelH, 16250802);

				if (time >= 1024) {
					Game.panelSprite.draw(g, (viewWidth - Game.panelWidth) >> 1, (viewHeight - Game.panelHeight) >> 1);
					return;
				}
			} else {
				int lineY = 0;
				for (int line = 0; line < messages.length; ++line) {
					Game.font.drawString(g, messages[line], Resources.getWidth() >> 1, (Resources.getHeight() >> 1) + lineY, Graphics.BOTTOM | Graphics.HCENTER);
					lineY += Game.font.getHeight() + 3;
				}
			}
		}
	}

	/**
	 * Draws collected / total with per-digit shake. A shake starts only while statusTimer is
	 * negative. statusShake / 102 picks which of the five parts (two digits, slash, two digits)
	 * jumps, by up to 4 pixels.
	 */
	private static final void paintStatus(Graphics graphics) {
		statusSprite.setFrame(0);
		int count = Game.itemCount;
		int total = Game.itemTotal;
		int width = statusSprite.getWidth();
		int height = statusSprite.getHeight();

		int shakeDigit = 0;
		int shakeOffset = 0;
		if (statusShake > 0 && statusTimer < 0) {
			statusTimer = 50;
			shakeDigit = 4 - statusShake / 102;
			shakeOffset = MathUtil.sin((statusShake << 10) / 102 >> 1) << 2 >> 12;
			if (shakeOffset < 0)
				shakeOffset *= -1;
		}
		if (Game.arcadeMode) {
			int barX = MathUtil.frameValue(hudSprite, 0, 1);
			int barY = MathUtil.frameValue(hudSprite, 0, 2);
			int barWidth = MathUtil.frameValue(hudSprite, 0, 3);
			int barHeight = MathUtil.frameValue(hudSprite, 0, 4);

			// maxHealth is floored at 1 to avoid dividing by zero. For example, with health 30 of
			// 60 and a 40-pixel bar, 20 pixels are shown through the clip. Below a third of max
			// health, the bar blinks every 512 ticks.
			int fillWidth = barWidth * Game.health / Math.max(1, Game.maxHealth);

			hudSprite.setFrame(0);
			hudSprite.draw(graphics, 0, viewHeight - Resources.getBarHeight());
			int barFrame = 1;
			if (Game.health < Game.maxHealth / 3) {
				if (Game.ticks % 512 > 256)
					barFrame = 2;
			}
			hudSprite.setFrame(barFrame);
			graphics.setClip(barX, viewHeight - Resources.getBarHeight() + barY, fillWidth, barHeight);
			hudSprite.draw(graphics, 0, viewHeight - Resources.getBarHeight());

			// The full clip must be restored after drawing the bar.
			graphics.setClip(0, 0, viewWidth, viewHeight);
			// The first call only measures the score width, so the second can right-align it one
			// digit width from the edge.
			int scoreWidth = drawCount(graphics, statusSprite, Game.score, 0, 0, true);

			int scoreX = viewWidth - statusSprite.getWidth() - scoreWidth;
			int scoreY = statusSprite.getHeight();
			// Render shake effect to the score
			if (statusShake > 0 && scoreTimer < 0) {
				scoreTimer = 50;
				scoreX += Math.abs(MathUtil.sin((statusShake << 10 << 1) / 512) << 2 >> 12);
			}
			drawCount(graphics, statusSprite, Game.score, scoreX, scoreY, false);

			total = Game.arcadeItemTotal;
		}

		int rdx = drawNumber(graphics, statusSprite, count, width, height, shakeDigit == 0 ? shakeOffset : 0, shakeDigit == 1 ? shakeOffset : 0);

		statusSprite.setFrame(10);
		statusSprite.draw(graphics, rdx, height + (shakeDigit == 2 ? shakeOffset : 0));
		// The width from frame data is reduced by 1, so digits overlap by one pixel.
		int totalX = rdx + (MathUtil.frameValue(statusSprite, 0, 3) - 1);

		// Use the alternate digits while items are still missing.
		Level digits = statusSprite;
		if ((Game.arcadeMode || (Game.levelFlags & 1) != 0) && Game.itemCount < total)
			digits = statusSpriteAlt;

		drawNumber(graphics, digits, total, totalX, height, shakeDigit == 3 ? shakeOffset : 0, shakeDigit == 4 ? shakeOffset : 0);
	}

	/**
	 * Always draws two digits, with a 0 in front of single-digit values, and clamps to 99.
	 * firstShiftY shifts the first digit and secondShiftY the second, both vertically. It returns
	 * the x just past the second digit.
	 */
	private static int drawNumber(Graphics graphics, Level level, int number, int curX, int curY, int firstShiftY, int secondShiftY) {
		if (number > 99)
			number = 99;

		int offset;

		if (number > 9) {
			int indexTens = number / 10;
			number %= 10;

			level.setFrame(indexTens);
			level.draw(graphics, curX, curY + firstShiftY);

			if (level.getFrame(0) != null)
				offset = MathUtil.frameValue(level, 0, 3) - 1;
			else
				offset = level.getWidth();
		} else {
			level.setFrame(0);
			level.draw(graphics, curX, curY + firstShiftY);

			if (level.getFrame(0) != null) {
				offset = MathUtil.frameValue(level, 0, 3) - 1;
			} else {
				offset = level.getWidth();
			}
		}
		level.setFrame(number);
		level.draw(graphics, curX + offset, curY + secondShiftY);

		if (level.getFrame(0) != null)
			offset += MathUtil.frameValue(level, 0, 3) - 1;
		else
			offset += level.getWidth();

		return curX + offset;
	}

	/**
	 * Draws all decimal digits without a leading zero. For 345 the divisor grows 10, 100, 1000,
	 * drops to 100, and gives 3, 4, 5. A value of 0 gives one 0. When fDrawSize is true it only
	 * measures and returns the width.
	 */
	private static int drawCount(Graphics graphics, Level level, int number, int curX, int curY, boolean fDrawSize) {
		int totalWidth = 0;
		int divisor = 10;

		while (divisor <= number)
			divisor *= 10;
		divisor /= 10;

		do {
			int digit = number / divisor;
			level.setFrame(MathUtil.digitFrame(digit));
			if (!fDrawSize)
				level.draw(graphics, curX, curY);
			if (level.getFrame(0) != null) {
				totalWidth += MathUtil.frameValue(level, 0, 3) - 1;
				curX += MathUtil.frameValue(level, 0, 3) - 1;
			} else {
				totalWidth += level.getWidth();
				curX += level.getWidth();
			}
			number %= divisor;
			divisor /= 10;
		} while (divisor > 0);
		return totalWidth;
	}

	/**
	 * At most 15 actors are queued for the intro. Extra actors are dropped without notice.
	 */
	public static final void addActor(Actor act) {
		if (actorCount < actorSlots.length) {
			actorSlots[actorCount] = act;
			actorCount += 1;
		}
	}

	/**
	 * Starts the intro fly-through from the current camera position. The 500 ms delay also drives
	 * the bar grow-in in paint.
	 */
	public static final void startLevel(boolean fAutoActivate) {
		Game.introChanged = true;
		levelActive = true;
		autoActivate = fAutoActivate;
		introIndex = 0;
		actorDoneMask = 0;
		actorShownMask = 0;
		introProgress = 0;
		introStartX = cameraFixedX;
		introStartY = cameraFixedY;
		introDelay = 500;
	}

	// Whether the camera is flying through the level intro.
	public static boolean levelActive;

	/**
	 * Ends the intro. Every queued actor not yet activated is activated now if autoActivate is
	 * set, so skipping the intro still triggers them. Then the slots are cleared and the camera
	 * returns to where the intro began.
	 */
	public static final void clearActorsMapped() {
		while (introIndex < actorSlots.length) {
			Actor actor;
			if ((actorDoneMask & (1 << introIndex)) == 0 && (actor = actorSlots[introIndex]) != null && autoActivate)
				actor.activate();
			introIndex++;
		}

		// Clear all actor slots.
		for (int j = 0; j < actorSlots.length; ++j) {
			actorSlots[j] = null;
		}

		Game.introChanged = true;
		levelActive = false;
		actorCount = 0;
		cameraX = introStartX >> 8;
		cameraY = introStartY >> 8;
		introDelay = 0;
	}


	private static int actorCount;
	
	// Whether actors are activated as the intro passes them.
	private static boolean autoActivate;

	// Delay before the intro camera starts moving.
	private static int introDelay;
	
	// Time spent on the current intro slot.
	private static int introProgress;
	
	// Time at which the current intro slot ends.
	private static int introEnd;

	// Current intro slot.
	private static int introIndex;

	private static String levelName;

	// Camera position saved when the intro started.
	private static int introStartX;
	private static int introStartY;

	public static int viewWidth;
	public static int viewHeight;

	// Mask for actors completed intro.
	private static int actorDoneMask;
	// Mask for actors reached by the intro camera.
	private static int actorShownMask;

	// Wrapped description messages.
	private static String[] messages;

	private static Actor[] actorSlots = new Actor[15];

	// Camera position in pixels, in 24.8 fixed point, and its target.
	private static int cameraX;
	private static int cameraY;
	private static int cameraFixedX;
	private static int cameraFixedY;
	private static int cameraTargetX;
	private static int cameraTargetY;

	// Remaining camera shake time.
	private static int shake;

	// Working state for drawing lightning lines.
	private static int lineX;
	private static int lineY;
	private static int lineFocusX;
	private static int lineStepX;
	private static int lineStepY;

	/**
	 * The argument is ignored, and every call restarts a 200 ms shake.
	 */
	public static final void triggerShake(int i) {
		shake = 200;
	}

	/**
	 * Jumps the camera with no easing. Position and target are set equal so the follow code starts
	 * at rest.
	 */
	public static final void setCamera(int x, int y, int centerX, int centerY) {
		cameraX = x - centerX;
		cameraY = y - centerY;
		cameraFixedX = cameraX << 8;
		cameraFixedY = cameraY << 8;
		cameraTargetX = cameraFixedX;
		cameraTargetY = cameraFixedY;
	}

	/**
	 * Only the target moves, and moveCamera eases towards it. The inputs are screen-scale pixels,
	 * and they are stored in 24.8 fixed point.
	 */
	private static void setCameraTarget(int x, int y, int centerX, int centerY) {
		cameraTargetX = x - centerX << 8;
		cameraTargetY = y - centerY << 8;
	}

	/**
	 * Elapsed time is in milliseconds. During the intro, the camera eases from the previous slot's
	 * actor to the current one. Any case ends in the clamps and shake below.
	 */
	public static final void moveCamera(int elapsed) {
		if (levelActive) {
			if (actorCount != 0) {
				if (introDelay > 0) {
					introDelay -= elapsed;
				} else {
					int fromX;
					int fromY;
					if (introIndex > 0) {
						Actor previous = actorSlots[introIndex - 1];
						fromX = (previous.x >> 8 << 6 >> 7) - (viewWidth >> 1);
						fromY = (previous.y >> 8 << 6 >> 7) - (viewHeight >> 1);
					} else {
						fromX = introStartX >> 8;
						fromY = introStartY >> 8;
					}
					Actor actor = null;
					if (introIndex < actorSlots.length) {
						actor = actorSlots[introIndex];
					}
					int toX;
					int toY;
					if (actor == null) {
						toX = introStartX >> 8;
						toY = introStartY >> 8;
					} else {
						toX = (actor.x >> 8 << 6 >> 7) - (viewWidth >> 1);
						toY = (actor.y >> 8 << 6 >> 7) - (viewHeight >> 1);
					}
					// Timing comes from twice the distance. For example, a distance of 400 gives
					// 800 ms of travel, clamped to 350..1500, and the hold is at least 1500. The
					// actor is activated at 800 + 375 = 1175 ms, and the slot ends at 800 + 750 =
					// 1550 ms.
					int distance = MathUtil.length(fromX - toX, fromY - toY) << 1;
					int travelTime = Math.max(Math.min(distance, 1500), 350);
					int holdTime = Math.max(travelTime, 1500);
					int activateTime = travelTime + (holdTime >> 2);
					int endTime = travelTime + (holdTime >> 1);
					introEnd = endTime;
					introProgress += elapsed;
					if (introProgress < travelTime) {
						int progress = MathUtil.ease(Math.min(introProgress, travelTime), 0, travelTime);
						cameraX = fromX + ((toX - fromX) * progress >> 10);
						cameraY = fromY + ((toY - fromY) * progress >> 10);
					}
					// The masks hold one bit per slot, and 15 slots fit in an int. The bits make
					// showing and activation happen only once per slot.
					if (introProgress > travelTime && (actorShownMask & 1 << introIndex) == 0) {
						actorShownMask |= 1 << introIndex;
					}
					if (introProgress > activateTime && (actorDoneMask & 1 << introIndex) == 0) {
						if (autoActivate && actor != null) {
							actor.activate();
						}
						actorDoneMask |= 1 << introIndex;
					}
					if (introProgress > endTime) {
						introIndex++;
						introProgress = 0;
						// An empty slot makes the last leg fly back to the start, and passing it
						// ends the intro.
						if (actor == null) {
							clearActorsMapped();
						}
					}
				}
			}
		} else {
			// Outside the intro, the camera moves towards the target at a speed proportional to
			// the distance. Non-arcade speed is capped at 500 and state 3 doubles it. Differences
			// under 16 pixels after the shifts are treated as arrived.
			int diffX = cameraTargetX - cameraFixedX >> 4;
			int diffY = cameraTargetY - cameraFixedY >> 4;
			if (diffX >> 4 != 0 || diffY >> 4 != 0) {
				int distance = MathUtil.length(diffX >> 4, diffY >> 4);
				// The distance is floored at 1 so the direction divide cannot fail.
				if (distance == 0) {
					distance = 1;
				}
				int dirX = (diffX << 4) / distance;
				int dirY = (diffY << 4) / distance;
				int speed = distance * 40 / 20;
				if (!Game.arcadeMode) {
					speed = Math.min(500, distance * 55 / 20);
				}
				if (Game.state == 3) {
					speed <<= 1;
				}
				int stepX = dirX * speed >> 10;
				int stepY = dirY * speed >> 10;
				cameraFixedX += stepX * elapsed;
				cameraFixedY += stepY * elapsed;
				// Snap to the target once it has been passed.
				if (Math.abs(stepX) > Math.abs(stepY)) {
					if (stepX > 0 && cameraFixedX >= cameraTargetX || stepX < 0 && cameraFixedX <= cameraTargetX) {
						cameraFixedX = cameraTargetX;
						cameraFixedY = cameraTargetY;
					}
				} else if (stepY > 0 && cameraFixedY >= cameraTargetY || stepY < 0 && cameraFixedY <= cameraTargetY) {
					cameraFixedX = cameraTargetX;
					cameraFixedY = cameraTargetY;
				}
			}
			cameraX = cameraFixedX >> 8;
			cameraY = cameraFixedY >> 8;
		}
		// Outside arcade mode and levels with flag 4, a 16-pixel border beyond the map may show.
		// That border is what paint fills with borderColor.
		int border = 16;
		if (Game.arcadeMode || (Game.levelFlags & 4) != 0) {
			border = 0;
		}
		int spanX = (Game.mapWidth << 6 >> 7) + border + border;
		// A map narrower than the view, border included, is centred. Otherwise the camera is
		// clamped to the map plus border.
		if (spanX < viewWidth) {
			cameraX = -(viewWidth - spanX >> 1) - border;
		} else {
			if (cameraX < -border) {
				cameraX = -border;
			}
			if (cameraX > (Game.mapWidth << 6 >> 7) + border - viewWidth) {
				cameraX = (Game.mapWidth << 6 >> 7) + border - viewWidth;
			}
		}
		int spanY = (Game.mapHeight << 6 >> 7) + border + border;
		if (spanY < viewHeight) {
			cameraY = -(viewHeight - spanY >> 1) - border;
		} else {
			if (cameraY < -border) {
				cameraY = -border;
			}
			if (cameraY > (Game.mapHeight << 6 >> 7) + border - viewHeight) {
				cameraY = (Game.mapHeight << 6 >> 7) + border - viewHeight;
			}
		}
		// Shake adds -1..1 pixel on each axis after clamping, so it can show one pixel past the
		// limits.
		if (shake > 0) {
			shake -= elapsed;
			cameraX += MathUtil.random(3) - 1;
			cameraY += MathUtil.random(3) - 1;
		}
	}

	/**
	 * Draws actors of one layer. background true draws those with layer flag 2 set, and false
	 * draws the rest. Only actors with flag 1 are drawn.
	 */
	private static void paintActors(Graphics graphics, boolean background) {
		int count = EntityPool.size();
		Actor[] entities = EntityPool.getEntities();
		for (int n = 0; n < count; n++) {
			if (!((entities[n].layerFlags & 2) != 0 ^ background)) {
				byte type = entities[n].type;
				int x = (entities[n].x >> 8 << 6 >> 7) - cameraX;
				int y = (entities[n].y >> 8 << 6 >> 7) - cameraY;
				if (entities[n].hasFlag(1)) {
					if (entities[n].ropeIndex != 0) {
						// Interpolate between the previous and current position.
						int curX = entities[n].x << 6 >> 7;
						int curY = entities[n].y << 6 >> 7;
						int oldX = entities[n].lastX << 6 >> 7;
						int oldY = entities[n].lastY << 6 >> 7;
						// The blend is used only when the actor moved more than 1 pixel since the
						// last frame. frameBlend runs 0..33: 33 gives the current position, and 16
						// gives about halfway.
						if (Math.abs(curX - oldX >> 8) > 1 || Math.abs(curY - oldY >> 8) > 1) {
							int blend = Game.frameBlend;
							int blendX = oldX + (curX - oldX) * blend / 33;
							int blendY = oldY + (curY - oldY) * blend / 33;
							x = (blendX >> 8) - cameraX;
							y = (blendY >> 8) - cameraY;
						}
						int offset = Game.ropeOffsets[entities[n].ropeIndex];
						if ((Game.ropeData[offset] & 0xff) == 2) {
							int anchorX = (entities[n].ropeX << 6 >> 7) - cameraX;
							int anchorY = (entities[n].ropeY << 6 >> 7) - cameraY;
							int minX = Math.min(x, anchorX);
							int minY = Math.min(y, anchorY);
							if (isInView(minX, minY, Math.max(x, anchorX) - minX, Math.max(y, anchorY) - minY)) {
								// Kind 2 ropes are drawn as a curve from the actor up to its
								// anchor in 15 steps, with three lines for the outline, light
								// centre and outline. While the player holds this actor in mode 1,
								// the middle control point swings by 25 plus or minus 75.
								MathUtil.curvePoints[0] = anchorX;
								MathUtil.curvePoints[1] = x;
								MathUtil.curvePoints[2] = anchorX;
								MathUtil.curvePoints[3] = anchorX;
								if (Game.heldActor == entities[n] && Game.playerMode == 1) {
									int swing = MathUtil.cos(Game.ropeData[offset + 16]);
									MathUtil.curvePoints[3] += 25 + (swing * 75 >> 12);
								}
								int lastX = x;
								int lastY = y;
								for (int step = 1; step < 15; step++) {
									int px = MathUtil.evalCurve((step << 12) / 15);
									int py = y + (anchorY - y) * step / 15;
									graphics.setColor(5846016);
									graphics.drawLine(px, py, lastX, lastY);
									graphics.setColor(15113017);
									graphics.drawLine(px + 1, py, lastX + 1, lastY);
									graphics.setColor(5846016);
									graphics.drawLine(px + 2, py, lastX + 2, lastY);
									lastX = px;
									lastY = py;
								}
							}
						}
					}
					switch (type) {
						case 1:
							if (!entities[n].hasFlag(8)) {
								if (entities[n] == Game.selectedActor) {
									cursorSprite.draw(graphics, x, y);
								}
								if (entities[n].hasFlag(1024)) {
									if (entities[n] == Game.heldActor && Game.playerMode == 1) {
										((Level) null).setFrame(0);
										((Level) null).draw(graphics, x, y);
									}
									break;
								}
								if (entities[n].hasFlag(64)) {
									int frame = entities[n].hasFlag(256) ? 1 : 0;
									Level textSprite = plainText;
									if (entities[n].hasFlag(512)) {
										textSprite = selectedText;
										selectedText.setFrame(frame);
									}
									if (Game.playerMode != 1 || Game.heldActor != entities[n]) {
										textSprite.draw(graphics, x, y);
									}
									labelSprite.draw(graphics, x + MathUtil.frameValue(textSprite, frame, 1), y + MathUtil.frameValue(textSprite, frame, 2));
									if (Game.targetActor == entities[n] && Game.playerMode == 0) {
										marker.setFrame(Game.ticks / 100 % marker.getFrameCount());
										marker.draw(graphics, x + MathUtil.frameValue(textSprite, frame, 1), y + MathUtil.frameValue(textSprite, frame, 2));
									}
									break;
								}
								// The test requires flag 32 clear, so the inner vertical jitter
								// never applies; only horizontal jitter does.
								if (entities[n].hasFlag(16) && (entities[n].value > 0 || (entities[n].timer & 0x7ff) < 512) && !entities[n].hasFlag(32)) {
									x += MathUtil.random(2) - 1;
									if (entities[n].hasFlag(32)) {
										y += MathUtil.random(2) - 1;
									}
								}
								if (entities[n].hasFlag(8192)) {
									if (!entities[n].hasFlag(16384)) {
										x += MathUtil.random(3) - 1;
										y += MathUtil.random(3) - 1;
									}
									((Level) null).draw(graphics, x, y);
								} else if (entities[n].hasFlag(16)) {
									flagSprite.draw(graphics, x, y);
								} else if (!entities[n].hasFlag(32768)) {
									idleSprite.draw(graphics, x, y);
								}
								if (Game.targetActor == entities[n] && Game.playerMode == 0) {
									marker.setFrame(Game.ticks / 100 % marker.getFrameCount());
									marker.draw(graphics, x, y);
								}
							}
							break;
						case 2: {
							int timer = entities[n].timer;
							if (timer < 250) {
								// The direction is packed in value: the upper 16 bits and the low
								// byte, each offset by 256. For 250 ms the sprite recoils opposite
								// that direction by up to 10 pixels.
								int dirX = (entities[n].value >> 16) - 256;
								int dirY = (entities[n].value & 0xff) - 256;
								int bounce = MathUtil.sin((timer << 10) / 500) * 10 >> 12;
								x -= dirX * bounce >> 8;
								y -= dirY * bounce >> 8;
							}
							explosionSprite.draw(graphics, x, y);
							break;
						}
						case 4:
						case 5: {
							// Horizontal platform built from start, middle and end pieces.
							Level sprite = walkSpriteRight;
							if (type == 4) {
								sprite = walkSpriteLeft;
							}
							entities[n].updateBounds();
							int left = (Actor.boundsX << 6 >> 7) - cameraX;
							int top = (Actor.boundsY << 6 >> 7) - cameraY;
							int w = Actor.boundsWidth << 6 >> 7;
							int h = Actor.boundsHeight << 6 >> 7 << 1;
							if (isInView(left - w, top - h, w << 1, h << 1)) {
								// Pieces are animation 0 (start), 1 (first middle), 2 (middle), 3
								// (last middle) and 4 (end). For example, a length of 100 with
								// 16-pixel pieces gives (100 - 32) / 16 = 4 middles, 1, 2, 2 and
								// 3, and the end at left + 84. A lone middle uses 1.
								int length = entities[n].sizeX << 6 >> 7;
								int pieceWidth = sprite.getWidth();
								sprite.setAnimation(0, 0, false);
								sprite.draw(graphics, left, top);
								if (length > pieceWidth << 1) {
									int pieces = (length - (pieceWidth << 1)) / pieceWidth;
									int pieceX = pieceWidth;
									for (int piece = 0; piece < pieces; piece++) {
										if (piece < 1) {
											sprite.setAnimation(1, 0, false);
											sprite.draw(graphics, left + pieceX, top);
										} else if (piece > pieces - 2) {
											sprite.setAnimation(3, 0, false);
											sprite.draw(graphics, left + pieceX, top);
										} else {
											sprite.setAnimation(2, 0, false);
											sprite.draw(graphics, left + pieceX, top);
										}
										pieceX += pieceWidth;
									}
								}
								sprite.setAnimation(4, 0, false);
								sprite.draw(graphics, left + length - pieceWidth, top);
							}
							break;
						}
						case 6:
						case 7: {
							// Vertical platform built from start, middle and end pieces.
							Level sprite = runSprite;
							if (type == 6) {
								sprite = jumpSprite;
							}
							entities[n].updateBounds();
							int left = (Actor.boundsX << 6 >> 7) - cameraX;
							int top = (Actor.boundsY << 6 >> 7) - cameraY;
							int w = Actor.boundsWidth << 6 >> 7 << 1;
							int h = Actor.boundsHeight << 6 >> 7;
							if (isInView(left - w, top - h, w << 1, h << 1)) {
								int length = entities[n].sizeY << 6 >> 7;
								int pieceHeight = sprite.getHeight();
								sprite.setAnimation(0, 0, false);
								sprite.draw(graphics, left, top);
								if (length > pieceHeight << 1) {
									int pieces = (length - (pieceHeight << 1)) / pieceHeight;
									int pieceY = pieceHeight;
									for (int piece = 0; piece < pieces; piece++) {
										if (piece < 1) {
											sprite.setAnimation(1, 0, false);
											sprite.draw(graphics, left, top + pieceY);
										} else if (piece > pieces - 2) {
											sprite.setAnimation(3, 0, false);
											sprite.draw(graphics, left, top + pieceY);
										} else {
											sprite.setAnimation(2, 0, false);
											sprite.draw(graphics, left, top + pieceY);
										}
										pieceY += pieceHeight;
									}
								}
								sprite.setAnimation(4, 0, false);
								sprite.draw(graphics, left, top + length - pieceHeight);
							}
							break;
						}
						case 8: {
							entities[n].updateBounds();
							int left = (Actor.boundsX << 6 >> 7) - cameraX;
							int top = (Actor.boundsY << 6 >> 7) - cameraY;
							int w = Actor.boundsWidth << 6 >> 7;
							int h = Actor.boundsHeight << 6 >> 7;
							// The sound plays once per event 65536, when this kind of actor is in
							// view within 100 pixels of the player.
							if (!Game.hasEvent(65536) && isInView(left, top, w, h)
									&& MathUtil.distance(Game.playerX >> 8, Game.playerY >> 8, left + cameraX, top + cameraY) < 100) {
								Game.playSound(64, false, -1);
								Game.setEvent(65536);
							}
							sparkSprite.draw(graphics, left + (w >> 1), top + (h >> 1));
							break;
						}
						case 9: {
							entities[n].updateBounds();
							int left = (Actor.boundsX << 6 >> 7) - cameraX;
							int top = (Actor.boundsY << 6 >> 7) - cameraY;
							int boundsWidth = Actor.boundsWidth;
							int boundsHeight = Actor.boundsHeight;
							// The cell count uses unscaled bounds / 32 while cells are drawn 16
							// pixels apart, which equals 32 world units.
							int columns = boundsWidth / 32;
							int rows = boundsHeight / 32;
							if (isInView(left, top, boundsWidth << 6 >> 7, boundsHeight << 6 >> 7)) {
								if (!Game.hasEvent(65536)) {
									Game.playSound(64, false, -1);
									Game.setEvent(65536);
								}
								for (int column = 0; column < columns; column++) {
									int cellY = (Actor.boundsY << 6 >> 7) - cameraY;
									for (int row = 0; row < rows; row++) {
										if (isInView(left, cellY, 16, 16)) {
											sparkSprite.draw(graphics, left + 8, cellY + 8);
										}
										cellY += 16;
									}
									left += 16;
								}
							}
							break;
						}
						case 10: {
							// Line between two points, sagging near the player when linked.
							Actor actor = entities[n];
							int startX = (actor.x << 6 >> 7 >> 8) - cameraX;
							int startY = (actor.y << 6 >> 7 >> 8) - cameraY - 20;
							int endX = (actor.sizeX << 6 >> 7 >> 8) - cameraX;
							int endY = (actor.sizeY << 6 >> 7 >> 8) - cameraY - 20;
							boolean vertical = true;
							int spanX = startX - endX;
							int spanY = startY - endY;
							if ((spanX < 0 ? -spanX : spanX) > (spanY < 0 ? -spanY : spanY)) {
								vertical = false;
							}
							// The sagging line is drawn only for the active link. Segments dip up
							// to about 5 pixels within 100 pixels of the player. The last segment
							// always ends at the raised level, and the end caps dip when the
							// player is close.
							if (actor.linkId == Game.activeLinkId && startX != endX) {
								int lastSag = 0;
								lineFocusX = (Game.playerX >> 8 << 6 >> 7) - cameraX;
								lineStepX = endX - startX;
								lineStepY = endY - startY;
								int segmentLength = 5 + Math.abs(MathUtil.sin(Game.ticks >> 2) * 3 >> 12);
								if (segmentLength <= 0) {
									segmentLength = 1;
								}
								int segments = MathUtil.length(lineStepX, lineStepY) / segmentLength;
								if (segments <= 0) {
									segments = 1;
								}
								lineX = startX << 8;
								lineY = startY << 8;
								lineStepX = (lineStepX << 8) / segments;
								lineStepY = (lineStepY << 8) / segments;
								for (int segment = 0; segment < segments; segment++) {
									int sag = -512;
									int closeness = 100 - Math.abs(lineFocusX - (lineX >> 8));
									if (closeness > 0) {
										sag = -2 + closeness / 13 << 8;
									}
									if (segment == segments - 1) {
										sag = -512;
									}
									graphics.setColor(5846016);
									graphics.drawLine(lineX >> 8, lineY + lastSag >> 8, lineX + lineStepX >> 8,
											lineY + lineStepY + sag >> 8);
									graphics.setColor(15113017);
									graphics.drawLine((lineX >> 8) + (vertical ? 1 : 0),
											(lineY + lastSag >> 8) + (vertical ? 0 : 1),
											(lineX + lineStepX >> 8) + (vertical ? 1 : 0),
											(lineY + lineStepY + sag >> 8) + (vertical ? 0 : 1));
									graphics.setColor(5846016);
									graphics.drawLine((lineX >> 8) + (vertical ? 2 : 0),
											(lineY + lastSag >> 8) + (vertical ? 0 : 2),
											(lineX + lineStepX >> 8) + (vertical ? 2 : 0),
											(lineY + lineStepY + sag >> 8) + (vertical ? 0 : 2));
									lineX += lineStepX;
									lineY += lineStepY;
									lastSag = sag;
								}
								int startDip = (Math.abs(lineFocusX - startX) << 1) / 50;
								if (startDip < 50) {
									startY += 3 - startDip;
								}
								int endDip = (Math.abs(lineFocusX - endX) << 1) / 50;
								if (endDip < 50) {
									endY += 3 - endDip;
								}
							} else {
								graphics.setColor(5846016);
								graphics.drawLine(startX, startY, endX, endY);
								graphics.setColor(15113017);
								graphics.drawLine(startX + (vertical ? 1 : 0), startY + (vertical ? 0 : 1),
										endX + (vertical ? 1 : 0), endY + (vertical ? 0 : 1));
								graphics.setColor(5846016);
								graphics.drawLine(startX + (vertical ? 2 : 0), startY + (vertical ? 0 : 2),
										endX + (vertical ? 2 : 0), endY + (vertical ? 0 : 2));
							}
							actorSpriteA.setFrame(0);
							actorSpriteA.draw(graphics, startX, startY);
							actorSpriteA.setFrame(1);
							actorSpriteA.draw(graphics, endX, endY);
							break;
						}
						case 11: {
							// Particle stream blown in the actor's direction.
							Actor actor = entities[n];
							actor.updateBounds();
							int left = (Actor.boundsX << 6 >> 7) - cameraX;
							int top = (Actor.boundsY << 6 >> 7) - cameraY;
							int w = Actor.boundsWidth << 6 >> 7;
							int h = Actor.boundsHeight << 6 >> 7;
							if (isInView(left, top, w, h)) {
								int windX = 0;
								int windY = 0;
								int direction = actor.value;
								// Value 1 is up, 2 right, 3 down and 4 left. Zero sets neither
								// wind, so both particle passes run.
								if (direction != 0) {
									if (direction == 3) {
										windY = 256;
									} else if (direction == 1) {
										windY = -256;
									} else if (direction == 2) {
										windX = 256;
									} else if (direction == 4) {
										windX = -256;
									}
								}
								dustSprite.setAnimation(0, 0, false);
								// About one particle per 2048 square pixels and one cloud per
								// 8192, with at least one cloud.
								int particleCount = w * h >> 11;
								int cloudCount = w * h >> 13;
								if (cloudCount < 1) {
									cloudCount = 1;
								}
								if (windY == 0) {
									// The fixed seed repeats the same scatter every frame, so
									// particles drift smoothly with ticks instead of flickering.
									// It also resets the shared random sequence.
									MathUtil.setSeed(123L);
									for (int k = 0; k < particleCount; k++) {
										gateSprite.setFrame(k % gateSprite.getFrameCount());
										gateSprite.draw(graphics, left + (MathUtil.nextRandom() + ((windX < 0 ? -Game.ticks : Game.ticks) >> 5)) % w,
												top + MathUtil.nextRandom() % h);
									}
									for (int k = 0; k < cloudCount; k++) {
										int offsetX = (MathUtil.nextRandom() + ((windX < 0 ? -Game.ticks : Game.ticks) >> 4)) % w;
										int px = left + offsetX;
										int py = top + MathUtil.nextRandom() % h + (MathUtil.sin((Game.ticks >> 3) + (k << 9)) >> 9);
										int lastFrame = cloudSprite.getFrameCount() - 1;
										// Clouds within 32 pixels of either end use cloudSprite
										// frames that ramp towards the edge. The last frame is
										// never used horizontally.
										if (offsetX >= 32 && offsetX <= w - 32) {
											dustSprite.setFrame(Game.ticks / 100 % dustSprite.getFrameCount());
											dustSprite.draw(graphics, px, py);
										} else {
											int frame = 0;
											if (offsetX < 32) {
												frame = lastFrame - (lastFrame * offsetX >> 5);
											}
											if (offsetX > w - 32) {
												frame = lastFrame * (offsetX - (w - 32)) >> 5;
											}
											if (frame > lastFrame - 1) {
												frame = lastFrame - 1;
											}
											cloudSprite.setFrame(frame);
											cloudSprite.draw(graphics, px, py);
										}
									}
								}
								if (windX == 0) {
									MathUtil.setSeed(123L);
									for (int k = 0; k < particleCount; k++) {
										gateSprite.setFrame(k % gateSprite.getFrameCount());
										gateSprite.draw(graphics, left + MathUtil.nextRandom() % w,
												top + (MathUtil.nextRandom() + ((windY < 0 ? -Game.ticks : Game.ticks) >> 5)) % h);
									}
									for (int k = 0; k < cloudCount; k++) {
										int px = left + MathUtil.nextRandom() % w + (MathUtil.sin((Game.ticks >> 3) + (k << 9)) >> 9);
										int offsetY = (MathUtil.nextRandom() + ((windY < 0 ? -Game.ticks : Game.ticks) >> 4)) % h;
										int lastFrame = cloudSprite.getFrameCount() - 1;
										int py = top + offsetY;
										if (offsetY >= 32 && offsetY <= h - 32) {
											dustSprite.setFrame((Game.ticks >> 7) % dustSprite.getFrameCount());
											dustSprite.draw(graphics, px, py);
										} else {
											int frame = 0;
											if (offsetY < 32) {
												frame = lastFrame - (lastFrame * offsetY >> 5);
											}
											if (offsetY > h - 32) {
												frame = lastFrame * (offsetY - (h - 32)) >> 5;
											}
											cloudSprite.setFrame(frame);
											cloudSprite.draw(graphics, px, py);
										}
									}
								}
							}
							break;
						}
						case 12: {
							if (Game.playerMode == 1 && Game.heldActor == entities[n]) {
								entities[n].updateBounds();
							} else {
								paintSpriteActor(graphics, entities[n]);
							}
							if (entities[n] == Game.selectedActor) {
								cursorSprite.draw(graphics, x, y);
							}
							int left = (Actor.boundsX << 6 >> 7) - cameraX;
							int top = (Actor.boundsY << 6 >> 7) - cameraY;
							int w = Actor.boundsWidth << 6 >> 7;
							int h = Actor.boundsHeight << 6 >> 7;
							if (Game.playerMode == 1 && Game.heldActor == entities[n]) {
								actorSpriteE.setFrame(Game.ticks / 100 % actorSpriteE.getFrameCount());
							}
							actorSpriteE.draw(graphics, left + (w >> 1), top + (h >> 1));
							break;
						}
						case 13: {
							if (Game.playerMode == 1 && Game.heldActor == entities[n]) {
								entities[n].updateBounds();
							} else {
								paintEffect(graphics, entities[n]);
							}
							if (entities[n] == Game.selectedActor) {
								cursorSprite.draw(graphics, x, y);
							}
							int left = (Actor.boundsX << 6 >> 7) - cameraX;
							int top = (Actor.boundsY << 6 >> 7) - cameraY;
							int w = Actor.boundsWidth << 6 >> 7;
							int h = Actor.boundsHeight << 6 >> 7;
							if (Game.playerMode == 1 && Game.heldActor == entities[n]) {
								actorSpriteE.setFrame(Game.ticks / 100 % actorSpriteE.getFrameCount());
							}
							actorSpriteE.draw(graphics, left + (w >> 1), top + (h >> 1));
							break;
						}
						case 60:
						case 61: {
							// Types 60 and 61 pick frames 0 and 1. The bonus digit is placed at
							// offsets stored in frame 0 and jitters by up to 2 pixels for its
							// first 128 ms.
							scoreSprite.setFrame(type - 60);
							scoreSprite.draw(graphics, x, y);
							int bonusX = x + MathUtil.frameValue(scoreSprite, 0, 1);
							int bonusY = y + MathUtil.frameValue(scoreSprite, 0, 2);
							if (entities[n].timer < 128) {
								bonusX += MathUtil.random(5) - 2;
								bonusY += MathUtil.random(5) - 2;
							}
							bonusSprite.setFrame(entities[n].value);
							bonusSprite.draw(graphics, bonusX, bonusY);
							break;
						}
						case 62: {
							entities[n].updateBounds();
							int left = (Actor.boundsX << 6 >> 7) - cameraX;
							int top = (Actor.boundsY << 6 >> 7) - cameraY;
							int w = Actor.boundsWidth << 6 >> 7;
							int h = Actor.boundsHeight << 6 >> 7;
							if (isInView(left - 40, top - 40, w + 80, h + 80)) {
								int direction = entities[n].value;
								trailSprite.setAnimation(direction, 0, false);
								if (direction != 0 && direction != 2) {
									trailSprite.setFrame(0);
									trailSprite.draw(graphics, left, top);
									trailSprite.setFrame(1);
									int step;
									int pos;
									// The step comes from the sprite's frame data. The middle
									// repeats until it reaches the length, so the end cap may
									// overshoot the bounds by up to one step.
									for (pos = step = MathUtil.frameValue(trailSprite, 0, 3); pos < w; pos += step) {
										trailSprite.draw(graphics, left + pos, top);
									}
									trailSprite.setFrame(2);
									trailSprite.draw(graphics, left + pos, top);
									timerSprite.setFrame(0);
									timerSprite.animate(Game.ticks % timerSprite.getDuration());
									timerSprite.draw(graphics, left + (w >> 1), top - timerSprite.getHeight());
									break;
								}
								trailSprite.setFrame(0);
								trailSprite.draw(graphics, left, top);
								trailSprite.setFrame(1);
								int step;
								int pos;
								for (pos = step = MathUtil.frameValue(trailSprite, 0, 4); pos < h; pos += step) {
									trailSprite.draw(graphics, left, top + pos);
								}
								trailSprite.setFrame(2);
								trailSprite.draw(graphics, left, top + pos);
								timerSprite.setFrame(0);
								timerSprite.animate(Game.ticks % timerSprite.getDuration());
								timerSprite.draw(graphics, left + timerSprite.getHeight(), top + (h >> 1));
							}
							break;
						}
						case 100:
						case 101:
						case 102:
						case 103:
						case 104:
							if (!entities[n].hasFlag(8)) {
								entities[n].updateBounds();
								int left = (Actor.boundsX << 6 >> 7) - cameraX;
								int top = (Actor.boundsY << 6 >> 7) - cameraY;
								int w = Actor.boundsWidth << 6 >> 7;
								int h = Actor.boundsHeight << 6 >> 7;
								if (isInView(left, top, w, h)) {
									pickupSprite.setFrame((Game.ticks >> 7) % pickupSprite.getFrameCount());
									pickupSprite.draw(graphics, left + (w >> 1), top + (h >> 1));
								}
							}
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The rectangle is in screen pixels and is tested against the view.
	 */
	private static boolean isInView(int x, int y, int width, int height) {
		return MathUtil.intersects(x, y, width, height, 0, 0, viewWidth, viewHeight);
	}

	/**
	 * progress is a percentage. For example, 50 fills half of the bar's inner width of width - 4
	 * pixels. The gradient uses viewWidth while the fills use the screen size, so init must have
	 * run.
	 */
	public static final void paintBackground(Graphics graphics, int progress, boolean fWhite) {
		int screenWidth = Resources.getWidth();
		int screenHeight = Resources.getHeight();

		if (fWhite) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		} else {
			int topColor = 16768307;
			int bottomColor = 16750899;
			int half = screenHeight >> 1;
			fillGradient(graphics, 0, 0, viewWidth, half, topColor, bottomColor, 5);

			graphics.setColor(bottomColor);
			graphics.fillRect(0, half, screenWidth, screenHeight - half);
		}

		// Progress bar.
		int barWidth = screenWidth >> 1;
		int barHeight = Math.max(screenHeight >> 6, 8);
		int barX = (screenWidth - barWidth) >> 1;
		int barY = (screenHeight - barHeight) >> 1;
		int innerWidth = ((barWidth - 1) - 3);
		int fillWidth = (innerWidth * progress) / 100;
		graphics.setColor(0);
		graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
		graphics.setColor(0);
		graphics.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 4);
	}

	/**
	 * Places sprites every step pixels along the line, using 24.8 fixed point unit vectors. The
	 * end point itself is not drawn. The length is floored at 1 to avoid dividing by zero.
	 */
	private static final void drawSpriteTrail(Graphics g, int x1, int y1, int x2, int y2, int step, Level sprite) {
		int deltaX = x2 - x1;
		int deltaY = y2 - y1;
		int length = MathUtil.length(deltaX, deltaY);

		if (length == 0)
			length = 1;

		int unitX = (deltaX << 8) / length;
		int unitY = (deltaY << 8) / length;
		int px = (x1 << 8);
		int py = (y1 << 8);
		int distance = 0;

		while (distance < length) {
			sprite.draw(g, px >> 8, py >> 8);
			px += unitX * step;
			py += unitY * step;
			distance += step;
		}

	}

	/**
	 * Draws the limbs and wheel at the player's blended position. It also stores the hand position
	 * in handX and handY, and optionally the aim compass.
	 */
	private static final void drawOverlay(Graphics g, boolean drawCompass) {
		int baseX = Game.lastPlayerX >> 8 << 6 >> 7;
		int baseY = Game.lastPlayerY >> 8 << 6 >> 7;

		int blend = Game.frameBlend;
		if (Game.state != 0)
			blend = 0;

		int ox = Game.playerX - Game.lastPlayerX;
		int oy = Game.playerY - Game.lastPlayerY;
		int dx = ox * blend / 33 >> 8;
		int dy = oy * blend / 33 >> 8;

		if (Game.playerMode != 1 || Game.state == 2)
			drawLayer(g, 0);
		drawLayer(g, 1);
		drawLayer(g, 2);
		drawLayer(g, 3);
		drawLayer(g, 4);

		int actorX = baseX + (dx << 6 >> 7);
		int actorY = baseY + (dy << 6 >> 7);

		int screenX = actorX - cameraX;
		int screenY = actorY - cameraY;

		wheelSprite.setAnimation(0, 0, false);
		wheelSprite.setFrame(0);
		wheelSprite.draw(g, screenX, screenY);

		int wheelStartX = MathUtil.frameValue(wheelSprite, 0, 1);
		int wheelStartY = MathUtil.frameValue(wheelSprite, 0, 2);

		// Rotate the hand offset with the player angle, stretched by speed.
		if (Game.playerMode != 2 && Game.playerMode != 3 && Game.playerMode != 4) {
			// Reach grows with speed up to twice the rest offset at 64000. For example, a speed of
			// 32000 gives 1.5 times. The "| 1" keeps it nonzero.
			int speed = Math.min(MathUtil.length(Game.velocityX, Game.velocityY), 64000) | 1;
			int reachX = wheelStartX + wheelStartX * speed / 64000;
			int reachY = wheelStartY + wheelStartY * speed / 64000;
			int angle = Game.playerAngle + 65536 >> 8;
			handX = (MathUtil.cos(angle) * reachX >> 12) - (MathUtil.sin(angle) * reachY >> 12);
			handY = (MathUtil.sin(angle) * reachX >> 12) + (MathUtil.cos(angle) * reachY >> 12);
		} else {
			handX = wheelStartX;
			handY = wheelStartY;
		}

		handX += screenX;
		handY += screenY;

		wheelSprite.setAnimation(1, 0, false);

		if (Game.playerMode != 2 && Game.playerMode != 3) {
			wheelSprite.setFrame(0);
			wheelSprite.draw(g, handX, handY);
		} else {
			wheelSprite.setAnimation(1, 0, false);

			if (Game.playerMode == 3) {
				int tilt = MathUtil.sin(Game.ticks >> 1);
				handY += tilt << 1 >> 12;
			}
			if (Game.playerMode == 2) {
				int tilt = MathUtil.sin(Game.ticks << 1);
				handY += tilt >> 12;
			}

			wheelSprite.setFrame(0);
			wheelSprite.draw(g, handX, handY);
		}

		if (drawCompass) {
			int compassRadius = 17;

			// For 512 ms after aiming starts, the compass radius wobbles around 17 with an
			// amplitude falling from 10 to 0.
			if (Game.aimTimer < 512) {
				int amplitude = 10 - 10 * Game.aimTimer / 512;
				compassRadius = 17 + (MathUtil.sin((Game.aimTimer << 10) / 512) * amplitude >> 12);
			}

			if (Game.state == 0 || Game.state == 6) {
				if (Game.aiming || Game.playerMode == 1 || Game.playerMode == 2) {
					Level compass = compassSprite;
					int angle = Game.playerAngle;
					if ((Game.levelFlags & 4) == 0) {
						if (Game.playerMode == 0) {
							int dirX = Game.velocityX;
							int dirY = Game.velocityY;
							if (Game.targetActor != null) {
								dirX = Game.targetActor.x - Game.playerX;
								dirY = Game.targetActor.y - Game.playerY;
							}
							// In mode 0 the compass points along the velocity, or towards the
							// target actor when there is one. In other modes it uses the player
							// angle.
							angle = MathUtil.atan2(dirY, dirX) << 2;
						}
					}

					int compassX = screenX + ((MathUtil.cos(angle >> 8) * compassRadius) >> 12);
					int compassY = screenY + ((MathUtil.sin(angle >> 8) * compassRadius) >> 12);

					// The compass is kept 10 pixels inside the screen edges.
					compassX = Math.max(compassX, 10);
					compassY = Math.max(compassY, 10);

					compassX = Math.min(compassX, viewWidth - 10);
					compassY = Math.min(compassY, viewHeight - 10);

					if (Game.playerMode != 3 && !levelActive) {
						if (!Game.aimHidden) {
							// The angle is reduced to 0..1023 and split evenly across frames. The
							// clamp guards the rounding in the last frame.
							int frame = ((angle >> 8) & 0x3ff) / (1024 / compass.getFrameCount());

							if (frame >= compass.getFrameCount()) frame = compass.getFrameCount() - 1;
							compass.setFrame(frame);
							compass.draw(g, compassX, compassY);
						}
					}
				}
			}
		}
	}

	/**
	 * Each layer reads six ints from limbPositions: the joint at 0 and 1, and the limb offset from
	 * the player at 4 and 5. All are kept in 24.8 until drawing.
	 */
	private static void drawLayer(Graphics g, int layer) {
		int blend = Game.frameBlend;
		if (Game.state != 0) blend = 0;

		int ox = Game.playerX - Game.lastPlayerX;
		int oy = Game.playerY - Game.lastPlayerY;
		int dx = ox * blend / 33;
		int dy = oy * blend / 33;

		int index = layer * 6;
		int jointX = (Game.limbPositions[index] << 6) >> 7;
		int jointY = (Game.limbPositions[index + 1] << 6) >> 7;

		jointX -= (cameraX << 8);
		jointY -= (cameraY << 8);

		int limbX = ((Game.playerX + dx + Game.limbPositions[index + 4]) << 6 >> 7) - (cameraX << 8);
		int limbY = ((Game.playerY + dy + Game.limbPositions[index + 5]) << 6 >> 7) - (cameraY << 8);

		int diffX = jointX - limbX >> 8;
		int diffY = jointY - limbY >> 8;

		// The first layer is pulled towards its joint by a fixed length.
		if (layer == 0) {
			int length = MathUtil.length(diffX, diffY);
			if (length == 0) length = 1;
			// Layer 0 is placed 2816 units, or 11 pixels, from its joint.
			limbX = jointX - diffX * 2816 / length;
			limbY = jointY - diffY * 2816 / length;
		}

		int angle = MathUtil.atan2(diffY, diffX) >> 8;
		wheelSprite.setAnimation(limbAnimations[layer] & 0xffff, 0, false);

		// The angle is scaled to a frame index. Its range depends on MathUtil.atan2.
		int frame = angle * wheelSprite.getFrameCount() >> 8;
		wheelSprite.setFrame(frame);
		wheelSprite.draw(g, limbX >> 8, limbY >> 8);

		if (layer >= 1 && 5 <= layer) {
			((Level) null).draw(g, jointX >> 8, jointY >> 8);
		}
	}

	/**
	 * The rectangle is centred on the given point. drawRect adds one pixel on the right and
	 * bottom.
	 */
	private static void drawPanel(Graphics g, int centerX, int centerY, int width, int height, int panelColor) {
		g.setColor(panelColor);
		g.fillRect(centerX - (width >> 1), centerY - (height >> 1), width, height);
		g.setColor(0);
		g.drawRect(centerX - (width >> 1), centerY - (height >> 1), width, height);
	}

	/**
	 * Bounds are in world units. While switchState is 0 and flag 256 is set, drops fall below the
	 * actor for up to 5000 ms and then scroll endlessly. The clip keeps them in the actor's column
	 * and is restored afterwards.
	 */
	private static final void paintSpriteActor(Graphics graphics, Actor actor) {
		actor.updateBounds();
		int left = (Actor.boundsX << 6 >> 7) - cameraX;
		int top = (Actor.boundsY << 6 >> 7) - cameraY;
		int w = Actor.boundsWidth << 6 >> 7;
		int h = Actor.boundsHeight << 6 >> 7;
		// Falling column of drops below the actor.
		if (Game.switchState == 0 && actor.hasFlag(256) && isInView(left - w, top - h, w + w, h + Game.mapHeight)) {
			graphics.setClip(left, top, w, viewHeight - top);
			int time = actor.timer;
			int fall = time;
			if (time > 5000) {
				fall = 5000;
			}
			int spacing = actorSpriteD.getHeight() * 3 / 4;
			int scroll = -spacing + (time >> 4) % spacing;
			if (fall < 5000) {
				scroll = 0;
			}
			int baseY = actor.y >> 8 << 6 >> 7;
			int dropY = baseY + ((viewHeight >> 1) + (Game.mapHeight << 6 >> 7) - baseY) * fall / 5000;
			int wobble = 0;
			int centerX = left + (w >> 1);
			for (; dropY > baseY; dropY -= spacing) {
				actorSpriteD.draw(graphics, centerX, dropY - cameraY + scroll + wobble);
				wobble = MathUtil.sin(time + (dropY << 2)) >> 11;
			}
			graphics.setClip(0, 0, viewWidth, viewHeight);
		}
		if (isInView(left, top, w, h)) {
			int frame = 0;
			if (Game.switchState == 0 && actor.hasFlag(256)) {
				frame = Game.ticks / 100 % actorSpriteB.getFrameCount();
			}
			actorSpriteB.setFrame(frame);
			actorSpriteB.draw(graphics, left + (w >> 1), top + (h >> 1));
		}
	}

	private static final void paintEffect(Graphics graphics, Actor actor) {
		actor.updateBounds();
		int left = (Actor.boundsX << 6 >> 7) - cameraX;
		int top = (Actor.boundsY << 6 >> 7) - cameraY;
		int w = Actor.boundsWidth << 6 >> 7;
		int h = Actor.boundsHeight << 6 >> 7;
		if (isInView(left, top, w, h)) {
			int frame = 0;
			if (Game.switchState != 0 && actor.hasFlag(256)) {
				frame = Game.ticks / 100 % actorSpriteC.getFrameCount();
			}
			actorSpriteC.setFrame(frame);
			actorSpriteC.draw(graphics, left + (w >> 1), top + (h >> 1));
		}
	}

	/**
	 * Some menus show a plain white screen. The listed menus get the gradient with a panel,
	 * unless alwaysShowPanel is set. Other menus get the gradient, plus the panel unless listed
	 * near the end. The panel is twice menuTitleHeight tall and centred on the top edge, so half
	 * of it shows.
	 */
	public static final void drawMenuBackground(Graphics g, int menuId, int menuTitleHeight) {
		if (menuId == 7 || menuId == 8 || menuId == 27 || menuId == 28 || menuId == 33 || menuId == 32 || menuId == 34 || menuId == 24 || menuId == 31) {
			g.setColor(16777215);
			g.fillRect(0, 0, viewWidth, viewHeight);
			return;
		}

		if (menuId == 10 || menuId == 11 || menuId == 18 || (!Game.alwaysShowPanel && (menuId == 2 || menuId == 5 || menuId == 14 || menuId == 1 || menuId == 16 || menuId == 15))) {
			int groundColor = skyColors[3];
			int screenHeight = viewHeight;

			int half = screenHeight >> 1;
			fillGradient(g, 0, 0, viewWidth, half, 10674683, groundColor, 5);
			g.setColor(groundColor);
			g.fillRect(0, half, viewWidth, screenHeight - half);

			drawPanel(g, viewWidth >> 1, 0, viewWidth + 30 + 30, menuTitleHeight << 1, 14481335);
			return;
		}

		int groundColor = skyColors[3];
		int screenHeight = viewHeight;
		int half = screenHeight >> 1;

		// Gradient background
		fillGradient(g, 0, 0, viewWidth, half, 10674683, groundColor, 5);

		g.setColor(groundColor);
		g.fillRect(0, half, viewWidth, screenHeight - half);

		// Skip drawing the panel for specific menus
		if (menuId == 0 || menuId == 65536 || menuId == 24 || menuId == 26 || menuId == 29) {
			return;
		}

		int panelWidth = viewWidth + 30 + 30;
		int panelHeight = menuTitleHeight << 1;

		drawPanel(g, viewWidth >> 1, 0, panelWidth, panelHeight, 14481335);
	}

	// Draws the first part of the text, visible/1024 of its length, centered on the full text width.
	private static void drawCenteredText(Graphics graphics, String s, int x, int y, int visible) {
		graphics.setColor(0);
		graphics.drawString(s.substring(0, s.length() * visible / 1024), x - (Game.font.stringWidth(s) >> 1), y, Graphics.BOTTOM | Graphics.LEFT);
	}

	// Vertical gradient drawn in bands from the top of the screen.
	private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int topColor, int bottomColor, int bandHeight) {
		if (topColor != bottomColor) {
			int red = topColor >> 16 & 0xff;
			int green = topColor >> 8 & 0xff;
			int blue = topColor & 0xff;
			int redRange = (bottomColor >> 16 & 0xff) - red;
			int greenRange = (bottomColor >> 8 & 0xff) - green;
			int blueRange = (bottomColor & 0xff) - blue;
			for (int row = 0; row < height; row += bandHeight) {
				if (row + bandHeight > height) {
					bandHeight = height - row;
				}
				graphics.setColor(red + row * redRange / (height - 1), green + row * greenRange / (height - 1), blue + row * blueRange / (height - 1));
				graphics.fillRect(0, row, width, bandHeight);
			}
		} else {
			graphics.setColor(topColor);
			graphics.fillRect(0, 0, width, height);
		}
	}

}
