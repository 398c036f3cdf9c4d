/*
 * Collapses Okta event type strings into three session actions that decide how a connection
 * changes.
 */
package com.lanvovel.updater.agent.account.okta;

public enum OktaEventType {
    USER_SESSION_EXTEND, //auth
    USER_SESSION_END,    //end
    USER_SESSION_CLEAR;  //clear

    public static OktaEventType byType(String type) {
        // A null input yields null rather than EXTEND.
        if (type == null) {
            return null;
        }
        switch (type) {
            case "user.session.end":
            case "user.session.expire":
                return USER_SESSION_END;
            case "user.session.clear":
            case "user.lifecycle.deactivate":
            case "user.lifecycle.suspend":
                return USER_SESSION_CLEAR;
            // Any other type, such as user.session.start, counts as activity that extends a
            // session.
            default:
                return USER_SESSION_EXTEND;
        }
    }
}
