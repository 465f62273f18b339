// Stand-in for the NFC reading step (it needs the device's NFC reader, not part of this source).
// d.c starts it by name; it reads nothing and ends the step as a passed reading does.
package com.veldavan.face.stub;

public class NfcReadActivity extends FaceCaptureActivity {
}
