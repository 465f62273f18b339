package com.veldavan.face.config;

import java.util.List;

/**
 * The voice (wish) flow; recognizeType is readMode, qaMode, codeMode or registerMode.
 */
public class WishConfig {
    public List<WishContent> wishContent;

    public static class WishContent {
        public List<Object> content;
        public String recognizeType;
    }
}
