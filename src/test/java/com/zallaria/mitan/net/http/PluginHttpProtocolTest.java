package com.zallaria.mitan.net.http;

import static org.junit.Assert.assertNull;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An answer that can't be decoded is no answer (the callers take null as a failed request). */
@RunWith(RobolectricTestRunner.class)
public class PluginHttpProtocolTest {

    @Test
    public void answerThatIsNotBase64OrHasABadPercentEscapeDecodesToNull() {
        assertNull(PluginHttpProtocol.deCodeRspContent(1, "abcde", "UTF-8"));
        String badEscape = Base64.getEncoder().encodeToString("{\"msg\":\"%zz\"}".getBytes());
        assertNull(PluginHttpProtocol.deCodeRspContent(1, badEscape, "UTF-8"));
    }
}
