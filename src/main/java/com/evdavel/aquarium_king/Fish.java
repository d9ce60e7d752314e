package com.evdavel.aquarium_king;

/**
 * A fish's position, size, movement modes and bite state. update() keeps x within 10 to 350 and y
 * within 0 to 170.
 */
public class Fish {

    //number of sizes per fish species
    public static final int SIZE_COUNT = 5;
    //the size of different fishes
    public static final int[][] SPRITE_SIZES = {
        {18, 16},
        {25, 22},
        {30, 28},
        {41, 38},
        {53, 51},
        {6, 7},
        {24, 22},
        {31, 23},
        {44, 45},
        {69, 46}};
    /**
     * Indexed by type % 5, so types 0 and 5 share mask 1, types 1 and 6 share mask 2, and so on.
     */
    public static final int BIT_MASKS[] = {
        1, 2, 4, 8, 16};
    public static final int POOL_WIDTH = 360;
    public static final int POOL_HEIGHT = 210;
    //fish type ids
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;
    public static final int TYPE_8 = 8;
    public static final int TYPE_9 = 9;
    int x;  //the xy location of the fish
    int y;
    int width;
    int height;
    int type;
    int level;  //the size of the fish
    int speed;  //the move speed of the fish
    int bitMask;  //the bitMask to indicate the fish's power to eat other fishes
    /**
     * horizontalMode 0 moves left and 3 moves right; 1 and 2 stand still. collidesWith treats
     * modes up to 1 as facing left. verticalMode is -1 for up, 0 for still and 1 for down.
     */
    int horizontalMode =  2;
    int verticalMode = 0;
    //biting status of the fish
    int biting =  0;
    int spareA =  0;
    int spareB = 0;
    int lives = 2;
    int spareC =  0;
    int lastBiting = 0;
    int biteFrame =  0;

    public Fish() {
       this(100, 100, TYPE_0, 1);
    }

    public Fish(int x, int y, int type, int level) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.level = level;
        // type must be 0 to 9, or this lookup goes out of bounds.
        width = SPRITE_SIZES[type][0];
        height = SPRITE_SIZES[type][1];
        bitMask = BIT_MASKS[type % BIT_MASKS.length];
        // Types 0 and 5 get speed 8, and types 4 and 9 get speed 4.
        speed = 8 - (type % BIT_MASKS.length);
    }

    //generate a fish of a type, make sure it is not overlapping with
    //another fish
    public static Fish spawn(int type, int level, Fish fish) {
        Fish newFish = new Fish(0, 0, type, level);
        do {
            newFish.x = 10 + GameCanvas.random(340 - newFish.width);
            // The range follows update()'s bounds. isNear reads fish's fields, so fish must not be
            // null.
            newFish.y = GameCanvas.random(170 - newFish.height);
        } while (newFish.isNear(fish));

        return newFish;
    }

    //simulate a fish's behavior
    public void think(Fish fish) {
        // Only fish with mask 1, types 0 and 5, never start a bite here.
        if (bitMask > 1) {
            //if this is a small fish
            if (level <= 8) {
                //if it detects a fish nearby,
                //it has a chance to eat the fish
                if (GameCanvas.random(4 + ((10 - level) / 2)) == 0 &&
                        isNear(fish) && GameCanvas.random(2) == 0 &&
                        biting != 1) {
                    biting = 1;
                }
            } //if this is a big fish
            else {
                //as long as it detects a fish nearby,
                //it has a chance to eat the fish
                if (bitMask > 1 && isNear(fish) &&
                        GameCanvas.random(4) == 0 && biting != 1) {
                    biting = 1;
                }
            }
        }

        //each round, there is a small chance
        //to change moving direction
        if (GameCanvas.random(6) == 0) {
            switch (GameCanvas.random(4)) {
                case 0:
                    horizontalMode--;
                    if (horizontalMode < 0) {
                        horizontalMode = 0;
                    }
                    break;
                case 1:
                    horizontalMode++;
                    if (horizontalMode > 3) {
                        horizontalMode = 3;
                    }
                    break;
                case 2:
                    verticalMode--;
                    if (verticalMode < -1) {
                        verticalMode = -1;
                    }
                    break;
                case 3:
                    verticalMode++;
                    if (verticalMode > 1) {
                        verticalMode = 1;
                    }
                    break;
            }
        }
    }

    //update fish position
    public void update() {
        // After biting becomes 1, the first update records it and the next six count frames; the
        // seventh clears it.
        if (lastBiting == biting) {
            biteFrame++;
            if (biteFrame > 5) {
                biteFrame = 0;
                biting = 0;
            }
        } else {
            biteFrame = 0;
            lastBiting = biting;
        }

        if (horizontalMode == 0) {
            x -= speed;
            // At a wall the fish stops (mode 1 or 2, or vertical 0) instead of bouncing back.
            if (x < 10) {
                x = 10;
                horizontalMode = 1;
            }
        } else if (horizontalMode == 3) {
            x += speed;
            if (x + width > 350) {
                x = 350 - width;
                horizontalMode = 2;
            }
        }

        if (verticalMode == -1) {
            y -= speed;
            if (y < 0) {
                y = 0;
                verticalMode = 0;
            }
        } else if (verticalMode == 1) {
            y += speed;
            if (y + height > 170) {
                y = 170 - height;
                verticalMode = 0;
            }
        }
    }

    //detects collision with a fish before eating
    boolean collidesWith(Fish fish) {
        boolean result = false;

        // Only this fish's front half counts, chosen by facing. Types 5 to 9 also need the middle
        // third of the other fish's height to overlap.
        if (type < 5) {
            if (horizontalMode <= 1) {
                if (x < fish.x + fish.width &&
                        fish.x < x + width / 2 &&
                        y < fish.y + fish.height &&
                        y + height > fish.y) {
                    result = true;
                }
            } else {
                if (x + width / 2 < fish.x + fish.width &&
                        fish.x < x + width &&
                        y < fish.y + fish.height &&
                        y + height > fish.y) {
                    result = true;
                }
            }
        } else {
            if (horizontalMode <= 1) {
                if (x < fish.x + fish.width &&
                        fish.x < x + width / 2 &&
                        fish.y + 2 * fish.height / 3 >
                        y &&
                        fish.y + fish.height / 3 <
                        y + height) {
                    result = true;
                }
            } else {
                if (x + width / 2 < fish.x + fish.width &&
                        fish.x < x + width &&
                        fish.y + 2 * fish.height / 3 >
                        y &&
                        fish.y + fish.height / 3 <
                        y + height) {
                    result = true;
                }
            }
        }
        return result;
    }

    //check if there is a fish nearby
    boolean isNear(Fish fish) {
        boolean result = false;
        // The box grows by 5 on the top, bottom and right but not the left. A width-18 fish at x
        // 100 reaches fish starting before x 123.
        if ((x - 5 + width + 10) > fish.x && x < fish.x + fish.width &&
                (y - 5) < (fish.y + fish.height) && (y + height + 5) > fish.y) {
            result = true;
        }
        return result;
    }
}
