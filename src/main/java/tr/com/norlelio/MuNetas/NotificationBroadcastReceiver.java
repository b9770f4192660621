/*
 * Undoes the effects of a warning notification when it is dismissed or tapped: it restores the
 * music volume carried in the intent and stops the warning sound.
 */
package tr.com.norlelio.MuNetas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    //When notification is cancelled or clicked.
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The intent must carry an action, because equals is called on it.
        if ( action.equals("notification_cancelled") || action.equals("notification_clicked") ) {
            // A missing extra gives 0, which sets the music volume to zero.
            int orgVolume = intent.getIntExtra("orgVolume", 0);

            // Restore the original music volume.
            AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, orgVolume, 0);

            // Only a playing player is stopped and released. Setting the shared field to null
            // keeps anything from using the released player.
            if (BackgroundConnectionService.mediaPlayer != null && BackgroundConnectionService.mediaPlayer.isPlaying()) {
                BackgroundConnectionService.mediaPlayer.stop();
                BackgroundConnectionService.mediaPlayer.release();
                BackgroundConnectionService.mediaPlayer = null;
            }
        }
    }
}
