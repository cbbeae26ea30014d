/*
 * Runs IconParser.loadIcons for one parser and name on its own thread, so icon loading happens off
 * the caller's thread once start is called.
 */
package unnamed;

import multime.MultiME;

public final class LoadThread8 extends Thread {
   private final String name;
   private final IconParser outer;

   public LoadThread8(IconParser outer, String name) {
      this.outer = outer;
      this.name = name;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("me");
   }

   public final void run() {
      IconParser.loadIcons(this.outer, this.name);
   }

   public static void staticSuperCleaningRoutine() {
   }

   static {
      staticClinitSuperClone();
   }
}
