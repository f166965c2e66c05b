/*
 * Keeps the level's placed objects in the static array all, advances them with updateAll and
 * paints them with drawAll; static queries scan the same array for projectile hits, crate pick-ups
 * and turret cells. The byte kind picks the behaviour: 0 and 1 can be damaged and then move off
 * over twelve updates, kind 0 as two parts that each end by spawning a projectile; 0, 1 and 7 try
 * every 20 seconds to reuse a dead Unit; 4 and 5 give ammunition; 8 turns toward a unit on it; 9
 * retires the entry.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy {

    /**
     * One sheet holds every non-turret frame side by side; drawSprite picks a frame by shifting
     * the sheet horizontally.
     */
    public static Image sheet;
    /**
     * For kind 8 it is painted with the frame number equal to facing.
     */
    public static Sprite turretSprite;
    /**
     * Null means no enemies are loaded, and every static scan checks for that first. Entries are
     * never removed from the array; they are only switched to kind 9.
     */
    public static Enemy[] all;
    /**
     * Set by findTurretAt; clearAll does not reset it.
     */
    public static Enemy lastTurret = null;

    /**
     * Selects behaviour. tryPickUp and both dying sequences overwrite it with 9 to retire the
     * entry.
     */
    public byte kind;
    /**
     * Both start at 100. damage lowers hitPoints with type 0 and armor with type 1, and clamps
     * each at 0.
     */
    public int hitPoints;
    public int armor;
    /**
     * Turret direction 0..7, set in update; it is both the turretSprite frame and the key for the
     * draw offsets.
     */
    public int facing;
    /**
     * Vertical adjustment for the falling upper part: 2 for its first six updates, then -2.
     */
    public int bobOffset;

    /**
     * For kind 8 the constructor shifts this by (7, 4). The field is the very Point passed in, so
     * the caller's Point moves too.
     */
    public Point position;
    /**
     * Per-update fixed-point movement, built with length 10 when dying starts.
     */
    public Point fallStep;
    /**
     * Only set for kind 0: the two parts move independently once damaged.
     */
    public Point upperPos;
    public Point lowerPos;
    /**
     * Fixed-point movement for the upper part: length 5 in a random direction.
     */
    public Point upperStep;

    /**
     * dying and upperFalling mark sequences in progress; dead and upperDown record that each has
     * finished. Kind 0 retires only once both dead and upperDown are true.
     */
    public boolean dying;
    public boolean upperFalling;
    public boolean dead;
    public boolean upperDown;

    /**
     * True from the start of the upper fall until upperTimer reaches 6.
     */
    private boolean upperRising;
    /**
     * Counters of update calls. A sequence ends on the update that sees its counter at 12, which
     * is the 13th update after it was set to 0, unless a collision forces the end sooner.
     */
    public int dyingTimer;
    public int upperTimer;
    /**
     * Time of the last spawn attempt; spawnSoldierAt waits until more than 20000 ms have passed
     * since it.
     */
    private long lastSpawnTime;

    /**
     * Every new enemy starts with full hit points and armor, and its spawn clock starts now, so
     * its first spawn attempt comes at least 20 seconds later.
     */
    public Enemy(Point point, byte type) {
        this.kind = type;
        this.position = point;
        this.hitPoints = 100;
        this.armor = 100;
        this.dying = false;
        this.upperFalling = false;
        this.dead = false;
        this.upperDown = false;

        this.resetTimer();
        this.facing = 0;
        this.bobOffset = 0;

        if (type == 8) {
            Point pos = this.position;
            pos.posX += 7;
            pos.posY += 4;
        }

        // The two-part positions stay null for every other kind.
        if (type == 0) {
            this.lowerPos = new Point(point);
            this.upperPos = new Point(point);
        }
    }

    /**
     * Drops the array and the image references; updateAll and drawAll then do nothing until all is
     * set again.
     */
    public static final void clearAll() {
        all = null;
        sheet = null;
        turretSprite = null;
    }

    /**
     * Each call advances every entry one step in array order, so all timers count calls rather
     * than elapsed time.
     */
    public static final void updateAll() {
        if (all != null) {
            for (int i = 0; i < all.length; i++) {
                all[i].update();
            }
        }
    }

    public static final void drawAll(Graphics g) {
        if (all != null) {
            for (int i = 0; i < all.length; i++) {
                all[i].draw(g);
            }
        }
    }

    private void resetTimer() {
        this.lastSpawnTime = System.currentTimeMillis();
    }

    /**
     * Allows at most one attempt per 20 seconds. Once that time has passed, a dead Unit is moved
     * to point and turned into an enemy only if it has a target within 50. The clock restarts
     * whether or not a unit was found or converted.
     */
    private void spawnSoldierAt(Point point) {
        if (System.currentTimeMillis() - this.lastSpawnTime > 20000) {
            Unit unit;
            if ((unit = Unit.findDeadUnit()) != null) {
                unit.setPosition(point);
                if (unit.hasTargetInRange(50, (byte) 0)) {
                    unit.convertToEnemy();
                }
            }
            this.resetTimer();
        }
    }

    /**
     * Kinds other than 0, 1, 7 and 8, including the crate kinds 4 and 5, do nothing here.
     */
    private void update() {
        if (this.kind != 9) {
            switch (this.kind) {
                case 0:
                    if (this.dying) {
                        // The end check runs before the increment, so on the update that ends the
                        // sequence the counter still increases and the part still moves.
                        if (this.dyingTimer == 12) {
                            // Shifts the point 12 units right and down before spawning the
                            // projectile there. Once dead, the lower part is no longer drawn, so
                            // the shifted lowerPos is not seen.
                            this.lowerPos.posX += 12;
                            this.lowerPos.posY += 12;
                            Projectile.spawn(this.lowerPos.toFixed(), 0, 0, 0, (byte) 0, (byte) 4, false);
                            this.dying = false;
                            this.dead = true;
                            // These counts drop only once, because dying is cleared in the same
                            // step.
                            Unit.neutralCount--;
                            Game.buildingCount--;
                        }
                        this.dyingTimer++;

                        Point fixedPos = this.lowerPos.toFixed();
                        // Moves by fallStep, in fixed point, then converts back to tile
                        // coordinates.
                        this.lowerPos = fixedPos.plus(this.fallStep).toTile();

                        // Tests a point inset from the sprite's drawn corner: the same frameTable
                        // offsets that draw uses, plus 3 and 6.
                        Point checkPoint = new Point(
                            this.lowerPos.posX + Level.frameTable[this.kind][3] + 3,
                            this.lowerPos.posY + Level.frameTable[this.kind][4] + 6
                        );

                        // Hitting a unit or a tile that blocks shots (collision class 2) forces the
                        // ending on the next update.
                        if (Unit.attackAt(checkPoint.toFixed()) || Level.collisionAt(checkPoint.toFixed()) == 2) {
                            this.dyingTimer = 12;
                        }
                    }

                    if (this.upperFalling) {
                        if (this.upperTimer == 12) {
                            this.upperPos.posX += 12;
                            this.upperPos.posY += 12;
                            Projectile.spawn(this.upperPos.toFixed(), 0, 0, 0, (byte) 0, (byte) 4, false);
                            this.upperFalling = false;
                            this.upperDown = true;
                        }
                        this.upperTimer++;

                        // Worked example: updates 1 to 6 use bobOffset 2, which lifts the part by
                        // 2 << 8 in fixed point each update. From update 7 the value is -2, and
                        // the part sinks.
                        if (this.upperRising) {
                            this.bobOffset = 2;
                            if (this.upperTimer == 6) {
                                this.upperRising = false;
                            }
                        } else {
                            this.bobOffset = -2;
                        }

                        Point fixedResult = this.upperPos.toFixed().plus(this.upperStep);
                        fixedResult.posY = fixedResult.posY - (this.bobOffset << 8);
                        this.upperPos = fixedResult.toTile();
                    }

                    // Kind 0 retires only when both parts have finished, in either order.
                    if (this.dead && this.upperDown) {
                        this.kind = 9;
                    }

                    // Spawning continues while the upper part falls or lies down, as long as the
                    // lower part is not dead.
                    if (!this.dead) {
                        Point firePos = new Point(this.position);
                        firePos.posX = firePos.posX + Level.spawnOffsets[0][0];
                        firePos.posY += Level.spawnOffsets[0][1];
                        this.spawnSoldierAt(firePos);
                    }
                    return;

                // Kind 1 moves position itself as one piece and retires as soon as its counter
                // reaches 12. It does not touch Game.buildingCount.
                case 1:
                    if (this.dying) {
                        if (this.dyingTimer == 12) {
                            this.kind = 9;
                            this.dying = false;
                            Unit.neutralCount--;
                        }
                        this.dyingTimer++;
                        this.position = this.position.toFixed().plus(this.fallStep).toTile();
                    } else {
                        Point firePos = new Point(this.position);
                        firePos.posX = firePos.posX + Level.spawnOffsets[1][0];
                        firePos.posY += Level.spawnOffsets[1][1];
                        this.spawnSoldierAt(firePos);
                    }
                    return;

                // Kind 7 spawns at its own position with no offset.
                case 7:
                    this.spawnSoldierAt(this.position);
                    return;

                case 8:
                    Unit unit;
                    // Unit holds the iteration position between findFirstOfType and
                    // findNextOfType, so this walk must not be nested inside another one.
                    for (unit = Unit.findFirstOfType(4); unit != null; unit = Unit.findNextOfType()) {
                        if (unit.state != 5 && unit.state != 4) {
                            Point unitPos = unit.getPosition();
                            if (this.position.posX == unitPos.posX && this.position.posY == unitPos.posY) {
                                // By operator precedence this is (6 + (facing + 22) / 45) & 7,
                                // which rounds to the nearest step of 45. Facing 90 gives (6 + 112
                                // / 45) & 7 = 8 & 7 = 0; facing 0 gives 6.
                                this.facing = 6 + (unit.facing + 22) / 45 & 7;
                            }
                        }
                    }

                    // Checked after the type-4 units, so the leader's facing wins when both stand
                    // on the cell. Unit.leader must not be null.
                    Point leaderPos = Unit.leader.getPosition();
                    if (this.position.posX == leaderPos.posX && this.position.posY == leaderPos.posY) {
                        this.facing = 6 + (Unit.leader.facing + 22) / 45 & 7;
                    }
                    break;
            }
        }
    }

    /**
     * True when no type-4 unit outside states 4 and 5 stands exactly on point. It uses the same
     * shared walk over units as update.
     */
    private static boolean isCellFree(Point point) {
        Unit unit;
        for (unit = Unit.findFirstOfType(4); unit != null; unit = Unit.findNextOfType()) {
            if (unit.state != 5 && unit.state != 4) {
                Point unitPos = unit.getPosition();
                if (point.posX == unitPos.posX && point.posY == unitPos.posY) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Nothing is drawn for kind 9. Each part is placed at Level.toScreen of its position plus its
     * frameTable offsets.
     */
    private void draw(Graphics g) {
        if (this.kind != 9) {
            Point screenPos = Level.toScreen(this.position);
            int offsetX;
            int offsetY;

            if (this.kind == 8) {
                offsetX = 0;
                offsetY = 0;

                // facing is always masked to 0..7 in update; the default branch would leave the
                // offsets at 0, 0.
                switch (this.facing) {
                    case 0:
                        offsetX = 5;
                        offsetY = 11;
                        break;
                    case 1:
                        offsetX = -4;
                        offsetY = 10;
                        break;
                    case 2:
                        offsetX = -5;
                        offsetY = 5;
                        break;
                    case 3:
                        offsetX = -2;
                        offsetY = 0;
                        break;
                    case 4:
                        offsetX = 5;
                        offsetY = -2;
                        break;
                    case 5:
                        offsetX = 8;
                        offsetY = 0;
                        break;
                    case 6:
                        offsetX = 15;
                        offsetY = 6;
                        break;
                    case 7:
                        offsetX = 12;
                        offsetY = 10;
                        break;
                    default:
                        break;
                }

                turretSprite.paint(g, screenPos.posX + offsetX, screenPos.posY + offsetY, this.facing);

            } else if (this.kind == 0) {
                if (!this.dead) {
                    // The lower part uses frameTable row 0 and the upper part uses row 6.
                    Point screenWalkPos = Level.toScreen(this.lowerPos);
                    drawSprite(g,
                        screenWalkPos.posX + Level.frameTable[this.kind][3],
                        screenWalkPos.posY + Level.frameTable[this.kind][4],
                        this.kind);
                }

                if (!this.upperDown) {
                    Point screenRetreatPos = Level.toScreen(this.upperPos);
                    drawSprite(g,
                        screenRetreatPos.posX + Level.frameTable[6][3],
                        screenRetreatPos.posY + Level.frameTable[6][4],
                        (byte) 6);
                }
            } else {
                // other enemy types
                drawSprite(g,
                    screenPos.posX + Level.frameTable[this.kind][3],
                    screenPos.posY + Level.frameTable[this.kind][4],
                    this.kind);
            }
        }
    }
    
    /**
     * Strict bounds: the box spans three tiles each way from position but excludes its edges, so a
     * point exactly at position is outside.
     */
    public final boolean containsPoint(Point point) {
        return point.posX > this.position.posX && point.posX < this.position.posX + Level.tileWidth * 3
            && point.posY > this.position.posY && point.posY < this.position.posY + Level.tileHeight * 3;
    }
    
    /**
     * Skips frames that lie entirely off screen. The clip stays set on g after the call. Only x is
     * shifted, so every frame must start at the top edge of the sheet.
     */
    public static final void drawSprite(Graphics g, int x, int y, byte type) {
        int w = Level.frameTable[type][1];
        int h = Level.frameTable[type][2];
        if (x > -w && x < Game.screenWidth + w && y > -h && y < Game.screenHeight + h) {
            g.setClip(x, y, w, h);
            // The sheet is shifted so only the frame's column falls inside the clip.
            g.drawImage(sheet, x - Level.frameTable[type][0], y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns true for the first live kind 0 or 1 whose box holds the projectile's tile position.
     * Kind 0 only blocks the shot here, while kind 1 also takes damage. Stationary projectiles
     * never hit.
     */
    public static final boolean tryHitByAttack(Projectile projectile) {
        if (all != null) {
            Point projPos = projectile.getPosition();
            for (int i = 0; i < all.length; i++) {
                Enemy enemy;
                if ((enemy = all[i]).kind != 9 && (enemy.kind == 0 || enemy.kind == 1)) {
                    if (enemy.containsPoint(projPos.toTile()) && !projectile.stationary) {
                        if (enemy.kind == 1) {
                            enemy.damageByType(projectile.getDamage(), projectile.getKind(), enemy.kind, projectile.getState());
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Stops at the first kind 4 or 5 whose pick-up box contains targetPoint, so one call collects
     * at most one crate.
     */
    public static final boolean pickUpCrate(Point targetPoint) {
        if (all != null) {
            for (int i = 0; i < all.length; i++) {
                Enemy enemy;
                if ((enemy = all[i]).kind != 9 && (enemy.kind == 5 || enemy.kind == 4)) {
                    if (enemy.tryPickUp(targetPoint)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Stores the matching turret in lastTurret; the first one found wins.
     */
    public static final boolean findTurretAt(Point point) {
        // A turret qualifies only when point is within 12 of it and no active type-4 unit already
        // stands on its cell.
        if (all != null) {
            for (int i = 0; i < all.length; i++) {
                Enemy enemy;
                if ((enemy = all[i]).kind == 8) {
                    if (enemy.isWithin12(point) && isCellFree(enemy.position)) {
                        lastTurret = enemy;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Open box of half-size 12: for a position x of 100, the point's x must be 89..111 in
     * integers.
     */
    public final boolean isWithin12(Point point) {
        return point.posX > this.position.posX - 12 && point.posX < this.position.posX + 12
            && point.posY > this.position.posY - 12 && point.posY < this.position.posY + 12;
    }
    
    /**
     * The box reaches one frame size before position and two after it, so with width 10 at x 50
     * the point's x must lie in 41..69. pickUpCrate calls this only for kinds 4 and 5.
     */
    public final boolean tryPickUp(Point point) {
        if (point.posX > this.position.posX - Level.frameTable[this.kind][1]
                && point.posX < this.position.posX + Level.frameTable[this.kind][1] * 2
                && point.posY > this.position.posY - Level.frameTable[this.kind][2]
                && point.posY < this.position.posY + Level.frameTable[this.kind][2] * 2) {
            // Kind 5 adds 4 missiles and kind 4 adds 4 bombs.
            if (this.kind == 5) {
                Game.missiles += 4;
            }
            if (this.kind == 4) {
                Game.bombs += 4;
            }
            Game.crateCount--;
            this.kind = 9;
            return true;
        }
        return false;
    }

    /**
     * Type 0 lowers hit points and type 1 lowers armor. Any other type changes neither, but the
     * threshold checks below still run.
     */
    public final void damage(int amount, int type) {
        if (type == 0) {
            this.hitPoints -= amount;
        } else if (type == 1) {
            this.armor -= amount;
        }

        if (this.hitPoints <= 0) {
            this.hitPoints = 0;
            if (!this.dead && !this.dying) {
                // 135 becomes 135 << 8 = 34560 in TrigMath's angle units, where 92160 is a full
                // turn. The guard makes the fall start only once.
                this.fallStep = TrigMath.polarPoint(TrigMath.intToFixed(135), 10);
                this.dyingTimer = 0;
                this.dying = true;
            }
        }

        if (this.armor <= 0) {
            this.armor = 0;
            if (!this.upperDown && !this.upperFalling) {
                // randomInt(360) - 1 ranges over -1..358. For -1 the fixed value is -256, which
                // normalizeAngle turns into 91904, table index 359.
                this.upperStep = TrigMath.polarPoint(TrigMath.intToFixed(TrigMath.randomInt(360) - 1), 5);
                this.upperRising = true;
                this.upperTimer = 0;
                this.upperFalling = true;
            }
        }
    }

    /**
     * sourceType is not read; only amount and the target-type rules decide the outcome.
     */
    public final void damageByType(int amount, byte sourceType, byte targetType, byte state) {
        this.hitPoints -= amount;

        if (this.hitPoints <= 0) {
            this.hitPoints = 0;

            if (targetType == 1) {
                // For kind 1 the fall only starts when state is 3, and only once; otherwise hit
                // points stay at 0 with no change.
                if (state != 3 || this.dying) return;
                this.fallStep = TrigMath.polarPoint(TrigMath.intToFixed(90), 10);
            }

            // For target types other than 1 neither guard applies. Each call at zero hit points
            // therefore restarts the counter and keeps the previous fallStep.
            this.dyingTimer = 0;
            this.dying = true;
        }
    }


}
