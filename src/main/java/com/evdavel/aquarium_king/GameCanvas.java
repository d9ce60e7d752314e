/*
 * Runs an aquarium eating game as a state machine on a single canvas, and every frame is drawn
 * into an offscreen buffer. paint() switches on state: it shows the loading splash, loads the
 * images, shows the title, or calls drawGame for any in-round state, and always finishes by
 * copying the buffer to the screen. drawGame both advances one tick of play and renders it: it
 * moves the player, lets enemies think, settles who eats whom, and handles being caught, levelling
 * up and clearing a round, then draws the camera-scrolled tank and a fixed HUD. keyPressed and
 * keyReleased turn number keys into game actions and set pendingMove, biting and state, which the
 * next drawGame tick reads. startRound fills the fishes array from per-round tables that also set
 * the growth thresholds, so it must run before any in-round state is drawn.
 */
package com.evdavel.aquarium_king;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas {
    /**
     * Its paused flag is set on the title screen and cleared when a round starts or through
     * resumeGame; the constructor runs it on its own thread.
     */
    RepaintThread repaintThread;
    Thread thread;

    public int width;
    public int height;

    /**
     * Both paint/drawGame and the key handlers move between these states, so a transition can come
     * either from a timed tick or from a key.
     */
    public static final int STATE_LOADING = 0;
    public static final int STATE_INIT = 1;
    public static final int STATE_TITLE = 2;
    public static final int STATE_ROUND_START = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_PLAYING = 5;
    public static final int STATE_LEVEL_UP = 6;
    public static final int STATE_CAUGHT = 7;
    public static final int STATE_LOSE = 8;
    public static final int STATE_GAME_OVER = 9;
    public static final int STATE_LEVEL_CLEAR = 10;
    
    /**
     * The order matters: drawing code treats any value up to HORIZONTAL_STILL_LEFT as facing left
     * and anything higher as facing right.
     */
    public static final int HORIZONTAL_LEFT = 0;
    public static final int HORIZONTAL_STILL_LEFT = 1;
    public static final int HORIZONTAL_STILL_RIGHT = 2;
    public static final int HORIZONTAL_RIGHT = 3;
    /**
     * Vertical mode is -1 for up, 1 for down (set from pendingMove 4) and 0 for still (set on key
     * release).
     */
    public static final int VERTICAL_UP = -1;
    public static final int NOT_BITING = 0;
    public static final int BITING = 1;
    public static final int FRAME_0 = 0;
    public static final int FRAME_1 = 1;
    public static final int FRAME_2 = 2;
    
    /**
     * A kind indexes the columns of fishCounts and levelLimits and the entries of remainingByKind.
     */
    public static final int FISH_KIND_0 = 0;
    public static final int FISH_KIND_1 = 1;
    public static final int FISH_KIND_2 = 2;
    public static final int FISH_KIND_3 = 3;
    public static final int FISH_KIND_4 = 4;
    
    /**
     * World size in pixels; adjustCamera clamps the view to it and the background is laid out in
     * fractions of it.
     */
    public static final int WORLD_WIDTH = 360;
    public static final int WORLD_HEIGHT = 210;
    
    /**
     * Highest row of the per-round tables; startRound clamps the row index to it, so every round
     * past 7 reuses row 7.
     */
    public static final int MAX_ROUND = 7;
    
    
    int state = STATE_LOADING;
    /**
     * One row per round, one column per kind, giving how many fish of each kind startRound spawns;
     * the largest row sum is 34 (15+7+6+5+1), well within the 70 slots of fishes.
     */
    int fishCounts[][] = 
    {
        {20 , 1 , 0 , 0 , 0},
        {20 , 3 , 0 , 0 , 0},
        {20 , 7 , 0 , 0 , 0},
        {20 , 5 , 3 , 0 , 0},
        {20 , 5 , 6 , 0 , 0},
        {15 , 5 , 6 , 3 , 0},
        {15 , 7 , 6 , 5 , 1},
        {15 , 5 , 5 , 5 , 3}    
    };
    
    /**
     * Growth needed to leave each level, per round; startRound copies the row into growthLimits,
     * and Integer.MAX_VALUE means that level is never left by growth.
     */
    int levelLimits[][] =
    {
        {5 , 18 , Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE},
        {7 , 20 , Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE},
        {7 , 25 , Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE},
        {10 , 20 , Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE},
        {10 , 20 , 16 , Integer.MAX_VALUE, Integer.MAX_VALUE},
        {10 , 10 , 25 , Integer.MAX_VALUE, Integer.MAX_VALUE},
        {10 , 10 , 25 , 50, Integer.MAX_VALUE},        
        {10 , 10 , 20 , 40, Integer.MAX_VALUE}        
    };
    
    
    
    Image logoImage;
    Image copyrightImage;
    /**
     * Indexed by a single digit; used for the lives count and both digits of the round number.
     */
    Image digitImages[] = new Image[10];
    Image lifeMeter;
    /**
     * Indexed [level][frame]: frames 0 and 1 face left with mouth closed and open, 2 and 3 face
     * right, so adding player.biting picks the open mouth.
     */
    Image fishImages[][] = new Image [5][4];
    Image heartImages[] = new Image[2];
    /**
     * Indexed [kind][frame] with the same frame layout as fishImages; kind 0 uses one image for
     * both mouth frames.
     */
    Image enemyImages[][] = new Image [5][4];
    /**
     * Shared tick counter for timed screens; it is reset on each state change, and keyPressed
     * ignores keys on those screens until it passes 5.
     */
    int frameCounter = 0;
    
    Image glassImage;
    Image leftFloor;
    Image middleFloor;
    Image rightFloor;
    Image rockImage;
    Image pearlImage;
    Image seaPlantImage;
    Image seaweedImages[] = new Image[2];
    Image stickerImage;
    /**
     * Toggles between 0 and 1 on every drawGame call to animate the seaweed.
     */
    int seaweedFrame = 0;
    
    Image levelImage;
    Image levelBarImage;
    Image levelArrowImage;
    Image levelNumberImages[] = new Image[5];
    
    Image levelUpImage;
    Image levelGraphImages[] = new Image[2];
    int levelUpFrame = 0;        
    
    Image titleImage;
    Image playImage;
    Image helpImage;
    Image spareImage;
    /**
     * 0 selects play, 1 selects help on the title screen.
     */
    int menuSelection = 0;
    
    Image roundImage;
    int level;
    int lives;
    int roundNumber;
    /**
     * Replaced with a new Fish by startRound and on every level-up.
     */
    Fish player;
    /**
     * True for a short while after the player eats; shows a heart over the player and is cleared
     * after 8 ticks through biteTimer.
     */
    boolean biteFlash;
    
    /**
     * Eaten fish leave a null slot rather than being compacted, so every loop over the array
     * checks for null.
     */
    Fish fishes[] = new Fish[70];
    /**
     * remainingFish counts the fish still alive; totalFish is the fixed loop bound for the round
     * and includes the null slots.
     */
    int remainingFish;
    int totalFish;
    /**
     * Per-kind counts of live fish; when the count for currentKind reaches zero the round is
     * cleared early.
     */
    int remainingByKind[] = new int[5];
    int currentKind = FISH_KIND_0;    
    
    /**
     * World coordinates of the top-left corner of the visible area.
     */
    int cameraX = 0;
    int cameraY = 0;
    /**
     * Sum of the bitMask values eaten since the last level-up, compared against
     * growthLimits[level].
     */
    int growth;
    int score;
    /**
     * Changed on the title screen with UP, cycling 0 to 7, and passed to startRound when play is
     * chosen.
     */
    int selectedRound = 0;
    int startLevel = 0;
    /**
     * Written by keyPressed while playing, applied by drawGame on every tick, and cleared to 0 by
     * any key release while playing.
     */
    int pendingMove = 0;
    int spareIndex = 0;
    /**
     * Overwritten from levelLimits by each startRound; these initial values are not used by the
     * HUD, which is only drawn after a round has started.
     */
    int growthLimits[] = {20 , 10 , Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
    int biteTimer;
    
    Image loseImage;
    Image loseFishImages[] = new Image[2];
    /**
     * Drives the lose animation; it also gates the key that leaves the lose and game-over screens.
     */
    int loseFrame = 0;
    
    Image winImage;
        
    

    MIDlet midlet;

    /**
     * Every screen is composed here and paint() copies it to the display in one drawImage.
     */
    Image buffer;
    Graphics bufferGraphics;

    /**
     * Created in the constructor; random(int) depends on it being set.
     */
    static Random random;

    /**
     * Starts the timing thread before the logo is loaded and the buffer is created; a failed logo
     * load is only printed, leaving logoImage null for the splash.
     */
    public GameCanvas(MIDlet midlet, int width, int height) {
        this.midlet = midlet;
        this.width = width;
        this.height = height;
        
        
        repaintThread = new RepaintThread(this);

        thread = new Thread(repaintThread);
        repaintThread.setDelay(100);

        random = new Random();

        thread.start();

        try {
            logoImage = Image.createImage("/motorola.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Offscreen buffer that paint() copies to the screen.
        buffer = Image.createImage(this.width, this.height);
        bufferGraphics = buffer.getGraphics();
    }    

    void pauseGame() {
        repaintThread.paused = true;
    }

    void resumeGame() {
        repaintThread.paused = false;
    }

    /**
     * Reduces a random int to a value below max by taking its absolute value and the remainder by
     * max; a max of zero throws ArithmeticException.
     */
    static int random(int max)
    {
        return (Math.abs(random.nextInt() ) % max);
    }
    
    /**
     * Scrolls by one player.speed step on any edge where the player is within 3 * speed pixels of
     * the view edge, then clamps to the world. Example: speed 2, cameraX 40, player.x 44 gives 4 <
     * 6, so cameraX becomes 38; with width 120 and cameraX 241 after a right move, the clamp sets
     * it to 240.
     */
    void adjustCamera()
    {
        if(player.x - cameraX < 3 *player.speed)
        {
            cameraX -= player.speed;
            if(cameraX < 0)
                cameraX = 0;
        }

        if(player.y - cameraY < 3 * player.speed)
        {
            cameraY -= player.speed;
            if(cameraY < 0)
            cameraY = 0;
        }

        if(cameraX + width - player.x - player.width < 3 * player.speed)
        {
            cameraX += player.speed;
            if(cameraX + width > WORLD_WIDTH)
                cameraX = WORLD_WIDTH - width;
        }

        if(cameraY + height - player.y - player.height < 3 *player.speed)
        {
            cameraY += player.speed;
            if(cameraY + height > WORLD_HEIGHT)
                cameraY = WORLD_HEIGHT - height;
        }
                
        
        
    }
    
    /**
     * One game tick, drawn into g (the buffer when called from paint). The background is drawn
     * first in every in-round state; then either a full-screen overlay for the timed states or the
     * play simulation; and last the sticker and HUD.
     */
    public void drawGame(Graphics g)
    {
     
        // Sets the colour on bufferGraphics, which is the same object as g when called from paint,
        // so it colours the fill below; the fill uses screen coordinates because it comes before
        // the translate.
        bufferGraphics.setColor(0, 0, 128);
        g.fillRect(0, 0, width, height);
        // Moves to world coordinates for the background; the matching translate back must follow,
        // or the overlays and HUD drawn in screen coordinates would shift.
        g.translate(0 - cameraX, 0 - cameraY);
        g.drawImage(glassImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(glassImage, WORLD_WIDTH, 0, Graphics.RIGHT | Graphics.TOP);
        g.drawImage(leftFloor, 0, WORLD_HEIGHT, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(middleFloor, WORLD_WIDTH/3, WORLD_HEIGHT, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(rightFloor, WORLD_WIDTH, WORLD_HEIGHT, Graphics.RIGHT | Graphics.BOTTOM);
        g.drawImage(rockImage, WORLD_WIDTH * 1/6, WORLD_HEIGHT - 55, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(rockImage, WORLD_WIDTH * 1/2, WORLD_HEIGHT - 55, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(rockImage, WORLD_WIDTH * 2/3, WORLD_HEIGHT - 50, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(rockImage, WORLD_WIDTH * 7/12, WORLD_HEIGHT - 75, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(seaweedImages[seaweedFrame], WORLD_WIDTH * 1/8, WORLD_HEIGHT - 60, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(seaweedImages[(seaweedFrame + 1 ) % 2], WORLD_WIDTH * 1/24, WORLD_HEIGHT - 45, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(seaweedImages[seaweedFrame], WORLD_WIDTH * 5/6, WORLD_HEIGHT - 45, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(seaPlantImage, WORLD_WIDTH * 13/36, WORLD_HEIGHT - 59, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(seaPlantImage, WORLD_WIDTH * 10/18, WORLD_HEIGHT - 78, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(seaPlantImage, WORLD_WIDTH * 27/36, WORLD_HEIGHT - 78, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(pearlImage, WORLD_WIDTH * 1/2, WORLD_HEIGHT - 59, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(pearlImage, WORLD_WIDTH * 7/9, WORLD_HEIGHT - 61, Graphics.LEFT | Graphics.BOTTOM);
        g.translate(cameraX, cameraY);
        
        // Advanced after drawing, so the two facing seaweeds that use opposite frames keep
        // swapping.
        seaweedFrame = (seaweedFrame + 1 ) % 2;
        
        
        // Shows the round number counting from 1 as two digits: roundNumber 0 draws 0 and 1, and
        // roundNumber 11 draws 1 and 2. After 21 ticks it moves to READY, unless a key moves it
        // sooner.
        if(state == STATE_ROUND_START)
        {
            g.drawImage(roundImage,width/2, height/2 - 15, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(digitImages[(roundNumber+1)/10], width/2 - 7 , height/2 - 8, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(digitImages[(roundNumber+1)%10], width/2 + 5 , height/2 - 8, Graphics.HCENTER | Graphics.VCENTER);
            frameCounter++;
            if(frameCounter > 20)
            {
                frameCounter = 0;
                state = STATE_READY;
            }

        }
        
        else if(state == STATE_READY)
        {
            g.setColor(255, 255, 255);
            g.drawString("You can eat",  width/2, height/2 - 45, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Press Any Key",  width/2, height/2 + 10, Graphics.HCENTER | Graphics.TOP);
            g.drawString("To Start",  width/2, height/2 + 25, Graphics.HCENTER | Graphics.TOP);         
            g.drawImage(enemyImages[level][FRAME_0], width/2, height/2 - 25, Graphics.HCENTER | Graphics.TOP);
            frameCounter++;
        }
        
        else if(state == STATE_LEVEL_UP)
        {
            g.drawImage(levelUpImage,width/2, height/2 - 15, Graphics.HCENTER | Graphics.VCENTER);
            if(levelUpFrame % 2 == 0)
                g.drawImage(levelGraphImages[FRAME_0], width/2 - 9, height/2 - 14, Graphics.LEFT | Graphics.TOP);
            else
                g.drawImage(levelGraphImages[FRAME_1], width/2 - 16, height/2 - 17, Graphics.LEFT | Graphics.TOP);
            levelUpFrame++;
            if(levelUpFrame > 10)
            {
                levelUpFrame = 0;
                state = STATE_READY;
            }
                               
        }
        else if(state == STATE_LOSE || state == STATE_GAME_OVER)
        {
            g.drawImage(loseImage,width/2, height/2 - 15, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(loseFishImages[loseFrame % 2],width/2 + 17, height/2 - 20, Graphics.LEFT | Graphics.TOP);
            loseFrame++;
            
            if(state == STATE_GAME_OVER)
            {
                g.setColor(255, 255, 255);
                g.drawString("Game Over",  width/2, height/2 + 10, Graphics.HCENTER | Graphics.TOP);
                g.drawString("Press To Exit",  width/2, height/2 + 25, Graphics.HCENTER | Graphics.TOP);
            }
            else if(loseFrame >= 10)
            {
                loseFrame = 0;
                state = STATE_PLAYING;
            }
            
        }
        else if(state == STATE_LEVEL_CLEAR)
        {
            g.drawImage(winImage,width/2, height/2 - 15, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(255, 255, 255);
            g.drawString("Press Any Key",  width/2, height/2 + 10, Graphics.HCENTER | Graphics.TOP);
            g.drawString("To Continue",  width/2, height/2 + 25, Graphics.HCENTER | Graphics.TOP);            
            frameCounter++;
            if(frameCounter > 20)
            {
                frameCounter = 0;
                state = STATE_ROUND_START;
            }            
            
        }        
        
        else 
        {
            if(state != STATE_CAUGHT)
            {
                // pendingMove: 1 left, 2 right, 3 up, 4 down
                switch(pendingMove)
                {
                    case 1:
                        player.horizontalMode = HORIZONTAL_LEFT;
                        break;
                        
                    case 2:
                        player.horizontalMode = HORIZONTAL_RIGHT;
                        break;

                    case 3:
                        player.verticalMode = VERTICAL_UP;
                        break;

                    case 4:
                        player.verticalMode = 1;
                        break;

                    default:
                        break;

                }        

                // The player moves first, so each enemy's think() is handed the player's position
                // for this tick.
                player.update();

                for(int i = 0; i < totalFish; i++)
                {
                    if(fishes[i] != null)
                    {
                        fishes[i].think(player);
                        fishes[i].update();
                    }
                }

                // The camera follows once every fish has moved.
                adjustCamera();
                
                // Counts the 8 ticks the heart stays visible after an eat.
                if(biteFlash)
                {
                    biteTimer++;
                    if(biteTimer >= 8)
                    {
                        biteTimer = 0;
                        biteFlash = false;
                    }
                }                

            }        

            // Switches to world coordinates for the glass and all fish sprites; the matching
            // translate back follows the fish loop.
            g.translate(0 - cameraX, 0 - cameraY);
            g.drawImage(glassImage, 0, 0, Graphics.LEFT | Graphics.TOP);

            // HORIZONTAL_LEFT and HORIZONTAL_STILL_LEFT draw the left-facing frames (0 and 1); the
            // right modes draw the right-facing frames (2 and 3). biting adds 0 or 1 to pick the
            // open-mouth frame.
            if(player.horizontalMode <= HORIZONTAL_STILL_LEFT)
            {
                g.drawImage(fishImages[level][FRAME_0 + player.biting], player.x, player.y, Graphics.LEFT | Graphics.TOP);
                if(biteFlash)
                    g.drawImage(heartImages[level > 2 ? 1 : 0], player.x, player.y, Graphics.HCENTER | Graphics.VCENTER);                
            }            
            else
            {
                g.drawImage(fishImages[level][FRAME_2 + player.biting], player.x, player.y, Graphics.LEFT | Graphics.TOP);
                // For right-facing frames the heart is shifted right by
                // Fish.SPRITE_SIZES[level][0]; levels 3 and 4 use the second heart image.
                if(biteFlash)
                    g.drawImage(heartImages[level > 2 ? 1 : 0], player.x + Fish.SPRITE_SIZES[level][0], player.y, Graphics.HCENTER | Graphics.VCENTER);                
            }

            // For each slot: settle eating and being caught, then draw the fish if it still
            // exists. Once state becomes CAUGHT, later slots are only drawn and no longer checked.
            for(int i = 0; i < totalFish; i++)
            {
                if(state != STATE_LOSE && state != STATE_CAUGHT)
                {
                    ateThisTick = false;
                    // The player eats a fish it overlaps while its mouth is open and the fish's
                    // bitMask is no greater than its own. The fish's bitMask is added to growth
                    // and score, and the slot is nulled.
                    if(fishes[i] != null && player.collidesWith(fishes[i]) && (player.biting == BITING && fishes[i].bitMask <= player.bitMask))
                    {
                        remainingByKind[fishes[i].type % Fish.SIZE_COUNT]--;
                        growth += fishes[i].bitMask;
                        score += fishes[i].bitMask;
                        fishes[i] = null;
                        remainingFish--;
                        ateThisTick = true;
                        biteFlash = true;
                        biteTimer = 0;
                    }

                    if(fishes[i] != null && !ateThisTick)
                    {
                        // Checked only if the player did not just eat this fish: the fish catches
                        // the player when it overlaps with mouth open and its bitMask is at least
                        // the player's. With equal bitMask values, a biting player that overlaps
                        // eats first, so the fish cannot catch it in the same tick.
                        if(fishes[i].collidesWith(player) && fishes[i].biting == BITING && fishes[i].bitMask >= player.bitMask)
                        {
                            frameCounter = 0;
                            biteTimer = 0;
                            biteFlash = false;
                            state = STATE_CAUGHT;
                        }
                    }
                }

                if(fishes[i] != null)        
                {
                    // Left-facing enemies use the biting value (0 or 1) as the frame; right-facing
                    // ones add FRAME_2. The sprite row is type % Fish.SIZE_COUNT, as in the eat
                    // check.
                    if(fishes[i].horizontalMode <= HORIZONTAL_STILL_LEFT)
                        g.drawImage(enemyImages[fishes[i].type % Fish.SIZE_COUNT][fishes[i].biting], fishes[i].x, fishes[i].y, Graphics.LEFT | Graphics.TOP);
                    else
                        g.drawImage(enemyImages[fishes[i].type % Fish.SIZE_COUNT][FRAME_2 + fishes[i].biting], fishes[i].x, fishes[i].y, Graphics.LEFT | Graphics.TOP);
                }           

            }

            g.translate(cameraX, cameraY);

            // CAUGHT lasts 5 ticks before a life is taken; at 0 lives the game is over, otherwise
            // every fish near the player is moved away before play resumes.
            if(state == STATE_CAUGHT)
            {
                frameCounter++;
                if(frameCounter >= 5)
                {
                    frameCounter = 0;
                    lives--;
                    loseFrame = 0;
                    state = STATE_LOSE;

                    if(lives == 0)
                        state = STATE_GAME_OVER;
                    else    
                    {
                        // Move fish that are near the player somewhere else
                        for(int i = 0; i < totalFish; i++)
                            while (fishes[i] != null && fishes[i].isNear(player)) {
                                // Retries random spots until isNear is false. x falls between 10
                                // and 10 + (WORLD_WIDTH - 20 - width) - 1, and y between 0 and
                                // WORLD_HEIGHT - 40 - height - 1; the fish is also set to not
                                // biting.
                                fishes[i].x = 10 + random(WORLD_WIDTH - 20 - fishes[i].width );
                                fishes[i].y = random(WORLD_HEIGHT - 40 - fishes[i].height );
                                fishes[i].biting = NOT_BITING;
                            }
                    }
                }    
            }
            else
            {
                // roundNumber is increased before startRound, so the ROUND_START screen that
                // follows shows the new number.
                if(remainingFish <= 0)
                {
                    roundNumber++;
                    startRound(roundNumber);
                    state = STATE_LEVEL_CLEAR;
                    frameCounter = 0;
                }
                else if (remainingByKind[currentKind] == 0) 
                {
                    roundNumber++;
                    startRound(roundNumber);
                    state = STATE_LEVEL_CLEAR;
                    frameCounter = 0;                    
                }
                else if (level < 4 && growth >= growthLimits[level] ) {
                    biteTimer = 0;
                    biteFlash = false;
                    growth = 0;
                    level++;
                    player = new Fish(player.x, player.y, level, roundNumber);
                    state = STATE_LEVEL_UP;
                    levelUpFrame = 0;

                }            
            }
        }
        // The sticker is drawn in world coordinates after the fish, so it lies over them.
        g.translate(0 - cameraX, 0 - cameraY);
        g.drawImage(stickerImage, WORLD_WIDTH - 15, WORLD_HEIGHT - 45, Graphics.RIGHT | Graphics.BOTTOM);                
        g.translate(cameraX, cameraY);
        // HUD in screen coordinates; lives indexes digitImages directly, so it must stay within 0
        // to 9.
        g.drawImage(lifeMeter, 0, 0, Graphics.LEFT | Graphics.TOP);               
        g.drawImage(digitImages[lives], 25, 15, Graphics.LEFT | Graphics.TOP);        
        g.drawImage(levelBarImage, width - 30, height, Graphics.RIGHT | Graphics.BOTTOM);  
        // Width of the unfilled part of the 55-pixel growth bar. Example: limit 5 and growth 2
        // give (5 - 2) * 55 / 5 = 33, so a black strip 33 pixels wide is painted, ending at width
        // - 33.
        int levelOffset = (growthLimits[level] - growth) * 55 / growthLimits[level];
        g.setColor(0, 0, 0);
        g.fillRect(width - 33 - levelOffset, height - 9, levelOffset, 7);        
        g.drawImage(levelImage, width - 30, height - 5, Graphics.RIGHT | Graphics.BOTTOM); 
        g.drawImage(levelNumberImages[level], width, height, Graphics.RIGHT | Graphics.BOTTOM); 
        g.setColor(255, 255, 255);
        g.drawString("Score : " + score, width-2, 2, Graphics.RIGHT | Graphics.TOP);
    }
    
    /**
     * The loading state only draws the splash, so the screen shows it before the next paint blocks
     * in loadImages. INIT itself draws nothing new and asks for one more repaint to show the
     * title.
     */
    public void paint(Graphics g) {
        switch(state)
        {
            case STATE_LOADING:
                bufferGraphics.setColor(12, 74, 157);
                bufferGraphics.fillRect(0, 0, width, height);
                bufferGraphics.drawImage(logoImage,width/2, 42,
                                        Graphics.HCENTER | Graphics.TOP);
                bufferGraphics.setColor(255, 255, 255);
                bufferGraphics.drawString("Loading...", width/2, 70, Graphics.HCENTER | Graphics.TOP);
                state = STATE_INIT;
                break;
                
            case STATE_INIT:
                loadImages();
                state = STATE_TITLE;
                resetGame();
                // The thread is paused while on the title; the title is redrawn only through the
                // repaint calls in keyPressed.
                repaintThread.paused = true;
                repaint();
                break;
                
            case STATE_TITLE:
                repaintThread.paused = true;
                bufferGraphics.setColor(0, 0, 128);
                bufferGraphics.fillRect(0, 0, width, height);
                bufferGraphics.drawImage(titleImage,width/2, 5, Graphics.HCENTER | Graphics.TOP);
                bufferGraphics.setColor(255, 255, 255);
                bufferGraphics.drawString("Version 1.0", width - 5, 55, Graphics.RIGHT | Graphics.TOP);
                bufferGraphics.drawImage(playImage, 20, height/2 + 15, Graphics.LEFT | Graphics.TOP);
                bufferGraphics.drawImage(helpImage, 81, height/2 + 15, Graphics.LEFT | Graphics.TOP);
                bufferGraphics.setColor(255, 255, 255);
                bufferGraphics.drawString("Press 5 To Select", width / 2, height/2 + 40, Graphics.HCENTER | Graphics.TOP);
                // The cursor fish is right-anchored just left of the play option (x 20) or the
                // help option (x 80).
                if(menuSelection == 0)
                    bufferGraphics.drawImage(fishImages[0][FRAME_2], 20, height/2 + 20, Graphics.RIGHT | Graphics.TOP);                
                else
                    bufferGraphics.drawImage(fishImages[0][FRAME_2], 80, height/2 + 20, Graphics.RIGHT | Graphics.TOP);                
                bufferGraphics.drawImage(copyrightImage, width / 2, height - 3, Graphics.HCENTER | Graphics.BOTTOM);
                break;
                
            case STATE_ROUND_START:
            case STATE_READY:
            case STATE_PLAYING:
            case STATE_LEVEL_UP:
            case STATE_CAUGHT:
            case STATE_LOSE:
            case STATE_GAME_OVER:
            case STATE_LEVEL_CLEAR:
                drawGame(bufferGraphics);
        }
    
        g.drawImage(buffer, 0, 0,
                    Graphics.LEFT | Graphics.TOP);
    }
    
    /**
     * Returns to the title with 3 lives; fishes and player are left as they are until the next
     * startRound replaces them.
     */
    void resetGame()
    {
        score =0;
        roundNumber = 0;
        level = 0;
        lives = 3;
        menuSelection = 0;
        biteFlash = false;
        state = STATE_TITLE;
    }
 
    /**
     * roundNumber keeps the unclamped round, but the table rows are read with round clamped to
     * MAX_ROUND, so round 9 uses row 7. The player starts at the screen centre, given in world
     * coordinates, facing right, still and not biting.
     */
    void startRound(int round)
    {
        roundNumber = round;
        level = startLevel;
        growth = 0;
        player = new Fish(width/2, height/2, level, round);
        player.horizontalMode = HORIZONTAL_STILL_RIGHT;
        player.verticalMode = 0;
        player.biting = NOT_BITING;
        // Also serves as the write index into fishes while spawning.
        remainingFish = 0;
        
        if (round > MAX_ROUND)
            round = MAX_ROUND;
        
        for(int kind = 0; kind < 5 ; kind++)
        {
            growthLimits[kind] = levelLimits[round][kind];        
            remainingByKind[kind] = fishCounts[round][kind];
            // Ends as the highest kind with a non-zero count. Example: row 3 {20, 5, 3, 0, 0}
            // leaves currentKind at 2.
            if(remainingByKind[kind] != 0 )
                currentKind = kind;            
            for(int i = 0; i < fishCounts[round][kind] ; i++)
            {
                // Spawned with type Fish.TYPE_5 + kind; elsewhere that type is reduced with %
                // Fish.SIZE_COUNT to index remainingByKind and enemyImages.
                fishes[remainingFish++] = Fish.spawn(Fish.TYPE_5 + kind, round, player);
            }
        }

        // Fixes the loop bound for this round; any slots past it that are left over from an
        // earlier round are ignored.
        totalFish = remainingFish;

        // Example: a 176 by 208 screen gives a camera at (28, 34).
        cameraX = width / 2 - 60;
        cameraY = height / 2 - 70;
        
        biteTimer = 0;
        biteFlash = false;
    }
    
    /**
     * Set per slot in the collision loop, so that a fish eaten this tick is not also tested for
     * catching the player.
     */
    boolean ateThisTick;

    /**
     * Keypad 2, 4, 6, 8 and 5 override the device's game action mapping. On the timed screens a
     * key only advances once the screen has run for a few ticks.
     */
    public void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);

        switch(keyCode)
        {
            case Canvas.KEY_NUM8:
                action = Canvas.DOWN;
                break;
            case Canvas.KEY_NUM2:
                action = Canvas.UP;
                break;
            case Canvas.KEY_NUM4:
                action = Canvas.LEFT;
                break;
            case Canvas.KEY_NUM6:
                action = Canvas.RIGHT;
                break;

            case Canvas.KEY_NUM5:
                action = Canvas.FIRE;
                break;
                
            default:
                break;
        }
        
        switch(state)
        {
            case STATE_ROUND_START:
                if(frameCounter > 5)
                {
                    state = STATE_READY;
                    frameCounter = 0;
                }
                break;
                
            case STATE_READY:
                if(frameCounter > 5)
                {
                    state = STATE_PLAYING;
                    frameCounter = 0;
                }
                break;
                
            case STATE_LEVEL_UP:
                if(levelUpFrame > 4)
                    state = STATE_READY;
                break;
                
            case STATE_TITLE:
                switch(action)
                {
                    case Canvas.FIRE:
                        if(menuSelection == 0)
                        {
                            startRound(selectedRound);
                            state = STATE_ROUND_START;
                            frameCounter = 0;
                            repaintThread.paused = false;
                        }
                        else
                            ((AquariumKing) midlet).showInstructions();
                        break;
                    
                    case Canvas.UP:
                        // Cycles 0 to 7 and wraps back to 0, matching the rows of the round
                        // tables.
                        selectedRound = (selectedRound + 1) % 8;
                        break;
                        
                    case Canvas.RIGHT:
                        menuSelection = (menuSelection + 1) % 2;
                        break;
                        
                    case Canvas.LEFT:
                        menuSelection = (menuSelection - 1) % 2;
                        break;                        
                }
                // Needed because the thread is paused on the title, so nothing else would redraw
                // the menu.
                repaint();
                
               break ; 
                
            case STATE_PLAYING:
                
                switch(action)
                {
                    case Canvas.LEFT:
                        pendingMove = 1;
                        break;
                        
                    case Canvas.UP:
                        pendingMove = 3;
                        break;
                        
                    case Canvas.DOWN:
                        pendingMove = 4;
                        break;
                        
                    case Canvas.RIGHT:
                        pendingMove = 2;                        
                        break;
                        
                    case Canvas.FIRE:
                        // Only opens the mouth; nothing in this handler closes it again.
                        player.biting = BITING;
                        break;
                        
                }
                 
                break ;                     
                
            case STATE_LOSE:
                // Skips the rest of the lose animation once more than 4 ticks have passed.
                if(loseFrame > 4)
                    state = STATE_PLAYING;
                break;

            case STATE_GAME_OVER:
                // After the game-over animation starts, any key returns to the title. resetGame
                // keeps selectedRound and startLevel.
                if(loseFrame > 4)
                    resetGame();
                break;

            case STATE_LEVEL_CLEAR:
                if(frameCounter > 5)
                {
                    state = STATE_ROUND_START;
                    frameCounter = 0;
                }
                break;                
        }
    }

    /**
     * Uses the same key mapping as keyPressed. Releasing left or right keeps the facing but stops
     * the motion, and any release while playing, including fire, clears pendingMove.
     */
    public void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);
        
        switch(keyCode)
        {
            case Canvas.KEY_NUM8:
                action = Canvas.DOWN;
                break;
                
            case Canvas.KEY_NUM2:
                action = Canvas.UP;
                break;
                
            case Canvas.KEY_NUM4:
                action = Canvas.LEFT;
                break;
                
            case Canvas.KEY_NUM6:
                action = Canvas.RIGHT;
                break;
                
            case Canvas.KEY_NUM5:
                action = Canvas.FIRE;
                break;
        }   
        
        switch(state)
        {
            case STATE_PLAYING:
                
                switch(action)
                {
                    case Canvas.LEFT:
                        player.horizontalMode = HORIZONTAL_STILL_LEFT;
                        break;
                        
                    case Canvas.UP:
                    case Canvas.DOWN:
                        player.verticalMode = 0;
                        break;
                        
                    case Canvas.RIGHT:
                        player.horizontalMode = HORIZONTAL_STILL_RIGHT;
                        break;

                    default:
                        break;
                        
                }                
                pendingMove = 0;
        }
    }
    /**
     * Renders through paint into the offscreen buffer and then onto g.
     */
    public void draw(Graphics g) {
        paint(g);
    }

    /**
     * All images load inside one try block, so the first failure is printed and every image after
     * it stays null.
     */
    private void loadImages()
    {
        try
        {
            for(int i = 0 ; i<10 ; i++)
                digitImages[i] = Image.createImage("/nos/" + i + ".png");
            
            for(int type = 0; type<5; type++ )
            {
                // Player sprites come from the folders fish00 to fish04, one per level, in left,
                // left-open, right, right-open order.
                fishImages[type][FRAME_0] = Image.createImage("/fish0"+type+"/L01a.png");
                fishImages[type][FRAME_1] = Image.createImage("/fish0"+type+"/L02a.png");
                fishImages[type][FRAME_2] = Image.createImage("/fish0"+type+"/R01a.png");
                fishImages[type][FRAME_2 + 1] = Image.createImage("/fish0"+type+"/R02a.png");
            }
            
            heartImages[0] = Image.createImage("/heart0.png");
            heartImages[1] = Image.createImage("/heart1.png");
            
            // Kind 0 enemies have one image per side, loaded into both mouth frames so the biting
            // index still finds an image.
            enemyImages[0][FRAME_0] = Image.createImage("/fish10/L01.png");
            enemyImages[0][FRAME_1] = Image.createImage("/fish10/L01.png");
            enemyImages[0][FRAME_2] = Image.createImage("/fish10/R01.png");
            enemyImages[0][FRAME_2 + 1] = Image.createImage("/fish10/R01.png");
            
            for(int type = 1; type<5; type++ )
            {
                enemyImages[type][FRAME_0] = Image.createImage("/fish1"+type+"/L01a.png");
                enemyImages[type][FRAME_1] = Image.createImage("/fish1"+type+"/L02a.png");
                enemyImages[type][FRAME_2] = Image.createImage("/fish1"+type+"/R01a.png");
                enemyImages[type][FRAME_2 + 1] = Image.createImage("/fish1"+type+"/R02a.png");
            }
            
            glassImage = Image.createImage("/bg/glass01.png");
            leftFloor = Image.createImage("/bg/Lfloor.png");
            middleFloor = Image.createImage("/bg/Mfloor.png");
            rightFloor = Image.createImage("/bg/Rfloor.png");
            rockImage = Image.createImage("/bg/rock.png");
            pearlImage = Image.createImage("/bg/pearl.png");
            seaPlantImage = Image.createImage("/bg/seaPlant.png");
            seaweedImages[0] = Image.createImage("/bg/seaweed01.png");
            seaweedImages[1] = Image.createImage("/bg/seaweed02.png");
            stickerImage = Image.createImage("/bg/sticker.png");            
                    
            lifeMeter = Image.createImage("/lifemeter.png");
            levelImage = Image.createImage("/Level/level.png");
            levelBarImage = Image.createImage("/Level/levelBar.png");
            levelArrowImage = Image.createImage("/Level/levelArrow.png");
            for(int i = 0 ; i<5 ; i++)
                levelNumberImages[i] = Image.createImage("/Level/levelno" + (i + 1) + ".png");
            levelUpImage = Image.createImage("/words/levelUp.png");
            levelGraphImages[FRAME_0] = Image.createImage("/words/levelGraphA.png");
            levelGraphImages[FRAME_1] = Image.createImage("/words/levelGraphB.png");
            
            titleImage = Image.createImage("/frontpage/title.png");
            playImage = Image.createImage("/frontpage/play.png");
            helpImage = Image.createImage("/frontpage/help.png");            
            copyrightImage =  Image.createImage("/frontpage/2002motorola.png");            
            
            roundImage = Image.createImage("/round.png");
            
            loseImage = Image.createImage("/words/lose.png");
            loseFishImages[0] = Image.createImage("/words/losefishA.png");
            loseFishImages[1] = Image.createImage("/words/losefishB.png");            
            
            winImage = Image.createImage("/words/win.png");
            
        
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

}
