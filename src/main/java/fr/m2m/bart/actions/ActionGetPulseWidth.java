/*
 * GET_PULSE_WIDTH query, with no channel index, yielding a Double result.
 */
package fr.m2m.bart.actions;

public class ActionGetPulseWidth extends ActionBaseGet<Double>{

    public ActionGetPulseWidth() {
        super(EActionType.GET_PULSE_WIDTH);
    }
    
}
