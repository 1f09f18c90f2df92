/*
 * Keeps one growing text of reported exceptions, newest first, each tagged with a bracketed
 * counter number, and offers a shortened printable form.
 */
package com.tellevan.strategylibrary.messaging;

public class ThrowedExceptions
{
	String savedException = null;
	static int orderCounter = 1;
	
	private int getLineCount()
	{
		if ( savedException == null )
			return 0;
		
		return savedException.split("[\n|\r]").length;
	}
	
	public void append(String exception)
	{

		// The number comes from a counter shared by every instance.
		String fullException = orderCounter+"]"+exception;
		
		// newer entries are prepended so the latest is seen first
		
		if ( savedException == null )
		{
			savedException = "["+fullException;
			orderCounter++;
		}
		else
		{
			savedException = "["+fullException + " " + savedException;
		}		
	}
	public void clear()
	{
		savedException = null;
	}
	public String get()
	{
		return savedException;
	}
	public String print() 
	{ 
		if ( savedException == null )
			return "OK"; 
		
		// Text is cut to 1000 characters plus an ellipsis marker; with nothing saved it reads OK.
		return savedException.length()>1000?savedException.substring(0,1000)+" ...":savedException;
	}
	public boolean isSet() {
		return savedException != null;
	}
}
