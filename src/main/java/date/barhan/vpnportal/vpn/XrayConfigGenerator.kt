/*
 * Builds the xray config.json text from a parsed VlessConfig: one tun inbound, VLESS/REALITY proxy
 * outbounds plus dns and freedom outbounds, and ordered routing rules. The targetHost argument
 * picks the mode. "AUTO", in any letter case, emits one outbound per POOL_SERVERS entry, an
 * observatory that probes them, and a leastPing balancer that selects them by the shared "proxy-"
 * tag prefix. Any other value yields a single proxy-main outbound that carries all tunnel traffic.
 * The routing section refers to outbounds and the balancer only by tag strings, so those strings
 * must be kept in step when renamed.
 */
package date.barhan.vpnportal.vpn

import org.json.JSONArray
import org.json.JSONObject

/**
 * Генерирует полный config.json для xray из VlessConfig.
 */
object XrayConfigGenerator {

    /**
     * Only host and port are read in this file, by the AUTO branch of generateConfig; the other
     * fields are carried but not used here.
     */
    data class ServerNode(
        val id: String,
        val title: String,
        val host: String,
        val port: Int,
        val flag: String,
        val desc: String
    )

    /**
     * In AUTO mode the list position fixes the tag, so the first entry becomes proxy-0 and the
     * fifth becomes proxy-4. Every entry reuses the uuid, flow and REALITY keys from the single
     * parsed link.
     */
    val POOL_SERVERS = listOf(
        ServerNode("node-main", "Германия (Основной)", "203.0.113.1", 443, "🇩🇪", "Oracle Cloud Frankfurt"),
        ServerNode("node-oracle3", "Германия (Нода 3)", "203.0.113.2", 443, "🇩🇪", "Oracle Cloud Frankfurt 3"),
        ServerNode("node-oracle4", "Германия (Нода 4)", "203.0.113.3", 443, "🇩🇪", "Oracle Cloud Frankfurt 4"),
        ServerNode("node-2", "Нидерланды (Нода 2)", "203.0.113.4", 443, "🇳🇱", "Amsterdam Edge"),
        ServerNode("node-3", "Финляндия (Нода 3)", "203.0.113.5", 443, "🇫🇮", "Helsinki Edge")
    )

