/*
 * GET_DIGITALIZING_DELAY query, with no channel index, yielding a Double result.
 */
package fr.m2m.bart.actions;

public class ActionGetDigitalizingDelay extends ActionBaseGet<Double> {

    public ActionGetDigitalizingDelay() {
        super(EActionType.GET_DIGITALIZING_DELAY);
    }
    
}
