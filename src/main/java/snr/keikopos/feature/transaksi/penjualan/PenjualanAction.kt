package snr.keikopos.feature.transaksi.penjualan

import kotlin.time.Clock
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.CustomerModel

// ═══════════════════════════════════════════════════════════════
// 📱 PPOB INTEGRATION
// ═══════════════════════════════════════════════════════════════

/**
 * Shared logic: simpan saldo customer dari API, populate FormState.customer, load points
 */
fun PenjualanViewModel.applyCustomerData(nomorHp: String) {
    scope.launch {
        try {
            val saldoResult = customerRepository.inquirySaldoCustomer(nomorHp)
            saldoResult.onSuccess { saldoData ->
                state = state.copy(
                    mopulCustomerSaldo = saldoData.saldo
                )
                // Name is written after saldo in a second copy; both come from the same saldo
                // response.
                state = state.copy(
                    mopulCustomerName = saldoData.name
                )
            }.onFailure {}

            // Runs whether the saldo inquiry succeeded or failed, so the customer is always
            // rebuilt from whatever name is currently in state; on failure that is the name left
            // by the caller.
            state = state.copy(
                customer = CustomerModel(
                    nama = state.mopulCustomerName
                )
            )

            calculatePoints()
        } catch (e: Exception) {
            // On an exception the customer is still set from the current name, but points are not
            // recalculated.
            state = state.copy(
                customer = CustomerModel(
                    nama = state.mopulCustomerName
                )
            )
        }
    }
}

/**
 * Inquiry customer — dipakai auto-check (SearchButton=false) dan auto-refresh saat tambah item (SearchButton=true).
 * Selalu set searchButton true secara interal. Digunakan oleh:
 * - onCustomerInfoChanged auto-check setelah 9+ digit
 * - onAddToCart / onConfirmPrepaid auto-refresh saldo
 */
fun PenjualanViewModel.inquiryCustomer(nomorHp: String) {
    scope.launch {
        // While a debounce job is pending, the inquiry is dropped rather than queued, so the
        // debounced call is the one that runs.
        if (state.debounceInquiryJob != null) return@launch

        state = state.copy(mopulSearchLoading = true, mopulSearchError = null)

        mopulRepository.getCustomer(
            nomorHp,
            onSuccess = { customer ->
                state = state.copy(
                    mopulSearchButton = true,
                    mopulCustomerName = customer?.name ?: "",
                    mopulCustomerPhone = customer?.msisdn?.ifBlank { customer.idPel ?: "" } ?: nomorHp,
                    mopulCustomerSegmentPower = customer?.segmentPower ?: "",
                    mopulSearchLoading = false,
                    mopulCustomerSaldo = "",
                    mopulCustomerAddress = "",
                    isMopulSearchError = false,
                    mopulSearchError = null,
                )
                applyCustomerData(nomorHp)
            },
            onError = { message ->
                val isSearchError = message == "customer not found"

                state = state.copy(
                    isMopulSearchError = isSearchError,
                    mopulCustomerName = if (isSearchError) "" else "customer not found",
                    mopulCustomerPhone = nomorHp,
                    mopulCustomerSegmentPower = "-",
                    mopulSearchLoading = false,
                    mopulSearchButton = true,
                    mopulSearchError = message,
                )

                scope.launch {
                    // Saldo is still fetched when the customer lookup fails, so a balance can be
                    // shown for an unregistered number.
                    try {
                        val saldoResult = customerRepository.inquirySaldoCustomer(nomorHp)
                        saldoResult.onSuccess { saldoData ->
                            state = state.copy(mopulCustomerSaldo = saldoData.saldo)
                        }.onFailure {}

                        // Runs on both success and failure of the saldo inquiry; the name here is
                        // the one set by the error branch above, which is blank for "customer not
                        // found" and the text "customer not found" for any other error.
                        state = state.copy(
                            customer = CustomerModel(
                                nama = state.mopulCustomerName
                            )
                        )

                        calculatePoints()
                    } catch (e: Exception) {
                        state = state.copy(
                            customer = CustomerModel(
                                nama = state.mopulCustomerName
                            )
                        )
                    }
                }
            }
        )
    }
}

