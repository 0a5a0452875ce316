import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** CowGameCanvas joined to GameScreen: the intro, a level, its cows and objects, the boss. */
public class CowGameTest {

    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static void waitUntil(Phone.Condition condition) {
        Phone.waitFor(condition);
    }

    /** Waits for the hero to stand on level 1's ground. */
    static void landed(final CowGameCanvas game) {
        waitUntil(new Phone.Condition() { boolean met() { return game.state == 2 && game.heroY == 143; } });
    }

    /** Pauses the game (the phone's pause) for a test to set a scene; resume() plays on. */
    static void pause(CowGameCanvas game) {
        game.midlet.pauseApp();
        Phone.sleep(100);
    }

    static void resume(CowGameCanvas game) {
        assertEquals(0, game.subMenuIndex);
        Phone.key(FIRE);
        assertEquals(2, game.state);
    }

    /** Fires one shot as soon as the reload bar is full. */
    static void shoot(final CowGameCanvas game) {
        final int full = 21 * game.gunLevel;
        waitUntil(new Phone.Condition() { boolean met() { return game.reloadProgress >= full; } });
        Phone.press(FIRE);
        waitUntil(new Phone.Condition() { boolean met() { return game.reloadProgress < full; } });
        Phone.release(FIRE);
    }

    /** Walks right until the hero meets a level object that opens its dialog. */
    static void walkRightToADialog(final CowGameCanvas game) {
        Phone.press(RIGHT);
        waitUntil(new Phone.Condition() { boolean met() { return game.state == 8; } });
        Phone.release(RIGHT);
    }

    /** Holds the key down while the game plays the given number of milliseconds. */
    static void hold(int key, long ms) {
        Phone.press(key);
        Phone.sleep(ms);
        Phone.release(key);
    }

    @Test
    public void theIntroPlaysItsScenesSlowerAndFireOpensTheMenu() throws Exception {
        Phone.start();
        final CowGameCanvas game = Phone.game();
        Phone.waitForState(game, 0);
        assertEquals(60, GameScreen.frameDelay);
        waitUntil(new Phone.Condition() { boolean met() { return game.screenState >= 2; } });
        Phone.key(FIRE);
        Phone.waitForState(game, 1);
        assertEquals(30, GameScreen.frameDelay);
    }

    @Test
    public void theHeroWalksJumpsShootsAndTheCameraFollows() throws Exception {
        final CowGameCanvas game = Phone.playing();
        assertEquals(1, game.enemies.size());
        assertEquals(6, game.levelObjects.size());
        landed(game);
        int x = game.heroX, cameraX = game.cameraX;
        hold(RIGHT, 300);
        assertTrue(game.heroX > x);
        assertTrue(game.cameraX > cameraX);
        assertEquals(0, game.facing);
        x = game.heroX;
        hold(LEFT, 150);
        assertTrue(game.heroX < x);
        assertEquals(1, game.facing);

        Phone.key(UP);
        waitUntil(new Phone.Condition() { boolean met() { return game.heroY < 100; } });
        landed(game);

        hold(RIGHT, 30);
        game.reloadProgress = 0;
        hold(FIRE, 60);
        assertEquals(0, game.projectiles.size());
        shoot(game);
        assertEquals(1, game.projectiles.size());

        Phone.key('9');
        assertEquals(1, game.gunLevel);
    }

    @Test
    public void theLassoCatchesSwingsAndLetsGo() throws Exception {
        final CowGameCanvas game = Phone.playing();
        landed(game);
        pause(game);
        game.enemies.removeAllElements();
        game.heroX = 190;
        game.heroY = 60;
        game.jumping = true;
        game.jumpVelocity = 0;
        game.facing = 0;
        resume(game);
        Phone.key(DOWN);
        waitUntil(new Phone.Condition() { boolean met() { return game.lassoState == 2; } });
        final int rope = game.ropeLength;
        Phone.press(UP);
        waitUntil(new Phone.Condition() { boolean met() { return game.ropeLength < rope; } });
        Phone.release(UP);
        final int shorter = game.ropeLength;
        Phone.press(DOWN);
        waitUntil(new Phone.Condition() { boolean met() { return game.ropeLength > shorter; } });
        Phone.release(DOWN);
        assertEquals(2, game.lassoState);
        Phone.key(RIGHT);
        waitUntil(new Phone.Condition() { boolean met() { return game.lassoState == 0; } });
    }

