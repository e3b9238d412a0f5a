/*
 * Supplies routing code with a main Context and formatted resource strings.
 */
package com.ixrinor.pro.route;

import android.content.Context;

public interface CORClientContext {

    Context getMainContext();

    String getString(int resourceId, Object... formatArgs);

}