/** Tambah customer dari input manual kode customer. */
fun PenjualanViewModel.addCustomerFromKodeInput() {
    val kode = state.customerKode.trim()
    // Blank or whitespace-only input is ignored; trimming first also means " 000 " is treated as
    // "000".
    if (kode.isBlank()) return

    // "000" = Umum, clear customer
    if (kode == "000") {
        state = state.copy(
            customer = null,
            customerNama = "UMUM",
            customerValue = 0.0,
        )
        return
    }

    scope.launch {
        try {
            // A null result means no customer with this kode; that case shows a warning instead of
            // selecting anyone.
            customerRepository.getCustomerByKode(kode)?.let { customer ->
                // Kosongkan field nullable dengan nilai default sebelum dipilih
                val vCustomer = CustomerModel(
                    id = customer.id,
                    kode = customer.kode,
                    nama = customer.nama,
                    alamat = customer.alamat ?: "",
                    region = customer.region ?: "",
                    telepon = customer.telepon ?: "",
                    email = customer.email ?: "",
                    npwp = customer.npwp ?: "",
                    nonPoint = customer.nonPoint ?: 1,
                    saldoAwal = customer.saldoAwal ?: 0.0,
                    saldo = customer.saldo ?: 0.0,
                    point = customer.point ?: 0.0,
                    registered = customer.registered ?: "",
                    modified = customer.modified ?: "",
                    userId = customer.userId ?: "",
                )
                addSelectedCustomer(vCustomer)
            } ?: run {
                notify(
                    "Customer dengan kode '$kode' tidak ditemukan",
                    ToastLevel.Warning
                )
            }
        } catch (e: Exception) {
            notify("Error: ${e.message}", ToastLevel.Danger)
        }
    }
}

fun PenjualanViewModel.onNoKartuChange(value: String) {
    state = state.copy(
        noKartu = value
    )
}

fun PenjualanViewModel.toggleHistory() {
    val newShowHistory = !state.showHistory
    state = state.copy(
        showHistory = newShowHistory,
        focusTarget = if (newShowHistory) PenjualanState.FocusTarget.History else PenjualanState.FocusTarget.Kode
    )
    // Transactions are loaded only when opening the history, not when closing it.
    if (newShowHistory) loadTransactions()
}

fun PenjualanViewModel.closePostpaidList() {
    state = state.copy(
        showPostpaidList = false
    )
}

fun PenjualanViewModel.toggleCustomerInfo() {
    val isExpanded = !state.isCustomerInfoExpanded

    state = state.copy(isCustomerInfoExpanded = isExpanded)

    // The toggled state is applied before persisting, so a failed save only logs and the UI still
    // reflects the toggle.
    try {
        sessionManager.setCustomerInfoExpanded(isExpanded)
    } catch (e: Exception) {
        println("Failed to save customer info expanded state: ${e.message}")
    }
}

fun PenjualanViewModel.togglePpobExpanded() {
    val isExpanded = !state.isPpobExpanded
    state = state.copy(isPpobExpanded = isExpanded)
    try {
        sessionManager.setPpobExpanded(isExpanded)
    } catch (e: Exception) {
        println("Failed to save PPOB expanded state: ${e.message}")
    }
}

fun PenjualanViewModel.onHistoryDateFilterChange(filter: String) {
    // Always auto-fill with today if any date is empty
    val timeZone = TimeZone.currentSystemDefault()
    // Today is taken in the system default time zone, so the date matches the cashier's local
    // calendar rather than UTC.
    val today = Clock.System.now()
        .toLocalDateTime(timeZone)
        .date
        .toString()

    // Empty start or end date is filled with today's local date in ISO form (yyyy-MM-dd), so the
    // filter always has a full range before loading.
    val finalStartDate = state.historyStartDate.ifEmpty { today }
    val finalEndDate = state.historyEndDate.ifEmpty { today }

    state = state.copy(
        historyDateFilter = filter,
        historyStartDate = finalStartDate,
        historyEndDate = finalEndDate
    )
    loadTransactions()
}

