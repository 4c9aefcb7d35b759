/*
 * GET_DIGITALIZING_LENGTH query, with no channel index, yielding a Double result.
 */
package fr.m2m.bart.actions;

public class ActionGetDigitalizingLength  extends ActionBaseGet<Double> {

    public ActionGetDigitalizingLength() {
        super(EActionType.GET_DIGITALIZING_LENGTH);
    }
    
}
