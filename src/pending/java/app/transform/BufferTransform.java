/*
 * Turns one resource into another under the given transform options.
 */
package app.transform;

import app.options.TransformOptions;
import app.resource.CancelListener;

public interface BufferTransform {
    CancelListener transform(CancelListener current, TransformOptions newRequest);
}
