/*
 * SET_GAIN_GENERAL action with a boxed Double parameter; getResult throws.
 */
package fr.m2m.bart.actions;

public class ActionSetGainGeneral extends ActionBaseSet<Double>{
    
    public ActionSetGainGeneral(final double value) {
        super(EActionType.SET_GAIN_GENERAL,value);
    }
    
}
