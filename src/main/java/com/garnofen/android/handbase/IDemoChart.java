/*
 * Contract for a chart entry: a name, a description, and execute, which builds an Intent from a
 * Context.
 */
package com.garnofen.android.handbase;

import android.content.Context;
import android.content.Intent;

public interface IDemoChart {

    String NAME = "name";
    String DESC = "desc";
    
    String getName();
    String getDesc();

    Intent execute(Context context);
    
}
