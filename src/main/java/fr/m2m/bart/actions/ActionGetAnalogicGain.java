/*
 * GET_ANALOGIC_GAIN query, with no channel index or parameter, yielding a Double result.
 */
package fr.m2m.bart.actions;

public class ActionGetAnalogicGain extends ActionBaseGet<Double>{

    public ActionGetAnalogicGain() {
        super(EActionType.GET_ANALOGIC_GAIN);
    }
    
}
