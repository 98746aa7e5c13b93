package com.example.presentation.routing

import androidx.compose.runtime.MutableState

/**
 * Toggles a package selection state.
 */
internal class PackageToggleAction(
    private val isChecked: Boolean,
    private val app: AppItem,
    private val selectedPackages: MutableState<MutableSet<String>>,
) : () -> Unit {

    override fun invoke() {
        // isChecked is the state when this action was built, so invoking flips it: checked
        // removes, unchecked adds.
        if (isChecked) {
            selectedPackages.value.remove(app.packageName)
        } else {
            selectedPackages.value.add(app.packageName)
        }
        // Assign a fresh copy so the state change is observed.
        selectedPackages.value = HashSet(selectedPackages.value)
    }
}
