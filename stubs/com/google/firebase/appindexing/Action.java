// Stands in for com.google.firebase:firebase-appindexing (Action), which is not served here:
// an assistant action as built by AssistActionBuilder: its token and completion status.
package com.google.firebase.appindexing;

public class Action {
    private final String actionToken;
    private final String actionStatus;

    public Action(String actionToken, String actionStatus) {
        this.actionToken = actionToken;
        this.actionStatus = actionStatus;
    }

    public String getActionToken() {
        return actionToken;
    }

    public String getActionStatus() {
        return actionStatus;
    }
}
