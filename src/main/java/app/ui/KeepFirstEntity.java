/*
 * Merges two EPGEntity values by returning the first unchanged and discarding the second.
 */
package app.ui;

import com.albevo.wave_iptv.EPGEntity;

import java.util.function.BinaryOperator;

public final class KeepFirstEntity implements BinaryOperator {
    public final Object apply(Object first, Object second) {
        EPGEntity firstEntity = (EPGEntity) first;
        EPGEntity secondEntity = (EPGEntity) second;
        return firstEntity;
    }
}
