/*
 * GET_PULSE_REPETITION_FREQUENCY query, with no channel index, yielding a Double result.
 */
package fr.m2m.bart.actions;

public class ActionGetPulseRepetitionFrequency extends ActionBaseGet<Double> {

    public ActionGetPulseRepetitionFrequency() {
        super(EActionType.GET_PULSE_REPETITION_FREQUENCY);
    }
    
}
