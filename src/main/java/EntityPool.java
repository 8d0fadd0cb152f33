public final class EntityPool {
  private static Actor[] entities = new Actor[150];
  private static short entityCount;
  private static short spawnCounter;
  public static boolean frozen;

  public static final void resetPool() {
    initPool();
  }

  public static final void initPool() {
    Actor.nextId = 1;
    entityCount = 0;
    spawnCounter = 0;

    for(short i = 0; i < entities.length; ++i) {
      entities[i] = new Actor();
    }
  }

  public static final void updateAll(int dt) {
    boolean needsCompact = false;

    // Only slots below entityCount are live; an actor without flag 1 is deferred to the compaction
    // pass instead of being removed during the loop.
    for(short index = 0; index < entityCount; ++index) {
      if((entities[index].flags & 1) == 0) {
        needsCompact = true;
      } else {
        Actor entity;
        (entity = entities[index]).prevX = entity.posX;
        entity.prevY = entity.posY;

        if(entity.motion != 0) {
          Game.moveActor(entity);
        }

        switch(entity.type) {
          case 1:
            if(entity.hasFlag(16) && entity.hasFlag(32)) {
              // Each update adds 33 to the timers, so one call is treated as one step of about 33
              // units.
              entity.stateTimer += 33;

              entity.posY += 660;
              entity.prevY = entity.posY;

              // While this actor is selected in control mode 1, its timer is pinned at 1800, below
              // the 6800 limit, so it is never sent home.
              if(Game.controlMode == 1 && Game.selectedActor.id == entity.id) {
                entity.stateTimer = 1800;
              } else if(entity.stateTimer > 6800) {
                // Return to the home position
                entity.posX = entity.homeX << 8;
                entity.posY = entity.homeY << 8;
                entity.stateTimer = 0;
                entity.setFlag(8, false);
                entity.setFlag(32, false);
              }
            }
            break;

          case 100:
          case 101:
          case 102:
          case 103:
          case 104:
            if(entity.stateTimer != 0) {
              if(entity.timer >= entity.stateTimer) {
                entity.setFlag(8, false);
                entity.stateTimer = 0;
              }
            }

            if(entity.hasFlag(2048) && entity.timer >= 867) {
              entity.setFlag(2048, false);
              entity.setFlag(8, false);
            }
            break;
        }

        entity.timer += 33;
      }
    }

    // Swaps each inactive actor with the last live one and shrinks the count; j is stepped back so
    // the swapped-in actor is checked too, which keeps live actors packed in slots below
    // entityCount.
    if(needsCompact) {
      // Move inactive entities to the end
      for(int j = 0; j < entityCount; ++j) {
        if((entities[j].flags & 1) == 0) {
          --entityCount;
          Actor temp = entities[j];
          entities[j] = entities[entityCount];
          entities[entityCount] = temp;
          --j;
        }
      }
    }
  }

  public static final Actor spawn(byte type, int x, int y) {
    // When all 150 slots are in use the spawn fails and returns null, so callers must check the
    // result.
    if(entityCount >= entities.length) {
      return null;
    } else {
      if(type == 1) {
        ++spawnCounter;
      }

      Actor actor;
      (actor = entities[entityCount++]).reset();
      actor.id = Actor.nextId++;
      actor.flags = 0;
      actor.type = type;
      actor.posX = x << 8;
      actor.posY = y << 8;
      actor.prevX = actor.posX;
      actor.prevY = actor.posY;
      actor.homeX = x;
      actor.homeY = y;
      actor.timer = 0;
      actor.radius = 5;
      actor.scale = 256;
      actor.collisionMode = 0;
      actor.stateTimer = 0;
      actor.motion = 0;
      actor.group = 0;
      actor.setFlag(1, true);
      return entities[entityCount - 1];
    }
  }

  public static final int getEntityCount() {
    return entityCount;
  }

  public static final Actor[] getEntities() {
    return entities;
  }

  public static final void collideAll(int px, int py, int width, int height) {
    for(int index = 0; index < entityCount; ++index) {
      Actor entity;
      if(!(entity = entities[index]).hasFlag(8)) {
        entity.updateBounds();
        switch(entity.collisionMode) {
          case 0:
            // Full collision
            if(MathUtil.rectsIntersect(px, py, 24, 24,
                Actor.boundsX, Actor.boundsY, Actor.boundsW, Actor.boundsH)) {
              Game.onCollide(entity);
            } else if(Game.touchedId == entity.id) {
              Game.touchedId = -1;
            }
            break;

          case 1:
            // Radius collision
            if(MathUtil.rectsIntersect(px, py, 24, 24,
                Actor.boundsX, Actor.boundsY, Actor.boundsW, Actor.boundsH)) {
              // Centre-to-centre distance against the 24x24 box, whose centre lies at px+12,
              // py+12, using the approximate octagonal distance.
              if(MathUtil.approxDistance(
                  (entity.posX >> 8) - (px + 12),
                  (entity.posY >> 8) - (py + 12)) < entity.radius + 12) {
                Game.onCollide(entity);
              }
            } else if(Game.touchedId == entity.id) {
              Game.touchedId = -1;
            }
            break;

          case 2:
            // Line collision
            if(MathUtil.rectsIntersect(px, py, 24, 24,
                Actor.boundsX, Actor.boundsY, Actor.boundsW, Actor.boundsH) &&
                MathUtil.lineDistance(
                  entity.posX >> 8, entity.posY >> 8,
                  entity.extentX >> 8, entity.extentY >> 8,
                  px + 12, py + 12) < 24) {
              Game.onCollide(entity);
            } else if(Game.controlMode == 0 && Game.touchedId == entity.id) {
              Game.touchedId = -1;
            }
            break;

          case 3:
          case 4:
            // Side collision
            if(MathUtil.rectsIntersect(px, py, 24, 24,
                Actor.boundsX, Actor.boundsY, Actor.boundsW, Actor.boundsH)) {
              if(MathUtil.approxDistance(
                  (entity.posX >> 8) - (px + 12),
                  (entity.posY >> 8) - (py + 12)) < entity.radius + 12) {
                Game.onCollide(entity);
              }
            } else if(py < Actor.boundsY + Actor.boundsH * 3 / 4 &&
                py + 24 > Actor.boundsY + Actor.boundsH / 4) {
              if(entity.collisionMode == 3 && px < Actor.boundsX) {
                Game.onCollide(entity);
              } else if(entity.collisionMode == 4 && px > Actor.boundsX + Actor.boundsW) {
                Game.onCollide(entity);
              }
            }
            break;
        }
      }
    }
  }

  public static Actor findNearestAhead(int x, int y, int dirX, int dirY, int reserved) {
    dirX >>= 8;
    dirY >>= 8;
    int bestDist = Integer.MAX_VALUE;
    Actor nearest = null;

    for(int index = 0; index < entityCount; ++index) {
      Actor candidate;
      if(((candidate = entities[index]).type == 1 || candidate.type == 13 || candidate.type == 12) && !candidate.hasFlag(8)) {
        int dx = (x - candidate.posX) >> 8;
        int dy = (y - candidate.posY) >> 8;
        // Candidates with a non-negative dot product are skipped, so only actors lying along dir
        // from the point are kept.
        if(dx * dirX + dy * dirY >= 0) {
          continue;
        }

        int dist = dx * dx + dy * dy;
        // 30625 is 175 squared, so only actors closer than 175 units count.
        if(dist < 30625 && dist < bestDist) {
          bestDist = dist;
          nearest = candidate;
        }
      }
    }

    return nearest;
  }

  public static Actor findNearestExcluding(int x, int y, Actor excluded) {
    int maxY = Game.getMaxY();
    int bestDist = Integer.MAX_VALUE;
    Actor nearest = null;

    for(int i = 0; i < entityCount; ++i) {
      Actor candidate;
      int dist;
      if((candidate = entities[i]) != excluded && (candidate.type == 1 || candidate.type == 12) && !candidate.hasFlag(8) &&
          (candidate.posY >> 8) < maxY && (dist = MathUtil.approxDistance(x - candidate.posX, y - candidate.posY)) < bestDist) {
        bestDist = dist;
        nearest = candidate;
      }
    }

    return nearest;
  }

  public static final boolean allTwelveDone() {
    for(int i = 0; i < entityCount; ++i) {
      Actor entity;
      if((entity = entities[i]).type == 12 && !entity.hasFlag(256)) {
        return false;
      }
    }

    return true;
  }

  public static final boolean resetTwelveTimers() {
    for(int i = 0; i < entityCount; ++i) {
      Actor entity;
      if((entity = entities[i]).type == 12 && entity.hasFlag(256)) {
        entity.timer = 0;
      }
    }

    return true;
  }

  public static final boolean respawnSpecial() {
    for(int i = 0; i < entityCount; ++i) {
      Actor entity;
      if((entity = entities[i]).type == 1 && entity.hasFlag(16)) {
        entity.posX = entity.homeX << 8;
        entity.posY = entity.homeY << 8;
        entity.stateTimer = 0;
        entity.setFlag(8, false);
        entity.setFlag(32, false);
      }

      if(entity.type == 12) {
        entity.setFlag(256, false);
      }
    }

    return true;
  }

  public static final Actor entityAt(int x, int y, int width, int height) {
    for(int i = 0; i < entityCount; ++i) {
      Actor entity;
      if(((entity = entities[i]).type == 1 || entity.type == 12 || entity.type == 13)) {
        if(MathUtil.rectsIntersect(x, y, width, height, entity.posX >> 8, entity.posY >> 8, 1, 1)) {
          return entity;
        }
      }
    }

    return null;
  }

  public static final void startLevelIntro() {
    boolean hasGoal = false;
    MapRenderer.startLevel(false);

    int index;
    Actor entity;
    for(index = 0; index < entityCount; ++index) {
      if((entity = entities[index]).type == 1 &&
          entity.hasFlag(4096)) {
        MapRenderer.addActor(entity);
        entity.setFlag(65536, true);
        hasGoal = true;
      }
    }

    if(!hasGoal) {
      MapRenderer.clearActors();
    }
  }

  public static final void refreshByType(int group) {
    MapRenderer.startLevel(true);

    for(int index = 0; index < entityCount; ++index) {
      Actor entity;
      if((entity = entities[index]).group == group) {
        MapRenderer.addActor(entity);
      }
    }
  }

  private static Actor pickTarget() {
    // Draws a random rank in [0, spawnCounter) and walks the type-1 actors until the rank is used
    // up; rank 0 picks the first.
    int remaining = MathUtil.nextRandomScaled(spawnCounter);

    for(short j = 0; j < entityCount; ++j) {
      Actor candidate;
      if((candidate = entities[j]).type == 1 &&
          --remaining < 0) {
        return candidate;
      }
    }

    return null;
  }

  public static final void spawnNearTarget() {
    Actor target;
    // This draws again while the focus actor is drawn; when it is the only type-1 actor that can
    // be drawn, or none can, target ends null and nothing spawns.
    for(target = pickTarget(); target != null && target == Game.focusActor; target = spawnCounter > 1 ? pickTarget() : null) {
    }

    if(target != null) {
      Actor spawned;
      if((spawned = spawn((byte)100, 0, 0)) != null) {
        int angle = MathUtil.nextRandomBits() & 1023;
        spawned.extentX = 32;
        spawned.extentY = 32;
        // sin*40>>4 is a radius of 40 units in 8.8 fixed point; extent<<7 subtracts half the
        // extent so the piece is centred on the circle.
        spawned.posX = target.posX + (MathUtil.sin(angle) * 40 >> 4) - (spawned.extentX << 7);
        spawned.posY = target.posY + (MathUtil.cos(angle) * 40 >> 4) - (spawned.extentY << 7);
        spawned.setFlag(8, false);
        ++Game.spawnedCount;
      }
    }
  }

  public static final void spawnWave(int count, int x, int y) {
    Actor anchor = findNearestExcluding(x, y, null);
    Actor secondAnchor = findNearestExcluding(x, y, anchor);
    int placed = 0;
    // The base angle is one of eight steps of 128 on the 1024-step circle.
    int baseAngle = (MathUtil.nextRandomScaled(8) << 10) / 8;
    int slot = 0;
    int index = 0;
    if(anchor != null && secondAnchor != null) {
      for(; index < entityCount; ++index) {
        Actor piece;
        if((piece = entities[index]).hasFlag(8) && !piece.hasFlag(2048) &&
            (piece.type == 104 || piece.type == 100 || piece.type == 102 || piece.type == 103 || piece.type == 101)) {
          int ring = slot % 3;
          int divisions;
          // The first three pieces circle the first anchor, the rest the second
          if(slot > 2) {
            anchor = secondAnchor;
            // Pieces after the first three are spread over count-3 divisions, with 1 used when
            // that is zero to avoid dividing by zero.
            if((divisions = count - 3) == 0) {
              divisions = 1;
            }
          } else {
            divisions = 3;
          }

          int angle = (ring << 10) / divisions + baseAngle;
          int offsetX = MathUtil.sin(angle) * 30 >> 4;
          int offsetY = MathUtil.cos(angle) * 30 >> 4;
          piece.posX = anchor.posX + offsetX - ((piece.extentX >> 1) << 8);
          piece.posY = anchor.posY + offsetY - ((piece.extentY >> 1) << 8);
          piece.setFlag(2048, true);
          piece.timer = 0;
          ++slot;
          ++placed;
          if(slot >= count) {
            break;
          }
        }
      }
    }

    Game.piecesLeft -= placed;
  }

  public static final int checkDropOffset(int x, int y, int width, int height) {
    // Returns how far a 10-unit-tall drop would sink below the floor, or into the first type-3
    // actor, and -1 when there is no overlap.
    if(y + 10 > Game.floorY) {
      return y + 10 - Game.floorY;
    } else {
      for(int index = 0; index < entityCount; ++index) {
        Actor entity;
        if(!(entity = entities[index]).hasFlag(8)) {
          switch(entity.collisionMode) {
            case 0:
              if(entity.type == 3) {
                entity.updateBounds();
                if(MathUtil.rectsIntersect(x, y, 44, 10,
                    Actor.boundsX, Actor.boundsY, Actor.boundsW, Actor.boundsH)) {
                  return y + 10 - Actor.boundsY;
                }
              }
            default:
              break;
          }
        }
      }

      return -1;
    }
  }

  public static void clearPool() {
    entityCount = 0;
    spawnCounter = 0;

    // After this the slots are null, so initPool must run before spawn or updateAll is called
    // again.
    for(short i = 0; i < 150; ++i) {
      entities[i] = null;
    }

  }
}
