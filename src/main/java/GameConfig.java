/**
 * Holds the game's settings as static fields: timing, the default 128x160 screen size, negative
 * key codes for the soft keys and arrows, and feature flags. Other classes read them directly, for
 * example AnimationPlayer and the MIDlet's startApp.
 */
final class GameConfig {
   /**
    * This must not be zero, because AnimationPlayer divides 1000 by it. A value above 1000 makes
    * every frame duration 0.
    */
   public static int timeoutMs = 1000;
   public static boolean detectSuspension = true;
   public static int longTimeoutMs = 3000;
   public static boolean debugMode = false;
   public static boolean leftSoftKeyConfirms = true;
   public static boolean demoMode = false;
   public static boolean sleepBetweenFrames = true;
   public static boolean logEnabled = false;
   public static int framesPerSecond = 12;
   public static boolean cheatsEnabled = false;
   public static int startLevel = 0;
   public static int defaultWidth = 128;
   public static int defaultHeight = 160;
   public static int keyLeftSoft = -6;
   public static int keyRightSoft = -7;
   public static int keyFire = -5;
   public static int keyUp = -1;
   public static int keyDown = -2;
   public static int keyLeft = -3;
   public static int keyRight = -4;
   /**
    * This decides whether startApp allocates the 20-byte key state arrays.
    */
   public static boolean bufferEnabled = true;
   public static boolean frameTimingEnabled = true;
   public static boolean autoSave = true;
   public static int maxSlots = 8;
   public static int maxPlayers = 8;
   public static boolean trialMode = false;
   public static boolean musicEnabled = true;
   public static int skipBufferSize = 256;
   public static boolean ignoreErrors = false;
   public static boolean netEnabled = false;


}
