/*
 * Carries a parse outcome: an OK or ERROR type, a message and the parsed Application, each null
 * until set.
 */
package com.jalvonex.tabletize.commons;

import com.jalvonex.tabletize.database.Application;

public class TabletizeParserResult {
    private ResultType mType;
    private String mMsg;
    private Application mResult;

    public ResultType getType() {
        return mType;
    }

    public void setType(ResultType mType) {
        this.mType = mType;
    }

    public String getMsg() {
        return mMsg;
    }

    public void setMsg(String mMsg) {
        this.mMsg = mMsg;
    }

    public Application getResult() {
        return mResult;
    }

    public void setResult(Application mResult) {
        this.mResult = mResult;
    }

    /**
     * Only two outcomes exist; callers compare getType against them.
     */
    public enum ResultType {
        ERROR,
        OK
    }
}
