/*
 * Loads each scene's sprites, the shared game scene's sprite fields, the string table and every
 * level, and asserts on what the loaders leave in static fields. The scene and level checks load
 * scene 0's sprites and construct GameScene first, since its static sprite fields and level data
 * are read right after.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

/**
 * The placeholder resources as the game's own loaders read them, run inside the MIDlet's class
 * loader.
 */
public final class ResourceChecks {

    public static void everySceneLoadsAllItsSprites() {
        World.start(0);
        for (int scene = 0; scene < GameAssets.spriteFileNames.length; scene++) {
            GameAssets.loadSprites(scene);
            for (int s = 0; s < GameAssets.spriteFileNames[scene].length; s++) {
                String name = GameAssets.spriteFileNames[scene][s];
                Sprite sprite = GameAssets.findSprite(name);
                assertNotNull(name, sprite);
                assertTrue(name, sprite.frames.length > 0);
                for (int f = 0; f < sprite.frames.length; f++) {
                    assertNotNull(name, sprite.frames[f]);
                }
                // The declared sprite size must match the first frame's image; a sprite declared
                // 32 by 48 needs a first frame 32 wide and 48 high.
                assertEquals(name, sprite.width, sprite.frames[0].getWidth());
                assertEquals(name, sprite.height, sprite.frames[0].getHeight());
            }
            // From scene 2 on, the gore sprite must be found among those loaded and must have at
            // least 12 frames.
            if (scene >= 2) {
                assertTrue(GameAssets.findSprite("gore.kspr").frames.length >= 12);
            }
        }
    }

    public static void theSceneFindsItsSpritesWithTheFramesItDraws() {
        GameAssets.loadSprites(0);
        new GameScene();
        // Animated strips hold whole frames.
        Sprite[] strips = { GameScene.numbersSprite, GameScene.trapSprite, GameScene.sawSprite, GameScene.birdieSprite, GameScene.featherSprite,
                GameScene.fireSprite, GameScene.smokeSprite, GameScene.balloonPopSprite, GameScene.cuddlesIntroSprite };
        for (int i = 0; i < strips.length; i++) {
            // A strip's height must split evenly into its frames: a height of 96 with 4 frames
            // gives 24 each, but 100 with 3 frames fails.
            assertEquals(0, strips[i].height % strips[i].frameCount);
        }
        assertEquals(3, GameScene.branchesSprite.frames.length);
        assertTrue(GameScene.treeSprites[0].frames[0].getHeight() > 60);
        assertTrue(GameAssets.findSprite("GroundFront.kspr").width >= FlippysFlyingFrenzy.screenWidth);
        assertTrue(GameAssets.findSprite("TreeTopFront.kspr").width >= FlippysFlyingFrenzy.screenWidth);
        assertTrue(GameAssets.findSprite("flippyFace.kspr").frames.length >= 4);
    }

    public static void stringsLoadForEveryKeyTheGameShows() throws Exception {
        // The key list is private, so it is read by reflection.
        java.lang.reflect.Field field = TextResources.class.getDeclaredField("keys");
        field.setAccessible(true);
        Vector keys = (Vector) field.get(null);
        String[] shown = { "Sound", "On", "Off", "Press fire", "Paused", "Level", "Exit", "New high score", "High scores" };
        for (int i = 0; i < shown.length; i++) {
            assertTrue(shown[i], keys.contains(shown[i]));
            // In the string table as loaded, each of these keys localizes to itself.
            assertEquals(shown[i], TextResources.localize(shown[i]));
        }
    }

    public static void everyLevelLoadsAndTheyPlaceEveryObjectType() {
        GameAssets.loadSprites(0);
        new GameScene();
        // 22 slots let type numbers 1 to 21 index directly; slot 0 is never checked.
        boolean[] placed = new boolean[22];
        for (int level = 0; level < Game.LEVELS; level++) {
            GameScene.loadLevel(level);
            // Level 3, for example, must have a distance limit of 1300.
            assertEquals(1000 + 100 * level, GameScene.distanceLimit);
            assertTrue(GameScene.objectCount >= 8);
            assertTrue(GameScene.hazardCount > 0);
            for (int i = 0; i < GameScene.objectCount; i++) {
                // Marks gather over all levels, so each type needs to appear in only one of them.
                placed[GameScene.objects[i].type] = true;
            }
        }
        for (int type = 1; type <= 21; type++) {
            assertTrue("type " + type, placed[type]);
        }
    }
}
