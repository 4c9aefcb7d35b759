/*
 * SET_PULSE_WIDTH action with a boxed Double parameter; getResult throws.
 */
package fr.m2m.bart.actions;

public class ActionSetPulseWidth extends ActionBaseSet<Double>{
    
    public ActionSetPulseWidth(final double value) {
        super(EActionType.SET_PULSE_WIDTH,value);
    }
    
}
