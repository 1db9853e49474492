package com.ixvolia.ello.validation;

/**
 * A configuration value that failed its validator; carries the parameter name and the error id
 * that is reported for it.
 */
public class ValidationException extends Exception
{
    private final String param;
    private final int errorId;

    public ValidationException(String message, String param, int errorId)
    {
        super(message);
        this.param = param;
        this.errorId = errorId;
    }

    public ValidationException(String message, Throwable cause, String param, int errorId)
    {
        super(message, cause);
        this.param = param;
        this.errorId = errorId;
    }

    public String getParam()
    {
        return param;
    }

    public int getErrorId()
    {
        return errorId;
    }
}
