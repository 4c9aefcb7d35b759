/*
 * GET_PA_GAIN_TABLE query, not tied to a channel, yielding a Float[] table.
 */
package fr.m2m.bart.actions;

public class ActionGetGainPaTable extends ActionBaseGet<Float[]> {

    public ActionGetGainPaTable() {
        super(EActionType.GET_PA_GAIN_TABLE);
    }
    
    
}
