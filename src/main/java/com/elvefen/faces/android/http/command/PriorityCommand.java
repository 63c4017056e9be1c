package com.elvefen.faces.android.http.command;

/**
 * Constants run from lowest to highest urgency.
 */
public interface PriorityCommand {
	/**
	 * Normal priority without ordering. 
	 */
	final int NORMAL = 0;
	
	/**
	 * Priority that is soon to be done. 
	 */
	final int SOON = 1;
	
	/**
	 * Priority that should be immediately done.
	 */
	final int IMMEDIATE = 2;
	
	/**
	 * Get the priority of the request.
	 * @return The priority of the request.
	 * @see #NORMAL
	 * @see #SOON
	 * @see #IMMEDIATE
	 */
	int getPriority();
}
