/*
 * Loads and holds the game's assets and the current map. Images come straight from /asset/ on the
 * classpath. Binary data such as collision tables, maps and spawn records is read once from a
 * single archive into byte and short chunks, which are found by name through AssetTable. loadMap
 * builds the tile grid for Game.currentStage and currentLevel, loadCollision builds the
 * tile-to-collision table, and spawnEntities reads the matching spawn records to create units,
 * enemies and the vehicle. The static grid, view offset and collision table are shared through
 * getTile, toScreen, collisionAt and isSolid, while other static helpers draw the splash, briefing
 * and summary screens and wrap an optional sound controller.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances carry only the visible row and column counts that drawTiles uses; the map, collision
 * table, view offset and every loaded asset are static and shared by all callers.
 */
public final class Level
{

    public static void loadStartup()
    {
        loadSplash();
    }

    public static void loadSplash()
    {
        // Holds one image; both splash draw methods use element 0 and draw nothing once
        // releaseSplash has set the array to null.
        splashImages = new Image[1];
        splashImages[0] = loadImage("s0.png");
    }

    /**
     * Loads the panel and imageSets tile sets, each as a body image xN.png, an overlay image
     * yN.png and a yN.col chunk, so with imageSets 3 it reads x0 to x2 and y0 to y2. The first
     * getBytes call here triggers the one-time archive load. Sound setup must run initSound before
     * tickSound, since tickSound does nothing while no controller exists.
     */
    public static void loadGraphics()
    {
        panelImage = loadImage("p.png");
        bodyImages = new Image[imageSets];
        overlayImages = new Image[imageSets];
        colorData = new byte[imageSets][];
        for(int i = 0; i < imageSets; i++)
        {
            bodyImages[i] = loadImage("x".concat(String.valueOf(i)).concat(".png"));
            overlayImages[i] = loadImage("y".concat(String.valueOf(i)).concat(".png"));
            colorData[i] = getBytes("y".concat(String.valueOf(i)).concat(".col"));
        }

        Game.difficulty = 10;
        initSound();
        tickSound();
        // Overwrites the stored text 90 with its key-hint formatted form, so anything reading
        // TextResources.texts[90] afterwards gets the formatted string.
        TextResources.texts[90] = Game.formatKeyHints(TextResources.getText(90));
    }

    /**
     * Loads the shared unit frames first, then drops both chunk arrays and clears loaded. This
     * frees the archive memory before the larger images are decoded, and the next getBytes call
     * reads the whole archive again.
     */
    public static void loadGameSprites()
    {
        Sprite sprite = null;
        sprite = new Sprite((byte)0);
        sprite.loadFrames("a", 2);
        Unit.sharedSprites = sprite;
        byteChunks = null;
        shortChunks = null;
        loaded = false;
        System.gc();
        Projectile.image = loadImage("e.png");
        Enemy.sheet = loadImage("m.png");
        // loadSprite returns null when a sheet fails to load, so these fields may be null
        // afterwards.
        Game.pointerSprite = loadSprite("w.png", 24, 16);
        Game.playerSprite = loadSprite("c.png", 16, 16);
        Projectile.sprite = loadSprite("s.png", 9, 9);
    }

    /**
     * Frees per-game objects: enemies, units and the vehicle are cleared through their own
     * classes, then the projectile, pointer, player and shared unit sprites are dropped and a
     * collection is requested.
     */
    public static void releaseGameResources()
    {
        Enemy.clearAll();
        Unit.releaseUnits();
        Game.clearVehicle();
        Projectile.image = null;
        Game.pointerSprite = null;
        // The null check lets this run before loadGameSprites or twice in a row; the shared sprite
        // is released before its reference is dropped.
        if(Unit.sharedSprites != null)
        {
            Unit.sharedSprites.release();
            Unit.sharedSprites = null;
        }
        Game.playerSprite = null;
        Projectile.sprite = null;
        System.gc();
    }

    public static void releaseSplash()
    {
        splashImages = null;
        System.gc();
    }

