/*
 * Checks how ProtocolContent, as built by Protocol.parse, walks the steps named in protocolOrder.
 * It covers which step is current, whether another follows, and what happens with an unknown step
 * name, no order at all, or text that is not JSON. Each case parses a fresh Protocol through the
 * parse helper, so no cursor state carries from one case to the next.
 */
package com.veldavan.face.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.veldavan.face.utils.MiscUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolContentTest {
    private static ProtocolContent parse(String content) {
        Protocol protocol = new Protocol();
        protocol.parse(content);
        return protocol.protocolContent;
    }

    @Test
    public void stepsRunInDeclaredOrder() {
        ProtocolContent content = parse("{\"protocolOrder\":[\"docConfig\",\"androidClientConfig\"],"
                + "\"docConfig\":{\"coll\":{\"opType\":\"OCR\"}},\"androidClientConfig\":{}}");
        assertTrue(content.hasMultiProtocol());
        assertSame(content.docConfig, content.getCurrentProtocol());
        MiscUtil.object2Json(content); // serialising must not move on
        assertEquals("docConfig", content.getCurrentProtocolName());
        assertTrue(content.hasNextProtocol());
        // getNextProtocol both moves the cursor and returns the step's object, so the current name
        // reads androidClientConfig afterwards.
        assertSame(content.androidClientConfig, content.getNextProtocol());
        assertEquals("androidClientConfig", content.getCurrentProtocolName());
        assertFalse(content.hasNextProtocol());
        assertNull(content.getNextProtocol());
    }

    @Test
    public void unknownOrMissingSteps() {
        ProtocolContent content = parse("{\"protocolOrder\":[\"androidClientConfig\",\"wishConfig\"],\"androidClientConfig\":{}}");
        // wishConfig is listed but has no body, so a next step is reported yet resolves to null.
        assertTrue(content.hasNextProtocol());
        assertNull(content.getNextProtocol());

        // Without protocolOrder the one config present counts as the current step and nothing
        // follows it.
        content = parse("{\"docConfig\":{}}");
        assertFalse(content.hasMultiProtocol());
        assertEquals("docConfig", content.getCurrentProtocolName());
        assertFalse(content.hasNextProtocol());

        Protocol broken = new Protocol();
        broken.parse("{not json");
        assertFalse(broken.isValid());
    }
}
