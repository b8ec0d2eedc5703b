/*
 * Builds a LibraryViewModel from the repository and the activity's application context, returning
 * it for whatever class is requested through an unchecked cast.
 */
package com.caldezo

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.caldezo.data.RealDebridRepository
import com.caldezo.ui.screens.LibraryViewModel

internal class LibraryViewModelFactory(
    private val repository: RealDebridRepository,
    private val activity: MainActivity
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return LibraryViewModel(repository, activity.applicationContext) as T
    }
}
