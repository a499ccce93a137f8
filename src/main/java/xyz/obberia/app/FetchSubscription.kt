package xyz.obberia.app

/** Fetches a subscription URL for the current device. */
fun fetchSubscription(url: String) =
    SubscriptionLoader.fetch(url, Backend.device)

internal suspend fun fetchSubscription(url: String, tunnel: Long) =
    try {
        SubscriptionLoader.fetch(url, Backend.device)
    } catch (e: FetchError) {
        // Other errors, or no live tunnel (handle 0), are rethrown unchanged.
        if (!e.code.startsWith("network:") || tunnel == 0L) throw e
        // network failure while a tunnel is up: retry through it
        SubscriptionLoader.fetch(url, Backend.device, tunnel)
    }
