package eu.elralia.camera.logic

/**
 * Instrukcje "nie-zabijania tła" przez nakładki OEM (MIUI/EMUI/ColorOS i in.).
 * Czysta logika (bez Android SDK): producent + typ kroku — konkretna
 * akcja systemowa (intent) należy do warstwy UI.
 */
object OemSetup {

    enum class StepKind { BATTERY_OPTIMIZATION, OVERLAY, NOTIFICATIONS, OEM_AUTOSTART }

    data class Step(val kind: StepKind, val title: String, val detail: String)

    /** Producent ze znormalizowaniem (lowercase + trim). */
    fun normalize(manufacturer: String?): String = (manufacturer ?: "").lowercase().trim()

    /**
     * Ścieżka wewnętrznej strony "Autostart" danej nakładki, albo `null`
     * gdy producent jej nie wymaga. Zwraca pełną nazwę komponentu jako
     * (pakiet, klasa).
     */
    fun autostartComponent(manufacturer: String?): Pair<String, String>? {
        /**
         * Substring match on the normalized name, so a value like "Xiaomi Inc" still matches; a
         * null or empty name matches no vendor.
         */
        fun matches(vararg needle: String) =
            needle.any { normalize(manufacturer).contains(it) }
        /**
         * The first matching branch wins, so branch order decides the result when a name contains
         * needles of two vendors.
         */
        return when {
            matches("xiaomi", "redmi", "poco") -> "com.miui.securitycenter" to
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
            matches("huawei", "honor") -> "com.huawei.systemmanager" to
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            matches("oppo", "realme") -> "com.coloros.safecenter" to
                "com.coloros.safecenter.permission.startup.StartupAppListActivity"
            matches("vivo", "iqoo") -> "com.vivo.permissionmanager" to
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
            matches("oneplus") -> "com.oneplus.security" to
                "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"
            matches("asus") -> "com.asus.mobilemanager" to
                "com.asus.mobilemanager.autostart.AutoStartActivity"
            else -> null
        }
    }

    /**
     * Adding a vendor to autostartComponent also adds the OEM_AUTOSTART step to steps().
     */
    fun hasOemAutostart(manufacturer: String?): Boolean = autostartComponent(manufacturer) != null

    /** Kolejność kroków = kolejność wyświetlania w ekranie setup. */
    fun steps(manufacturer: String?): List<Step> = buildList {
        add(Step(StepKind.BATTERY_OPTIMIZATION, "Bateria bez ograniczeń",
            "Pozwól aplikacji działać bez limitów baterii."))
        add(Step(StepKind.OVERLAY, "Wyświetlanie nad aplikacjami",
            "Pozwala wrócić na pierwszy plan po reboocie."))
        add(Step(StepKind.NOTIFICATIONS, "Powiadomienia włączone",
            "Stałe powiadomienie usługi monitoringu."))
        // The first three steps always appear; the autostart step is appended last, and only for
        // vendors with a known component.
        if (hasOemAutostart(manufacturer)) {
            add(Step(StepKind.OEM_AUTOSTART, "Autostart aplikacji",
                "Włącz autostart w ustawieniach producenta."))
        }
    }
}
