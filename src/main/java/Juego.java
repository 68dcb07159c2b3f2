/*
 * Runs a side-scrolling tile game on a Nokia full-screen canvas, with each level read from two
 * byte resources: a 35-column tile map kept as a string, and a data stream that fills the
 * moving-object, key, start-position and pickup-count tables. Drawing drives the loop: paint
 * renders the current screen and queues run on the display, and run advances the level-change and
 * message timers and asks for another repaint. During play, updateScreen draws the visible cells
 * and then updates and draws objects, keys, the player and bullets in that order, all sharing the
 * player's position, speed and animation fields. Key events only set pulsada, which updatePlayer
 * reads on the next frame. checkPuerta, iniciar and the death and ending paths move the game
 * between levels, restarts and the parent's menu.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable only so that paint can hand itself to callSerially; run holds no loop and
 * returns after a single tick.
 */
public class Juego extends FullCanvas implements Runnable
{
    /**
     * Owner holding level, lives and health plus the menu, save and helper calls; every level load
     * reads parent.level, so it must be assigned before iniciar runs.
     */
    private Main         parent;
    /**
     * Pixel sizes: map cells are ladoTile square, player frames ladoPlayer square and HUD icons
     * ladoMini square; a frame of a strip is shown by shifting the image left by frame index times
     * one of these sizes under a clip.
     */
    static int ladoTile = 40,
               ladoPlayer = 32,
               ladoMini = 16;
    /**
     * Sprite strips; offscreen is the back buffer used only when the canvas is not double
     * buffered, the rest are loaded by iniciar and released by pintaFin for the ending.
     */
    Image        TilesS,
                 TilesT,
                 Keko,
                 Patron,
                 Fondo,
                 Mini,
                 Explo,
                 Malos,
                 Boss,
                 offscreen;
    /**
     * Rows of balas, moviles and llaves follow the layouts noted in iniciar; pFrames maps the
     * player's animation index to a column of Keko, and mFrames and bFrames do the same for Malos
     * and Boss.
     */
    int[]        balas[],
    			 moviles[],
    			 llaves[],
                 pFrames,
                 mFrames,
                 bFrames;
    /**
     * kx, ky are the player's pixel position and vx, vy its speed per frame; fActual steps through
     * iFrame..fFrame as an index into pFrames; eX with iE and fE holds the thrown object's x and
     * its return and turn points; espX, espY, espF and exploTime drive the explosion; iX, iY are
     * set as a side effect of colisionTile.
     */
    int          fActual,
                 iFrame,
                 fFrame,
                 kx, ky,
                 vy, vx,
                 vyT,
                 vyob,
                 difY,
                 height,
                 width,
                 espF,
                 espX, espY,
                 eX, eY,
                 fE, iE,
                 kf,
                 msgMalo,
                 picolos,
                 pulsada,
                 iX, iY,
                 tE,
                 mt,
                 offAnim,
                 gravedad,
                 objAct;
    /**
     * clipX..clipH form the single saved clip slot of clipea; quita is the moviles row waiting for
     * removal or -1; timmingGame is the number of extra ticks between animation steps.
     */
    int clipX, clipY, clipW, clipH, onda, empuje, exploTime, tttt, finObj, timmingGame, percent, quita, gfxPack;
    String mapa, datos;
    long tiempoinicial, tiempo;
    /**
     * Two lines of text per level index, shown by pintaMensa for parent.level-1; msgBoss fills
     * only indices 1, 3 and 4.
     */
    String[][] msgIni, msgBoss;
    /**
     * tk is shared: sincro resets it after each animation step, pintaFin and the slide code read
     * it, and run counts it past 20 during a level change to set listo.
     */
    int tm, tk;
    /**
     * True while updateObjetos finds the player's feet resting on the object at index bajoK.
     */
    boolean enMovil = false;
    
    /**
     * mensa starts true so each level opens with its message; while it is set, input is ignored
     * and objects hold still until run clears it.
     */
    boolean cambia, salta,
                      gameover = false,
                      listo = false,
                      explo = false,
                      pega, muerto, dirE, dirP, dirEmp,
                      mensa = true, lanza, sobreEscudo = false, teja = false,
                      escalera = false, temp, empuja = false, cubierto = false, last = false, finGame = false;
    
    InputStream leer;
    
    /**
     * cogollos is the number of code-24 pickups still on the map and tcogo the level's total, both
     * loaded by procesaData; the HUD and the level screen show tcogo-cogollos.
     */
    int cogollos, tcogo;
    
    /**
     * Set by the down key when the player's cell has code 23; it clears escalera so the player
     * neither climbs nor crouches, and a frame with no key clears it again and zeroes vy.
     */
    boolean cuerda = false;
    /**
     * numLlaves bounds the loop in updateLlave; bajoK is the moviles index of the object carrying
     * the player, or -1.
     */
    int numLlaves, bajoK;
    
    /**
     * Reads the screen size once, creates a back buffer only when the platform does not double
     * buffer, and loads the current level; parent is assigned first because iniciar reads
     * parent.level and sets parent.health.
     */
    public Juego(Main creator)
    {
        width = getWidth();
		height = getHeight();
        
        parent = creator;
        tiempoinicial = System.currentTimeMillis()/1000; // En segundos.
        
        offscreen = (isDoubleBuffered() ? null : DirectUtils.createImage(getWidth(), getHeight(), 0));
        mapa = "vacio";
        
        // Player animation indices map to Keko columns; updatePlayer selects ranges 0-3 (key 6),
        // 4-7 (key 4), 10-11 (escalera), 12-15 (throw), 16-19 (pega), and single frames 20 to 23
        // for the other poses and deaths.
        int[] a =  {0,1,2,1,3,4,5,4,9,6,6,7,10,12,5,3,10,11,5,4,7,8,14,15};
        pFrames = a;
        
        iniciar();
    }
    
    /**
     * Draws the level-complete screen that paint shows while cambia is set: a column of tiles
     * scrolling up on the left, a few sprites, and on the right the finished level number, pickups
     * collected out of the total, and picolos.
     */
    public void cambiaNivel(Graphics g)
    {
        // Rows run from 0 to height+ladoTile and are shifted up by offAnim, so the extra row fills
        // the gap left at the bottom as the column scrolls.
        for (int i = 0; i <= height+ladoTile;i+=ladoTile)
        {
            g.setClip(0,i-offAnim,ladoTile, ladoTile);
            g.drawImage(TilesS,0 - (ladoTile),i-offAnim,Graphics.TOP|Graphics.LEFT);
            g.setClip(ladoTile,i-offAnim,ladoTile, ladoTile);
            g.drawImage(TilesT,ladoTile - (ladoTile),i-offAnim,Graphics.TOP|Graphics.LEFT);
        }
        
        g.setClip(ladoTile,ladoTile*3,ladoTile, ladoTile);
        g.drawImage(TilesS,ladoTile - (ladoTile*14),ladoTile * 3,Graphics.TOP|Graphics.LEFT);
        
        g.setClip(ladoTile+4,ladoTile * 2+8,ladoPlayer, ladoPlayer);
        g.drawImage(Keko,ladoTile+4 -(ladoPlayer),ladoTile * 2+8,Graphics.TOP|Graphics.LEFT);
        
        g.setClip(width/2,ladoTile ,ladoTile, ladoTile);
        g.drawImage(TilesT,width/2 -(ladoTile*6),ladoTile ,Graphics.TOP|Graphics.LEFT);
        
        g.setClip(width/2,ladoTile,ladoTile, ladoTile*2+ladoTile/2);
        g.drawImage(Malos,width/2 -(ladoTile),ladoTile * 2+ladoTile/2 ,Graphics.TOP|Graphics.LEFT);
        
        // Text rows sit at 12*i, with i taking 2, 3, 6, 10, 15, 16 and 17, which leaves blank
        // space between the groups.
        int i = 2;
        g.setClip(width/2,0,width/2,height);
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
        g.setColor(0xffff00);
        // checkPuerta has already incremented parent.level, so level-1 is the level just finished.
        g.drawString("NIVEL "+ (parent.level-1),width/2+(width/4),12*i,Graphics.BASELINE|Graphics.HCENTER );
        i++;
        g.drawString("SUPERADO",width/2+(width/4),12*i,Graphics.BASELINE|Graphics.HCENTER);
        i+=3;
        g.drawString(""+(tcogo-cogollos)+"/"+tcogo ,width/2+(width/4),12*i,Graphics.BASELINE|Graphics.LEFT);
        i+=4;
        g.drawString("x "+picolos,width/2+(width/4),12*i,Graphics.BASELINE|Graphics.LEFT);
        i+=5;
        g.setColor(0xaabb);
        g.drawString("PULSA UNA",width/2+(width/4)-5,12*i,Graphics.BASELINE|Graphics.HCENTER);
        i++;
        g.drawString("TECLA PARA",width/2+(width/4)-5,12*i,Graphics.BASELINE|Graphics.HCENTER);
        i++;
        g.drawString("CONTINUAR",width/2+(width/4)-5,12*i,Graphics.BASELINE|Graphics.HCENTER);
        i++;
        g.setColor(0x888888);
        g.drawRect(width/2,5,width/2-10,140);
        
        // offAnim steps by 2 from 0 up to 38 and then wraps to 0, one tile height, so the pattern
        // repeats every 20 frames.
        if (offAnim < ladoTile-2) offAnim+=2;
        else offAnim = 0;
    }
    
    /**
     * Reads a whole resource into a String, one byte per char; InputStream.read returns 0..255, so
     * each char code equals the byte value, which dimeTile and procesaData rely on (255 ends each
     * section of the data file).
     */
    public String cargaFile(String file)
    {
        InputStream leer = getClass().getResourceAsStream("/"+file);
        int j;
        StringBuffer b = new StringBuffer();
        if(leer != null)
        {
            try
            {
                while((j = leer.read()) != -1)
                    b.append((char)j);
            }
            catch(java.io.IOException ex)
            {
                // A read error is reported through parent.showError, and the bytes read up to that
                // point are still returned.
                parent.showError(""+ex);
            }
            finally
            {
                try { leer.close(); } catch(java.io.IOException ex) {}
            }
            
            return b.toString();
        }
        else
        {
            // A missing resource yields the text Error in place of file contents.
            return "Error";
        }
    }
    
    /**
     * Snaps the player to the start of its column plus ladoTile/10; for kx 95 the column starts at
     * 80, so kx becomes 84.
     */
    public void centrarEscalera()
    {
        kx = (kx/ladoTile)*ladoTile + ladoTile / 10;
    }
    
    /**
     * Sets escalera when the player's left edge lies within the first ladoPlayer/2 pixels of a
     * column whose cell has code 22, 23 or 42; kx 95 gives difX 15 and tests column 2, while kx
     * 100 gives 20 and clears the flag.
     */
    public void checkEscalera()
    {
        int difX = kx - (kx/ladoTile)*ladoTile;
        
        if (difX >= 0 && difX <= ladoPlayer/2)
            escalera = (dimeTile(kx/ladoTile,ky/ladoTile) == 22) || (dimeTile(kx/ladoTile,ky/ladoTile) == 23) || (dimeTile(kx/ladoTile,ky/ladoTile) == 42);
        else
            escalera = false;
    }
    
