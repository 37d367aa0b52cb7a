/*
 * Prints every event of both channels while it drives each patch through a short session of scan,
 * connect, battery request and data. The main looper is advanced by hand to finish scans and
 * connections, because the patches are played through Robolectric's Bluetooth shadows.
 */
package app.ecg;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.proton.ecgpatch.connector.EcgPatchManager;

import io.flutter.embedding.engine.FlutterEngine;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: the plug-in on the engine stand-in, both patches played through Robolectric's
 * Bluetooth shadows, and every event of both channels printed. Run: mvn -q test -Dtest=EcgExample
 */
@RunWith(RobolectricTestRunner.class)
public class EcgExample {
    @Test
    public void run() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.attach(new EcgPlugin());
        engine.listen("ecg.to.flutter", event -> System.out.println("ecg.to.flutter " + event));
        engine.listen("ecg_patch_event_channel",
            event -> System.out.println("ecg_patch_event_channel " + event));
        PatchPlayer ecg = PatchPlayer.ecgPatch("00:11:22:33:44:01", "ECG-PATCH");
        PatchPlayer care = new PatchPlayer("00:11:22:33:44:02", "ECG care patch",
            EcgPatchManager.SERVICE, EcgPatchManager.NOTIFY, EcgPatchManager.WRITE);

        engine.invoke("ecg_100", "scanEcg", null);
        // The ECG-PATCH scan ends and reports its list after five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        engine.invoke("ecg_100", "connEcg", Collections.singletonMap("mac", "00:11:22:33:44:01"));
        shadowOf(Looper.getMainLooper()).idle();
        engine.invoke("ecg_100", "getBattery", null);
        // The battery answer is played only if the last written frame was the battery request,
        // type 8.
        if (ecg.lastWritten()[0] == 8) ecg.send(PatchPlayer.frame(3, 87));
        // The payload decodes to three samples: 12, 1 << 8 | 44 = 300, and -56.
        ecg.send(PatchPlayer.frame(10, 0, 12, 1, 44, 255, 200));

        engine.invoke("ecg_patch_method_channel", "start_scan", null);
        // The care-patch scan reports its list after ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        engine.invoke("ecg_patch_method_channel", "start_connect",
            Collections.singletonMap("mac", "00:11:22:33:44:02"));
        shadowOf(Looper.getMainLooper()).idle();
        engine.invoke("ecg_patch_method_channel", "getBattery", null);
        // The care patch's battery request is the single byte 2. Its answer, 2 then 76, is played
        // only after that request.
        if (care.lastWritten()[0] == 2) care.send(2, 76);
        // Raw ECG bytes of kind 1, the first byte, which the care-patch handler turns into
        // filtered data and further results.
        care.send(1, 0, 10, 0, 50, 1, 0);
    }
}
