/*
 * Commands a RouteKey can carry; declaration order fixes each ordinal.
 */
package app.ui;

public enum ServiceCommand {
   NONE,
   START,
   CANCEL,
   STOP,
   OPEN_GAME,
   LOGIN;

   private ServiceCommand() {
   }
}