fun PenjualanViewModel.onHistoryStartDateChange(date: String) {
    state = state.copy(
        historyStartDate = date
    )
    loadTransactions()
}

fun PenjualanViewModel.onHistoryEndDateChange(date: String) {
    state = state.copy(
        historyEndDate = date
    )
    loadTransactions()
}

fun PenjualanViewModel.onDatePickerVisibilityChange(isStart: Boolean, visible: Boolean) {
    if (isStart) {
        state = state.copy(isStartDatePickerVisible = visible)
    } else {
        state = state.copy(isEndDatePickerVisible = visible)
    }
}

fun PenjualanViewModel.printKasir(id: String) {
    scope.launch {
        kasirRepository.printKasir(id).onFailure {
            notify("Failed to print: ${it.message}", ToastLevel.Danger)
        }
    }
}

fun PenjualanViewModel.printLastFive() {
    scope.launch {
        // Takes the first five entries of the current list in its existing order; prints run one
        // after another and a failure on one does not stop the rest.
        val lastFive = state.transactions.take(5)
        if (lastFive.isEmpty()) {
            notify("Tidak ada transaksi", ToastLevel.Warning)
            return@launch
        }

        lastFive.forEach { trx ->
            kasirRepository.printKasir(trx.kasirId).onFailure { error ->
                notify(
                    "Gagal print: ${error.message}",
                    ToastLevel.Warning
                )
            }
        }
    }
}

fun PenjualanViewModel.voidTransaction(kasirId: String) {
    scope.launch {
        try {
            // Set void loading for this specific transaction
            state = state.copy(
                isVoidLoading = true,
                voidKasirId = kasirId
            )

            val result = kasirRepository.voidTransaction(kasirId)

            // A response with success=false is treated as a failed void even though the call
            // itself succeeded; its failedReason is preferred over message.
            result.onSuccess { response ->
                if (response.success) {
                    // Success - reload transactions to get updated list
                    loadTransactions()
                    // Clear void loading
                    state = state.copy(
                        isVoidLoading = false,
                        voidKasirId = null
                    )
                    notify("Transaksi berhasil di void", ToastLevel.Active)
                } else {
                    // Failed - show error message
                    val errorMessage =
                        response.failedReason ?: response.message ?: "Unknown error occurred"
                    // Clear void loading
                    state = state.copy(
                        isVoidLoading = false,
                        voidKasirId = null
                    )
                    notify(errorMessage, ToastLevel.Danger)
                }
            }.onFailure { error ->
                // Error - show error message
                val errorMessage = error.message ?: "Failed to void transaction"
                // Clear void loading
                state = state.copy(
                    isVoidLoading = false,
                    voidKasirId = null
                )
                notify("Error: $errorMessage", ToastLevel.Danger)
            }

        } catch (e: Exception) {
            // Exception - show error message
            val errorMessage = e.message ?: "Exception occurred while voiding transaction"
            // Clear void loading
            state = state.copy(
                isVoidLoading = false,
                voidKasirId = null
            )
            notify("Error: $errorMessage", ToastLevel.Danger)
        }
    }
}

/** Register customer memberAktif dari kasir untuk sinkronisasi server. */
fun PenjualanViewModel.registerCustomerFromCheckout(kode: String, nama: String) {
    // Walk-in kode "000" and blank kode are never registered.
    if (kode.isBlank() || kode == "000") return
    scope.launch {
        try {
            // The id is "C" plus the current epoch seconds, e.g. "C1700000000"; two registrations
            // within the same second get the same id.
            val id = "C${Clock.System.now().epochSeconds}"
            customerRepository.registerCustomerFromKasir(
                CustomerModel(
                    id = id,
                    kode = kode,
                    nama = nama,
                )
            ).onFailure { error ->
                notify("Gagal register customer: ${error.message}", ToastLevel.Danger)
            }
        } catch (e: Exception) {
            notify("Error register customer: ${e.message}", ToastLevel.Danger)
        }
    }
}
