/*
 * GET_CURRENT_GATE_TOF query for one channel; its Double result is null until setResult.
 */
package fr.m2m.bart.actions;

public class ActionGetCurrentGateTOF extends ActionBaseChannelGet<Double>{

    public ActionGetCurrentGateTOF(final int channelIdx) {
        super(EActionType.GET_CURRENT_GATE_TOF, channelIdx);
    }
    
}
