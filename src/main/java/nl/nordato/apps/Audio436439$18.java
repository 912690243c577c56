/*
 * Shows the track info dialog for an item with no lookup data: it swaps the info wakelock for the
 * dialog wakelock, copies only title and description from the item, blanks the other fields and
 * shows dialog 2.
 */
package nl.nordato.apps;

final class Audio436439$18 implements Runnable {
   final Audio436439 owner;
   final AudioItem item;

   Audio436439$18(Audio436439 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.releaseInfoWakelock();
      this.owner.acquireDialogWakelock();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.updateTrackInfo();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