    @Test
    public void eachGunDoesItsOwnToACow() throws Exception {
        final CowGameCanvas game = Phone.playing();
        landed(game);
        final Enemy cow = (Enemy) game.enemies.elementAt(0);
        pause(game);
        cow.x = 200;
        game.heroX = 120;
        game.cameraX = game.heroX;
        cow.direction = 0;
        game.maxGunLevel = 3;
        resume(game);
        for (int hit = 1; hit <= 2; hit++) {
            final int health = 3 - hit;
            shoot(game);
            waitUntil(new Phone.Condition() { boolean met() { return cow.health == health; } });
        }
        Phone.key('9');
        assertEquals(2, game.gunLevel);
        shoot(game);
        waitUntil(new Phone.Condition() { boolean met() { return cow.status == 0; } });
        assertEquals(1, game.enemies.size());
        waitUntil(new Phone.Condition() { boolean met() { return cow.status == -1; } });

        Phone.key('9');
        assertEquals(3, game.gunLevel);
        shoot(game);
        waitUntil(new Phone.Condition() { boolean met() { return game.enemies.isEmpty(); } });
        assertTrue(cow.dead);
        Phone.key('9');
        assertEquals(1, game.gunLevel);
    }

    @Test
    public void aCowsBulletOrTouchCostsALifeAndTheLastEndsTheGame() throws Exception {
        final CowGameCanvas game = Phone.playing();
        landed(game);
        Enemy cow = (Enemy) game.enemies.elementAt(0);
        pause(game);
        game.heroX = cow.x - 100;
        game.cameraX = game.heroX;
        cow.direction = 1;
        resume(game);
        waitUntil(new Phone.Condition() { boolean met() { return game.lives == 2; } });
        Phone.waitForState(game, 2);
        assertEquals(20, game.heroX);

        landed(game);
        cow = (Enemy) game.enemies.elementAt(0);
        pause(game);
        game.heroX = cow.x - 30;
        game.cameraX = game.heroX;
        cow.direction = 0;
        cow.cooldown = 0;
        resume(game);
        Phone.press(RIGHT);
        waitUntil(new Phone.Condition() { boolean met() { return game.lives == 1; } });
        Phone.release(RIGHT);
        Phone.waitForState(game, 2);

        landed(game);
        cow = (Enemy) game.enemies.elementAt(0);
        pause(game);
        game.score = 250;
        game.heroX = cow.x - 100;
        game.cameraX = game.heroX;
        cow.direction = 1;
        resume(game);
        Phone.waitForState(game, 1);
        assertEquals(3, game.lives);
        assertEquals(0, game.score);
    }

    @Test
    public void targetsSignsAGunAndTheExitLeadToLevelTwoWithTheThirdGunAndABlock() throws Exception {
        final CowGameCanvas game = Phone.playing();
        landed(game);
        pause(game);
        game.enemies.removeAllElements();
        int score = game.score;
        resume(game);
        walkRightToADialog(game);
        assertEquals(50, game.scoreGain);
        assertEquals(game.midlet.tokens[23], game.dialogText);
        Phone.key(DOWN);
        assertEquals(1, game.dialogScroll);
        Phone.key(UP);
        assertEquals(0, game.dialogScroll);
        Phone.key(FIRE);
        Phone.waitForState(game, 2);

        walkRightToADialog(game);
        assertEquals(100, game.scoreGain);
        assertEquals(game.midlet.tokens[21], game.dialogText);
        assertEquals(2, game.maxGunLevel);
        Phone.key(FIRE);
        Phone.waitForState(game, 2);
        Phone.key('9');
        assertEquals(2, game.gunLevel);
        assertEquals(1, game.upgradeTimer);

        pause(game);
        game.heroX = 27 * 20 - 30;
        game.cameraX = game.heroX;
        resume(game);
        walkRightToADialog(game);
        assertEquals(game.midlet.tokens[9], game.dialogText);
        Phone.key(FIRE);
        Phone.waitForState(game, 2);

        pause(game);
        game.heroX = 18 * 20 - 30;
        game.cameraX = game.heroX;
        resume(game);
        Phone.press(RIGHT);
        waitUntil(new Phone.Condition() { boolean met() { return game.level == 2; } });
        Phone.release(RIGHT);
        assertEquals(score + 150, game.score);
        Phone.waitForState(game, 2);
        assertTrue(game.hasBoss);

        game.random = dice(0);
        final int[] block = (int[]) game.levelObjects.lastElement();
        landed(game);
        walkRightToADialog(game);
        assertEquals(game.midlet.tokens[22], game.dialogText);
        assertEquals(3, game.maxGunLevel);
        Phone.key(FIRE);
        Phone.waitForState(game, 2);
        Phone.key('9');
        assertEquals(3, game.gunLevel);

        Phone.press(RIGHT);
        waitUntil(new Phone.Condition() { boolean met() { return block[2] >= 9; } });
        assertTrue(game.heroX + game.heroWidth <= block[0] * 20);
        waitUntil(new Phone.Condition() { boolean met() { return game.heroX > block[0] * 20; } });
        Phone.release(RIGHT);
        assertFalse(game.levelObjects.contains(block));
    }

