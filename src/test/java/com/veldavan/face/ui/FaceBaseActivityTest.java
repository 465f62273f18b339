/*
 * Tests FaceBaseActivity's permission round trip with a subclass that also asks for audio.
 * checkAndRequestPermissions is expected to return false and issue a request under
 * PERMISSION_REQUEST_CODE while permissions are missing. Each answer must reach
 * onRequestPermissionsEnd with the list of refused permissions. Once everything is granted it must
 * return true.
 */
package com.veldavan.face.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceBaseActivityTest {
    /**
     * needAudioPermission returning true makes the request cover both CAMERA and RECORD_AUDIO, and
     * ends keeps every refused list in arrival order.
     */
    public static class AskAll extends FaceBaseActivity {
        final List<List<String>> ends = new ArrayList<>();

        @Override
        public boolean needAudioPermission() {
            return true;
        }

        @Override
        public void onRequestPermissionsEnd(List<String> refused) {
            ends.add(refused);
        }
    }

    @Test
    public void refusedPermissionsReachOnRequestPermissionsEnd() {
        AskAll activity = Robolectric.buildActivity(AskAll.class).setup().get();
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        assertFalse(activity.checkAndRequestPermissions());
        assertEquals(FaceBaseActivity.PERMISSION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Camera granted and audio denied, so the first recorded list is just RECORD_AUDIO.
        activity.onRequestPermissionsResult(FaceBaseActivity.PERMISSION_REQUEST_CODE, both,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // an interrupted request answers with empty arrays: all that was asked counts as refused
        activity.onRequestPermissionsResult(FaceBaseActivity.PERMISSION_REQUEST_CODE, new String[0], new int[0]);
        // The first entry comes from the partial denial, the second from the empty answer; both
        // permissions are in the second because all that was asked is refused.
        assertEquals("[[android.permission.RECORD_AUDIO], [android.permission.CAMERA, android.permission.RECORD_AUDIO]]", activity.ends.toString());

        // With both granted in the shadow application, no request is needed and the call reports
        // success. The activity is expected to be the top activity tracked by
        // ZimActivityLifeCircle.
        shadowOf(activity.getApplication()).grantPermissions(both);
        assertTrue(activity.checkAndRequestPermissions());
        assertEquals(activity, ZimActivityLifeCircle.getInstance().getTopActivity());
    }
}