    /**
     * Checks the cell beside or below the player (lado 0 left, 1 right, 2 below) for code 10 or 16
     * and spends a carried key of the matching type.
     */
    public void checkPuerta(int lado)
    {
        int t = 0;
        
        switch(lado)
        {
            case 0: t = dimeTile((kx-2)/ladoTile,ky/ladoTile);
            break;
            case 1: t = dimeTile((kx+ladoPlayer)/ladoTile,ky/ladoTile);
            break;
            case 2: t = dimeTile(kx/ladoTile,(ky+ladoTile)/ladoTile);
            break;
        }
        
        switch(t)
        {
            case 10:
            // A code-10 cell takes the first carried type-0 key ([0] 0, [3] 1) and marks it used
            // with [3] 2; only one key is spent per call.
            for(int i = 0;i<llaves.length;i++)
            {
                if (llaves[i][0] == 0 && llaves[i][3] == 1)
                {
                    llaves[i][3] = 2;
                    
                    // ponTile writes one column left of the position it is given, so lado 0
                    // changes the column left of the player's and lado 1 passes kx/ladoTile+2 to
                    // reach the column to its right; with lado 2 the key is spent but no cell
                    // changes.
                    switch(lado)
                    {
                        case 0:ponTile(kx/ladoTile,ky/ladoTile,31);
                        break;
                        case 1:ponTile(kx/ladoTile + 2,ky/ladoTile,31);
                        break;
                    }
                    
                    return;
                }
            }
            break;
            case 16:
            // A code-16 cell with a carried type-1 key ends the level: the level number advances
            // and cambia starts the transition screen, which waits for listo before a key press
            // runs iniciar.
            for (int i = 0;i<llaves.length;i++)
                if (llaves[i][0] == 1 && llaves[i][3] == 1)
                {
                    llaves[i][3] = 2;
                    parent.level++;
                    pulsada = 0;
                    cambia = true;
                    listo = false;
                    break;
                }
            break;
        }
    }
    
    /**
     * Saves the clip of r into the fields when modo is true and restores it when false; there is
     * one slot, so a second save replaces the first.
     */
    public void clipea(Graphics r, boolean modo)
    {
        if (modo)
        {
            clipX = r.getClipX();
            clipY = r.getClipY();
            clipW = r.getClipWidth();
            clipH = r.getClipHeight();
        }
        else
        {
            r.setClip(clipX,clipY,clipW,clipH);
        }
    }
    
    /**
     * Tests whether bullet i lies inside the player's ladoPlayer square and, if so, applies damage
     * and knockback unless cubierto blocks it; the result lets updateBalas free the slot.
     */
    public boolean colisionBala(int i)
    {
        boolean q = false;
        
        q = (balas[i][1] >= kx && balas[i][1] <= kx+ladoPlayer)
        &&
        (balas[i][2] >= ky && balas[i][2] <= ky+ladoPlayer) && !muerto;
        
        if (q && !muerto)
        {
            // dirEmp is true when the bullet is in the right half of the player, which makes
            // empujaKeko move kx to the left.
            dirEmp = (balas[i][1] < kx+ladoPlayer && balas[i][1] > kx+ladoPlayer/2);
            
            if (!cubierto)
            {
                empuja = true;
                empuje = 8;
                parent.health -= 5;
            }
            else
            {
                // While cubierto, damage passes only for a bullet in the right half with dirP
                // false, or one not in the right half with dirP true.
                if (dirEmp && !dirP)
                {
                    empuja = true;
                    empuje = 8;
                    parent.health -= 5;
                }
                
                if (!dirEmp && dirP)
                {
                    empuja = true;
                    empuje = 8;
                    parent.health -= 5;
                }
            }
        }
        
        return q;
    }
    
