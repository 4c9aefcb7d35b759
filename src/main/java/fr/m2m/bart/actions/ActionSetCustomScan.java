/*
 * SET_CUSTOM_SCAN action; it keeps the caller's nested list itself, so later edits by the caller
 * show through getParameter.
 */
package fr.m2m.bart.actions;

import java.util.List;
import java.util.Set;

public class ActionSetCustomScan extends ActionBaseSet<List<List<Set<Integer>>>>{
    
    public ActionSetCustomScan(final List<List<Set<Integer>>> value) {
        super(EActionType.SET_CUSTOM_SCAN,value);
    }
    
}
