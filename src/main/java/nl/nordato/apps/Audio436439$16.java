/*
 * Receives a Shoutcast playlist lookup for one item: a result goes with the item to the owner's
 * showTrackInfo, and a failure with reason -3 or -1 stores the returned text in lastBadHtml.
 */
package nl.nordato.apps;

final class Audio436439$16 implements ShoutcastTask.PlaylistResultListener {
   final Audio436439 owner;
   final AudioItem item;

   Audio436439$16(Audio436439 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onLoadFailed(String badHtml, int reason) {
      // Any other failure reason is ignored and lastBadHtml keeps its old value.
      if(reason == -3 || reason == -1) {
         this.owner.lastBadHtml = badHtml;
      }

   }

   @Override
   public final void onPlaylistResult(PlaylistResult result) {
      this.owner.showTrackInfo(this.item, result);
   }
}
