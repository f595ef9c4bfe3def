/*
 * View state number 6, carrying an optional error message and printed as Error(...).
 */
package app.ui

import jd.ViewState

data class ErrorState(val errorMessage: String?) : ViewState(6) {
    override fun toString(): String {
        return "Error(errorMessage=$errorMessage)"
    }
}
