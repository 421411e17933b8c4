/*
 * ViewModel with no state of its own, built through PelreLixViewModelFactory.
 */
package app.pelrelix

import androidx.lifecycle.ViewModel

class PelreLixViewModel : ViewModel()
