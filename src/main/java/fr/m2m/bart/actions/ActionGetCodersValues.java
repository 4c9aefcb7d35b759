/*
 * GET_CODERS_VALUES query with no channel index, yielding an Integer[] result.
 */
package fr.m2m.bart.actions;

public class ActionGetCodersValues extends ActionBaseGet<Integer[]> {

    public ActionGetCodersValues() {
        super(EActionType.GET_CODERS_VALUES);
    }
    
    
}
