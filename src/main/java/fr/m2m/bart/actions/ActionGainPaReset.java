/*
 * Parameterless PA_GAIN_RESET action; getResult throws UnsupportedOperationException, so nothing
 * is read back.
 */
package fr.m2m.bart.actions;

public class ActionGainPaReset extends ActionBaseVoid{

    public ActionGainPaReset() {
        super(EActionType.PA_GAIN_RESET);
    }
    
}
