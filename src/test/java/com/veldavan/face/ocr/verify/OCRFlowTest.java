/*
 * Tests OCRFlow.updateOcrInfo, which checks the name and number read from an identity card. Each
 * case puts a name and a number into an OCRInfo and compares the returned message key. An empty
 * string means the fields were accepted. The number cases cover length, a wrong last character, a
 * letter among the digits and blank input; the name cases cover letters, separators, digits,
 * symbols and length.
 */
package com.veldavan.face.ocr.verify;

import static org.junit.Assert.assertEquals;

import com.veldavan.face.network.model.OCRInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OCRFlowTest {
    private String check(String name, String num) {
        OCRInfo info = new OCRInfo();
        info.name = name;
        info.num = num;
        // The flow is built with three null arguments, so these checks only pass if updateOcrInfo
        // needs none of them.
        return new OCRFlow(null, null, null).updateOcrInfo(info);
    }

    @Test
    public void numberNeedsSeventeenDigitsAndItsCheckCharacter() {
        assertEquals("", check("Zhang San", "11010519491231002X"));
        // Surrounding spaces and a lower-case x as the last character are both accepted.
        assertEquals("", check("Zhang San", " 11010519491231002x "));
        assertEquals("", check("Zhang San", "110101199003074477"));
        assertEquals("ocr_cert_no_invalid", check("Zhang San", "110101199003074478"));
        // 17 and 19 characters are both rejected, so the number must have exactly 18.
        assertEquals("ocr_cert_no_invalid", check("Zhang San", "11010119900307447"));
        assertEquals("ocr_cert_no_invalid", check("Zhang San", "1101011990030744770"));
        assertEquals("ocr_cert_no_invalid", check("Zhang San", "11010119900307A477"));
        // A blank number and a null number give a key of their own, separate from the one for a
        // malformed number.
        assertEquals("ocr_cert_no_invalid_empty", check("Zhang San", "  "));
        assertEquals("ocr_cert_no_invalid_empty", check("", null));
    }

    @Test
    public void nameIsLettersWithNameSeparators() {
        String num = "110101199003074477";
        assertEquals("", check("\u5f20\u4e09", num));
        assertEquals("", check("Anna-Maria O'Neil", num));
        assertEquals("", check("\u827e\u529b\u00b7\u4e70\u4e70\u63d0", num));
        assertEquals("ocr_cert_name_empty", check(" ", num));
        assertEquals("ocr_cert_name_invalid", check("Zhang3", num));
        assertEquals("ocr_cert_name_invalid", check("\u00b7Li", num));
        assertEquals("ocr_cert_name_invalid", check("Li@Home", num));
        // Replaces every NUL of a 65-char array with 'a', giving a 65-letter name, which must be
        // rejected.
        assertEquals("ocr_cert_name_invalid", check(new String(new char[65]).replace('\0', 'a'), num));
    }
}
