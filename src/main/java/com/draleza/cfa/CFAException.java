/*
 * Checked exception for the framework that can carry a second exception as its originating
 * exception, kept in its own field and added to toString.
 */
package com.draleza.cfa;

/**
 * The general exception type thrown by classes and methods within
 * the Java-CFA&trade; Developing applications framework
 */
public class CFAException extends Exception
{
    /**
     * Set only by the two-argument constructor; null otherwise.
     */
    Exception origException = null;

    /**
     * Constructs an CFAException with the specified detailed message.
     * @param s - the detailed message
     */
    public CFAException (String s)
    {
        super (s);
    }


    /**
     * Constructs an CFAException with the specified detailed message,
     * and information about the originating exception.
     * @param s - the detailed message
     * @param e - the exception to wrap with this CFAException.
     */
    public CFAException (String s, Exception e)
    {
        super (s);
        // Stored in this field rather than passed to the superclass, so Throwable.getCause returns
        // null; only toString and getOriginatingException expose it.
        origException = e;
    }


    /** 
     * Gets the originating exception. If the CFAException was not created
     * with a specific originating exception, returns null. 
     * @return the originating exception, or null
     */
    public Exception getOriginatingException()
    {
        return origException;
    }


    /**
     * Outputs the message, followed (if an originating exception exists)
     * by the string "Originating Exception was " with the nested exception's
     * message appended.<br>
     * The format is like this:<p>
     * com.draleza.cfa.CFAException: Some CFA&trade; error :
     * Originating Exception was java.io.FileNotFoundException: Some file
     * @return the formatted exception string
     */
    public String toString()
    {
        String s;
        // For example, a message "Connect Failed" wrapping an IOException whose message is "reset"
        // gives "com.draleza.cfa.CFAException: Connect Failed : Originating Exception was
        // java.io.IOException: reset".
        if (origException == null)
            s = super.toString();           // just give CFAException message
        else
            s = super.toString() + " : Originating Exception was " +
                origException.toString();   // include originating exception message
        return s;
    }


}
