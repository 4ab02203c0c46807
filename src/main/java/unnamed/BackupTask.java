/*
 * Saves the edited profile entry and all game data, plus slot 28 when a game is loaded. Then, for
 * each slot below RaceGame.instance.level, it reads the store named slot_suffix and writes it
 * under the slot and a fresh saveSuffix() call. If a game is loaded and every copy succeeded, it
 * deletes the old suffix and slot stores. It finishes by hiding the busy indicator and setting
 * state 1.
 */
package unnamed;

final class BackupTask implements Runnable {
   public final void run() {
      int slot = 0;
      // Source names use the suffix taken here, before saving, while target names call
      // saveSuffix() again each time.
      String suffix = RaceGame.instance.saveSuffix();
      CacheReader reader = null;
      // false once a slot store that exists could not be read or written: the originals then stay
      boolean copied = true;
      ProfileData.updateEntry(NameInputScreen.nameBeingEdited);
      GameController.saveAll();
      if(RaceGame.instance.game != null) {
         GameController.saveSlot("", 28);
      }

      System.out.println(RaceGame.instance.level);
      for(slot = 0; slot < RaceGame.instance.level; ++slot) {
         try {
            byte[] data = GameController.readAll(reader = NetworkUtil.openReader(new StringBuffer().append("").append(slot).append("_").append(suffix).toString()));
            copied &= NetworkUtil.writeRecord(new StringBuffer().append("").append(slot).append("_").append(RaceGame.instance.saveSuffix()).toString(), data);
         } catch (Exception e) {
            // A failure counts against the copy only if a reader was obtained, so a slot with no
            // source store leaves copied unchanged.
            copied &= reader == null;
         }

         NetworkUtil.close(reader);

         try {
            byte[] data = GameController.readAll(reader = NetworkUtil.openReader(new StringBuffer().append("").append(slot).append("_").append(suffix).toString()));
            copied &= NetworkUtil.writeRecord(new StringBuffer().append("").append(slot).append("_").append(RaceGame.instance.saveSuffix()).toString(), data);
         } catch (Exception e) {
            copied &= reader == null;
         }

         NetworkUtil.close(reader);
         // Cleared so the next slot's failure check does not see this slot's reader.
         reader = null;
      }

      if(RaceGame.instance.game != null && copied) {
         Utils.deleteRecordStore((new StringBuffer()).append("").append(suffix).toString());
         Utils.deleteRecordStore((new StringBuffer()).append("").append(suffix).toString());
         Utils.deleteRecordStore((new StringBuffer()).append("").append(suffix).toString());

         for(slot = 0; slot < RaceGame.instance.level; ++slot) {
            Utils.deleteRecordStore(new StringBuffer().append("").append(slot).append("_").append(suffix).toString());
            Utils.deleteRecordStore(new StringBuffer().append("").append(slot).append("_").append(suffix).toString());
         }
      }

      GameController.hideBusy();
      GameController.setState(1);
   }
}
