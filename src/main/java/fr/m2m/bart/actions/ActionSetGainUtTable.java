/*
 * SET_UT_GAIN_TABLE for one channel: the index comes from getChannelIndex, the Float[] table is
 * the parameter, and getResult throws.
 */
package fr.m2m.bart.actions;

public class ActionSetGainUtTable extends ActionBaseChannelSet<Float[]>{
    
    public ActionSetGainUtTable(final int channelIdx, final Float[] table) {
        super(EActionType.SET_UT_GAIN_TABLE,channelIdx,table);
    }
    
}
