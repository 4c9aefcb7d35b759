/*
 * SET_PULSE_REPETITION_FREQUENCY action; the double is boxed, so getParameter never returns null.
 */
package fr.m2m.bart.actions;

public class ActionSetPulseRepetitionFrequency extends ActionBaseSet<Double>{
    
    public ActionSetPulseRepetitionFrequency(final double value) {
        super(EActionType.SET_PULSE_REPETITION_FREQUENCY,value);
    }
    
}
