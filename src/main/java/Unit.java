/*
 * Models each soldier or hostile on the map as a small state machine, alongside a static registry
 * of all units that the game updates, draws and queries. Positions are kept in fixed point with
 * 256 per whole unit, and are converted with toTile for range, hit box and edge checks. Type 0
 * units count as friendlies and types 1, 3 and 4 as enemies. Squad commands split the friendlies
 * into an active group and a deferred one using the deferred flag and a leader. Type scans share
 * one static cursor, so starting a new scan inside a scan loop restarts the outer one.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit
{
    /**
     * Sprite sheet shared by all units; draw picks frames from it in rows of eight.
     */
    public static Sprite sharedSprites = null;

	/**
	 * 0 counts as friendly; 1, 3 and 4 count as enemy in addUnit and when dying ends.
	 */
	public byte  type;
        /**
         * Heading in whole degrees; wander keeps it in 0..359, and draw rounds it to one of eight
         * directions.
         */
        public int   facing;
	public int   frame;

	/**
	 * State code dispatched by update and draw: 4 is dying, and 5 is dead and final, since
	 * setState refuses to leave it and the static loops skip it.
	 */
	public int   state;
	public int   health;
	/**
	 * Distance in whole units at which an unselected unit stops following the leader in chase.
	 */
	public int   range;
	/**
	 * Ticks until fire may shoot again; fire sets it to 4 and update counts it down once per call.
	 */
	public int   cooldown;

	/**
	 * In wander its sign gives the turn direction and its size the steps left; in walkForward it
	 * counts steps until a new random heading.
	 */
	public int turnTimer;
	/**
	 * 1 marks a friendly in the deferred group; split, swap, join and board commands set and clear
	 * it.
	 */
	public byte deferred;

	/**
	 * Fixed point, 256 per whole unit, as the shifts by 8 throughout show.
	 */
	public Point position;
	/**
	 * Fixed-point aim point for fire; set by setState and overwritten by hasTargetInRange for each
	 * live candidate it checks.
	 */
	public Point target;
	/**
	 * Set by takeDamage to a polar step of length 5, then added to position on each update while
	 * dying.
	 */
	public Point destination;

	public boolean  inCover;
	public boolean  inVehicle;
	public boolean  onTurret;
	public boolean  selected;
	public boolean  swayingForward;
	public boolean  aggressive;

	public int swayStep;
	/**
	 * actionTime throttles movement and turning steps, and marks the start of dying; stateTime
	 * spaces out shots to one per 5000 ms.
	 */
	public long actionTime;
	public long stateTime;

	/**
	 * Filled in order by addUnit; slots below unitCount are in use, and dead units stay in their
	 * slots.
	 */
	private static Unit[] units;
	public  static Unit leader; // player controlled selection leader

	private static int unitCount   = 0;
	/**
	 * Raised in addUnit and lowered only when a dying unit finishes, so units still dying are
	 * counted.
	 */
	public  static int friendlyCount = 0;
	public  static int enemyCount    = 0;
	public  static int neutralCount  = 0;

	/**
	 * Cursor shared by findFirstOfType and findNextOfType: the index of the last match and the
	 * type being scanned.
	 */
	private static int scanIndex;
	private static int scanType;

	public Unit(Point pos, byte type)
	{
            // Type 4 is shifted by 7 and 4 whole units before conversion; this changes the
            // caller's Point too, as pos is modified in place.
            if (type == 4)
            {
                pos.posX += 7;
                pos.posY += 4;
            }

            this.type  = type;
            this.state = 0;

            this.position = pos.toFixed();

            resetState();
	}

	/**
	 * enemyCount rises so the unit counts as an enemy, and state 6 makes update run guard.
	 */
	public final void convertToEnemy()
	{
            this.type = 1;
            this.enemyCount++;

            this.state = 6;
            resetState();
	}

	/**
	 * Restores per-life defaults such as health 10 and facing 90, and stamps both timers so timed
	 * actions count from now.
	 */
	private void resetState()
	{
            this.facing    = 90;
            this.frame     = 0;

            this.cooldown  = 0;
            this.inCover   = false;
            this.stampStateTime();
            this.deferred  = 0;
            this.health    = 10;
            this.swayingForward = true;
            this.aggressive  = false;

            stampActionTime();
	}

	private void stampActionTime()
	{
            this.actionTime = System.currentTimeMillis();
	}

	private void stampStateTime()
	{
            this.stateTime = System.currentTimeMillis();
	}

	public final Point getPosition()
	{
            return this.position.toTile();
	}

	public final void setPosition(Point tilePos)
	{
            this.position = tilePos.toFixed();
	}

	/**
	 * Selecting makes this unit the leader; deselecting leaves Unit.leader pointing at it until
	 * another unit is selected.
	 */
	public final void setSelected(boolean isSelected)
	{
            this.selected = isSelected;

            if (this.selected)
                Unit.leader = this;
	}

	/**
	 * Runs one tick: counts cooldown down, then dispatches on state. States 2 and 10 to 12 each
	 * fire their own projectile kind, speed and frame; once cooldown allows a shot, fire sets
	 * state 0, so these states shoot once and then idle.
	 */
	public final void update()
	{
            if (cooldown > 0) cooldown--;

            switch(this.state)
            {
			case 1:
			case 3:
                            this.chase(); break;

			case 2:
                            this.fire((byte) 0, 8, 8); break;

			case 4: // dying
			{
                            // Drifts along the knock-back step each tick. 500 ms after the killing
                            // blow, the kill or loss is counted once and state 5 stops further
                            // updates.
                            position = position.plus(destination);

                            if ((System.currentTimeMillis() - this.actionTime) > 500)
                            {
                                if (this.type == 1 || this.type == 3 || this.type == 4)
                                {
                                    Game.kills++;
                                    enemyCount--;
                                }
				if (this.type==0)
				{
                                    Game.losses++;
                                    friendlyCount--;
				}
				this.setState(5, null);
                            }
			    break;
			}

			case 7:  this.sway(); break;
			case 6:  this.guard(); break;
			case 13: this.wander(); break;
			case 9:  this.retreat(); break;
			case 10: this.fire((byte) 1, 4, 16); break;
			case 11: this.fire((byte) 2, 8, 11); break;
			case 12: this.fire((byte) 3, 8, 20); break;

			default: break;
            }
	}

	/**
	 * Only rotates, never moves. Every 5000 ms with no turn pending, it shoots at a friendly
	 * within 60 units or sets a turn of -10 plus randomInt(20) steps; at most every 200 ms it
	 * turns 5 degrees in the direction of turnTimer's sign and counts it back toward 0.
	 */
	private void wander()
	{
            if (this.turnTimer==0 && System.currentTimeMillis() - this.stateTime > 5000)
            {
                if (hasTargetInRange(60, (byte) 0))
                {
                    Level.playSoundId(6);
                    fire((byte) 3, 8, 8);

                    // fire drops the unit to state 0, so state 13 is restored to keep wandering,
                    // and stateTime restarts the 5000 ms wait.
                    this.state = 13;
                    this.stampStateTime();
                }
                else
                    this.turnTimer = -10 + TrigMath.randomInt(20);
            }

            if (System.currentTimeMillis() - this.actionTime < 200)
                return;

            if (this.turnTimer > 0)
            {
                this.facing += 5;
                if (facing >= 360)
                    this.facing = 0;

                this.turnTimer--;
            }
            if (this.turnTimer < 0)
            {
                this.facing -= 5;
                if (facing < 0)
                    this.facing = 359;

                this.turnTimer++;
            }

            this.stampActionTime();
	}

	/**
	 * Each call steps frame between 0 and 2 and moves 3 pixels. From frame 0 the forward steps
	 * reach 1, 2, then 2 again as it turns, each moving -3 for -9 in all; the way back adds +9, so
	 * a full cycle ends where it began.
	 */
	private void sway()
	{
            if (!this.inCover)
            {
                if (this.swayingForward)
                {
                    this.frame++;
                    // swayStep is opposite in sign to the frame change, so the sprite bobs up
                    // while going forward through frames 0 to 2.
                    this.swayStep = -3;
                    if (this.frame > 2)
                    {
                        this.frame = 2;
                        this.swayingForward = false; 
                    }
                }
                else
                {
                    this.frame--;
                    this.swayStep = 3;
                    if (frame < 0)
                    {
                        this.frame = 0;
                        this.swayingForward = true;
                    }
                }
                // Vertical sway is swayStep pixels, shifted into fixed point.
                this.position.posY += (this.swayStep<<8);
            }
        }

	/**
	 * Moves distance units along bearing degrees, one axis at a time, undoing an axis whose new
	 * position is solid, so a unit blocked on X can still slide along Y. Each blocked axis, or a
	 * clamp at the level edge, gives a new random facing.
	 */
	public final void moveBy(int distance, int bearing)
	{
            Point delta = TrigMath.polarPoint(TrigMath.intToFixed(bearing), distance);

            this.position.posX += delta.posX;

            if (Level.isSolid(this.position))
		{
                    this.position.posX -= delta.posX;
                    this.facing = TrigMath.randomInt(360) - 1;
		}

		this.position.posY += delta.posY;

            if (Level.isSolid(this.position))
		{
                    this.position.posY -= delta.posY;
                    this.facing = TrigMath.randomInt(360)-1;
		}

                if (this.clampToScreen())
                    this.facing = TrigMath.randomInt(360) - 1;
	}

	/**
	 * Walks in straight runs: when a run ends, a new random heading and a run of 20 plus
	 * randomInt(10) steps are chosen. A step of 2 units happens at most every 250 ms, and each
	 * step updates cover and the walking frame.
	 */
	private void walkForward()
	{
            if (this.turnTimer <= 0)
            {
                this.turnTimer = 20 + TrigMath.randomInt(10);
                this.facing    = TrigMath.randomInt(360) - 1;
            }

            if (System.currentTimeMillis() - this.actionTime < 250)
                return;

            if (this.turnTimer >= 0)
            {
                this.moveBy(2, this.facing);
            }

            // Water (collision class 3) counts as cover.
            this.inCover = (Level.collisionAt(this.position)==3);

            this.turnTimer--;

            this.advanceFrame();

            this.stampActionTime();
	}

	/**
	 * Type 1 walks about while no friendly is within 20 units. With a friendly that close it
	 * stands still unless in cover; in cover, a friendly within 10 sets turnTimer to 0 so
	 * walkForward picks a new heading at once. Any guard then shoots at a friendly within 50 units
	 * at most every 5000 ms, never from cover: type 1 fires kind 0 and others fire kind 2.
	 */
	private void guard()
	{
            if (this.type == 1)
            {
                if (!hasTargetInRange(20, (byte) 0))
                {
                    this.walkForward();
                }
                else
                {
                    if (this.inCover)
                    {
                        if (this.hasTargetInRange(10, (byte) 0))
                        {
                            this.turnTimer = 0;
                        }

                        this.walkForward();
                    }
                }
            }

            if (this.hasTargetInRange(50, (byte) 0) && (System.currentTimeMillis()-this.stateTime > 5000))
            {
                if (!this.inCover)
                {
                    if (this.type == 1)
                    {
                        Level.playSoundId(3);
                        fire((byte) 0, 8, 8);
                    }
                    else
                    {
                        Level.playSoundId(7);
                        fire((byte) 2, 8, 11);
                    }

                    // Restores the guard state after fire set it to 0.
                    this.state = 6;

                    this.stampStateTime();
                }
            }
	}

	/**
	 * Does not move; shoots at a type 1 unit within 40 units at most every 5000 ms and stays in
	 * state 9.
	 */
	private void retreat()
	{
            if (hasTargetInRange(40, (byte) 1) && (System.currentTimeMillis()-this.stateTime > 5000))
            {
                fire((byte) 0, 8, 8);

                this.state = 9;
                this.stampStateTime();
            }
	}

	/**
	 * Scans the given type in array order with the shared cursor, returning true at the first live
	 * unit within range on both axes. This is a square test, so range 20 accepts up to 5120 fixed
	 * on each of dx and dy. target is overwritten for each live candidate, so after false it holds
	 * the last one checked. On true, a unit not in cover turns to face the target.
	 */
	public final boolean hasTargetInRange(int range, byte type)
	{
            Unit target = findFirstOfType(type);

            while (target != null)
            {
                if (target.state != 4 && target.state != 5)
                {
                    this.target = target.getPosition().toFixed();

                    int dx = TrigMath.abs((this.target.minus(this.position)).posX);
                    int dy = TrigMath.abs((this.target.minus(this.position)).posY);

                    if (dx <= (range << 8) && dy <= (range << 8))
                    {
                        if (!inCover)
                        {
                            Point targetPos = target.getPosition();
                            Point thisPos   = this.position.toTile();

                            this.facing = TrigMath.fixedToInt(TrigMath.angleBetween(targetPos.posX - thisPos.posX, targetPos.posY - thisPos.posY));
                        }

                        return true;
                    }
                }

                target = findNextOfType();
            }
            return false;
	}

	/**
	 * Cycles walking frames 0 to 4; draw uses frame modulo 3 or modulo 2.
	 */
	private void advanceFrame()
	{
            this.frame++;
            if (this.frame > 4)
                this.frame = 0;
	}

	/**
	 * Takes up to two steps toward target, or one step in cover, going to state 0 once within the
	 * stop distance on both axes. A selected unit heads for its own target and stops within one
	 * unit (256); others follow a copy of the leader's position and stop within range units.
	 */
	private void chase()
	{
            Point oldPosition = new Point(position);

            int moveSpeed, i;
            int dx, dy;

            moveSpeed = inCover ? 1 : 2;

            int targetDistance;

            if (selected)
                targetDistance = 256;
            else
            {
                targetDistance = range<<8;
                target = new Point(leader.position);
            }

            for (i=0; i<moveSpeed; i++)
            {
                Point targetDelta;

                dx = TrigMath.abs((targetDelta = target.minus(position)).posX);
                dy = TrigMath.abs(targetDelta.posY);

                if (dx <= targetDistance && dy <= targetDistance)
                {
                    this.setState(0, null);
                    break;
                }

                // Each step moves one whole unit on the axis with the larger distance, and on the
                // other axis by fixedDivide of its distance by the larger one. Each axis is undone
                // separately when it meets a solid tile, or a collision class 3 tile for a unit in
                // the vehicle.
                Point tmpPos = new Point(position);

                if (dx >= dy)
                {
                    int tmpDelta = TrigMath.fixedDivide(targetDelta.posY, dx);
                    int sdx      = (targetDelta.posX >= 0) ? 256 : -256;

                    tmpPos.posX += sdx;

                    // A unit in the vehicle also refuses to step into cover tiles.
                    if (Level.isSolid(tmpPos) || (this.inVehicle && Level.collisionAt(tmpPos)==3))
                        tmpPos.posX -= sdx;

                    tmpPos.posY += tmpDelta;

                    if (Level.isSolid(tmpPos) || (this.inVehicle && Level.collisionAt(tmpPos)==3))
                        tmpPos.posY -= tmpDelta;
                }
                else
                {
                    int tmpDelta = TrigMath.fixedDivide(targetDelta.posX, dy);
                    int sdy      = (targetDelta.posY >= 0) ? 256 : -256;

                    tmpPos.posY += sdy;

                    if (Level.isSolid(tmpPos) || (inVehicle && Level.collisionAt(tmpPos)==3))
                        tmpPos.posY -= sdy;

                    tmpPos.posX += tmpDelta;

                    if (Level.isSolid(tmpPos) || (inVehicle && Level.collisionAt(tmpPos)==3))
                        tmpPos.posX -= tmpDelta;
                }

                // With both axes blocked the loop stops, rather than repeat steps that make no
                // progress.
                if (position.posX==tmpPos.posX && position.posY==tmpPos.posY)
                    break;

                position = new Point(tmpPos);
            }

            this.inCover = (Level.collisionAt(this.position)==3);

            // A selected unit that moved less than one unit on both axes in this call is taken as
            // arrived or stuck, and goes idle.
            if (TrigMath.abs(position.posX - oldPosition.posX) < 256 &&
                TrigMath.abs(position.posY - oldPosition.posY) < 256 &&
                this.selected)
            {
                this.setState(0, null);
            }

            if (this.clampToScreen())
                this.setState(0, null);

            this.advanceFrame();
	}

	/**
	 * Pulls the integer position back inside a 5-unit margin from each level edge and reports
	 * whether it did. With pixelWidth 240, x 238 becomes 235, and position is then rebuilt from
	 * the integer point.
	 */
	private boolean clampToScreen()
	{
            Point temp = this.position.toTile();
            boolean clamped;

            clamped = false;

            if (temp.posX > Level.pixelWidth - 5)
            {
                temp.posX = Level.pixelWidth - 5;
                clamped = true;
            }
            if (temp.posX < 5)
            {
                temp.posX = 5;
                clamped = true;
            }

            if (temp.posY > Level.pixelHeight - 5)
            {
                temp.posY = Level.pixelHeight - 5;
                clamped = true;
            }
            if (temp.posY < 5)
            {
                temp.posY = 5;
                clamped = true;
            }

            if (clamped)
            {
                this.position = temp.toFixed();
                return true;
            }

            return false;
	}

	/**
	 * Does nothing while cooldown is above 0. Otherwise it aims at target, which must already be
	 * set, spawns one projectile, starts a 4-tick cooldown and sets state 0.
	 */
	private void fire(byte type, int speed, int frame)
	{
            if (cooldown == 0)
            {
                // angleBetween yields a fixed-point angle, as fixedToInt on its result in
                // hasTargetInRange shows, so the spread below is shifted by 8 to match.
                int bearing = TrigMath.angleBetween(target.posX - position.posX, target.posY - position.posY);

                if (this.type == 1 || this.type == 4 || this.type == 3)
                {
                    // Enemy aim spreads up to 20 minus difficulty degrees either side; with
                    // difficulty 5 the offset is randomInt(30) minus 15.
                    int deviation = 20 - Game.difficulty;
                    bearing += (TrigMath.randomInt(2 * deviation) - deviation) << 8;
                }

                if (this.type==0 && this.onTurret)
                {
                    // A friendly on a turret fires from the cursor position instead of its own.
                    Projectile.spawn(Game.playerPosition.toFixed(), bearing, speed, frame, this.type, type, this.aggressive);
                }
                else
                {
                    Projectile.spawn(this.position, bearing, speed, frame, this.type, type, this.aggressive);
                }

                this.cooldown = 4;
                this.state = 0;
            }
	}

	public final void draw(Graphics g)
	{
            // Units in the vehicle are not drawn. Frames sit in rows of 8: walking uses rows 0 to
            // 2 with three frames per direction, cover rows 4 and 5 with two, turret and wander
            // row 6, dying row 3, and sway row 7 by frame.
            if (inVehicle)
		return;

            int spriteIndex;
            // One of eight compass directions
            int bearing = (6 + (facing + 22) / 45) & 7;

            Point screenPos = Level.toScreen(this.position.toTile());

            switch (this.state)
            {
		case 0:
		case 1:
		case 2:
		case 3:
		case 6:
                case 9:
                    if (inCover)
                    {
                        // In cover
                        spriteIndex = (4*8) + (2 * bearing) + (frame % 2);
                    }
                    else
                    {
                        if (onTurret)
                        {
                            spriteIndex = (6*8) + bearing ;
                        }
                        else
                        {
                            // Active animation frame
                            spriteIndex = (0*8) + (3*bearing) + (frame % 3);
                        }
                    }
                    break;

		case 4: // Dying
                    spriteIndex = (3*8) + bearing;
                    break;

		case 7:
                    spriteIndex = (7*8) + frame;
                    break;

                case 13:
                    spriteIndex = (6*8) + bearing;
                    break;

                default:
                    spriteIndex = 0; break;
            }

            // Friendlies pass 0 and all other types pass 1 as paintFrame's last argument.
            if (this.type != 0)
                sharedSprites.paintFrame(g, screenPos.posX, screenPos.posY, spriteIndex, (byte) 1);
            else
                sharedSprites.paintFrame(g, screenPos.posX, screenPos.posY, spriteIndex, (byte) 0);
	}

	public final void setState(int newState, Point target)
	{
            // State 5 is final, so calls on a dead unit change nothing. A null target keeps the
            // previous one.
            if (this.state == 5)
                return;

            this.state = newState;

            if (target != null)
                this.target = target.toFixed();
	}

	public final boolean isAlive()
	{
            return (state != 4 && state != 5);
	}

	/**
	 * The hit box is 8 wide and 16 tall in integer coordinates; a unit at (100, 50) covers x
	 * 96..103 and y 43..58.
	 */
	public final boolean containsPoint(Point point)
	{
            point = point.toTile();

            int left = TrigMath.fixedToInt(position.posX) - (8>>1);
            int top  = TrigMath.fixedToInt(position.posY) - 7;

            if (point.posX >= left && point.posY >= top && point.posX <= left + 8 - 1 && point.posY <= top + 16 - 1)
            {
                return true;
            }

            return false;
	}

	/**
	 * Units in the vehicle, and friendlies while Game.invulnerable is set, take no damage. When
	 * health reaches 0 or less, dying starts with a knock-back of length 5 along bearing as given,
	 * a timestamp for update's 500 ms delay, a sound, state 4 and deselection; the kill is counted
	 * only when dying ends.
	 */
	public final void takeDamage(int intensity, int bearing)
	{
            if (inVehicle)
                return;

            if (this.type==0)
            {
                if (Game.invulnerable)
                    return;
            }

            this.health -= intensity;

            if (this.health <= 0)
            {
                this.health = 0;
                this.destination = TrigMath.polarPoint(bearing, 5);

                this.stampActionTime();

                Level.playSoundId(5);

                this.setState(4, null);

                this.selected = false;
            }
	}

	// Static controllers

	public final static void initUnits(int capacity)
	{
            // Adding more than capacity units throws ArrayIndexOutOfBoundsException. All counts
            // restart at 0.
            Unit.units = new Unit[capacity];
            Unit.unitCount = 0;
            Unit.friendlyCount = 0;
            Unit.enemyCount = 0;
            Unit.neutralCount = 0;
	}

	/**
	 * With unitCount 0, updateAll and drawAll do nothing until initUnits and addUnit run again.
	 */
	public final static void releaseUnits()
	{
            Unit.units = null;
            Unit.unitCount = 0;
	}

	public final static void addUnit(Unit newUnit)
	{
            Unit.units[Unit.unitCount++] = newUnit;

            if (newUnit.type==0)    Unit.friendlyCount++;
            if (newUnit.type==1 ||
                newUnit.type==3 ||
                newUnit.type==4)    Unit.enemyCount++;
	}

	/**
	 * Dying units are still updated so their drift and death timer run; only state 5 is skipped.
	 */
	public final static void updateAll()
	{
            int i;
            for (i=0; i < Unit.unitCount; i++)
            {
                if (Unit.units[i].state != 5)
                    Unit.units[i].update();
            }
	}

	public final static void drawAll(Graphics g)
	{
            int i;
            for (i=0; i < Unit.unitCount; i++)
            {
                if (Unit.units[i].state != 5)
                    Unit.units[i].draw(g);
            }
	}

	/**
	 * Returns the first state 5 unit in array order, or null if none.
	 */
	public final static Unit findDeadUnit()
	{
            int i;
            for (i=0; i < Unit.unitCount; i++)
            {
                if (Unit.units[i].state == 5)
                {
                    return Unit.units[i];
                }
            }
            return null;
	}

	/**
	 * findNextOfType continues from the last match. Because the cursor is static, callers must not
	 * start a second scan, even through hasTargetInRange, before the first ends.
	 */
	public final static Unit findFirstOfType(int type)
	{
            scanIndex = -1;
            scanType = type;

            return (findNextOfType());
	}

	public final static Unit findNextOfType()
	{
            int i;
            for (i=(scanIndex+1); i < Unit.unitCount; i++)
            {
                if (Unit.units[i].type == Unit.scanType)
                {
                    scanIndex = i;
                    return Unit.units[i];
                }
            }
            return null;
	}

	/**
	 * Keeps the leader and at most one other live friendly active, and makes the rest deferred and
	 * retreating. With 4 friendlies and a selected leader, the first unselected one stays (count
	 * 1) and the next two become deferred. With exactly 2, the only unselected one is deferred.
	 */
	public final static void splitSquad()
	{
            if (Unit.friendlyCount > 1)
            {
                int maxSelected = 2;
                int count = 1;

                if (Unit.friendlyCount == 2)
                    maxSelected = 1;

                Unit unit = findFirstOfType(0);
                while (unit != null)
                {
		    if (unit.state!=4 && unit.state!=5)
                    {
                        if (!unit.selected)
                        {
                            if (count >= maxSelected)
                            {
                                unit.deferred = (byte)1;

                                if (!unit.inVehicle)
                                {
                                    unit.setState(9, null);
                                }
                            }
                            count++;
                        }
                    }
                    unit = findNextOfType();
                }
            }
	}

	/**
	 * Makes the deferred group active. The first live deferred friendly in array order is selected
	 * and so becomes leader; the other deferred ones are deselected, and all of them go idle with
	 * deferred cleared. Every live friendly that was active becomes deferred and retreats in state
	 * 9.
	 */
	public final static void swapGroups()
	{
            if (Unit.friendlyCount > 1)
            {
                boolean selected = true;

                Unit unit = findFirstOfType(0);
                while (unit != null)
                {
                    if (unit.state!=4 && unit.state!=5)
                    {
                        if (unit.deferred == 1)
                        {
                            unit.setSelected(selected);

                            selected = false;
                            unit.deferred = 0;

                            unit.setState(0, null);
                        }
                        else
                        {
                            unit.setSelected(false);

                            unit.deferred = (byte)1;
                            unit.setState(9, null);
                        }
                    }

                    unit = findNextOfType();
                }

            }
	}

	/**
	 * Clears deferred on every live unselected friendly; those outside the vehicle go idle. The
	 * selected leader is left as it is.
	 */
	public final static void joinGroups()
	{
            if (Unit.friendlyCount > 1)
            {
                Unit unit = Unit.findFirstOfType(0);
                while (unit != null)
                {
                    if (unit.state!=4 && unit.state!=5)
                    {
                        if (!unit.selected)
                        {
                            unit.deferred = 0;
                            if (!unit.inVehicle) unit.setState(0, null);
                        }
                    }

                    unit = Unit.findNextOfType();
                }
            }
	}

	public final static void boardVehicle(Point destination)
	{
            Unit unit;

            unit        = leader;
            // The leader boards even when it is the only friendly.
            unit.inVehicle = true;

            // Units not deferred board and move to destination. Every unit now in the vehicle, the
            // leader included, has deferred cleared and state set to 0, which setState ignores for
            // dead units.
            if (Unit.friendlyCount==1)
                return;

            unit = findFirstOfType(0);
            while (unit != null)
            {
		if (unit.deferred == 0)
		{
                    unit.inVehicle = true;
                    unit.setPosition(destination);
		}

        	// Units already in the vehicle are also reset to state 0 here.
        	if (unit.inVehicle)
                {
                    unit.deferred = 0;
                    unit.setState(0, null);
                }

		unit = findNextOfType();
            }
	}

	/**
	 * Clears inVehicle on every friendly, dead or alive, without moving any.
	 */
	public final static void leaveVehicle()
	{
            Unit unit;

            unit = findFirstOfType(0);
            while (unit != null)
            {
		unit.inVehicle = false;
		unit = findNextOfType();
            }
	}

	/**
	 * Puts the leader on the turret and moves every non-deferred friendly to destination, on the
	 * turret and out of cover.
	 */
	public final static void mountTurret(Point destination)
	{
            Unit unit;

            unit = leader;
            unit.onTurret = true;

            unit = findFirstOfType(0);
            while (unit !=null)
            {
		if (unit.deferred == 0)
		{
                    unit.onTurret = true;
                    unit.inCover = false;
                    unit.setPosition(destination);
		}
		unit = findNextOfType();
            }
	}

	/**
	 * Steps each non-deferred friendly off the turret to the right, 12 units apart in scan order:
	 * from x 100 the first goes to 112, the second to 124, the third to 136.
	 */
	public final static void leaveTurret()
	{
            Unit unit;
            Point pos;
            int offset;

            unit = findFirstOfType(0);
            offset    = 1;

            while (unit != null)
            {
		if (unit.deferred == 0)
                {
                    unit.onTurret = false;

                    pos = unit.getPosition();
                    pos.posX += (12 * offset);

                    offset++;

                    unit.setPosition(pos);
                }

                unit = findNextOfType();
            }
	}

	/**
	 * Acts only when the leader is dying or dead and more than one friendly is counted. The first
	 * live non-deferred friendly is selected as leader and goes idle, and later ones in that group
	 * are deselected. If the active group has no live member, swapGroups brings in the deferred
	 * group. Returns whether either happened.
	 */
	public final static boolean promoteNewLeader()
	{
            boolean commandIssued = false;
            Unit unit;

            if (Unit.friendlyCount > 1 && (Unit.leader.state==4 || Unit.leader.state==5))
            {
                // Apply new selection
                unit = findFirstOfType(0);
                boolean selected = true;

                while (unit != null)
                {
                    if (unit.state != 4 && unit.state != 5)
                    {
                        if (unit.deferred == 0)
                        {
                            unit.setSelected(selected);

                            commandIssued = true;
                            if (selected)
                                unit.setState(0, null);

                            selected = false;
                        }
                    }

                    unit = findNextOfType();
                }

                if (!commandIssued) // No units left to select
                {
                    Unit.swapGroups();
                    commandIssued = true;
                }
            }

            return commandIssued;
	}

	/**
	 * True when any live friendly is in the deferred group.
	 */
	public final static boolean anyDeferred()
	{
            Unit unit;

            unit = findFirstOfType(0);
            while (unit != null)
            {
                if (unit.state != 4 && unit.state != 5)
                {
                    if (unit.deferred == 1)
                    {
                        return true;
                    }
                }

                unit = findNextOfType();
            }

		return false;
	}

	/**
	 * True when no live friendly is outside the vehicle, which includes having no live friendly at
	 * all.
	 */
	public final static boolean allInVehicle()
	{
            Unit unit;

            unit = findFirstOfType(0);
            while (unit != null)
            {
                if (unit.state != 4 && unit.state != 5)
                {
                    if (!unit.inVehicle)
                        return false;
                }

                unit = findNextOfType();
            }
	
            return true;
	}

	/**
	 * Finds the first live unit on the opposing side whose hit box holds the shot: kind 0 shots
	 * test types 1, 3 and 4, kinds 1, 3 and 4 test type 0, and other kinds test none. A hit box
	 * returns true so the shot is spent, but damage is dealt only for shot state 0 and never to
	 * type 4.
	 */
	public final static boolean hitUnit(Projectile shot)
	{
            Point pos = shot.getPosition();

            int i;
            Unit unit;

            byte projectileType = shot.getKind();
            byte targetType;
            byte projectileState = shot.getState();

            for (i=0; i<unitCount; i++)
            {
                unit = units[i];

                if (unit.state==5 || unit.state==4)
                    continue;

                targetType = unit.type;

                if (
                    (projectileType == 0 && (targetType == 1 || targetType == 3 || targetType == 4))
                   ||
                    ((projectileType == 1 || projectileType == 3 || projectileType == 4) &&
                       targetType == 0))
                {
                    if (unit.containsPoint(pos))
                    {
                        if (projectileState == 0)
                        {
                            if (targetType != 4)
                            {
                                // Get hit
                                unit.takeDamage(shot.getDamage(), shot.getDirection());
                            }
                        }
                        return true;
                    }
                }
            }

	    return false;
	}

	/**
	 * Deals 10 damage, the full health that resetState gives, to the first live unit of any type
	 * whose box holds position, using bearing 135.
	 */
	public final static boolean attackAt(Point position)
	{
            Unit unit;
            int i;

            for (i=0; i<unitCount; i++)
            {
                unit = units[i];

                if (unit.state != 5 && unit.state != 4)
                {
                    if (unit.containsPoint(position))
                    {
                        unit.takeDamage(10, 135);
                        return true;
                    }
                }
            }

            return false;
	}

	/**
	 * Tests a square of half-side frameIndex*3 around the shot: frame 4 at (50, 50) covers 38..62
	 * on both axes. The first live unit of any type inside takes the shot's damage; failing that,
	 * structures are checked. The first hit ends the search, so one shot hits once.
	 */
	public final static boolean hitTarget(Projectile shot)
	{
            Point pos = shot.getPosition().toTile();

            int aoe = shot.getFrameIndex() * 3; // Frame index indicates area of effect

            int left   = pos.posX - aoe;
            int top    = pos.posY - aoe;
            int right  = left + aoe * 2;
            int bottom = top  + aoe * 2;
            int i, j, k;

            Unit unit;

            for (i=0; i<unitCount; i++)
            {
                unit = units[i];

                if (unit.state == 5 || unit.state == 4)
                    continue;

                pos = unit.getPosition();

                if (pos.posX >= left && pos.posY >= top && pos.posX <= right && pos.posY <= bottom)
                {
                    unit.takeDamage(shot.getDamage(), shot.getDirection());

                    return true;
                }
            }

            Enemy enemy;

            if (Enemy.all != null)
            {
                for (j=0; j<Enemy.all.length; j++)
                {
                    // Hit enemy structure
                    enemy = Enemy.all[j];
                    // Kind 9 marks a structure already destroyed below.
                    if (enemy.kind == 9)
                        continue;

                    pos = enemy.position;

                    // Kinds other than 0, 4 and 5 are never hit here.
                    if (enemy.kind != 5 && enemy.kind != 4)
                    {
                        if (enemy.kind == 0)
                        {
                            // Kind 0 structures are hit at any of their hitOffsets, with
                            // damage given per offset.
                            for (k=0; k<Level.hitOffsets.length; k++)
                            {
                                if (
                                    ((pos.posX + Level.hitOffsets[k][0]) >= left && (pos.posY + Level.hitOffsets[k][1]) >=top  &&
                                     (pos.posX + Level.hitOffsets[k][0]) <= right && (pos.posY + Level.hitOffsets[k][1]) <= bottom)
                                   )
                                {
                                    enemy.damage(shot.getDamage(), Level.hitOffsets[k][2]);
                                    return true;
                                }
                            }
                        }
                    }
                    else
                    {
                        if (
                            (pos.posX >= left && pos.posY >= top && pos.posX <= right && pos.posY <= bottom)
                           )
                        {
                            // Kind 4 and 5 structures are destroyed outright and counted off
                            // crateCount.
                            enemy.kind = 9;
                            Game.crateCount--;

                            return true;
                        }
                    }
                }
            }

            return false;
	}

	/**
	 * Returns 0 while the fight goes on, 1 when no enemies or neutrals remain and friendlies do,
	 * and 2 when no friendly remains.
	 */
	public final static int getBattleStatus()
	{
            int total = Unit.enemyCount + Unit.neutralCount;

            if (total > 0)
            {
                if (Unit.friendlyCount > 0)
                {
                    // Returns 3 when buildings stand but no explosives and no crates are
                    // left to bring them down.
                    if (Game.buildingCount > 0 && Game.bombs+Game.missiles==0 && Game.crateCount==0)
                        return 3;
                    return 0;
                }
                return 2; // Lost everyone
            }

            return (Unit.friendlyCount > 0)? 1 : 2;
	}
}
