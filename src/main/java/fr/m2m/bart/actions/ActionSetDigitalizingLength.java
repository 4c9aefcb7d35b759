/*
 * SET_DIGITALIZING_LENGTH action; the double argument is boxed into a non-null Double parameter.
 */
package fr.m2m.bart.actions;

public class ActionSetDigitalizingLength extends ActionBaseSet<Double>{
    
    public ActionSetDigitalizingLength(final double value) {
        super(EActionType.SET_DIGITALIZING_LENGTH,value);
    }
    
}
