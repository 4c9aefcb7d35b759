/*
 * GET_ALL_ASCAN_F query with no channel index, yielding a float[][] result.
 */
package fr.m2m.bart.actions;

public class ActionGetAllAScanF extends ActionBaseGet<float[][]>{

    public ActionGetAllAScanF() {
        super(EActionType.GET_ALL_ASCAN_F);
    }
    
}
