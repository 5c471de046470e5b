/*
 * Base for operations that act on a JSON string within a Context; subclasses implement execute
 * against a list of feedback listeners.
 */
package com.jalvonex.tabletize.commons;

import android.content.Context;

import java.util.List;

public abstract class ATabletizeOperation {

    protected String json;
    protected Context ctx;

    public ATabletizeOperation(String json, Context ctx) {
        this.json = json;
        this.ctx = ctx;
    }

    public abstract void execute(List<SingleRecordFeedbackListener> listeners);

    /**
     * Scans the listeners in order and returns the value of the first whose identity equals the
     * given one, skipping null identities; returns null if none match.
     */
    public String getValueFromList(List<SingleRecordFeedbackListener> listeners, String identity) {

        for(int i=0; i < listeners.size(); i++) {
            String _id = listeners.get(i).getIdentityAndValue().getIdentity();
            if(_id != null) {
                if(_id.equals(identity))
                    return listeners.get(i).getIdentityAndValue().getValue();
            }
        }
        return null;
    }
}