    /**
     * Reads the archive in one pass. Entries lie back to back in AssetTable order, each
     * fileSizes[entry] bytes long; flag 0 entries are kept as raw bytes and flag 1 entries as
     * big-endian shorts, since DataInputStream.readShort reads the high byte first. Only flags 0
     * and 1 consume stream bytes. Chunks are stored in entry order within each array, so
     * findChunkIndex can locate one by counting earlier entries with the same flag.
     */
    public static void loadArchive()
    {
        // "archive.dat".getClass() is String.class and serves only to reach getResourceAsStream;
        // the leading slash resolves the path from the classpath root. A null stream leaves both
        // arrays allocated with every slot null.
        InputStream stream = "archive.dat"
            .getClass()
            .getResourceAsStream("/asset/archive.dat");
        // The first pass only sizes the arrays; flags {0, 1, 0} give two byte slots and one short
        // slot.
        int byteCount = 0;
        int shortCount = 0;
        
        // Flag 0 marks a byte chunk, flag 1 a chunk of shorts
        for(int entry = 0; entry < AssetTable.fileFlags.length; entry++)
        {      
            if(AssetTable.fileFlags[entry] == 0)
            {
                byteCount++;
            }

            if(AssetTable.fileFlags[entry] == 1)
            {
                shortCount++;
            }
        }

        byteChunks = new byte[byteCount][];
        shortChunks = new short[shortCount][];      
        if(stream != null)
        {
            DataInputStream dataStream = new DataInputStream(stream);
            int byteIndex = 0;
            int shortIndex = 0;
              
            for(int entry = 0; entry < AssetTable.fileNames.length; entry++)
            {
                // dataLength is a static scratch field holding this entry's size in bytes.
                dataLength = AssetTable.fileSizes[entry];          
                if(AssetTable.fileFlags[entry] == 0)
                {
                    // A failed read leaves its slot null and does not advance byteIndex, so later chunks
                    // shift into the wrong slot.
                    try
                    {
                        byte bytes[] = new byte[dataLength];
                        dataStream.readFully(bytes, 0, dataLength);
                        byteChunks[byteIndex] = bytes;
                        byteIndex++;
                    }
                    catch(IOException ioexception) { }
                }

                if(AssetTable.fileFlags[entry] == 1)
                {
                    // Each short takes two bytes, so a 10-byte entry becomes 5 shorts.
                    dataLength /= 2;
                    short shorts[] = new short[dataLength];
                    try
                    {
                        for(int index = 0; index < dataLength; index++)
                        {
                            shorts[index] = dataStream.readShort();
                        }

                        shortChunks[shortIndex] = shorts;
                        shortIndex++;
                    }
                    catch(IOException ioexception1) { }
                }
            }

            // Closing the data stream also closes the resource stream beneath it; a failure to
            // close is ignored.
            try
            {
                dataStream.close();
            }
            catch(IOException ioexception2) { }
        }
          
        System.gc();
    }

    /**
     * Loads the archive on first use, then returns the entry's position among entries with the
     * same flag, which is its slot in byteChunks or shortChunks, or -1 if no name matches. For
     * names {a flag 0, b flag 1, c flag 0}, c gives 1 and b gives 0. The index only fits the array
     * matching the entry's flag, so a name must be fetched through the accessor for its flag.
     */
    public static int findChunkIndex(String name)
    {
        if(!loaded)
        {
            loadArchive();
            // Set even when the resource was missing, so a failed load is not retried until
            // loadGameSprites clears the flag.
            loaded = true;
        }
        boolean found = false;
        byte type = 0;
        int byteIndex = 0;
        int shortIndex = 0;
        // Entries before the match are counted per flag; the loop stops at the first matching
        // name, so a later entry with the same name is never found.
        for(int entry = 0; entry < AssetTable.fileNames.length; entry++)
        {
            if(name.equals(AssetTable.fileNames[entry]))
            {
                found = true;
                type = AssetTable.fileFlags[entry];
                break;
            }
              
            if(AssetTable.fileFlags[entry] == 0)
            {
                byteIndex++;
            }
                
            if(AssetTable.fileFlags[entry] == 1)
            {
                shortIndex++;
            }
        }

        if(found)
        {
            if(type == 0)
            {
                return byteIndex;
            } else
            {
                return shortIndex;
            }
        } else
        {
            return -1;
        }
    }

    /**
     * Returns null for an unknown name; the array returned is the stored chunk itself, so changes
     * to it are seen by later callers.
     */
    public static byte[] getBytes(String name)
    {
        int index;
        if((index = findChunkIndex(name)) != -1)
        {
            return byteChunks[index];
        } else
        {
            return null;
        }
    }

