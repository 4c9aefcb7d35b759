/*
 * SET_DIGITALIZING_DELAY action; the double argument is boxed into a non-null Double parameter.
 */
package fr.m2m.bart.actions;

public class ActionSetDigitalizingDelay extends ActionBaseSet<Double>{
    
    public ActionSetDigitalizingDelay(final double value) {
        super(EActionType.SET_DIGITALIZING_DELAY,value);
    }
    
}
