/*
 * A full-screen MIDP canvas that runs the levels of a side-scrolling platform game. It loads a
 * tile map and a level record from resources, moves the player, enemies, bosses, bullets and a
 * thrown attack, and draws the world, HUD, dialog boxes, the level-cleared screen and the ending.
 * Painting drives the loop: paint draws a frame and queues run through game.display.callSerially,
 * and run waits a frame, advances the intro and cleared-screen timers and asks for the next
 * repaint. Game logic runs inside drawing, since drawWorld draws the tiles and then calls
 * drawEntities, drawPickups, updatePlayer and drawBullets, each of which updates and draws its
 * objects. Key events only store keyAction, which updatePlayer reads every frame until a key is
 * released, and level, lives and health live in the shared Main object.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {

    /**
     * Pixel sizes: icons are 12 wide, the player sprite cell is 24 and a map tile is 32. Sprite
     * sheets are horizontal strips of such cells, and a frame is chosen by clipping to one cell
     * and drawing the strip shifted left by frame times cell size.
     */
    static int iconSize = 12;
    static int playerSize = 24;
    static int tileSize = 32;
    int screenWidth;
    /**
     * Holds level, lives, health and the display, and provides the save, menu, random and text
     * helpers this screen calls.
     */
    private Main game;
    Image bossImage;
    /**
     * Current player frame. It is kept between baseFrame and frameMax, and animTable turns it into
     * a column of the player strip, so animFrame 4 draws column 3 at drawX - 3 * 24.
     */
    int animFrame;
    boolean onLadder;
    boolean attacking;
    int[] animTable;
    int baseFrame;
    /**
     * Vertical speed in pixels per frame, positive downward. A jump sets it to -13 and gravity
     * adds fallSpeed (1) each frame, so the rise slows to 0 after 13 frames.
     */
    int velocityY;
    boolean dead;
    boolean facingRight;
    int playerY;
    boolean crouching;
    int playerX;
    boolean onClimbable;
    int frameMax;
    /**
     * Index of an entity whose knockback ended with no hits left, or -1. drawEntities removes it
     * after its loop, or finishes the game if it is the final boss.
     */
    int defeatedEntity;
    boolean onPlatform;
    int explodeCol;
    Image miniImage;
    int frameCounter;
    int frameDelay;
    /**
     * Each row is a pickup: type, tile column, tile row and state: 0 lying, 1 collected, 2 used.
     */
    int[][] pickups;
    /**
     * Tile map, one character per cell and 35 characters per row; the character code is the tile
     * id the game logic tests. setMapTile rebuilds the whole string to change one cell.
     */
    String mapData;
    /**
     * Keypad digit of the move being held, 0 when none; keyPressed writes it, keyReleased clears
     * it and updatePlayer acts on it once per frame.
     */
    int keyAction;
    boolean sliding;
    int killCount;
    boolean finished;
    int explodeRow;
    int screenHeight;
    Image explosionImage;
    Image patternImage;
    Image tilesSImage;
    Image tilesTImage;
    /**
     * Tick counter shared by the explosion ring, which resets it when the ring ends, and by the
     * end scene, which uses it to walk the player across the screen.
     */
    int explodeTimer;
    Image playerImage;
    Image enemyImage;
    boolean airJumpUsed;
    boolean pendingTurn;
    int pickupCount;
    boolean bouncing;
    /**
     * Off-screen image used only when the platform does not double-buffer the canvas; paint draws
     * into it and copies it to the screen with one drawImage call.
     */
    Image backBuffer = isDoubleBuffered() ? null
            : DirectUtils.createImage(getWidth(), getHeight(), 0);
    /**
     * One saved clip rectangle, written by clipState(g, true) and restored by clipState(g, false);
     * a second save overwrites the first.
     */
    int savedClipX;
    int savedClipY;
    int savedClipWidth;
    int savedClipHeight;

    String levelData;
    int tileCol;
    int tileRow;
    boolean lost;
    int fallSpeed;
    String[][] dialog;
    int fallAccum;
    boolean showingEnd;
    Image endImage;
    int[] bossFrames;
    /**
     * Entity table, one row per entity: 0 type, 1 and 2 start tile, 3 and 4 target tile, 5
     * horizontal step, 6 vertical step or remaining hits, 7 and 8 pixel offset inside the current
     * tile, 9 state (0 active, 2 resting, 10 knockback), 10 and 11 current tile, 12 current frame,
     * 13 and 14 first and last frame of the loop, 15 behaviour (0 walk, 1 shoot, 2 melee), 16 tick
     * counter shared by animation and knockback. Live rows are 0 to entityCount - 1.
     */
    int[][] entities;
    int totalItems;
    int itemsLeft;
    int platformIndex;

    long startTime;
    /**
     * Bullet slots: 0 active flag, 1 x and 2 y in map pixels, 3 direction, where 1 moves left and
     * any other value right.
     */
    int[][] bullets;
    boolean hitFromRight;
    boolean recoiling;
    /**
     * Length of the current knockback in frames: 8 for a bullet, 12 for melee contact, 20 for an
     * explosion. updateRecoil pushes recoilFrames - recoilTimer pixels per frame, so the push
     * shrinks to 0.
     */
    int recoilFrames;
    int recoilTimer;
    int entityCount;
    /**
     * True while the thrown attack travels outward; false brings it back toward returnTarget.
     * Enemy hits and struck blocks flip or clear it.
     */
    boolean throwOutward;
    /**
     * While set, entities freeze, bullets are not spawned, keys only skip screens and a dialog box
     * is drawn; run clears it after about 51 frames.
     */
    boolean intro;
    int introTimer;
    boolean levelCleared;
    boolean restartReady;
    int[] spriteFrames;
    String[][] bossDialog;
    /**
     * Read last from the level data; selects tiles_s<n>.png and tiles_t<n>.png in initLevel.
     */
    int tileSet;
    /**
     * Pixel x of the thrown attack. throwLimitX is the far end of its outward leg and returnTarget
     * the point where it is caught; updateAttack recomputes both from playerX every frame.
     */
    int attackX;
    int throwLimitX;
    int returnTarget;
    boolean punching;
    int punchTimer;
    int velocityX;
    int lastSpawn;
    boolean exploding;
    int tileOffsetY;

    /**
     * Entity type ids stored in column 0; type 0 is a moving platform that can carry the player.
     */
    private static final int TYPE_ENEMY = 1;
    private static final int TYPE_FALLING_ITEM = 2;
    private static final int TYPE_BOSS_FINAL = 6;
    private static final int TYPE_BOSS_MID = 5;


    public GameScreen(Main game) {
        super();
        this.screenHeight = getHeight();
        this.game = game;
        this.screenWidth = this.getWidth();

        this.startTime = System.currentTimeMillis() / 1000;
        this.mapData = "vacio";
        this.animTable =
                new int[] { 0, 1, 2, 1, 3, 4, 5, 4, 9, 6, 6, 7, 10, 12, 5, 3, 10, 11, 5, 4, 7, 8, 14, 15 };
        // game must be set before this call, because initLevel reads game.level to pick the
        // resources and sets game.health.
        this.initLevel();
    }

    /**
     * Scroll offset for the cleared screen and end scene backgrounds, stepping 0, 2, ..., 30 and
     * wrapping to 0, one step per drawn frame.
     */
    int scrollPhase;

    /**
     * Draws the level-cleared screen: a vertically scrolling column of tiles on the left, a still
     * player and enemy, and on the right the cleared level number, items taken out of totalItems,
     * killCount and a prompt. The number shown is game.level - 1 because handleTileAction has
     * already moved on to the next level.
     */
    public void drawLevelCleared(Graphics g) {
        // Rows start at i - scrollPhase, so the strip moves up 2 pixels per frame; running one
        // tile past screenHeight keeps the bottom filled while it moves.
        for (int i = 0; i <= screenHeight + tileSize; i += tileSize) {
            g.setClip(0, i - scrollPhase, tileSize, tileSize);
            g.drawImage(tilesSImage, 0 - tileSize, i - scrollPhase, 20);
            g.setClip(tileSize, i - scrollPhase, tileSize, tileSize);
            g.drawImage(tilesTImage, tileSize - tileSize, i - scrollPhase, 20);
        }
        g.setClip(tileSize, tileSize * 3, tileSize, tileSize);
        g.drawImage(tilesSImage, tileSize - tileSize * 14, tileSize * 3, 20);

        g.setClip(tileSize + 0 + 4, tileSize * 2 + 8, playerSize, playerSize);
        g.drawImage(playerImage, tileSize + 0 - playerSize + 4, tileSize * 2 + 8, 20);

        g.setClip(screenWidth / 2, tileSize, tileSize, tileSize);
        g.drawImage(tilesTImage, screenWidth / 2 - tileSize * 6, tileSize, 20);
        g.setClip(screenWidth / 2, tileSize, tileSize, tileSize * 2 + tileSize / 2);
        g.drawImage(enemyImage, screenWidth / 2 - tileSize, tileSize * 2 + tileSize / 2, 20);

        int line = 2;
        g.setClip(screenWidth / 2, 0, screenWidth / 2, screenHeight);
        // Anchor 65 centres text on its baseline; 68 left-aligns it on the baseline.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0xFFFF00);
        g.drawString("NIVEL " + (this.game.level - 1), screenWidth / 2 + screenWidth / 4, 12 * line,
                65);
        line += 1;
        g.drawString("SUPERADO", screenWidth / 2 + screenWidth / 4, 12 * line, 65);

        line += 3;
        g.drawString("" + (totalItems - itemsLeft) + "/" + (totalItems), screenWidth / 2
                + screenWidth / 4, 12 * line, 68);

        line += 4;
        g.drawString("x " + (killCount), screenWidth / 2 + screenWidth / 4, 12 * line, 68);

        line += 5;
        g.setColor(0xAABB);
        g.drawString("PULSA UNA", screenWidth / 2 + screenWidth / 4 - 5, 12 * line, 65);
        line += 1;
        g.drawString("TECLA PARA", screenWidth / 2 + screenWidth / 4 - 5, 12 * line, 65);
        line += 1;
        g.drawString("CONTINUAR", screenWidth / 2 + screenWidth / 4 - 5, 12 * line, 65);
        line += 1;

        g.setColor(0x888888);
        g.drawRect(screenWidth / 2, 5, screenWidth / 2 - 10, 140);

        if (scrollPhase < tileSize - 2)
            scrollPhase += 2;
        else {
            scrollPhase = 0;

        }

    }

    /**
     * Reads a classpath resource byte by byte into a string, each byte becoming one char from 0 to
     * 255, so loadLevel can compare against 255 and tileAt reads the byte as the tile id. A
     * missing resource yields the text "Error"; a read error is reported through game.showError
     * and the characters read so far are returned.
     */
    public String readResource(String nombre) {
        InputStream is;
        is = getClass().getResourceAsStream("/" + nombre);
        StringBuffer sb = new StringBuffer();
        int ch;
        if (is != null) {
            try {
                while ((ch = is.read()) != -1) {
                    sb.append((char) ch);
                }
            } catch (IOException e) {
                game.showError("" + e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            return sb.toString();
        }
        return "Error";
    }

    /**
     * Snaps playerX to the left edge of its tile plus tileSize / 10 = 3, so 70 becomes 64 + 3 =
     * 67, which keeps the player in the left half that checkClimbable requires.
     */
    public void alignXToTile() {
        this.playerX = (this.playerX / tileSize) * tileSize + tileSize / 10;
    }

    /**
     * onClimbable means standing in the left half of a climbable tile (22, 23 or 42), with an
     * offset inside the tile of at most playerSize / 2 = 12.
     */
    public void checkClimbable() {
        // Offset of the player inside the current tile column; with x = 75 it is 75 - 64 = 11,
        // within 12, so the tile test runs.
        int xDiff = this.playerX - (this.playerX / tileSize) * tileSize;
        if (xDiff < 0 || xDiff > playerSize / 2)
            this.onClimbable = false;
        else {
            this.onClimbable =
                    this.tileAt(this.playerX / tileSize, this.playerY / tileSize) == 22
                            || this.tileAt(this.playerX / tileSize, this.playerY / tileSize) == 23
                            || this.tileAt(this.playerX / tileSize, this.playerY / tileSize) == 42;
        }
    }

    /**
     * dir 0 looks left, 1 right, 2 below. On tile 10, a collected type 0 pickup is marked used
     * (state 2) and the tile beside the player becomes 31. On tile 16, a collected type 1 pickup
     * ends the level: game.level increments and levelCleared starts the cleared screen.
     */
    public void handleTileAction(int dir) {
        // dir 0 samples 2 pixels left of the player, 1 the column at the player's right edge, and
        // 2 the tile one row below the player's top.
        int tile = 0;
        switch (dir) {
        case 0:
            tile = this.tileAt((this.playerX - 2) / tileSize, this.playerY / tileSize);
            break;
        case 1:
            tile =
                    this.tileAt((this.playerX + playerSize) / tileSize, this.playerY / tileSize);
            break;
        case 2:
            tile = this.tileAt(this.playerX / tileSize, (this.playerY + tileSize) / tileSize);
            break;
        }

        switch (tile) {
        case 10:
            for (int i = 0; i < pickups.length; i++) {
                if (pickups[i][0] == 0 && pickups[i][3] == 1) {

                    pickups[i][3] = 2;

                    switch (dir) {

                    // setMapTile writes one column left of the column it is given, so col here
                    // lands on the tile left of the player and col + 2 below lands on the tile
                    // right of it.
                    case 0:
                        this.setMapTile(this.playerX / tileSize, this.playerY / tileSize, 31);
                        return;
                    case 1:
                        this.setMapTile(this.playerX / tileSize + 2, this.playerY / tileSize, 31);
                        return;
                    default:
                        return;
                    }

                }
            }
            break;
        case 16:
            // The loop stops at the first matching pickup, so only one held type 1 item is used
            // per level change.
            for (int i = 0; i < pickups.length; i++) {
                if (pickups[i][0] == 1 && pickups[i][3] == 1) {
                    pickups[i][3] = 2;
                    this.game.level++;
                    this.keyAction = 0;
                    this.levelCleared = true;
                    this.restartReady = false;
                    break;
                }
            }
            break;
        }
    }

    /**
     * Saves or restores the clip rectangle of g; paint saves before drawing a screen and restores
     * afterwards, because the draw methods leave small clips behind.
     */
    public void clipState(Graphics g, boolean save) {
        if (save) {
            this.savedClipX = g.getClipX();
            this.savedClipY = g.getClipY();
            this.savedClipWidth = g.getClipWidth();
            this.savedClipHeight = g.getClipHeight();
        } else
            g.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
    }

    /**
     * Tests whether bullet b's point lies inside the player's 24 by 24 box, bounds included, while
     * the player is alive, and applies 5 damage with an 8-frame knockback. A crouching player
     * takes no damage from bullets arriving on the side they face, but the hit is still returned,
     * so drawBullets frees the bullet either way.
     */
    public boolean checkBulletHit(int b) {
        int px = 0;
        boolean hit =
                this.bullets[b][1] >= this.playerX && this.bullets[b][1] <= playerX + playerSize
                        && this.bullets[b][2] >= this.playerY
                        && this.bullets[b][2] <= playerY + playerSize
                        && !this.dead;
        if (hit && !this.dead) {

            // hitFromRight is true when the bullet lies in the right half of the box; with playerX
            // 100, a bullet at x 115 is between 112 and 124, so the knockback goes left.
            this.hitFromRight =
                    this.bullets[b][1] < playerX + playerSize
                            && this.bullets[b][1] > playerX + playerSize / 2;

            if (!this.crouching) {
                this.recoiling = true;
                this.recoilFrames = 8;
                this.game.health -= 5;
            } else {
                if (this.hitFromRight && !this.facingRight) {
                    this.recoiling = true;
                    this.recoilFrames = 8;
                    this.game.health -= 5;
                }
                if (!this.hitFromRight && this.facingRight) {
                    this.recoiling = true;
                    this.recoilFrames = 8;
                    this.game.health -= 5;
                }
            }

        }

        return hit;

    }

    /**
     * Knocks back enemies and bosses whose span, from their pixel x to playerSize beyond it, holds
     * the strike point. The strike point is expX + xOffset - 4 facing right, or expX + 4 facing
     * left. The entity must be on the player's row or on expY's row. A non-zero expY (explosion)
     * also clears column 6, so the next knockback ends in death rather than in a lost hit.
     */
    public void hitEnemies(int expX, int xOffset, int expY) {

        for (int i = 0; i < this.entityCount; i++) {
            if (entities[i][0] != TYPE_ENEMY && entities[i][0]!=TYPE_BOSS_MID
                    && entities[i][0]!=TYPE_BOSS_FINAL)
                continue;
            if (this.playerY / tileSize != this.entities[i][11]
                    && expY / tileSize != this.entities[i][11])
                continue;

            // dir 0 means the entity's target column lies right of its start, so it walks right.
            // The final boss is knocked back only when this heading matches the player's facing: 0
            // for a strike facing right, 1 facing left.
            int dir = this.entities[i][3] > this.entities[i][1] ? 0 : 1;

            // from and to span the entity's pixel x up to playerSize beyond it; an entity in tile
            // 5 at offset 10 spans 170 to 194.
            int from = this.entities[i][10] * tileSize + this.entities[i][7];
            int to = this.entities[i][10] * tileSize + this.entities[i][7] + playerSize;
            // Only entities whose tick counter is below 17 can be struck, and a strike restarts
            // that counter at 0.
            if (this.entities[i][16] < 17) {
                if (expX + xOffset - 4 >= from && expX + xOffset - 4 <= to && this.facingRight) {

                    if (this.entities[i][0] != TYPE_BOSS_FINAL) {
                        // State 10 with the tick at 0 starts the knockback that updateEntityAnim
                        // plays; a hit point in column 6 is only spent when that knockback ends.
                        this.entities[i][16] = 0;
                        this.entities[i][9] = 10;
                        if (expY != 0)
                            this.entities[i][6] = 0;
                        // Toggling throwOutward turns the thrown attack back toward the player.
                        this.throwOutward = !this.throwOutward;
                    } else {
                        if (dir == 0) {
                            this.entities[i][16] = 0;
                            this.entities[i][9] = 10;
                            this.throwOutward = !this.throwOutward;
                        }
                    }
                }

                if (expX + 4 <= to && expX + 4 >= from && !this.facingRight) {

                    if (this.entities[i][0] != TYPE_BOSS_FINAL) {
                        this.entities[i][16] = 0;
                        this.entities[i][9] = 10;

                        if (expY != 0)
                            this.entities[i][6] = 0;
                        this.throwOutward = !this.throwOutward;
                    } else {
                        if (dir == 1) {
                            this.entities[i][16] = 0;
                            this.entities[i][9] = 10;
                            this.throwOutward = !this.throwOutward;

                        }
                    }
                }

            }
        }
    }

    /**
     * Samples the row at y + 30 and the column offsetRight pixels right of x when facing right, or
     * offsetLeft pixels otherwise. tileCol and tileRow keep the sampled cell.
     */
    public int tileAhead(int x, int y, int offsetRight, int offsetLeft) {
        int tile = 0;
        this.tileRow = (y + 30) / tileSize;
        if (this.facingRight) {
            this.tileCol = (x + offsetRight) / tileSize;
            tile = this.tileAt(this.tileCol, this.tileRow);
        } else {
            this.tileCol = (x + offsetLeft) / tileSize;
            tile = this.tileAt(this.tileCol, this.tileRow);
        }

        return tile;
    }

    /**
     * Takes the first free slot, scanning up to the second-to-last slot as drawBullets does, and
     * does nothing when all are busy or the intro is showing. A shot heading right (dir 0 or 2)
     * starts at x + tileSize, the shooter's right edge.
     */
    public void spawnBullet(int x, int y, int dir) {
        if (!this.intro) {
            for (int i = 0; i < this.bullets.length - 1; i++) {
                if (this.bullets[i][0] == 0) {
                    this.bullets[i][0] = 1;
                    this.bullets[i][1] = dir == 0 || dir == 2 ? x + tileSize : x;
                    this.bullets[i][2] = y;
                    this.bullets[i][3] = dir;
                    return;
                }
            }
        }

    }

    // The map is stored row by row, 35 characters per row
    public int tileAt(int xPos, int yPos) {
        // Cell (3, 2) is index 2 * 35 + 3 = 73. An index past the end of the map gives -1. Callers
        // treat codes 2 to 19 as solid.
        int tile = 0;
        int pos = yPos * 35 + xPos;
        if (pos < this.mapData.length())
            tile = this.mapData.charAt(pos);
        else
            tile = -1;

        return tile;
    }

    public void updateRecoil() {
        // recoilTimer counts from 0 to recoilFrames and the push is recoilFrames - recoilTimer, so
        // an 8-frame recoil pushes 7, 6, ..., 1, 0 pixels, 28 in all, and the call after the timer
        // reaches 8 ends it.
        if (this.recoilTimer < this.recoilFrames)
            this.recoilTimer++;
        else {
            this.recoilTimer = 0;
            this.recoiling = false;
        }

        if (this.recoiling) {

            // The sampled tile lies the push distance beyond the side the player moves toward:
            // left of playerX when hit from the right, otherwise past the right edge.
            int pushTile =
                    this.hitFromRight ? this.tileAt((this.playerX - (this.recoilFrames - this.recoilTimer))
                            / tileSize, this.playerY / tileSize) : this.tileAt((this.playerX
                            + (this.recoilFrames - this.recoilTimer) + playerSize)
                            / tileSize, this.playerY / tileSize);


            // A solid tile (2 to 19) in the push path ends the recoil at once, so the player stops
            // before the wall.
            if (pushTile >= 2 && pushTile <= 19) {
                this.recoilTimer = 0;
                this.recoiling = false;
            } else {
                // Frame 13 or 15, by facing, is held for the whole recoil.
                int m = this.facingRight ? 13 : 15;
                this.animFrame = this.baseFrame = this.frameMax = m;

                if (this.hitFromRight)
                    this.playerX -= this.recoilFrames - this.recoilTimer;
                else
                    this.playerX += this.recoilFrames - this.recoilTimer;
            }

        }
    }

    private static final int BULLETS_MAX = 10;
    
    /**
     * Resets the level state and reloads it from resources named after game.level: mapa<level>.raw
     * into mapData and data<level>.raw into levelData, which loadLevel parses. The tile images
     * depend on the tileSet that loadLevel reads, so loading comes before the images. It runs from
     * the constructor, after a death, and from the cleared screen once game.level has been
     * incremented.
     */
    public void initLevel() {

        this.levelCleared = false;
        this.dead = false;
        // Each level starts with fresh tables: 10 bullet slots, 50 entity rows of 17 columns and
        // 10 pickup rows of 4 columns.
        this.bullets = new int[BULLETS_MAX][4];
        this.entities = new int[50][17];
        // spriteFrames and bossFrames map the entity frame in column 12 to a column of the enemy
        // or boss strip; index 20 is the final frame of a defeat.
        this.spriteFrames =
                new int[] { 0, 1, 2, 1, 6, 7, 8, 7, 3, 4, 5, 4, 5, 6, 3, 2, 7, 8, 1, 0, 9 };

        this.bossFrames =
                new int[] { 0, 1, 2, 1, 3, 4, 5, 4, 1, 3, 4, 2, 0, 0, 0, 0, 4, 5, 1, 0, 9 };

        this.pickups = new int[10][4];

        // Intro lines, indexed by game.level - 1 from paint; bossDialog is indexed the same way
        // once a boss comes on screen.
        this.dialog = new String[5][2];
        
        dialog[0][0] = "Ya estoy en la azotea,";
        dialog[0][1] = "debo entrar y buscarlos.";
        
        
        dialog[1][0] = "Debo seguir bajando,";
        dialog[1][1] = "no me fio de este lugar.";
        
        dialog[2][0] = "Bravo, las oficinas";
        dialog[2][1] = "chicos resitid!!";

        dialog[3][0] = "Tengo un extra\u00f1o pre-";
        dialog[3][1] = "sentimiento en este nivel.";
        
        dialog[4][0] = "El Hall, por fin! debo";
        dialog[4][1] = "rescatarlos a todos.";
        

        
        this.bossDialog = new String[5][2];
        
        bossDialog[1][0] =  "\u00bfPero quien eres t\u00fa?";
        bossDialog[1][1] =  "Da igual, vas a morir!!";
        
        bossDialog[3][0] =  "\u00bfHas derrotado tu"; 
        bossDialog[3][1] =  "a mi hermano? MUERE!!";
        
        bossDialog[4][0] =  "JAJAJA EL CAPITAN!!";
        bossDialog[4][1] =  "ESTE ES TU FIN JAJAJA";

        // dialogState 0 shows the level intro; drawEntities raises it to 1 when a boss appears, so
        // the boss lines show at most once per level.
        this.dialogState = 0;
        this.intro = true;
        this.introTimer = 0;

        this.facingRight = true;
        this.frameCounter = 0;
        this.killCount = 0;
        this.baseFrame = 0;
        this.frameMax = 3;
        this.animFrame = 0;

        this.mapData = this.readResource("mapa" + this.game.level + ".raw");
        this.levelData = this.readResource("data" + this.game.level + ".raw");

        this.loadLevel();

        // Health runs from 0 to 100.
        this.game.health = 100;
        // Gravity of 1 pixel per frame per frame, and a frameDelay of 0, which makes animations
        // advance on every second call of updateAnimation.
        this.fallSpeed = 1;
        this.frameDelay = 0;
        this.defeatedEntity = -1;

        try {
            this.tilesSImage =
                    Image.createImage("/tiles_s" + this.tileSet + ".png");
            this.tilesTImage =
                    Image.createImage("/tiles_t" + this.tileSet + ".png");
            this.playerImage = Image.createImage("/keko.png");
            this.explosionImage = Image.createImage("/explosion.png");
            this.miniImage = Image.createImage("/minis.png");
            this.patternImage = Image.createImage("/patron.png");
            this.enemyImage = Image.createImage("/malos1.png");

            // Level 5 uses boss2.png; every other level uses boss1.png.
            this.bossImage =
                    this.game.level != 5 ? Image.createImage("/boss1.png") : Image
                            .createImage("/boss2.png");

        } catch (IOException e) {
        }

    }

    /**
     * -6 and -7 are the FullCanvas soft keys. keyAction takes the keypad digit of the move: 4 left,
     * 6 right, 2 up, 8 down, 5 fire, 7 and 9 slide. Later checks override earlier ones on the same
     * press.
     */
    public void keyPressed(int key) {
        // The -7 soft key saves only while the game is not lost, then returns to the menu; both
        // soft keys still run the checks below.
        if (key == -6) {
            this.game.exitGame();
        }
        if (key == -7) {
            if (!this.lost) {
                this.game.hasSavedGame = true;
                this.game.saveGame();
            }
            this.game.showMenu();
        }
        // getGameAction maps the key to a canonical action, so arrow keys and keypad digits set
        // the same keyAction.
        int action = this.getGameAction(key);

        // While dead, lost, cleared or in the intro, a key only advances the screen: a death with
        // lives left restarts the level at full health, and after the last life the menu opens.
        if (this.dead || this.lost || this.levelCleared || this.intro) {
            this.keyAction = 0;

            if (this.dead && !this.lost && !this.levelCleared) {
                this.initLevel();
                this.game.health = 100;
            }

            // On the level-cleared screen, level is already incremented, so initLevel loads the
            // next level.
            if (this.levelCleared && this.restartReady) this.initLevel();
            if (this.lost) this.game.showMenu();
        } else {
            // Left and right are ignored during a recoil, so the player cannot walk against the
            // knockback; the other actions still register.
            if (!this.recoiling) {
                if (action == LEFT || key == KEY_NUM4) {
                    this.keyAction = 4;
                }
                if (action == RIGHT || key == KEY_NUM6) {
                    this.keyAction = 6;
                }
            }
            if (action == UP || key == KEY_NUM2) {
                this.keyAction = 2;
            }
            if (action == DOWN || key == KEY_NUM8) {
                this.keyAction = 8;
            }
            if (action == FIRE || key == KEY_NUM5) {
                this.keyAction = 5;
            }

            if (key == KEY_NUM7 || (action == RIGHT && action == DOWN)) {
                this.keyAction = 7;
            }

            if (key == KEY_NUM9 || (action == LEFT && action == DOWN)) {
                this.keyAction = 9;
            }

        }

        // On the ending picture any key returns to the menu.
        if (this.finished && this.showingEnd) this.game.showMenu();

    }

    /**
     * Any release clears the move, so an action lasts only while its key is held.
     */
    public void keyReleased(int key) {

        this.keyAction = 0;

    }

    /**
     * Applies gravity and velocity unless the feet rest on something. Rising into a solid tile at
     * either foot column stops the rise. With a tile 29 under the feet and onPlatform set, the
     * player rides the entity at platformIndex instead.
     */
    public void moveWithCollision(int xPosRight, int xPosLeft) {

        // up and up2 sample the row above the head after this frame's rise, down and down2 the row
        // just under a 26-pixel body, and down3 and down4 the row under a full tile, where only
        // code 29 allows riding a platform.
        int up = this.tileAt(xPosRight, (this.playerY - this.velocityY) / tileSize);
        int up2 = this.tileAt(xPosLeft, (this.playerY - this.velocityY) / tileSize);
        int down =
                this.tileAt(xPosRight, (this.playerY + (playerSize + 2) - this.velocityY)
                        / tileSize);
        int down2 =
                this.tileAt(xPosLeft, (this.playerY + (playerSize + 2) - this.velocityY)
                        / tileSize);
        int down3 =
                this.tileAt(xPosRight, (this.playerY + tileSize + this.velocityY) / tileSize);
        int down4 =
                this.tileAt(xPosLeft, (this.playerY + tileSize + this.velocityY) / tileSize);

        // A rising player whose head reaches a solid tile (2 to 19) stops rising, and gravity
        // pulls them down from the next frame.
        if ((up > 1 && up < 20 || up2 > 1 && up2 < 20) && this.velocityY < 0) {
            this.velocityY = 0;
        }
        if (!this.attacking) {
            this.checkClimbable();
        }

        // With onLadder set the climbable state is dropped, so gravity moves the player down
        // through the ladder.
        if (this.onLadder) {
            this.onClimbable = false;
        }

        if (!this.onClimbable) {
            // The player falls in every case except standing on code 29 over the entity that
            // drawEntities found under them this frame, recorded in platformIndex.
            if (down >= 2 && down2 >= 2 || down3 != 29 && down4 != 29 || !this.onPlatform
                    || this.platformIndex < 0) {
                this.velocityY += this.fallSpeed;
                this.playerY += this.velocityY;
                this.playerX += this.velocityX;

                // y is clamped at 10, so a jump never lifts the player above the top of the map.
                if (this.playerY < 10) {
                    this.playerY = 10;
                }

            } else {
                // Standing on a moving platform: follow its motion
                int stepX = this.entities[this.platformIndex][5];
                // dirX and dirY follow the platform's own heading: 1 when its target column or row
                // is greater than its start.
                int stepY = this.entities[this.platformIndex][6];
                int dirX = this.entities[this.platformIndex][3] > this.entities[this.platformIndex][1] ? 1 : 0;
                int dirY = this.entities[this.platformIndex][4] > this.entities[this.platformIndex][2] ? 1 : 0;

                this.playerX = dirX == 1 ? this.playerX + stepX : this.playerX - stepX;
                this.playerY = dirY == 1 ? this.playerY + stepY : this.playerY - stepY;
                // Snapping y to a tile row keeps the player level with the platform row instead of
                // drifting by the step.
                this.playerY = ((this.playerY + this.velocityY) / tileSize) * tileSize;

                this.velocityY = 0;
            }

        }
    }

    /**
     * walkDir is the walking direction from drawEntities. On the player's row within 4 tiles, the
     * entity shoots when walking toward the player or standing. In the player's own tile, an enemy
     * switches to melee. There, if column 6 is positive, a standing player loses 5 health and
     * takes a 12-frame knockback. Off the row, an enemy at rest goes to state 2 unless knocked
     * back.
     */
    public void updateEnemyAi(int i, int walkDir) {

        if (this.entities[i][11] == (this.playerY / tileSize)) {
            // distance is the entity's tile column minus the player's, positive when the entity is
            // to the right. With the entity at column 10 and the player at 7, distance is 3, below
            // 4, so an entity walking left (walkDir 1) or standing (2) switches to shooting.
            int distance = this.entities[i][10] - this.playerX / tileSize;

            int absD = Math.abs(distance);


            if (distance != 0) {
                int enemyLvlDistance = 4;

                if (absD < enemyLvlDistance && distance > 0 && walkDir >= 1) {
                    this.entities[i][15] = 1;
                } else if (absD < enemyLvlDistance && distance < 0 && (walkDir == 0 || walkDir == 2)) {
                    this.entities[i][15] = 1;
                } else {
                    this.entities[i][15] = 0;
                }
            } else {
                int from = this.entities[i][10] * tileSize + this.entities[i][7];

                if (this.playerX + playerSize > from
                        && this.playerX < from + tileSize && !this.crouching
                        && this.entities[i][6] > 0) {
                    // Same side rule as for bullets: an entity edge in the right half of the
                    // player's box pushes the player left.
                    this.hitFromRight =
                            from < playerX + playerSize && from > playerX + playerSize / 2;

                    this.recoiling = true;
                    this.recoilFrames = 12;

                    this.game.health -= 5;

                }
                if (this.entities[i][0] == TYPE_ENEMY) this.entities[i][15] = 2;
            }

        } else {
            if (this.entities[i][1] == this.entities[i][3]
                    && this.entities[i][2] == this.entities[i][4]
                    && this.entities[i][9] != 10 && this.entities[i][0]==TYPE_ENEMY) {
                this.entities[i][9] = 2;
            }

            this.entities[i][15] = 0;
        }

    }

    /**
     * Only the first call per death costs a life in game.lives. The last life sets lost, which
     * sends the next key to the menu. Cause 0 (health gone) and 1 (deadly tile) pick different
     * death frames.
     */
    public void killPlayer(int cause) {

        if (!this.dead) {
            this.dead = true;
            this.game.health = 0;
            if (this.game.lives > 0) {
                this.game.lives--;
            }
            if (this.game.lives <= 0) {
                this.lost = true;
            }
        }
        // The death frame is set on every call, so later calls keep the same pose without costing
        // more lives.
        switch (cause) {
        case 0:
            this.animFrame = this.frameMax = this.baseFrame = 23;
            break;
        case 1:
            this.animFrame = this.frameMax = this.baseFrame = 22;
            break;
        default:
            break;
        }
    }

    /**
     * Draws one frame: the world with HUD and optional dialog, the level-cleared screen, the end
     * scene or the ending picture, then copies the back buffer if one is used. Because game logic
     * runs inside drawWorld, each paint is also one game step. Queuing run with callSerially at
     * the end makes run execute after this paint, which keeps the loop going.
     */
    public void paint(Graphics graphic) {

        Graphics g = this.backBuffer == null ? graphic : this.backBuffer.getGraphics();
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // Clears to black; cells with map code 1 draw nothing, so they show this black.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (!this.finished) {
            if (!this.levelCleared) {

                this.clipState(g, true);
                this.drawWorld(g, dg);
                this.drawHud(g);

                // game.level - 1 indexes the dialog tables, so level 1 shows row 0.
                if (intro)
                    this.drawDialog(g, this.game.level - 1);
            } else {
                this.clipState(g, true);
                this.drawLevelCleared(g);
            }

            this.clipState(g, false);
        } else {
            this.clipState(g, true);
            if (!this.showingEnd) {
                this.drawScene(g, dg);
            } else {
                // The ending picture is drawn 84 pixels above the bottom edge, under four lines of
                // outlined text.
                g.drawImage(endImage, 0, screenHeight - 84, 20);

                game.drawOutlinedText(g, "Enhorabuena", screenWidth/2, 10, 0, 255, 255, Font.STYLE_BOLD, Font.SIZE_SMALL);
                game.drawOutlinedText(g, "Has rescatado a todos los", screenWidth/2, 20, 0, 255, 255, Font.STYLE_BOLD, Font.SIZE_SMALL);
                game.drawOutlinedText(g, "cogollitos secuestrados", screenWidth/2, 30, 0, 255, 255, Font.STYLE_BOLD, Font.SIZE_SMALL);
                game.drawOutlinedText(g, "por el malvado Picolator.", screenWidth/2, 40, 0, 255, 255, Font.STYLE_BOLD, Font.SIZE_SMALL);
                
                
            }

            this.clipState(g, false);
        }

        if (this.backBuffer != null) {

            graphic.drawImage(this.backBuffer, 0, 0, 20);
        }

        game.display.callSerially(this);
    }

    /**
     * Draws the thrown attack at attackX on the player's row, using column 13 of the player strip
     * and the same 8-pixel downward offset as the player sprite.
     */
    public void drawAttackSprite(Graphics g, int nx, int ny) {
        g.setClip(this.attackX - nx, this.playerY - ny, playerSize, playerSize);
        g.drawImage(this.playerImage, (this.attackX - nx) - 13 * playerSize, this.playerY - ny + 8,
                20);
    }

    /**
     * Column of the explosion strip being shown; drawExplosion steps it up to 3 and the end scene
     * cycles it from 0 to 2.
     */
    int explosionFrame;

    /**
     * Plays the ending: the player walks left across two scrolling rows of tiles while explosions
     * fill the row behind them. The position comes from explodeTimer: playerX = screenWidth + 24 -
     * explodeTimer, so on a 128-pixel screen with the timer from 0 the player starts at 151 and
     * the walk ends once the timer reaches 200. Then the level images are dropped, fin.png is
     * loaded and showingEnd switches paint to the ending picture.
     */
    public void drawScene(Graphics g, DirectGraphics dg) {

        if (this.playerX > -playerSize * 2) {

            this.baseFrame = 4;
            this.frameMax = 7;
            this.facingRight = false;
            this.updateAnimation();

            // Both rows shift right by scrollPhase; the upper row uses column 1 of tiles_s and the
            // lower row column 0.
            for (int i = -tileSize; i < this.screenWidth + tileSize; i += tileSize) {
                g.setClip(i+this.scrollPhase, tileSize, tileSize, tileSize);
                g.drawImage(tilesSImage, i+this.scrollPhase  - tileSize , tileSize, 20);
                g.setClip(i+this.scrollPhase, tileSize * 3, tileSize, tileSize);
                g.drawImage(tilesSImage, i+this.scrollPhase , tileSize * 3, 20);
            }

            for (int i = -tileSize; i < this.screenWidth + tileSize * 2; i += tileSize) {
                if (this.frameCounter > this.frameDelay) {
                    if (this.explosionFrame < 2) {
                        this.explosionFrame += 1;
                    } else {
                        this.explosionFrame = 0;
                    }
                }

                // Only columns right of the player get an explosion, so the blasts trail the
                // leftward walk.
                if (i > this.playerX + playerSize) {
                    g.setClip(i, this.playerY, tileSize, tileSize);
                    g.drawImage(explosionImage, i - this.explosionFrame * tileSize, this.playerY, 20);
                }
            }

            this.explodeTimer++;
            this.playerX = (this.screenWidth + playerSize) - this.explodeTimer;
            this.playerY = tileSize * 2;

            this.drawPlayer(g, dg, 0, 0);
            if (this.scrollPhase < tileSize - 2)
                this.scrollPhase += 2;
            else {
                this.scrollPhase = 0;

            }

            this.showingEnd = false;
        } else {
            // Dropping the level images leaves fin.png as the only image this screen still holds.
            this.tilesSImage = null;
            this.tilesTImage = null;
            this.playerImage = null;
            this.endImage = null;
            this.explosionImage = null;
            this.miniImage = null;
            this.patternImage = null;
            this.enemyImage = null;
            this.bossImage = null;

            try {
                this.endImage = Image.createImage("/fin.png");
            } catch (IOException e) {
            }

            this.showingEnd = true;
        }
    }

    /**
     * 0 before any boss is seen, 1 once a boss has come fully on screen, 2 after its lines have
     * been drawn; only initLevel lowers it again.
     */
    int dialogState;

   
    /**
     * Draws a two-line box near the top of the screen. The first call with dialogState 1 moves it
     * to 2; from then on the boss lines of row n are shown on a pale green box instead of the
     * level intro on a light grey one.
     */
    public void drawDialog(Graphics g, int n) {

        String pText = "";
        String sText = "";

        if (dialogState >= 1) {
            
            pText = bossDialog[n][0];
            sText = bossDialog[n][1];
            
            dialogState = 2;
        } else {
            pText = dialog[n][0];
            sText = dialog[n][1];
        }

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

        g.setClip(1, 30, this.screenWidth, 50);

        if (dialogState >= 1)
            g.setColor(0xCAD7B4);
        else
            g.setColor(0xEEEEEE);
        g.fillRoundRect(2, 32, this.screenWidth - 4, 46, 15, 15);
        g.setColor(0);
        g.drawRoundRect(0, 30, this.screenWidth - 1, 49, 15, 15);
        g.drawRoundRect(1, 31, this.screenWidth - 3, 47, 15, 15);

        g.drawString(pText, this.screenWidth / 2, 50, 65);
        g.drawString(sText, this.screenWidth / 2, 65, 65);


    }

    /**
     * Draws one entity at screen position (nx, ny) inside a one-tile clip: platforms use column 10
     * of tiles_s, falling items column 2 of tiles_t, and enemies and bosses the frame in column 12
     * mapped through spriteFrames or bossFrames. Bosses also get a health bar half a tile above
     * them.
     */
    public void drawEntity(Graphics g, DirectGraphics dg, int nx, int ny,
            int entityType, int i, int walkDir) {

        g.setClip(nx, ny, tileSize, tileSize);

        switch (entityType) {

        case 0:
            g.drawImage(tilesSImage, nx - 10 * tileSize, ny, 20);
            break;
        case TYPE_ENEMY:

            // Walking direction 1 draws as is; other values mirror.
            if (walkDir == 1) {
                g.drawImage(enemyImage, nx - this.spriteFrames[this.entities[i][12]] * tileSize,
                        ny, 20);
            } else {
                dg.drawImage(enemyImage, nx - this.spriteFrames[this.entities[i][12]] * tileSize,
                        ny, 20, DirectGraphics.FLIP_HORIZONTAL);
            }

            break;
        case TYPE_FALLING_ITEM:

            g.drawImage(tilesTImage, nx - 2 * tileSize, ny, 20);

            break;

        case TYPE_BOSS_MID:
            // The mid boss bar treats 15 remaining hits as full: 9 hits give 9 * 100 / 15 = 60
            // percent and p = 60 * 32 / 100 = 19 pixels, drawn in the 50 to 75 colour.
            int maxP = this.entities[i][6] * 100 / 15;
            int p = maxP * tileSize / 100;
            if (walkDir == 1) {
                g.drawImage(bossImage, nx - this.bossFrames[this.entities[i][12]] * tileSize,
                        ny, 20);
            } else {
                dg.drawImage(bossImage, nx - this.bossFrames[this.entities[i][12]] * tileSize,
                        ny, 20, DirectGraphics.FLIP_HORIZONTAL);
            }

            g.setClip(nx, ny - tileSize / 2, tileSize + 2, 4);
            g.setColor(0x6600);

            g.drawRect(nx, ny - tileSize / 2, tileSize + 1, 3);
            if (maxP > 75)
                g.setColor(0xAA00);
            if (maxP <= 75 && maxP > 50)
                g.setColor(0xAA8800);
            if (maxP <= 50 && maxP > 25)
                g.setColor(0xCC5500);
            if (maxP <= 25)
                g.setColor(0xCC0000);

            g.fillRect(1 + nx, ny - tileSize / 2 + 1, p, 2);
            break;
        case TYPE_BOSS_FINAL:
            // The final boss bar treats 20 hits as full, so 5 hits give 25 percent and an 8-pixel
            // red bar.
            int maxPercent = this.entities[i][6] * 100 / 20;
            int partial = maxPercent * tileSize / 100;
            if (walkDir == 1) {
                g.drawImage(bossImage, nx - this.bossFrames[this.entities[i][12]] * tileSize,
                        ny, 20);
            } else {
                dg.drawImage(bossImage, nx - this.bossFrames[this.entities[i][12]] * tileSize,
                        ny, 20, DirectGraphics.FLIP_HORIZONTAL);
            }

            g.setClip(nx, ny - tileSize / 2, tileSize + 2, 4);
            g.setColor(0x6600);
            
            g.drawRect(nx, ny - tileSize / 2, tileSize + 1, 3);
            if (maxPercent > 75)
                g.setColor(0xAA00);
            if (maxPercent <= 75 && maxPercent > 50)
                g.setColor(0xAA8800);
            if (maxPercent <= 50 && maxPercent > 25)
                g.setColor(0xCC5500);
            if (maxPercent <= 25)
                g.setColor(0xCC0000);

          
            g.fillRect(1 + nx, ny - tileSize / 2 + 1, partial, 2);

            break;

        }

    }

    /**
     * Draws the player at its map position minus the camera offset (ox, oy), 8 pixels below
     * playerY, with the strip column from animTable. The sprite is mirrored when crouching,
     * throwing, punching or recoiling facing left, and when sliding facing right.
     */
    public void drawPlayer(Graphics g, DirectGraphics dg, int ox, int oy) {
        int drawX = this.playerX - ox;
        int drawY = this.playerY - oy;
        g.setClip(drawX, drawY + 8, playerSize, playerSize);
        int rotate = 0;
        // Crouch frame 8 becomes 9 when facing left; updatePlayer pulls animFrame back into
        // baseFrame..frameMax on its next pass.
        if (this.animFrame == 8 && !this.facingRight) {
            this.animFrame = 9;
            rotate = DirectGraphics.FLIP_HORIZONTAL;
        }

        if ((this.attacking || (this.punching || this.recoiling))
                && !this.facingRight)
            rotate = DirectGraphics.FLIP_HORIZONTAL;
        if (this.sliding && this.facingRight)
            rotate = DirectGraphics.FLIP_HORIZONTAL;

        dg.drawImage(playerImage, drawX - this.animTable[this.animFrame] * playerSize, drawY + 8,
                20, rotate);

        // Redraw foreground tiles around the player so they cover the sprite
        for (int xPos = -1; xPos <= 1; xPos++) {
            for (int yPos = -1; yPos <= 1; yPos++) {

                int tile = this.tileAt((this.playerX + xPos * tileSize) / tileSize,
                        (this.playerY + yPos * tileSize) / tileSize);

                // Codes 26 and 27 are drawn from index 24 because drawWorld shifts codes down by
                // 2; subtracting the player's offset inside its own tile puts each copy back on
                // the tile grid.
                if (tile == 26 || tile == 27) {
                    int calculatedX = this.playerX - (this.playerX / tileSize) * tileSize;
                    int calculatedY = this.playerY - (this.playerY / tileSize) * tileSize;
                    this.drawTile(g, 24, this.playerX + xPos * tileSize - ox - calculatedX,
                            this.playerY + yPos * tileSize - oy - calculatedY);
                }
            }
        }

    }

    /**
     * Draws the top bar: a repeated pattern, life and item icons, lives and items taken over
     * totalItems as single characters with a black shadow one pixel down and right, collected
     * pickups from x = 75 in 12-pixel steps, and the health bar below.
     */
    public void drawHud(Graphics g) {
        String livesText = "" + this.game.lives;
        String itemsTakenText = "" + (this.totalItems - this.itemsLeft);
        String itemsTotalText = "" + this.totalItems;
        char livesDigit = livesText.charAt(0);
        char itemsTakenDigit = itemsTakenText.charAt(0);
        char itemsTotalDigit = itemsTotalText.charAt(0);
        int xOffset = 20;

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

        for (int j = 0; j < this.screenWidth; j += xOffset) {
            g.setClip(j, 0, xOffset, xOffset + 1);
            g.drawImage(this.patternImage, j, 0, 20);
        }

        g.setClip(2, 3, 12, 12);
        g.drawImage(this.miniImage, 2, 3, 20);
        
        
        g.setClip(32, 3, 12, 12);
        g.drawImage(this.miniImage, 20, 3, 20);

        g.setClip(10, 3, this.screenWidth, 12);
        g.setColor(0);
        g.drawChar('X', 15, 6, 20);
        g.drawChar(livesDigit, 22, 6, 20);

        g.drawChar(itemsTakenDigit, 50, 6, 20);
        g.drawChar('/', 59, 6, 20);
        g.drawChar(itemsTotalDigit, 64, 6, 20);

        g.setColor(0xFFFF00);
        g.drawChar('X', 14, 5, 20);
        g.drawChar(livesDigit, 21, 5, 20);

        g.drawChar(itemsTakenDigit, 49, 5, 20);
        g.drawChar('/', 58, 5, 20);
        g.drawChar(itemsTotalDigit, 63, 5, 20);



        for (int i = 0; i < this.pickups.length; i++) {
            if (this.pickups[i][3] == 1) {
                g.setClip(75 + i * 12, 3, 12, 12);
                if (this.pickups[i][0] < 1) {
                    g.drawImage(this.miniImage, 75 + i * 12 - 2 * 12, 3, 20);
                } else {
                    g.drawImage(this.miniImage, 75 + i * 12 - 3 * 12, 3, 20);
                }

            }
        }

        // Width scales health 0 to 100 over screenWidth - 2 pixels: health 60 on a 128-wide screen
        // gives 60 * 126 / 100 = 75 pixels, drawn yellow because it is above 50 but not above 75.
        int barWidth = this.game.health * (this.screenWidth - 2) / 100;

        g.setClip(0, 20, this.screenWidth, 6);
        g.setColor(0x00000);
        g.drawRect(0, 20, this.screenWidth - 1, 5);
        if (this.game.health > 75)
            g.setColor(0x00FF00);
        else if (this.game.health > 50)
            g.setColor(0xFFFF00);
        else if (this.game.health > 25)
            g.setColor(0xF28D21);
        else
            g.setColor(0xFF0000);

        g.fillRect(1, 21, barWidth, 4);

    }

    /**
     * Draws index tile, which drawWorld passes as map code minus 2, at (tx, ty) clipped to one
     * tile. Most indexes pick that column of tiles_s; the listed cases pick tiles_t columns, fill
     * 0xAEEF before the image, or overlay two strips. Index 10 and index -1 (map code 1) draw
     * nothing and leave black, while -2 and below, which include code 0 and cells outside the map,
     * get the plain 0xAEEF fill.
     */
    public void drawTile(Graphics g, int tile, int tx, int ty) {
        g.setClip(tx, ty, tileSize, tileSize);
        if (tile >= 0) {
            switch (tile) {

            case 26:
                g.drawImage(tilesSImage, tx - 11 * tileSize, ty, 20);

                break;
            case 28:
                g.drawImage(tilesTImage, tx - 6 * tileSize, ty, 20);

                break;
            case 29:
                g.drawImage(tilesTImage, tx - 5 * tileSize, ty, 20);

                break;
            case 41:

                g.setColor(0xAEEF);
                g.fillRect(tx, ty, tileSize, tileSize);
                g.drawImage(tilesSImage, tx - 11 * tileSize, ty, 20);

                break;
            case 20:
                g.drawImage(tilesTImage, tx - 0 * tileSize, ty, 20);

                break;
            case 21:
                g.drawImage(tilesTImage, tx - 1 * tileSize, ty, 20);

                break;
            case 22:
                g.drawImage(tilesTImage, tx - 2 * tileSize, ty, 20);

                break;
            case 23:
                g.drawImage(tilesTImage, tx - 3 * tileSize, ty, 20);

                break;
            case 24:
                g.drawImage(tilesTImage, tx - 4 * tileSize, ty, 20);

                break;
            case 25:
                g.setColor(0xAEEF);
                g.fillRect(tx, ty, tileSize, tileSize);
                g.drawImage(tilesTImage, tx - 4 * tileSize, ty, 20);

                break;
            case 15:
                g.drawImage(tilesSImage, tx - 4 * tileSize, ty, 20);
                g.drawImage(tilesTImage, tx - 4 * tileSize, ty, 20);
                break;
            case 40:
                g.drawImage(tilesSImage, tx - 7 * tileSize, ty, 20);
                g.drawImage(tilesTImage, tx - 0 * tileSize, ty, 20);
                break;

            case 10:

                break;

            default:
                g.drawImage(tilesSImage, tx - tile * tileSize, ty, 20);
                break;
            }
        } else if (tile <= -2) {
            g.setColor(0xAEEF);
            g.fillRect(tx, ty, tileSize, tileSize);
        }

    }

    /**
     * Replaces one character of mapData by splitting the string around it. firstPart ends before
     * index pos - 1 and secondPart starts at pos, so the new character takes index pos - 1, the
     * cell one column left of (col, row); callers pass the column right of the cell they change.
     * Tile 100 stores the code found at pos plus 100 instead of a fixed code.
     */
    public void setMapTile(int col, int row, int tile) {
        int pos = row * 35 + col;

        String firstPart = this.mapData.substring(0, pos - 1);
        String secondPart = this.mapData.substring(pos);

        char previousTile = this.mapData.charAt(pos);
        int newCode = 0;
        if (tile == 100) {
            newCode = previousTile + 100;
        } else {
            newCode = tile;
        }

        this.mapData = firstPart + (char) newCode + secondPart;
    }

    /**
     * Fills the first row whose type, column and row are all 0 with a lying pickup of category
     * cat, and raises pickupCount so drawPickups reaches it; with no free row nothing is added.
     * drawEntities uses it to drop the type 1 item that handleTileAction needs at tile 16.
     */
    public void addPickup(int tx, int ty, int cat) {
        for (int i = 0; i < this.pickups.length; i++) {
            if (this.pickups[i][0] == 0 && this.pickups[i][1] == 0 && this.pickups[i][2] == 0) {
                this.pickups[i][0] = cat;
                this.pickups[i][1] = tx;
                this.pickups[i][2] = ty;
                this.pickups[i][3] = 0;
                this.pickupCount++;
                return;
            }
        }
    }

    // Level data: entity records and pickup records, each list ended by 255,
    // then player start column and row, item count and tile set
    public void loadLevel() {

        int i = 0;
        int posY = 0;
        int posX = 0;

        // Each list must end with a 255 character; the loops stop only there.
        char c = this.levelData.charAt(i);

        while (c != 255) {
            // Each entity record is 10 characters filling columns 0 to 9, since posX advances
            // while below 17 - 8 = 9; after the tenth, the current tile in columns 10 and 11 is
            // copied from the start tile and the next row begins.
            this.entities[posY][posX] = c;

            if (posX < this.entities[posY].length - 8) {
                posX++;
            } else {
                posX = 0;
                this.entities[posY][10] = this.entities[posY][1];
                this.entities[posY][11] = this.entities[posY][2];
                posY = posY < this.entities.length - 1 ? posY + 1 : 0;
            }

            c = this.levelData.charAt(++i);

        }

        // entityCount is the number of complete entity records read.
        this.entityCount = posY;

        i++;

        posY = 0;
        posX = 0;
        c = this.levelData.charAt(i);

        while (c != 255) {
            // Pickup records are 3 characters (type, column, row), and the state in column 3
            // starts at 0, lying.
            this.pickups[posY][posX] = c;

            if (posX < this.pickups[posY].length - 2) {
                posX++;
            } else {
                posX = 0;
                this.pickups[posY][3] = 0;
                posY = posY < this.pickups.length - 1 ? posY + 1 : 0;
            }

            c = this.levelData.charAt(++i);
        }

        // drawPickups iterates over pickupCount rows, and addPickup raises it.
        this.pickupCount = posY;

        i++;
        // After the pickup list come four single characters: start column and row in tiles, turned
        // into pixels, then totalItems and tileSet; a start row of 5 gives playerY 160.
        this.playerX = this.levelData.charAt(i) * tileSize;
        this.playerY = this.levelData.charAt(++i) * tileSize;
        this.totalItems = this.levelData.charAt(++i);
        // itemsLeft counts down from totalItems as items are taken. The HUD and the cleared screen
        // show totalItems - itemsLeft.
        this.itemsLeft = this.totalItems;
        this.tileSet = this.levelData.charAt(++i);
    }

    /**
     * Runs when the thrown attack strikes code 11 at (tileCol, tileRow) from tileAhead. If the
     * cell below holds an item (code 24), that row is changed through setMapTile with code 100 and
     * a falling item entity is appended at row entityCount, one column left of the struck cell;
     * drawEntities drops it until it lands. The attack is turned back either way only when the
     * item is released.
     */
    public void releaseItem() {
        if (this.tileAt(this.tileCol, this.tileRow + 1) == 24) {
            this.setMapTile(this.tileCol + 1, this.tileRow + 1, 100);
            this.throwOutward = false;
            this.entities[this.entityCount][0] = TYPE_FALLING_ITEM;
            this.entities[this.entityCount][1] = this.tileCol - 1;
            this.entities[this.entityCount][2] = this.tileRow + 1;
            // The row at entityCount is reused, so its speed, offset, state and behaviour columns
            // are reset to 0 here.
            this.entities[this.entityCount][3] =
                    this.entities[this.entityCount][4] =
                            this.entities[this.entityCount][5] =
                                    this.entities[this.entityCount][6] =
                                            this.entities[this.entityCount][7] =
                                                    this.entities[this.entityCount][8] =
                                                            this.entities[this.entityCount][15] =
                                                                    this.entities[this.entityCount][9] =
                                                                            0;
            this.entities[this.entityCount][10] = this.tileCol - 1;
            this.entities[this.entityCount][11] = this.tileRow + 1;
            this.lastSpawn = this.entityCount;
            this.entityCount++;
        }
    }

    /**
     * Timers count paint cycles. The intro ends once introTimer passes 50. A key can leave the
     * cleared screen once frameCounter passes 20; frameCounter is shared with the animation
     * timing.
     */
    public void run() {
        // waitFrame paces the loop before the timers advance; repaint then schedules the next
        // paint, which queues run again.
        this.game.waitFrame();
        if (this.levelCleared) {
            if (this.frameCounter > 20) {
                this.restartReady = true;
            } else {
                this.frameCounter++;
            }

        }
        if (this.intro) {
            if (this.introTimer > 50) {
                this.intro = false;
                this.introTimer = 0;
            } else
                this.introTimer++;

        }

        this.repaint();
    }

    /**
     * Advances animFrame once frameCounter has passed frameDelay. With frameDelay 0 a frame
     * advances every second call: the counter goes from 0 to 1, then the next call advances and
     * resets it. Loops wrap from frameMax back to baseFrame, while throws and punches stop on
     * frameMax.
     */
    public void updateAnimation() {
        if (this.frameCounter > this.frameDelay) {
            if (!this.attacking && !this.punching) {
                this.animFrame =
                        this.animFrame < this.frameMax ? this.animFrame + 1 : this.baseFrame;
                this.frameCounter = 0;
            } else {
                this.animFrame =
                        this.animFrame < this.frameMax ? this.animFrame + 1
                                : this.frameMax;
                this.frameCounter = 0;
            }
        } else {
            this.frameCounter++;
        }

    }

    /**
     * Updates the frame columns of entity i by its state: state 0 goes to updateSpriteFrame, state
     * 10 plays the knockback, and any other state shows frame 5. rn comes from
     * game.randomInRange(0, 100) for enemies and (0, 20) for bosses, and sets how long the first
     * shooting or melee frame is held.
     */
    public void updateEntityAnim(int i, int dir) {
        int rn = this.entities[i][0] == TYPE_ENEMY ? this.game.randomInRange(0, 100) : this.game
                .randomInRange(0, 20);

        switch (this.entities[i][9]) {

        case 0:
            this.updateSpriteFrame(i, dir, rn);
            break;
        // State 10 is knockback. Ticks 1 to 9 slide the entity 1 pixel per tick in the player's
        // facing direction, wrapping column 7 between 0 and tileSize - 1 and stepping the tile
        // column. From tick 10, one remaining hit in column 6 is spent to return to state 0. With
        // none left, frames 17/19 show until tick 19, and then frame 20 marks it in defeatedEntity
        // for removal.
        case 10:

            int m = dir == 1 ? 16 : 18;
            this.entities[i][12] = this.entities[i][13] = this.entities[i][14] = m;
            this.entities[i][16]++;
            if (this.entities[i][16] < 10) {
                if (!this.facingRight) {
                    if (this.entities[i][7] > 0) {
                        this.entities[i][7]--;
                    } else {
                        this.entities[i][7] = tileSize - 1;
                        this.entities[i][10]--;
                    }
                } else {
                    if (this.entities[i][7] < tileSize - 1) {
                        this.entities[i][7]++;
                    } else {
                        this.entities[i][7] = 0;
                        this.entities[i][10]++;
                    }

                }
            } else {

                this.defeatedEntity = -1;
                if (this.entities[i][6] != 0) {
                    this.entities[i][6]--;
                    this.entities[i][9] = 0;
                } else {
                    if (this.entities[i][16] < 20 && this.entities[i][16] > 9) {
                        this.entities[i][12] = this.entities[i][13] = this.entities[i][14] =
                                dir == 1 ? 17 : 19;
                    } else {
                        this.entities[i][12] = this.entities[i][13] = this.entities[i][14] = 20;
                        this.defeatedEntity = i;
                    }
                }
            }

            break;

        default:

            // This branch never sees column 9 equal to 0, so dn2 is 1 and the frame is always 5.
            int dn2 = this.entities[i][9] == 0 ? 0 : 1;
            this.entities[i][12] = this.entities[i][13] = this.entities[i][14] =
                    dn2 != 0 && dn2 != 2 ? 5 : 1;
            break;

        }
    }

    /**
     * Swaps the start and target cells, so the heading derived from them reverses and the patrol
     * turns back.
     */
    public void swapEntityDirection(int i) {

        int tx = this.entities[i][3];
        int ty = this.entities[i][4];

        this.entities[i][3] = this.entities[i][1];
        this.entities[i][4] = this.entities[i][2];

        this.entities[i][1] = tx;
        this.entities[i][2] = ty;



    }

    /**
     * Moves each active bullet 6 pixels a frame, frees it when it enters a solid tile or hits the
     * player, and draws it as a 4-pixel white line when within a tile of the screen. Movement
     * happens while drawing, so bullets only advance when the world is painted.
     */
    public void drawBullets(Graphics g, int ox, int oy) {
        for (int i = 0; i < this.bullets.length - 1; i++) {

            if (this.bullets[i][0] != 0) {

                if (this.bullets[i][3] == 1) {
                    this.bullets[i][1] -= 6;

                } else {
                    this.bullets[i][1] += 6;
                }
                int tile = this.tileAt(this.bullets[i][1] / tileSize, this.bullets[i][2]
                        / tileSize);

                if ((tile > 1 && tile < 20) || this.checkBulletHit(i)) {
                    this.bullets[i][0] = 0;
                }

                int tx = this.bullets[i][1] - ox;
                int ty = this.bullets[i][2] - oy;

                if (tx >= -tileSize && tx < this.screenWidth) {
                    if (ty >= -tileSize && ty < this.screenHeight) {

                        g.setClip(tx, ty, 4, 4);
                        g.setColor(0xFFFFFF);
                        g.drawLine(tx, ty, tx + 4, ty);
                    }
                }
            }

        }
    }

    /**
     * Moves the thrown attack playerSize / 4 = 6 pixels a frame. While throwOutward is set, it goes
     * outward up to throwLimitX, half a screen ahead. Otherwise it comes back to returnTarget, where
     * attacking ends. Both targets follow the player's current x each frame.
     */
    public void updateAttack(Graphics g, int ox, int oy) {


        // Looks 20 pixels ahead facing right and 4 facing left. tileAhead leaves the cell in
        // tileCol and tileRow for releaseItem and the explosion.
        int mapTile = this.tileAhead(this.attackX, this.playerY, 20, 4);
        // Codes 2 to 19 stop the attack: 11 releases an item below it, 8 explodes and becomes code
        // 1 (setMapTile is given tileCol + 1 to write tileCol), and any other solid code sends the
        // attack back.
        if (mapTile > 1 && mapTile < 20) {

            switch (mapTile) {

            case 11:
                this.releaseItem();

                break;
            case 8:
                this.exploding = true;
                this.explosionFrame = 0;
                this.setMapTile(this.tileCol + 1, this.tileRow, 1);
                this.explodeCol = this.tileCol;
                this.explodeRow = this.tileRow;
                this.throwOutward = !this.throwOutward;

                break;
            default:
                this.throwOutward = false;

                break;
            }

        } else {
            // expY 0 limits the strike to entities on the player's row, and xOffset playerSize
            // puts the strike point 20 pixels past attackX when facing right.
            this.hitEnemies(this.attackX, playerSize, 0);
        }

        if (this.throwOutward) {
            if (this.facingRight) {
                if (this.attackX < this.throwLimitX) {
                    this.attackX += playerSize / 4;
                } else {
                    this.throwOutward = false;
                }
            } else if (this.attackX > this.throwLimitX) {
                this.attackX -= playerSize / 4;
            } else {
                this.throwOutward = false;
            }

        } else {
            if (this.facingRight) {
                if (this.attackX > this.returnTarget) {
                    this.attackX -= playerSize / 4;
                } else {
                    this.attacking = false;
                }
            } else if (this.attackX < this.returnTarget) {
                this.attackX += playerSize / 4;
            } else {
                this.attacking = false;
            }
        }

        // The targets are refreshed after the move, so the next frame aims at the player's new
        // position.
        if (this.facingRight) {
            this.returnTarget = this.playerX + playerSize / 2;
        } else {
            this.returnTarget = this.playerX - playerSize / 2;
        }


        if (this.facingRight) {
            this.throwLimitX = this.playerX + this.screenWidth / 2;
        } else {
            this.throwLimitX = this.playerX - this.screenWidth / 2;
        }

        this.drawAttackSprite(g, ox, oy);
    }

    /**
     * Grows a ring centred on the exploded tile by 4 pixels of radius per tick, so at tick 5 it is
     * 40 pixels wide and starts 4 pixels left of and above the tile. A ring edge crossing the
     * player's box while the player lies vertically inside it costs 30 health and a 20-frame
     * knockback, on every tick this holds. The tile shows strip frames 0 to 2, one step every
     * third tick, and the blast ends at tick 12.
     */
    public void drawExplosion(Graphics g, DirectGraphics dg, int ox, int oy) {
        this.explodeTimer++;
        int tx = this.explodeCol * tileSize - ox;
        int ty = this.explodeRow * tileSize - oy;

        int drawX = this.playerX - ox;
        int drawY = this.playerY - oy;

        int sx = tx + tileSize / 2 - this.explodeTimer * 4;
        int sy = ty + tileSize / 2 - this.explodeTimer * 4;
        int sw = (this.explodeTimer) * 8;
        int sh = (this.explodeTimer) * 8;
        g.setClip(sx, sy, sw + 2, sh + 2);
        g.setColor(0xFFAA00);

        g.drawArc(sx, sy, sw, sh, 0, 360);

        if (((sx < drawX + playerSize && sx > drawX + 5) || ((sx + sw > drawX + 5) && sx
                + sw < drawX + playerSize))
                && (drawY >= sy && (drawY + playerSize <= sy + sh))) {

            this.hitFromRight =
                    sx < drawX + playerSize && sx > drawX + playerSize / 2;
            this.game.health -= 30;
            this.recoilFrames  = 20;
            this.recoiling     = true;

        }

        // The left and right ring edges strike with an expY above and below the explosion row, so
        // entities on those rows are reached too.
        this.hitEnemies(sx + ox, 0, this.explodeRow * tileSize - this.explodeTimer * 4);
        this.hitEnemies(sx + sw + ox, 0, this.explodeRow * tileSize + this.explodeTimer * 4);

        if (this.explosionFrame < 3) {
            g.setClip(tx, ty, tileSize, tileSize);
            g.drawImage(this.explosionImage, tx - this.explosionFrame * tileSize, ty, 20);

            if (this.explodeTimer % 3 == 0)
                this.explosionFrame++;
        }
        this.exploding = (this.explodeTimer < playerSize / 2);

        if (!this.exploding) {
            this.explodeTimer = 0;
        }
    }

    /**
     * A pickup still lying there is marked collected when a point 12 pixels in from the player's
     * left, on the player's row, falls on its tile. It is then hidden here and shown in the HUD.
     */
    public void drawPickups(Graphics g, int ox, int oy) {
        for (int i = 0; i < this.pickupCount; i++) {
            int dx = this.pickups[i][1];
            int dy = this.pickups[i][2];

            // The icon sits 10 pixels in from the tile's left and 18 pixels down from its top.
            int tx = dx * tileSize - ox + 10;
            int ty = dy * tileSize - oy + iconSize / 2 + iconSize;
            if ((this.playerX + iconSize) / tileSize == dx && (this.playerY / tileSize) == dy
                    && this.pickups[i][3] == 0) {

                this.pickups[i][3] = 1;
            }

            if (tx >= -tileSize && tx < this.screenWidth) {
                if (ty >= -tileSize && ty < this.screenHeight) {

                    if (this.pickups[i][3] == 0) {

                        g.setClip(tx, ty, iconSize, iconSize);

                        if (this.pickups[i][0] == 0) {

                            g.drawImage(this.miniImage, tx - 2 * iconSize, ty, 20);

                        } else {
                            g.drawImage(this.miniImage, tx - 3 * iconSize, ty, 20);
                        }
                    }
                }
            }
        }

    }

    /**
     * Updates and draws every live entity, then handles the one defeated this frame. For each it
     * derives the heading, moves it along its patrol when walking, drops falling items, wakes
     * resting entities near the player, runs AI and animation for enemies and bosses, and, when on
     * screen, opens the boss dialog, tests whether the player stands on it and draws it.
     */
    public void drawEntities(Graphics g, DirectGraphics dg, int ox, int oy) {

        for (int i = 0; i < this.entityCount; i++) {

            int vx = this.entities[i][5];
            int vy = this.entities[i][6];

            // dr is 0 when the target column lies right of the start; dir becomes 2, standing,
            // when start and target share a column or the state is 2.
            int dr = this.entities[i][3] > this.entities[i][1] ? 0 : 1;
            int dd = this.entities[i][4] > this.entities[i][2] ? 0 : 1;

            int dir =
                    this.entities[i][3] == this.entities[i][1] || this.entities[i][9] == 2 ? 2 : dr;

            if (this.entities[i][0] == TYPE_FALLING_ITEM)
                dd = 2;

            // Only walking (behaviour 0), active (state 0) entities move, and nothing moves while
            // the intro or a boss dialog is up.
            if (this.entities[i][15] == 0 && this.entities[i][9] == 0 && !this.intro) {
                switch (dir) {

                case 0:

                    // Walking right adds vx to the pixel offset; near the tile's end the offset
                    // wraps to 0 and the entity steps a column, or turns once its column reaches
                    // target - 1. With vx 2 and offset 28 the next step gives 30, and the one
                    // after wraps to 0.
                    if (this.entities[i][7] < tileSize - 1 - vx) {
                        this.entities[i][7] += vx;
                    } else {
                        this.entities[i][7] = 0;
                        if (this.entities[i][10] + 2 > this.entities[i][3]) {
                            this.swapEntityDirection(i);
                            dir = 1;
                            this.entities[i][7] = tileSize - 1;
                        } else if (this.entities[i][0] != TYPE_FALLING_ITEM) {
                            this.entities[i][10]++;
                        }
                    }
                    break;
                case 1:
                    // Walking left mirrors this and turns once its column is at or below the
                    // target column.
                    if (this.entities[i][7] > 0 + vx) {
                        this.entities[i][7] -= vx;
                    } else {
                        this.entities[i][7] = tileSize - 1;
                        if (this.entities[i][10] - 1 < this.entities[i][3]) {
                            this.swapEntityDirection(i);
                            dir = 0;
                            this.entities[i][7] = 0;
                        } else if (this.entities[i][0] != TYPE_FALLING_ITEM)
                            this.entities[i][10]--;

                    }

                    break;

                }

                // dd is 2 for every falling item, so items always take the drop-and-land branch.
                if (this.entities[i][0] == TYPE_FALLING_ITEM && !this.intro) {

                    switch (dd) {

                    case 0:
                        if (this.entities[i][8] < tileSize - 1 - vx) {
                            this.entities[i][8] += vy;
                        } else {
                            this.entities[i][8] = 0;
                            if (this.entities[i][11] + 1 > this.entities[i][4]) {
                                this.swapEntityDirection(i);
                                this.entities[i][8] = tileSize - 1;
                            } else
                                this.entities[i][11]++;

                        }
                        break;
                    case 1:
                        if (this.entities[i][11] > 0 + vx) {
                            this.entities[i][8] -= vy;
                        } else {
                            this.entities[i][8] = tileSize - 1;
                            if (this.entities[i][11] - 1 < this.entities[i][4]) {
                                this.swapEntityDirection(i);
                                this.entities[i][8] = 0;
                            } else
                                this.entities[i][11]--;

                        }

                        break;
                    case 2:
                        // The falling item lands on a solid tile and turns back into map tile 24
                        // at column 10 + 1, which releaseItem set to the struck block's column. Its
                        // row is then cleared and the count reduced.
                        int tile =
                                this.tileAt(this.entities[i][10] + 1, this.entities[i][11] + 1);

                        if (tile > 1 && tile < 20) {
                            this.setMapTile(this.entities[i][10] + 2, this.entities[i][11], 24);
                            this.entities[i][0] = this.entities[i][1] = this.entities[i][2] =
                                    this.entities[i][8] = this.entities[i][10] =
                                            this.entities[i][11] = 0;
                            this.lastSpawn = 0;
                            this.entityCount--;
                        } else {
                            // fallAccum grows by fallSpeed every falling frame and is added to the
                            // item's speed in column 6, so the drop accelerates.
                            this.fallAccum += this.fallSpeed;
                            this.entities[i][6] += this.fallAccum;
                            if (this.entities[i][8] < tileSize - 1 - this.entities[i][6]) {
                                this.entities[i][8] += this.entities[i][6];
                            } else {
                                this.entities[i][8] = 0;
                                this.entities[i][11]++;

                            }
                        }

                        break;

                    }

                }

            } else {
                // A resting entity wakes into shooting mode with frame 10 when the player is on
                // its row, within 4 columns and right of its start column; entities in knockback
                // are left alone.
                int absR = Math.abs(this.entities[i][10] - this.playerX / tileSize);
                if ( (this.entities[i][9] > 0)
                        && this.entities[i][11] == this.playerY / tileSize
                        && this.playerX / tileSize > this.entities[i][1]
                        && this.entities[i][9] != 10 && absR < 4
                        ) {
                    this.entities[i][9] = 0;
                    this.entities[i][15] = 1;
                    this.entities[i][12] = this.entities[i][13] = this.entities[i][14] = 10;
                }

            }

            // AI and animation run for enemies and bosses only, and not during the intro or a
            // dialog.
            if ((this.entities[i][0] == TYPE_ENEMY || this.entities[i][0] == TYPE_BOSS_MID
                    || this.entities[i][0] == TYPE_BOSS_FINAL)
                    && !this.intro) {
                this.updateEnemyAi(i, dir);
                this.updateEntityAnim(i, dir);
            }



            int tx = this.entities[i][10] * tileSize + this.entities[i][7] - ox;
            int ty = this.entities[i][11] * tileSize + this.entities[i][8] - oy;

            if (tx >= -tileSize && tx < this.screenWidth) {
                if (ty >= -tileSize && ty < this.screenHeight) {

                    // A boss fully on screen opens its dialog once
                    if (tx + tileSize < this.screenWidth && ty + tileSize < this.screenHeight
                            && dialogState == 0 && (this.entities[i][0] == TYPE_BOSS_MID
                            || this.entities[i][0] == TYPE_BOSS_FINAL)) {
                        dialogState = 1;
                        this.intro = true;
                    }
                	

                    if (this.entities[i][0] == 0 || this.entities[i][0] == TYPE_FALLING_ITEM) {

                        // Type 0 platforms and type 2 items can carry the player. Only the entity
                        // already carrying them is tested, or every one when none is, so another
                        // platform cannot take platformIndex in the same frame.
                        if (this.platformIndex < 0 || i == this.platformIndex) {


                            // feetY is the player's foot line after this frame's fall. The player
                            // is on the entity when feetY lies from its top to 10 + velocityY
                            // pixels below, and the span 2 to 20 pixels into the player overlaps
                            // its tile.
                            int feetY =
                                    this.playerY + tileSize  + this.velocityY ;

                            int entx = this.entities[i][10] * tileSize + this.entities[i][7];
                            int enty = this.entities[i][11] * tileSize + this.entities[i][8];

                            if ((this.playerX + (playerSize - 4)) >= entx
                                    && (this.playerX + 2) <= (entx + tileSize) && feetY >= enty
                                    && feetY < enty + 10 + this.velocityY) {

                                this.onPlatform = true;
                            } else
                                this.onPlatform = false;

                            if (this.onPlatform) this.platformIndex = i;
                            else
                                this.platformIndex = -1;

                        }

                    }

                    this.drawEntity(g, dg, tx, ty, this.entities[i][0], i, dir);

                }
            }

        }

        // Removal after the loop keeps row indexes unchanged while the loop runs. A defeated mid
        // boss leaves the type 1 item at its cell; the final boss is not removed and sets finished
        // instead, which switches paint to the end scene.
        if (this.defeatedEntity >= 0) {

            if (this.entities[this.defeatedEntity][0] != TYPE_BOSS_FINAL) {
                if (this.entities[this.defeatedEntity][0] == TYPE_BOSS_MID) {
                    this.addPickup(this.entities[this.defeatedEntity][10],
                            this.entities[this.defeatedEntity][11], 1);

                }

                this.entities = this.game.removeRow(this.entities, this.defeatedEntity);
                this.entityCount--;
                this.killCount++;

                this.defeatedEntity = -1;

            } else {
                

                this.finished = true;
            }

        }

    }

    /**
     * One player step, run from drawWorld after entities and pickups: advance a throw or punch and
     * move the thrown attack on its active frames, act on keyAction, check deadly tiles and
     * health, play recoil, keep animFrame in range, then apply bouncing, friction, landing or
     * moveWithCollision, collect items and draw the player and any explosion.
     */
    public void updatePlayer(Graphics g, DirectGraphics dg, int ox, int oy) {

        if (this.attacking || this.punching) {
            this.updateAnimation();
        }

        if (this.attacking) {
            // Frames 13 and 15 are the last throw frames facing right and left, so the attack only
            // moves once the wind-up has played.
            if (this.animFrame == 13 || this.animFrame == 15) {
                this.updateAttack(g, ox, oy);
            }
        }

        // crouching lasts only while key 8 is held, since it is cleared here every frame before
        // the keys are read.
        this.crouching = false;
        this.checkClimbable();

        switch (this.keyAction) {
        case 0:
            if (!this.attacking && !this.punching) {
                if (!this.onClimbable) {
                    this.baseFrame = this.facingRight ? 0 : 4;
                } else {
                    this.baseFrame = 10;
                }
                this.animFrame = this.baseFrame + 1;
            }
            // With no key held, a punch ends on the fourth frame, when punchTimer passes 2.
            if (this.punching) {

                if (this.punchTimer > 2) {

                    this.punching = false;
                    this.punchTimer = 0;
                } else
                    this.punchTimer++;
            }

            if (this.onLadder) {
                this.velocityY = 0;
                this.onLadder = false;
            }

            this.sliding = false;
            break;
        case 4:
            this.handleTileAction(0);
            if (!this.attacking && !this.sliding) {
                // Walking samples the tile 3 pixels past the leading edge at the lower body; codes
                // 2 to 19 block the step, and otherwise the player moves 4 pixels.
                int leftTile = this.tileAt((this.playerX - 3) / tileSize, (this.playerY + playerSize)
                        / tileSize);

                if (leftTile < 2 || leftTile > 19) {
                    this.playerX -= 4;
                }
                this.baseFrame = 4;
                this.frameMax = 7;
                this.facingRight = false;
                this.updateAnimation();
            }

            break;
        case 6:

            this.handleTileAction(1);
            if (!this.attacking && !this.sliding) {

                int rightTile =
                        this.tileAt((this.playerX + playerSize + 3) / tileSize, (this.playerY + playerSize)
                                / tileSize);
                if (rightTile < 2 || rightTile > 19) {
                    this.playerX += 4;
                }
                this.baseFrame = 0;
                this.frameMax = 3;
                this.facingRight = true;
                this.updateAnimation();
            }

            break;
        case 2:
            this.platformIndex = -1;

            if (!this.attacking) {
                if (!this.onClimbable) {
                    // A jump needs velocityY 0 and airJumpUsed clear; it sets velocityY to -13 and
                    // lifts the player 5 pixels.
                    if (this.velocityY == 0 && !this.airJumpUsed) {
                        this.airJumpUsed = true;
                        this.velocityY -= 13;
                        this.playerY -= 5;
                    }
                } else {

                    this.alignXToTile();

                    // On a climbable tile, key 2 climbs 4 pixels while the cell 1 pixel above the
                    // player is 22, 23 or 42.
                    if (this.tileAt(this.playerX / tileSize, (this.playerY - 1) / tileSize) == 22
                            || this.tileAt(this.playerX / tileSize, (this.playerY - 1) / tileSize) == 23
                            || this.tileAt(this.playerX / tileSize, (this.playerY - 1) / tileSize) == 42)
                        this.playerY -= 4;

                    this.baseFrame = 10;
                    this.frameMax = 11;
                    this.facingRight = false;
                    this.updateAnimation();
                }

            } else {
                if (this.velocityY == 0) {
                    this.velocityY -= 13;
                    this.playerY -= 5;
                }

            }

            break;
        case 8:
            this.handleTileAction(2);
            if (!this.attacking) {
                // Code 23 in the player's cell sets onLadder, which makes moveWithCollision drop
                // the climbable state so the player falls; the key 0 branch clears it.
                this.onLadder =
                        this.tileAt(this.playerX / tileSize, this.playerY / tileSize) == 23;
                if (this.onLadder) {
                    this.alignXToTile();
                    this.onClimbable = false;
                }

                if (!this.onClimbable) {
                    if (!this.onLadder) {
                        this.crouching = true;
                        this.baseFrame = 8;
                        this.frameMax = 8;
                    }
                } else {
                    this.alignXToTile();
                    // Climbing down continues while the tile under the player's middle is 22 or
                    // 42.
                    if (this.tileAt((this.playerX + playerSize / 2) / tileSize, (this.playerY + tileSize + 1) / tileSize) == 22
                            || this.tileAt((this.playerX + playerSize / 2) / tileSize, (this.playerY + tileSize + 1) / tileSize) == 42)
                        this.playerY += 4;
                    this.baseFrame = 10;
                    this.frameMax = 11;
                    this.facingRight = false;
                    this.updateAnimation();
                }

            }

            break;

        case 5:
            if (!this.attacking && !this.punching) {
                // A punch needs a solid tile within reach at the lower body row: 48 pixels right
                // of playerX facing right, or 16 left of it facing left.
                int pTile = this.tileAhead(this.playerX, this.playerY, 48, -16);

                if (pTile > 1 && pTile < 20) {
                    this.punching = true;
                }

                if (this.punching) {

                    if (this.facingRight) {
                        this.baseFrame = 16;
                        this.frameMax = 17;
                    } else {
                        this.baseFrame = 18;
                        this.frameMax = 19;
                    }

                    this.animFrame = this.animFrame != this.baseFrame ? this.baseFrame
                            : this.animFrame;

                    // Punching code 8 starts the same explosion as a thrown hit.
                    if (pTile == 8) {
                        this.exploding = true;
                        this.explosionFrame = 0;
                        this.setMapTile(this.tileCol + 1, this.tileRow, 1);
                        this.explodeCol = this.tileCol;
                        this.explodeRow = this.tileRow;
                    }

                    break;
                }
                // Otherwise fire throws; throwOutward starts the outward leg from half a player
                // width in front.
                this.throwOutward = true;

                this.attacking = true;
                if (this.facingRight) {
                    this.returnTarget = this.playerX + playerSize / 2;
                    this.attackX = this.returnTarget;
                } else {
                    this.returnTarget = this.playerX - playerSize / 2;
                    this.attackX = this.returnTarget;
                }


                if (this.facingRight) {
                    this.throwLimitX = this.playerX + this.screenWidth / 2;
                } else {
                    this.throwLimitX = this.playerX - this.screenWidth / 2;
                }

                if (this.facingRight) {
                    this.baseFrame = 12;
                    this.frameMax = 13;
                } else {
                    this.baseFrame = 14;
                    this.frameMax = 15;
                }
                this.animFrame = this.animFrame != this.baseFrame ? this.baseFrame : this.animFrame;

            }

            break;
        // Keys 7 and 9 slide with fixed frames 21 and 20; drawPlayer mirrors the right-facing
        // slide, and the key 0 branch clears sliding.
        case 7:

            this.onClimbable = false;
            this.facingRight = false;
            this.animFrame = 21;
            this.frameMax = 21;
            this.baseFrame = 21;

            this.sliding = true;
            break;
        case 9:
            this.onClimbable = false;
            this.animFrame = 20;
            this.frameMax = 20;
            this.baseFrame = 20;

            this.facingRight = true;
            this.sliding = true;
            break;

        }


        // Deadly codes 28 and 43 are tested at the body centre after this frame's fall.
        int calculatedX = this.playerX / tileSize;
        int calculatedY = (this.playerY + this.velocityY + playerSize / 2) / tileSize;
        int tile = this.tileAt(calculatedX, calculatedY);


        if (tile == 28 || tile == 43) {

            this.killPlayer(1);
        } else if (this.game.health <= 0) {
            this.killPlayer(0);
        }



        if (this.recoiling)
            this.updateRecoil();

        // A frame outside baseFrame..frameMax, such as one left by the previous action, is reset
        // to baseFrame.
        this.animFrame =
                this.animFrame >= this.baseFrame && this.animFrame <= this.frameMax ? this.animFrame
                        : this.baseFrame;
        if (this.velocityY > 0) {
            this.airJumpUsed = false;
        }

        this.tileOffsetY = this.playerY - (this.playerY / tileSize) * tileSize;

        if (!this.onClimbable) {
            int feetTileX = (this.playerX + 3) / tileSize;
            int feetTileXRight = (this.playerX + (playerSize - 4)) / tileSize;
            int feetTileXCenter = (this.playerX + playerSize / 2) / tileSize;

            int leftSide = this.tileAt(feetTileX, (this.playerY + tileSize + this.velocityY) / tileSize);
            int rightSide =
                    this.tileAt(feetTileXRight, (this.playerY + tileSize + this.velocityY)
                            / tileSize);
            // Code 25 under the centre of the feet starts a bounce, which lasts until the centre
            // leaves it.
            int centerSide = this.tileAt(feetTileXCenter, (this.playerY + tileSize) / tileSize);

            if (centerSide == 25) {
                this.bouncing = true;
            }

            // On tile 25, horizontal speed copies the vertical speed, plus 4 when sliding.
            if (this.bouncing) {

                this.velocityY += this.fallSpeed;
                this.velocityX = this.velocityY;
                if (this.sliding)
                    this.velocityX += 4;

                this.playerY += this.velocityY;
                this.playerX += this.velocityX;

                if (centerSide != 25)
                    this.bouncing = false;
            } else {

                // Unless sliding, horizontal speed drops 4 per frame and is clamped at 0.
                if (!this.sliding && this.velocityX > 0) {
                    this.velocityX -= 4;
                }
                if (this.velocityX < 0) {

                    this.velocityX = 0;
                } else if (this.frameCounter > this.frameDelay) {

                    if (this.velocityX > 0)
                        this.velocityX--;
                    if (this.velocityX < 0) {
                        this.velocityX = 0;
                    }

                }

                // A solid tile under either foot after this frame's fall lands the player.
                if ((leftSide >= 2 && leftSide <= 19) || (rightSide >= 2 && rightSide <= 19)) {

                    // Falling faster than 15 hurts on landing
                    this.game.health = (this.velocityY > 15) ? this.game.health
                            - (this.velocityY - 15) : this.game.health;
                    // With velocityY 19 the landing costs 19 - 15 = 4 health. y then snaps to the
                    // top of the row reached, and x rounds down to a multiple of 4.
                    this.playerY = ((this.playerY + this.velocityY) / tileSize)
                            * tileSize;
                    if (this.playerX % 4 != 0) {
                        this.playerX -= this.playerX % 4;
                    }
                    this.velocityY = 0;
                    this.airJumpUsed = false;
                } else {
                    this.moveWithCollision(feetTileX, feetTileXRight);
                }

            }

        } else {
            // On a climbable tile y rounds down to a multiple of 4, the climb step.
            if (this.playerY % 4 != 0) {
                this.playerY -= this.playerY % 4;
            }

        }
        tile = this.tileAt(this.playerX / tileSize, this.playerY / tileSize);

        // Code 24 in the player's cell is an item unless the cell above is 11, the block
        // releaseItem drops items from. Taking it writes code 30 into that cell through
        // setMapTile's one-column shift, lowers itemsLeft and adds 15 health capped at 100: 70
        // becomes 85 and 90 becomes 100.
        if (tile == 24 && this.tileAt(this.playerX / tileSize, this.playerY / tileSize - 1) != 11) {
            this.setMapTile(this.playerX / tileSize + 1, this.playerY / tileSize, 30);
            this.itemsLeft--;
            if (this.game.health < 85)
                this.game.health += 15;
            else
                this.game.health = 100;

        } else if (this.tileAt((this.playerX + playerSize) / tileSize, this.playerY / tileSize) == 24
                && this.tileAt((this.playerX + playerSize) / tileSize, this.playerY / tileSize - 1) != 11) {
            // The right edge is checked the same way, and the write lands one column right of the
            // player's column.
            this.setMapTile(this.playerX / tileSize + 2, this.playerY / tileSize, 30);
            this.itemsLeft--;
            if (this.game.health < 85)
                this.game.health += 15;
            else
                this.game.health = 100;
        }


        this.drawPlayer(g, dg, ox, oy);

        if (this.exploding) {
            this.drawExplosion(g, dg, ox, oy);

        }

    }

    /**
     * Draws the tiles visible around the player, then runs drawEntities, drawPickups, updatePlayer
     * and drawBullets in that order with the same camera offset (ox, oy).
     */
    public void drawWorld(Graphics g, DirectGraphics dg) {

        int m = 0;
        int n = 0;

        // The camera centres the player, shifted by 16 pixels, and is clamped to the 34 by 30 tile
        // map; with playerX 20 the offset would be negative, so it becomes 0.
        int ox = this.playerX - this.screenWidth / 2 + 16;
        int mx = this.playerX + this.screenWidth / 2 + tileSize;
        int oy = this.playerY - this.screenHeight / 2;
        int my = this.playerY + this.screenHeight / 2 + tileSize;

        if (ox < 0) {
            ox = 0;
            mx = this.screenWidth;
        }
        if (ox > tileSize * 34 - this.screenWidth) {
            ox = tileSize * 34 - this.screenWidth;
            mx = tileSize * 34;
        }

        if (oy < 0) {
            oy = 0;
            my = this.screenHeight;
        }
        if (oy > tileSize * 30 - this.screenHeight) {
            oy = tileSize * 30 - this.screenHeight;
            my = tileSize * 30;
        }

        int tile = 0;
        // x and y step through map pixels while m and n count screen columns and rows; each tile
        // is drawn at m * tileSize minus the camera's offset inside its tile, so with ox 40 the
        // first column starts at -8.
        for (int y = oy; y <= my; y += tileSize) {
            for (int x = ox; x <= mx; x += tileSize) {
                int xPos = (x / tileSize);
                int yPos = (y / tileSize);

                if (xPos >= 0 && yPos >= 0 && xPos < 34 && yPos < 30) {
                    tile = this.tileAt(xPos, yPos);
                } else {
                    tile = -1;
                }
                
                if (tile != -10) {
                    int calculatedX = x - (x / tileSize) * tileSize;
                    int calculatedY = y - (y / tileSize) * tileSize;
                    // Map codes are shifted down by 2 to give the drawTile index, so code 1 draws
                    // nothing and cells outside the map (-1) become -3, a plain fill.
                    tile -= 2;
                    if (m * tileSize - calculatedX < this.screenWidth) {
                        if (n * tileSize - calculatedY < this.screenHeight) {
                            this.drawTile(g, tile, m * tileSize - calculatedX, n * tileSize
                                    - calculatedY);
                        }
                    }
                }

                m++;
            }
            m = 0;
            n++;
        }


        this.drawEntities(g, dg, ox, oy);
        this.drawPickups(g, ox, oy);
        this.updatePlayer(g, dg, ox, oy);
        this.drawBullets(g, ox, oy);

    }

    /**
     * Advances the walk, shoot or melee frame loop chosen by column 15, with loop start and end in
     * columns 13 and 14 picked by heading (dir 1 takes the lower pair). Walking frames step each
     * time the tick counter passes frameDelay. Shooting and melee hold the first frame until the
     * tick counter passes rn; the last frame then holds one tick when shooting and 11 in melee.
     * Reaching the last frame in shooting mode fires a bullet from the entity's pixel x, 16 pixels
     * below its row top.
     */
    public void updateSpriteFrame(int i, int dir, int rn) {

        switch (this.entities[i][15]) {

        case 0:
            this.entities[i][13] = dir == 1 ? 0 : 4;
            this.entities[i][14] = dir == 1 ? 3 : 7;

            if (this.entities[i][12] > 3 && dir == 1) {
                this.entities[i][12] = 0;
            }
            if ((this.entities[i][12] < 4 || this.entities[i][12] > 7) && (dir == 0 || dir == 2)) {

                this.entities[i][12] = 4;

            }
            if (this.entities[i][16] > this.frameDelay) {
                this.entities[i][12] =
                        this.entities[i][12] < this.entities[i][14] ? this.entities[i][12] + 1
                                : this.entities[i][13];
                this.entities[i][16] = 0;
            } else {
                this.entities[i][16]++;
            }
            break;
        case 1:

            this.entities[i][13] = dir == 1 ? 8 : 10;
            this.entities[i][14] = dir == 1 ? 9 : 11;

            if ((this.entities[i][12] < 8 || this.entities[i][12] > 9) && dir == 1) {
                this.entities[i][12] = 8;
            }
            if ((this.entities[i][12] < 10 || this.entities[i][12] > 11) && (dir == 0 || dir == 2)) {

                this.entities[i][12] = 10;

            }
            if ((this.entities[i][16] > rn && this.entities[i][12] == this.entities[i][13])
                    || (this.entities[i][16] > 0 && this.entities[i][12] == this.entities[i][14])) {
                this.entities[i][12] =
                        this.entities[i][12] < this.entities[i][14] ? this.entities[i][12] + 1
                                : this.entities[i][13];
                this.entities[i][16] = 0;
                if ((this.entities[i][12] == this.entities[i][14] && this.entities[i][15] == 1)) {

                    this.spawnBullet(this.entities[i][10] * tileSize + this.entities[i][7],
                            this.entities[i][11] * tileSize + 16, dir);
                }

            } else {
                this.entities[i][16]++;
            }
            break;
        case 2:
            this.entities[i][13] = dir == 1 ? 12 : 14;
            this.entities[i][14] = dir == 1 ? 13 : 15;

            if ((this.entities[i][12] < 12 || this.entities[i][12] > 13) && dir == 1) {
                this.entities[i][12] = 12;
            }
            if ((this.entities[i][12] < 14 || this.entities[i][12] > 15) && (dir == 0 || dir == 2)) {

                this.entities[i][12] = 14;

            }
            if ((this.entities[i][16] > rn && this.entities[i][12] == this.entities[i][13])
                    || (this.entities[i][16] > 10 && this.entities[i][12] == this.entities[i][14])) {
                this.entities[i][12] =
                        this.entities[i][12] < this.entities[i][14] ? this.entities[i][12] + 1
                                : this.entities[i][13];
                this.entities[i][16] = 0;
                if ((this.entities[i][12] == this.entities[i][14] && this.entities[i][15] == 1)) {

                    this.spawnBullet(this.entities[i][10] * tileSize + this.entities[i][7],
                            this.entities[i][11] * tileSize + 16, dir);
                }

            } else {
                this.entities[i][16]++;
            }
            break;

        }
    }

}
