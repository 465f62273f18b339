package com.veldavan.face.config;

import com.alibaba.fastjson.JSON;
import com.veldavan.face.log.RecordService;

/**
 * The server's protocol: {"content": "<ProtocolContent JSON as a string>"}.
 */
public class Protocol {
    public String content;
    public ProtocolContent protocolContent;
    public String extParams;

    /**
     * Unparsable content leaves protocolContent null, so isValid() says false.
     */
    public void parse(String content) {
        try {
            protocolContent = content == null ? null : JSON.parseObject(content, ProtocolContent.class);
        } catch (Throwable e) {
            protocolContent = null;
            RecordService.getInstance().recordException(e);
        }
    }

    public void parseExtParams(String extParams) {
        this.extParams = extParams;
    }

    public boolean isValid() {
        return protocolContent != null;
    }
}
