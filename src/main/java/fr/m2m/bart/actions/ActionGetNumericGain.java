/*
 * GET_NUMERIC_GAIN query, with no channel index, yielding a Double result.
 */
package fr.m2m.bart.actions;

public class ActionGetNumericGain extends ActionBaseGet<Double>{

    public ActionGetNumericGain() {
        super(EActionType.GET_NUMERIC_GAIN);
    }
    
}
