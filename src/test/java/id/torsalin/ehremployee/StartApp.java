package id.torsalin.ehremployee;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The README's start: the launcher, welcome, on a phone whose settings are in order, against the
 * HR server stand-in. Prints what the screen shows and where it goes after its 3 seconds.
 */
public class StartApp extends PhoneTest {

    @Test
    public void launch() {
        welcome activity = Robolectric.setupActivity(welcome.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("welcome shows: " + ((TextView) activity.findViewById(R.id.version)).getText());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("then opens: " + (next == null ? "nothing" : next.getComponent().getShortClassName()));
    }
}
