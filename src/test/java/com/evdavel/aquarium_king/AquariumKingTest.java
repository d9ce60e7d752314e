/*
 * Runs the game's MIDlet end to end under a headless MicroEmulator, started fresh before each test
 * with record stores kept in memory and the game loaded through the system class loader. Setup
 * waits for the title state, and teardown interrupts the canvas thread and then resumes the game.
 * Tests send key presses straight to the canvas, read its public state, and check pixels painted
 * into an off-screen image. play() pauses the frame clock, forces the playing state and empties
 * the pool, so only frames() moves the game on and place() decides what the player meets.
 */
package com.evdavel.aquarium_king;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs, through the MIDlet as MicroEmulator starts it headless.
 */
public class AquariumKingTest {

    AquariumKing midlet;
    GameCanvas canvas;
    Image screen;

    @Before
    public void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            AquariumKing.class.getName()});
        // The MIDlet that Headless started comes back through MIDletBridge, so the test can read
        // its fields and its canvas directly.
        midlet = (AquariumKing) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
        // An off-screen image the size of the canvas, which frames() paints into and pixel()
        // reads.
        screen = Image.createImage(canvas.width, canvas.height);
        waitFor(GameCanvas.STATE_TITLE);
    }

    @After
    public void stop() {
        // Ends this MIDlet's repaint thread, which would spin while paused.
        canvas.thread.interrupt();
        canvas.resumeGame();
    }

    /**
     * Polls every 50 ms for up to 100 tries, about five seconds, then asserts, so a state never
     * reached fails and reports the last state seen.
     */
    void waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 100 && canvas.state != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, canvas.state);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each call paints one frame into screen, so with the repaint thread paused the test
            // alone sets how many frames pass.
            canvas.paint(screen.getGraphics());
        }
    }

    int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so the result compares with plain 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * A tap of press then release; tests that need a held key call keyPressed alone and release it
     * later.
     */
    void key(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    // Starts round 0 from the title, stops the frame clock and empties the pool, so frames()
    // drives play and the test places each fish.
    void play() throws InterruptedException {
        key(Canvas.KEY_NUM5);
        canvas.pauseGame();
        // The 300 ms wait lets the repaint thread settle into its pause before the state and pool
        // are overwritten.
        Thread.sleep(300);
        canvas.state = GameCanvas.STATE_PLAYING;
        Arrays.fill(canvas.fishes, null);
    }

    // A fish that stays where it is put, dx and dy from the player.
    Fish place(int type, int dx, int dy) {
        Fish fish = new Fish(canvas.player.x + dx, canvas.player.y + dy, type, 0);
        fish.speed = 0;
        // Slot 0 holds the only fish, because play() nulled the rest of the pool.
        canvas.fishes[0] = fish;
        return fish;
    }

    Vector commands() throws Exception {
        // getCommands is not public on Displayable, so reflection reads the canvas's command list
        // to see whether Pause or Resume is offered.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(canvas);
    }

    Displayable current() throws InterruptedException {
        // The display switch is not seen at once, so the read waits 300 ms.
        Thread.sleep(300);
        return Display.getDisplay(midlet).getCurrent();
    }

    @Test
    public void startShowsSplashThenTitleWithPlayChosen() throws Exception {
        assertEquals(0, canvas.menuSelection);
        assertNotNull(canvas.winImage);
        frames(1);
        assertEquals(0xFFD700, pixel(screen, 60, 20));
        // Forcing the loading state shows that one frame moves to STATE_INIT and the next to the
        // title.
        canvas.state = GameCanvas.STATE_LOADING;
        frames(1);
        assertEquals(0x0C4A9D, pixel(screen, 5, 5));
        assertEquals(GameCanvas.STATE_INIT, canvas.state);
        frames(1);
        assertEquals(GameCanvas.STATE_TITLE, canvas.state);
    }

    @Test
    public void titleMenuChoosesRoundPlayAndHelp() throws Exception {
        key(Canvas.KEY_NUM6);
        assertEquals(1, canvas.menuSelection);
        key(Canvas.KEY_NUM4);
        assertEquals(0, canvas.menuSelection);
        // The eight presses of 2 step selectedRound through 1 to 7 and then wrap to 0, so the
        // round choice cycles over eight values.
        for (int i = 1; i <= 8; i++) {
            key(Canvas.KEY_NUM2);
            assertEquals(i % 8, canvas.selectedRound);
        }
        // Two more presses choose round 2, and 5 starts it with 27 fish.
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM5);
        assertEquals(2, canvas.roundNumber);
        assertEquals(27, canvas.totalFish);
        // The game is paused and reset to the title, so 6 can move the menu to its second entry,
        // which opens the instruction form.
        canvas.pauseGame();
        canvas.resetGame();
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM5);
        assertSame(midlet.instructionForm, current());
    }

    @Test
    public void roundBannerGivesWayToReadyThenKeyStartsPlay() throws Exception {
        // Long enough on the title for the paused frame clock's loop to be compiled.
        Thread.sleep(5000);
        key(Canvas.KEY_NUM5);
        assertEquals(GameCanvas.STATE_ROUND_START, canvas.state);
        waitFor(GameCanvas.STATE_READY);
        // Waits until frameCounter passes 5 before pressing the key that is expected to start
        // play.
        while (canvas.frameCounter <= 5) {
            Thread.sleep(50);
        }
        key(Canvas.KEY_NUM5);
        assertEquals(GameCanvas.STATE_PLAYING, canvas.state);
    }

    @Test
    public void heldKeySteersCameraFollowsAndFiveEats() throws Exception {
        play();
        canvas.keyPressed(Canvas.KEY_NUM6);
        frames(3);
        // Worked numbers: holding 6 for three frames moves the player from x 60 by 8 px a frame to
        // 84, and the camera by 8.
        assertEquals(60 + 3 * 8, canvas.player.x);
        assertEquals(8, canvas.cameraX);
        canvas.keyReleased(Canvas.KEY_NUM6);
        // One more frame after release leaves x at 84, so movement lasts only while the key is
        // held.
        frames(1);
        assertEquals(84, canvas.player.x);

        // A TYPE_5 fish 10 px right and 4 px down is eaten while 5 is held, which raises score and
        // growth each to 1.
        place(Fish.TYPE_5, 10, 4);
        canvas.keyPressed(Canvas.KEY_NUM5);
        frames(1);
        assertNull(canvas.fishes[0]);
        assertEquals(1, canvas.score);
        assertEquals(1, canvas.growth);
    }

    @Test
    public void growthAtLimitLevelsUpToNextSize() throws Exception {
        play();
        // Growth is set one short of the first limit, so a single meal triggers STATE_LEVEL_UP
        // with level 1 and the second sprite width.
        canvas.growth = canvas.growthLimits[0] - 1;
        place(Fish.TYPE_5, 10, 4);
        canvas.keyPressed(Canvas.KEY_NUM5);
        frames(1);
        assertEquals(GameCanvas.STATE_LEVEL_UP, canvas.state);
        assertEquals(1, canvas.level);
        assertEquals(Fish.SPRITE_SIZES[1][0], canvas.player.width);
    }

    @Test
    public void bitingEqualFishTakesLivesUntilGameOver() throws Exception {
        play();
        // A biting fish beside the player gives STATE_CAUGHT after one frame and STATE_LOSE after
        // four more, taking lives from 3 to 2.
        place(Fish.TYPE_5, 5, 4).biting = 1;
        frames(1);
        assertEquals(GameCanvas.STATE_CAUGHT, canvas.state);
        frames(4);
        assertEquals(GameCanvas.STATE_LOSE, canvas.state);
        assertEquals(2, canvas.lives);

        // With one life left the same bite ends in STATE_GAME_OVER, and a press of 5 returns to
        // the title with lives back at 3.
        canvas.lives = 1;
        canvas.state = GameCanvas.STATE_PLAYING;
        place(Fish.TYPE_5, 5, 4).biting = 1;
        frames(5);
        assertEquals(GameCanvas.STATE_GAME_OVER, canvas.state);
        frames(5);
        key(Canvas.KEY_NUM5);
        assertEquals(GameCanvas.STATE_TITLE, canvas.state);
        assertEquals(3, canvas.lives);
    }

    @Test
    public void eatingLastOfBiggestKindClearsRound() throws Exception {
        play();
        canvas.level = 1;
        // The player is rebuilt as type 1 to match level 1, so eating the TYPE_6 fish clears round
        // 0 and sets up round 1 with 23 fish, 3 of them of kind 1.
        canvas.player = new Fish(canvas.player.x, canvas.player.y, 1, 0);
        place(Fish.TYPE_6, 15, 0);
        canvas.keyPressed(Canvas.KEY_NUM5);
        frames(1);
        assertEquals(GameCanvas.STATE_LEVEL_CLEAR, canvas.state);
        assertEquals(1, canvas.roundNumber);
        assertEquals(23, canvas.totalFish);
        assertEquals(3, canvas.remainingByKind[1]);
        frames(6);
        key(Canvas.KEY_NUM5);
        assertEquals(GameCanvas.STATE_ROUND_START, canvas.state);
    }

    @Test
    public void commandsPauseResumeMainInstructionAndExit() throws Exception {
        key(Canvas.KEY_NUM5);
        // Pausing swaps Pause for Resume, and frameCounter then stays unchanged for 500 ms.
        midlet.commandAction(midlet.pauseCommand, canvas);
        assertTrue(commands().contains(midlet.resumeCommand));
        assertFalse(commands().contains(midlet.pauseCommand));
        Thread.sleep(300);
        int frame = canvas.frameCounter;
        Thread.sleep(500);
        assertEquals(frame, canvas.frameCounter);
        midlet.commandAction(midlet.resumeCommand, canvas);
        assertTrue(commands().contains(midlet.pauseCommand));
        waitFor(GameCanvas.STATE_READY);

        // Opening the instructions pauses the repaint thread, and Main from the form returns to
        // the canvas and unpauses it.
        midlet.commandAction(midlet.instructionCommand, canvas);
        assertSame(midlet.instructionForm, current());
        assertTrue(canvas.repaintThread.paused);
        midlet.commandAction(midlet.mainCommand, midlet.instructionForm);
        assertSame(canvas, current());
        assertFalse(canvas.repaintThread.paused);
        // Main while paused still draws the title.
        midlet.commandAction(midlet.pauseCommand, canvas);
        Thread.sleep(300);
        midlet.commandAction(midlet.mainCommand, canvas);
        assertEquals(GameCanvas.STATE_TITLE, canvas.state);
        Thread.sleep(300);
        // The pixel comes from canvas.buffer, which the game drew itself, not from the test's
        // screen image.
        assertEquals(0xFFD700, pixel(canvas.buffer, 60, 20));

        midlet.commandAction(midlet.exitCommand, canvas);
        // Exit leaves the MIDlet with no context in MIDletBridge.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void highScoresStartAsZerosAndKeepAChange() {
        HighScoreStore store = new HighScoreStore();
        // A fresh store reports four names of "000", and a name set at index 1 is still there
        // after close when a new store is opened.
        assertArrayEquals(new String[] {"000", "000", "000", "000"}, store.getNames());
        store.setRecord("EVD", 2);
        store.close();
        assertEquals("EVD", new HighScoreStore().getNames()[1]);
    }
}
