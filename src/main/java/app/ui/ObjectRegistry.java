/*
 * Holds one static, raw-typed HashMap that is shared by every caller in the process.
 */
package app.ui;

import java.util.HashMap;
import java.util.Map;

public abstract class ObjectRegistry {
    public static Map entries = new HashMap();
}
