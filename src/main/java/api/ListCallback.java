/*
 * Callback that receives a fetched item list together with a status code and a total item count.
 */
package api;

import java.util.ArrayList;

public interface ListCallback {
    void onListResult(ArrayList items, int statusCode, int totalItems);
}
