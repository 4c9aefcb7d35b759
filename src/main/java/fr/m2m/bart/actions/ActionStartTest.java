/*
 * Parameterless START_TEST action; getResult throws UnsupportedOperationException.
 */
package fr.m2m.bart.actions;

public class ActionStartTest extends ActionBaseVoid{

    public ActionStartTest() {
        super(EActionType.START_TEST);
    }
    
}
