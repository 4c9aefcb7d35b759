/*
 * GET_SAMPLING_FREQUENCY query, with no channel index, yielding a Double result.
 */
package fr.m2m.bart.actions;

public class ActionGetSamplingFrequency extends ActionBaseGet<Double>{

    public ActionGetSamplingFrequency() {
        super(EActionType.GET_SAMPLING_FREQUENCY);
    }
    
}
