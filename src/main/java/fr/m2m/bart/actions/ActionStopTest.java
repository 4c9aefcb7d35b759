/*
 * Parameterless STOP_TEST action; getResult throws UnsupportedOperationException.
 */
package fr.m2m.bart.actions;

public class ActionStopTest extends ActionBaseVoid{

    public ActionStopTest() {
        super(EActionType.STOP_TEST);
    }
    
}
