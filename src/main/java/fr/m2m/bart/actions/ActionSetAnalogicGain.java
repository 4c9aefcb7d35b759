/*
 * SET_ANALOGIC_GAIN action; the primitive double is boxed, so the parameter is never null.
 */
package fr.m2m.bart.actions;

public class ActionSetAnalogicGain extends ActionBaseSet<Double>{
    
    public ActionSetAnalogicGain(final double value) {
        super(EActionType.SET_ANALOGIC_GAIN,value);
    }
    
}
