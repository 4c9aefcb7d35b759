/*
 * Maps each action outcome to an integer code and a readable description: SUCCESS is 0 and every
 * failure is negative.
 */
package fr.m2m.bart.actions;

public enum EnumActionErrCode {
    
    SUCCESS(0,"Action succeed"),
    
    /**
     * Failures are declared from -9 up to -1, so ordinal() differs from the code: UNEXPECTED has
     * ordinal 1 but code -9.
     */
    UNEXPECTED(-9,"Command unexpected"),
    MUX_ERROR(-8,"Multiplexer error"),
    OUT_OF_RANGE(-7,"Parameter value out of range"),
    UNSUPPORTED_VALUE(-6,"Parameter value not supported"),
    BAD_CHANNEL(-5,"Bad channel"),
    BAD_DATA_FORMAT(-4,"Wrong data type or format"),
    BAD_REQUEST(-3,"Bad request"),
    UNSUPPORTED(-2,"Action not supported"),
    FAILED(-1,"Action failed")  
    
    ;
    private final int errCode;
    private final String description;
    
    private EnumActionErrCode(final int errCode, final String description) {
        this.errCode = errCode;
        this.description = description;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getDescription() {
        return description;
    }

   
    
    
}
