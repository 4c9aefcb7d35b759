/*
 * SET_VOLTAGE action; its Double argument may be null and is stored unchanged.
 */
package fr.m2m.bart.actions;

public class ActionSetVoltage extends ActionBaseSet<Double>{
    
    public ActionSetVoltage(final Double value) {
        super(EActionType.SET_VOLTAGE,value);
    }
    
}
