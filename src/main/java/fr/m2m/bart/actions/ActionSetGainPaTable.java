/*
 * SET_PA_GAIN_TABLE action; the Float[] table is kept as passed and is not tied to a channel.
 */
package fr.m2m.bart.actions;

public class ActionSetGainPaTable extends ActionBaseSet<Float[]>{
    
    public ActionSetGainPaTable(final Float[] table) {
        super(EActionType.SET_PA_GAIN_TABLE,table);
    }
    
}
