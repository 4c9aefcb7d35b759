/*
 * SET_SAMPLING_FREQUENCY action; it takes a Double object, so a null argument becomes a null
 * parameter.
 */
package fr.m2m.bart.actions;

public class ActionSetSamplingFrequency extends ActionBaseSet<Double>{
    
    public ActionSetSamplingFrequency(final Double value) {
        super(EActionType.SET_SAMPLING_FREQUENCY,value);
    }
    
}
