/*
 * Captures a failed request for its failure callback: the request, the exception, and the attempt
 * counters as they stood when this object was built. The request's dynamic properties are handed
 * on, so state a caller attached to the request reaches the handler.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * A request that got an error response, or none in time.
 */
class ICESendRequestFailureArgs extends Dynamic
{
    private final STUNMessage _request;
    private final Exception _exception;
    private final int _attempt;
    private final int _maxAttempts;

    ICESendRequestFailureArgs(ICESendRequestArgs args, Exception exception)
    {
        _request = args.getRequest();
        _exception = exception;
        _attempt = args.getAttempt();
        _maxAttempts = args.getMaxAttempts();
        setDynamicProperties(args.getDynamicProperties());
    }

    public STUNMessage getRequest()
    {
        return _request;
    }

    public Exception getException()
    {
        return _exception;
    }

    public int getAttempt()
    {
        return _attempt;
    }

    public int getMaxAttempts()
    {
        return _maxAttempts;
    }
}
