package xyz.obberia.app

/** Fetches a subscription URL for the current device. */
fun fetchSubscription(url: String) =
    SubscriptionLoader.fetch(url, Backend.device)

internal suspend fun fetchSubscription(url: String, lastAt: Long) =
    try {
        SubscriptionLoader.fetch(url, Backend.device)
    } catch (e: FetchError) {
        // lastAt is the live tunnel's core handle. Other errors, or no tunnel (0), are rethrown.
        if (!e.code.startsWith("network:") || lastAt == 0L) throw e
        // network failure while a tunnel is up: retry through it
        SubscriptionLoader.fetch(url, Backend.device, lastAt)
    }
