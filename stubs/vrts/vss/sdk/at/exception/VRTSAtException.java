/* Stand-in for the VxSS AT library (vrts.vss.sdk.at): error raised by the authentication calls. */
package vrts.vss.sdk.at.exception;

/** An authentication library error with a numeric id. */
public class VRTSAtException extends Exception
{
    private final int errorId;

    public VRTSAtException(int errorId, String message)
    {
        super(message);
        this.errorId = errorId;
    }

    public int getErrorId()
    {
        return errorId;
    }

    public String getErrorMessage()
    {
        return getMessage();
    }
}
