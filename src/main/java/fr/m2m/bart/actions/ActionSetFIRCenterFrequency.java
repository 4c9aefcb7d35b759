/*
 * SET_FIR_CENTER_FREQUENCY action; the double argument is boxed into a non-null Double parameter.
 */
package fr.m2m.bart.actions;

public class ActionSetFIRCenterFrequency extends ActionBaseSet<Double>{
    
    public ActionSetFIRCenterFrequency(final double value) {
        super(EActionType.SET_FIR_CENTER_FREQUENCY,value);
    }
    
}
