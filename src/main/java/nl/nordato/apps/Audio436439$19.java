package nl.nordato.apps;

import android.widget.Toast;

final class Audio436439$19 implements Runnable {
   final Audio436439 owner;

   Audio436439$19(Audio436439 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      // Dialog 3 and the info wakelock are dropped before the toast appears.
      this.owner.removeDialog(3);
      this.owner.releaseInfoWakelock();
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
