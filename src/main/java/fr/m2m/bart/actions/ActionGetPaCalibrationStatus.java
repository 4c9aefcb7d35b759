/*
 * GET_PA_CALIBRATION_STATUS query, not tied to a channel, yielding a Boolean result.
 */
package fr.m2m.bart.actions;

public class ActionGetPaCalibrationStatus extends ActionBaseGet<Boolean> {

    public ActionGetPaCalibrationStatus() {
        super(EActionType.GET_PA_CALIBRATION_STATUS);
    }
    
    
}
