/*
 * SET_TEST_MODE action whose parameter is the given EnumTestMode value.
 */
package fr.m2m.bart.actions;

public class ActionSetTestMode extends ActionBaseSet<EnumTestMode>{
    
    public ActionSetTestMode(final EnumTestMode mode) {
        super(EActionType.SET_TEST_MODE,mode);
    }
    
}