    /**
     * @param vless распарсенный конфиг VLESS
     * @param targetHost хост для outbound; "AUTO" включает пул серверов
     * @return JSON-строка для записи в config.json
     */
    fun generateConfig(
        vless: VlessConfig,
        targetHost: String = ""  // если задан — используем его как outbound вместо vless.host
    ): String {
        val root = JSONObject()

        // --- log ---
        val log = JSONObject()
        log.put("loglevel", "warning")
        root.put("log", log)

        // --- dns (для правильного DNS в туннеле) ---
        val dns = JSONObject()
        val dnsServers = JSONArray()
        dnsServers.put("1.1.1.1")
        dnsServers.put("8.8.8.8")
        dnsServers.put("https://1.1.1.1/dns-query")
        dns.put("servers", dnsServers)
        dns.put("queryStrategy", "UseIPv4")
        root.put("dns", dns)

        // --- inbounds ---
        // tun-in: виртуальный интерфейс
        val inbounds = JSONArray()

        /**
         * This is the only inbound. The routing rules that match on inboundTag "tun-in" depend on
         * this exact tag.
         */
        val tunIn = JSONObject()
        tunIn.put("tag", "tun-in")
        tunIn.put("port", 0)
        tunIn.put("protocol", "tun")
        val tunSettings = JSONObject()
        tunSettings.put("name", "tun0")
        tunSettings.put("mtu", 1500)
        tunIn.put("settings", tunSettings)
        // Sniffing — позволяет правильно читать домены из TLS handshake
        val sniffing = JSONObject()
        sniffing.put("enabled", true)
        val destOverride = JSONArray()
        destOverride.put("http")
        destOverride.put("tls")
        destOverride.put("quic")
        sniffing.put("destOverride", destOverride)
        tunIn.put("sniffing", sniffing)
        inbounds.put(tunIn)

        root.put("inbounds", inbounds)

        // --- outbounds ---
        val outbounds = JSONArray()
        val isAutoPool = targetHost.equals("AUTO", ignoreCase = true)

        if (isAutoPool) {
            // ── АВТО-РЕЖИМ: генерируем изолированные outbound-ы с тегом "proxy-0", "proxy-1"... ──
            POOL_SERVERS.forEachIndexed { index, server ->
                outbounds.put(createVlessOutbound("proxy-$index", vless, server.host, server.port))
            }
        } else {
            // ── РУЧНОЙ РЕЖИМ: Стандартный outbound с тегом "proxy-main" ──
            val outboundHost = if (targetHost.isNotBlank()) targetHost else vless.host
            // The link's port is kept only when the outbound host equals the link host; any other
            // target is dialed on 443. For example, a link for host a with port 8443 and
            // targetHost "b" gives b:443, while a blank targetHost gives a:8443.
            outbounds.put(createVlessOutbound("proxy-main", vless, outboundHost, if (outboundHost == vless.host) vless.port else 443))
        }

        // dns-out — обрабатывает DNS запросы
        val dnsOut = JSONObject()
        dnsOut.put("tag", "dns-out")
        dnsOut.put("protocol", "dns")
        /**
         * The dns and freedom outbounds are added after the proxy outbounds in both modes, so a
         * proxy outbound always comes first in the array.
         */
        outbounds.put(dnsOut)

        // direct — для трафика, который не нужно проксировать
        val direct = JSONObject()
        direct.put("tag", "direct")
        direct.put("protocol", "freedom")
        outbounds.put(direct)

        root.put("outbounds", outbounds)

        // --- Observatory (для авто-режима Leastping) ---
        if (isAutoPool) {
            val observatory = JSONObject()
            val subjectSelector = JSONArray()
            // The selector is matched as a tag prefix, so it covers every proxy-<index> outbound
            // from the pool. This block is written only in AUTO mode, when no proxy-main exists.
            subjectSelector.put("proxy-")
            observatory.put("subjectSelector", subjectSelector)
            observatory.put("probeURL", "https://www.google.com/generate_204")
            observatory.put("probeInterval", "15s")
            observatory.put("enableConcurrency", true)
            root.put("observatory", observatory)
        }

        // --- routing ---
        val routing = JSONObject()
        /**
         * With IPIfNonMatch, a domain that matches no rule is resolved to an IP and the rules are
         * checked again against that IP.
         */
        routing.put("domainStrategy", "IPIfNonMatch")

        /**
         * Rules are checked in order: DNS on port 53, then private addresses, then the catch-all
         * for the tun inbound. The catch-all must stay last, or it would swallow DNS and local
         * traffic.
         */
        val rules = JSONArray()

        // 1. DNS (порт 53) → через dns-out
        val ruleDns = JSONObject()
        ruleDns.put("type", "field")
        ruleDns.put("inboundTag", JSONArray().apply { put("tun-in") })
        ruleDns.put("port", "53")
        ruleDns.put("outboundTag", "dns-out")
        rules.put(ruleDns)

        // 2. Приватные IP (127.0.0.1, 192.168.x.x) → напрямую (direct)
        val ruleLocal = JSONObject()
        ruleLocal.put("type", "field")
        val ipLocal = JSONArray()
        /**
         * This rule has no inboundTag, so private destinations go direct whatever inbound they
         * come from.
         */
        ipLocal.put("geoip:private")
        ruleLocal.put("ip", ipLocal)
        ruleLocal.put("outboundTag", "direct")
        rules.put(ruleLocal)

        if (isAutoPool) {
            // ── Правила для АВТОМАТИЧЕСКОГО пула ──

            // Объявляем балансировщик внутри raw JSON
            val balancers = JSONArray()
            val balancer = JSONObject()
            balancer.put("tag", "auto_pool_balancer")
            // This uses the same "proxy-" prefix as the observatory. leastPing ranks the selected
            // outbounds by the latency the observatory measures, which is why both blocks are
            // written together under isAutoPool.
            balancer.put("selector", JSONArray().apply { put("proxy-") })
            val strategy = JSONObject()
            strategy.put("type", "leastPing")
            balancer.put("strategy", strategy)
            balancers.put(balancer)
            routing.put("balancers", balancers)

            // 3. Весь остальной трафик → через балансировщик balancerTag
            val rule = JSONObject()
            rule.put("type", "field")
            rule.put("inboundTag", JSONArray().apply { put("tun-in") })
            rule.put("balancerTag", "auto_pool_balancer")
            rules.put(rule)
        } else {
            // ── Правила для РУЧНОГО хоста ──
            // 3. Всё остальное → через точный тег proxy-main
            val rule = JSONObject()
            rule.put("type", "field")
            rule.put("inboundTag", JSONArray().apply { put("tun-in") })
            rule.put("outboundTag", "proxy-main")
            rules.put(rule)
        }

        routing.put("rules", rules)
        root.put("routing", routing)

        /**
         * Indented by two spaces; the result is meant to be written out as config.json.
         */
        return root.toString(2)  // отступ 2
    }

    /**
     * Вспомогательный метод генерации JSON объекта VLESS Outbound
     */
    private fun createVlessOutbound(tag: String, vless: VlessConfig, host: String, port: Int): JSONObject {
        val outbound = JSONObject()
        outbound.put("tag", tag)
        outbound.put("protocol", "vless")

        val settings = JSONObject()
        val vnext = JSONArray()
        val vnextEntry = JSONObject()
        vnextEntry.put("address", host)
        vnextEntry.put("port", port)
        val users = JSONArray()
        val user = JSONObject()
        user.put("id", vless.uuid)
        user.put("encryption", "none")
        // The flow key is left out when blank. Because parse defaults flow to xtls-rprx-vision,
        // that happens only when the link carries an empty flow= value.
        if (vless.flow.isNotBlank()) {
            user.put("flow", vless.flow)
        }
        users.put(user)
        vnextEntry.put("users", users)
        vnext.put(vnextEntry)
        settings.put("vnext", vnext)
        outbound.put("settings", settings)

        // streamSettings — REALITY
        val streamSettings = JSONObject()
        streamSettings.put("network", "tcp")
        streamSettings.put("security", "reality")
        val realitySettings = JSONObject()
        realitySettings.put("serverName", vless.sni)
        realitySettings.put("publicKey", vless.publicKey)
        realitySettings.put("shortId", vless.shortId)
        // A blank fingerprint, such as from an empty fp= in the link, falls back to chrome, the
        // same default parse uses when fp is absent.
        realitySettings.put("fingerprint", if (vless.fingerprint.isNotBlank()) vless.fingerprint else "chrome")
        realitySettings.put("spiderX", "/")
        streamSettings.put("realitySettings", realitySettings)
        outbound.put("streamSettings", streamSettings)
        return outbound
    }
}
