/*
 * SET_NUMERIC_GAIN action with a boxed Double parameter; getResult throws.
 */
package fr.m2m.bart.actions;

public class ActionSetNumericGain extends ActionBaseSet<Double>{
    
    public ActionSetNumericGain(final double value) {
        super(EActionType.SET_NUMERIC_GAIN,value);
    }
    
}
