/*
 * Activity entry point that inherits all its behavior from ActivityStart.
 */
package org.caldato.android.fungitron;

import org.caldato.android.pollux.client.ActivityStart;

public class Client 
	extends ActivityStart 
{
}
