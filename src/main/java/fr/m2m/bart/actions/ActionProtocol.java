/*
 * PROTOCOL query answered locally.
 */
package fr.m2m.bart.actions;

public class ActionProtocol extends ActionBaseGet<String> {

    public ActionProtocol() {
        super(EActionType.PROTOCOL);
    }

    /**
     * Always returns "0.7", ignoring any stored result.
     */
    @Override
    public String getResult() {
        return "0.7";
    }

}
