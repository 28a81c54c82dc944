package snr.keikopos.db

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import snr.keikopos.db.entities.JualVoidEntity

object DatabaseHelper {
    /** The data folder: system property keikopos.home, else ~/.keikopos. */
    val home: File get() = File(System.getProperty("keikopos.home") ?: (System.getProperty("user.home") + "/.keikopos"))

    private var opened: AppDatabase? = null

    /** The database of the current data folder, made with its schema and seed data on first use. */
    val database: AppDatabase
        @Synchronized get() {
            val file = File(home, "keikopos.db")
            return opened?.takeIf { it.file == file } ?: AppDatabase(file).also { opened = it }
        }
}

/** SQLite over JDBC; rows map to classes by column name. */
class AppDatabase(val file: File) {
    private val connection: Connection

    init {
        file.parentFile.mkdirs()
        val fresh = !file.exists()
        connection = DriverManager.getConnection("jdbc:sqlite:${file.path}")
        if (fresh) transaction { listOf("/schema.sql", "/seed.sql").forEach { runScript(it) } }
    }

    private fun runScript(resource: String) {
        val text = javaClass.getResource(resource)!!.readText()
        text.split(";\n").map { it.trim() }.filter { it.isNotEmpty() }.forEach { sql ->
            connection.createStatement().use { it.executeUpdate(sql) }
        }
    }

    @Synchronized
    fun execute(sql: String, vararg params: Any?): Int = connection.prepareStatement(sql).use { st ->
        params.forEachIndexed { i, p -> st.setObject(i + 1, if (p is Boolean) (if (p) 1 else 0) else p) }
        st.executeUpdate()
    }

    @Synchronized
    fun <T : Any> query(type: KClass<T>, sql: String, vararg params: Any?): List<T> = connection.prepareStatement(sql).use { st ->
        params.forEachIndexed { i, p -> st.setObject(i + 1, p) }
        st.executeQuery().use { rs ->
            val columns = (1..rs.metaData.columnCount).map { rs.metaData.getColumnLabel(it) }
            buildList { while (rs.next()) add(mapRow(type, rs, columns)) }
        }
    }

    inline fun <reified T : Any> query(sql: String, vararg params: Any?): List<T> = query(T::class, sql, *params)

    @Synchronized
    fun scalar(sql: String, vararg params: Any?): Any? = connection.prepareStatement(sql).use { st ->
        params.forEachIndexed { i, p -> st.setObject(i + 1, p) }
        st.executeQuery().use { rs -> if (rs.next()) rs.getObject(1) else null }
    }

    /** INSERT OR REPLACE of the row's properties that the table has as columns. */
    fun upsert(table: String, row: Any) {
        val columns = tableColumns(table)
        val values = row::class.memberProperties.filter { it.name in columns }.associate { it.name to it.getter.call(row) }
        execute(
            "INSERT OR REPLACE INTO $table(${values.keys.joinToString()}) VALUES(${values.keys.joinToString { "?" }})",
            *values.values.toTypedArray()
        )
    }

    private val columnCache = mutableMapOf<String, Set<String>>()

    @Synchronized
    private fun tableColumns(table: String): Set<String> = columnCache.getOrPut(table) {
        connection.createStatement().use { st ->
            st.executeQuery("PRAGMA table_info($table)").use { rs -> buildSet { while (rs.next()) add(rs.getString("name")) } }
        }
    }

    @Synchronized
    fun <R> transaction(block: () -> R): R {
        connection.autoCommit = false
        try {
            return block().also { connection.commit() }
        } catch (e: Exception) {
            connection.rollback()
            throw e
        } finally {
            connection.autoCommit = true
        }
    }

    fun jualVoidDao() = JualVoidDao(this)

    private fun <T : Any> mapRow(type: KClass<T>, rs: ResultSet, columns: List<String>): T {
        val ctor = type.primaryConstructor!!
        val args = ctor.parameters.filter { it.name in columns }.associateWith { p ->
            val v = rs.getObject(p.name)
            when {
                v == null -> null
                p.type.classifier == String::class -> v.toString()
                p.type.classifier == Double::class -> (v as Number).toDouble()
                p.type.classifier == Int::class -> (v as Number).toInt()
                p.type.classifier == Long::class -> (v as Number).toLong()
                p.type.classifier == Boolean::class -> (v as Number).toInt() != 0
                else -> v
            }
        }.filter { (p, v) -> v != null || p.type.isMarkedNullable }
        return ctor.callBy(args)
    }
}

class JualVoidDao(private val db: AppDatabase) {
    fun upsert(entity: JualVoidEntity) = db.upsert("jual_void", entity)
}
