/*
 * GET_CURRENT_GATE_AMPLITUDE query for one channel; its Double result is null until setResult.
 */
package fr.m2m.bart.actions;

public class ActionGetCurrentGateAmplitude extends ActionBaseChannelGet<Double> {

    public ActionGetCurrentGateAmplitude(final int channelIdx) {
        super(EActionType.GET_CURRENT_GATE_AMPLITUDE, channelIdx);
    }
    
}
