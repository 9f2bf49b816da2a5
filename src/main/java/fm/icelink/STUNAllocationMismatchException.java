package fm.icelink;

/**
 * 437, Allocation Mismatch: the allocation exists already, or not.
 */
public class STUNAllocationMismatchException extends STUNErrorException
{
    public STUNAllocationMismatchException(STUNMessage response)
    {
        super(response);
    }
}
