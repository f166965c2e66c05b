/*
 * Runs up to eight shots and explosions held in a static pool. spawn adds new objects until eight
 * exist, then reuses the first one whose frame is -1, and drops the request when none has
 * finished. updateAll and drawAll walk the pool, and state picks the behaviour: 0 flies straight
 * and then plays its sprite frames, 1 arcs, 2 and 3 fly straight, and states 1 to 3 end by
 * switching to state 4, a five-step explosion that damages through Unit.hitTarget. The shared busy
 * flag is set when kind 1, 3 or 4 is spawned and cleared by updateTimed for kinds 1 and 4 and by
 * updateChase for kind 3.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Projectile
{

    /**
     * Resets every field, so a pooled object carries nothing over from its previous flight. A new
     * state of 4 starts the explosion at once, setting fuse to 5 and playing sound 8.
     */
    public final void reset(Point point, int newDirection, int newSpeed, int newTimer, byte newKind, byte newState, boolean newStationary)
    {
        position = new Point(point);
        direction = newDirection;
        speed = newSpeed;
        timer = newTimer;
        // drawIdle skips the first draw after a reset, so a state 0 shot first appears on its
        // second frame.
        fresh = true;
        kindId = newKind;
        state = newState;
        velocityY = 0;
        launching = true;
        hits = 0;
        fuse = 0;
        cooldown = 0;
        frame = 0;
        stationary = newStationary;
        if(newState == 4)
        {
            startExplosion();
        }
    }

    public final Point getPosition()
    {
        return new Point(position);
    }

    public final int getFrame()
    {
        return frame;
    }

    public final byte getKind()
    {
        return kindId;
    }

    public final byte getState()
    {
        return state;
    }

    public final int getDirection() {
        return direction;
    }

    /**
     * States 1 to 4 deal 50, all others 10.
     */
    public final int getDamage()
    {
        int damage = 10;
        
        switch(state)
        {
            case 1:
            case 2:
            case 3:
            case 4:
                damage = 50;
                break;
        }
        return damage;
    }

    /**
     * Counts up as the fuse burns down: fuse 5 gives 1 and fuse 1 gives 5.
     */
    public final int getFrameIndex()
    {
        return (5 - fuse) + 1;
    }

    /**
     * In state 4, the fuse drops and Unit.hitTarget runs on the first tick and then on every third
     * tick, with cooldown waiting two ticks in between. From fuse 5, hits land on ticks 1, 4, 7,
     * 10 and 13, and after the last one frame becomes -1, freeing the slot for reuse.
     */
    public final void update()
    {
        switch(state)
        {
            case 0:
                updateTimed();
                break;

            case 1:
                updateFall();
                break;

            case 2:
            case 3:
                updateChase();
                break;

            case 4:
                if(fuse > 0)
                {
                    if(cooldown > 0)
                    {
                        cooldown--;
                    } else
                    {
                        fuse--;
                        Unit.hitTarget(this);
                        cooldown = 2;
                        if(fuse == 0)
                        {
                            frame = -1;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Moves while timer is positive; hitting collision value 2 or a unit ends the flight with
     * frame 1. Afterwards frame advances once per tick until it equals sprite.columns, then
     * becomes -1: with 4 columns, frames 1, 2 and 3 show, and the step to 4 finishes. This path
     * needs Projectile.sprite to be loaded.
     */
    private void updateTimed()
    {
        if(frame == -1)
        {
            return;
        }
        if(timer > 0)
        {
            position = position.plus(TrigMath.polarPoint(direction, speed));
            if(Level.collisionAt(position) == 2 || Unit.hitUnit(this))
            {
                timer = 0;
                frame = 1;
            }
            timer--;
            if(timer == 0)
            {
                frame = 1;
            }
        } else
        {
            frame++;
            if(frame == sprite.columns)
            {
                frame = -1;
                if(getKind() == 1 || getKind() == 4)
                {
                    busy = false;
                }
            }
        }
    }

    /**
     * Each step moves the shot and then checks the unit, enemy and game hit tests in that order,
     * stopping at the first that reports a hit. Entering a cell with collision value 2 raises hits
     * unless the shot is stationary, so the flight ends on the following step. Once frame is 1 and
     * no fuse is running, the shot turns into an explosion.
     */
    private void updateChase()
    {
        if(frame == -1)
        {
            return;
        }
        if(timer > 0)
        {
            position = position.plus(TrigMath.polarPoint(direction, speed));
            if(hits >= 1 || Unit.hitUnit(this) || Enemy.tryHitByAttack(this) || Game.handleHit(this))
            {
                timer = 0;
                frame = 1;
            }
            if(Level.collisionAt(position) == 2 && !stationary)
            {
                hits++;
            }
            timer--;
            if(timer == 0)
            {
                frame = 1;
            }
            if(frame == 1 && fuse <= 0)
            {
                startExplosion();
                if(getKind() == 3)
                {
                    busy = false;
                }
            }
        }
    }

    /**
     * While more than four steps remain, the shot rises 2 pixels per step (512 in position units)
     * until the step where timer is 10, then falls 2 pixels per step. Starting from 16, it rises
     * for 7 steps and falls for 5. If the timer starts below 10, launching is never cleared and
     * the shot only rises. Wall contact is counted only in the last four steps, and two contacts
     * are needed to end the flight early.
     */
    private void updateFall()
    {
        if(frame == -1)
        {
            return;
        }
        if(timer > 0)
        {
            position = position.plus(TrigMath.polarPoint(direction, speed));
            if(hits > 1 || Unit.hitUnit(this) || Enemy.tryHitByAttack(this) || Game.handleHit(this))
            {
                timer = 0;
                frame = 1;
            }
            // Rise first, then drop, while more than four steps remain
            if(timer > 4)
            {
                if(launching)
                {
                    velocityY = 2;
                    if(timer == 10)
                    {
                        launching = false;
                    }
                } else
                {
                    velocityY = -2;
                }
                position.posY -= velocityY << 8;
            } else
            if(Level.collisionAt(position) == 2)
            {
                hits++;
            }
            timer--;
            if(timer == 0)
            {
                frame = 1;
            }
            if(frame == 1 && fuse <= 0)
            {
                startExplosion();
            }
        }
    }

    /**
     * Switching to state 4 hands the object to the explosion branch of update and to
     * drawExplosion.
     */
    private void startExplosion()
    {
        fuse = 5;
        Level.playSoundId(8);
        state = 4;
    }

    /**
     * In state 4, the explosion is drawn only while the fuse is still burning.
     */
    public final void draw(Graphics graphics)
    {
    	 switch(state)
         {
		 	case 0:
            									drawIdle(graphics);
            									return;
            
	        case 1:
	        case 2:
	        case 3:
	           								drawDot(graphics);
	           								return;
	           						         
	        case 4:
	        if(fuse > 0)
	        {
	            drawExplosion(graphics);
	        }
	        break;
	         }
    }
    
    /**
     * Finished shots draw nothing; the sprite is offset 4 pixels up and left, which roughly
     * centres the 9-by-9 cells loaded for it.
     */
    private void drawIdle(Graphics graphics)
    {
        Point point;

        if(frame < 0)
            return;
        if(fresh)
        {
            fresh = false;
            return;
        } else
        {
            point = position.toTile();
        }
        point = Level.toScreen(point);
        sprite.paint(graphics, point.posX - 4, point.posY - 4, frame);
    }

    /**
     * Drawn only while frame is 0, meaning still in flight, as a small filled ellipse 3 wide and 4
     * high whose colour depends on the state; state 1 sits one pixel higher.
     */
    private void drawDot(Graphics graphics)
    {
        if(frame != 0)
            return;
        Point point = Level.toScreen(position.toTile());
        Game.setClipToScreen(graphics);
        if(state == 1)
        {
            graphics.setColor(0xff0000);
            graphics.fillArc(point.posX - 3, point.posY - 4, 3, 4, 0, 360);
            return;
        }
        if(state == 2)
        {
            graphics.setColor(0xff00);
            graphics.fillArc(point.posX - 3, point.posY - 3, 3, 4, 0, 360);
            return;
        }
        if(state == 3)
        {
            graphics.setColor(16187137);
            graphics.fillArc(point.posX - 3, point.posY - 3, 3, 4, 0, 360);
        }
    }

    /**
     * The clip is 33 pixels tall around the point and as wide as the current frame, and the image
     * is shifted so that frame's strip lands inside it. With fuse 3, row 2 gives offset 37 and
     * width 34, so the clip starts at x - 17 and the image at x - 54.
     */
    public final void drawExplosion(Graphics graphics)
    {
        Point point = Level.toScreen(position.toTile());
        int i = 5 - fuse;
        graphics.setClip(point.posX - Level.clipTable[i][1] / 2, point.posY - 16, Level.clipTable[i][1], 33);
        if(image != null)
        {
            graphics.drawImage(image, point.posX - Level.clipTable[i][0] - Level.clipTable[i][1] / 2, point.posY - 16, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Empties the pool and clears busy, so the next spawns create fresh objects.
     */
    public static void clearAll()
    {
        for(int i = 0; i < poolSize; i++)
        {
        	pool[i] = null;
        }

        poolSize = 0;
        busy = false;
    }

    /**
     * The first eight spawns construct new objects; after that, the first slot with frame -1 is
     * reset in place. Spawning kind 1, 3 or 4 sets busy, and a busy flag that is already set stays
     * set.
     */
    public static void spawn(Point point, int newDirection, int newSpeed, int newTimer, byte newKind, byte newState, boolean newStationary)
    {
        if(poolSize < 8)
        {
            if(newKind == 1 && !busy || newKind == 3 && !busy || newKind == 4 && !busy)
            {
                busy = true;
            }
            
            pool[poolSize] = new Projectile(point, newDirection, newSpeed, newTimer, newKind, newState, newStationary);
            poolSize++;
            return;
        } else
        {
            // Pool is full: reuse a finished projectile
            for(int j1 = 0; j1 < 8; j1++)
            {
                // A frame of -1 marks a projectile that has finished and can be reused.
                if(pool[j1].getFrame() == -1)
                {
                    if(newKind == 1 && !busy || newKind == 3 && !busy || newKind == 4 && !busy)
                    {
                        busy = true;
                    }
                    pool[j1].reset(point, newDirection, newSpeed, newTimer, newKind, newState, newStationary);
                    return;
                }
            }

        }
    }

    /**
     * Finished entries are updated too; their update branches return early or find the fuse
     * already at 0.
     */
    public static void updateAll()
    {
        for(int i = 0; i < poolSize; i++)
        {
        	pool[i].update();
        }
    }

    public static void drawAll(Graphics graphics)
    {
        for(int i = 0; i < poolSize; i++)
        {
        	pool[i].draw(graphics);
        }

    }

    
    
    /**
     * When true, wall contact in updateChase is ignored.
     */
    public boolean stationary;
      
    private byte kindId;
    private byte state;
    private Point position;
    private int direction;
    private int speed;
    /**
     * Flight steps remaining; reaching 0 ends the flight.
     */
    private int timer;
    
    private int velocityY;
    private int hits;
    /**
     * Explosion steps remaining, from 5 down to 0.
     */
    private int fuse;
    private int cooldown;
    /**
     * -1 when finished, 0 in flight, 1 or more once the flight has ended.
     */
    private int frame;
    
    private boolean fresh;
    private boolean launching;
    public static Sprite sprite;
    public static Image image;
    private static Projectile pool[] = new Projectile[8];
    private static int poolSize = 0;
    /**
     * Shared across the pool; set by spawn for kinds 1, 3 and 4 and cleared by the update paths
     * and clearAll.
     */
    public static boolean busy = false;

    /**
     * Delegates to reset so new and reused objects start from identical state.
     */
    public Projectile(Point pos, int newDirection, int newSpeed, int newTimer, byte newKind, byte newState, boolean newStationary)
    {
        reset(pos, newDirection, newSpeed, newTimer, newKind, newState, newStationary);
    }
}
