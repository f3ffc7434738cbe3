/* Stand-in for the PBX client library (com.valberio): thrown when the PBX exchange cannot be reached. */
package com.valberio;

/** Unchecked: the PBX exchange is not reachable or went away. */
public class PBXUnavailableException extends RuntimeException
{
    public PBXUnavailableException(String message)
    {
        super(message);
    }
}
