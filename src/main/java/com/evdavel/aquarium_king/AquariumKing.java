/*
 * Entry point that, on its first start, builds the game canvas, its commands and an instruction
 * form, then shows the canvas. It receives every command from both screens and routes it by screen
 * and command. Pause and Resume are swapped on the canvas so that only one of them is offered at a
 * time. Opening the instructions pauses the game, and leaving them resumes it.
 */
package com.evdavel.aquarium_king;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class AquariumKing extends MIDlet implements CommandListener {

    Display display;
    Command mainCommand;
    Command exitCommand;
    Command pauseCommand;
    Command resumeCommand;
    Command instructionCommand;
    Form instructionForm;
    GameCanvas gameCanvas;

    /**
     * Guards startApp so that the canvas, commands and form are built only once; startApp can be
     * called again after a pause, and later calls just show the canvas again.
     */
    boolean started = false;
    //size of the fish pool
    public static final int POOL_WIDTH = 120;
    public static final int POOL_HEIGHT = 140;

    public AquariumKing() {
    }

    public void startApp() {
        if (!started) {
            display = Display.getDisplay(this);
            //initialize the pool
            gameCanvas = new GameCanvas(this, POOL_WIDTH, POOL_HEIGHT);
            //initialize the commands
            mainCommand = new Command("Main", Command.SCREEN, 2);
            // Priorities rank commands of the same type, lower first; Pause and Resume share
            // priority 1 because only one of them is ever on the canvas.
            exitCommand = new Command("Exit", Command.EXIT, 1);
            pauseCommand = new Command("Pause", Command.SCREEN, 1);
            resumeCommand = new Command("Resume", Command.SCREEN, 1);
            instructionCommand = new Command("Instruction", Command.HELP, 3);
            //associate commands with the gameCanvas
            gameCanvas.addCommand(exitCommand);
            gameCanvas.addCommand(mainCommand);
            gameCanvas.addCommand(instructionCommand);
            // The canvas starts with Pause; Resume is only added later by showResumeCommand.
            gameCanvas.addCommand(pauseCommand);
            gameCanvas.setCommandListener(this);
            //the instruction form
            instructionForm = new Form("Instruction");
            instructionForm.append("The target of this game is to become the largest fish. " +
                "In each round, you will start as a small fish. You can eat other fishes " +
                "which size are smaller than or equal to you. After a certain amount of " +
                "fishes are eaten, you will become a larger fish. Try to eat all fishes " +
                "and become the largest fish of the pool.\nKey:\nMove - press direction key\n" +
                "Eat - press 5.\nThis game is powered by Reefworks Studio (http://www.reefworks.example).");
            instructionForm.addCommand(mainCommand);
            // Both screens report to this one listener, so commandAction tells them apart by the
            // Displayable it receives.
            instructionForm.setCommandListener(this);
            started = true;
        }

        //set the displayable to the gameCanvas
        display.setCurrent(gameCanvas);
    }

    //helper methods to switch pause/resume commands
    public void showPauseCommand() {
        // removeCommand ignores a command that is not present, so these swaps work whatever the
        // current state is.
        gameCanvas.removeCommand(resumeCommand);
        gameCanvas.addCommand(pauseCommand);
    }

    public void showResumeCommand() {
        gameCanvas.removeCommand(pauseCommand);
        gameCanvas.addCommand(resumeCommand);
    }

    public void showInstructions() {
        display.setCurrent(instructionForm);
    }

    public void commandAction(Command c, Displayable d) {
        //handle commands from the gameCanvas
        if (d == gameCanvas) {
            if (c == exitCommand) {
                destroyApp(false);
            } else if (c == pauseCommand) {
                showResumeCommand();
                gameCanvas.pauseGame();
            } else if (c == resumeCommand) {
                showPauseCommand();
                gameCanvas.resumeGame();
            } else if (c == mainCommand) {
                // Main on the canvas restarts the round without changing the pause commands;
                // repaint makes sure the reset state is drawn.
                gameCanvas.resetGame();
                gameCanvas.repaint();
            } else if (c == instructionCommand) {
                // Pausing first keeps the game still while the form covers it; only the form's
                // Main command resumes it.
                gameCanvas.pauseGame();
                showInstructions();
            }
        } //handle commands from the instruction form
        else if (d == instructionForm) {
            if (c == mainCommand) {
                display.setCurrent(gameCanvas);
                // Restores Pause so the menu matches the resumed game, even if the player had
                // paused before opening the instructions.
                showPauseCommand();
                gameCanvas.resumeGame();
            }
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // unconditional is ignored, and Exit calls this directly, so notifyDestroyed is what ends
        // the MIDlet.
        display.setCurrent(null);
        notifyDestroyed();
    }
}
