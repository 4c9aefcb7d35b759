/*
 * GET_GAIN_GENERAL query, with no channel index, yielding a Double result.
 */
package fr.m2m.bart.actions;

public class ActionGetGainGeneral extends ActionBaseGet<Double>{

    public ActionGetGainGeneral() {
        super(EActionType.GET_GAIN_GENERAL);
    }
    
}