    /**
     * Tests one point against each enemy of type 1, 5 or 6 on the same tile row as ky or uy; on
     * contact the enemy enters the hit state ([9] 10, counter [16] 0) and dirE flips so a thrown
     * object turns back.
     */
    public void colisionMalos(int ux, int offset, int uy)
    {
        for (int i = 0;i<finObj;i++)
        {
        	if ( (moviles[i][0] == 1 || moviles[i][0] == 5 || moviles[i][0] == 6 ) && (ky/ladoTile == moviles[i][11] || uy/ladoTile == moviles[i][11]))
        	{
            	// dtX is 0 when the enemy heads toward a larger x endpoint and 1 otherwise; a
            	// type-6 enemy is hit only with dtX 0 while dirP is true, or dtX 1 while dirP is
            	// false.
            	int dtX = (moviles[i][3] > moviles[i][1]) ? 0 : 1;
                // ul..ol is the enemy's pixel span, from its left edge [10]*ladoTile+[7] to
                // ladoPlayer further right.
                int ul = moviles[i][10]*ladoTile+moviles[i][7];
                int ol = moviles[i][10]*ladoTile+moviles[i][7]+ladoPlayer;
                    
                // With [16] at 17 or more the point is ignored; sincroMalo keeps raising [16]
                // during a hit, and a fresh hit below 17 restarts the count.
                if (moviles[i][16] < 17)
                {
                    // With dirP the tested point is ux+offset-4, near the leading right edge;
                    // otherwise ux+4 is tested below.
                    if ( ((ux+offset-4) >= ul) && ((ux+offset-4) <= ol) && dirP )
                    {
                        if (moviles[i][0] != 6)
                        {
                            moviles[i][16] = 0;
                            moviles[i][9] = 10;
                                        
                            // A nonzero uy, as passed by updateExplosion, also clears [6], which
                            // sincroMalo reads as no lives left.
                            if (uy != 0)
                                moviles[i][6] = 0;
                            
                            dirE = !dirE;
                        }
                        else if (dtX == 0)
                        {
                            moviles[i][16] = 0;
                            moviles[i][9] = 10;
                            dirE = !dirE;
                        }
                    }
                    
                    if ( (ux+4) <=  ol && (ux+4) >= ul && !dirP)
                    {
                        if (moviles[i][0] != 6)
                        {
                            moviles[i][16] = 0;
                            moviles[i][9] = 10;
                                        
                            if (uy != 0)
                                moviles[i][6] = 0;
                                    
                            dirE = !dirE;
                        }
                        else if (dtX == 1)
                        {
                            moviles[i][16] = 0;
                            moviles[i][9] = 10;
                            dirE = !dirE;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns the map code of the cell ahead of point cx, cy, using offI when dirP is true and
     * offD otherwise, and leaves that cell in iX, iY for the caller; cx 100, cy 80, offI 48 with
     * dirP gives cell (3, 2).
     */
    public int colisionTile(int cx, int cy, int offI, int offD)
    {
        int t = 0;
        iY = (cy+30)/ladoTile;
        if (dirP)
        {
            iX = (cx+offI)/ladoTile;
            t = dimeTile(iX,iY);
        }
        else
        {
            iX = (cx+offD)/ladoTile;
            t = dimeTile(iX,iY);
        }
        
        return t;
    }
    
    /**
     * Starts a bullet in the first free slot of the rows the loop scans, storing direction dirM;
     * nothing is fired while a message is shown or when no scanned slot is free.
     */
    public void creaBala(int x, int y,int dirM)
    {
        if (!mensa)
            for (int i = 0; i < (balas.length-1); i++)
            {
                if ( balas[i][0] == 0 )
                {
                	balas[i][0] = 1;
                    // For dirM 0 or 2 the bullet starts ladoTile right of x; updateBalas moves
                    // only direction 1 leftward.
                    balas[i][1] = (dirM == 0 || dirM == 2) ? x+ladoTile : x;
                    balas[i][2] = y;
                    balas[i][3] = dirM;
                    
                    return;
                }
            }
    }

    /**
     * Maps tile column x and row y to a char of mapa with 35 chars per row, so x 3, y 2 gives
     * position 73; positions at or past the end return -1, which lies outside the solid range
     * 2..19.
     */
    public int dimeTile(int x, int y)
    {
        int el = 0;
        
        int pos = ((y*35)+x);
        
        if (pos < mapa.length())
            el = (int)mapa.charAt(pos);
        else
            el = -1;
        
        return el;
    }
    
    /**
     * Applies one frame of knockback of empuje-onda pixels; with empuje 8 the player moves 7, 6,
     * ... 1, 0 pixels, 28 in all, and the next call clears empuja.
     */
    public void empujaKeko()
    {
        if (onda < empuje) onda++;
        else
        {
            onda = 0;
            empuja = false;
        }
        
        if (empuja)
        {
            int t = dirEmp ? dimeTile((kx - (empuje - onda))/ladoTile,ky/ladoTile) :
                             dimeTile((kx + (empuje - onda) + ladoPlayer)/ladoTile,ky/ladoTile);
            
            // The push stops at once when the cell the step would reach holds a solid code 2..19.
            if ( (t >= 2 && t <= 19) )
            {
                onda = 0;
                empuja = false;
            }
            else
            {
                // Frame 13 or 15 is shown during the push; iFrame and fFrame are set to it too, so
                // the range check in updatePlayer keeps it.
                int i = dirP ? 13 : 15;
                fFrame = i;
                iFrame = i;
                fActual = i;
                
                if (dirEmp) kx -= (empuje - onda);
                else kx += (empuje - onda);
            }
        }
    }
    
    /**
     * Resets the player, tables and timers for parent.level and reloads its map, data and images;
     * it runs at startup, after a death with lives left, and when a finished level is confirmed.
     */
    public void iniciar()
    {
        cambia = false;
        muerto = false;
        
        // [Activa][X][Y][Direccion]
        balas = new int[10][4];
        // [Tipo] [TileX][TileY][IX][IY][VX][VY][DiferenciaX][DiferenciaY] ... [AnteriorTileX][AnteriorTileY] ...
        // [Frame] [Inicio] [Final] [Vidas] [Quitar] [ValX]
        moviles = new int[50][17];
        // Animation index maps for enemy type 1 (mFrames) and types 5 and 6 (bFrames), indexed by
        // moviles[i][12].
        int[] a = {0,1,2,1,6,7,8,7,3,4,5,4,5,6,3,2,7,8,1,0,9};
        mFrames = a;
        int[] b = {0,1,2,1,3,4,5,4,1,3,4,2,0,0,0,0,4,5,1,0,9};
        bFrames = b;
        
        msgIni = new String[5][2];

        msgIni[0][0] = "Ya estoy en la azotea,";
        msgIni[0][1] = "debo entrar y buscarlos.";
        
        msgIni[1][0] = "Debo seguir bajando,";
        msgIni[1][1] = "no me fio de este lugar.";
        
        msgIni[2][0] = "Bravo, las oficinas";
        msgIni[2][1] = "chicos resitid!!";
        
        msgIni[3][0] = "Tengo un extraño pre-";
        msgIni[3][1] = "sentimiento en este nivel.";
        
        msgIni[4][0] = "El Hall, por fin! debo";
        msgIni[4][1] = "rescatarlos a todos.";
        
        msgBoss = new String[5][2];
    
        msgBoss[1][0] = "¿Pero quien eres tú?";
        msgBoss[1][1] = "Da igual, vas a morir!!";
        
        msgBoss[3][0] = "¿Has derrotado tu";
        msgBoss[3][1] = "a mi hermano? MUERE!!";
        
        msgBoss[4][0] = "JAJAJA EL CAPITAN!!";
        msgBoss[4][1] = "ESTE ES TU FIN JAJAJA";
        
        //[Tipo Llave (0 | 1)] [Xtiles] [Ytiles] [Puesta]
        llaves = new int[10][4];
        
        dirP = true;
        tk = 0;
        picolos = 0;
        
        iFrame = 0;
        fFrame = 3;
        fActual = 0;
        
        // mapa and datos must be loaded before procesaData, and procesaData must run before the
        // images because it sets gfxPack, which picks the tile and background files.
        mapa = cargaFile("mapa"+parent.level+".raw");
        datos = cargaFile("data"+parent.level+".raw");
        procesaData();
        msgMalo = 0;
        mensa = true;
        mt = 0;
        
        parent.health = 100;
        
        gravedad = 1;
        timmingGame = 0;
        
        // quita -1 means no enemy is waiting for removal.
        quita = -1;
        
        try
        {
            TilesS  = Image.createImage("/tiles_s"+gfxPack+".png");
            TilesT  = Image.createImage("/tiles_t"+gfxPack+".png");
            
            Keko = Image.createImage("/keko.png");
            Fondo = Image.createImage("/fondo"+gfxPack+".png");
            Explo = Image.createImage("/explosion.png");
            Mini  = Image.createImage("/minis.png");
            Patron = Image.createImage("/patron.png");
            Malos = Image.createImage("/malos1.png");
            // Level 5 uses a second boss strip.
            Boss = parent.level != 5 ? Image.createImage("/boss1.png") : Image.createImage("/boss2.png");
        }
        catch(java.io.IOException ioE){}
    }

    /**
     * Key codes -6 and -7 leave the game at any time, -7 saving first unless the game is over;
     * other keys set pulsada during play, or act as a continue key after a death, a finished level
     * or game over.
     */
    public void keyPressed(int pul)
    {
        if (pul == -6) parent.exitGame();
        if (pul == -7)
        {
            if (!gameover)
            {
                parent.hasSavedGame = true;
                parent.saveGame();
            }
            
            parent.showMenu();
        }
        
        int tecla = getGameAction(pul);
        
        if(!muerto && !gameover && !cambia && !mensa)
        {
            // Left and right are ignored during knockback, so input cannot cancel the push.
            if (!empuja)
            {
                if ( tecla == LEFT || pul == KEY_NUM4 )
                    pulsada = 4; // Izquierda

                if ( tecla == RIGHT || pul == KEY_NUM6 )
                    pulsada = 6; // Derecha
            }
            
            if ( tecla == UP || pul == KEY_NUM2 )
                pulsada = 2; // Arriba
        
            if ( tecla == DOWN || pul == KEY_NUM8 )
                pulsada = 8; // Abajo
        
            if ( tecla == FIRE || pul == KEY_NUM5 )
                pulsada = 5; // Otro

            if ( ( pul == KEY_NUM7 ) || ( tecla == RIGHT && tecla == DOWN ) )
                pulsada = 7; // C. Abajo Izquierda
        
            if ( ( pul == KEY_NUM9 ) || ( tecla == LEFT && tecla == DOWN ) )
                pulsada = 9; // C. Arriba Derecha
        } else {
        	pulsada = 0;
            
        	// A death with lives left restarts the same level; iniciar itself refills health too.
        	if(muerto && !gameover && !cambia)
            {
            	iniciar();
                parent.health = 100;
            }
                
            // The next level loads only after run has counted tk past 20 and set listo, so a key
            // held at the moment the level ends does not skip the level screen.
            if(cambia && listo)
            {
          		iniciar();
            }
        
            if(gameover)
            	parent.showMenu();
        }
                
        // Once the ending image is showing (last), any key returns to the menu.
        if (finGame && last)
        	parent.showMenu();
    }

    /**
     * Releasing any key stops the action, since pulsada holds only the latest key.
     */
    public void keyReleased(int pul)
    {
        pulsada = 0;
    }
    
    /**
     * Vertical step while airborne: probes the cells above, at the feet and one tile down (each
     * shifted by vy) in columns tileIzq and tileDer, then applies gravity or carries the player
     * with object bajoK.
     */
    public void laGravedad(int tileIzq, int tileDer)
    {
        int m1 = dimeTile(tileIzq,(ky-vy)/ladoTile);
        int m2 = dimeTile(tileDer,(ky-vy)/ladoTile);
        int m3 = dimeTile(tileIzq,(ky+(ladoPlayer+2)-vy)/ladoTile);
        int m3b = dimeTile(tileDer,(ky+(ladoPlayer+2)-vy)/ladoTile);
        int m4 = dimeTile(tileIzq,(ky+ladoTile+vy)/ladoTile);
        int m4b = dimeTile(tileDer,(ky+ladoTile+vy)/ladoTile);
        
        // A solid cell (2..19) above while moving up stops the upward speed.
        if (( (m1 > 1 && m1 < 20) || (m2 > 1 && m2 < 20) ) && (vy < 0)) vy = 0;
        
        if (!lanza)
            checkEscalera();
        
        if (cuerda)
            escalera = false;
        
        if (!escalera)
        {
            // Gravity applies unless a carrier is present: that needs a foot cell below code 2, a
            // code-29 cell one tile down, enMovil set and bajoK at 0 or above.
            if ( (m3 >= 2 && m3b >= 2) || !((m4 == 29 || m4b == 29) && enMovil && bajoK >= 0) )
            {
            	vy += gravedad;
                ky += vy; kx += vx;
                
                // ky is kept at 10 or more, so a jump cannot leave the top of the map.
                if (ky < 10)
                ky = 10;
            }
            else
            {
            	// Riding: the player moves by the object's speed toward its current target ([3],
            	// [4] against [1], [2]), and ky then snaps to the tile row, e.g. ky 205 with vy 0
            	// becomes 200.
            	int obvx = moviles[bajoK][5];
                int obvy = moviles[bajoK][6];
                    
                boolean dtX = (moviles[bajoK][3]  > moviles[bajoK][1]);
                boolean dtY = (moviles[bajoK][4]  > moviles[bajoK][2]);
                    
                kx = dtX ? (kx + obvx ) : (kx - obvx);
                ky = dtY ? (ky + obvy) : (ky - obvy);
                ky = ( ( (ky + vy) / ladoTile) * ladoTile);
                vy = 0;
            }
        }
    }
    
    /**
     * Sets enemy i's mode [15]: 1 when the player is on its row within three tiles and dirM
     * matches the player's side, 2 for a type-1 enemy on the player's tile, otherwise 0.
     */
    public void malosIA(int i, int dirM)
    {
    	if ( moviles[i][11] == (ky/ladoTile) )
        {
        	int distX = moviles[i][10] - (kx/ladoTile);
            int absX = Math.abs( distX );
            
            if (distX != 0)
            {
                if (absX < 4 && distX > 0 && (dirM >= 1))
                    moviles[i][15] = 1;
                else if (absX < 4 && distX < 0 && (dirM == 0 || dirM == 2 ))
                    moviles[i][15] = 1;
                else
                    moviles[i][15] = 0;
            }
            else
            {
                // On the same tile, if the spans overlap, the player is not cubierto and the
                // enemy's [6] is above 0, contact costs 5 health and pushes by 12.
                int mrx = (moviles[i][10]*ladoTile+moviles[i][7]);
                
                if ((kx+ladoPlayer) > mrx && kx < (mrx+ladoTile) && !cubierto && moviles[i][6] > 0 )
                {
                	dirEmp = ((mrx < kx+ladoPlayer) && (mrx > kx+ladoPlayer/2));
                    empuja = true;
                    empuje = 12;
                    parent.health -= 5;
                }
                    
                if ( moviles[i][0] == 1 )
                    moviles[i][15] = 2;
            }
        }
        else
        {
        	// Off the player's row, a type-1 enemy resting on its start point and not in the hit
        	// state switches to state 2, which updateObjetos treats as stopped.
        	if ( (moviles[i][1] == moviles[i][3]) && moviles[i][2] == moviles[i][4] && moviles[i][9] != 10 && moviles[i][0] == 1)
        		moviles[i][9] = 2;
            
        	moviles[i][15] = 0;
        }
    }
    
    /**
     * Marks death once: health goes to 0, a life is spent (never below 0) and gameover is set when
     * none remain; tipo 0 or 1 only picks the frame, 23 or 22, which is set on every call.
     */
    public void muerte(int tipo)
    {
        if (!muerto)
        {
            muerto = true;
            parent.health = 0;
            
            if (parent.lives > 0)
                parent.lives--;
            
            if (parent.lives <= 0)
                gameover = true;
        }
        
        switch(tipo)
        {
            case 0:
            fActual = 23;
            fFrame = 23;
            iFrame = 23;
            break;
            case 1:
            fActual = 22;
            fFrame = 22;
            iFrame = 22;
            break;
        }
    }
    
    /**
     * Renders one frame into the back buffer or straight into g: the play screen with HUD and
     * message, the level screen while cambia is set, or the ending; it then queues run, which
     * requests the next repaint.
     */
    public void paint(Graphics g)
    {
        // DirectGraphics wraps the target so sprites can be drawn flipped.
        Graphics g2 = (offscreen == null) ? g : offscreen.getGraphics();
        DirectGraphics ng = DirectUtils.getDirectGraphics(g2);
        
        g2.setColor(0);
        g2.fillRect(0, 0, width, height);
        
        if (!finGame)
        {
            if (!cambia)
            {
            	g2.drawImage(Fondo,0,0,Graphics.TOP|Graphics.LEFT);
                
                // The clip is saved before drawing and restored after, since each draw routine
                // narrows it.
                clipea(g2,true);
                
                updateScreen(g2,ng);
                pintaStatus(g2);
                
                if (mensa)
                    pintaMensa(g2,parent.level-1);
            }
            else
            {
                clipea(g2,true);
                cambiaNivel(g2);
            }
            
            clipea(g2,false);
        }
        else
        {
        	// pintaFin plays the ending walk until it sets last; from then on the end image and
        	// text are drawn each frame.
        	if (!last)
            {
            	clipea(g2,true);
                pintaFin(g2,ng);
                clipea(g2,false);
            }
            else
            {
            	g2.drawImage(Fondo,0,height -115,Graphics.TOP|Graphics.LEFT);
            	
                parent.drawOutlinedText(g2,"Enhorabuena",width/2, 30, 0, 255, 255, Font.STYLE_BOLD, Font.SIZE_SMALL);
                parent.drawOutlinedText(g2,"Has rescatado a todos los",width/2, 50, 0, 255, 255, Font.STYLE_BOLD, Font.SIZE_SMALL);
                parent.drawOutlinedText(g2,"cogollitos secuestrados por",width/2, 70, 0, 255, 255, Font.STYLE_BOLD, Font.SIZE_SMALL);
                parent.drawOutlinedText(g2,"el malvado Picolator.",width/2, 90, 0, 255, 255, Font.STYLE_BOLD, Font.SIZE_SMALL);
            }
        }
        
        if (offscreen != null)
            g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);

        // callSerially runs run after this paint returns, which makes paint and run together the
        // game loop.
        parent.display.callSerially(this);
    }
    
    /**
     * Draws the thrown object using Keko column 13 at eX and the player's current ky.
     */
    public void pintaEscudo(Graphics g,int ox, int oy)
    {
        int sX = eX - ox;
        g.setClip(sX,ky-oy,ladoPlayer, ladoPlayer);
        g.drawImage(Keko,sX-(13*ladoPlayer),ky-oy+8,Graphics.TOP|Graphics.LEFT);
    }
    
    /**
     * Ending: the player moves in from the right one pixel per frame while tiles scroll and
     * explosions fill the space behind; once kx is at or below -ladoPlayer*2 all sprites are
     * released, the end image is loaded and last is set.
     */
    public void pintaFin(Graphics g,DirectGraphics ng)
    {
        if ( kx > -(ladoPlayer*2))
        {
            iFrame = 4;
            fFrame = 7;
            dirP = false;
            
            sincro();
            
            g.setClip(0,ladoTile*2,width,ladoTile);
            g.drawImage(Fondo,0,0,Graphics.TOP|Graphics.LEFT);
            // Tiles shift right by offAnim along rows 1 and 3, with one extra tile on each side to
            // cover the shift.
            for (int i = -ladoTile; i < (width+ladoTile);i+=ladoTile)
            {
                g.setClip(i+offAnim, ladoTile, ladoTile, ladoTile);
                g.drawImage(TilesS,i+(offAnim)-ladoTile ,ladoTile,Graphics.TOP|Graphics.LEFT);
                g.setClip(i+offAnim, ladoTile * 3, ladoTile, ladoTile);
                g.drawImage(TilesS,i+ offAnim,ladoTile * 3,Graphics.TOP|Graphics.LEFT);
            }
            
            for (int i = -ladoTile; i < (width+ladoTile*2);i+=ladoTile)
            {
                if (tk > timmingGame)
                {
                    if (espF < 2) espF++;
                    else espF = 0;
                }
                
                // Explosion frames (espF 0..2) are drawn only to the right of the player.
                if (i > (kx+ladoPlayer))
                {
                    g.setClip(i, ky, ladoTile, ladoTile);
                    g.drawImage(Explo,i-(espF*ladoTile),ky,Graphics.TOP|Graphics.LEFT);
                }
            }
            
            exploTime++;
            // kx is width+ladoPlayer-exploTime, so on a 176-pixel screen the walk ends once
            // exploTime reaches 272 and kx falls to -64.
            kx  = width+ladoPlayer-exploTime;
            ky = ladoTile*2;
            
            pintaPlayer(g,ng,0,0);
            
            if (offAnim < ladoTile-2) offAnim+=2;
            else offAnim = 0;
            
            // last stays false for as long as the walk continues.
            last = false;
        }
        else
        {
            TilesS  = null;
            TilesT  = null;
            Keko = null;
            Fondo = null;
            Explo = null;
            Mini  = null;
            Patron = null;
            Malos = null;
            Boss = null;
            
            try {
                Fondo = Image.createImage("/fin.png");
            } catch(java.io.IOException ioE){}
        
            last = true;
        }
    }
    
    /**
     * Draws the two-line text box for level index nmsg; when msgMalo is 1 or more the boss text is
     * used with a different box colour and msgMalo moves to 2.
     */
    public void pintaMensa(Graphics g,int nmsg)
    {
        String t1 = "",t2 = "";
            
        if (msgMalo >= 1)
        {
        	t1 = msgBoss[nmsg][0];
            t2 = msgBoss[nmsg][1];
            msgMalo = 2;
        }
        else
        {
        	t1 = msgIni[nmsg][0];
            t2 = msgIni[nmsg][1];
        }
        
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
        g.setClip(10,30,width,50);
        if (msgMalo >= 1)
        g.setColor(0xcad7b4);
        else
        g.setColor(0xeeeeee);
        g.fillRoundRect(12,32,width-24,46,15,15);
        g.setColor(0);
        g.drawRoundRect(10,30,width-21,49,15,15);
        g.drawRoundRect(11,31,width-23,47,15,15);
        g.drawString(t1,width/2, 50, Graphics.BASELINE|Graphics.HCENTER);
        g.drawString(t2,width/2, 65, Graphics.BASELINE|Graphics.HCENTER);
    }
    
    /**
     * Draws object i at screen sx, sy clipped to one tile; tipo picks the strip, and for enemies
     * and bosses dirM 1 draws frames as stored while other values flip them.
     */
    public void pintaMovil(Graphics g, DirectGraphics ng, int sx, int sy, int tipo, int i, int dirM)
    {
    	g.setClip(sx,sy,ladoTile,ladoTile);
            
    	switch (tipo)
    	{
        	case 0: g.drawImage(TilesS,sx - 10*ladoTile,sy,Graphics.TOP|Graphics.LEFT);
        	break;
        	case 1:
            	if (dirM == 1)
            		g.drawImage(Malos,sx-(mFrames[moviles[i][12]] * ladoTile),sy, Graphics.TOP|Graphics.LEFT);
            	else
            		ng.drawImage(Malos,sx-(mFrames[moviles[i][12]] * ladoTile),sy, Graphics.TOP|Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        	break;
        	case 2: g.drawImage(TilesT,sx-(2 * ladoTile),sy,Graphics.TOP|Graphics.LEFT);
        	break;
        	case 5:
        	{
        		// Type 5 health bar: [6] out of 15 as a percent; [6] 9 gives 60 and a 24-pixel
        		// fill in the 50-75 colour.
        		int perm  = (moviles[i][6]*100/15);
                int perms = (perm * ladoTile)/100;
                    
                if (dirM == 1)
            	    g.drawImage(Boss,sx-(bFrames[moviles[i][12]] * ladoTile),sy, Graphics.TOP|Graphics.LEFT);
            	else
            	    ng.drawImage(Boss,sx-(bFrames[moviles[i][12]] * ladoTile),sy, Graphics.TOP|Graphics.LEFT,DirectGraphics.FLIP_HORIZONTAL);
                    
                g.setClip(sx,sy-ladoTile/2,ladoTile+2,4);
                g.setColor(0x6600);
                g.drawRect(sx  , sy-ladoTile/2,ladoTile+1,3);
                    
                if (perm > 75) g.setColor(0xaa00);
                if (perm <= 75 && perm > 50) g.setColor(0xaa8800);
                if (perm <= 50 && perm > 25) g.setColor(0xcc5500);
                if (perm <= 25) g.setColor(0xcc0000);
                    
                g.fillRect(sx+1, sy-ladoTile/2 +1, perms, 2);
        	}
        	break;
        	case 6:
        	{
        		// Type 6 takes ladoTile/2, 20, as full: [6] 10 gives 50 percent and a 20-pixel
        		// fill in the 25-50 colour.
        		int perm  = (moviles[i][6]*100/ (ladoTile/2));
                int perms = (perm * ladoTile)/100;
                    
                if (dirM == 1)
            	    g.drawImage(Boss,sx-bFrames[moviles[i][12]] * ladoTile,sy, Graphics.TOP|Graphics.LEFT);
            	else
            	    ng.drawImage(Boss,sx-bFrames[moviles[i][12]] * ladoTile,sy, Graphics.TOP|Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    
                g.setClip(sx,sy-ladoTile/2,ladoTile+2,4);
                g.setColor(0x6600);
                g.drawRect(sx  , sy-ladoTile/2,ladoTile+1,3);
                    
                if (perm > 75) g.setColor(0xaa00);
                if (perm <= 75 && perm > 50) g.setColor(0xaa8800);
                if (perm <= 50 && perm > 25) g.setColor(0xcc5500);
                if (perm <= 25) g.setColor(0xcc0000);
                    
                g.fillRect(sx+1, sy-ladoTile/2 +1, perms, 2);
        	}
        	break;
    	}
    }
    
    /**
     * Draws frame pFrames[fActual] 8 pixels below ky, flipped by facing and action, then draws
     * tile 24 over the player for neighbouring cells with map code 26 or 27.
     */
    public void pintaPlayer(Graphics g, DirectGraphics ng, int ox,int oy)
    {
        int sx =  kx - ox, sy = ky - oy;
        g.setClip(sx,sy+8,ladoPlayer, ladoPlayer);
        int modo = 0;
            
        // Frame 8 while facing left is replaced by 9 and drawn flipped.
        if (fActual == 8 && !dirP)
        {
        	fActual = 9;
            modo = DirectGraphics.FLIP_HORIZONTAL;
        }
            
        if ((lanza || pega || empuja)&& !dirP) modo = DirectGraphics.FLIP_HORIZONTAL;
        // sobreEscudo frames are flipped when dirP is true, the opposite of the action frames
        // above.
        if (sobreEscudo && dirP) modo = DirectGraphics.FLIP_HORIZONTAL;
            
        ng.drawImage(Keko,sx-pFrames[fActual]*ladoPlayer,sy+8,Graphics.TOP|Graphics.LEFT,modo);
            
        // Scans the 3x3 cells around the player; each one with code 26 or 27 gets drawing tile 24
        // at its own cell position, covering the sprite.
        for (int n = -1; n <= 1; n++)
            for (int m = -1; m <= 1; m++)
            {
            	int t = dimeTile( (kx+m*ladoTile) / ladoTile, (ky+n*ladoTile) / ladoTile);
                    
                if ( t == 26 || t == 27)
                {
                	int difX = kx - (kx/ladoTile)*ladoTile;
                    int difY = ky - (ky/ladoTile)*ladoTile;
                    pintaTile(g,24,(kx+m*ladoTile)-ox-difX, (ky+n*ladoTile)-oy-difY);
                }
            }
    }
    
    /**
     * Draws the top bar: a repeated pattern, lives, pickups collected over total, carried keys,
     * and a health bar beneath.
     */
    public void pintaStatus(Graphics g)
    {
        String s = ""+parent.lives;
        String s2 = ""+(tcogo-cogollos);
        String s3 = ""+(tcogo);
        String s4 = "/";
        
        // Each count is drawn as a single char, its first, and every text is drawn twice, one
        // pixel apart, as a dark shadow under yellow.
        char c = s.charAt(0);
        char c2 = s2.charAt(0);
        char c3 = s3.charAt(0);
        char c4 = s4.charAt(0);
        
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        
        for (int i = 0; i < width; i+=20)
        {
            g.setClip(i, 0, 20, 21);
            g.drawImage(Patron,i, 0, Graphics.TOP|Graphics.LEFT);
        }
        
        g.setClip(5,3,16,16);
        g.drawImage(Mini,5,3,Graphics.TOP|Graphics.LEFT);
        
        g.setClip(50,3,16,16);
        g.drawImage(Mini,34,3,Graphics.TOP|Graphics.LEFT);
        
        g.setClip(25,3,width,16);
        g.setColor(0);
        g.drawChar('X',26,6,Graphics.TOP|Graphics.LEFT);
        g.drawChar(c,36,6,Graphics.TOP|Graphics.LEFT);
        g.drawChar(c2,70,6,Graphics.TOP|Graphics.LEFT);
        g.drawChar(c4,80,6,Graphics.TOP|Graphics.LEFT);
        g.drawChar(c3,87,6,Graphics.TOP|Graphics.LEFT);
        
        g.setColor(0xffff00);
        g.drawChar('X',25,5,Graphics.TOP|Graphics.LEFT);
        g.drawChar(c,35,5,Graphics.TOP|Graphics.LEFT);
        g.drawChar(c2,69,5,Graphics.TOP|Graphics.LEFT);
        g.drawChar(c4,79,5,Graphics.TOP|Graphics.LEFT);
        g.drawChar(c3,86,5,Graphics.TOP|Graphics.LEFT);
        
        // Carried keys ([3] 1) appear at 16-pixel steps from x 100, type 0 using Mini column 2 and
        // type 1 column 3.
        for (int i = 0;i<llaves.length; i++)
        {
        	if ( llaves[i][3] == 1 )
            {
            	g.setClip(100+i*16,3,16,16);
                
                if (llaves[i][0] < 1)
                    g.drawImage(Mini,100+i*16-32,3,Graphics.TOP|Graphics.LEFT);
                else
                    g.drawImage(Mini,100+i*16-48,3,Graphics.TOP|Graphics.LEFT);
            }
        }
        
        // The bar scales health to width-2; health 60 on a 176-wide screen fills 104 pixels in the
        // 51-75 colour.
        int porEnergia = ( parent.health*(width-2) )/100;
        
        g.setClip(0,20,width,6);
        g.setColor(0);
        g.drawRect(0,20,width-1,5);
        
        if (parent.health > 75) g.setColor(0xff00);
        else if (parent.health > 50) g.setColor(0xffff00);
        else if (parent.health > 25) g.setColor(0xf28d21);
        else g.setColor(0xff0000);
        
        g.fillRect(1,21,porEnergia,4);
    }
    
    
    /**
     * Draws drawing index tile at x, y: most indices use TilesS column tile, the listed ones
     * compose TilesS and TilesT or a colour fill, 10 and -1 draw nothing, and values of -2 or less
     * fill the cell with 0x00AEEF.
     */
    public void pintaTile(Graphics r, int tile, int x,int y)
    {
    	r.setClip(x, y, ladoTile, ladoTile);
        
        if (tile >= 0)
        {
        	switch(tile)
         	{
            	case 10:
            	break;
            	case 15:
                	r.drawImage(TilesS,x -(4*ladoTile),y,Graphics.TOP|Graphics.LEFT);
                    r.drawImage(TilesT,x -(4*ladoTile),y,Graphics.TOP|Graphics.LEFT);
            	break;
            	case 40:
                	r.drawImage(TilesS,x -(7*ladoTile),y,Graphics.TOP|Graphics.LEFT);
                	r.drawImage(TilesT,x -(0*ladoTile),y,Graphics.TOP|Graphics.LEFT);
            	break;
            	case 41:
                	r.setColor(0x00AEEF);
                    r.fillRect(x, y, ladoTile, ladoTile);
                    r.drawImage(TilesS,x -(11*ladoTile),y,Graphics.TOP|Graphics.LEFT);
            	break;
            	case 20:
                	r.drawImage(TilesT,x -(0*ladoTile),y,Graphics.TOP|Graphics.LEFT);
            	break;
            	case 21:
                	r.drawImage(TilesT,x -(1*ladoTile),y,Graphics.TOP|Graphics.LEFT);
            	break;
            	case 22:
                	r.drawImage(TilesT,x -(2*ladoTile),y,Graphics.TOP|Graphics.LEFT);
            	break;
            	case 23:
                	r.drawImage(TilesT,x -(3*ladoTile),y,Graphics.TOP|Graphics.LEFT);
            	break;
            	case 24:
                	r.drawImage(TilesT,x -(4*ladoTile),y,Graphics.TOP|Graphics.LEFT);
            	break;
            	case 25:
            	    r.setColor(0x00AEEF);
            	    r.fillRect(x, y, ladoTile, ladoTile);
                	r.drawImage(TilesT,x -(4*ladoTile),y,Graphics.TOP|Graphics.LEFT);
            	break;
            	case 26:
                	r.drawImage(TilesS,x -(11*ladoTile),y,Graphics.TOP|Graphics.LEFT);
            	break;
            	case 28:
                	r.drawImage(TilesT,x -(6*ladoTile),y,Graphics.TOP|Graphics.LEFT);
            	break;
            	case 29:
                	r.drawImage(TilesT,x -(5*ladoTile),y,Graphics.TOP|Graphics.LEFT);
            	break;
            	default:
                	r.drawImage(TilesS,x -(tile*ladoTile),y,Graphics.TOP|Graphics.LEFT);
            	break;
            }
        }
        else if (tile <= -2)
        {
        	r.setColor(0x00AEEF);
            r.fillRect(x, y, ladoTile, ladoTile);
        }
    }
    
    /**
     * Rebuilds mapa with the char at index pos-1 replaced, where pos is ny*35+nx, so callers pass
     * the column after the one to change; ntile 100 writes the code found at pos plus 100 instead
     * of a fixed code.
     */
    public void ponTile(int nx, int ny, int ntile)
    {
    	int pos = ((ny*35)+nx);
        
        String t1 = mapa.substring(0,pos-1);
        String t2 = mapa.substring(pos);
        char c = mapa.charAt(pos);
        
        int c2 = 0;
        
        if (ntile == 100)
            c2 = (int)c+100;
        else
            c2 = ntile;
                
        String f = t1+(char)c2+t2;
        
        mapa = f;
    }
    
    /**
     * Places a new key of type ty at tile yx, yy in the first row whose type, column and row are
     * all 0, and counts it in numLlaves; updateObjetos uses it when a type-5 enemy is removed.
     */
    public void ponllave(int yx, int yy, int ty)
    {
    	for ( int i = 0; i<llaves.length; i++ )
        {
        	if (llaves[i][0] == 0 && llaves[i][1] == 0 && llaves[i][2] == 0)
            {
            	llaves[i][0] = ty;
                llaves[i][1] = yx;
                llaves[i][2] = yy;
                llaves[i][3] = 0;
                numLlaves++;
                break;
            }
         }
    }
    
    /**
     * Parses datos: ten-value records into moviles up to a 255, three-value records into llaves up
     * to the next 255, then start column, start row, pickup total and graphics pack.
     */
    public void procesaData()
    {
    	finObj = 0; //Final de objetos
        int i = 0,j = 0,k = 0; // i para recorrer toda la cadena, j para posicion actual en array, k para el campo actual
        int d = (int)datos.charAt(i);
        int di = d;
            
        while ( di != 255 )
        {
        	moviles[j][k] = di;
        	// k stops at moviles[j].length-8, index 9, so fields 0..9 come from the file; the
        	// current tile [10], [11] starts at the record's first tile [1], [2].
        	if ( k < (moviles[j].length-8) )
            	k++;
        	else
        	{
        		k = 0;
                moviles[j][10] = moviles[j][1];
                moviles[j][11] = moviles[j][2];
                
                // After 50 records j wraps to 0 and later records overwrite the first ones.
                if ( j < (moviles.length-1) )
                	j++;
                else
                	j = 0;
        	}
                
            i++;
            d = (int)datos.charAt(i);
            di = d;
        }
            
        // finObj counts complete records; a record cut short by the 255 is left partly filled and
        // outside the count.
        finObj = j;
            
        i++;
        d = (int)datos.charAt(i);
        di = d;
        k = 0; // for llaves
        j = 0;
            
        while ( di != 255 )
        {
        	llaves[j][k] = di;
        	// Each key takes type, column and row; [3] is set to 0, meaning still on the map.
        	if ( k < (llaves[j].length-2) )
            	k++;
        	else
        	{
            	k = 0;
                llaves[j][3] = 0;
                if ( j < (llaves.length-1) )
                	j++;
                else
                	j = 0;
            }
                
            i++;
            d = (int)datos.charAt(i);
            di = d;
        }
            
        numLlaves = j;
            
        i++;
        d = (int)datos.charAt(i);
        di = d;
        // The start position is stored in tiles and turned into pixels, e.g. 3 becomes 120.
        kx = di*ladoTile;
            
        i++;
        d = (int)datos.charAt(i);
        di = d;
        ky = di*ladoTile;
            
        i++;
        d = (int)datos.charAt(i);
        di = d;
        tcogo = di;
        cogollos = di;
            
        i++;
        d = (int)datos.charAt(i);
        gfxPack = (int)d;
    }

    
    /**
     * When the cell under iX, iY has code 24, rewrites the map through ponTile's 100 mode and
     * appends a type-2 row at column iX-1, row iY+1 with zero speeds, which updateObjetos then
     * drops under gravity.
     */
    public void rompeCadena()
    {
        if (dimeTile(iX,iY+1) == 24)
        {
            ponTile(iX+1,iY+1,100); // +1 porque ponTile escribe en la posicion anterior
                
            dirE = false;
            moviles[finObj][0] = 2;
                
            moviles[finObj][1] = iX-1;
            moviles[finObj][2] = iY+1;
                
            moviles[finObj][3] = 0;
            moviles[finObj][4] = 0;
                
            moviles[finObj][5] = 0;
            moviles[finObj][6] = 0;
                
            moviles[finObj][7] = 0;
            moviles[finObj][8] = 0;
                
            moviles[finObj][9] = 0;
            moviles[finObj][15] = 0;
            
            moviles[finObj][10] = iX-1;
            moviles[finObj][11] = iY+1;
                
            objAct = finObj;
                
            finObj++;
        }
    }
    
    /**
     * One tick of the timers used outside play: tk passing 20 sets listo on the level screen, mt
     * passing 50 hides the message, and a repaint is requested.
     */
    public void run()
    {
        if (cambia)
        {
        	if (tk > 20)
            	listo = true;
        	else
            	tk++;
        }
            
        if (mensa)
        {
        	if (mt > 50)
            {
            	mensa = false;
                mt = 0;
            }
        	else
            	mt++;
        }
        
        repaint();
    }
    
    /**
     * Advances fActual once every timmingGame+1 calls using tk; with timmingGame 0 that is every
     * second call; normal animations loop back to iFrame, while lanza or pega hold on fFrame.
     */
    public void sincro()
    {
        if (tk > timmingGame )
        {
        	if (!lanza && !pega)
            	fActual = (fActual < fFrame) ? fActual + 1 : iFrame;
        	else
            	fActual = (fActual < fFrame) ? fActual + 1 : fFrame;
                
            tk = 0;
        }
        else tk++;
    }
    
    
    /**
     * Advances enemy i's state [9]: 0 runs vidaMalo, 10 plays the hit sequence, any other state
     * shows a fixed frame; r is a random wait, 0..100 for type 1 and 0..20 otherwise, that
     * vidaMalo uses to space attacks.
     */
    public void sincroMalo(int i, int dirM)
    {
    	int r = moviles[i][0] == 1 ? parent.randomInRange(0,100) : parent.randomInRange(0,20);
        int time = 0;
        switch(moviles[i][9])
        {
            case 0: vidaMalo(i, dirM, time, r);
            break;
            case 10:
            	moviles[i][12] = moviles[i][13] = moviles[i][14] = dirM == 1 ? 16 : 18;
                moviles[i][16]++;
            
                // For the first nine ticks of a hit the enemy slides one pixel per tick in the
                // player's dirP direction, moving to the next tile when [7] passes a cell edge.
                if (moviles[i][16] < 10)
            	{
            		if (dirP)
                	{
						if (moviles[i][7] < ladoTile-1)
                        	moviles[i][7]++;
                        else
                        {
                        	moviles[i][7] = 0;
                            moviles[i][10]++;
                        }
                    }
                    else
                    {
                    	if (moviles[i][7] > 0)
                        	moviles[i][7]--;
                        else
                        {
                        	moviles[i][7] = ladoTile-1;
                            moviles[i][10]--;
                        }
                    }
                } else {
                    quita = -1;
                    // With no lives left ([6] 0) it shows frame 17 or 19 through tick 19, then
                    // frame 20 and records itself in quita; otherwise it loses one life and
                    // returns to state 0.
                    if (moviles[i][6] == 0)
                        if (moviles[i][16] < 20 && moviles[i][16] > 9)
                    		moviles[i][12] = moviles[i][13] = moviles[i][14] = dirM == 1 ? 17 : 19;
                		else
                		{
                    		moviles[i][12] = moviles[i][13] = moviles[i][14] = 20;
                        	quita = i;
                    	}
                    else{
                        moviles[i][6]--;
                        moviles[i][9] = 0;
                    }
                }
            break;
            default:
            	// Here [9] is nonzero, so dirM becomes 1 and frame 5 is set every time.
            	dirM = moviles[i][9] == 0 ? 0 : 1;
                moviles[i][12] = moviles[i][13] = moviles[i][14] = (dirM == 0 || dirM == 2) ? 1 : 5;
        	break;
        }
    }
    
    /**
     * Swaps start and target tiles so [3], [4] hold the point now moved toward; called when an
     * object reaches its target.
     */
    public void swapMovil(int i )
    {
    	int qx = moviles[i][3];
        int qy = moviles[i][4];
        moviles[i][3] = moviles[i][1];
        moviles[i][4] = moviles[i][2];
        moviles[i][1] = qx;
        moviles[i][2] = qy;
    }
    
    /**
     * Moves each live bullet 6 pixels (left for direction 1, right otherwise), frees it on a solid
     * cell or a player hit, and draws it as a 4-pixel line when near the screen; a bullet freed
     * this frame is still drawn once.
     */
    public void updateBalas(Graphics g, int ox, int oy)
    {
    	for (int i = 0; i < (balas.length-1); i++)
        {
            if (balas[i][0] != 0)
            {
            	if ( balas[i][3] == 1 )
            		balas[i][1] -= 6;
            	else
              		balas[i][1] += 6;
                
            	int bx =  balas[i][1] / ladoTile;
                int by =  balas[i][2] / ladoTile;
                int m = dimeTile(bx, by);
                
            	if ( (m > 1 && m < 20) || colisionBala(i) )
                	balas[i][0] = 0;
                
               	int sx = balas[i][1] - ox;
                int sy = balas[i][2] - oy;
                    
               	if(sx >= -ladoTile && sx < width && sy >= -ladoTile && sy < height)
               	{
                  	g.setClip(sx,sy,4,4);
                 	g.setColor(0xffffff);
                	g.drawLine(sx,sy,sx+4,sy);
               	}
          	}
      	}
    }
    
    /**
     * Moves the thrown object out toward fE and back toward iE, 8 pixels per frame, testing the
     * cell ahead with colisionTile and enemies with colisionMalos; lanza ends once it is back.
     * Code 8 starts an explosion and turns it, code 11 calls rompeCadena, other solid codes turn
     * it back.
     */
    public void updateEscudo(Graphics g, int ox, int oy)
    {
    	int t = colisionTile(eX,ky,20,4);
                    
    	if (t > 1 && t < 20)
    	{
    		switch(t) {
    		case 8:
    	    	explo = true;
            	espF = 0;
        		// Because of ponTile's column shift this writes code 1 into the hit cell iX, iY
        		// itself.
        		ponTile(iX+1,iY,1);
        		espX = iX;
            	espY = iY;
            	dirE = !dirE;
        	break;
        	case 11:
            	rompeCadena();
        	break;
        	default:
            	dirE = false;
        	}
    	}
        else
        	colisionMalos(eX,ladoPlayer,0);
        
        if (dirE)
        {
            if (dirP)
            {
                if (eX < fE) eX+=ladoPlayer/4;
                else dirE = false;
            }
            else
            {
                if (eX > fE) eX-=ladoPlayer/4;
                else dirE = false;
            }
        }
        else
        {
            if (dirP)
            {
                if (eX > iE) eX-=ladoPlayer/4;
                else lanza = false;
            }
            else
            {
                if (eX < iE) eX+=ladoPlayer/4;
                else lanza = false;
            }
        }
        
        // iE and fE follow the current kx each frame, so the return point tracks the player.
        if (dirP) iE = kx+ladoPlayer/2;
        else iE = kx - ladoPlayer/2;
        
        if (dirP) fE = kx + width/2;
        else fE = kx - width/2;
             
        pintaEscudo(g,ox,oy);
    }
    
    /**
     * Grows a ring from the centre of cell espX, espY by 4 pixels of radius per frame; a ring edge
     * crossing the player costs 30 health and a push of 20, and both edges are tested against
     * enemies; it ends when exploTime reaches ladoPlayer/2, 16.
     */
    public void updateExplosion(Graphics g, DirectGraphics ng, int ox, int oy)
    {
    	exploTime++;
        
        int sx = espX*ladoTile - ox;
        int sy = espY*ladoTile - oy;
        int sxK = kx - ox;
        int syK = ky - oy;
            
       	// For exploTime 5 the ring's box starts 20 pixels left of and above the cell centre and is
       	// 40 pixels across.
       	int iniX = (sx+(ladoTile/2))-(exploTime*4);
       	int iniY = (sy+(ladoTile/2))-(exploTime*4);
            
       	int reX = exploTime*8;
       	int reY = exploTime*8;
            
       	g.setClip(iniX, iniY,reX+2,reY+2);
       	g.setColor(0xffaa00);
       	g.drawArc(iniX,iniY,reX,reY,0,360);
            
       	if ( ( ((iniX < sxK+ladoPlayer && iniX > sxK+5)||(iniX+reX > sxK+5 && iniX+reX < sxK+ladoPlayer)) && (syK >= iniY && syK+ladoPlayer <= iniY+reY)) )
        {
        	dirEmp = (iniX < sxK+ladoPlayer && iniX > sxK+ladoPlayer/2);
            parent.health -= 30;
            empuje = 20;
            empuja = true;
        }
            
       	colisionMalos(iniX+ox, 0, (espY*ladoTile) - exploTime*4);
        colisionMalos(iniX + reX +ox, 0, (espY*ladoTile) + exploTime*4);
            
       	// The explosion sprite advances every third frame through columns 0..2.
       	if (espF < 3)
        {
        	g.setClip(sx,sy,ladoTile,ladoTile);
            g.drawImage(Explo,sx-espF*ladoTile,sy,Graphics.TOP|Graphics.LEFT);
                
            if (exploTime %3 == 0) espF++;
        }
                
        explo = (exploTime < (ladoPlayer/2));
        if (!explo) exploTime = 0;
    }
        
    public void updateLlave(Graphics g, int ox, int oy)
    {
    	for ( int i = 0; i < numLlaves; i++ )
            {
            	// Keys are drawn ladoTile/4 into their cell across and ladoMini*1.5 down.
            	int sx = (llaves[i][1]*ladoTile) - ox + (ladoTile/4);
                int sy = (llaves[i][2]*ladoTile) - oy + (ladoMini/2)+ladoMini;
                
                // Touching the tile of a key still at 0 picks it up ([3]=1). Only keys at 0 are drawn.
                if ( ((kx+ladoMini)/ladoTile == llaves[i][1]) && (ky/ladoTile == llaves[i][2]) && llaves[i][3] == 0 ) llaves[i][3] = 1;
                
                if (sx >= -ladoTile && sx < width && sy >= -ladoTile && sy < height && llaves[i][3] == 0 )
                {
                	g.setClip(sx,sy,ladoMini,ladoMini);
                    
                    if (llaves[i][0] == 0)
                    	g.drawImage(Mini,sx-(ladoMini*2),sy,Graphics.TOP|Graphics.LEFT);
                    else
                    	g.drawImage(Mini,sx-(ladoMini*3),sy,Graphics.TOP|Graphics.LEFT);
                }
            }
    }
    
    /**
     * Steps each object in rows 0..finObj-1: moves walkers and carriers between their endpoints,
     * drops type-2 objects, wakes, runs and animates enemies, finds the object under the player
     * and draws what is on screen, then removes the enemy recorded in quita.
     */
    public void updateObjetos(Graphics g, DirectGraphics ng, int ox, int oy)
    {
    	for (int i = 0; i < finObj; i++)
        {
        	int obvx = moviles[i][5];
            int obvy = moviles[i][6];
            
        	// dtX and dtY are 0 toward a larger endpoint, 1 toward a smaller one, and dtX 2 when
        	// stopped (equal endpoints or state 2); type 2 always takes the falling branch in y.
        	int dtX = (moviles[i][3]  > moviles[i][1]) ? 0 : 1;
            int dtY = (moviles[i][4]  > moviles[i][2]) ? 0 : 1;
            
        	dtX = ((moviles[i][3]  != moviles[i][1]) && moviles[i][9] != 2) ? dtX : 2 /*Ninguna direccion, parao*/;
        	if ( moviles[i][0] == 2 /* Cadena */) dtY = 2;
            
        	if (moviles[i][15] == 0 && moviles[i][9] == 0 && !mensa)
        	{
            	switch (dtX)
            	{
                	case 0:
                    // Offset [7] grows by the speed up to the cell edge, then tile [10] advances;
                    // with start 5 and target 8, the edge of tile 7 gives 9 > 8, so the endpoints
                    // swap and the object heads back from offset 39.
                    if (moviles[i][7] < ladoTile-1-obvx)
                    	moviles[i][7] += obvx;
                	else
                    {
                    	moviles[i][7] = 0;
                        
                        if ((moviles[i][10] + 2) > moviles[i][3])
                        {
                        	swapMovil(i);
                            dtX = 1;
                            moviles[i][7] = ladoTile-1;
                        }
                        else if ( moviles[i][0] != 2 ) moviles[i][10]++; // Para las cadenas...
                        
                    }
                    break;
                    case 1:
                    if (moviles[i][7] > 0+obvx)
                    	moviles[i][7] -= obvx;
                    else
                    {
                    	moviles[i][7] = ladoTile-1;
                        if ( (moviles[i][10] - 1) < moviles[i][3])
                        {
                        	swapMovil(i);
                            dtX = 0;
                            moviles[i][7] = 0;
                        }
                        else if ( moviles[i][0] != 2 ) moviles[i][10]--; // Para las cadenas...
                    }
                    break;
                }
                
                if (moviles[i][0] == 2 && !mensa)
                {
                	switch (dtY)
                	{
                    	case 0:
                    	if (moviles[i][8] < ladoTile-1-obvx)
                        	moviles[i][8] += obvy;
                    	else
                    	{
                        	moviles[i][8] = 0;
                            if ((moviles[i][11] + 1) > moviles[i][4])
                            {
                            	swapMovil(i);
                                moviles[i][8] = ladoTile-1;
                            }
                            else
                            	moviles[i][11]++;
                        }
                        break;
                        case 1:
                        if (moviles[i][11] > 0+obvx)
                        	moviles[i][8] -= obvy;
                        else
                        {
                        	moviles[i][8] = ladoTile-1;
                            if ((moviles[i][11] - 1) < moviles[i][4])
                            {
                            	swapMovil(i);
                                moviles[i][8] = 0;
                            }
                            else
                            	moviles[i][11]--;
                        }
                        break;
                        case 2:
                        // When the cell one down and one right is solid, the row is cleared, a
                        // code-24 cell is written at column [10]+1, row [11], and finObj shrinks.
                        if ( (dimeTile(moviles[i][10]+1,moviles[i][11]+1) > 1 && dimeTile(moviles[i][10]+1,moviles[i][11]+1) < 20) )
                        {
                        	ponTile(moviles[i][10]+2,moviles[i][11],24);
                        	moviles[i][11] = moviles[i][10] = moviles[i][8] = moviles[i][2] = moviles[i][1] = moviles[i][0] = 0;
                            objAct = 0;
                            finObj--;
                        }
                        else
                        {
                        	// Otherwise the object falls: vyob grows by gravedad each frame and
                        	// feeds [6], which is added to offset [8] until the next row.
                        	vyob += gravedad;
                            moviles[i][6] += vyob;
                            if (moviles[i][8] < ladoTile-1-moviles[i][6])
                        		moviles[i][8] += moviles[i][6];
                            else
                            {
                            	moviles[i][8] = 0;
                                moviles[i][11]++;
                            }
                        }
                        break;
                	}
                }
            }
            else
            {
            	int absX = Math.abs(moviles[i][10]-(kx/ladoTile));
                    
                // An idle enemy ([9] above 0, not hit) wakes into mode 1 when the player is on its
                // row, right of its start column and within three tiles.
                if ( moviles[i][9] > 0 && moviles[i][11] == (ky/ladoTile) && (( kx/ladoTile > moviles[i][1] ) && moviles[i][9] != 10 && absX < 4) )
                {
                	moviles[i][9] = 0;
                    moviles[i][15] = 1;
                    moviles[i][14] = moviles[i][13] = moviles[i][12] = 10;
                }
            }
                
            if ( (moviles[i][0] == 1 || moviles[i][0] == 5 || moviles[i][0] == 6) && !mensa)
            {
            	malosIA(i,dtX);
                sincroMalo(i,dtX);
            }
                
            int sx = moviles[i][10]*ladoTile + moviles[i][7] - ox;
            int sy = moviles[i][11]*ladoTile + moviles[i][8] - oy;
                
            if(sx >= -ladoTile && sx < width && sy >= -ladoTile && sy < height)
            {
            	// A boss fully on screen shows its message once, while msgMalo is still 0.
            	if (  sx+ladoTile < width && sy+ladoTile < height && msgMalo == 0 && (moviles[i][0] == 5 || moviles[i][0] == 6) )
                {
                	msgMalo = 1;
                    mensa = true;
                }

            	// Only types 0 and 2 are tested as carriers, and while riding one only that one,
            	// so another object cannot clear enMovil.
            	if ( (moviles[i][0] == 0 || moviles[i][0] == 2) && (bajoK < 0 || i == bajoK) )
             	{
                	int pie = ky+ladoTile+vy;
                	int pxm = moviles[i][10]*ladoTile + moviles[i][7];
                	int pym = moviles[i][11]*ladoTile + moviles[i][8];
                    
                	// The feet, pie = ky+ladoTile+vy, must lie in [pym, pym+10+vy) with horizontal
                	// overlap; ky 200, vy 0 and pym 240 give pie 240, which counts.
                	if ( (kx+(ladoPlayer-4) >= pxm) && (kx+2 <= pxm+ladoTile) )
                    {
                      		 // Colisiona en Y...
                    	if ( (pie >= pym) && (pie < pym+10+vy) )
                    		enMovil = true;
                    	else
                    		enMovil = false;
                    }
                    else
                   		enMovil = false;

		            if (enMovil)
			            bajoK = i;
			        else
		    	      	bajoK = -1;
					}

                pintaMovil(g,ng,sx,sy,moviles[i][0],i,dtX);
            }
        }
            
        // Removal waits until the loop ends so row indices stay stable; a type-5 enemy leaves a
        // type-1 key at its tile, and type 6 ends the game instead.
        if (quita >= 0)
        {
        	if (moviles[quita][0] != 6 )
            {
            	if ( moviles[quita][0] == 5 )
            		ponllave(moviles[quita][10],moviles[quita][11],1);
                    
                moviles = parent.removeRow(moviles,quita);
                finObj--;
                picolos++;
                quita = -1;
            }
            else
            	finGame = true;
        }
    }
    
    /**
     * One player frame: action animation and thrown object, the pulsada key, hazard and health
     * checks, knockback, vertical motion or landing, pickups, then drawing and any explosion.
     */
    public void updatePlayer(Graphics g, DirectGraphics ng, int ox, int oy)
    {
    	if (lanza || pega)
            sincro();
            
        if (lanza && (fActual == 13 || fActual == 15))
        	updateEscudo(g,ox,oy);
        
        // cubierto must be set again by the down key each frame; any other frame leaves the player
        // uncovered.
        cubierto = false;
            
        checkEscalera();
            
        switch(pulsada)
        {
        	case 0: // Nada
            // With no key the idle frame comes from the facing or escalera range, and a running
            // hit lasts about four more idle frames before pega ends.
            if (!lanza && !pega)
            {
            	if (!escalera)
                	iFrame = dirP ? 0 : 4;
            	else
                	iFrame = 10;
                
            	fActual = iFrame+1;
            }
            if (pega)
            {
            	if ( tE > 2 )
            	{
            		pega = false;
                    tE = 0;
            	}
            	else
                	tE++;
            }
            if (cuerda)
            { vy = 0; cuerda = false;}
            sobreEscudo = false;
        	break;
        	case 2:
        	bajoK = -1;
            if (!lanza)
            {
            	if (!escalera)
            	{
                	// A jump needs vy 0 and no jump under way; it sets vy to -13 and lifts the
                	// player 5 pixels.
                	if (vy == 0 && !salta)
                	{
                    	salta = true;
                		vy -= 13;
                		ky -= 5;
                	}
            	}
            	else
            	{
                	centrarEscalera();
                    // Climbing moves 4 pixels only while the cell just above ky is still code 22,
                    // 23 or 42.
                    if ((dimeTile(kx/ladoTile,(ky-1)/ladoTile) == 22) || (dimeTile(kx/ladoTile,(ky-1)/ladoTile) == 23) || (dimeTile(kx/ladoTile,(ky-1)/ladoTile) == 42))
                    	ky -= 4;
                                
                    iFrame = 10;
                    fFrame = 11;
                    dirP = false;
                            
                    sincro();
            	}
            }
            else
            {
            	if (vy == 0)
                {
                	vy -= 13;
              		ky -= 5;
            	}
            }
      		break;
      		case 4:
      		checkPuerta(0);
            if (!lanza && !sobreEscudo)
            {
            	// Walking checks the cell 3 pixels ahead at foot height (ky+ladoPlayer) and moves
            	// 4 pixels only when it is not solid 2..19.
            	int t2 = dimeTile((kx-3)/ladoTile,(ky+ladoPlayer)/ladoTile);
                if (t2 < 2 || t2 > 19) kx -= 4;
                iFrame = 4;
                fFrame = 7;
                dirP = false;
                sincro();
            }
      	break;
      	case 5:
      	if (!lanza && !pega)
        {
      		// colisionTile probes 48 pixels right of kx when dirP is true and 16 left otherwise; a
      		// solid cell there makes this a hit (pega), anything else a throw.
      		int t = colisionTile(kx,ky,48,-16);
                    
            if (t > 1 && t < 20)
                pega = true;
                    
                if (pega)
                {
                	if (dirP)
                    {
                		iFrame = 16;
                		fFrame = 17;
                    }
                	else
                    {
                		iFrame = 18;
                		fFrame = 19;
                    }
                    
                    fActual = (fActual != iFrame) ? iFrame : fActual;
                        
                    if (t == 8)
                    {
                		explo = true;
                		espF = 0;
                			ponTile(iX+1,iY,1); //Apaga la TNT
                			espX = iX;
                			espY = iY;
                	}
                    
                    break;
                }
                    
                // Throw: eX starts half a sprite ahead and the turn point fE half a screen ahead.
                dirE = true;
                lanza = true;
                    
                if (dirP)
                eX = iE = kx+ladoPlayer/2;
                else
                eX = iE = kx - ladoPlayer/2;
                    
                if (dirP)
                fE = kx + width/2;
                else
                fE = kx - width/2;
                    
                if (dirP)
                {
                	iFrame = 12;
                    fFrame = 13;
                }
                else
                {
                	iFrame = 14;
                    fFrame = 15;
                }
                    
                fActual = (fActual != iFrame) ? iFrame : fActual;
            }
        break;
        case 6:
            checkPuerta(1);
            if (!lanza && !sobreEscudo)
            {
            	int t = dimeTile((kx+ladoPlayer+3)/ladoTile,(ky+ladoPlayer)/ladoTile);
                if (t < 2 || t > 19) kx += 4;
                iFrame = 0;
                fFrame = 3;
                dirP = true;
                sincro();
            }
        break;
        // Keys 7 and 9 hold a single frame (21 or 20) with sobreEscudo set and escalera cleared.
        case 7:
            escalera = false;
            dirP = false;
            fActual = 21;
            fFrame = 21;
            iFrame = 21;
            sobreEscudo = true;
        break;
        case 8:
            checkPuerta(2);
            if (!lanza)
            {
                // A code-23 cell sets cuerda: the player is centred and escalera cleared, so
                // neither crouch nor climb applies.
                cuerda = dimeTile((kx/ladoTile),(ky/ladoTile)) == 23;
                if (cuerda)
                {
                    centrarEscalera();
                    escalera = false;
                }
                
                if (!escalera)
                {
                    if (!cuerda)
                    {
                        cubierto = true;
                        iFrame = 8;
                        fFrame = 8;
                    }
                }
                else
                {
                    centrarEscalera();
                    // Descends 4 pixels while the cell below the player's centre is code 22 or 42.
                    if (dimeTile((kx+ladoPlayer/2)/ladoTile,(ky+ladoTile+1)/ladoTile) == 22 ||
                    dimeTile((kx+ladoPlayer/2)/ladoTile,(ky+ladoTile+1)/ladoTile) == 42)
                    ky += 4;

                    iFrame = 10;
                    fFrame = 11;
                    dirP = false;
                    
                    sincro();
                }
            }
        break;
        case 9:
            escalera = false;
            fActual = 20;
            fFrame = 20;
            iFrame = 20;
            dirP = true;
            sobreEscudo = true;
        break;
    }
        
    // Code 28 or 43 at body height after this frame's vy kills at once with frame 22; otherwise
    // health at or below 0 kills with frame 23.
    if (dimeTile(kx/ladoTile,(ky+vy+ladoPlayer/2)/ladoTile) == 28 ||
        dimeTile(kx/ladoTile,(ky+vy+ladoPlayer/2)/ladoTile) == 43)
        muerte(1);
	else if (parent.health <= 0)
        muerte(0);

    if (empuja)
        empujaKeko();
    
    // Keeps fActual inside the current range, since switching actions can leave it outside.
    fActual = fActual >= iFrame && fActual <= fFrame ? fActual : iFrame;
    
    if (vy > 0)
        salta=false;
    
    difY = ky - (ky/ladoTile)*ladoTile; // Offset difference Y
    
    int m3 = 0;
    
    if (!escalera)
    {
    	// tileIzq and tileDer are the columns under kx+3 and kx+ladoPlayer-4, the outer points of
    	// the feet.
    	int tileIzq = (kx + 3)/ladoTile;
        int tileDer = (kx + (ladoPlayer-4)) /ladoTile ;
        int tileCentro = (kx + ladoPlayer/2)/ladoTile;
        
        int m1 = dimeTile(tileIzq,(ky+ladoTile+vy)/ladoTile);
        int m2 = dimeTile(tileDer,(ky+ladoTile+vy)/ladoTile);
        
        m3 = dimeTile(tileCentro,(ky+ladoTile)/ladoTile);
        
        // Standing on code 25 starts a slide: each frame vy grows by gravedad and vx copies it
        // (plus 4 with sobreEscudo), moving the player down and right until the centre cell below
        // is no longer 25.
        if (m3 == 25)
        teja = true;
            
        if (teja)
        {
        	vy += gravedad;
            vx = vy;
            if (sobreEscudo)
                vx+=4;
            ky += vy; kx += vx;
                
                if (m3 != 25)
                teja = false;
        }
        else
        {
        	// Off the slide, vx drops by 4 unless sobreEscudo, is held at 0 or more, and otherwise
        	// loses 1 per animation tick.
        	if ( !sobreEscudo && vx > 0)
            vx-=4;
        	if (vx < 0) vx = 0;
        	else if (tk > timmingGame)
            {
        		if ( vx > 0 ) vx--;
                if ( vx < 0 ) vx = 0;
        	}

        	if ( (m1 >= 2 && m1 <= 19) || (m2 >= 2 && m2 <= 19) )
        	{
        		// Landing on solid costs vy-15 health above speed 15 (vy 20 costs 5), snaps ky to
        		// the row the feet reached and rounds kx down to a multiple of 4, the walk step
        		// size.
        		parent.health = vy > 15 ? parent.health - (vy - 15) : parent.health;
            	ky = (( (ky+vy) / ladoTile) * ladoTile);
                if (kx % 4 != 0)
                	kx -= kx %4;
                
            	vy = 0;
            	salta = false;
         	}
         	else
            	laGravedad(tileIzq,tileDer);

        }
    }
    else if (ky % 4 != 0)
    {
    	// On escalera ky is rounded down to a multiple of 4, e.g. 203 to 200, the climb step size.
    	ky -= ky%4;
    }
    
    // A code-24 cell at the left or right edge, with no code 11 directly above, is collected:
    // ponTile's shift writes code 30 into that cell, cogollos drops and health rises 15, capped at
    // 100 (80 becomes 95, 90 becomes 100).
    if ( (dimeTile(kx/ladoTile,ky/ladoTile) == 24) && dimeTile(kx/ladoTile,(ky/ladoTile)-1) != 11 )
    {
    	ponTile(kx/ladoTile+1, ky/ladoTile, 30);
        cogollos--;
        
        if (parent.health < 85)
        	parent.health += 15;
        else
        	parent.health = 100;
    }
    else if ( (dimeTile((kx+ladoPlayer)/ladoTile,ky/ladoTile) == 24) && dimeTile((kx+ladoPlayer)/ladoTile,(ky/ladoTile)-1) != 11 )
    {
    	ponTile(kx/ladoTile+2, ky/ladoTile, 30);
        cogollos--;
        
        if (parent.health < 85)
        	parent.health += 15;
        else
        	parent.health = 100;
    }
    
    pintaPlayer(g,ng,ox,oy);
    if (explo)
    	updateExplosion(g,ng,ox,oy);
    }
       
    /**
     * Places the camera so the player sits near the centre, clamped to the 34x30-tile map, draws
     * the visible cells, then updates and draws objects, keys, player and bullets in that order
     * with the camera offset.
     */
    public void updateScreen(Graphics g, DirectGraphics ng)
    {
        // For kx 400 on a 176-wide screen ix is 400-88+16 = 328, so drawing starts at column 8
        // shifted 8 pixels left.
        int ix = kx - ((width/2)) + (ladoTile*2)/5;
        int fx = kx + (width/2) + ladoTile;
        int iy = ky - (height/2);
        int fy = ky + (height/2) + ladoTile;
        int xS = 0,yS = 0;
       
        if (ix < 0)
        {
            ix = 0;
            fx = width;
        }
        
        if (ix > ((ladoTile*34)-width))
        {
            ix = ((ladoTile*34)-width);
            fx = (ladoTile*34);
        }
        
        if (iy < 0 )
        {
            iy = 0;
            fy = height;
        }
        
        if (iy > ((ladoTile*30)-height))
        {
            iy = ((ladoTile*30)-height);
            fy = (ladoTile*30);
        }
        
        for (int j = iy; j <= fy; j+=ladoTile)
        {
            for (int i = ix; i <= fx; i+=ladoTile)
            {
                int ti = i / ladoTile;
                int tj = j / ladoTile;
            
                // Cells outside the 34x30 area read as -1.
                int t = (ti >= 0 && tj >= 0 && ti < 34 && tj < 30) ? dimeTile(ti,tj) : -1;
            
                if (t != -10 )
                {
                    // Map codes sit two above drawing indices: code 24 draws tile 22, code 0 and
                    // outside cells become -2 and -3 and are filled with colour, and code 1
                    // becomes -1, which draws nothing.
                    t-=2;
                    int difX = i - (i/ladoTile) * ladoTile; // Offset difference
                    int difY = j - (j/ladoTile) * ladoTile; // Offset difference
                    
                    if ( xS*ladoTile-difX < width && yS*ladoTile-difY < height)
                        pintaTile(g,t,xS*ladoTile-difX,yS*ladoTile-difY);
                }
                xS++;
            }
                xS = 0;
                yS++;
        }

        // Objects update before the player, so bajoK and enMovil are current when laGravedad reads
        // them.
        updateObjetos(g,ng,ix,iy);
        updateLlave(g,ix,iy);
        updatePlayer(g,ng,ix,iy);
        updateBalas(g,ix,iy);
    }

    /**
     * Animates enemy i by mode [15]: 0 loops frames 0-3 or 4-7, 1 uses 8-9 or 10-11, and 2 uses
     * 12-13 or 14-15, with dirM 1 picking the first range; counter [16] paces each step.
     */
    public void vidaMalo(int i, int dirM, int time, int r)
    {
    	switch(moviles[i][15])
        {
            case 0: // Paseando
            moviles[i][13] = dirM == 1 ? 0 : 4;
            moviles[i][14] = dirM == 1 ? 3 : 7;
                
            if ( moviles[i][12] > 3 && dirM == 1 )
            moviles[i][12] = 0;
            if ( (moviles[i][12] < 4 || moviles[i][12] > 7) && (dirM == 0 || dirM == 2) )
            moviles[i][12] = 4;
                
            // In mode 0 the frame advances each time [16] exceeds timmingGame.
            if ( moviles[i][16] > timmingGame )
            {
            moviles[i][12] = moviles[i][12] < moviles[i][14] ? moviles[i][12] + 1 : moviles[i][13];
            moviles[i][16] = 0;
            }
            else
            moviles[i][16]++;
            break;
            case 1: // Disparando
            moviles[i][13] = dirM == 1 ? 8 : 10;
            moviles[i][14] = dirM == 1 ? 9 : 11;
                
            if ( (moviles[i][12] < 8 || moviles[i][12] > 9) && dirM == 1 )
            moviles[i][12] = 8;
            if ( (moviles[i][12] < 10 || moviles[i][12] > 11) && (dirM == 0 || dirM == 2) )
            moviles[i][12] = 10;
                
            time = 0;
                
            // In modes 1 and 2 the first frame waits until [16] passes the random r and the last
            // until it passes time (0 or 10); reaching the last frame in mode 1 fires a bullet at
            // the enemy's row plus 16 pixels.
            if ( (moviles[i][16] > r && moviles[i][12] == moviles[i][13]) ||
            (moviles[i][16] > time && moviles[i][12] == moviles[i][14]) )
            {
                moviles[i][12] = moviles[i][12] < moviles[i][14] ? moviles[i][12] + 1 : moviles[i][13];
                moviles[i][16] = 0;
                    
                if ( moviles[i][12] == moviles[i][14] && moviles[i][15] == 1 )
                creaBala(moviles[i][10]*ladoTile+moviles[i][7],moviles[i][11]*ladoTile+16,dirM);
            }
            else
                moviles[i][16]++;
            break;
            case 2: // Atacando
                moviles[i][13] = dirM == 1 ? 12 : 14;
                moviles[i][14] = dirM == 1 ? 13 : 15;
                
                if ( (moviles[i][12] < 12 || moviles[i][12] > 13) && dirM == 1 )
                moviles[i][12] = 12;
                if ( (moviles[i][12] < 14 || moviles[i][12] > 15) && (dirM == 0 || dirM == 2) )
                moviles[i][12] = 14;
                
                time = 10;
                
                if ( (moviles[i][16] > r  && moviles[i][12] == moviles[i][13] ) ||
                (moviles[i][16] > time && moviles[i][12] == moviles[i][14]) )
                {
                    moviles[i][12] = moviles[i][12] < moviles[i][14] ? moviles[i][12] + 1 : moviles[i][13];
                    moviles[i][16] = 0;
                    if ( moviles[i][12] == moviles[i][14] && moviles[i][15] == 1 )
                    creaBala(moviles[i][10]*ladoTile+moviles[i][7],moviles[i][11]*ladoTile+16,dirM);
                }
            else
                moviles[i][16]++;
            break;
            }
        }
}
