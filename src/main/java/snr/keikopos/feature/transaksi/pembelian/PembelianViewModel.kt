/*
 * Drives the purchase entry and purchase history screen by keeping one immutable PembelianState in
 * Compose state and replacing it with copy() on every change. On construction it loads suppliers,
 * locations and the PPN rate, starts a fresh transaction and builds the bank account list, each in
 * a coroutine on the main dispatcher. Repository getters ask RepositorySwitcher on every access
 * rather than holding a reference. Sensitive actions are stored in pendingAuthAction and run only
 * after confirmAuth accepts the chosen user's password.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.BeliRepository
import snr.keikopos.shared.repository.HakAksesRepository
import snr.keikopos.shared.repository.LokasiRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.SupplierRepository
import snr.keikopos.shared.repository.UserRepository

class PembelianViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    internal val sessionManager: SessionManager
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, and
     * Dispatchers.Main keeps every state write on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Repositories (Access via Switcher)
    internal val localBeliRepository: BeliRepository get() = repositorySwitcher.localBeliRepository
    /**
     * These getters are not cached, so a repository swapped in RepositorySwitcher takes effect on
     * its next use.
     */
    internal val beliRepository: BeliRepository get() = repositorySwitcher.beliRepository
    internal val supplierRepository: SupplierRepository get() = repositorySwitcher.supplierRepository
    internal val lokasiRepository: LokasiRepository get() = repositorySwitcher.lokasiRepository
    internal val barangRepository: BarangRepository get() = repositorySwitcher.barangRepository
    internal val userRepository: UserRepository get() = repositorySwitcher.userRepository
    internal val hakAksesRepository: HakAksesRepository get() = repositorySwitcher.hakAksesRepository

    /**
     * Readers see a change only when state is reassigned, so every update goes through copy() and
     * never mutates fields in place.
     */
    var state by mutableStateOf(PembelianState())
        internal set

    var availableBanks by mutableStateOf<List<String>>(emptyList())
        internal set

    /**
     * Set before the auth dialog opens, and cleared by both closeAuth and a successful
     * confirmAuth.
     */
    internal var pendingAuthAction: (() -> Unit)? = null

    /**
     * Each call launches its own coroutine, so newTransaction reads whatever kodeLokasi state
     * holds at the moment it runs.
     */
    init {
        loadInitialData()
        newTransaction()
        loadBankList()
    }

    /**
     * The three loads run one after another in a single coroutine. Each catches its own
     * exceptions, so a failure in one still lets the next run.
     */
    internal fun loadInitialData() {
        scope.launch {
            loadSuppliers()
            loadLokasi()
            loadPpnRate()
        }
    }

    internal suspend fun loadPpnRate() {
        try {
            val perusahaan = repositorySwitcher.perusahaanRepository.getPerusahaan()
            // The rate applies only when pkp is 1, with a null ppnVal giving 0.0. For example, pkp
            // 1 and ppnVal 11.0 give 11.0, while pkp 0 or no company row gives 0.0.
            val rate = if (perusahaan?.pkp == 1) perusahaan.ppnVal ?: 0.0 else 0.0
            state = state.copy(ppnRate = rate)
        } catch (e: Exception) {
            state = state.copy(errorMessage = "Gagal memuat PPN: ${e.message}", toastLevel = ToastLevel.Danger)
        }
    }

    internal suspend fun loadSuppliers() {
        try {
            // first() takes only the current emission, so later supplier changes are not picked up
            // until this runs again.
            state = state.copy(listSupplier = supplierRepository.getSupplierFlow().first())
        } catch (e: Exception) {
            println("Error load suppliers: ${e.message}")
        }
    }

    internal suspend fun loadLokasi() {
        try {
            val list = lokasiRepository.getLokasiList()
            // An empty list leaves the previous listLokasi and kodeLokasi untouched. On a
            // non-empty list the fallback code applies only when the first entry's kode is null.
            if (list.isNotEmpty()) {
                val default = list.firstOrNull()?.kode ?: "TK"
                state = state.copy(listLokasi = list, kodeLokasi = default)
            }
        } catch (e: Exception) {
            println("Error load lokasi: ${e.message}")
        }
    }

    // --- UI Logic ---

    fun onSearchTermChange(value: String) { state = state.copy(searchTerm = value) }

    fun onDateFilterChange(filter: String) { 
        // Changing the filter sends paging back to page 1 before reloading.
        state = state.copy(historyDateFilter = filter, page = 1)
        scope.launch { loadHistory() }
    }
    
    fun onStartDateChange(date: String) { 
        state = state.copy(historyStartDate = date, page = 1)
        // Under any other filter the date is only stored, to be used once "Custom" is chosen.
        if (state.historyDateFilter == "Custom") {
            scope.launch { loadHistory() }
        }
    }
    
    fun onEndDateChange(date: String) { 
        state = state.copy(historyEndDate = date, page = 1)
        if (state.historyDateFilter == "Custom") {
            scope.launch { loadHistory() }
        }
    }

    fun onPageChange(page: Int) {
        state = state.copy(page = page)
        scope.launch { loadHistory() }
    }

    /**
     * Switching to the list loads history. Switching back starts a new transaction, which drops
     * the current cart.
     */
    fun toggleView() {
        state = state.copy(showList = !state.showList)
        if (state.showList) {
            scope.launch { loadHistory() }
        } else {
            newTransaction()
        }
    }
    
    internal fun newTransaction() {
        scope.launch {
            // Delegate to EntryExit logic for resetting state
            val newHead = EntryExitCore.newTransactionLogic(BeliHeadModel(), state.kodeLokasi)
            
            state = state.copy(
                beliHead = newHead, 
                cartItems = emptyList(), 
                isEditMode = false, 
                showList = false,
                selectedItem = null,
                kodeInput = "",
                cardPaymentEnabled = false
            )
            (localBeliRepository as? OptimizedBeliRepository)?.clearCache()
            refreshNextInvoice()
        }
    }

    fun onSupplierChange(kode: String) {
        // An unknown code is still stored as the supplier, with "RESERVED" as its name.
        val sup = state.listSupplier.find { it.kode == kode }
        state = state.copy(
            beliHead = state.beliHead.copy(
                supplier = kode, 
                supplierNama = sup?.nama ?: "RESERVED"
            )
        )
    }

    fun onLokasiChange(kode: String) { state = state.copy(kodeLokasi = kode, beliHead = state.beliHead.copy(lokasi = kode)) }
    fun onKodeInputChange(value: String) { state = state.copy(kodeInput = value) }
    fun resetFocus() { state = state.copy(focusTarget = PembelianState.FocusTarget.None) }
    fun consumeToast() { state = state.copy(errorMessage = null) }
    fun updateFocusTarget(target: PembelianState.FocusTarget?) { state = state.copy(focusTarget = target) }

    // --- Extra Logic ---
    
    fun onBankChange(bank: String) {
        // Entries are built as "kode - nama" in loadBankList, so "1101 - BANK X" stores "1101". A
        // string without " - " is stored whole, trimmed.
        state = state.copy(beliHead = state.beliHead.copy(bank = bank.substringBefore(" - ").trim()))
    }

    fun toggleCardPayment(enabled: Boolean) {
        state = state.copy(cardPaymentEnabled = enabled)
        // Enabling puts the whole total into nonTunai. Disabling puts it back into tunai and
        // clears the bank.
        val total = state.totalBayar
        if (enabled) {
            state = state.copy(beliHead = state.beliHead.copy(tunai = 0.0, nonTunai = total))
        } else {
            state = state.copy(
                beliHead = state.beliHead.copy(tunai = total, nonTunai = 0.0, bank = null)
            )
        }
    }

    private fun loadBankList() {
        scope.launch {
            try {
                val coaRepo = repositorySwitcher.coARepository
                val groups = coaRepo.getAllGroups().first()
                // Banks are found in three steps: groups with categoryId 1, then headers in those
                // groups whose name contains "BANK", then accounts under those headers.
                val bankGroupIds = groups.filter { it.categoryId == 1 }.map { it.id }.toSet()
                val headers = coaRepo.getAllHeaders().first()
                val bankHeaderIds = headers
                    .filter { it.groupId in bankGroupIds && it.nama.contains("BANK", ignoreCase = true) }
                    .map { it.id }.toSet()
                val akunList = coaRepo.getAllAkun().first()
                // Assigned only on success; on an error the list keeps its previous value.
                availableBanks = akunList
                    .filter { it.headerId in bankHeaderIds }
                    .map { "${it.kodeAkun} - ${it.nama}" }
            } catch (e: Exception) {
                println("Error loading banks: ${e.message}")
            }
        }
    }

    // --- Auth Logic ---

    fun onAuthUserSelected(user: UserEntity) {
        state = state.copy(authState = state.authState.copy(selectedAuthUser = user))
    }

    fun onAuthPasswordChange(value: String) {
        state = state.copy(authState = state.authState.copy(authPasswordInput = value))
    }

    fun closeAuth() {
        state = state.copy(authState = state.authState.copy(showAuthDialog = false))
        pendingAuthAction = null
    }

    fun confirmAuth() {
        // With no user selected this returns without feedback, and the dialog stays open.
        val u = state.authState.selectedAuthUser ?: return
        if (u.password == state.authState.authPasswordInput) {
            // The action is captured before pendingAuthAction is cleared, so it can set a new
            // pending action without that one being wiped.
            val action = pendingAuthAction
            state = state.copy(
                authState = state.authState.copy(showAuthDialog = false),
            )
            pendingAuthAction = null
            action?.invoke()
        } else {
            // A wrong password keeps the dialog open and keeps the pending action.
            state = state.copy(authState = state.authState.copy(authError = "Password salah"))
        }
    }

    // --- Edit Action ---
    
    fun closeEditItem() {
        // An index of -1 marks that no cart row is being edited.
        state = state.copy(showEditItem = false, editItemIndex = -1)
    }

    fun onEditQtyChange(value: String) { state = state.copy(editQtyInput = value) }
    fun onEditHPPChange(value: String) { state = state.copy(editHPPInput = value) }
    fun onEditDiscountChange(value: String) { state = state.copy(editDiscountInput = value) }
    
    fun onEditSatuanChange(value: String) {
        val selected = state.listMultiPrice.find { it.satuan == value }
        val newHpp = if (selected != null) {
            val hppGab = selected.hargaGab ?: 0.0
            // Whole values drop the ".0", so 12000.0 becomes "12000" while 12500.5 stays
            // "12500.5". A unit not found in listMultiPrice keeps the current HPP input.
            if (hppGab == hppGab.toLong().toDouble()) hppGab.toLong().toString() else hppGab.toString()
        } else state.editHPPInput

        state = state.copy(
            editSatuanInput = value,
            editHPPInput = newHpp
        )
    }

    fun onEditLokasiChange(value: String) { state = state.copy(editLokasiInput = value) }

    fun toggleSupplierInfo() { state = state.copy(isSupplierInfoExpanded = !state.isSupplierInfoExpanded) }
    
    /**
     * Unlike newTransaction, this leaves beliHead alone but clears the cart and resets the loading
     * and auth-required flags.
     */
    internal fun resetInput() {
        state = state.copy(
            selectedItem = null, kodeInput = "", qty = 1.0, hpp = 0.0, diskon = 0.0, 
            cartItems = emptyList(), isLoading = false,
            isAuthRequired = false 
        )
    }
}
