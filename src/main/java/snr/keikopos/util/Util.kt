/*
 * Gives today's date, builds numbered transaction codes from a per-type, per-day counter table,
 * and turns a date-filter label into a text range for comparing with tanggal columns. A history
 * label goes through mapLabelToDateFilter to a DateFilter. resolveDateRange then uses that filter
 * and today's date to produce a DateRange. generateTrxNo runs its counter insert, increment and
 * read inside one db.transaction block.
 */
package snr.keikopos.util

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import snr.keikopos.db.DatabaseHelper

object DateTimeUtils {
    /**
     * Uses the system default time zone, the same zone java.time.LocalDateTime.now() reads in
     * getCurrentDateTimeString.
     */
    fun today(): LocalDate = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

    /** Local time as "yyyy-MM-dd HH:mm:ss", the form every tanggal column holds. */
    fun getCurrentDateTimeString(): String =
        java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
}

/**
 * Each prefix becomes the first two characters of a number from generateTrxNo.
 */
enum class TransactionType(val prefix: String) {
    PENJUALAN("PJ"), PEMBELIAN("PB"), RETUR_PEMBELIAN("RB"), RETUR_PENJUALAN("RJ"), JURNAL("JU")
}

object IdGenerator {
    /** Next number of the type for today: prefix, yyMMdd, "-", four digits, e.g. "PJ261212-0001". */
    fun generateTrxNo(type: TransactionType, date: LocalDate = DateTimeUtils.today()): String {
        // ISO text such as "2026-03-15" serves both as the counter key and as the source of the
        // yyMMdd part.
        val day = date.toString()
        val db = DatabaseHelper.database
        // The block's last expression, the counter value after the increment, becomes the result
        // stored in nomor.
        val nomor = db.transaction {
            // Seeds the row at 0, so the update below makes the first number of a type and day 1.
            db.execute("INSERT OR IGNORE INTO counter(tipe, tanggal, nomor) VALUES(?, ?, 0)", type.name, day)
            db.execute("UPDATE counter SET nomor = nomor + 1 WHERE tipe = ? AND tanggal = ?", type.name, day)
            (db.scalar("SELECT nomor FROM counter WHERE tipe = ? AND tanggal = ?", type.name, day) as Number).toInt()
        }
        // "2026-03-15" minus its first two characters is "26-03-15", and removing the dashes gives
        // "260315". Counter 2 pads to "0002", giving "PJ260315-0002". A counter above 9999 keeps
        // all its digits.
        return "${type.prefix}${day.substring(2).replace("-", "")}-${nomor.toString().padStart(4, '0')}"
    }
}

/**
 * Only CUSTOM uses the start and end strings passed to resolveDateRange; every other entry is
 * derived from the current date.
 */
enum class DateFilter { TODAY, YESTERDAY, LAST_7_DAYS, THIS_MONTH, ALL, CUSTOM }

/**
 * Listed in DateFilter order; mapLabelToDateFilter matches these exact texts.
 */
val dateFilterLabels = listOf("Hari Ini", "Kemarin", "7 Hari", "Bulan Ini", "Semua", "Custom")

/**
 * "Hari Ini" has no branch of its own; it and any unknown label fall to TODAY through else.
 */
fun mapLabelToDateFilter(label: String): DateFilter = when (label) {
    "Kemarin" -> DateFilter.YESTERDAY
    "7 Hari" -> DateFilter.LAST_7_DAYS
    "Bulan Ini" -> DateFilter.THIS_MONTH
    "Semua" -> DateFilter.ALL
    "Custom" -> DateFilter.CUSTOM
    else -> DateFilter.TODAY
}

/** from is the first day, to the last day's final second, both as text to compare with tanggal columns. */
data class DateRange(val from: String, val to: String)

/**
 * historyStartDate and historyEndDate are read only for CUSTOM. A blank value means currentDate,
 * and any other value must be ISO yyyy-MM-dd or LocalDate.parse throws.
 */
fun resolveDateRange(filter: DateFilter, currentDate: LocalDate, historyStartDate: String, historyEndDate: String): DateRange {
    val (start, end) = when (filter) {
        DateFilter.TODAY -> currentDate to currentDate
        DateFilter.YESTERDAY -> currentDate.minus(1, DateTimeUnit.DAY).let { it to it }
        // Six days back counts today as the seventh, so 15 March gives 9 to 15 March.
        DateFilter.LAST_7_DAYS -> currentDate.minus(6, DateTimeUnit.DAY) to currentDate
        // The last day is the first of the next month minus one day, so March gives 31 March and
        // February gets 28 or 29 with no table of month lengths.
        DateFilter.THIS_MONTH -> LocalDate(currentDate.year, currentDate.month, 1) to
            LocalDate(currentDate.year, currentDate.month, 1).plus(DatePeriod(months = 1)).minus(1, DateTimeUnit.DAY)
        // ALL is bounded below by a fixed 2000-01-01, not by the oldest stored row.
        DateFilter.ALL -> LocalDate(2000, 1, 1) to currentDate
        DateFilter.CUSTOM -> historyStartDate.ifBlank { "$currentDate" }.let(LocalDate::parse) to
            historyEndDate.ifBlank { "$currentDate" }.let(LocalDate::parse)
    }
    /**
     * A bare date such as "2026-03-09" sorts before every "2026-03-09 HH:mm:ss" string in text
     * order. Appending 23:59:59 to the end date keeps that whole last day inside the range.
     */
    return DateRange(start.toString(), "$end 23:59:59")
}
