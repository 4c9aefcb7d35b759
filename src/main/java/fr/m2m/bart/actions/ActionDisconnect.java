/*
 * Parameterless DISCONNECT action; calling getResult throws UnsupportedOperationException, so
 * nothing is read back.
 */
package fr.m2m.bart.actions;

public class ActionDisconnect extends ActionBaseVoid{

    public ActionDisconnect() {
        super(EActionType.DISCONNECT);
    }
    
}
