/*
 * Forwards ARG_MSG messages of type 2 to the widget's onClick with the message coordinates and
 * ignores every other type.
 */
package unnamed;

import java.util.Hashtable;

final class ArgMessageListener implements DataHandler {
   ArgMessageListener(Focusable screen) {
   }

   public final void handle(Widget widget, Hashtable args) {
      ArgMessage message = (ArgMessage)args.get("ARG_MSG");
      if(message.type == 2) {
         ((Focusable)widget).onClick(message.x, message.y);
      }

   }
}
