/*
 * Checked exception raised whenever index creation fails, either with a message, with a wrapped
 * cause, or with both.
 */
package com.telrinia.jic;

public class IndexCreationException extends Exception 
{
    
    public IndexCreationException() 
    {
        super();
    }
    public IndexCreationException(final String msg) 
    {
        super(msg);
    }
    
    public IndexCreationException(final String msg, final Throwable e) 
    {
        super(msg,e);
    }
    
    public IndexCreationException(final Throwable e) 
    {
        super(e);
    }
    
}
