/*
 * Sleeps only when millis is positive; an interruption ends the sleep early and is ignored.
 */
package com.teltavo.utils;

public final class Pause {

   private Pause() {
   }

   public static void pause(int millis) {
      try {
         if (millis > 0) {
            Thread.sleep(millis);
         }
      } catch (InterruptedException e) {
         //ignore
      }
   }
}
