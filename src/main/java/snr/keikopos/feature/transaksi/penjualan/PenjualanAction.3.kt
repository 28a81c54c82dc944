package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.launch
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.VoidPreviewData

// Actions that work on the pending and history sales lists and the
// authorization check that gates them.

// --- History Actions ---
fun PenjualanViewModel.closePendingSave() {
    state = state.copy(showSavedList = false)
}

fun PenjualanViewModel.applyPending(index: Int) {
    // An out-of-range index is ignored.
    val model = state.pendingList.getOrNull(index) ?: return
    loadPendingFromServer(model)
}

fun PenjualanViewModel.applyHistory(index: Int) {
    val model = state.historyList.getOrNull(index) ?: return
    loadHistoryDetails(model)
}

fun PenjualanViewModel.onHistoryExpand(id: String) {
    // Details are cached per id. A failed load stores nothing, so expanding again retries.
    if (state.historyDetails.containsKey(id)) return // Already loaded

    scope.launch {
        val model = state.historyList.find { it.id == id } ?: return@launch
        try {
            val details = localJualRepository.getJualDetails(model.noTrx)
            val newDetailsMap = state.historyDetails + (id to details)
            state = state.copy(historyDetails = newDetailsMap)
        } catch (e: Exception) {
            println("Error expanding history: ${e.message}")
        }
    }
}

/**
 * Update & Voiding History
 */
fun PenjualanViewModel.editHistory(index: Int) {
    // The history entry is looked up by index only after authorization passes, so it uses whatever
    // list is current at that moment.
    checkAuthorization {
        applyHistory(index)
    }
}

fun PenjualanViewModel.deleteHistory(index: Int) {
    // The model is resolved before authorization, so the confirm dialog targets the row chosen at
    // call time. An out-of-range index does nothing.
    val model = state.historyList.getOrNull(index) ?: return
    checkAuthorization {
        // Only opens the confirmation; nothing is voided here. A null total is shown as 0.0.
        state = state.copy(
            showDeleteVoidConfirm = true,
            deleteVoidReason = "",
            pendingDeleteVoidType = "VOID",
            pendingDeleteVoidNoTrxOrItemName = model.noTrx,
            deletePreviewData = VoidPreviewData(model.noTrx, model.total?.toDouble() ?: 0.0, 0, model.namaCustomer, "VOID")
        )
    }
}

fun PenjualanViewModel.undeleteHistory(index: Int) {
    val model = state.historyList.getOrNull(index) ?: return
    checkAuthorization {
        state = state.copy(isLoading = true)
        scope.launch {
            try {
                localJualRepository.undeleteJual(model.noTrx)
            } catch (e: Exception) {
                notify("Error undelete: ${e.message}", ToastLevel.Danger)
            } finally {
                // Runs on both success and failure, so the loading flag never stays set.
                state = state.copy(isLoading = false)
            }
        }
    }
}

/**
 * Runs the action at once only when the current access has the "Editing" permission. Otherwise the
 * action is stored in pendingAuthAction and a list of users whose level grants "Editing" is loaded
 * for the auth modal. A user with a null level is matched as an empty string.
 */
fun PenjualanViewModel.checkAuthorization(action: () -> Unit) {
    val hakAkses = sessionManager.getCurrentHakAkses()
    if (hakAkses?.hasPermission("Editing") == true) {
        action()
    } else {
        // Set pending action for AuthModal
        pendingAuthAction = action
        scope.launch {
            try {
                val allUsers = userRepository.getAllUsers()
                val allHakAkses = hakAksesRepository.getAllHakAkses()
                val authorizedLevels = allHakAkses.filter { it.hasPermission("Editing") }.map { it.level }
                val authUsers = allUsers.filter { user -> authorizedLevels.contains(user.level ?: "") }
                val suggestions = authUsers.map {
                    UserEntity(it.id, it.userId, it.userName, it.password, it.level, it.rowVersion, it.isDeleted, 0)
                }
                
                state = state.copy(
                    authState = state.authState.copy(true, suggestions, null, "", null)
                )
            } catch (e: Exception) {
                notify("Error authorization: ${e.message}", ToastLevel.Danger)
            }
        }
    }
}
