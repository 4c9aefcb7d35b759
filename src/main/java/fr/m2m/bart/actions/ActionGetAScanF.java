/*
 * GET_ASCAN_F query for one channel, returning a primitive float[] once setResult stores it.
 */
package fr.m2m.bart.actions;

public class ActionGetAScanF extends ActionBaseChannelGet<float[]>{

    public ActionGetAScanF(final int channelIdx) {
        super(EActionType.GET_ASCAN_F, channelIdx);
    }
    
}