    @Test
    public void aBulletAtAWallInACowGoesAloneAndHitsNoBossOnALevelWithout() throws Exception {
        final CowGameCanvas game = Phone.playing();
        landed(game);
        Enemy cow = (Enemy) game.enemies.elementAt(0);
        pause(game);
        game.bossX = 300;
        game.bossY = 60;
        cow.x = 29 * 20 - 20;
        final Projectile open = new Projectile(200, 100, (byte) 0, (byte) 45, (byte) 20, false, 1);
        final Projectile atTheWall = new Projectile(cow.x - 20, cow.y, (byte) 0, (byte) 45, (byte) 20, false, 1);
        game.projectiles.addElement(open);
        game.projectiles.addElement(atTheWall);
        resume(game);
        waitUntil(new Phone.Condition() { boolean met() { return !game.projectiles.contains(atTheWall); } });
        assertTrue(game.projectiles.contains(open));
        waitUntil(new Phone.Condition() { boolean met() { return !game.projectiles.contains(open); } });
        assertEquals(100, game.bossHealth);
        assertTrue(open.x > game.bossX + 62);
    }

    /** The boss's dice: randomInt(0, 50) is 5 (it shoots) or never 5 (it neither shoots nor sets off). */
    static Random dice(final int value) {
        return new Random() { public int nextInt() { return value; } };
    }

    @Test
    public void theBossWalksTurnsShootsHurtsAndFallsToTheEndPicture() throws Exception {
        final CowGameCanvas game = Phone.playing();
        pause(game);
        game.level = 2;
        game.subMenuIndex = 4;
        Phone.key(FIRE);
        Phone.waitForState(game, 1);
        Phone.key(FIRE);
        landed(game);
        assertTrue(game.hasBoss);
        game.random = dice(0);
        final int startX = game.bossX;
        waitUntil(new Phone.Condition() { boolean met() { return game.bossX < startX; } });
        waitUntil(new Phone.Condition() { boolean met() { return game.bossState == 1; } });
        waitUntil(new Phone.Condition() { boolean met() { return !game.bossMovingRight; } });
        assertTrue(game.bossX > startX);

        game.random = dice(5);
        waitUntil(new Phone.Condition() {
            boolean met() { return game.projectiles.size() > 0 && ((Projectile) game.projectiles.elementAt(0)).hostile; } });
        game.random = dice(0);
        waitUntil(new Phone.Condition() { boolean met() { return game.lives == 2; } });
        landed(game);

        pause(game);
        game.heroX = game.bossX - 30;
        game.cameraX = game.heroX;
        resume(game);
        Phone.press(RIGHT);
        waitUntil(new Phone.Condition() { boolean met() { return game.lives == 1; } });
        Phone.release(RIGHT);
        landed(game);

        pause(game);
        game.bossHealth = 1;
        game.facing = 0;
        resume(game);
        Phone.press(FIRE);
        waitUntil(new Phone.Condition() { boolean met() { return game.bossHealth < 1; } });
        Phone.waitForState(game, 9);
        Phone.release(FIRE);
        Phone.key(FIRE);
        Phone.waitForState(game, 1);
    }

    @Test
    public void thePauseMenuOverTheGameShowsItsEntryAndContinues() throws Exception {
        final CowGameCanvas game = Phone.playing();
        landed(game);
        pause(game);
        game.enemies.removeAllElements();
        int x = game.heroX;
        assertEquals(4, game.state);
        Phone.key(DOWN);
        assertEquals(1, game.subMenuIndex);
        Phone.key(FIRE);
        assertEquals(4, game.state);
        Phone.key(UP);
        resume(game);
        assertEquals(x, game.heroX);
        assertSame(game, Phone.current());
        assertFalse(game.levelObjects.isEmpty());
    }
}
