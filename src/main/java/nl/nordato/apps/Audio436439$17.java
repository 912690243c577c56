/*
 * Handles a track info lookup result for an Audio436439 screen: it closes dialog 3 and releases
 * the info wakelock, fills the owner's track info fields from the result and the item, then
 * acquires the dialog wakelock and shows dialog 2.
 */
package nl.nordato.apps;

final class Audio436439$17 implements TrackInfoListener {
   final Audio436439 owner;
   final AudioItem item;

   Audio436439$17(Audio436439 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfoResult(TrackInfo info) {
      this.owner.removeDialog(3);
      this.owner.releaseInfoWakelock();
      this.owner.trackInfoTitle = this.item.title;
      // A null result blanks artist, album and year instead of leaving older values; title and
      // description always come from the item.
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.updateTrackInfo();
      this.owner.showingTrackInfo = true;
      this.owner.acquireDialogWakelock();
      this.owner.showDialog(2);
   }
}