    /**
     * Same lookup as getBytes but indexes shortChunks; null for an unknown name.
     */
    public static short[] getShorts(String name)
    {
        int index;
        if((index = findChunkIndex(name)) != -1)
        {
            return shortChunks[index];
        } else
        {
            return null;
        }
    }

    /**
     * Prefixes the name with /asset/ and swallows every exception, so a missing or undecodable
     * file yields null and callers must allow for it.
     */
    public static Image loadImage(String name)
    {
        Image image = null;
        try
        {
            image = Image.createImage("/asset/".concat(String.valueOf(name)));
        }
        catch(Exception exception) { }
        return image;
    }

    /**
     * Builds a kind 1 sprite and returns null when loadSheet reports failure, so callers receive
     * either a loaded sheet or nothing.
     */
    public static Sprite loadSprite(String filename, int width, int height)
    {
        Sprite sprite;
        if(!(sprite = new Sprite((byte)1)).loadSheet(filename, width, height))
          {
              sprite = null;
          }

        return sprite;
    }

    /**
     * Resets the clip first, because drawTiles and the projectile drawing leave it narrowed to a
     * small area; nothing is drawn after releaseSplash.
     */
    public static void drawSplash(Graphics graphics, int frame)
    {
        if(splashImages != null)
        {
            Game.setClipToScreen(graphics);
            graphics.drawImage(splashImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the same image one screen height higher, so the part of the image below the first
     * screen height fills the display.
     */
    public static void drawSplashShifted(Graphics graphics)
    {
        if(splashImages != null)
        {
            Game.setClipToScreen(graphics);
            graphics.drawImage(splashImages[0], 0, -Game.screenHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Lays the briefing out from top to bottom: each font call returns a y value that becomes the
     * start of the next line, with gaps added between blocks. In order it shows the kills and
     * losses line, the stage banner, the mission line, the wrapped mission description, the
     * remaining troops and a closing prompt, switching between fonts 0 and 1.
     */
    public static void drawBriefing(Graphics graphics)
    {
        Game.selectFont((byte)0);
        String text = TextResources.getText(27).concat(" ")
                .concat(String.valueOf(Game.kills)).concat(" : ")
                .concat(String.valueOf(Game.losses)).concat(" ")
                .concat(TextResources.getText(28));
        
        int y = 10 + Game.font.drawTextCentered(graphics, Game.centerX, 1, text);
        text = TextResources.formatText(TextResources.getText(15), Game.currentStage + 1, -1);
        Game.selectFont((byte)1);
        // The borders start 7 pixels above the banner drawn next.
        Game.drawSideBorders(graphics, y - 7);
        y = 5 + Game.font.drawBanner(graphics, Game.centerX, y, text);
        // The second value is the stage's mission count from column 1 of stageLevels, shown next
        // to the 1-based current mission.
        text = TextResources.formatText(TextResources.getText(17), Game.currentLevel + 1, Game.stageLevels[Game.currentStage][1]);
        Game.selectFont((byte)0);
        y = Game.font.drawTextCentered(graphics, Game.centerX, y, text);
        y += 10;
        int mission = 0;
        
        // Turns stage and mission into one running mission number; the mission's description text
        // starts at id 43.
        for(int stage = 0; stage < Game.currentStage; stage++)
        {
            mission += Game.stageLevels[stage][1];
        }
        
        // For example, with stageLevels[0][1] = 4, currentStage 1 and currentLevel 2, mission
        // becomes 6 and text 49 is shown.
        mission += Game.currentLevel;
        text = TextResources.getText(mission + 43);  
        y = Game.font.drawWrapped(graphics, Game.centerX, y, text, Game.screenWidth - 16);
        y += 8;
        // The troop count shown is the lives still in reserve plus the friendly units.
        text = TextResources.formatText(TextResources.getText(29), Game.lives + Unit.friendlyCount, -1);
        y = Game.font.drawTextCentered(graphics, Game.centerX, y, text);
        y += 10;
        text = TextResources.getText(30);
        // Adding 10 and then subtracting 5 leaves the prompt 5 pixels below the troop line.
        y -= 5;
        Game.selectFont((byte)1);
        Game.font.drawTextCentered(graphics, Game.centerX, y, text);
    }

    /**
     * Draws with whatever font is already selected: first a banner at y 20, then wrapped lines
     * across the full screen width, each starting at the y the previous call returned. The best
     * stage and mission are shown 1-based, followed by the best kills and losses.
     */
    public static void drawSummary(Graphics graphics, int titleId)
    {
        int y = Game.font.drawBanner(graphics, Game.centerX, 20, TextResources.getText(titleId));
        y += 10;
        String text = TextResources.getText(39);
        y = Game.font.drawWrapped(graphics, Game.centerX, y, text, Game.screenWidth);
        text = TextResources.formatText(TextResources.getText(15), Game.bestStage + 1, -1);
        y = Game.font.drawWrapped(graphics, Game.centerX, y, text, Game.screenWidth);
        text = TextResources.getText(16).concat(" ").concat(String.valueOf(Game.bestLevel + 1));
        y = Game.font.drawWrapped(graphics, Game.centerX, y, text, Game.screenWidth);
        y += 10;
        text = TextResources.getText(40);
        y = Game.font.drawWrapped(graphics, Game.centerX, y, text, Game.screenWidth);
        text = TextResources.getText(27).concat(" ").concat(String.valueOf(Game.bestKills));
        y = Game.font.drawWrapped(graphics, Game.centerX, y, text, Game.screenWidth);
        text = TextResources.getText(28).concat(" ").concat(String.valueOf(Game.bestLosses));
        y = Game.font.drawWrapped(graphics, Game.centerX, y, text, Game.screenWidth);
    }

    /**
     * Creates the controller by reflection, so the AudioPlayer class is loaded only when
     * javax.microedition.media.Manager exists. If either lookup or the instantiation throws, sound
     * stays null and every sound method here does nothing.
     */
    public static void initSound()
    {
        sound = null;
        
        if(sound == null)
        {
            try
            {
                // Sound is only available when the MMAPI is present
                Class.forName("javax.microedition.media.Manager");
                sound = (AbstractController)Class.forName("AudioPlayer").newInstance();
            }
            catch(Exception exception2) { }
        }
    }

    /**
     * Asks the controller to load its sounds; this must follow initSound, since it does nothing
     * while sound is null.
     */
    public static void tickSound()
    {
        if(sound != null)
        {
            sound.loadSounds();
        }
    }

    /**
     * Releases the controller and drops the reference, so later play calls do nothing until
     * initSound runs again.
     */
    public static void releaseSound()
    {
        if(sound != null)
        {
            sound.release();
        }
        sound = null;
    }

    /**
     * Does nothing when no controller was created.
     */
    public static void playSoundId(int i)
    {
        if(sound != null)
        {
            sound.play(i);
        }
    }

    /**
     * Releases the controller but keeps the reference, so later playSoundId calls still reach it.
     */
    public static void stopSound()
    {
        if(sound != null)
        {
            sound.release();
        }
    }

    /**
     * One extra tile is added to each count to cover a partly visible tile; with a 176-pixel width
     * and 12-pixel tiles, visibleCols is 15. Game.screenWidth and screenHeight are read here, so
     * they must be set before construction.
     */
    public Level()
    {
        visibleCols = Game.screenWidth / tileWidth + 1;
        visibleRows = Game.screenHeight / tileHeight + 1;
    }

    /**
     * Joins the shared x.col table and the current stage's set table into one array indexed by
     * tile value minus 1. If x.col has n entries, tile values 1 to n use it and values from n + 1
     * onward use the set's table. Both chunks must be present in the archive.
     */
    public final void loadCollision()
    {
        byte baseData[] = getBytes("x.col");
        byte setData[] = getBytes("y".concat(String.valueOf(Game.stageLevels[Game.currentStage][0])).concat(".col"));
        collisionData = new byte[baseData.length + setData.length];
        int i = 0;
        for(int j = 0; j < baseData.length; j++)
        {
            collisionData[i] = baseData[j];
            i++;
        }

        for(int k = 0; k < setData.length; k++)
        {
            collisionData[i] = setData[k];
            i++;
        }

        System.gc();
    }

    /**
     * Skipped when the same stage and mission are already loaded.
     */
    public final void loadMap()
    {
        if(tiles != null && cachedStage == Game.currentStage && cachedLevel == Game.currentLevel)
        {
            return;
        }
        // The old grid is released before the new one is allocated, so both never have to fit in
        // memory at once.
        tiles = null;
        System.gc();
        cachedStage = Game.currentStage;
        cachedLevel = Game.currentLevel;
        // Map chunks are named stage.level.map, so stage 0, mission 2 reads 0.2.map.
        byte data[] = getBytes(String.valueOf(Game.currentStage).concat(".").concat(String.valueOf(Game.currentLevel)).concat(".map"));
        // The first two bytes hold the map size, the tiles follow row by row
        columns = data[0];
        rows = data[1];
        // With 20 columns and 15 rows of 12-pixel tiles, the map is 240 by 180 pixels;
        // setViewOffset clamps against these sizes.
        pixelWidth = columns * tileWidth;
        pixelHeight = rows * tileHeight;
        tiles = new byte[rows][columns];
        for(int i = 0; i < rows; i++)
        {
            for(int j = 0; j < columns; j++)
            {
                // Row-major index: with 20 columns, row 1 column 3 reads data[23 + 2] = data[25],
                // where the 2 skips the size header.
                int k = i * columns + j;
                tiles[i][j] = data[k + 2];
            }

        }

        // Each new map starts with the view at the top-left corner.
        viewOffset = new Point(0, 0);
        System.gc();
        // Uses the stage's set index from column 0 of stageLevels.
        altTiles = overlayImages[Game.stageLevels[Game.currentStage][0]];
        tileImage = bodyImages[Game.stageLevels[Game.currentStage][0]];
    }

    /**
     * Needs loadMap to have run first, since it reads the tile grid and its size. A counting pass
     * over the tiles and spawn records sizes the unit and enemy storage. A placing pass then
     * creates units, the vehicle and record enemies, reads the spawn position that follows the
     * records, and finally places one enemy for each tile of value 2, 3, 4 or 13.
     */
    public final void spawnEntities()
    {
        byte data[] = getBytes(String.valueOf(Game.currentStage).concat(".").concat(String.valueOf(Game.currentLevel)).concat(".spd"));
        int buildingTiles = 0; // 13
        int postTiles = 0; // 4
        int hutTiles = 0; // 3
        int turretTiles = 0; // 2 
        for(int i1 = 0; i1 < rows; i1++)
        {
            for(int l1 = 0; l1 < columns; l1++)
            {
                if(tiles[i1][l1] == 2)
                {
                    turretTiles++;
                }
                if(tiles[i1][l1] == 3)
                {
                    hutTiles++;
                }
                if(tiles[i1][l1] == 4)
                {
                    postTiles++;
                }
                if(tiles[i1][l1] == 13)
                {
                    buildingTiles++;
                }
            }

        }

        // soldiers counts kind 1 records, k1 counts kinds 5 to 7, and i2 counts kinds 30 and 31;
        // k1 and i2 are later reused as loop indexes.
        int soldiers = 0;
        int k1 = 0;
        int i2 = 0;
          
        // Spawn records are (column, row, type) triples
        for(int j2 = 0; j2 < data.length - 2; j2 += 3)
        {
            // The bound data.length - 2 stops before the two trailing spawn bytes: an 11-byte
            // chunk holds records at 0, 3 and 6 and the spawn position at 9 and 10.
            switch(data[j2 + 2])
            {
                default: break;
                case 30:
                case 31:
                    i2++;
                    break;

                case 1:
                    soldiers++;
                    break;

                case 5:
                case 6:
                case 7:
                    k1++;
                break;

            }
        }

        // Only as many soldiers as there are lives are reserved: with 2 lives and 3 soldier
        // records, 2 slots are kept.
        if(Game.lives <= soldiers)
        {
            soldiers = Game.lives;
        }
        // Unit storage is sized for the capped soldiers plus every kind 5, 6 and 7 record.
        Unit.initUnits(soldiers += k1);
        Game.crateCount = i2;
        Game.buildingCount = buildingTiles;
        // Counts record enemies of kinds 30 and 31 plus one per enemy tile; when the total is 0,
        // no array is allocated and Enemy.all keeps its previous value.
        int enemyCount = turretTiles + buildingTiles + postTiles + i2 + hutTiles;
          
        if(enemyCount > 0)
        {
            Enemy.all = new Enemy[enemyCount];
        }
        
        // The turret image is loaded only when the map has tile 2 cells.
        if(turretTiles > 0)
        {
            Sprite sprite;
            (sprite = new Sprite((byte)0)).loadSingle("g.png");
            Enemy.turretSprite = sprite;
        }
        // selectFirst marks the first placed soldier as selected; placed counts the soldiers
        // placed so far.
        boolean selectFirst = true;
        Unit unit = null;
        int placed = 0;
        
        int next = 0;
        int vehiclePlaced = 0;
        
        // Kinds other than those listed are skipped; only the first kind 15 record places the
        // vehicle.
        for(k1 = 0; k1 < data.length - 2; k1 += 3)
        {
            switch(data[k1 + 2])
            {
                case 1:
                    // Each soldier placed uses up one life, and none are placed once lives reach
                    // 0; range grows by 8 per soldier, so the first three get 0, 8 and 16.
                    if(Game.lives > 0)
                    {
                        (unit = new Unit(new Point(data[k1] * tileWidth, data[k1 + 1] * tileHeight), (byte)0)).setSelected(selectFirst);
                        selectFirst = false;
                        unit.range = placed * 8;
                        Unit.addUnit(unit);
                        placed++;
                        Game.lives--;
                    }
                    break;

                case 6:
                    // The record's second byte is the row and its first byte the column. On a tile
                    // of value 5, the unit is nudged 5 pixels right and 4 down and made
                    // aggressive.
                    if(tiles[data[k1 + 1]][data[k1]] == 5)
                    {
                        (unit = new Unit(new Point(data[k1] * tileWidth + 5, data[k1 + 1] * tileHeight + 4), (byte)3)).aggressive = true;
                    } else
                    {
                        unit = new Unit(new Point(data[k1] * tileWidth, data[k1 + 1] * tileHeight), (byte)3);
                    }
                    unit.setState(6, null);
                    Unit.addUnit(unit);
                    break;

                case 7:
                    (unit = new Unit(new Point(data[k1] * tileWidth, data[k1 + 1] * tileHeight), (byte)4)).setState(13, null);
                    Unit.addUnit(unit);
                    break;

                case 5:
                    (unit = new Unit(new Point(data[k1] * tileWidth, data[k1 + 1] * tileHeight), (byte)1)).setState(6, null);
                    Unit.addUnit(unit);
                    break;

                // The vehicle sprite is loaded here rather than up front, so maps without a kind
                // 15 record never load v.png.
                case 15:
                    if(vehiclePlaced == 0)
                    {
                        Sprite vehicleSprite;
                        (vehicleSprite = new Sprite((byte)0)).loadSingle("v.png");
                        Game.vehicleSprite = vehicleSprite;
                        Game.placeVehicle(new Point(data[k1] * tileWidth, data[k1 + 1] * tileHeight));
                        vehiclePlaced = 1;
                    }
                    break;

                case 30:
                    // Record enemies fill Enemy.all from index 0; their count was included in
                    // enemyCount, so the array has room for them.
                    Enemy.all[next] = new Enemy(new Point(data[k1] * tileWidth, data[k1 + 1] * tileHeight), (byte)4);
                    next++;
                    break;

                case 31:
                    Enemy.all[next] = new Enemy(new Point(data[k1] * tileWidth, data[k1 + 1] * tileHeight), (byte)5);
                    next++;
                    break;
            }
        }

        // The two bytes after the last record hold the spawn position
        Game.spawnX = data[k1];
        // The record loop leaves k1 at the first offset not below data.length - 2; for an 11-byte
        // chunk that is 9, so spawnX comes from data[9] and spawnY from data[10].
        Game.spawnY = data[k1 + 1];
          
        // With clampSpawn set, a zero spawn coordinate is raised to 1 on each axis separately.
        if(Game.clampSpawn)
        {
            if(Game.spawnX == 0)
            {
                Game.spawnX = 1;
            }
            if(Game.spawnY == 0)
            {
                Game.spawnY = 1;
            }
        }
          
        System.gc();
        // Tile-placed enemies follow the record-placed ones in Enemy.all, continuing from next.
        for(k1 = 0; k1 < rows; k1++)
        {
            for(i2 = 0; i2 < columns; i2++)
            {
                // Enemy type by tile: 2 gives type 8, 3 gives type 7, 4 gives type 1 and 13 gives
                // type 0; tiles 4 and 13 also raise Unit.neutralCount.
                if(tiles[k1][i2] == 2)
                {
                    Enemy.all[next] = new Enemy(new Point(i2 * tileWidth, k1 * tileHeight), (byte)8);
                    next++;
                }
                if(tiles[k1][i2] == 3)
                {
                    Enemy.all[next] = new Enemy(new Point(i2 * tileWidth, k1 * tileHeight), (byte)7);
                    next++;
                }
                if(tiles[k1][i2] == 4)
                {
                    Enemy.all[next] = new Enemy(new Point(i2 * tileWidth, k1 * tileHeight), (byte)1);
                    next++;
                    Unit.neutralCount++;
                }
                if(tiles[k1][i2] == 13)
                {
                    Enemy.all[next] = new Enemy(new Point(i2 * tileWidth, k1 * tileHeight), (byte)0);
                    next++;
                    Unit.neutralCount++;
                }
            }

        }

    }

    /**
     * Cells outside the grid read as tile 1, so for drawing and collision the map edges behave
     * like a tile 1 cell.
     */
    public static int getTile(int column, int row)
    {
        if(column < 0 || row < 0 || column >= columns || row >= rows)
        {
            return 1;
        } else
        {
            return tiles[row][column];
        }
    }

    /**
     * Returns a copy, so callers cannot move the view without going through setViewOffset's
     * clamping.
     */
    public static Point getViewOffset()
    {
        return new Point(viewOffset);
    }

    /**
     * Stores a copy clamped so the map still covers the screen, leaving posX between width -
     * pixelWidth and 0. For a 240-pixel map on a 176-pixel screen, -100 becomes -64 and 20 becomes
     * 0. The zero clamp runs last, so a map narrower than the screen is pinned at 0.
     */
    public static void setViewOffset(Point point)
    {
        viewOffset = new Point(point);
        int width = Game.screenWidth;
        int height = Game.screenHeight;
        if(viewOffset.posX + pixelWidth < width)
        {
            viewOffset.posX = width - pixelWidth;
        }
        if(viewOffset.posY + pixelHeight < height)
        {
            viewOffset.posY = height - pixelHeight;
        }
        if(viewOffset.posX > 0)
        {
            viewOffset.posX = 0;
        }
        if(viewOffset.posY > 0)
        {
            viewOffset.posY = 0;
        }
    }

    /**
     * Adds the view offset; Projectile passes in points already converted with toTile.
     */
    public static Point toScreen(Point point)
    {
        return point.plus(viewOffset);
    }

    /**
     * Finds the first visible cell and the sub-tile shift from the negated view offset, then draws
     * visibleRows + 1 rows of visibleCols + 1 cells. With posX -30 and 12-pixel tiles, firstColumn
     * is 2 and drawing starts at x -6. Each cell clips to itself and draws the whole tile strip
     * shifted left by index times tileWidth, so only that tile shows. The clip is left set to the
     * last cell.
     */
    public final void drawTiles(Graphics graphics)
    {
        int firstRow = -viewOffset.posY / tileHeight;
        int firstColumn = -viewOffset.posX / tileWidth;
        int offsetY = -viewOffset.posY % tileHeight;
        int offsetX = -viewOffset.posX % tileWidth;
        int y = -offsetY;
        for(int row = 0; row <= visibleRows; row++)
        {
            int x = -offsetX;
            for(int column = 0; column <= visibleCols; column++)
            {
                int tile = getTile(column + firstColumn, row + firstRow) - 1;
                graphics.setClip(x, y, tileWidth, tileHeight);
                // Indexes 21 and above come from the overlay strip, counting from 0 again there. A
                // tile value of 0 gives index -1, which places the strip to the right of the clip,
                // so nothing is drawn.
                if(tile >= 21)
                {
                    graphics.drawImage(altTiles, x - (tile - 21) * tileWidth, y, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    graphics.drawImage(tileImage, x - tile * tileWidth, y, Graphics.TOP | Graphics.LEFT);
                }
                x += tileWidth;
            }

            y += tileHeight;
        }

    }

    /**
     * Tile values are 1-based indexes into collisionData; 0 or a value past the table returns 2,
     * which isSolid treats as solid.
     */
    public static int getCollision(int tile)
    {
        tile--;
        if(tile < 0 || tile >= collisionData.length)
        {
            return 2;
        } else
        {
            return collisionData[tile];
        }
    }

    /**
     * Shifts the position right by 8 to get pixels, then divides by the tile size: (6400, 3072)
     * becomes pixel (25, 12) and cell (2, 1).
     */
    public static int collisionAt(Point point)
    {
        Point pixel = point.toTile();
        int tile = getTile(pixel.posX / tileWidth, pixel.posY / tileHeight);
        return getCollision(tile);
    }

    /**
     * Collision values 1 and 2 count as solid; any other value is passable.
     */
    public static boolean isSolid(Point point)
    {
        int collision = collisionAt(point);
        if(collision == 2 || collision == 1)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Scratch size used only while loadArchive runs.
     */
    private static int dataLength = 0;
    public static byte colorData[][];
    public static Image bodyImages[];
    public static Image overlayImages[];
    /**
     * Number of tile sets loaded by loadGraphics; the set index in stageLevels[stage][0] must be
     * below it.
     */
    public static int imageSets = 3;
    public static final int frameTable[][] = {
        {
            0, 4, 12, 6, 19
        }, {
            4, 7, 10, 14, 23
        }, {
            11, 9, 11, 0, 0
        }, {
            20, 10, 10, 0, 0
        }, {
            30, 9, 10, 0, 0
        }, {
            39, 10, 11, 0, 0
        }, {
            49, 24, 12, 11, 1
        }, {
            0, 0, 0, 0, 0
        }, {
            0, 0, 0, 0, 0
        }, {
            0, 0, 0, 0, 0
        }
    };
    public static final int spawnOffsets[][] = {
        {
            12, 36
        }, {
            12, 36
        }
    };
    public static final int hitOffsets[][] = {
        {
            2, 12, 0
        }, {
            2, 26, 0
        }, {
            16, 20, 0
        }, {
            14, 33, 0
        }, {
            24, 18, 1
        }, {
            25, 28, 1
        }, {
            16, 4, 1
        }, {
            28, 1, 1
        }, {
            35, 12, 1
        }, {
            35, 24, 1
        }
    };
    public static byte introFrames = 1;
    public static Image splashImages[];
    public static Image panelImage;
    public static final byte cursorOffsets[][] = {
        {
            8, 8
        }, {
            8, 8
        }, {
            0, 0
        }
    };
    /**
     * Explosion frames for Projectile.drawExplosion, one row per fuse step, indexed by 5 - fuse.
     * Column 0 is the frame's x offset in the explosion image and column 1 is its width.
     */
    public static final int clipTable[][] = {
        {
            0, 13
        }, {
            13, 24
        }, {
            37, 34
        }, {
            71, 37
        }, {
            108, 35
        }
    };
    public static final int pageTextIds[] = {
        90
    };
    /**
     * Archive chunks grouped by flag, in table order; null until loadArchive runs, and null again
     * after loadGameSprites.
     */
    public static byte byteChunks[][];
    public static short shortChunks[][];
    /**
     * Cleared by loadGameSprites so the archive is read again on the next lookup.
     */
    public static boolean loaded = false;
    /**
     * Null when the media API is missing or the controller could not be created.
     */
    private static AbstractController sound = null;
    public static final String soundNames[] = {
        "sntit", "snvic", "sndef", "snsht", "snbst", "sndie", "sngun", "snbzk", "snexp"
    };
    private static int columns;
    private static int rows;
    private int visibleCols;
    private int visibleRows;
    /**
     * Indexed [row][column], holding the values read straight from the map chunk.
     */
    private static byte tiles[][];
    private static byte collisionData[];
    public static int pixelWidth;
    public static int pixelHeight;
    public static int tileWidth = 12;
    public static int tileHeight = 12;
    /**
     * Zero or negative on each axis after setViewOffset; loadMap resets it to the origin.
     */
    public static Point viewOffset;
    /**
     * Starting at -1 makes the first loadMap call miss the cache.
     */
    private static byte cachedStage = -1;
    private static byte cachedLevel = -1;
    private static Image altTiles = null;
    private static Image tileImage = null;

}
