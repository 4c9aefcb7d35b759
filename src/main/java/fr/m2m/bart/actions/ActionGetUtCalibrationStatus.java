/*
 * GET_UT_CALIBRATION_STATUS query for one channel index; its Boolean result is null until
 * setResult.
 */
package fr.m2m.bart.actions;

public class ActionGetUtCalibrationStatus extends ActionBaseChannelGet<Boolean>{

    public ActionGetUtCalibrationStatus(final int channelIdx) {
        super(EActionType.GET_UT_CALIBRATION_STATUS, channelIdx);
    }
    
}
