/*
 * View model that exposes, as a read-only flow, the two-factor state loaded through the use case.
 * uiState stays null until the load launched at construction completes.
 */
package tv.zaltato.cabinet.profile.fragments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import settings.Settings as SettingsRepository
import data.TwoFactorUseCaseImpl

import domain.TwoFactorUseCase

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TwoFactorModel(useCase: TwoFactorUseCaseImpl, settings: SettingsRepository) : ViewModel() {
    private val useCase: TwoFactorUseCase = useCase
    /**
     * Null marks not yet loaded; viewModelScope cancels the load if the model is cleared first.
     */
    private val state: MutableStateFlow<State?> = MutableStateFlow(null)
    val uiState: StateFlow<State?> = state.asStateFlow()

    init {
        viewModelScope.launch {
            state.value = useCase.loadState()
        }
    }
}
