/*
 * Factory that builds a new PelreLixViewModel for any requested class that PelreLixViewModel can
 * be assigned to.
 */
package app.pelrelix

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class PelreLixViewModelFactory(context: Context) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom accepts PelreLixViewModel itself or any supertype of it, such as
        // ViewModel.
        if (modelClass.isAssignableFrom(PelreLixViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return PelreLixViewModel() as T
        }
        // Any other class, such as an unrelated ViewModel subclass, ends in this exception.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
