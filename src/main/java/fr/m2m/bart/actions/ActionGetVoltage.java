/*
 * GET_VOLTAGE query, with no channel index or parameter, yielding a Double result.
 */
package fr.m2m.bart.actions;

public class ActionGetVoltage extends ActionBaseGet<Double>{

    public ActionGetVoltage() {
        super(EActionType.GET_VOLTAGE);
    }
    
}
