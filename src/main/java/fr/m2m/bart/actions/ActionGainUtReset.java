/*
 * Parameterless UT_GAIN_RESET action; getResult throws UnsupportedOperationException, so nothing
 * is read back.
 */
package fr.m2m.bart.actions;

public class ActionGainUtReset  extends ActionBaseVoid{

    public ActionGainUtReset() {
        super(EActionType.UT_GAIN_RESET);
    }
    
}
